/*
 * Stores grouped settings in shared preferences under keys formed as group/name, e.g. group
 * DataExchange and name Host give DataExchange/Host. One editor is created per instance and shared
 * by all writes; putBoolean and putString only stage changes until apply is called, while
 * lookupBoolean applies at once when it stores a missing default. The OrThrow readers report an
 * absent key by throwing PrefsException instead of returning a default.
 */
package app.dialog;

import android.content.SharedPreferences;

import app.prefs.PrefsException;
import app.prefs.StringLookup;

public class PrefsStore implements StringLookup {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
        editor = prefs.edit();
    }

    private String buildKey(String group, String name) {
        return new String(group + '/' + name);
    }

    @Override
    public String lookupString(String group, String name, String defaultValue) {
        return prefs.getString(buildKey(group, name), defaultValue);
    }

    @Override
    public boolean lookupBoolean(String group, String name, boolean defaultValue) {
        // A missing key is written with the default so later readers see it; this apply also
        // flushes any other puts pending on the shared editor.
        String key = buildKey(group, name);
        if (!prefs.contains(key)) {
            editor.putBoolean(buildKey(group, name), defaultValue);
            editor.apply();
            return defaultValue;
        } else {
            return prefs.getBoolean(key, defaultValue);
        }
    }

    public void apply() {
        editor.apply();
    }

    public boolean getBooleanOrThrow(String group, String name) throws PrefsException {
        String key = buildKey(group, name);
        if (!prefs.contains(key)) {
            throw new PrefsException("Błąd odczytu parametru " + key);
        }
        return prefs.getBoolean(key, false);
    }

    public String getStringOrThrow(String group, String name) throws PrefsException {
        if (!prefs.contains(buildKey(group, name))) {
            throw new PrefsException("Błąd odczytu parametru " + buildKey(group, name));
        }
        return prefs.getString(buildKey(group, name), "");
    }

    public void putBoolean(String group, String name, boolean value) {
        editor.putBoolean(buildKey(group, name), value);
    }

    public void putString(String group, String name, String value) {
        editor.putString(buildKey(group, name), value);
    }
}
