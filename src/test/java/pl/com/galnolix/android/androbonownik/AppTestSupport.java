package pl.com.galnolix.android.androbonownik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.datetime.DateUtils;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentFactory;
import app.velmevan.VelmeVanFactoryProvider;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.LoginPasswordFragment;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ReceiptListFragment;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import stubs.BackOfficeServer;

/**
 * Shared start-up for tests: a fresh install (installed now, so it runs in its trial), the phone
 * permissions BaseActivity asks for, the REST host pointed at 127.0.0.1:port and the POS number;
 * then BaseActivity is launched and the main looper idled until TAppAndroBiller's initialization
 * has finished. Dialogs shown meanwhile are answered with their positive button and their texts
 * kept in {@link #messages}. Also: the start with the back-office stand-in, waiting with the main
 * looper idled, answering a dialog, tapping a RecyclerView row (RecyclerTouchListener), clicking an
 * androidx popup menu item or a drawer item, the password login, the shown fragment, SQL on the
 * app's database and a kitchen document.
 */
public final class AppTestSupport {

    public static final String REST_HOST = "pl.com.galnolix.android.db.dbase.rest.host";
    public static final String POS_NO = "pl.com.galnolix.android.androbiller.posNo";
    public static final String LOGIN_MODE = "pl.com.galnolix.android.androbiller.loginMode";
    public static final long TIMEOUT_MS = 60000;

    /** Messages of the dialogs answered by {@link #answerDialog()}. */
    public static final List<String> messages = new ArrayList<>();

    /** The back-office stand-in started by {@link #startWithServer()}, stopped by {@link #stopServer()}. */
    public static BackOfficeServer server;

    private AppTestSupport() {
    }

    /** Sets the app package's install time (firstInstallTime) as the licence/trial check reads it. */
    public static void setInstallTime(long millis) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).firstInstallTime = millis;
    }

    /** Fresh install, permissions, prefs; launches BaseActivity and waits for the end of initialization. */
    public static BaseActivity start(int restPort, String posNo) {
        return start(BaseActivity.class, restPort, posNo);
    }

    /** The same start for the given activity class (RunApp passes the manifest's launcher). */
    public static <T extends Activity> T start(Class<T> activityClass, int restPort, String posNo) {
        return start(activityClass, restPort, posNo, System.currentTimeMillis());
    }

    /** The same start with the given install time (an old one makes an expired trial). */
    public static <T extends Activity> T start(Class<T> activityClass, int restPort, String posNo, long installTime) {
        messages.clear();
        setInstallTime(installTime);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(REST_HOST, "127.0.0.1:" + restPort).putString(POS_NO, posNo).commit();
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // BaseActivity's InitWaiter polls every 100 ms and then shows its own dialogs: the wait ends
        // 500 ms after initialization with no dialog left to answer.
        long quietSince = Long.MAX_VALUE;
        while (System.currentTimeMillis() - quietSince < 500) {
            if (System.currentTimeMillis() > end) throw new AssertionError("start timed out; dialogs: " + messages);
            sleep();
            idle();
            if (answerDialog() || !TAppAndroBiller.getInstance().isInitDone()) quietSince = Long.MAX_VALUE;
            else if (quietSince == Long.MAX_VALUE) quietSince = System.currentTimeMillis();
        }
        return activity;
    }

    /** Starts the back-office stand-in on a free port, then the app on it as POS 1. */
    public static BaseActivity startWithServer() throws Exception {
        server = new BackOfficeServer(0).start();
        return start(server.getPort(), "1");
    }

    /** Stops the stand-in of {@link #startWithServer()}, if one was started. */
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds (other threads post to it); fails after TIMEOUT_MS. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs: " + messages);
            sleep();
            idle();
        }
    }

    /** Idles the main looper, answering dialogs with their positive button, until the condition holds. */
    public static void waitAnswering(BooleanSupplier condition) {
        waitFor(() -> {
            answerDialog();
            return condition.getAsBoolean();
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is queued on the main looper, then answers a shown dialog. */
    public static void idleAndAnswer() {
        idle();
        answerDialog();
    }

    /** The latest dialog if it is still shown, else null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the enabled positive button of the shown dialog, keeping its message; false if there is none. */
    public static boolean answerDialog() {
        Dialog dialog = shownDialog();
        Button ok = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (ok == null || ok.getVisibility() != View.VISIBLE || !ok.isEnabled()) return false;
        TextView message = dialog.findViewById(android.R.id.message);
        messages.add(message == null ? "" : String.valueOf(message.getText()));
        ok.performClick();
        idle();
        return true;
    }

    /** Taps the list row at position (a DOWN and an UP at its centre), as RecyclerTouchListener reads it. */
    public static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Clicks the item with the given id in the shown popup menu (androidx PopupMenu: a list in a PopupWindow). */
    public static void clickPopupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /** The first view of the type in the tree under view (depth first), or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Selects the drawer (nav_view) item, as a tap on it does. */
    public static void selectDrawerItem(BaseActivity activity, int itemId) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
    }

    /** The fragment shown in the activity's content_frame. */
    public static Fragment shown(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Sets the password login mode and taps the start screen; waits for LoginPasswordFragment. */
    public static void openPasswordLogin(BaseActivity activity) {
        TAppAndroBiller.getInstance().getDefaultPrefs().edit().putString(LOGIN_MODE, "login_alpha").commit();
        activity.findViewById(R.id.mainLayout).performClick();
        waitFor(() -> shown(activity) instanceof LoginPasswordFragment);
    }

    /** Types the login and password into LoginPasswordFragment and presses its login button. */
    public static void enterLogin(BaseActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login_edLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.login_edPassword)).setText(password);
        activity.findViewById(R.id.loginPwd_btnLogin).performClick();
    }

    /** Logs in through the start screen's password login; waits for ReceiptListFragment. */
    public static void logInWithPassword(BaseActivity activity, String login, String password) {
        openPasswordLogin(activity);
        enterLogin(activity, login, password);
        waitFor(() -> shown(activity) instanceof ReceiptListFragment);
    }

    /**
     * Once the start screen has released any receipt left over and asked for the server version
     * (BaseActivity's InitWaiter; the answer is saved), the operator with the login name opens a
     * receipt for the table.
     */
    public static void createReceiptAs(String loginName, int table) throws Exception {
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        waitAnswering(() -> {
            try {
                return app.getDatabase2().getConfigValue("AppStart", "RequiredPCGastronomVersion") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        app.setCurrentCatalog(app.getDatabase2().loadOperators(false, true, false).findByLoginName(loginName));
        app.createReceipt(table);
    }

    /** Runs the SQL with its values on the app's database (AndroBiller.db), opened read-write. */
    public static void sql(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("AndroBiller.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** Sets or clears the receipt's edit lock on the stand-in as held by POS fromPosId (POST /receipt/editflag/post). */
    public static void postEditFlag(BackOfficeServer server, int receiptId, int posId, int fromPosId, boolean edit) throws Exception {
        String json = "{\"I_ReceiptId\":\"" + receiptId + "\",\"I_PosId\":\"" + posId + "\",\"I_FromPosId\":\"" + fromPosId
                + "\",\"B_Edit\":\"" + edit + "\"}";
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/receipt/editflag/post")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute()) {
            org.junit.Assert.assertEquals(200, r.code());
        }
    }

    /** A kitchen document item, the argument order as KitchenConnection.buildItem passes it. */
    public static Document.DocumentItem soup() {
        return DocumentFactory.createItem(3, false, true, false, Decimals.parse("2"),
                "Zupa pomidorowa", "Pomidorowa", new String[]{"bez śmietany", "duża"},
                true, "Normal", Decimals.parse("8.50"),
                "opis1", "opis2", "opis3", "opis4", "opis5", "Zestaw obiadowy",
                "uuid-3", "uuid-1", 2, "na wynos",
                Document.DocumentItem.ItemWriteType.NONE, false, "bez soli",
                Document.DocumentItem.ItemKind.Product, false, new int[]{1, 2},
                DateUtils.fromMillis(1700000000000L));
    }

    /** A kitchen order document holding {@link #soup()}. */
    public static Document document() {
        ArrayList<Document.DocumentItem> items = new ArrayList<>();
        items.add(soup());
        return DocumentFactory.create(items, 1, "A;07;1700000000000", "A07", "Jan", "5",
                Document.DocumentType.DOC_OPEN, DateUtils.fromMillis(1700000000000L), "Zamówienie A07",
                2, 2, VelmeVanFactoryProvider.getFactory().createIntArrayId(new int[]{1, 42, 0}),
                "szybko", null, true);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
