/*
 * Returns "B701-" followed by the text of a new random UUID; the "01" comes from formatting 1 with
 * %02d.
 */
package pl.com.galnolix.android.androbonownik.database;

import java.util.Locale;
import java.util.UUID;

public class UuidGenerator {
    public static String generate() {
        java.util.UUID guid = java.util.UUID.randomUUID();
        return String.format(Locale.getDefault(), "%s%02d-%s", "B7", 1, guid.toString());    //NON-NLS
    }
}
