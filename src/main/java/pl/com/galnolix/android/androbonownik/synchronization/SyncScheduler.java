/*
 * Decides, each time runSyncCycle() is called, which synchronization tasks are due by comparing
 * the current time with the time each last succeeded, and runs them through the TAppAndroBiller
 * application. Every remote task checks host reachability first and moves its stamp only after its
 * sync calls return, so an unreachable host or a thrown error leaves the task due on the next
 * cycle. Remote pulls and kitchen sending run in two separate try blocks, each raising the app's
 * sync-in-progress flag and clearing it in finally, so a failure in the first does not stop the
 * second.
 */
package pl.com.galnolix.android.androbonownik.synchronization;

import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.logging.Logger;
import app.datetime.DateUtils;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.database.LocalDatabase;

/**
 * Manages the scheduling logic for synchronization cycles.
 */
final class SyncScheduler {

    /**
     * Stamps in milliseconds; starting at 0 makes every enabled task due on the first cycle.
     */
    private long lastDbSyncTime = 0;
    private long lastReceiptSyncTime = 0;
    private long lastHeartbeatTime = 0;
    private long lastKitchenSyncTime = 0;
    private long lastShiftSyncTime = 0;
    private long lastReceiptsSyncTimeLoc = 0;
    private final String section = "AndroBiller";
    private final String receiptsSyncKey = "ReceiptsLastSyncTimeLoc";

    private boolean syncLists;              // Periodic list and product update (syncList_Active)
    private boolean syncKitchen;            // Sending orders to the kitchen server
    private int receiptIntervalSeconds;     // Receipts synchronization interval (seconds)
    private int listIntervalSeconds;        // List and product update interval (seconds)
    private int kitchenIntervalSeconds;
    private Logger logger;

    SyncScheduler(boolean syncLists,
                  boolean syncKitchen,
                  int receiptInterval,
                  int listInterval,
                  int kitchenInterval,
                  Logger log) {
        this.syncLists = syncLists;
        this.syncKitchen = syncKitchen;
        this.receiptIntervalSeconds = receiptInterval;
        this.listIntervalSeconds = listInterval;
        this.kitchenIntervalSeconds = kitchenInterval;
        this.logger = log;
    }

    /**
     * Each due remote task calls this separately, so one cycle with an unreachable host can set
     * the connection error and append a timestamped message up to three times.
     */
    boolean checkConnection() {
        TAppAndroBiller app = TAppAndroBiller.getApp();
        String host = app.getDefaultPrefs().getString("pl.com.galnolix.android.db.dbase.rest.host", "").trim();
        if (app.isHostReachable(host, 5000, null)) {
            TAppAndroBiller.getApp().setConnectionError(false);
            return true;
        }
        TAppAndroBiller.getApp().setConnectionError(true);
        TAppAndroBiller.getApp().getErrorMessages().add(DateUtils.formatNow() + "\n"
                + TAppAndroBiller.getApp().getString(R.string.app_syncCycleError) + "\n"
                + TAppAndroBiller.getApp().getString(R.string.app_connection_gastronom_warning));
        return false;
    }

    void runSyncCycle() {
        // from remote database
        try {
            // The flag is raised before the local config read, so it covers the whole remote
            // phase.
            TAppAndroBiller.getApp().setSyncInProgress(true);
            LocalDatabase database = TAppAndroBiller.getApp().getLocalDatabase();
            try {
                // last receipts synchronization time stored in the local database
                if (database.getConfigValue(section, receiptsSyncKey) != null) {
                    // A stored value that is not numeric makes Long.valueOf throw
                    // NumberFormatException, which the outer catch logs, skipping all remote tasks
                    // for this cycle.
                    lastReceiptsSyncTimeLoc = Long.valueOf(database.getConfigValue(section, receiptsSyncKey));
                }
            } catch (DataException e) {
                logger.log(Level.WARNING, "No connection to local database." + e.getMessage(), e);
            }

            // Lists and products are fetched together and share the lastDbSyncTime stamp.
            if (syncLists && System.currentTimeMillis() >
                    this.lastDbSyncTime + (listIntervalSeconds * 1000)) {
                if (checkConnection()) {
                    TAppAndroBiller.getApp().syncListsFromServer(TAppAndroBiller.getApp().getDefaultPrefs(), false, null);
                    TAppAndroBiller.getApp().syncProductsFromServer(TAppAndroBiller.getApp().getDefaultPrefs(), false, null);
                    // Example: with listIntervalSeconds 60 and this stamp set to T, lists and
                    // products are due again once the clock passes T + 60000 ms; if either sync
                    // call throws, this stamp stays unchanged and the receipt and shift steps are
                    // skipped this cycle.
                    this.lastDbSyncTime = System.currentTimeMillis();
                }
            }
            if (System.currentTimeMillis() > this.lastReceiptSyncTime + (receiptIntervalSeconds * 1000)) {
                if (checkConnection()) {
                    TAppAndroBiller.getApp().syncReceiptsFromServer(TAppAndroBiller.getApp().getDefaultPrefs(), null);
                    this.lastReceiptSyncTime = System.currentTimeMillis();
                }
            }
            // Shifts are fetched every 90 s, whatever the configured intervals are.
            if (System.currentTimeMillis() > this.lastShiftSyncTime + 90000) {
                if (checkConnection()) {
                    TAppAndroBiller.getApp().syncShifts(TAppAndroBiller.getApp().getDefaultPrefs());
                    this.lastShiftSyncTime = System.currentTimeMillis();
                }
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "No connection to remote database." + e.getMessage(), e);
        } finally {
            TAppAndroBiller.getApp().setSyncInProgress(false);
        }

        try {
            TAppAndroBiller.getApp().setSyncInProgress(true);
            // Send the current orders to the kitchen, if enabled by configuration
            if (syncKitchen) {
                // Kitchen orders are sent at most once every 2000 ms and without a reachability
                // check, and only when syncKitchen was enabled at construction.
                if (System.currentTimeMillis() > this.lastKitchenSyncTime + 2000) {
                    TAppAndroBiller.getApp().getKitchenPrinter().sendPending(BaseApplication.getAppContext(), null);
                    this.lastKitchenSyncTime = System.currentTimeMillis();
                }
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "No connection with kitchen server." + e.getMessage(), e);
        } finally {
            TAppAndroBiller.getApp().setSyncInProgress(false);
        }
    }
}
