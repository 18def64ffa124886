/*
 * A typed value carrying the name matched against ":name" placeholders.
 */
package app.param;

public interface NamedValue extends TypedValue {
    String getName();
}
