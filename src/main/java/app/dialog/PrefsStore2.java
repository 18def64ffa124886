package app.dialog;

import android.content.SharedPreferences;

import app.prefs.Preferences;

/**
 * Every key is stored as keyPrefix + "/" + key. For example, prefix "dlg" and key "size" are
 * stored as "dlg/size".
 */
public class PrefsStore2 implements Preferences {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private final String keyPrefix;

    public PrefsStore2(SharedPreferences prefs, String keyPrefix) {
        this.prefs = prefs;
        // One editor is made here and shared by all calls. putString stages its change and calls
        // apply() at once.
        this.editor = prefs.edit();
        this.keyPrefix = keyPrefix;
    }

    private String prefixed(String unprefixedKey) {
        return this.keyPrefix + "/" + unprefixedKey;
    }

    @Override
    public void putString(String unprefixedKey, String value) {
        this.editor.putString(this.prefixed(unprefixedKey), value);
        this.editor.apply();
    }

    @Override
    public boolean getBoolean(String unprefixedKey, boolean defaultValue) {
        String key = this.prefixed(unprefixedKey);
        // A missing key is written back with the caller's default. Later reads then return that
        // first default, even if a different default is passed.
        if (!this.prefs.contains(key)) {
            this.editor.putBoolean(this.prefixed(unprefixedKey), defaultValue);
            // This apply() writes the default just put on the shared editor.
            this.editor.apply();
            return defaultValue;
        } else {
            return this.prefs.getBoolean(key, defaultValue);
        }
    }

    @Override
    public int getInt(String unprefixedKey, int defaultValue) {
        String key = this.prefixed(unprefixedKey);
        if (!this.prefs.contains(key)) {
            this.editor.putInt(this.prefixed(unprefixedKey), defaultValue);
            this.editor.apply();
            return defaultValue;
        } else {
            return this.prefs.getInt(key, defaultValue);
        }
    }

    @Override
    public String getString(String unprefixedKey, String defaultValue) {
        String key = this.prefixed(unprefixedKey);
        if (!this.prefs.contains(key)) {
            this.editor.putString(this.prefixed(unprefixedKey), defaultValue);
            this.editor.apply();
            return defaultValue;
        } else {
            // The "" fallback is never reached, since contains() was true above. A value stored as
            // another type throws here.
            try {
                return this.prefs.getString(key, "");
            } catch (Exception e) {
                // the value may have been stored as a boolean
                try {
                    // A stored boolean comes back as the text "true" or "false". Any other stored
                    // type ends at defaultValue.
                    return this.prefs.getBoolean(key, false) ? "true" : "false";
                } catch (Exception ex) {
                    return defaultValue;
                }
            }
        }
    }
}
