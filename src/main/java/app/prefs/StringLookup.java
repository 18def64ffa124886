/*
 * Looks up strings and booleans by key within a category, using caller-supplied defaults.
 */
package app.prefs;

public interface StringLookup {

    String lookupString(String key, String category, String defaultValue);

    boolean lookupBoolean(String key, String category, boolean defaultValue);
}
