/*
 * Runs as a foreground service that keeps the sync loop and the message-broker connections alive
 * and alerts the user about orders. onCreate posts the running notification, calls startForeground
 * and opens one MqttBridge per distinct kitchen IP. onStartCommand builds a new SyncScheduler from
 * the intent extras and starts the sync thread if none is alive. That thread runs syncRunnable,
 * which calls the current scheduler's runSyncCycle about once a second until the application stops
 * the service. playAlert, reachable through the static getInstance, plays a sound, vibrates, and
 * can post a notification and wake the screen. onDestroy disconnects the bridges and removes the
 * foreground notification.
 */
package pl.com.galnolix.android.androbonownik.synchronization;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenServer;
import pl.com.galnolix.android.androbonownik.mqtt.MqttBridge;
import pl.com.galnolix.android.androbonownik.notifications.RunningNotifications;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

@TargetApi(Build.VERSION_CODES.O)
public class ForegroundSyncService extends Service {
    /**
     * Set by the constructor and returned by getInstance, so it refers to the most recently
     * created service object.
     */
    private static ForegroundSyncService instance = null;

    public ForegroundSyncService() {
        ForegroundSyncService.instance = this;
    }


    /**
     * True only when a running process with foreground importance has exactly this package's name
     * as its process name.
     */
    public boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                final String PackageName = context.getPackageName();


                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess
                            .processName
                            .equals(PackageName)
                    ) {
                        return true;
                    }
                }

            }

        }
        return false;
    }


    /**
     * Does nothing while the app is in the foreground. Otherwise it plays the default notification
     * sound and vibrates, and for non-blank order text it also posts a notification and wakes the
     * screen.
     */
    public void playAlert(String orderInfo) {
        if (isAppInForeground(BaseApplication.getAppContext()))
            return;

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
        r.play();

        Vibrator vibrator;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starts at once, then gives six pulses of 500 ms on and 50 ms off, about 3300 ms
                // in total; -1 means no repeat.
                long pattern[] = {0, 500, 50, 500, 50, 500, 50, 500, 50, 500, 50, 500, 50};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(3000);
            }
        }

        if (orderInfo != null && !orderInfo.trim().isEmpty()) {
            showNotification(orderInfo);
            wakeScreen();
        }
    }

    /**
     * Incremented on every post, so each order notification gets its own id and none replaces an
     * earlier one.
     */
    private static int notificationId = 1;

    /**
     * The given text becomes the notification body, and the app name is the title.
     */
    private void showNotification(String title) {
        final Context context = BaseApplication.getAppContext();

        final String channelId = "AppsNotificationMb";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.visible_app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(context.getString(R.string.visible_app_name));
            // Channel vibration is off and the notification is silent, so only playAlert's own
            // sound and vibration alert the user.
            channel.enableVibration(false);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.baseline_dinner_dining_24)
                        .setContentTitle(context.getString(R.string.visible_app_name))
                        .setContentText(title)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSilent(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Notification notification = notificationBuilder.build();


        NotificationManagerCompat.from(this).notify(
                (int) (notificationId++),
                notification);
    }

    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = pm.isInteractive();

        // Only a screen that is off is woken; the lock turns the screen on at full brightness and
        // releases itself after 10 seconds.
        if (!isScreenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "Bonownik::NotificationWakeLockTag");

            wl.acquire(10000);
        }
    }

    public static ForegroundSyncService getInstance() {
        return instance;
    }

    /**
     * Owned by this service: startConnections fills the list, stopConnections disconnects every
     * entry and clears it, and pauseConnections pauses the entries in place.
     */
    private final ArrayList<MqttBridge> connections = new ArrayList<>();
    private Logger logger = LoggerFactory.create("FSS", BaseApplication.getLogger());

    /**
     * Requires the kitchen option to be enabled and a kitchen printer with a non-empty kitchen
     * collection; otherwise it logs why and opens nothing.
     */
    private void startConnections() {
        try {
            // Uruchomienie polaczen MB

            if (TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android" +
                    ".androbiller.kitchenActive", false) &&
                    TAppAndroBiller.getInstance().getKitchenPrinter() != null &&
                    TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens() != null &&
                    TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens().size() != 0
            ) {
                logger.log(Level.INFO, "Proba uruchomienia MB, parametry OK.");
                logger.log(Level.INFO, "KitchenListSize = " + TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens().size());
                // Kitchens that share an IP address share one bridge, so each address is connected
                // once.
                HashSet<String> ipAddresses = new HashSet<>();

                for (int i = 0; i < TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens().size(); i++) {
                    KitchenServer kitchenInstance = (KitchenServer) TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens().valueAt(i);
                    if (kitchenInstance != null) {
                        if (!ipAddresses.contains(kitchenInstance.getIpAddress())) {
                            // The broker port comes from preferences with default "8100", and the
                            // client id is built from the device id.
                            MqttBridge connection = new MqttBridge(
                                    BaseApplication.getLogger(),
                                    kitchenInstance.getIpAddress(),
                                    TAppAndroBiller.getInstance().getPreferences().getString(
                                            "KitchenServer__MessageBrokerPort",
                                            "8100"),
                                    "PCGMB",
                                    "Bonownik" + TAppAndroBiller.getInstance().getDeviceId());

                            // The bridge is listed before connect, so a bridge whose connect
                            // throws is still disconnected later by stopConnections.
                            connections.add(connection);
                            ipAddresses.add(kitchenInstance.getIpAddress());
                            connection.connect();
                        }
                    } else {
                        logger.log(Level.INFO, "kitchenInstance = null");
                    }
                }
            } else {

                String logInfo = "Nie uruchamiam MB ze wzgledu na:";
                if (!TAppAndroBiller.getInstance().getPreferences().getBoolean(
                        "pl.com.galnolix.android.androbiller.kitchenActive", false))

                    logInfo += " kitchenActive = false ";

                // Only the first missing piece among the printer, the kitchen collection and its
                // size is reported.
                if (TAppAndroBiller.getInstance().getKitchenPrinter() == null)
                    logInfo += " KitchenConnection = null ";

                else if (TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens() == null)
                    logInfo += " KitchenConnection.getKitchens = null ";

                else if (TAppAndroBiller.getInstance().getKitchenPrinter().getKitchens().size() == 0)
                    logInfo += " KitchenConnection.getKitchens pusty ";

                logger.log(Level.WARNING, logInfo);
            }
        } catch (Exception ex) {
            // A failure stops the loop, but bridges already created stay in the list.
            ex.printStackTrace();
            logger.log(Level.WARNING, "Blad podczas tworzenia MB!");
            logger.log(Level.WARNING, ex.getMessage());
            BaseApplication.getLogger().log(Level.WARNING, ex.getMessage());

        }
    }

    private void stopConnections() {
        try {
            // *********************************************
            // Rozlaczenie MB
            // *********************************************

            if (connections.isEmpty()) {
            } else {
                // Each bridge is unsubscribed and disconnected in its own try, so one failure does
                // not stop the others.
                for (MqttBridge connection : connections) {
                    try {
                        connection.unsubscribeDefault();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (BaseApplication.getLogger() != null)
                            BaseApplication.getLogger().log(Level.WARNING, e.getMessage());
                    }
                }

                // Waits one second after disconnecting, but only when there were bridges.
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (BaseApplication.getLogger() != null)
                BaseApplication.getLogger().log(Level.WARNING, ex.getMessage());
        }

        // Placed outside the try, so the list is emptied even after an error.
        connections.clear();
    }

    /**
     * Unlike stopConnections, pausing keeps the bridges in the list and connected.
     */
    public void pauseConnections() {
        try {
            // *********************************************
            // Wstrzymanie polaczen MB
            // *********************************************

            if (connections.isEmpty()) {
            } else {
                for (MqttBridge connection : connections) {
                    connection.pause();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (BaseApplication.getLogger() != null)
                BaseApplication.getLogger().log(Level.WARNING, ex.getMessage());
        }
    }

    /**
     * Reads the syncTask field on every cycle, so a scheduler replaced by onStartCommand takes
     * effect on the next cycle; a null scheduler at start ends the thread at once.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            logger.log(Level.INFO, " == Start Service == ");
            try {
                if (syncTask != null) {
                    while (TAppAndroBiller.getInstance().isServiceRunning()) {
                        boolean bContinue = false;

                        // Zawieszenie w oczekiwaniu


                        for (int i = 0; i < 40; i++) {   // 40*25 = 1000ms
                            Thread.sleep(25);
                            // A paused application breaks out at the next 25 ms step and the wait
                            // restarts without a sync.
                            if (TAppAndroBiller.getInstance().isPaused()) {
                                bContinue = true;
                                break;
                            }

                        }

                        if (bContinue) {
                            continue;
                        }

                        // Uruchomienie synchronizacji

                        syncTask.runSyncCycle();
                    }
                }
            } catch (Throwable e) {
                logger.logError(Level.SEVERE, e.getMessage(), e);
            } finally {
                logger.log(Level.INFO, " == Stop Service == ");
            }
        }
    };

    private NotificationManager notificationManager;
    /**
     * Written by onStartCommand on the main thread and read by the sync thread, hence volatile.
     */
    private volatile SyncScheduler syncTask;
    private Thread syncThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, BaseActivity.class);
        // FLAG_IMMUTABLE gives the mutability flag that recent Android versions require; tapping
        // the notification opens BaseActivity.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE);

        // Uses the same channel id "AppsRunning" as RunningNotifications, so both post to one
        // channel.
        NotificationChannel runningChannel = new NotificationChannel("AppsRunning",
                BaseApplication.getAppContext().getResources().getString(R.string.visible_app_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(runningChannel);

        NotificationCompat.Builder notificationBuilder = RunningNotifications.createRunningBuilder(
                BaseApplication.getAppContext(),
                BaseApplication.getAppContext().getResources().getString(
                        R.string.running_notification_title),
                BaseApplication.getAppContext().getResources().getString(
                        R.string.running_notification_text))
                .setContentIntent(pendingIntent);

        // A started foreground service must call startForeground with a notification soon after it
        // starts; onDestroy cancels this same id 5345.
        startForeground(5345, notificationBuilder.build());


        // onCreate runs before the first onStartCommand, so the bridges are opened before the sync
        // thread starts.
        startConnections();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same extras and defaults as BackgroundSyncService; with START_NOT_STICKY the system does
        // not recreate the service with a null intent after killing it.
        boolean syncListActive = intent.getBooleanExtra("cfgSyncList_Active", false);
        boolean syncKitchenActive = intent.getBooleanExtra("cfgKitchen_Active", false);

        int syncReceiptPeriod = intent.getIntExtra("cfgSyncReceipt_PeriodSec", 15);
        int syncListPeriod = intent.getIntExtra("cfgSyncList_PeriodSec", 60);
        int syncKitchenPeriod = intent.getIntExtra("cfgKitchen_PeroidSec", 30);

        syncTask = new SyncScheduler(
                syncListActive,
                syncKitchenActive,
                syncReceiptPeriod,
                syncListPeriod,
                syncKitchenPeriod,
                logger
        );


        // Every start command replaces syncTask; a thread starts only when none is alive, and the
        // running loop reads the newest syncTask.
        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new Thread(syncRunnable);
            syncThread.start();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disconnects and clears all bridges, then removes the foreground notification by its id.
        stopConnections();

        notificationManager.cancel(5345);

    }
}
