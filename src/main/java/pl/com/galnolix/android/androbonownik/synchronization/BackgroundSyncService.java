/*
 * Runs the sync loop as queued background work. onHandleWork reads the sync settings from the
 * intent extras and builds a SyncScheduler. It then calls runSyncCycle about once a second for as
 * long as the application reports the service as running and not paused.
 */
package pl.com.galnolix.android.androbonownik.synchronization;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.logging.Level;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

public class BackgroundSyncService extends JobIntentService {
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires the same job id for all work queued for one service class.
        enqueueWork(context, BackgroundSyncService.class, 1001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger dbLogger = LoggerFactory.create("BSS", BaseApplication.getLogger());
        dbLogger.log(Level.INFO, " == Start Service == ");

        boolean syncListActive = intent.getBooleanExtra("cfgSyncList_Active", false);
        boolean syncKitchenActive = intent.getBooleanExtra("cfgKitchen_Active", false);

        // Periods are in seconds and have these defaults; the extra keys, including
        // "cfgKitchen_PeroidSec", must match the sender exactly.
        int syncReceiptPeriod = intent.getIntExtra("cfgSyncReceipt_PeriodSec", 15);
        int syncListPeriod = intent.getIntExtra("cfgSyncList_PeriodSec", 60);
        int syncKitchenPeriod = intent.getIntExtra("cfgKitchen_PeroidSec", 30);

        SyncScheduler syncTask = new SyncScheduler(
                syncListActive,
                syncKitchenActive,
                syncReceiptPeriod,
                syncListPeriod,
                syncKitchenPeriod,
                dbLogger);

        try {
            while (TAppAndroBiller.getInstance().isServiceRunning()) {
                boolean bContinue = false;

                // Zawieszenie w oczekiwaniu

                for (int i = 0; i < 40; i++) {   // 40*25 = 1000ms
                    Thread.sleep(25);
                    // The pause flag is checked every 25 ms during the wait; when the app is
                    // paused the cycle is skipped and the wait starts again, so no sync runs while
                    // paused.
                    if (TAppAndroBiller.getInstance().isPaused()) {
                        bContinue = true;
                        break;
                    }
                }

                if (bContinue)
                    continue;

                syncTask.runSyncCycle();
            }
        } catch (Throwable e) {
            // Any error, including an interrupted sleep, ends the loop and with it the work item.
            dbLogger.logError(Level.SEVERE, e.getMessage(), e);
        } finally {
            dbLogger.log(Level.INFO, " == Stop Service == ");
        }
    }
}
