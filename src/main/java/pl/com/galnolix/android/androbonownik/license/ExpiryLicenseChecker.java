/*
 * Works out the date after which the app counts as expired. A licensed install on one of the
 * listed device models gets a fixed far-off date. Any other licensed install reads six records
 * from the serial store: the demo flags, the demo expiry dates, the restriction record, and a
 * record named by the license key. From these it picks the license date, a demo expiry date, or
 * the earlier of the two. An unlicensed install gets its first-install time plus the trial days.
 * initialize must run first so that the license key is set, and errors give the current time.
 */
package pl.com.galnolix.android.androbonownik.license;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.device.PosDevice.DeviceModel;
import app.license.LicenseManager;
import app.license.SerialStore;
import app.license.SerialStore.SerialTable;
import app.logging.Logger;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;

public class ExpiryLicenseChecker extends LicenseManager {

    /**
     * Record name used to look up the license date in the serial table. It is set only by
     * initialize and stays null until then.
     */
    private String licenseKey = null;

    public ExpiryLicenseChecker(Logger aLog, DialogHandler dialogHandler) {
        super(aLog, dialogHandler);
    }

    @Override
    public CalendarDate getExpiryDate(Context context, String pkgName, int trialDays) {
        try {
            // Far-off date returned wherever no expiry applies.
            final CalendarDate NEVER = DateUtils.createDateTime(2030, 12, 31, 23, 59, 59);

            if (isLicensed()) {
                // Niektóre urządzenia mają licencjonowaną wersję bez okresu expiry
                if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.K2Pay))
                    return NEVER;

                SerialStore.StoredRecord czyDemo = getStoreRecord(SerialTable.Serial, "CzyDemo");
                SerialStore.StoredRecord czyDemoLite = getStoreRecord(SerialTable.Serial, "CzyDemoLite");
                SerialStore.StoredRecord dataExpDemo = getStoreRecord(SerialTable.Serial, "DataExpDemo");
                SerialStore.StoredRecord dataExpDemoLite = getStoreRecord(SerialTable.Serial, "DataExpDemoLite");
                SerialStore.StoredRecord ograniczenia = getStoreRecord(SerialTable.Serial, "Ograniczenia");
                SerialStore.StoredRecord dataLicencji = getStoreRecord(SerialTable.Serial, licenseKey);

                // If any of the six records is missing, control skips to the final return and the
                // result is NEVER.
                if (czyDemo != null && dataLicencji != null && dataExpDemo != null
                        && czyDemoLite != null && dataExpDemoLite != null && ograniczenia != null) {

                    // Wersja demo: data wygaśnięcia demo lub wcześniejsza data licencji
                    if (czyDemo.getName().equals("1") || czyDemoLite.getName().equals("1")) {
                        if (ograniczenia.getName().equals("Lite")) {
                            // A Lite install with the lite demo flag "0", no second license date
                            // and a demo expiry equal to midnight of the first day of 2000 never
                            // expires.
                            if (czyDemoLite.getName().equals("0")
                                    && dataLicencji.getSecondDate() == null
                                    && dataExpDemo.getFirstDate().compareTo(DateUtils.createDateTime(2000, 1, 1, 0, 0, 0)) == 0)
                                return NEVER;

                            // Picks the earlier date. If the lite demo ends ten days after the
                            // license date, the license date is returned. If it ends earlier, the
                            // demo date is returned.
                            if (dataLicencji.getSecondDate() != null
                                    && dataExpDemoLite.getFirstDate().compareTo(dataLicencji.getSecondDate()) >= 0)
                                return dataLicencji.getSecondDate();

                            return dataExpDemoLite.getFirstDate();
                        }

                        // Same earlier-date choice for a non-Lite demo, but using DataExpDemo.
                        if (dataLicencji.getSecondDate() != null
                                && dataExpDemo.getFirstDate().compareTo(dataLicencji.getSecondDate()) >= 0)
                            return dataLicencji.getSecondDate();

                        return dataExpDemo.getFirstDate();
                    }

                    // Wersja pełna: data z rejestru serial, domyślnie bardzo odległa data
                    if (dataLicencji.getSecondDate() != null)
                        return dataLicencji.getSecondDate();

                    // A full licence with no second date does not expire.
                    return NEVER;
                }
                return NEVER;
            }

            // Trial path. The expiry is the install time plus trialDays whole days, so 14 days
            // adds 1,209,600,000 ms. The long literal keeps the multiplication in long arithmetic.
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            return DateUtils.fromMillis(pkgInfo.firstInstallTime +
                    (trialDays * 86400000L));
        } catch (PackageManager.NameNotFoundException e) {
            return DateUtils.now();
        } catch (DateException e) {
            return DateUtils.now();
        }
    }

    @Override
    public void initialize(
            Activity activity,
            String hash,
            String licenseKey) {
        super.initialize(activity, hash, licenseKey);
        // Keeps the key for the license-date lookup in getExpiryDate.
        this.licenseKey = licenseKey;
    }

}
