/*
 * Static constructors for Version, all producing VersionImpl, plus the UdrStruct key names that
 * VersionImpl uses to write and read its four numbers.
 */
package app.version;

import udr.model.UdrStruct;

public final class VersionFactory {

    final static String KEY_BASE_VERSION = "baseAppVersion";
    final static String KEY_MAJOR_VERSION = "majorVersion";
    final static String KEY_MINOR_VERSION = "minorVersion";
    final static String KEY_PATCH_VERSION = "patchVersion";

    /* ========== PUBLIC METHODS ========== */

    public static Version of(int base, int major, int minor, int patch) {
        return new VersionImpl(base, major, minor, patch);
    }

    public static Version parse(String verionAsString) throws Exception {
        String[] fields = verionAsString.split("\\.");
        // A trailing dot still yields four fields, since split drops empty trailing strings; the
        // round-trip check then rejects it.
        if (fields != null && fields.length == 4) {
            try {
                VersionImpl version = new VersionImpl(
                        Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]));

                if (!version.formatVersion().equalsIgnoreCase(verionAsString))
                    throw new Exception("Nie udało sie stworzyć poprawnego obiektu wersji!");
                else
                    return version;
            } catch (NumberFormatException ex) {
                throw new Exception("Źle sformatowany ciąg znaków wersji");
            }
        } else {
            throw new Exception("Źle sformatowany ciąg znaków wersji");
        }
    }

    public static Version fromBundle(UdrStruct bundle) {
        return new VersionImpl(bundle);
    }

    /**
     * All four parts are 0.
     */
    public static Version empty() {
        return new VersionImpl();
    }
}
