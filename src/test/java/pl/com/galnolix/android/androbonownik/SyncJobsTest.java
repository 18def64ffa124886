package pl.com.galnolix.android.androbonownik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.server;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.DataRepository.DocumentType;
import app.payment.model.ReceiptDescType;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller.EditFlagResult;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;
import pricing.discount.DiscountCalculator.DiscountMode;
import stubs.BackOfficeServer;
import stubs.KitchenDisplayServer;

/**
 * The back-office jobs run from the app against the stand-in server: lists update (drawer), import
 * of all lists and the connection test (settings), shifts, saving an order, the edit lock and the
 * receipts sync (drawer); then the paging and error rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private BaseActivity activity;
    private TAppAndroBiller app;

    @Before
    public void startApp() throws Exception {
        activity = AppTestSupport.startWithServer();
        app = TAppAndroBiller.getInstance();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    static int count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("AndroBiller.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, values)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    /** Selects a drawer item and waits until the progress dialog it opened is gone. */
    private void drawer(int itemId) {
        AppTestSupport.selectDrawerItem(activity, itemId);
        Dialog progress = ShadowDialog.getLatestDialog();
        AppTestSupport.waitAnswering(() -> !progress.isShowing());
    }

    /** Clicks a preference of the settings' database screen. */
    private PreferencesActivity clickDatabasePreference(String key) {
        Intent intent = new Intent(activity, PreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                PreferencesActivity.DatabasePreferenceFragment.class.getName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return settings;
    }

    /** A new order of the logged-in operator for table 5 with one product, as the editor leaves it. */
    private Receipt newOrder() throws Exception {
        // BaseActivity's InitWaiter releases any current receipt once it sees the app initialized
        TextView click = activity.findViewById(R.id.main_tvClick);
        AppTestSupport.waitFor(() -> activity.getString(R.string.fragment_main_clickEnter).contentEquals(click.getText()));
        app.setCurrentCatalog(app.getDatabase2().loadOperators(true, true, false).get(0));
        app.createReceipt(5);
        Receipt receipt = app.getCurrentReceipt();
        receipt.addItem(new ReceiptItem(receipt, app.getDatabase2().loadProduct(4), null));
        return receipt;
    }

    /** Posts an order of another POS (PosId 3) to the stand-in, encoded by the app. */
    private void postForeignOrder(int receiptId) throws Exception {
        Receipt receipt = new Receipt(7, 3, 1, 2, 1, DiscountMode.DISCOUNT_IN_VALUE_1, DocumentType.dtFrozenReceipt);
        receipt.setReceiptId(receiptId);
        receipt.addItem(new ReceiptItem(receipt, app.getDatabase2().loadProduct(6), null));
        assertTrue(app.sendReceipt(receipt, null, app.getDefaultPrefs()));
    }

    private boolean orderReleased() {
        try {
            app.getCurrentReceipt();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private void setRestHost(String host) {
        app.getDefaultPrefs().edit().putString(AppTestSupport.REST_HOST, host).commit();
    }

    @Test
    public void updateListsFromDrawer() {
        drawer(R.id.menu_syn_list_update);
        assertEquals(10, count("SELECT COUNT(*) FROM Product"));
        assertEquals(1, count("SELECT COUNT(*) FROM Operator WHERE LoginName = ?", "ewa"));
        assertEquals(1, count("SELECT COUNT(*) FROM Pos WHERE PosId = 3 AND Type = 5"));
        assertEquals(1, count("SELECT COUNT(*) FROM Config WHERE ParamName = 'GastroAskForOrderType' AND ParamValue = '1'"));
        assertTrue(app.hasProductSync());
    }

    @Test
    public void importAllListsFromSettings() throws Exception {
        postForeignOrder(40);
        clickDatabasePreference("pl.com.galnolix.android.androbiller.database.operations.import.all");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // after the wipe and the full import the app schedules its restart
        AppTestSupport.waitAnswering(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(10, count("SELECT COUNT(*) FROM Product"));
        assertEquals(0, count("SELECT COUNT(*) FROM Pos WHERE Name LIKE 'Terminal 1'"));
        assertEquals(1, count("SELECT COUNT(*) FROM Config WHERE ParamName = 'Initialized' AND ParamValue = 'Remote'"));
        assertEquals(1, count("SELECT COUNT(*) FROM Receipt WHERE PosId = 3 AND ExternalId = ?", 40));
    }

    @Test
    public void connectionTestFromSettings() {
        clickDatabasePreference("pl.com.galnolix.android.androbiller.restConnectionTest");
        Dialog progress = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !progress.isShowing());
        assertTrue(server.getRequests().contains("GET /shifts/get"));
        assertSame("no error alert", progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shiftsSync() {
        app.syncShifts(app.getDefaultPrefs());
        assertEquals(4, count("SELECT COUNT(*) FROM OperatorShift WHERE ExternalId LIKE 'SH%'"));
        assertFalse(app.isConnectionError());
    }

    @Test
    public void saveOrderPostsIt() throws Exception {
        Receipt receipt = newOrder();
        activity.freezeActiveReceipt();
        AppTestSupport.waitAnswering(() -> server.getReceipts().size() == 1 && orderReleased());
        assertEquals(1, count("SELECT COUNT(*) FROM Receipt WHERE PosId = ? AND ReceiptId = ?", receipt.getPosId(), receipt.getReceiptId()));
        assertEquals(String.valueOf(receipt.getReceiptId()), server.getReceipts().get(0).get("I_SystemNumber"));
    }

    @Test
    public void editLock() throws Exception {
        int pos = app.getStartingNumber();
        assertEquals(EditFlagResult.SUCCESS, app.sendEditFlag(77, pos, true, null));
        assertEquals(Integer.valueOf(pos), server.getLockHolder(pos, 77));
        assertEquals(1, count("SELECT COUNT(*) FROM ReceiptDescription WHERE ReceiptId = 77 AND DescType = ? AND Description = ?",
                ReceiptDescType.AndroBillerFlag.getCode(), pos));

        // another POS holds receipt 78: 409, and the flag names that POS
        AppTestSupport.postEditFlag(server, 78, pos, 9, true);
        assertEquals(EditFlagResult.CONFLICT, app.sendEditFlag(78, pos, true, null));
        assertEquals(Integer.valueOf(9), app.fetchEditFlag(78, pos));
        assertEquals(0, count("SELECT COUNT(*) FROM ReceiptDescription WHERE ReceiptId = 78"));

        assertEquals(EditFlagResult.SUCCESS, app.sendEditFlag(77, pos, false, null));
        assertNull(server.getLockHolder(pos, 77));
        assertEquals(0, count("SELECT COUNT(*) FROM ReceiptDescription WHERE ReceiptId = 77"));
    }

    @Test
    public void editLockWithoutRouteOrServer() throws Exception {
        KitchenDisplayServer older = new KitchenDisplayServer(0).start();
        try {
            // a server without the lock route (404) lets the device edit
            setRestHost("127.0.0.1:" + older.getPort());
            assertEquals(EditFlagResult.SUCCESS, app.sendEditFlag(79, 1, true, null));
            assertEquals(1, count("SELECT COUNT(*) FROM ReceiptDescription WHERE ReceiptId = 79"));
        } finally {
            older.stop();
        }
        setRestHost("127.0.0.1:1");
        assertEquals(EditFlagResult.NO_CONNECTION, app.sendEditFlag(80, 1, true, null));
    }

    @Test
    public void receiptPostAnsweredWithErrorIsNotSent() throws Exception {
        KitchenDisplayServer other = new KitchenDisplayServer(0).start();
        try {
            // a server without the receipt route answers 404
            setRestHost("127.0.0.1:" + other.getPort());
            Receipt receipt = new Receipt(7, 3, 1, 2, 1, DiscountMode.DISCOUNT_IN_VALUE_1, DocumentType.dtFrozenReceipt);
            receipt.setReceiptId(60);
            receipt.addItem(new ReceiptItem(receipt, app.getDatabase2().loadProduct(6), null));
            assertFalse(app.sendReceipt(receipt, null, app.getDefaultPrefs()));
        } finally {
            other.stop();
        }
    }

    @Test
    public void syncReceiptsFromDrawer() throws Exception {
        postForeignOrder(50);
        // an order saved while the server was away stays local until the sync sends it
        Receipt local = newOrder();
        setRestHost("127.0.0.1:1");
        try {
            app.freezeReceipt();
        } catch (Exception expected) {
        }
        app.releaseCurrentReceipt();
        setRestHost("127.0.0.1:" + server.getPort());

        drawer(R.id.menu_syn_receipts);
        assertEquals(1, count("SELECT COUNT(*) FROM Receipt WHERE PosId = 3 AND ExternalId = ?", 50));
        assertEquals(2, server.getReceipts().size());
        assertEquals(String.valueOf(local.getReceiptId()), server.getReceipts().get(1).get("I_SystemNumber"));
        // the next sync brings both back from the server without doubling them
        drawer(R.id.menu_syn_receipts);
        assertEquals(1, count("SELECT COUNT(*) FROM Receipt WHERE PosId = ?", local.getPosId()));
        assertEquals(1, count("SELECT COUNT(*) FROM Receipt WHERE PosId = 3"));
    }

    @Test
    public void pagingEndsOnServerFlagAndCursor() throws Exception {
        server.stop();
        server = new BackOfficeServer(0, BackOfficeServer.loadDefaultCatalogue(), 3).start();
        setRestHost("127.0.0.1:" + server.getPort());
        drawer(R.id.menu_syn_list_update);
        assertEquals(10, count("SELECT COUNT(*) FROM Product"));
        assertEquals(4, server.getRequests().stream().filter("GET /products/get"::equals).count());

        // receipts come 10 a page while the server sends the cursor back
        for (int i = 1; i <= 12; i++) postForeignOrder(100 + i);
        assertTrue(app.syncReceiptsFromServer(app.getDefaultPrefs(), null));
        assertEquals(12, count("SELECT COUNT(*) FROM Receipt WHERE PosId = 3"));
        long pages = server.getRequests().stream().filter("GET /receipt/get"::equals).count();
        assertEquals(2, pages);
    }

    @Test
    public void failedProductRequestEndsBackgroundImport() throws Exception {
        KitchenDisplayServer other = new KitchenDisplayServer(0).start();
        try {
            setRestHost("127.0.0.1:" + other.getPort());
            Thread sync = new Thread(() -> app.syncProductsFromServer(app.getDefaultPrefs(), false, null));
            sync.start();
            sync.join(10000);
            assertFalse("products import without a reporter must end on a failed request", sync.isAlive());
            assertFalse(app.hasProductSync());
        } finally {
            other.stop();
        }
    }
}
