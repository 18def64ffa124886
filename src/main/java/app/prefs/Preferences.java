/*
 * Key-value settings: a string setter that may throw PrefsException, and getters that take a
 * default.
 */
package app.prefs;

public interface Preferences {

    void putString(String key, String val) throws PrefsException;

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    String getString(String key, String defaultValue);
}
