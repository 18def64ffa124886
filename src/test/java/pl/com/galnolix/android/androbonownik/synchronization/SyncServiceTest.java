package pl.com.galnolix.android.androbonownik.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.server;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

/**
 * Background sync: after a product sync startSyncService starts ForegroundSyncService, whose loop
 * runs SyncScheduler cycles against the server; the scheduler's list switch and intervals.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private TAppAndroBiller app;

    @Before
    public void startApp() throws Exception {
        AppTestSupport.startWithServer();
        app = TAppAndroBiller.getInstance();
        // lists and products once, as the drawer's update does
        app.syncListsFromServer(app.getDefaultPrefs(), false, null);
        app.syncProductsFromServer(app.getDefaultPrefs(), false, null);
    }

    @After
    public void stop() throws InterruptedException {
        app.stopServices();
        Thread.sleep(1500);   // the sync loops see the stop within a second
        AppTestSupport.stopServer();
    }

    private List<String> requestsSince(int mark) {
        List<String> all = server.getRequests();
        return all.subList(mark, all.size());
    }

    /** Turns the list switch on, restarts sync as the settings do, and returns the intent startSyncService sent. */
    private Intent restartSync() {
        app.getDefaultPrefs().edit().putBoolean("syncList_Active", true).commit();
        app.restartSync();
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private void waitForCycle(int mark) {
        AppTestSupport.waitFor(() -> requestsSince(mark).containsAll(List.of(
                "GET /list/get", "GET /products/get", "GET /receipt/get", "GET /shifts/get")));
    }

    @Test
    public void restartedSyncServiceRunsCycles() {
        int mark = server.getRequests().size();
        Intent intent = restartSync();
        assertEquals(ForegroundSyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ForegroundSyncService.class, intent).create().startCommand(0, 1);
        waitForCycle(mark);
    }

    @Test
    public void backgroundSyncServiceRunsCycles() {
        // the service used below Android 8 reads the same extras
        int mark = server.getRequests().size();
        Intent intent = restartSync();
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();
        new Thread(() -> service.onHandleWork(intent)).start();
        waitForCycle(mark);
    }

    @Test
    public void cycleFollowsListSwitchAndIntervals() throws Exception {
        // as the services pass them: list switch, kitchen switch, receipt period, list period, kitchen period
        int mark = server.getRequests().size();
        new SyncScheduler(false, false, 1, 3600, 30, BaseApplication.getLogger()).runSyncCycle();
        assertEquals(List.of("GET /receipt/get", "GET /shifts/get"), requestsSince(mark));

        SyncScheduler scheduler = new SyncScheduler(true, false, 1, 3600, 30, BaseApplication.getLogger());
        mark = server.getRequests().size();
        scheduler.runSyncCycle();
        assertTrue(requestsSince(mark).containsAll(List.of("GET /list/get", "GET /products/get", "GET /receipt/get")));
        Thread.sleep(1100);
        mark = server.getRequests().size();
        scheduler.runSyncCycle();
        assertEquals("only receipts are due after a second", List.of("GET /receipt/get"), requestsSince(mark));
        assertFalse(app.isConnectionError());
    }
}
