/*
 * Checked error carrying a message, thrown by Preferences.putString.
 */
package app.prefs;

public class PrefsException extends Exception {

    public PrefsException(String msg) {
        super(msg);
    }
}
