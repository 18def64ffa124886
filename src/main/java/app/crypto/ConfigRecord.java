/*
 * Read-only accessors for a record's name, value, description and enabled flag.
 */
package app.crypto;

public interface ConfigRecord {

    boolean isEnabled();

    String getDescription();

    String getName();

    String getValue();
}
