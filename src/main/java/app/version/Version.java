/*
 * Comparable four-part version that can be stored as a UdrStruct; getVersionString defaults to
 * formatVersion.
 */
package app.version;

import udr.model.UdrStruct;

public interface Version extends Comparable<Version> {

    UdrStruct toBundle();

    boolean isPrerelease();

    int getBaseVersion();
    int getMajorVersion();
    int getMinorVersion();
    int getPatchVersion();

    String formatVersion();

    default String getVersionString() { return formatVersion(); }
}
