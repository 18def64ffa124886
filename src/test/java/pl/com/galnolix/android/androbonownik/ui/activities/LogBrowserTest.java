package pl.com.galnolix.android.androbonownik.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SelectionFragment;

/** Drawer "Log preview": the androbiller_*.log list, the viewer (tail, pinch zoom kept in prefs) and sharing the zip. */
@RunWith(RobolectricTestRunner.class)
public class LogBrowserTest {

    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppTestSupport.startWithServer();
        BaseApplication.getLogger().log(Level.INFO, "log-marker-1");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /** Opens the log browser from the drawer; returns its list. */
    private ListView openBrowser() {
        AppTestSupport.selectDrawerItem(activity, R.id.menu_log_preview);
        AppTestSupport.idle();
        SelectionFragment browser = (SelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_MENUITEM_SELECTFILE");
        return browser.getDialog().findViewById(R.id.lt_dialogSelection_ListView);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) return i;
        return -1;
    }

    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> result = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            result.add(((TextView) holder.itemView.findViewById(R.id.logs_text)).getText().toString());
        }
        return result;
    }

    private static boolean rowContains(RecyclerView list, String text) {
        for (String row : rows(list)) if (row.contains(text)) return true;
        return false;
    }

    private static void pinch(RecyclerView view, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float cx = 300, cy = 300;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        for (int step = 0; step <= 5; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 5;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - span / 2;
            coords[0].y = cy;
            coords[1].x = cx + span / 2;
            coords[1].y = cy;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (step + 1), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    private static boolean tailRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getMethodName().contains("watchFile")) return true;
        return false;
    }

    @Test
    public void viewerShowsTailsZoomsAndStops() throws Exception {
        ListView list = openBrowser();
        int pos = position(list, "androbiller_0.log");
        list.performItemClick(list.getChildAt(pos), pos, pos);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<LogActivity> viewer = Robolectric.buildActivity(LogActivity.class, intent).setup();
        RecyclerView logs = viewer.get().findViewById(R.id.logsList);
        AppTestSupport.waitFor(() -> rowContains(logs, "log-marker-1"));

        try (FileWriter w = new FileWriter(new File(activity.getFilesDir(), "log/androbiller_0.log"), true)) {
            w.write("tail-line-2\n");
        }
        AppTestSupport.waitFor(() -> rowContains(logs, "tail-line-2"));

        pinch(logs, 200, 800);
        viewer.pause().stop().destroy();
        assertEquals(13, TAppAndroBiller.getInstance().getSettings().getInt("ShowLogs/TextSize", 10));
        Thread.sleep(1500);
        assertTrue("tail thread still running", !tailRunning());
    }

    @Test
    public void longPressZipsAndSharesThroughFileProvider() throws Exception {
        assertTrue(new File(activity.getFilesDir(), "log/logcat.log").createNewFile());
        ListView list = openBrowser();
        assertEquals(-1, position(list, "logcat.log"));
        int pos = position(list, "androbiller_0.log");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);

        try (ZipFile zip = new ZipFile(new File(activity.getFilesDir(), "archiveLog.zip"))) {
            assertNotNull(zip.getEntry("androbiller_0.txt"));
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://pl.com.galnolix.android.androbonownik.provider/files/archiveLog.zip", uri.toString());
        assertNotNull(activity.getContentResolver().openInputStream(uri));
    }
}
