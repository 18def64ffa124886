package pl.com.galnolix.android.androbonownik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

/**
 * Shared start-up for tests: a fresh install (installed now, so it runs in its trial), the phone
 * permissions BaseActivity asks for, the REST host pointed at 127.0.0.1:port and the POS number;
 * then BaseActivity is launched and the main looper idled until TAppAndroBiller's initialization
 * has finished. Dialogs shown meanwhile are answered with their positive button and their texts
 * kept in {@link #messages}. Also: waiting with the main looper idled, answering a dialog, tapping
 * a RecyclerView row (RecyclerTouchListener) and clicking an androidx popup menu item.
 */
public final class AppTestSupport {

    public static final String REST_HOST = "pl.com.galnolix.android.db.dbase.rest.host";
    public static final String POS_NO = "pl.com.galnolix.android.androbiller.posNo";
    public static final long TIMEOUT_MS = 60000;

    /** Messages of the dialogs answered by {@link #answerDialog()}. */
    public static final List<String> messages = new ArrayList<>();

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
            if (answerDialog() || !TAppAndroBiller.getInstance3().isInitDone()) quietSince = Long.MAX_VALUE;
            else if (quietSince == Long.MAX_VALUE) quietSince = System.currentTimeMillis();
        }
        return activity;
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

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
