/*
 * Application object for a gastronomy point-of-sale client: it opens the local database, brings
 * POS, product, operator, shift and receipt data in from a REST host, sends frozen receipts and
 * edit flags back, and starts the periodic sync service. initialize runs the startup steps in a
 * fixed order, and the UI entry points (list import, list update, manual receipt sync) show a
 * dialog and hand the blocking work to a new thread. Each HTTP method here apart from
 * syncReceiptsFromServer enqueues an OkHttp call and then polls the callback's volatile completed
 * or done flag every 10 ms, so it blocks its caller until OkHttp reports back. Sync times stored
 * through SyncTimes make downloads incremental, with the zero epoch standing for never synced;
 * idle, paused and busy are shared across threads under stateLock, while connectionError and
 * messages collect failures for display.
 */
package pl.com.galnolix.android.androbonownik;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Pair;
import android.util.SparseIntArray;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.github.anrwatchdog.ANRWatchDog;
import com.marcoscg.licenser.Library;
import com.marcoscg.licenser.License;
import com.marcoscg.licenser.LicenserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.backup.BackupFile;
import app.backup.BackupManager;
import app.backup.BackupService;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.dialog.LoadingDialog;
import app.dialog.WaitDialog;
import app.data.DataException;
import app.data.DataRepository;
import app.data.DataRepository.EntityType;
import app.data.DataSource;
import app.data.PosEntity;
import app.license.LicenseManager;
import app.data.ReceiptFilter;
import app.filter.criteria.CommonFilter;
import app.gastro.set.ElementList;
import app.gastro.set.Operator;
import app.gastro.set.OperatorProfile;
import app.gastro.set.Product;
import app.gastro.set.ProductGroup;
import app.gastro.set.UnitName;
import app.gastro.set.VatRate;
import app.payment.model.OperatorShift;
import app.payment.model.ReceiptDescType;
import app.common.CompletionListener;
import app.ui.progress.DialogReporter;
import app.ui.progress.ProgressDialogReporter;
import app.sync.SyncTimes;
import resource.callback.ExtendedCallback;
import resource.callback.ResourceCallback;
import app.document.CompletionStatus;
import app.logging.LoggerException;
import app.logging.LoggerFactory;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import udr.model.DataRecordBuilder;
import udr.model.UdrException;
import udr.model.UdrIdentifier;
import udr.model.UdrJson;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.velmevan.VelmeVanFactoryProvider;
import app.util.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.database.DataExchangeStore;
import pl.com.galnolix.android.androbonownik.database.DatabaseHelper;
import pl.com.galnolix.android.androbonownik.database.LocalDatabase;
import pl.com.galnolix.android.androbonownik.receipts.ReceiptDownloader;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenConnection;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenServerSettings;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.Receipt.KitchenOrderStatus;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptHeader;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptList;
import pl.com.galnolix.android.androbonownik.synchronization.BackgroundSyncService;
import pl.com.galnolix.android.androbonownik.synchronization.ForegroundSyncService;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.jsonutil.UdrJsonReader;
import pl.com.galnolix.android.androbonownik.jsonutil.ViewUtils;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ReceiptListAdapter;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ReceiptListFragment;
import pl.com.galnolix.android.androbonownik.notifications.RunningNotifications;

/**
 * getInstance casts the BaseApplication singleton to this type, so this class has to be the
 * application object the process runs; the state held below lives only as long as the process,
 * which restartApp2 ends.
 */
public final class TAppAndroBiller extends AppSettingsBase {

    /**
     * Section name under which the Initialized flag and both receipt sync times are kept in the
     * local database's config store.
     */
    private final String configSection = "AndroBiller";

    /**
     * Null until initialize creates it and again after resetInitState closes it; getSession and
     * getDatabase2 hand out this same object, so a reference taken before a restart must not be
     * used after it.
     */
    private LocalDatabase database = null;

    /**
     * Written only by resetLocalDataAndSync in this class, which sets both keys to the compact
     * form of the zero epoch date.
     */
    private final String keyReceiptsLastSyncTimeLoc = "ReceiptsLastSyncTimeLoc";
    private final String keyReceiptsLastSyncTimePos = "ReceiptsLastSyncTimePos";
    /**
     * Drives the first start: resetLocalDataAndSync with clear stores "Remote", which makes
     * checkPosNo ask for a POS number and then store "Sync"; startSyncService stores "Local" when
     * no product sync has happened, an activity is given and the value is still unset.
     */
    private final String keyInitialized = "Initialized";

    /**
     * Built by initKitchenPrinter when a kitchen option is enabled and stays null otherwise; the
     * frozen-receipt sync methods only reach it when those same preferences are on.
     */
    private KitchenConnection kitchenPrinter = null;

    /**
     * Set true by a failed list, product, shift or receipt sync and false by a successful one, so
     * it reflects the last call that touched it; read and written without a lock from several
     * threads.
     */
    private boolean connectionError = false;

    private boolean syncPending = false;

    /**
     * Failure texts, each starting with DateUtils.now() followed by two resource strings on
     * separate lines; appended from worker threads, and getMessages returns this list itself
     * rather than a copy.
     */
    private List<String> messages = new ArrayList<>();

    private boolean receiptsPending = false;

    private List<Receipt> pendingReceipts = new ArrayList<>();

    /**
     * Receives kitchen order status changes through notifyOrderStatus, which
     * notifyKitchenOrderStatus posts to the main looper.
     */
    private ReceiptListAdapter orderStatusListener = null;

    /**
     * Refreshed through notifyFrozenReceiptsChanged, which runs after a background frozen-receipt
     * sync and from onSendFinished.
     */
    private ReceiptListFragment frozenReceiptListener = null;

    /**
     * Held by sendFrozenReceipts and syncFrozenReceipts, so a manual and a background
     * frozen-receipt sync run their import, send and kitchen steps one after the other and never
     * interleave.
     */
    private final Object syncLock = new Object();

    private boolean paused = false;

    /**
     * Guards idle, paused and busy; syncPending, receiptsPending and connectionError are not
     * covered by it.
     */
    private final Object stateLock = new Object();

    /**
     * isServiceRunning returns the negation of this; startSyncService and resetInitState clear it,
     * while stopServices and restartService set it.
     */
    private boolean idle = true;

    /**
     * Set through setBusy or setSyncInProgress; resetInitState waits up to about 10.2 seconds for
     * it to drop before closing the database.
     */
    private boolean busy = false;

    private final Handler mainHandler = new Handler();

    /**
     * Chosen once in onCreate: true below API 26, where work is enqueued on BackgroundSyncService
     * and this class manages the running notification; otherwise ForegroundSyncService is started
     * as a foreground service.
     */
    private boolean isBackgroundService = false;


    /**
     * Throws ClassCastException if BaseApplication holds an application object of another type.
     */
    public static TAppAndroBiller getInstance() {
        return (TAppAndroBiller) BaseApplication.getInstance();
    }

    /**
     * This and the one-line members down to getLocalDatabase are alternate names that forward to
     * other methods; several target base-class methods whose names differ from their own, so trace
     * a call by its target.
     */
    public static TAppAndroBiller getApp() { return getInstance(); }

    public static TAppAndroBiller getBillerInstance() { return getInstance(); }

    public static String findImagePath(String gn, boolean isGroup) { return getImagePath(gn, isGroup); }

    public static void saveImage(Activity activity, String src_path, File dest_file) { saveImageAsPng(activity, src_path, dest_file); }

    public SharedPreferences getPreferences() { return getDefaultPrefs(); }

    public SharedPreferences getSettings() { return getDefaultPrefs(); }

    public String getCurrencySymbol() { return getCurrency(); }

    public Operator getCurrentOperator() { return getCurrentCatalog(); }

    /**
     * Dereferences getCurrentCatalog without a check, so a current operator has to be set before
     * this is called.
     */
    public int getCurrentCashierId() { return getCurrentCatalog().getOperatorId(); }

    public DataSource getDataProvider() { return getSession(); }

    public KitchenConnection getKitchenConnection() { return getKitchenPrinter(); }

    public LicenseManager getLicenseManager() { return getLicense(); }

    public String getVersionName() { return getAppVersion().formatVersion(); }

    public boolean isConfigured() { return isInitialized(); }

    /**
     * Opens a plain TCP connection; see checkServerConnection for the host format and the cases
     * that give false.
     */
    public boolean isHostReachable(String host, int timeout, ResourceCallback callback) { return checkServerConnection(host, timeout, callback); }

    public void onSendFinished() { notifyFrozenReceiptsChanged(); }

    public void releaseCurrentReceipt() { clearCurrentReceipt(); }

    /**
     * Rebuilds the KitchenConnection from the current preferences and replaces the previous
     * object.
     */
    public void reloadFiscalPrinter() { initKitchenPrinter(); }

    /**
     * Returns at once; the restart and its wait run on their own thread.
     */
    public void restartSync() { restartInBackground(); }

    public void importDatabase(Activity activity, boolean clear, CompletionListener listener) { importListsWithDialog(activity, clear, listener); }

    public BackupService getBackupService() { return getPrinterCore(); }

    public void setFragmentListener(ReceiptListFragment listener) { setFrozenReceiptListener(listener); }

    public void setTableNumber(int tableNumber) throws Exception { createReceipt(tableNumber); }

    /**
     * Blocks until the server answers, so it has to be called off the UI thread.
     */
    public EditFlagResult setReceiptEditFlag(int receiptId, int posId, boolean editFlag, CalendarDate lastUpdate) { return sendEditFlag(receiptId, posId, editFlag, lastUpdate); }

    public void setBackupOperator(String deviceName, String user) { BackupManager.setBackupOperator(deviceName, user); }

    /**
     * Raising this flag delays resetInitState, and with it restartApp2, until it is cleared or
     * about 10.2 seconds pass.
     */
    public void setSyncInProgress(boolean busy) { setBusy(busy); }

    public List<String> getErrorMessages() { return getMessages(); }

    public LocalDatabase getLocalDatabase() { return getDatabase2(); }

    /**
     * Looks for an image named after gn in the folder stored under the images catalog preference,
     * with a group_ prefix for group images. Extensions are tried in the order jpg, png, bmp, gif,
     * then the same in upper case, and the first existing file wins; null means none exists.
     * Example: folder /img, gn 12 and isGroup true check /img/group_12.jpg first and
     * /img/group_12.GIF last.
     */
    public static String getImagePath(String gn, boolean isGroup) {
        SharedPreferences prefs = getInstance().getDefaultPrefs();
        String dir = prefs.getString("pl.com.galnolix.android.androbiller.imagesCatalog", "");
        String base = dir + (isGroup ? "/group_" : "/") + gn;
        String jpg = base + ".jpg";
        if (new File(jpg).exists()) return jpg;
        String png = base + ".png";
        if (new File(png).exists()) return png;
        String bmp = base + ".bmp";
        if (new File(bmp).exists()) return bmp;
        String gif = base + ".gif";
        if (new File(gif).exists()) return gif;
        String jpgU = base + ".JPG";
        if (new File(jpgU).exists()) return jpgU;
        String pngU = base + ".PNG";
        if (new File(pngU).exists()) return pngU;
        String bmpU = base + ".BMP";
        if (new File(bmpU).exists()) return bmpU;
        String gifU = base + ".GIF";
        if (new File(gifU).exists()) return gifU;
        return null;
    }

    /**
     * MultiDex.install has to run right after super.attachBaseContext so classes in secondary dex
     * files can load before onCreate; vector drawables from resources are enabled for AppCompat at
     * the same point.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The API level check fixes isBackgroundService for the life of the process, and night mode is
     * forced off for the whole app.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isBackgroundService = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * The overrides from here to getLogoResId return fixed values that AppSettingsBase asks for:
     * the vendor string and the background, primary color and logo resource ids.
     */
    @Override
    public String getVendor() {
        return "AndroBonownik";
    }

    @Override
    public int getBackgroundResId() {
        return R.drawable.app_background;
    }

    @Override
    public int getPrimaryColorResId() {
        return R.color.colorPrimary;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.bono_text;
    }

    /**
     * Builds BackupFile entries, relative to the app's data folder, for the preferences file, the
     * database, the app info file and the logs, each tagged with its type. The twenty log entries
     * androbiller_0 to androbiller_19 line up with the androbiller_ prefix and the count 20 given
     * to the file logger in initEventLog, so the two have to change together.
     */
    @Override
    public BackupFile[] getPrinterModels() {
        return new BackupFile[]{
                new BackupFile("shared_prefs/pl.com.galnolix.android.androbonownik_preferences.xml", BackupFile.FileType.ftConfig),
                new BackupFile("databases/AndroBiller.db", BackupFile.FileType.ftDatabase),
                new BackupFile("files/appinfo.xml", BackupFile.FileType.ftFileInfo),
                new BackupFile("files/log/logcat.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_0.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_1.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_2.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_3.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_4.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_5.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_6.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_7.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_8.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_9.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_10.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_11.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_12.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_13.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_14.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_15.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_16.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_17.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_18.log", BackupFile.FileType.ftLog),
                new BackupFile("files/log/androbiller_19.log", BackupFile.FileType.ftLog)
        };
    }

    /**
     * Marks the service idle, drops the running notification only in background mode, and then
     * calls AppSettingsBase.resetInitState directly, so the wait on busy and the database close
     * done by this class's override are both skipped.
     */
    public void stopServices() {
        synchronized (stateLock) {
            idle = true;
        }
        if (isBackgroundService) {
            RunningNotifications.cancelRunning(BaseApplication.getAppContext());
        }
        super.resetInitState();
    }

    /**
     * Sets idle false, waits while busy, cancels the running notification, ends any open
     * transaction and closes the database, and only then lets the base class reset. restartApp2
     * calls this before killing the process, so the database is closed by then.
     */
    @Override
    public void resetInitState() {
        synchronized (stateLock) {
            idle = false;
        }
        int i = 0;
        // Polls busy at most 200 times with 51 ms sleeps, so shutdown waits at most 200 × 51 =
        // 10,200 ms and then goes on whether or not busy was cleared.
        while (isBusy() && i < 200) {
            TextUtils.sleep(51);
            i++;
        }
        RunningNotifications.cancelRunning(BaseApplication.getAppContext());
        // An open transaction is ended before closing, so the close never happens while a
        // transaction is still in progress.
        if (database != null) {
            if (database.isInTransaction()) database.endDbTransaction();
            database.closeDatabase();
            database = null;
        }
        logger.log(Level.INFO, "Koniec pracy programu Bonownik");
        super.resetInitState();
    }

    /**
     * Preference XML resources handed to the base class: database, general, sync and interface.
     */
    @Override
    protected int[] getXmlPreferenceIds() {
        return new int[]{R.xml.pref_database, R.xml.pref_general, R.xml.pref_sync, R.xml.pref_interface};
    }

    /**
     * Turns a 1-based number into spreadsheet-style letters: 1 to 26 map to A to Z through the
     * char code 64 + index, and larger values subtract 26 until the remainder is at most 26,
     * counting each subtraction in div, then both parts are converted recursively. Examples: 28
     * gives div 1 and mod 2, so "AB"; 52 gives "AZ"; 703 gives div 27 and mod 1, so
     * toColumnLabel(27) + "A" = "AAA". checkPosNo uses it to label POS numbers.
     */
    public static String toColumnLabel(int index) {
        if (index <= 26) return "" + (char) (64 + index);
        int div = 0;
        int mod = index;
        while (mod > 26) {
            mod -= 26;
            div++;
        }
        return toColumnLabel(div) + toColumnLabel(mod);
    }

    /**
     * Reports a main thread blocked for 6000 ms; the listener logs the error at SEVERE and prints
     * its stack trace, and blocked background threads are not reported.
     */
    private void startAnrWatchdog() {
        ANRWatchDog watchdog = new ANRWatchDog(6000);
        watchdog.setANRListener(e -> {
            BaseApplication.getLogger().logException(Level.SEVERE, "Application Not Responding (ANR)", e);
            e.printStackTrace();
        });
        watchdog.setReportMainThreadOnly();
        watchdog.start();
    }

    /**
     * Creates files/log if missing and replaces the logger with a file logger given the
     * androbiller_ base name, a limit of 1048576 * 2 = 2,097,152, a count of 20 and Level.ALL. The
     * first entry records the app version, the Android release and the POS number and id, so this
     * has to run after checkPosNo has set them; when the logger can't be created the error is
     * recorded and a default logger is used instead.
     */
    private void initEventLog() {
        try {
            String rev = "?";
            File dir = new File(getFilesDir().getAbsolutePath() + "/log");
            if (!dir.exists()) dir.mkdir();
            logger = LoggerFactory.createFileLogger("AndroBiller", new File(dir, "androbiller_").getAbsolutePath(), 1048576 * 2, 20, Level.ALL);
            String ver = "?";
            try {
                ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // rev is set only after versionName was found, so a failed lookup leaves both
                // parts as "?".
                rev = "Android ver. " + android.os.Build.VERSION.RELEASE;
            } catch (PackageManager.NameNotFoundException e) {
            }
            logger.log(Level.INFO, "Bonownik ver. " + ver + ", " + rev + " <PosNo " + getPosNumber() + ", PosId " + getStartingNumber() + ">");
        } catch (LoggerException e) {
            recordError(getString(R.string.app_initLogError), e);
            logger = LoggerFactory.createDefault();
        }
    }

    /**
     * Does nothing on a first start, since hasProductSync is false until a product sync time has
     * been saved. Otherwise the host from preferences gets 5 seconds to accept a TCP connection;
     * lists, products and shifts are then pulled incrementally, while an unreachable host only
     * sets connectionError, stores a message and shows a notice, so startup goes on.
     */
    private void updateListFromServer(android.app.Activity activity, ResourceCallback callback) {
        if (hasProductSync()) {
            String gastronomHost = getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "").trim();
            if (checkServerConnection(gastronomHost, 5000, callback)) {
                syncListsFromServer(getDefaultPrefs(), false, null);
                syncProductsFromServer(getDefaultPrefs(), false, null);
                syncShifts(getDefaultPrefs());
            } else {
                setConnectionError(true);
                getMessages().add(DateUtils.now()
                        + "\n" + getString(R.string.app_errorNoConn)
                        + "\n" + getString(R.string.app_connection_gastronom_warning));
                AndroBaseApp.getProvider().showNotice(activity,
                        R.string.app_connection_gastronom_warning);
            }
        }
    }

    /**
     * Resolves this device's POS entry from the active POS list and throws, ending initialize,
     * when it cannot. When the Initialized flag is "Remote", the user first picks one of the type
     * 5 entries and the choice is saved to preferences; afterwards the type 5 entry whose number
     * equals getPosNumber gives startingNumber (its id) and startingSequence (its number).
     */
    private void checkPosNo(android.app.Activity activity) throws Exception {
        String initstr;
        ElementList allPos;
        try {
            allPos = database.loadActivePos(true);
            initstr = database.getConfigValue(configSection, keyInitialized);
        } catch (DataException e) {
            throw new Exception(getString(R.string.app_badPosNo4), e);
        }
        if (initstr != null && initstr.equalsIgnoreCase("Remote")) {
            AndroBaseApp.getProvider().showNonCancelable(activity,
                    R.string.app_initialized_welocome,
                    R.string.app_initialized_registered);
            // Arrays are sized for every POS and trimmed after filtering; pozs and nr share
            // indexes, so the chosen label index maps straight to its number. Example: four
            // entries with two of type 5 give arrays of four copied down to two labels, and choice
            // 1 saves nr[1].
            String[] pozs = new String[allPos.size()];
            int[] nr = new int[allPos.size()];
            int count = 0;
            for (int i = 0; i < allPos.size(); i++) {
                PosEntity p = (PosEntity) allPos.get(i);
                if (p.getType() == 5) {
                    pozs[count] = String.format(Locale.getDefault(), "%s (%s)", p.getName(), toColumnLabel(p.getNumber()));
                    nr[count++] = p.getNumber();
                }
            }
            pozs = Arrays.copyOf(pozs, count);
            if (pozs.length == 0)
                throw new Exception(getString(R.string.pcg_without_serial));
            // showChoice returns the picked index, or a negative value when nothing was chosen,
            // which stops startup with an exception.
            int choice = AndroBaseApp.getProvider().showChoice(activity, getString(R.string.pl_com_galnolix_android_androbiller_posNo_title), "", pozs, true);
            if (choice >= 0) {
                savePosNo(nr[choice]);
            } else {
                throw new Exception("Nie wybrano numeru kasy!");
            }
            // Moving the flag to "Sync" means the question is asked once; a failure to store it is
            // ignored, the flag stays "Remote" and the question comes back on the next start.
            try {
                database.setConfigValue(configSection, keyInitialized, "Sync");
            } catch (DataException e1) {
            }
        }
        int posId = getPosNumber();
        // -1 marks "not found"; when no type 5 entry matches, the exception message names the POS
        // number that was looked for.
        startingNumber = -1;
        for (int i = 0; i < allPos.size(); i++) {
            PosEntity p = (PosEntity) allPos.get(i);
            if (p.getNumber() == posId && p.getType() == 5) {
                startingNumber = p.getId();
                startingSequence = p.getNumber();
                break;
            }
        }
        if (startingNumber == -1) {
            String msg1 = getString(R.string.app_badPosNo1);
            String number = String.format(Locale.getDefault(), "%s %d. %s\n%s", msg1, posId, getString(R.string.app_badPosNo3), getString(R.string.app_badPosNo5));
            throw new Exception(number);
        }
    }

    /**
     * Starts periodic sync only when a product sync has already happened: the intent carries
     * whether list sync and kitchen sending are on plus the list, receipt and kitchen periods
     * (defaults 60, 15 and 30 seconds), and goes to BackgroundSyncService.enqueueWork below API 26
     * or to a foreground service otherwise. With no product sync, a one-time notice is shown when
     * an activity is given and the flag is stored as "Local". The extra names have to match what
     * the service classes read.
     */
    private void startSyncService(android.app.Activity activity) {
        requestNotificationPermission(activity);

        SharedPreferences settings = getDefaultPrefs();
        boolean hasProductSync = hasProductSync();
        if (hasProductSync) {
            Intent intent;

            if (isBackgroundService) {
                intent = new Intent(BaseApplication.getAppContext(), BackgroundSyncService.class);
            } else {
                intent = new Intent(BaseApplication.getAppContext(), ForegroundSyncService.class);
            }
            intent.putExtra("cfgSyncList_Active", settings.getBoolean("syncList_Active", false));
            intent.putExtra("cfgKitchen_Active", settings.getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) || settings.getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false));
            intent.putExtra("cfgSyncList_PeriodSec", settings.getInt("syncList_PeriodSec", 60));
            intent.putExtra("cfgSyncReceipt_PeriodSec", settings.getInt("syncReceipt_PeriodSec", 15));
            intent.putExtra("cfgKitchen_PeroidSec", settings.getInt("syncKitchen_PeriodSec", 30));

            // idle is cleared before the start request, so isServiceRunning reports true from the
            // moment the service is asked to start.
            synchronized (stateLock) {
                idle = false;
            }

            if (isBackgroundService) {
                BackgroundSyncService.enqueueWork(BaseApplication.getAppContext(), intent);
            } else {
                ContextCompat.startForegroundService(BaseApplication.getAppContext(), intent);
            }
        } else {

            try {
                // A null activity, as passed by restartService, skips the notice and leaves the
                // flag unset.
                if (activity != null && database.getConfigValue(configSection, keyInitialized) == null) {
                    AndroBaseApp.getProvider().showNonCancelable(activity, R.string.app_initialized_welocome, R.string.app_initialized_demo);
                    database.setConfigValue(configSection, keyInitialized, "Local");
                }
            } catch (Exception e2) {
                BaseApplication.getLogger().logException(Level.WARNING, "Błąd wyświetlenia komunikatu DEMO.", e2);
            }

        }

        // The running notification is shown here only in background mode.
        if (settings.getBoolean("pl.com.galnolix.android.androbiller.runningnotification", true) && isBackgroundService) {
            RunningNotifications.showRunning(BaseApplication.getAppContext(), hasProductSync);
        }
    }

    /**
     * Startup sequence, each step announced through callback. Order matters: the database has to
     * exist before updateListFromServer and checkPosNo read it, checkPosNo has to set the POS ids
     * before initEventLog logs them, and lists have to be in place before receipts are pulled and
     * the sync service starts. An exception from any step, such as checkPosNo, stops the remaining
     * steps.
     */
    @Override
    public void initialize(android.app.Activity activity, ResourceCallback callback, boolean logInitState) throws Exception {

        // Installed first so a crash in any later step reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        callback.onMessage(getString(R.string.app_verifySerialisation));
        checkLicense(callback, activity, getAppNameString(), getVendor());


        callback.onMessage(getString(R.string.app_initBackup));
        String serialNumber = getSerialNumber();
        sendToPrinter(activity, getAppNameString(), serialNumber.equals("DEMO") ? null : serialNumber);


        callback.onMessage(getString(R.string.app_connectingDb));
        // Two helpers are created: one wrapped by LocalDatabase for all later access, and a second
        // used only to run upgradeDatabase.
        database = new LocalDatabase(createDatabaseHelper(activity, callback));

        DatabaseHelper helper = new DatabaseHelper(activity, callback);
        helper.upgradeDatabase();

        callback.onMessage(getString(R.string.app_initAnrWatchdog));
        startAnrWatchdog();

        callback.onMessage(getString(R.string.app_updatingList));
        updateListFromServer(activity, callback);

        callback.onMessage(getString(R.string.app_checkingPosNo));
        checkPosNo(activity);

        callback.onMessage(getString(R.string.app_initEventJournal));
        initEventLog();

        if (getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) ||
                getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false)) {
            callback.onMessage(getString(R.string.app_initKitchenConnection));
            initKitchenPrinter();
        }

        try {
            // One-time default: when the preference key has never been written, both the database
            // config value and the preference are set to true; later starts find the key and keep
            // any user change. Errors are logged and startup continues.
            if (!getDefaultPrefs().contains("syncList_HideOnPos")) {
                getDatabase2().setConfigValue("AndroBiller", "HideOnPos", "true");
                getDefaultPrefs().edit().putBoolean("syncList_HideOnPos", true).apply();
            }
        } catch (Throwable e) {
            BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
        }

        callback.onMessage(getString(R.string.app_syncReceipt));
        // The cast requires initialize to be given a ProgressDialogReporter; any other
        // ResourceCallback fails here with ClassCastException after all earlier steps have run.
        syncReceiptsFromServer(getDefaultPrefs(), (ProgressDialogReporter) callback);

        callback.onMessage(getString(R.string.app_syncThread));
        startSyncService(activity);
    }

    /**
     * Decodes the source image and writes it to dest_file as PNG. A source file larger than 50 ×
     * 1024 = 51,200 bytes triggers a notice and is scaled to exactly 150 × 150 pixels regardless
     * of its aspect ratio; write errors are shown to the user and the stream is closed in finally.
     * Android ignores the quality value 100 for PNG, which is lossless.
     */
    public static void saveImageAsPng(Activity activity, String src_path, File dest_file) {
        Bitmap original = BitmapFactory.decodeFile(src_path);

        int limit = 50 * 1024;
        File f = new File(src_path);
        long fileSize = f.length();

        if (fileSize > limit) {
            AndroBaseApp.getProvider().showAlertText(activity, activity.getString(R.string.alertUi_info), activity.getString(R.string.fragment_productitems_file_size_too_big));
            original = Bitmap.createScaledBitmap(original, 150, 150, true);
        }


        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dest_file);
            original.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            e.printStackTrace();
            AndroBaseApp.getProvider().showErrorText(activity, activity.getString(R.string.alertUi_error), e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Manual frozen-receipt sync, run on the thread started by syncFrozenReceiptsManually. After a
     * 5-second reachability check it pauses sync and, under syncLock, imports receipts from the
     * server, sends this operator's active frozen receipts without the POS filter, and pushes
     * pending kitchen orders when asked to and a kitchen option is on. Each failure shows its own
     * notice, the reporter is released on every path and sync is resumed at the end.
     */
    private void sendFrozenReceipts(final Activity activity, final ProgressDialogReporter reporter, boolean isKitchenActive) {
        String serverName = getInstance().getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "").trim();
        if (!getInstance().checkServerConnection(serverName, 5000, null)) {
            AndroBaseApp.getProvider().showNotice(activity, R.string.app_connection_gastronom_warning);
            reporter.release();
            return;
        }

        // Paused before waiting for syncLock, so isPaused is already true while this thread waits
        // for an earlier sync to release the lock.
        setSyncPaused(true);
        synchronized (syncLock) {

            reporter.onMessage(this.getString(R.string.app_progress_importExternalReceipts));
            syncReceiptsFromServer(getDefaultPrefs(), reporter);

            try {
                reporter.onMessage(this.getString(R.string.app_progress_exportingReceipts));
                // With checkPosId false every receipt from loadFrozenReceiptList is sent,
                // whichever POS edited it last.
                sendReceiptsToServer(loadFrozenReceiptList(), false, reporter);
            } catch (Exception e) {
                BaseApplication.getLogger().logException(Level.SEVERE, "Błąd podczas wysyłki rachunków" + e.getMessage(), e);
                AndroBaseApp.getProvider().showNotice(activity, R.string.app_connection_gastronom_warning);
                reporter.release();
            }

            try {
                if (isKitchenActive &&
                        (getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) ||
                                getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false))) {
                    reporter.onMessage(this.getString(R.string.app_progress_sendOrdersToKitchen));
                    getInstance().getKitchenPrinter().sendPending(BaseApplication.getAppContext(), reporter);
                }
            } catch (Throwable t) {
                BaseApplication.getLogger().logException(Level.WARNING, "No connection with kitchen server." + t.getMessage(), t);
                AndroBaseApp.getProvider().showNotice(activity, R.string.app_connection_kuchnia_warning);
                reporter.release();
            }
            reporter.release();
        }
        setSyncPaused(false);
    }

    /**
     * Background counterpart of sendFrozenReceipts with no dialog and no reachability check: it
     * imports, then sends only receipts whose last-editing POS matches this one (checkPosId true),
     * then kitchen orders, logging each failure. The frozen receipt list is refreshed at the end
     * whether or not the steps succeeded.
     */
    private void syncFrozenReceipts(boolean isKitchenActive) {
        setSyncPaused(true);
        synchronized (syncLock) {
            syncReceiptsFromServer(getDefaultPrefs(), null);
            try {
                sendReceiptsToServer(loadFrozenReceiptList(), true, null);
            } catch (Exception e) {
                BaseApplication.getLogger().logException(Level.SEVERE, "Błąd podczas wysyłki rachunków" + e.getMessage(), e);
            }
            try {
                if (isKitchenActive &&
                        (getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) ||
                                getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false))) {
                    getInstance().getKitchenPrinter().sendPending(BaseApplication.getAppContext(), null);
                }
            } catch (Throwable t) {
                BaseApplication.getLogger().logException(Level.WARNING, "No connection with kitchen server." + t.getMessage(), t);
            }
        }
        setSyncPaused(false);
        getInstance().notifyFrozenReceiptsChanged();
    }

    /**
     * Checks the host, asks for confirmation, then resets sync state and downloads lists again,
     * deleting local data first when clear is true. With clear the app is restarted, which kills
     * the process, so sync is not resumed and the listener not called on that path; without clear
     * sync resumes and the listener gets onSuccess on the UI thread. A declined question or an
     * unreachable host only releases the reporter.
     */
    private void syncListsWithConfirm(final Activity activity, final ProgressDialogReporter reporter, boolean clear, final CompletionListener listener) {
        String serverName = getInstance().getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "").trim();
        if (!getInstance().checkServerConnection(serverName, 5000, null)) {
            AndroBaseApp.getProvider().showNotice(activity, R.string.app_connection_gastronom_warning);
            reporter.release();
            return;
        }

        if (AndroBaseApp.getProvider().showConfirm(activity, R.string.alertUi_question, clear ? R.string.app_syncListQuestion : R.string.app_syncListNoClearQuestion, false) == DialogHandler.ButtonResult.YES) {
            this.setSyncPaused(true);
            resetLocalDataAndSync(reporter, clear);
            if (!clear) this.setSyncPaused(false);
            if (!clear && listener != null) activity.runOnUiThread(() -> listener.onSuccess(null));
            if (clear) {
                restartApp2(activity, reporter);
                return;
            }
        }

        reporter.release();
    }

    /**
     * Compares this POS id (startingNumber, set by checkPosNo) with the list through
     * ViewUtils.matchesInt; sendReceiptsToServer uses it on each receipt's last-edited POS value.
     */
    private boolean isAllowedForPos(String posList) {
        return ViewUtils.matchesInt(getInstance().getStartingNumber(), posList);
    }

    /**
     * Incremental list and product download (syncAll false); an exception is logged and shown on
     * the reporter's activity.
     */
    private void downloadProducts(ProgressDialogReporter reporter) {
        try {
            BaseApplication.getLogger().log(Level.INFO, "Uruchomiono 'Pobierz Produkty'.");
            syncListsFromServer(getDefaultPrefs(), false, reporter);
            syncProductsFromServer(getDefaultPrefs(), false, reporter);
        } catch (Exception e) {
            BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
            AndroBaseApp.getProvider().showError(reporter.getActivity(), R.string.alertUi_error, R.string.app_syncListError, e);
        }
    }

    /**
     * Resets the SyncTimes store and stores the zero epoch for both receipt sync keys; with clear
     * it also empties the receipt, report, catalog, operator and POS tables. Lists and products
     * are then downloaded with syncAll true, followed by the receipt last-ids request. Storing
     * "Remote" at the end makes checkPosNo ask for the POS number on the next start.
     */
    private void resetLocalDataAndSync(ProgressDialogReporter reporter, boolean clear) {
        try {
            BaseApplication.getLogger().log(Level.INFO, "Uruchomiono 'Pobierz Produkty'.");

            reporter.onMessage(this.getString(R.string.app_progress_clearingLocalDb));
            TextUtils.sleep(500);

            // The zero epoch stands for never synced: hasProductSync treats a stored time of 0 ms
            // as no sync, and incremental requests that send it get everything.
            CalendarDate zeroDate = DateUtils.fromMillis(0);

            SyncTimes st = new SyncTimes(new DataExchangeStore(database));
            st.resetTimes();

            database.setConfigValue(configSection, keyReceiptsLastSyncTimeLoc, zeroDate.formatCompact());
            database.setConfigValue(configSection, keyReceiptsLastSyncTimePos, zeroDate.formatCompact());

            // Tables are deleted in groups: receipt detail tables, then receipts and document
            // counters, then fiscal reports and shifts, then barcodes, products, groups, VAT rates
            // and units, and last operators, currencies, payment forms and POS entries.
            if (clear) {
                database.deleteTable(EntityType.ReceiptToReceipt);
                database.deleteTable(EntityType.ReceiptCurrency);
                database.deleteTable(EntityType.ReceiptPayment);
                database.deleteTable(EntityType.ReceiptVat);
                database.deleteTable(EntityType.ReceiptDescription);
                database.deleteTable(EntityType.ReceiptItem);
                database.deleteTable(EntityType.ReceiptItemIndex);
                database.deleteTable(EntityType.PaymentPlan);
                database.deleteTable(EntityType.Receipt);
                database.deleteTable(EntityType.PosDocCounter);
                database.deleteTable(EntityType.FiscalReportVat);
                database.deleteTable(EntityType.FiscalReport);
                database.deleteTable(EntityType.OperatorShift);
                database.deleteTable(EntityType.Barcode);
                database.deleteTable(EntityType.ProductDescription);
                database.deleteTable(EntityType.GastroElementList);
                database.deleteTable(EntityType.GastroElement);
                database.deleteTable(EntityType.Product);
                database.deleteTable(EntityType.ProductGroup);
                database.deleteTable(EntityType.ProductGroupTree);
                database.deleteTable(EntityType.VatRate);
                database.deleteTable(EntityType.VatRateLtr);
                database.deleteTable(EntityType.UnitName);
                database.deleteTable(EntityType.OperatorProfile);
                database.deleteTable(EntityType.Operator);
                database.deleteTable(EntityType.Currency);
                database.deleteTable(EntityType.PaymentForm);
                database.deleteTable(EntityType.Pos);
            }

            syncListsFromServer(getDefaultPrefs(), true, reporter);
            syncProductsFromServer(getDefaultPrefs(), true, reporter);
            syncReceiptLastIds(getDefaultPrefs(), reporter);

            if (clear) {
                database.setConfigValue(configSection, keyInitialized, "Remote");
            }
        } catch (Exception e) {
            BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
            AndroBaseApp.getProvider().showError(reporter.getActivity(), R.string.alertUi_error, R.string.app_syncListError, e);
        }
    }

    /**
     * Called from restartApp2 on the UI thread when no callback was given; the dialog is never
     * dismissed here because the process is killed shortly after.
     */
    private void showRestartProgress(Activity activity) {
        LoadingDialog d = new LoadingDialog(activity);
        d.setCancelable(false);
        d.show();
        DialogReporter r = new DialogReporter(d, activity);
        r.onMessage(this.getString(R.string.app_backup_restart));
    }

    /**
     * Both dialog buttons store the version, so the warning does not return once either is
     * pressed, and both then ask for the exact-alarm permission.
     */
    private void onVersionDialogPositive(Activity activity, DialogInterface dialog) {
        saveRequiredVersion(activity);
    }

    private void onVersionDialogNegative(Activity activity, DialogInterface dialog, int which) {
        saveRequiredVersion(activity);
    }

    /**
     * Runs on the thread started by notifyKitchenOrderStatusChanged. It loads each active receipt,
     * builds its key with orderKey and handles every receipt whose key equals the given one: Done
     * and DoneWithoutNotification map to ksDone, PartialDone to ksPartialDone, and any other
     * status is ignored. A handled receipt gets the status stored as a description, the list
     * adapter is updated on the main looper, and when a foreground service exists an alert with
     * the table and order number is played.
     */
    private void notifyKitchenOrderStatus(String orderKey, CompletionStatus completionStatus) {
        try {

            for (UdrIdentifier forKitchenId : database.findReceiptIds(CommonFilter.activeIn(true, false))) {
                // The id converts to two ints; the call below passes index 1 as the receipt id and
                // index 0 as the POS id, the order loadReceipt takes elsewhere in this class.
                int[] idPos = VelmeVanFactoryProvider.getFactory().getIntArray(forKitchenId);

                Receipt receipt = database.loadReceipt(idPos[1], idPos[0]);
                String key = orderKey(receipt);
                if (!orderKey.equals(key)) continue;

                KitchenOrderStatus status = null;
                String newState = "";

                switch (completionStatus) {
                    case Done:
                    case DoneWithoutNotification:
                        status = KitchenOrderStatus.ksDone;
                        newState = " -> Zamówienie zrealizowane";
                        BaseApplication.getLogger().log(Level.INFO, "Odebrano wiadomość z kuchni: Wykonano zamówienie " + orderKey);
                        break;
                    case PartialDone:
                        status = KitchenOrderStatus.ksPartialDone;
                        newState = " -> Częściowa realizacja zamówienia";
                        BaseApplication.getLogger().log(Level.INFO, "Odebrano wiadomość z kuchni: Częściowo wykonano zamówienie " + orderKey);
                        break;
                    default:
                        break;
                }

                if (status != null) {
                    database.saveDescription(receipt.getReceiptId(), receipt.getPosId(), ReceiptDescType.DescFrozenKOSOrderStatus.getCode(), status.getLabel());
                    // A final copy is needed because status is reassigned above and a lambda can
                    // capture only effectively final locals.
                    KitchenOrderStatus finalStatus1 = status;
                    new Handler(Looper.getMainLooper()).post(() -> getInstance().notifyOrderStatus(receipt.getReceiptId(), receipt.getPosId(), finalStatus1));

                    if (ForegroundSyncService.getInstance() != null) {
                        String stolik = "Stolik: " + receipt.getGastroTableNumber() + ", Nr zam.: " + receipt.nextKitchenOrderNo(false) + newState;
                        ForegroundSyncService.getInstance().playAlert(stolik);
                    }
                }

            }
        } catch (Exception e) {
            BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Kitchen POS number followed by the order number padded to at least two digits. Example: 3
     * and 7 give "307"; 3 and 123 give "3123". notifyKitchenOrderStatus compares this with the key
     * it was given.
     */
    private String orderKey(Receipt receipt) {
        return String.format(Locale.getDefault(), "%s%02d", receipt.getKitchenPosNo(), receipt.nextKitchenOrderNo(false));
    }

    /**
     * Runs restartService on its own thread, since that can sleep for over ten seconds.
     */
    public void restartInBackground() {
        Thread r = new Thread(this::restartService, "RestartService");
        r.start();
    }

    /**
     * When the service is running it is marked idle, then the thread waits 10,200 ms, the same
     * span resetInitState allows for busy, before clearing paused. startSyncService is then called
     * with no activity, so the permission request and the first-start notice are skipped.
     */
    private void restartService() {
        if (isServiceRunning()) {
            synchronized (stateLock) {
                idle = true;
            }
            TextUtils.sleep(10200);
            synchronized (stateLock) {
                paused = false;
            }
        }
        getInstance().startSyncService(null);
    }

    /**
     * GET /list/get with the last list import time, or the zero epoch and isFullSync true when
     * syncAll is set; ListsCallback saves the data and the new time. The method is synchronized on
     * the application and holds the monitor while it polls, so a callback used by a synchronized
     * method must not call a synchronized method of this class, or both threads would wait on each
     * other. A failed callback sets connectionError and adds a message; exceptions are only
     * logged.
     */
    public synchronized void syncListsFromServer(SharedPreferences settings, boolean syncAll, ProgressDialogReporter extendedCallback) {
        OkHttpClient httpClient = new OkHttpClient();
        try {

            String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");
            DateUtils.createStopwatch().start();

            SyncTimes st = new SyncTimes(new DataExchangeStore(database));
            CalendarDate zeroDate = DateUtils.fromMillis(0);
            CalendarDate lastSyncTime = syncAll ? zeroDate : st.loadTime(SyncTimes.SyncKey.t13_ListsImport);

            String adress = "http://" + server + "/list/get";
            Request request = new Request.Builder()
                    .addHeader("LastTime", lastSyncTime.formatCompact())
                    .addHeader("isFullSync", String.valueOf(syncAll))
                    .url(adress)
                    .build();

            ListsCallback cb = new ListsCallback(extendedCallback);

            Call call = httpClient.newCall(request);
            call.enqueue(cb);


            // No timeout: the loop ends only when OkHttp calls onResponse or onFailure.
            while (!cb.completed) {
                Thread.sleep(10);
            }

            if (cb.success) {
                setConnectionError(false);
            } else {
                setConnectionError(true);
                getMessages().add(DateUtils.now()
                        + "\n" + getString(R.string.app_syncListError)
                        + "\n" + getString(R.string.app_connection_gastronom_warning));
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * Downloads products in pages. Each request sends the last product sync time (the zero epoch
     * when syncAll) and the id of the last product saved so far, starting at -1; every product of
     * a page is saved, and the loop stops when the reply marks the last page or a request fails.
     * Example: a first page ending with id 250 makes the next request send LastId 250.
     */
    public synchronized void syncProductsFromServer(SharedPreferences settings, boolean syncAll, ProgressDialogReporter progressListener) {

        OkHttpClient httpClient = new OkHttpClient();
        try {
            int lastId = -1;

            String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");
            DateUtils.createStopwatch().start();

            SyncTimes st = new SyncTimes(new DataExchangeStore(database));
            CalendarDate lastSyncTime = DateUtils.fromMillis(0);
            if (!syncAll) lastSyncTime = st.loadTime(SyncTimes.SyncKey.t01_Products);
            CalendarDate currentSyncTime = null;

            String adress = "http://" + server + "/products/get";
            boolean isFirst = true;
            int counter = 0;
            boolean success;

            while (true) {
                Request request = new Request.Builder()
                        .addHeader("LastTime", lastSyncTime.formatCompact())
                        .addHeader("LastId", String.valueOf(lastId))
                        .url(adress)
                        .build();

                ProductCallback cb = new ProductCallback(progressListener);

                Call call = httpClient.newCall(request);
                call.enqueue(cb);

                while (!cb.completed) {
                    Thread.sleep(10);
                }

                success = cb.success;
                if (!cb.success) {
                    if (progressListener != null)
                        AndroBaseApp.getProvider().showNotice(progressListener.getActivity(), R.string.app_connection_gastronom_warning);
                    setConnectionError(true);
                    getMessages().add(DateUtils.now()
                            + "\n" + getString(R.string.app_syncProductsError)
                            + "\n" + getString(R.string.app_connection_gastronom_warning));
                    break;
                } else {

                    String messageImport = this.getString(R.string.app_progress_importProducts);
                    if (progressListener != null) {
                        progressListener.onMessage(messageImport);
                    }

                    for (int i = 0; i < cb.products.size(); i++) {
                        counter++;
                        Product p = cb.products.get(i);
                        if (progressListener != null)
                            progressListener.onMessage(String.format(Locale.getDefault(), "%s [%d]", messageImport, counter));
                        // The second argument is true when no row with this product id exists yet,
                        // so the product is inserted rather than updated.
                        database.saveProduct(p, !database.existsInTable(EntityType.Product, p.getProductId()));
                        lastId = p.getProductId();
                    }

                    // Only the first page's server time is kept, so changes made on the server
                    // while later pages were read fall after the stored time and are fetched again
                    // next time.
                    if (isFirst) currentSyncTime = cb.syncTime;
                    if (cb.lastPackage) {
                        break;
                    }
                    isFirst = false;
                }
            }
            // success holds the last request's result, so a failure on any page skips storing the
            // time and the next incremental run starts again from the old one.
            if (success) {
                setConnectionError(false);
                st.saveTime(SyncTimes.SyncKey.t01_Products, currentSyncTime);
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * Sends each frozen receipt that has items, with the receipt import time as LastSyncTime; with
     * checkPosId only receipts whose last-edited POS value matches this POS go out. The first
     * receipt that sendReceipt reports as not accepted is marked ksErrorGastroConnection, saved
     * and turned into an exception, so the rest of the list is not sent in this call.
     */
    public synchronized void sendReceiptsToServer(ReceiptList frozenReceipts, boolean checkPosId, ProgressDialogReporter progressListener) throws Exception {

        SyncTimes st = new SyncTimes(new DataExchangeStore(database));
        CalendarDate lastSyncTime = st.loadTime(SyncTimes.SyncKey.t12_ReceiptsImport);

        for (int r = 0; r < frozenReceipts.size(); r++) {
            ReceiptHeader rh = frozenReceipts.get(r);
            Receipt receipt = database.loadReceipt(rh.getReceiptId(), rh.getPosId());
            if (receipt != null && receipt.getItemCount() != 0) {
                if (checkPosId && !isAllowedForPos(receipt.getFrozenReceiptLastEditedPosId()))
                    continue;

                receipt.loadGastroSets(getSession());
                int receiptId = receipt.getReceiptId();

                boolean connected = sendReceipt(receipt, lastSyncTime, getDefaultPrefs());
                if (!connected) {
                    receipt.setKitchenOrderStatus(KitchenOrderStatus.ksErrorGastroConnection);
                    try {
                        getInstance().getDatabase2().saveReceiptNoLock(receipt, true, true);
                    } catch (DataException e) {
                        BaseApplication.getLogger().log(Level.SEVERE, "Blad podczas zapisu do bazy danych:" + e.getMessage());
                    }
                    throw new Exception(getString(R.string.app_err_receiptSendingToGastronom_noConnection));
                }
                if (progressListener != null)
                    progressListener.onMessage("Rachunek " + r + " z " + frozenReceipts.size());

                BaseApplication.getLogger().log(Level.INFO, "[TAppAndroBiller.sendRestReceiptWithoutSavingLocally()]" + " " +
                        "Wysłanie o receiptId=" + receiptId + ", posId=" + receipt.getPosId() + ", " +
                        "lastSync: " + lastSyncTime.toString() +
                        ", verifyLastEditPosId: " + checkPosId);
            }

        }

    }

    /**
     * Static, so it uses only the static logger. The whole body is read as text, parsed to a
     * UdrStruct and the AndroBillerFlag integer taken when present; any failure leaves editFlag
     * null. done is set after every outcome, which ends the polling loop in fetchEditFlag.
     */
    private static class EditFlagReadCallback implements Callback {

        private volatile boolean done = false;
        private volatile Integer editFlag = null;

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "[TReadReceiptEditFlagCallBack].onFailure : " + e.getMessage());
            done = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream stream = response.body().byteStream();
            try {
                InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder msg = new StringBuilder(32);
                int b;
                while ((b = br.read()) != -1) {
                    msg.append((char) b);
                }
                br.close();


                String json_string = msg.toString();
                UdrStruct reply = UdrJson.toStruct(new JSONObject(json_string));
                if (reply.hasField("AndroBillerFlag")) {
                    editFlag = reply.getInteger("AndroBillerFlag");
                }


            } catch (Throwable e) {
                logger.log(Level.SEVERE, "[TReceiptAndroBillerCallBack].onResponse : " + e.getMessage());
            }

            done = true;


        }
    }

    /**
     * GET /receipt/editflag/get with the receipt and POS ids as headers; blocks until the callback
     * is done. Returns the server's flag, or null when the field is missing, the call fails or
     * anything throws.
     */
    public Integer fetchEditFlag(int receiptId, int posId) {
        OkHttpClient httpClient = new OkHttpClient();
        try {

            String server = getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");

            DateUtils.createStopwatch().start();

            String adress = "http://" + server + "/receipt/editflag/get";
            Request request = new Request.Builder()
                    .addHeader("ReceiptId", "" + receiptId)
                    .addHeader("PosId", "" + posId)
                    .url(adress)
                    .build();

            EditFlagReadCallback cb = new EditFlagReadCallback();

            Call call = httpClient.newCall(request);
            call.enqueue(cb);

            while (!cb.done) {
                TextUtils.sleep(10);
            }

            return cb.editFlag;

        } catch (Throwable e) {
            logger.log(Level.WARNING, e.getMessage());
        }

        return null;
    }

    /**
     * Result of sendEditFlag; EditFlagSendCallback maps the HTTP outcome onto it.
     */
    public enum EditFlagResult {
        SUCCESS,
        NO_CONNECTION,
        FAILED,
        CONFLICT
    }

    /**
     * Maps the reply: a failed call gives NO_CONNECTION, 409 gives CONFLICT, a 2xx code SUCCESS,
     * 404 is also treated as SUCCESS after a warning, and any other code FAILED after a warning.
     * Examples: 200 gives SUCCESS, 500 gives FAILED, and 304, which OkHttp does not count as
     * successful, gives FAILED.
     */
    private static class EditFlagSendCallback implements Callback {

        private volatile boolean completed = false;
        private volatile EditFlagResult result = EditFlagResult.FAILED;

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "[TSendEditFlagCallBack].onFailure : " + e.getMessage());
            result = EditFlagResult.NO_CONNECTION;
            completed = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            result = response.isSuccessful() ? EditFlagResult.SUCCESS : EditFlagResult.FAILED;


            if (response.code() == 409) {
                result = EditFlagResult.CONFLICT;
            } else if (result != EditFlagResult.SUCCESS) {
                logger.log(Level.WARNING, "[TSendEditFlagCallBack].onResponse : " + response.message() + " " + response.code());

                if (response.code() == 404) {
                    result = EditFlagResult.SUCCESS;
                }
            } else if (response.code() == 304) {
                result = EditFlagResult.FAILED;
            }

            response.close();
            completed = true;
        }
    }

    /**
     * Posts ReceiptId, PosId, FromPosId (this POS's startingNumber), Edit and, when given,
     * ReceiptLastUpdate as JSON to /receipt/editflag/post and blocks until the answer. The local
     * copy changes only on SUCCESS: setting the flag stores an AndroBillerFlag description holding
     * this POS id, clearing it deletes that description. Any exception gives FAILED.
     */
    public EditFlagResult sendEditFlag(int receiptId, int posId, boolean editFlag, CalendarDate lastUpdate) {
        OkHttpClient httpClient = new OkHttpClient();
        try {

            String server = getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");

            DataRecordBuilder base = new DataRecordBuilder();
            int fromPosId = getInstance().getStartingNumber();

            base.putInt("ReceiptId", receiptId);
            base.putInt("PosId", posId);
            base.putInt("FromPosId", fromPosId);
            base.putBoolean("Edit", editFlag);
            if (lastUpdate != null)
                base.putString("ReceiptLastUpdate", lastUpdate.formatCompact());


            JSONObject json = UdrJson.toJson(base);
            String adress = "http://" + server + "/receipt/editflag/post";

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            Request request = new Request.Builder()
                    .url(adress)
                    .post(body)
                    .build();

            EditFlagSendCallback scb = new EditFlagSendCallback();

            Call call = httpClient.newCall(request);
            call.enqueue(scb);

            while (!scb.completed) {
                TextUtils.sleep(10);
            }

            if (scb.result == EditFlagResult.SUCCESS) {
                if (editFlag)
                    database.saveDescription(receiptId, posId, ReceiptDescType.AndroBillerFlag.getCode(), String.valueOf(fromPosId));
                else
                    database.deleteReceiptDescription(receiptId, posId, ReceiptDescType.AndroBillerFlag.getCode());
            }

            return scb.result;

        } catch (Throwable e) {
            logger.log(Level.WARNING, e.getMessage());
        }

        return EditFlagResult.FAILED;
    }

    public boolean sendReceipt(Receipt r, CalendarDate lastSyncTime, SharedPreferences settings) throws InterruptedException, UdrException {
        OkHttpClient httpClient = new OkHttpClient();


        String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");

        UdrStruct receipt = r.toDocument();

        JSONObject json = UdrJson.toJson(receipt);
        String adress = "http://" + server + "/receipt/post";

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        Request.Builder requestB = new Request.Builder().url(adress).post(body);

        if (lastSyncTime != null)
            requestB.addHeader("LastSyncTime", lastSyncTime.formatCompact());

        Request request = requestB.build();


        ReceiptSendCallback cb = new ReceiptSendCallback();

        Call call = httpClient.newCall(request);
        call.enqueue(cb);

        while (!cb.completed) {
            Thread.sleep(10);
        }

        return cb.success;
    }


    /**
     * Inner class so it can reach database. Each record of ShiftsList is saved as an
     * OperatorShift, and the server's CurrentTime is stored under the t02_OperatorProfiles key,
     * which syncShifts sends as LastTime; success is set even when neither field is present.
     */
    private class ShiftsCallback implements Callback {

        private volatile boolean completed = false;
        private volatile boolean success = false;

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "Error: " + e.getMessage());
            success = false;
            completed = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream stream = response.body().byteStream();
            try {
                SyncTimes st = new SyncTimes(new DataExchangeStore(database));
                InputStreamReader isr = new InputStreamReader(stream, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                // Pre-sizes the buffer to 999,999 chars for every response.
                StringBuilder msg = new StringBuilder(999999);
                int b;
                while ((b = br.read()) != -1) {
                    msg.append((char) b);
                }
                br.close();


                String json_string = msg.toString();
                UdrStruct reply = UdrJson.toStruct(new JSONObject(json_string));


                if (reply.hasField("ShiftsList")) {
                    UdrTable shifts = reply.getTable("ShiftsList");

                    for (int idx = 0; idx < shifts.getCount(); idx++) {
                        UdrStruct shiftStruct = shifts.getRecord(idx);
                        OperatorShift shift = new OperatorShift(shiftStruct);
                        database.saveOperatorShift(shift);
                    }
                }

                if (reply.hasField("CurrentTime")) {
                    CalendarDate currentDate = DateUtils.fromJavaDate(reply.getDate("CurrentTime"));
                    st.saveTime(SyncTimes.SyncKey.t02_OperatorProfiles, currentDate);
                }
                success = true;
                completed = true;
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error: " + e.getMessage());
                success = false;
                completed = true;
            }
        }

    }

    /**
     * GET /shifts/get with the time stored under t02_OperatorProfiles. ListsCallback writes that
     * same key when a list reply includes shifts, so either path moves the shift sync point
     * forward.
     */
    public synchronized void syncShifts(SharedPreferences settings) {
        OkHttpClient httpClient = new OkHttpClient();
        try {

            String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");
            DateUtils.createStopwatch().start();

            CalendarDate lastSyncTime = new SyncTimes(new DataExchangeStore(database)).loadTime(SyncTimes.SyncKey.t02_OperatorProfiles);

            String adress = "http://" + server + "/shifts/get";
            Request request = new Request.Builder()
                    .addHeader("LastTime", lastSyncTime.formatCompact())
                    .url(adress)
                    .build();

            ShiftsCallback cb = new ShiftsCallback();

            Call call = httpClient.newCall(request);
            call.enqueue(cb);

            while (!cb.completed) {
                Thread.sleep(10);
            }

            if (cb.success) {
                setConnectionError(false);
            } else {
                setConnectionError(true);
                getMessages().add(DateUtils.now()
                        + "\n" + getString(R.string.app_syncListError)
                        + "\n" + getString(R.string.app_connection_gastronom_warning));
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * GET /receipt/lastids/get with the receipt import time; ReceiptLastIdsCallback imports any
     * ReceiptList in the reply with clearModified set. A failed reply does not set connectionError
     * or add a message here.
     */
    public synchronized void syncReceiptLastIds(SharedPreferences settings, ProgressDialogReporter progressListener) {
        OkHttpClient httpClient = new OkHttpClient();
        try {

            String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");
            DateUtils.createStopwatch().start();

            SyncTimes st = new SyncTimes(new DataExchangeStore(database));
            CalendarDate lastSyncTime = st.loadTime(SyncTimes.SyncKey.t12_ReceiptsImport);


            String adress = "http://" + server + "/receipt/lastids/get";


            Request request = new Request.Builder()
                    .addHeader("LastTime", lastSyncTime.formatCompact())
                    .url(adress)
                    .build();

            ReceiptLastIdsCallback cb = new ReceiptLastIdsCallback(progressListener);
            Call call = httpClient.newCall(request);

            call.enqueue(cb);
            while (!cb.completed) {
                Thread.sleep(10);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * Clears connectionError, then lets ReceiptDownloader fetch receipts into the local store;
     * progressListener may be null, as syncFrozenReceipts passes. Any exception sets
     * connectionError, adds a message and returns false.
     */
    public synchronized boolean syncReceiptsFromServer(SharedPreferences settings, ExtendedCallback progressListener) {
        try {

            String server = settings.getString("pl.com.galnolix.android.db.dbase.rest.host", "127.0.0.0:8000");
            setConnectionError(false);


            ReceiptDownloader downloader = new ReceiptDownloader(new OkHttpClient(), server, 10, false, new DataExchangeStore(database));
            downloader.downloadAll(true, progressListener);

            return true;
        } catch (Exception e) {
            logger.logException(Level.SEVERE, "Error: " + e.getMessage(), e);

            setConnectionError(true);
            getMessages().add(DateUtils.now()
                    + "\n" + getString(R.string.app_syncReceiptsError)
                    + "\n" + getString(R.string.app_connection_gastronom_warning));
            return false;
        }
    }

    /**
     * Reads one JSON array of receipts from reader and stores each locally, except one that is
     * marked modified, last edited on this POS and already stored, and one that is new, has no
     * table and has a delivery driver. Returns the number of rows read, skipped ones included, and
     * the number skipped; counter only continues the progress numbering from the caller's value. A
     * missing table definition returns (0, 0) at once.
     */
    public Pair<Integer, Integer> importExternalReceipts(ExtendedCallback progressListener, String fieldName, JsonReader reader, boolean clearModified, int counter)
            throws IOException, DataException, UdrException, DateException {
        if (progressListener != null) {
            progressListener.onMessage(getString(R.string.app_progress_importExternalReceipts));
        }
        UdrStruct.UdrType definition = UdrJsonReader.beginTable(fieldName, reader);
        if (definition == null) {
            return new Pair<>(0, 0);
        }
        int imported = 0;
        int skipped = 0;
        while (reader.hasNext()) {
            imported++;
            counter++;
            String message = String.format(Locale.getDefault(), "%s [%d]",
                    getString(R.string.app_progress_importExternalReceipts), counter);
            if (progressListener != null) {
                progressListener.onMessage(message);
            }
            BaseApplication.getLogger().log(Level.INFO, message);
            UdrStruct receiptStruct = (UdrStruct) UdrJsonReader.readTableRow(reader, definition);
            Receipt receipt = new Receipt(receiptStruct, true);
            int externalId = receipt.getReceiptId();

            // true when the receipt was last edited on this POS
            boolean editedHere = false;
            for (UdrStruct description : receipt.toDescriptionNodes()) {
                // Matches a description of the last-edited-POS type whose text, read as an
                // integer, equals this POS's startingNumber; empty text counts as 0. Example: text
                // "12" with startingNumber 12 sets editedHere.
                if (description.getInteger("DESCTYPE").intValue() == ReceiptDescType.DescFrozenReceiptLastEditedPosId.getCode()
                        && getInstance().getStartingNumber() == (!description.getString("DESCRIPTION").isEmpty()
                        ? Integer.valueOf(description.getString("DESCRIPTION")).intValue() : 0)) {
                    editedHere = true;
                }
            }
            int posId = receipt.getPosId();
            // The code below treats localId[1] of 0 or more as the id of an existing local copy of
            // this external receipt.
            int[] localId = VelmeVanFactoryProvider.getFactory().getIntArray(
                    database.findReceiptKey(externalId, posId, DataRepository.DocumentType.dtFrozenReceipt, true, true));

            // A modified receipt last edited here and already stored locally is skipped, so the
            // local copy is not overwritten by the server's.
            if (receipt.isModified() && editedHere && localId[1] > -1) {
                BaseApplication.getLogger().log(Level.INFO, "Pominieto import rachunku o <ReceiptId=" + externalId + ", PosId=" + posId
                        + "> powód: ostatnia edycja rachunku na tym bonowniku.");
                skipped++;
            } else if (localId[1] >= 0 || receipt.getGastroTableNumber() > 0 || !receipt.hasDeliveryDriver()) {
                // The local id replaces the server id, which is kept as the external id; a parent
                // frozen document is then linked through a frozen-to-frozen relation.
                receipt.setReceiptId(localId[1]);
                receipt.setExternalId(externalId);
                if (clearModified) {
                    receipt.setModified(false);
                }
                try {
                    database.saveReceiptNoLock(receipt, true, false);
                    database.updateReceiptExternalId(receipt);
                    if (receipt.getParentFrozenDoc() != null) {
                        int[] sourceId = VelmeVanFactoryProvider.getFactory().getIntArray(receipt.getParentFrozenDoc());
                        database.saveReceiptToReceipt(receipt.getReceiptId(), receipt.getPosId(), sourceId[1], sourceId[0],
                                DataRepository.ReceiptRelationType.rtr14_frozenToFrozen);
                    }
                    BaseApplication.getLogger().log(Level.INFO, (localId[1] > 0 ? "Aktualizacja" : "Zapis")
                            + " zamrożonego rachunku o externalId=" + externalId + ", posId=" + posId);
                } catch (Throwable e) {
                    // A failed save is logged and the loop goes on with the next row, which still
                    // counts as imported.
                    BaseApplication.getLogger().logException(Level.SEVERE,
                            "Błąd podczas próby zapisu importowanego rachunku o externalId=" + externalId
                                    + ", posId=" + posId + e.getMessage(), e);
                }
            } else {
                BaseApplication.getLogger().log(Level.INFO, "Pominieto import rachunku o <ReceiptId=" + externalId + ", PosId=" + posId
                        + "> powód: rachunek w dostawie");
                skipped++;
            }
        }
        // Closes the receipt array so the caller's reader can go on to the next field name.
        reader.endArray();
        return new Pair<>(imported, skipped);
    }

    /**
     * Replaces kitchenPrinter with a new connection built from the kitchen server list and the
     * print option preferences. The name format is FULL_NAME when the stored text equals FULL_NAME
     * in any letter case and ABBREV_NAME for any other text; e.g. "full_name" gives FULL_NAME and
     * "short" gives ABBREV_NAME.
     */
    public synchronized void initKitchenPrinter() {
        kitchenPrinter = new KitchenConnection(
                BaseApplication.getLogger(),
                KitchenServerSettings.loadServersWithFiscal(getDefaultPrefs()),
                getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.printChangesAfterWeightUpdate", true),
                getDefaultPrefs().getBoolean("KitchenServer_FISCAL_PrintFormulaItems", false),
                getDefaultPrefs().getBoolean("KitchenServer_FISCAL_PrintGastrosetItems", false),
                getDefaultPrefs().getBoolean("KitchenServer_FISCAL_PrintOnlyChanges", false),
                getDefaultPrefs().getString("KitchenServer_FISCAL_ProductNameType", "FULL_NAME").equalsIgnoreCase("FULL_NAME") ? KitchenServerSettings.NameFormat.FULL_NAME : KitchenServerSettings.NameFormat.ABBREV_NAME);
    }

    public String getAppNameString() {
        return getString(R.string.app_name);
    }

    /**
     * Stored as a string; apply writes to disk asynchronously, while the in-memory preferences see
     * the value at once.
     */
    public void savePosNo(int posNo) {
        SharedPreferences.Editor editor = getDefaultPrefs().edit();
        editor.putString("pl.com.galnolix.android.androbiller.posNo", "" + posNo);
        editor.apply();
    }

    public boolean isSyncPending() {
        return syncPending;
    }

    public void setBusy(boolean busy) {
        synchronized (stateLock) {
            this.busy = busy;
        }
    }

    public boolean isBusy() {
        synchronized (stateLock) {
            return busy;
        }
    }

    /**
     * By default returns tableCount numbers starting at tableFirstNumber, e.g. 7 and 1 give 1 to
     * 7. When a custom list was defined it is parsed and then trimmed or extended to exactly
     * tableCount entries, each added one being the last number plus 1; e.g. "[3, 5, 9]" with a
     * count of 5 gives 3, 5, 9, 10, 11, and with a count of 2 gives 3, 5. A custom flag without a
     * stored string gives an empty list.
     */
    public List<Integer> getTableNumbers() {
        SharedPreferences prefs = getDefaultPrefs();
        int totalTables = prefs.getInt("pl.com.galnolix.android.androbiller.tableCount", 7);
        int first = prefs.getInt("pl.com.galnolix.android.androbiller.tableFirstNumber", 1);
        List<Integer> output = new LinkedList<>();

        if (prefs.getBoolean("tbNumbersWasCustomDefined", false)) {
            String raw = prefs.getString("tbNumbers", null);
            if (raw == null) return output;
            // Expects the bracketed, comma-plus-space form that List.toString produces; the
            // brackets are cut off by position and each item parsed with Integer.valueOf.
            raw = raw.substring(1, raw.length() - 1);
            String[] myTempList = raw.split(", ");
            for (String item : myTempList) {
                output.add(Integer.valueOf(item));
            }
            int size;
            // Each pass removes or appends at most one entry and stops once the size equals
            // totalTables, so a list of 4 with a count of 2 takes two passes.
            while (true) {
                size = output.size();
                if (size == totalTables) break;

                if (size > totalTables) output.remove(output.size() - 1);
                if (output.size() < totalTables) {
                    output.add(output.get(output.size() - 1) + 1);
                }

                size = output.size();
                if (size == totalTables) break;
            }
        } else {
            for (int i = 0; i < totalTables; i++) {
                output.add(i + first);
            }
        }

        return output;
    }

    /**
     * Pauses sync around the download; finally releases the reporter and resumes sync even when
     * downloadProducts throws.
     */
    private void updateListsInBackground(ProgressDialogReporter progressListener, Activity activity) {
        try {
            setSyncPaused(true);

            downloadProducts(progressListener);
        } catch (Exception e) {
            AndroBaseApp.getProvider().showErrorText(activity, activity.getString(R.string.alertUi_error), e.getMessage());
        } finally {
            progressListener.release();
            setSyncPaused(false);
        }
    }

    /**
     * Checks isInitialized off the UI thread and, when it is false, opens BaseActivity on the UI
     * thread and finishes the calling activity.
     */
    @Deprecated
    public static void openBaseActivityIfNotReady(android.app.Activity activity) {
        Thread thread = new Thread(() -> {
            if (!getInstance().isInitialized()) {
                activity.runOnUiThread(() -> {
                    Intent i = new Intent(activity, BaseActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                });
            }
        });
        thread.start();
    }

    /**
     * Logs the start time and runs syncFrozenReceipts on a new thread, returning at once.
     */
    public void syncFrozenReceiptsAsync(boolean isKitchenActive) {
        BaseApplication.getLogger().log(Level.INFO, "[SyncFrozenReceipts] Rozpoczecie synchronizacji w tle rachunkow");
        CalendarDate now = DateUtils.now();
        BaseApplication.getLogger().log(Level.INFO, "- Czas rozpoczęcia synchronizacji:" + now + ". -");
        Thread thread = new Thread(() -> syncFrozenReceipts(isKitchenActive), "TAppAndroBiller.SyncFrozenReceipts");
        thread.start();
    }

    /**
     * Shows a non-cancelable wait dialog and runs sendFrozenReceipts on a new thread, which
     * releases the reporter when it ends.
     */
    public void syncFrozenReceiptsManually(Activity activity, boolean isKitchenActive) {
        BaseApplication.getLogger().log(Level.INFO, "[SyncFrozenReceipts] Rozpoczecie recznej synchronizacji rachunkow");
        CalendarDate now = DateUtils.now();
        BaseApplication.getLogger().log(Level.INFO, "- Czas rozpoczęcia synchronizacji:" + now + ". -");
        WaitDialog progress = new WaitDialog(activity);
        progress.setTitle(activity.getString(R.string.app_progress_syncReceipts));
        progress.setCancelable(false);
        progress.show();
        ProgressDialogReporter reporter = new ProgressDialogReporter(progress, activity);
        Thread thread = new Thread(() -> sendFrozenReceipts(activity, reporter, isKitchenActive), "TAppAndroBiller.SyncFrozenReceipts");
        thread.start();
    }

    /**
     * Returns quietly when the database is not open. The warning appears while the stored
     * required-version value differs from the fixed version string, and both dialog buttons store
     * it; once it matches, only the exact-alarm permission is requested.
     */
    public void showRequiredVersionWarning(Activity activity) {
        if (getDatabase2() == null)
            return;

        try {
            String version = getDatabase2().getConfigValue("AppStart", "RequiredPCGastronomVersion");
            if (version == null || !version.equalsIgnoreCase("7.9.65.157")) {
                AndroBaseApp.getProvider().showCustomDialog(activity,
                        activity.getString(R.string.app_attention),
                        String.format(activity.getString(R.string.app_required_gastronom_version), "7.9.65.157"),
                        dialog -> onVersionDialogPositive(activity, dialog),
                        (dialog, which) -> onVersionDialogNegative(activity, dialog, which));
            } else  {
                requestExactAlarmPermission(activity);
            }
        } catch (DataException e) {
            BaseApplication.getLogger().logException(Level.WARNING, "[showRequiredVersionWarnigDialog]", e);
        }
    }

    /**
     * Stores the fixed version string so showRequiredVersionWarning stops warning, and requests
     * the alarm permission even when storing failed.
     */
    private void saveRequiredVersion(Activity activity) {
        try {
            String version = "7.9.65.157";
            getDatabase2().setConfigValue("AppStart", "RequiredPCGastronomVersion", version);
        } catch (DataException e) {
            BaseApplication.getLogger().logException(Level.SEVERE, "[saveRequiredVersion]", e);
        }

        requestExactAlarmPermission(activity);
    }

    public boolean isReceiptsPending() {
        return receiptsPending;
    }


    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public void setConnectionError (boolean isConnectionError) {
        this.connectionError = isConnectionError;
    }

    public void setReceiptsPending(boolean receiptsPending) {
        this.receiptsPending = receiptsPending;
    }

    /**
     * Shows restart progress (a dialog on the UI thread when only an activity is given, a message
     * when a callback is), runs resetInitState, which waits for busy and closes the database, then
     * schedules BaseActivity to start 100 ms later in a new task and kills the current process.
     * Nothing after a call to this runs, so callers finish their own work before it.
     */
    public void restartApp2(Activity activity, ExtendedCallback extendedCallback) {
        if (activity != null && extendedCallback == null) {
            activity.runOnUiThread(() -> showRestartProgress(activity));
        } else if (extendedCallback != null) {
            extendedCallback.onMessage(getString(R.string.app_backup_restart));
        }

        resetInitState();

        logger.log(Level.INFO, "[restartApp()] Restart aplikacji...");


        Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // FLAG_CANCEL_CURRENT replaces a pending intent left from an earlier restart with the same
        // request code; FLAG_IMMUTABLE is required for pending intents from API 31 on.
        PendingIntent intentId = PendingIntent.getActivity(getApplicationContext(),
                65887, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // checkSelfPermission returns only granted or denied, so this tests for granted; without
        // the permission the inexact setAndAllowWhileIdle is used and the launch may come later
        // than 100 ms.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_EXACT_ALARM) != PackageManager.PERMISSION_DENIED) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, intentId);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, intentId);
        }
        // The alarm starts a new process, whose BaseApplication.onCreate moves restored *.tmp files into place.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Asks only on API 33 and up and only with an activity; the answer goes to that activity's
     * onRequestPermissionsResult with request code 1433.
     */
    public void requestNotificationPermission(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED) {
                // nie potrzeba pozwolenia
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1433);
            }
        }
    }

    /**
     * The grant is checked on every API level, but a request, with code 1344, is made only on API
     * 33 and up and only with an activity.
     */
    private void requestExactAlarmPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_EXACT_ALARM) != PackageManager.PERMISSION_DENIED) {
            // nie potrzeba pozwolenia
        } else if (activity != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.USE_EXACT_ALARM},
                    1344);
        }
    }

    /**
     * Active frozen receipts, limited to the current operator when one is set and covering every
     * operator otherwise.
     */
    public ReceiptList loadFrozenReceiptList() throws DataException {
        final Operator currentCatalog = getInstance().getCurrentCatalog();
        ArrayList<ReceiptFilter> f = new ArrayList<>();
        if (currentCatalog != null)
            f.add(ReceiptFilter.byOperatorId(currentCatalog.getOperatorId()));
        f.add(ReceiptFilter.byDocType(DataRepository.DocumentType.dtFrozenReceipt));
        f.add(ReceiptFilter.byActive(true));
        return getInstance().getDatabase2().queryReceipts(f.toArray(new ReceiptFilter[0]));

    }

    /**
     * Shows a non-cancelable spinner and runs syncListsWithConfirm on a new thread, which asks for
     * confirmation from there and then releases the reporter or restarts the app.
     */
    public void importListsWithDialog(android.app.Activity activity, boolean clear, CompletionListener listener) {
        WaitDialog progress = new WaitDialog(activity);
        progress.setTitle("Import wykazów");
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        ProgressDialogReporter reporter = new ProgressDialogReporter(progress, activity);
        Thread thread = new Thread(() -> syncListsWithConfirm(activity, reporter, clear, listener), "TAppAndroBiller.SyncList");
        thread.start();
    }

    /**
     * Reads the "1" or "0" that ListsCallback stores from the server's config parameters; a
     * missing value or a read error gives false.
     */
    public boolean isPeopleAtTableRequired() {
        try {
            return "1".equals(getInstance().getDatabase2().getConfigValue("Application", "PeopleAtTableRequired"));
        } catch (DataException e) {
            BaseApplication.getLogger().logException(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Like importListsWithDialog but runs the incremental update through updateListsInBackground
     * without any confirmation question.
     */
    public void updateListsWithDialog(Activity activity) {
        WaitDialog progress = new WaitDialog(activity);
        progress.setTitle("Update wykazów");
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        ProgressDialogReporter reporter = new ProgressDialogReporter(progress, activity);
        Thread thread = new Thread(() -> TAppAndroBiller.this.updateListsInBackground(reporter, activity), "TAppAndroBiller.SyncListUpdate");
        thread.start();
    }

    /**
     * True once a product sync time other than the zero epoch has been stored; initialize and
     * startSyncService use it to tell a set-up device from a first start.
     */
    public boolean hasProductSync() {
        SyncTimes st = new SyncTimes(new DataExchangeStore(getInstance().getDatabase2()));
        CalendarDate lastProductDate = st.loadTime(SyncTimes.SyncKey.t01_Products);
        Calendar millis = lastProductDate.toGregorianCalendar();
        return (millis.getTimeInMillis() != 0);
    }

    public boolean isServiceRunning() {
        synchronized (stateLock) {
            return !idle;
        }
    }

    public void setOrderStatusListener(ReceiptListAdapter orderStatusListener) {
        this.orderStatusListener = orderStatusListener;
    }

    /**
     * Called on the main looper by notifyKitchenOrderStatus; errors from the adapter are logged
     * and not passed on.
     */
    public void notifyOrderStatus(int externalid, int posid, KitchenOrderStatus status) {
        if (orderStatusListener != null) {
            try {
                orderStatusListener.updateOrderState(externalid, posid, status);
            } catch (Throwable t) {
                logger.log(Level.WARNING, t.getMessage());
            }
        }
    }

    public void setFrozenReceiptListener(ReceiptListFragment frozenReceiptsListener) {
        this.frozenReceiptListener = frozenReceiptsListener;
    }

    /**
     * Nothing happens when no fragment is registered; errors from the fragment are logged and not
     * passed on.
     */
    public void notifyFrozenReceiptsChanged() {
        if (frozenReceiptListener != null) {
            try {
                frozenReceiptListener.refreshReceiptsInBackground();
            } catch (Throwable t) {
                logger.log(Level.WARNING, t.getMessage());
            }
        }
    }

    /**
     * The running notification is updated only when it is enabled, in background mode, while the
     * service runs and when the value actually changes. Example: already paused and called with
     * true gives no update, but the flag is still written and a FINE entry names the service kind.
     */
    public void setSyncPaused(boolean isSyncPaused) {

        if (getDefaultPrefs().getBoolean("pl.com.galnolix.android.androbiller.runningnotification", true) &&
                isBackgroundService &&
                isServiceRunning() &&
                isPaused() != isSyncPaused) {

            RunningNotifications.updateRunning(BaseApplication.getAppContext(), isSyncPaused);
        }
        synchronized (stateLock) {
            paused = isSyncPaused;
        }

        if (isBackgroundService) {
            BaseApplication.getLogger().log(Level.FINE, "BackgroundSyncService " + ((!isSyncPaused) ? "unpaused" : "paused"));
        } else {
            BaseApplication.getLogger().log(Level.FINE, "ForegroundSyncService " + ((!isSyncPaused) ? "unpaused" : "paused"));
        }
    }

    public boolean isPaused() {
        synchronized (stateLock) {
            return paused;
        }
    }

    /**
     * Returns the live list, so messages added later by the sync methods show up in it.
     */
    public List<String> getMessages() {
        return messages;
    }

    public KitchenConnection getKitchenPrinter() {
        return kitchenPrinter;
    }

    /**
     * Both getters return the same LocalDatabase, null before initialize and after resetInitState.
     */
    public DataSource getSession() {
        return database;
    }

    public LocalDatabase getDatabase2() {
        return database;
    }

    /**
     * The scan of active receipts runs on a new thread, so the caller returns at once.
     */
    public void notifyKitchenOrderStatusChanged(final CompletionStatus completionStatus, final String orderKey) {
        new Thread(() -> notifyKitchenOrderStatus(orderKey, completionStatus), "TAppAndroBiller.NotifyKitchenOrderStatusChanged").start();
    }

    /**
     * Sends one receipt that has items, first saving it when saveToDb is set; the copy sent is
     * reloaded from the database by the receipt's ids with gastro sets attached. A failed send
     * marks the stored copy ksErrorGastroConnection and throws; a successful one tells a running
     * foreground service to pause its connections. receiptId only feeds the log line.
     */
    public void prepareRestReceipt(Receipt receipt, boolean saveToDb) throws Exception {
        if (receipt == null) return;
        if (receipt.getItemCount() == 0) return;

        int receiptId = 0;
        if (saveToDb) {
            receiptId = getDatabase2().saveReceipt(receipt, true, true);
        }

        Receipt toSend = database.loadReceipt(receipt.getReceiptId(), receipt.getPosId());
        toSend.loadGastroSets(getSession());
        if (!saveToDb)
            receiptId = toSend.getReceiptId();


        boolean connected = sendReceipt(toSend, null, getDefaultPrefs());

        if (!connected) {
            toSend.setKitchenOrderStatus(KitchenOrderStatus.ksErrorGastroConnection);
            try {
                getInstance().getDatabase2().saveReceiptNoLock(toSend, true, true);
            } catch (DataException e) {
                BaseApplication.getLogger().log(Level.SEVERE, "Blad podczas zapisu do bazy danych:" + e.getMessage());
            }
            throw new Exception(getString(R.string.app_err_receiptSendingToGastronom_noConnection));
        } else if (ForegroundSyncService.getInstance() != null) {
            ForegroundSyncService.getInstance().pauseConnections();
        }

        BaseApplication.getLogger().log(Level.INFO, "[TAppAndroBiller.prepareRestReceipt()] Wysłanie o receiptId=" + receiptId + ", posId=" + receipt.getPosId());
    }

    /**
     * Works on the current receipt and ignores one without items. Once the check below lets it
     * through, it is saved, reloaded with gastro sets and sent without a sync time; a failed send
     * marks the stored copy with the connection error status and throws.
     */
    public void freezeReceipt() throws Exception {
        Receipt receipt = this.currentReceipt;
        if (receipt == null || receipt.getItemCount() == 0) return;

        this.currentReceipt.loadGastroSets(getSession());
        // an already stored receipt is sent again only when it was modified
        if (this.currentReceipt.getReceiptId() != 0 && !this.currentReceipt.isModified()) {
            return;
        }

        int receiptId = getDatabase2().saveReceipt(this.currentReceipt, true, true);
        Receipt toSend = database.loadReceipt(this.currentReceipt.getReceiptId(), this.currentReceipt.getPosId());
        toSend.loadGastroSets(getSession());

        if (!sendReceipt(toSend, null, getDefaultPrefs())) {
            toSend.setKitchenOrderStatus(KitchenOrderStatus.ksErrorGastroConnection);
            try {
                getInstance().getDatabase2().saveReceiptNoLock(toSend, true, true);
            } catch (DataException e) {
                BaseApplication.getLogger().log(Level.SEVERE, "Blad podczas zapisu do bazy danych:" + e.getMessage());
            }
            throw new Exception(getString(R.string.app_err_receiptSendingToGastronom_noConnection));
        }

        BaseApplication.getLogger().log(Level.INFO, "[TAppAndroBiller.freezeReceipt()] Zamrożenie rachunku o receiptId=" + receiptId
                + ", posId=" + this.currentReceipt.getPosId());
    }

    /**
     * Does nothing once initialized; otherwise shows a non-cancelable indeterminate spinner and
     * runs AndroBaseApp.InitializeRunnable on a new thread with the spinner's reporter.
     */
    @Override
    public void showSetup(Activity activity) {
        if (!initialized) {
            WaitDialog progress = new WaitDialog(activity);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progress.show();

            ProgressDialogReporter progressListener = new ProgressDialogReporter(progress, activity);

            Thread thread = new Thread(new AndroBaseApp.InitializeRunnable(activity, progressListener), "TAppAndroBiller.initialize");
            thread.start();
        }
    }

    /**
     * Shows the open-source notice dialog built from a fixed list of libraries and their licenses.
     */
    @Override
    public void showLicenses(Activity activity) {
        new LicenserDialog(activity, 0).setTitle(R.string.used_open_source_licences).setCustomNoticeTitle(R.string.information_for_sources)
                .setLibrary(new Library("AndroidX", "https://developer.android.com/jetpack/androidx", License.APACHE))
                .setLibrary(new Library("Picasso", "http://square.github.io/picasso/", License.APACHE))
                .setLibrary(new Library("FilePicker", "https://github.com/Angads25/android-filepicker", License.APACHE))
                .setLibrary(new Library("ExpandableLayout", "https://github.com/cachapa/ExpandableLayout", License.APACHE))
                .setLibrary(new Library("Licenser", "https://github.com/marcoscgdev/Licenser", License.MIT))
                .setLibrary(new Library("ANR-WatchDog", "https://github.com/SalomonBrys/ANR-WatchDog", License.MIT))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {}).show();
    }

    /**
     * host has to be name:port; without a colon the result is false at once. The check only opens
     * and closes a TCP connection within timeout ms, and any IOException gives false, while a
     * non-numeric port raises NumberFormatException to the caller. Example: server:8000 splits
     * into server and 8000. The callback only receives a progress message.
     */
    public boolean checkServerConnection(String host, int timeout, ResourceCallback callback) {
        if (callback != null) {
            callback.onMessage(getString(R.string.app_progress_checkingConnection));
        }
        try {
            Socket socket = new Socket();
            String[] parts = host.split(":");
            if (parts.length < 2) {
                return false;
            }
            socket.connect(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), timeout);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Factory for the helper that initialize wraps in LocalDatabase; a subclass can override it.
     */
    protected SQLiteOpenHelper createDatabaseHelper(Context context, ResourceCallback callback) {
        return new DatabaseHelper(context, callback);
    }

    /**
     * Collects one page of products: CurrentTime, the ProductList table and the last-page flag are
     * all read, so a reply missing any of them ends with success false and the caller drops the
     * page. products and syncTime are plain fields, but they are written before the volatile
     * completed, so the polling thread sees them once it reads completed as true.
     */
    private class ProductCallback implements Callback {

        private boolean lastPackage = false;
        private CalendarDate syncTime = null;
        private ArrayList<Product> products = new ArrayList<>();
        private volatile boolean completed = false;
        private ProgressDialogReporter listener = null;
        private volatile boolean success = false;

        public ProductCallback(ProgressDialogReporter listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "[TProductCallBack].onFailure: " + e.getMessage());
            success = false;
            completed = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream stream = response.body().byteStream();
            try {
                InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder msg = new StringBuilder(999999);


                int b;
                while ((b = br.read()) != -1) {
                    msg.append((char) b);
                }
                br.close();
                String jsonString = msg.toString();

                UdrStruct reply = UdrJson.toStruct(new JSONObject(jsonString));

                syncTime = DateUtils.fromJavaDate(reply.getDate("CurrentTime"));
                UdrTable table = reply.getTable("ProductList");

                for (int idx = 0; idx < table.getCount(); idx++) {
                    UdrStruct productStruct = table.getRecord(idx);

                    Product p = new Product(productStruct, true);
                    products.add(p);


                }
                lastPackage = reply.getBoolean("OstatniaPaczka");
                success = true;
                completed = true;
                return;
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "[TProductCallBack].onResposne: " + e.getMessage());
            }

            success = false;
            completed = true;
        }

    }

    /**
     * success is true only for a 2xx code; the response is closed at once because its body is not
     * read.
     */
    private class ReceiptSendCallback implements Callback {

        private volatile boolean completed = false;
        private volatile boolean success = false;

        @Override
        public void onFailure(Call call, IOException e) {
            success = false;
            completed = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            success = response.isSuccessful();
            response.close();
            completed = true;
        }

    }

    /**
     * Imports a list reply in a fixed order: POS entries, operator profiles, operators, units, VAT
     * rates, product groups, the group tree, shifts and config parameters, each only when present.
     * Each entity is inserted when its id is new and updated otherwise. CurrentTime becomes the
     * new list import time, and also the shift time when at least one shift was saved. An error
     * stops the import with success false, while rows saved before it stay.
     */
    private class ListsCallback implements Callback {

        private volatile boolean completed = false;
        private volatile boolean success = false;
        private ProgressDialogReporter listener = null;

        public ListsCallback(ProgressDialogReporter listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "Error: " + e.getMessage());
            success = false;
            completed = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            InputStream stream = response.body().byteStream();
            try {
                SyncTimes st = new SyncTimes(new DataExchangeStore(database));

                InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder msg = new StringBuilder(999999);
                int b;
                while ((b = br.read()) != -1) {
                    msg.append((char) b);
                }
                br.close();


                UdrStruct reply = UdrJson.toStruct(new JSONObject(msg.toString()));


                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importPosList));

                if (reply.hasField("PosList")) {
                    UdrTable pos = reply.getTable("PosList");

                    for (int idx = 0; idx < pos.getCount(); idx++) {
                        UdrStruct posStruct = pos.getRecord(idx);
                        PosEntity posEntity = new PosEntity(posStruct);
                        database.savePosEntity(posEntity, !database.existsInTable(EntityType.Pos, posEntity.getId()));
                    }
                }

                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importOperatorProfiles));

                if (reply.hasField("OperatorProfileList")) {
                    UdrTable profiles = reply.getTable("OperatorProfileList");

                    for (int idx = 0; idx < profiles.getCount(); idx++) {
                        UdrStruct profileStruct = profiles.getRecord(idx);
                        OperatorProfile profile = new OperatorProfile(profileStruct);

                        database.saveProfile(profile, !database.existsInTable(EntityType.OperatorProfile, profile.getProfileId()));
                    }
                }

                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importOperators));

                if (reply.hasField("OperatorList")) {
                    UdrTable operators = reply.getTable("OperatorList");

                    for (int idx = 0; idx < operators.getCount(); idx++) {
                        UdrStruct operatorStruct = operators.getRecord(idx);

                        Operator operator = new Operator(operatorStruct);
                        boolean isNew = !database.existsInTable(EntityType.Operator, operator.getOperatorId());
                        database.saveOperator(operator, isNew);
                    }
                }

                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importUnitNames));

                if (reply.hasField("UnitNameList")) {
                    UdrTable units = reply.getTable("UnitNameList");

                    for (int idx = 0; idx < units.getCount(); idx++) {
                        UdrStruct unitNameStruct = units.getRecord(idx);
                        UnitName unitName = new UnitName(unitNameStruct, false);
                        database.saveUnitName(unitName, !database.existsInTable(EntityType.UnitName, unitName.getId()));
                    }
                }

                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importVatRates));

                if (reply.hasField("VatRateList")) {
                    UdrTable vatRates = reply.getTable("VatRateList");

                    for (int idx = 0; idx < vatRates.getCount(); idx++) {
                        UdrStruct vatRateStruct = vatRates.getRecord(idx);
                        VatRate vatRate = new VatRate(vatRateStruct, true);
                        database.saveVatRate(vatRate, !database.existsInTable(EntityType.VatRate, vatRate.getVatRateId()));
                    }
                }

                String messageImport = getString(R.string.app_progress_importProductGroups);
                if (listener != null) listener.onMessage(messageImport);

                if (reply.hasField("ProductGroupList")) {
                    UdrTable groups = reply.getTable("ProductGroupList");

                    for (int idx = 0; idx < groups.getCount(); idx++) {
                        UdrStruct groupStruct = groups.getRecord(idx);
                        ProductGroup group = new ProductGroup(groupStruct);
                        database.saveProductGroup(group, !database.existsInTable(EntityType.ProductGroup, group.getGroupId()));
                    }
                }

                if (reply.hasField("ProductGroupTreeList")) {
                    UdrTable groupTrees = reply.getTable("ProductGroupTreeList");

                    // Maps each child group id to its parent; a child listed twice keeps the last
                    // parent read.
                    SparseIntArray keys = new SparseIntArray();
                    for (int idx = 0; idx < groupTrees.getCount(); idx++) {
                        UdrStruct item = groupTrees.getRecord(idx);
                        int parentId = item.getInteger("GroupId");
                        keys.put(item.getInteger("ChildGroupId"), parentId);
                    }
                    database.saveProductGroupTree(keys);
                }

                if (listener != null)
                    listener.onMessage(getString(R.string.app_progress_importShifts));

                // Set inside the loop, so an empty ShiftsList leaves it false and the shift sync
                // time unchanged.
                boolean shiftsImported = false;
                if (reply.hasField("ShiftsList")) {
                    UdrTable shifts = reply.getTable("ShiftsList");

                    for (int idx = 0; idx < shifts.getCount(); idx++) {
                        UdrStruct shiftStruct = shifts.getRecord(idx);
                        OperatorShift shift = new OperatorShift(shiftStruct);
                        database.saveOperatorShift(shift);
                        shiftsImported = true;
                    }
                }

                if (reply.hasField("ConfigParams")) {
                    UdrStruct configParams = reply.getStruct("ConfigParams");

                    if (configParams.hasField("GastroAskForOrderType")) {
                        boolean askForOrderType = configParams.getBoolean("GastroAskForOrderType");
                        // Stored as "1" or "0" in the Application section, where
                        // isPeopleAtTableRequired reads the second of these values back.
                        getInstance().getDatabase2().setConfigValue("Application", "GastroAskForOrderType", askForOrderType ? "1" : "0");
                    }

                    if (configParams.hasField("PeopleAtTableRequired")) {
                        boolean peopleAtTableRequired = configParams.getBoolean("PeopleAtTableRequired");
                        getInstance().getDatabase2().setConfigValue("Application", "PeopleAtTableRequired", peopleAtTableRequired ? "1" : "0");
                    }
                }

                if (reply.hasField("CurrentTime")) {
                    CalendarDate currentDate = DateUtils.fromJavaDate(reply.getDate("CurrentTime"));
                    st.saveTime(SyncTimes.SyncKey.t13_ListsImport, currentDate);

                    if (shiftsImported) {
                        st.saveTime(SyncTimes.SyncKey.t02_OperatorProfiles, currentDate);
                    }
                }

                success = true;
                completed = true;
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error: " + e.getMessage());
                success = false;
                completed = true;
            }

        }

    }

    /**
     * Streams the reply with JsonReader instead of reading it whole, handing the ReceiptList field
     * to importExternalReceipts and skipping every other field. A response without a body, a
     * failed call or a parse error only ends the wait; hasMore is never set true here.
     */
    private class ReceiptLastIdsCallback implements Callback {

        private volatile boolean completed = false;
        private ProgressDialogReporter listener = null;
        private volatile boolean hasMore = false;

        public ReceiptLastIdsCallback(ProgressDialogReporter listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            logger.log(Level.SEVERE, "[TReceiptLastIdsCallBack].onFailure : " + e.getMessage());
            completed = true;
            hasMore = false;
        }

        @Override
        public void onResponse(Call call, Response response) {
            ResponseBody body = response.body();
            if (body != null) {
                try (InputStream stream = body.byteStream();
                     InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
                     JsonReader jr = new JsonReader(isr)
                ) {

                    // Any response with a body clears connectionError before parsing, even one
                    // whose parsing then fails.
                    setConnectionError(false);
                    jr.beginObject();

                    String lastName = null;
                    while (jr.hasNext()) {
                        lastName = jr.nextName();
                        if (UdrJsonReader.isFieldNamed(lastName, "ReceiptList")) {
                            // clearModified true stores imported receipts as unmodified, and
                            // progress numbering starts at 0.
                            importExternalReceipts(listener, lastName, jr, true, 0);
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();


                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "[TReceiptLastIdsCallBack].onResponse : " + t.getMessage());
                }
            }


            completed = true;
            hasMore = false;

        }

    }
}
