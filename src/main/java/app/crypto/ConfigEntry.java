/*
 * Immutable view of one decrypted record laid out as three 100-byte text fields followed by a flag
 * byte.
 */
package app.crypto;

import app.util.TextUtils;

final class ConfigEntry implements ConfigRecord {
    private final String name;
    private final String value;
    private final String description;
    private final boolean enabled;

    /**
     * rec must hold at least 301 bytes; RecordFile passes 304 (912 digit characters / 3). Only the
     * character '1' at offset 300 counts as enabled.
     */
    ConfigEntry(byte[] rec) {
        name = TextUtils.bytesToString(TextUtils.subArray(rec, 0, 100));
        value = TextUtils.bytesToString(TextUtils.subArray(rec, 100, 100));
        description = TextUtils.bytesToString(TextUtils.subArray(rec, 200, 100));
        enabled = rec[300] == '1';
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

}
