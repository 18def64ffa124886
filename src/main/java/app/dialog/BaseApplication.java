/*
 * Abstract application base that holds process-wide singletons and startup work. onCreate stores
 * the instance in a static field, chooses one of two BackupService implementations by vendor and
 * device type, hands it the data directory and printer models, then seeds shared preferences from
 * the preference XML resources. Static helpers such as getAppContext and getInstance read that
 * instance, so they must not run before onCreate. Callers can queue errors with recordError and
 * show them with showErrors, build and save a diagnostic XML report with writeReport, and gate
 * startup on licensing with checkLicense. Subclasses supply vendor, database, dialog provider,
 * preference resources and artwork.
 */
package app.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import app.backup.BackupFile;
import app.backup.BackupManager;
import app.backup.BackupManager2;
import app.backup.BackupService;
import app.data.DataException;
import app.data.DataRepository;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.decimal.Decimals;
import app.device.PosDevice;
import app.filter.criteria.CommonFilter;
import app.license.LicenseManager;
import app.license.SerialStore;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.net.Connectivity;
import app.prefs.PrefsException;
import app.resources.StringRes;
import pl.com.galnolix.android.androbonownik.R;
import app.version.Version;
import app.version.VersionFactory;
import app.xml.ExporterFactory;
import app.xml2.XmlElement;
import resource.callback.ResourceCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

public abstract class BaseApplication extends Application {
    /**
     * Holds one message recorded by recordError, with an optional cause whose message showErrors
     * prints after it.
     */
    private class ErrorEntry {
        private final String message;
        private final Throwable error;

        ErrorEntry(String message, Throwable error) {
            this.message = message;
            this.error = error;
        }
    }

    /**
     * getSerialNumber and checkLicense parse the string from getVendor() into one of these
     * constants with fromName before comparing.
     */
    public enum Vendor {
        Unknown,
        AndroInwent,
        AndroPos,
        AndroBonownik;

        /**
         * True when this constant appears in the given list; a null array gives false, and so does
         * an empty one.
         */
        public boolean isAnyOf(Vendor... set) {
            if (set == null) return false;

            for (Vendor e : set)
                if (e == this) return true;

            return false;
        }

        /**
         * Any failure, including a null name or one that matches no constant, yields Unknown
         * instead of throwing.
         */
        public static Vendor fromName(String name) {
            try {
                return Vendor.valueOf(name);
            } catch (Throwable ignored) {
                return Unknown;
            }
        }
    }

    /**
     * Set in onCreate; before that getInstance returns null and getAppContext fails with a
     * NullPointerException.
     */
    private static BaseApplication instance;
    /**
     * Passed to the backup service and license manager; getProvider does not return this field but
     * delegates to the subclass's createProvider.
     */
    protected static final DialogHandler provider = new AndroidDialogHandler();
    /**
     * Chosen in onCreate; null until then.
     */
    protected static BackupService printerCore;
    protected static Logger logger = LoggerFactory.getLogger();
    /**
     * Built at class load with the shared logger and handler; checkLicense initializes it with the
     * activity, crypto provider and URL before verifying.
     */
    protected static LicenseManager licenseManager = new LicenseManager(logger, provider);
    /**
     * Errors collected by recordError until showErrors displays and clears them.
     */
    private ArrayList<ErrorEntry> errors = new ArrayList<>();
    /**
     * Created lazily by getPrefs.
     */
    private PrefsStore prefs = null;
    private ArrayList<Service> services = new ArrayList<>();

    public static DialogHandler getProvider() {
        return getInstance().createProvider();
    }

    /**
     * Writes a default only when the key has no stored value, so user settings survive. The tag
     * name selects the type: text and list preferences get the string, checkbox preferences get a
     * boolean parsed from it (only "true", in any case, gives true), and other tags are skipped.
     * Nothing is committed here; the caller commits the editor.
     */
    private void putDefault(SharedPreferences prefs,
                            SharedPreferences.Editor editor, String group,
                            String key, String def) {
        if (prefs.contains(key)) {
            return;
        }

        final String groupClass = group;
        switch (groupClass) {
            case "EditTextPreference":
            case "ListPreference":
                editor.putString(key, def);
                return;

            case "CheckBoxPreference":
                editor.putBoolean(key, Boolean.valueOf(def));
                return;
        }
    }

    /**
     * Assembles the diagnostic report as an XML tree rooted at appinfo. Most lookups that can fail
     * fall back to a placeholder ("-", "?", "" or zero), so one failing source does not stop the
     * report. Extra elements from filler are appended after the version fields.
     */
    private XmlElement buildReport(String uniquePrinterId, String appName, XmlElement... filler) {
        XmlElement xml = new XmlElement("appinfo", "");

        xml.createChild("ReportTime", DateUtils.now().format2("yyyy-MM-dd HH:mm:ss"));
        xml.createChild("Application", appName);
        xml.createChild("SerialNo", getSerialNumber());

        long installTime;
        try {
            // If the package lookup fails, install time 0 is reported as the epoch.
            installTime = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            installTime = 0;
        }
        xml.createChild("AppInstallTime", DateUtils.fromMillis(installTime).format2("yyyy-MM-dd HH:mm:ss"));

        // Expiry dates on or after this cutoff are shown as "-" rather than a date; if building it
        // fails the current time is used, so any expiry not yet past prints as "-".
        CalendarDate distantFuture;
        try {
            distantFuture = DateUtils.createDateTime(2030, 12, 31, 23, 59, 59);
        } catch (DateException e) {
            distantFuture = DateUtils.now();
        }

        CalendarDate expiryDate = getInstance().getExpiryDate();

        String expiryText;
        if (expiryDate.compareTo(distantFuture) >= 0)
            expiryText = "-";
        else
            expiryText = expiryDate.format2("yyyy-MM-dd HH:mm:ss");

        xml.createChild("AppValidTime", expiryText);

        xml.createChild("DeviceId", LicenseManager.getDeviceId(this));

        // Vendor-specific section: printer, database and fiscal counters are added only for the
        // vendor named in this check; other vendors get just the printer id, with "?" when it is
        // null.
        if (getVendor().equals("AndroPos")) {
            xml.createChild("UniquePrinterId", uniquePrinterId);
            xml.createChild("DbSize", Long.toString(getDatabase().getTimestamp()));

            int pluCount;
            try {
                pluCount = getDatabase().deleteRecords(CommonFilter.activeIn(true, false));
            } catch (DataException e) {
                pluCount = 0;
            }
            xml.createChild("PluCount", Integer.toString(pluCount));

            // Printout number is the second value of the range over the same filter; it stays "-"
            // if that value is null or anything throws, including a failed cast to Integer.
            if (getDeviceType().isDedicatedTerminal()) {
                String printoutNo = "-";
                try {
                    Object second = getDatabase().rangeOf(CommonFilter.activeIn(true, false)).second;
                    if (second != null) {
                        printoutNo = Integer.toString((Integer) second);
                    }
                } catch (Throwable ignored) {
                }
                xml.createChild("PrintoutNo", printoutNo);
            }

            try {
                int srcId = getDatabase().getDocCounter(DataRepository.DocumentType.dtReceipt);
                if (srcId > 0) {
                    getDatabase().loadReceipt(srcId, -1);
                }
            } catch (Throwable ignored) {
            }
            xml.createChild("ReceiptNo", "-");

            // Uptime falls back to "-"; daily report and service contact fall back to an empty
            // string when the value is null and to "-" only when the read throws.
            String totalUptime;
            try {
                totalUptime = getDatabase().getConfigValue("-", "Uptime");
                if (totalUptime == null) totalUptime = "-";
            } catch (Throwable ignored) {
                totalUptime = "-";
            }
            xml.createChild("TotalUptime", totalUptime);

            String dailyReport;
            try {
                dailyReport = getDatabase().getConfigValue("-", "FiscalReportLastNum");
                if (dailyReport == null) dailyReport = "";
            } catch (Throwable ignored) {
                dailyReport = "-";
            }
            xml.createChild("DailyReport", dailyReport);

            String serviceContact;
            try {
                serviceContact = getDatabase().getConfigValue("-", "ServiceContact");
                if (serviceContact == null) serviceContact = "";
            } catch (Throwable ignored) {
                serviceContact = "-";
            }
            xml.createChild("ServiceContact", serviceContact);
        } else {
            if (uniquePrinterId == null) {
                xml.createChild("UniquePrinterId", "?");
            } else {
                xml.createChild("UniquePrinterId", uniquePrinterId);
            }
        }

        String appVer;
        String appCode;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVer = packageInfo.versionName;
            appCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            appVer = "";
            appCode = "";
        }

        xml.createChild("AppVersion", appVer);
        xml.createChild("AppVersionCode", appCode);
        xml.createChild("AndroidVer", Build.VERSION.RELEASE);
        for (XmlElement el : filler)
            xml.addChild(el);

        // One child per address, numbered from 1, e.g. two addresses give IP1 and IP2.
        XmlElement ipAddresses = xml.createChild("IPAddress", "");

        String[] ioDevices = Connectivity.getIpAddresses(true);
        for (int i = 0; i < ioDevices.length; ++i)
            ipAddresses.createChild("IP" + (i + 1), ioDevices[i]);

        XmlElement memory = xml.createChild("Memory", "");
        Runtime runtime = Runtime.getRuntime();
        memory.createChild("HeapFree", String.valueOf(runtime.freeMemory()));
        memory.createChild("HeapTotal", String.valueOf(runtime.totalMemory()));
        memory.createChild("HeapMax", String.valueOf(runtime.maxMemory()));

        XmlElement device = xml.createChild("Device", "");
        device.createChild("Manufacturer", Build.MANUFACTURER);
        device.createChild("Brand", Build.BRAND);
        device.createChild("Model", Build.MODEL);
        device.createChild("ID", Build.ID);
        device.createChild("Product", Build.PRODUCT);
        device.createChild("Board", Build.BOARD);
        device.createChild("Display", Build.DISPLAY);
        device.createChild("AndroidDate", DateUtils.fromMillis(Build.TIME).format2("yyyyMMdd.HHmmss"));

        XmlElement screen = xml.createChild("Screen", "");

        // Navigation bar height is read from the platform dimension resource by name; 0 means it
        // was not found and is reported as "?".
        int navBarHeight = 0;

        final Resources resources = getResources();
        final int navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationBarId > 0) {
            navBarHeight = resources.getDimensionPixelSize(navigationBarId);
        }

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The shorter side counts as width whatever the orientation, e.g. 1280x720 in either
        // rotation gives width 720 and height 1280.
        int dpiWidth = Math.min(metrics.heightPixels, metrics.widthPixels);
        int dpiHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
        if (navBarHeight > 0) {
            // The full-screen size adds the navigation bar to the short side, e.g. 1280x720 with a
            // 48 px bar gives "1280x768"; without a bar height only the long side is known.
            screen.createChild("DimensionPx", String.format("%dx%d", dpiHeight, dpiWidth + navBarHeight));
        } else {
            screen.createChild("DimensionPx", String.format("%d x (?)", dpiHeight));
        }

        screen.createChild("DensityDpi", String.valueOf(metrics.densityDpi));
        // Long side in pixels divided by density to two places, e.g. 1280 px at 160 dpi gives
        // 8.00.
        screen.createChild("ScreenWidthIn", Decimals.ofInt(dpiHeight).divide(Decimals.ofInt(metrics.densityDpi), 2).format("0.00"));
        screen.createChild("NavBarHeight", navBarHeight == 0 ? "?" : String.valueOf(navBarHeight));
        screen.createChild("DimensionForAppPx", String.format("%dx%d", dpiHeight, dpiWidth));

        // Connection settings come from the DataExchange group; strings fall back to "-", and each
        // boolean becomes "-" when its key was never stored rather than defaulting to false.
        if (getVendor().equals("AndroPos")) {
            PrefsStore prefs = getPrefs();

            String dataExchange = "DataExchange";
            String syncTime = prefs.lookupString(dataExchange, "SyncTime", "-");
            String connectionMode = prefs.lookupString(dataExchange, "ConnectionMode", "-");
            String restMode = prefs.lookupString(dataExchange, "Host", "-");
            String timeout = prefs.lookupString(dataExchange, "Timeout", "-");

            String sslActive, isEnabled, isInitiated, noviCloud;

            try {
                sslActive = Boolean.toString(prefs.getBooleanOrThrow(dataExchange, "SSLActive"));
            } catch (PrefsException e) {
                sslActive = "-";
            }

            try {
                isEnabled = Boolean.toString(prefs.getBooleanOrThrow(dataExchange, "IsEnabled"));
            } catch (PrefsException e) {
                isEnabled = "-";
            }

            try {
                isInitiated = Boolean.toString(prefs.getBooleanOrThrow(dataExchange, "IsInitiated"));
            } catch (PrefsException e) {
                isInitiated = "-";
            }

            XmlElement serviceTag = xml.createChild(dataExchange, "");
            serviceTag.createChild("SyncTime", syncTime);
            serviceTag.createChild("ConnectionMode", connectionMode);
            serviceTag.createChild("SSLActive", sslActive);
            serviceTag.createChild("IsEnabled", isEnabled);
            serviceTag.createChild("IsInitiated", isInitiated);
            serviceTag.createChild("Host", restMode);
            serviceTag.createChild("Timeout", timeout);

            // Account name from the Basic group, or "-" when unset.
            String basic = "Basic";
            try {
                noviCloud = prefs.getStringOrThrow(basic, "AccountName");
            } catch (PrefsException e) {
                noviCloud = "-";
            }
            xml.createChild("NoviCloud", noviCloud);
        }

        return xml;
    }

    public static Context getAppContext() {
        return BaseApplication.instance.getApplicationContext();
    }

    public static Logger getLogger() {
        return logger;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * False on unsupported devices without touching the database; otherwise true only when the
     * stored flag is exactly "1". Any exception is logged and treated as not registered.
     */
    public boolean isKsRegistered() {
        try {
            if (!isSupportedDevice())
                return false;
            return "1".equals(getDatabase().getConfigValue("KsManager", "IsRegistered"));
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "Błąd odczytu parametru: KsManager.IsRegistered", ex);
            return false;
        }
    }

    // Seeds shared preferences with the defaultValue attributes of the preference XML resources.
    protected void loadDefaults() {
        SharedPreferences prefs = getDefaultPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // All resources share one editor, committed once in finally even if a parse fails.
            for (int xmlId : getXmlPreferenceIds()) {
                XmlResourceParser xml = getResources().getXml(xmlId);
                try {
                    // Moves past the start-document event before the loop reads the current event
                    // type.
                    xml.next();
                    for (int eventType = xml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xml.next()) {
                        if (eventType == XmlResourceParser.START_TAG) {
                            String tagName = xml.getName();
                            int attributeCount = xml.getAttributeCount();
                            String key = "";
                            String defaultValue = "";
                            // The check sits inside the attribute loop so it fires as soon as both
                            // key and defaultValue have been seen, whatever their order; tags
                            // lacking either are skipped.
                            for (int i = 0; i < attributeCount; i++) {
                                if (xml.getAttributeName(i).equals("key")) {
                                    key = xml.getAttributeValue(i);
                                } else if (xml.getAttributeName(i).equals("defaultValue")) {
                                    defaultValue = xml.getAttributeValue(i);
                                }
                                if (key.length() != 0 && defaultValue.length() != 0) {
                                    putDefault(prefs, editor, tagName, key, defaultValue);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    xml.close();
                }
            }
        } finally {
            editor.commit();
        }
    }

    /**
     * Logs at once, with the stack trace when a cause is given, and queues the entry for
     * showErrors.
     */
    protected void recordError(String message, Throwable ex) {
        if (ex != null) {
            logger.log(Level.SEVERE, message, ex);
        } else {
            logger.logMessage(Level.SEVERE, message);
        }
        errors.add(new ErrorEntry(message, ex));
    }

    /**
     * Writes the report as UTF-8 to the private appinfo.xml file, replacing any earlier one
     * because MODE_PRIVATE does not append, and returns the tree. The stream is closed even when
     * building or export fails, and the exception then propagates.
     */
    public XmlElement writeReport(String uniquePrinterId, String appName, XmlElement... filler) throws IOException {
        FileOutputStream stream = openFileOutput("appinfo.xml", Context.MODE_PRIVATE);
        XmlElement xml;
        try {
            xml = buildReport(uniquePrinterId, appName, filler);

            new ExporterFactory().create().write(xml, stream, "UTF-8");
        } finally {
            stream.close();
        }

        return xml;
    }

    public abstract int getBackgroundResId();

    /**
     * Shows all queued errors in one dialog, each framed by dashed lines with its cause's message
     * in quotes, then clears the queue; does nothing when the queue is empty.
     */
    protected void showErrors(Activity context) {
        if (errors.size() != 0) {
            StringBuilder contents = new StringBuilder();
            contents.append(getString(R.string.error_list_header));
            for (ErrorEntry result : errors) {
                contents.append("------------------\n");
                contents.append(result.message);
                contents.append("\n");
                if (result.error != null) {
                    contents.append("(\"");
                    contents.append(result.error.getMessage());
                    contents.append("\")\n");
                }
                contents.append("------------------\n");
                contents.append("\n");
            }
            getProvider().showIconText(context, getString(R.string.error_list_title),
                    contents.toString());
            errors.clear();
        }
    }

    public boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public String getAppName() { return getVendor(); }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Below API 21 the runtime has no native multidex support, so secondary dex files are
        // loaded here before other code runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }
    }

    public abstract BackupFile[] getPrinterModels();

    public abstract int getLogoResId();

    /**
     * Any failure, including an unparsable version name, yields an all-zero version.
     */
    public Version getAppVersion() {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return VersionFactory.parse(packageInfo.versionName);
        } catch (Exception ignored) {
            return VersionFactory.of(0, 0, 0, 0);
        }
    }

    public abstract String getVendor();

    public BackupService getPrinterCore() {
        return printerCore;
    }

    public PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(getDefaultPrefs());
        }
        return prefs;
    }

    public abstract DataRepository getDatabase();

    /**
     * Trial length in days used by the expiry checks; subclasses can override the 30-day default.
     */
    protected int getTrialDays() {
        return 30;
    }

    /**
     * Subclasses override this to report dedicated hardware, which changes the backup service,
     * license path and dialog display.
     */
    public PosDevice getDeviceType() {
        return new PosDevice(PosDevice.DeviceModel.Common);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because loadDefaults reaches the context through getAppContext, which reads
        // this field.
        instance = this;

        // Dedicated terminals of the vendor checked here get BackupManager2; every other setup
        // gets BackupManager.
        if (getVendor().equals("AndroPos") && getDeviceType().isDedicatedTerminal()) {
            printerCore = new BackupManager2(logger, provider);
        } else {
            printerCore = new BackupManager(logger, provider);
        }

        printerCore.sendFiles(getApplicationInfo().dataDir, getPrinterModels());

        loadDefaults();
    }

    public abstract DialogHandler createProvider();

    protected abstract int[] getXmlPreferenceIds();

    /**
     * Picks the alternate serial table for the three listed device models unless the vendor is one
     * of the two excluded, and the regular table otherwise. Returns "DEMO" when no record is
     * stored.
     */
    public String getSerialNumber() {
        LicenseManager license = getInstance().getLicense();
        SerialStore.SerialTable serialTable;

        if (getDeviceType().getModel()
                .isAnyOf(PosDevice.DeviceModel.Sunmi, PosDevice.DeviceModel.SunmiPortrait, PosDevice.DeviceModel.K2Pay)
                && !Vendor.fromName(getInstance().getVendor()).isAnyOf(Vendor.AndroInwent, Vendor.AndroBonownik)) {
            serialTable = SerialStore.SerialTable.SerialElzab;
        } else {
            serialTable = SerialStore.SerialTable.Serial;
        }

        SerialStore.StoredRecord storedRecord = license.getStoreRecord(serialTable, "SerialNo");

        return storedRecord == null ? "DEMO" : storedRecord.getName();
    }

    public CalendarDate getExpiryDate() {
        return licenseManager.getExpiryDate(getAppContext(), getPackageName(), getTrialDays());
    }

    public LicenseManager getLicense() {
        return licenseManager;
    }

    /**
     * Goes through getAppContext, so it fails before onCreate.
     */
    public SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * Initializes and verifies the license, then enforces expiry, throwing an Exception whose
     * message is ready to show when the license or trial has run out. Returns true only when a
     * registration on this call succeeded and the serial must be sent.
     */
    protected boolean checkLicense(ResourceCallback callback, Activity context, String cryptoProvider, String registerUrl) throws Exception {
        boolean mustSendSerial = false;
        licenseManager.initialize(context, cryptoProvider, registerUrl);
        licenseManager.verifyLicense();

        // For other vendors, the listed device models without a license first attempt registration
        // and re-verify; serialization data is then sent for every such vendor.
        if (!Vendor.fromName(getInstance().getVendor()).isAnyOf(Vendor.AndroInwent, Vendor.AndroBonownik)) {
            if (getDeviceType().getModel().isAnyOf(PosDevice.DeviceModel.Sunmi, PosDevice.DeviceModel.SunmiPortrait, PosDevice.DeviceModel.K2Pay)
                    && !licenseManager.isLicensed()) {
                callback.onMessage(getString(StringRes.license_registration));
                if (licenseManager.registerElzab(null, false)) {
                    mustSendSerial = true;
                }
                licenseManager.verifyLicense();
            }
            licenseManager.sendSerializationData(null);
        }

        // Expiry is enforced only on devices that are not dedicated terminals.
        if (!getDeviceType().isDedicatedTerminal()) {
            if (licenseManager.isLicensed()) {
                CalendarDate now = DateUtils.now();
                // Compared against the end of the expiry day, so a license still works throughout
                // its last day.
                CalendarDate expires = DateUtils.endOfDay(licenseManager.getExpiryDate(context, getPackageCodePath(), getTrialDays()));

                if (now.compareTo(expires) > 0) {
                    String distantFuture = getString(StringRes.license_expired_on, expires.format2("yyyy-MM-dd HH:mm"));
                    throw new Exception(distantFuture);
                }
            } else if (DateUtils.now().compareTo(getExpiryDate()) >= 0) {
                long installMillis = getAppContext().getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                long untilMillis = getTrialDays() * 24L * 60 * 60 * 1000;
                long elapsedDays = (System.currentTimeMillis() - installMillis) / (24 * 60 * 60 * 1000);
                if (System.currentTimeMillis() > (installMillis + untilMillis)) {
                    throw new Exception(String.format(getString(StringRes.trial_expired) + "\n\n" +
                            getString(StringRes.trial_length) + " %d " +
                            getString(StringRes.trial_elapsed) + " %d.", getTrialDays(), elapsedDays));
                }
            }
        }

        return mustSendSerial;
    }

    protected void sendToPrinter(Activity context, String cryptoProvider, String registerUrl) {
        printerCore.showError(context, cryptoProvider, registerUrl);
    }

    public abstract void showSetup(Activity context);

    public boolean isSupportedDevice() {
        return getDeviceType().isDedicatedTerminal() || getDeviceType().isSunmi();
    }
}
