/*
 * Holds four version numbers, defaulting to 0, and orders them field by field; a patch number of
 * 1..127 marks a prerelease, which ranks below its own minor's release. toBundle and the UdrStruct
 * constructor use the same four keys, so a bundle round-trips, and formatVersion gives the dotted
 * form that parse checks against.
 */
package app.version;

import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

class VersionImpl implements Version {

    private int baseVersion = 0;
    private int majorVersion = 0;
    private int minorVersion = 0;
    private int patchVersion = 0;

    VersionImpl() {
    }

    VersionImpl(int baseVersion, int majorVersion, int minorVersion, int patchVersion) {
        this.baseVersion = baseVersion;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.patchVersion = patchVersion;
    }

    VersionImpl(UdrStruct bundle) {
        baseVersion = bundle.getInt(VersionFactory.KEY_BASE_VERSION);
        majorVersion = bundle.getInt(VersionFactory.KEY_MAJOR_VERSION);
        minorVersion = bundle.getInt(VersionFactory.KEY_MINOR_VERSION);
        patchVersion = bundle.getInt(VersionFactory.KEY_PATCH_VERSION);
    }

    private VersionImpl withPreviousMinor(Version v) {
        // Patch 256 places the result above every patch of minor-1 up to 255, so a prerelease of
        // minor N sorts after the releases of N-1. Minor 0 becomes -1.
        return new VersionImpl(v.getBaseVersion(), v.getMajorVersion(), v.getMinorVersion() - 1, 256);
    }

    /* ========== PUBLIC METHODS ========== */

    public UdrStruct toBundle() {
        DataRecordBuilder bundle = new DataRecordBuilder();
        bundle.putInt(VersionFactory.KEY_BASE_VERSION, baseVersion);
        bundle.putInt(VersionFactory.KEY_MAJOR_VERSION, majorVersion);
        bundle.putInt(VersionFactory.KEY_MINOR_VERSION, minorVersion);
        bundle.putInt(VersionFactory.KEY_PATCH_VERSION, patchVersion);
        return bundle;
    }

    /**
     * @return true jeśli wersja nie jest wersją produkcyjną tylko wersją deweloperske, które kończą sie na numery poniżej 128
     */
    public boolean isPrerelease() {
        return ((patchVersion > 0) && (patchVersion < 128));
    }

    public int compareTo(Version compareTo) {
        // make a local copy to keep the method idempotent
        VersionImpl local = new VersionImpl(baseVersion, majorVersion, minorVersion, patchVersion);

        // if a version is a release and compareTo is a prerelease
        // compare to the previous minor version
        if (local.patchVersion == 0 && compareTo.isPrerelease())
            compareTo = withPreviousMinor(compareTo);

        // dual case
        if (compareTo.getPatchVersion() == 0 && local.isPrerelease())
            local = withPreviousMinor(local);

        // Fields are compared in the order base, major, minor, patch; the first difference
        // decides.
        if (local.baseVersion < compareTo.getBaseVersion())
            return -1;
        if (local.baseVersion > compareTo.getBaseVersion())
            return 1;

        if (local.majorVersion < compareTo.getMajorVersion())
            return -1;
        if (local.majorVersion > compareTo.getMajorVersion())
            return 1;

        if (local.minorVersion < compareTo.getMinorVersion())
            return -1;
        if (local.minorVersion > compareTo.getMinorVersion())
            return 1;

        if (local.patchVersion < compareTo.getPatchVersion())
            return -1;
        if (local.patchVersion > compareTo.getPatchVersion())
            return 1;
        else
            return 0;
    }

    /* ========== GETTERS ========== */

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public int getBaseVersion() {
        return baseVersion;
    }

    @Override
    public String toString() {
        return formatVersion();
    }

    public String formatVersion() {
        return new Integer(baseVersion).toString() + "."
                + new Integer(majorVersion).toString() + "."
                + new Integer(minorVersion).toString() + "."
                + new Integer(patchVersion);
    }
}
