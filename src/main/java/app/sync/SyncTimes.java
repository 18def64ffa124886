package app.sync;

import java.util.HashMap;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;

/**
 * Reads and writes one marker per SyncKey, using the key's label as the storage key.
 */
public class SyncTimes {

    public static enum SyncValueType {
        st_Time,
        st_Integer
    }

    /**
     * Only the label reaches storage. The two t15 entries have different labels, so they keep
     * separate values.
     */
    public static enum SyncKey {
        t00_SyncStart("SyncStart", true, true, SyncValueType.st_Time),
        t01_Products("SyncTimeProductImport", true, false, SyncValueType.st_Time),
        t02_OperatorProfiles("SyncTimeOperatorProfilesImport", true, false, SyncValueType.st_Time),
        t03_CustomersImport("SyncTimeCustomersImport", true, false, SyncValueType.st_Time),
        t04_CustomersExport("SyncTimeCustomersExport", true, true, SyncValueType.st_Time),
        t05_ReceiptsExport("SyncTimeReceiptsExport", false, true, SyncValueType.st_Time),
        t06_DailyReportsExport("SyncTimeDailyReportsExport", false, true, SyncValueType.st_Time),
        t07_DiscountRulesImport("SyncTimeDiscountRulesImport", true, false, SyncValueType.st_Time),
        t08_CustomerAccountImport("SyncTimeCustomerAccountsImport", true, false, SyncValueType.st_Time),
        t09_CustomerAccountExport("SyncTimeCustomerAccountsExport", true, true, SyncValueType.st_Time),
        t10_ImagesImport("SyncTimeImagesImport", true, false, SyncValueType.st_Time),
        t11_PhrasesImport("SyncTimePhrases", true, false, SyncValueType.st_Time),
        t12_ReceiptsImport("SyncTimeReceiptsImport", true, false, SyncValueType.st_Time),
        t13_ListsImport("SyncTimeListImport", true, false, SyncValueType.st_Time),
        t14_DocImport("SyncTimeDocImport", false, false, SyncValueType.st_Time),
        t15_ProductStocksImport("SyncTimeProductStocksImport", true, false, SyncValueType.st_Time),
        t15_CodeDefinitionsImport("SyncTimeCodeDefinitionsImport", true, false, SyncValueType.st_Time),
        t16_DrsPackagesImport("SyncTimeDrsPackagesImport", true, false, SyncValueType.st_Time),
        i01_DocExtId("SyncLastExtIdDocImport", false, false, SyncValueType.st_Integer);

        private final String label;
        private final boolean importEnabled;
        private final boolean exportEnabled;
        private final SyncValueType valueType;

        SyncKey(final String label, final boolean importEnabled, final boolean exportEnabled, final SyncValueType valueType) {
            this.label = label;
            this.importEnabled = importEnabled;
            this.exportEnabled = exportEnabled;
            this.valueType = valueType;
        }

        public String getLabel() {
            return this.label;
        }
    }

    private final SyncStorage storage;
    private final HashMap<SyncKey, CalendarDate> cache = new HashMap<SyncKey, CalendarDate>();

    public SyncTimes(final SyncStorage syncStorage) {
        super();
        this.storage = syncStorage;
    }

    /**
     * Parses the stored compact time. An empty value, or any read or parse failure, gives time 0
     * (DateUtils.fromMillis(0L)) instead of throwing.
     */
    public CalendarDate loadTime(final SyncKey key) {
        try {
            final String txt = this.storage.read(key.getLabel());
            // A null value also ends at time 0, because the exception from equals is caught below.
            if (!txt.equals("")) {
                return DateUtils.parseCompact(txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DateUtils.fromMillis(0L);
    }

    /**
     * Sets every st_Time key to time 0 and every st_Integer key to 0. A failed write is printed
     * and skipped, so the remaining keys are still reset.
     */
    public void resetTimes() {
        final CalendarDate defaultValue = DateUtils.fromMillis(0L);
        for (final SyncKey syncDef : SyncKey.values()) {
            switch (syncDef.valueType) {
                case st_Time:
                    saveTime(syncDef, defaultValue);
                    break;
                case st_Integer:
                    saveInteger(syncDef, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The value is written as decimal text, e.g. 42 becomes "42". Unlike saveTime, the key's value
     * type is not checked. A failed write is printed, not thrown.
     */
    public void saveInteger(final SyncKey key, final int value) {
        try {
            this.storage.write(key.getLabel(), String.valueOf(value));
        } catch (SyncException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only st_Time keys are written; for other keys this does nothing. formatCompact produces the
     * form that loadTime reads back with parseCompact.
     */
    public void saveTime(final SyncKey key, final CalendarDate time) {
        if (key.valueType == SyncValueType.st_Time) {
            try {
                this.storage.write(key.getLabel(), time.formatCompact());
            } catch (SyncException e) {
                e.printStackTrace();
            }
        }
    }
}
