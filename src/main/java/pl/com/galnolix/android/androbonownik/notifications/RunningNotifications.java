/*
 * Posts, updates and removes one ongoing status notification with the fixed tag "Running" and id
 * 0, so each post replaces the previous one. showRunning and updateRunning choose the title and
 * text from string resources and pass them to postRunning. postRunning makes sure the channel
 * exists, then posts a notification built by createRunningBuilder. cancelRunning removes the
 * notification by the same tag and id.
 */
package pl.com.galnolix.android.androbonownik.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import pl.com.galnolix.android.androbonownik.R;

public class RunningNotifications {
    /**
     * When createAppName is false, the title is the create title and the text is the regular title
     * followed by a period.
     */
    public static void showRunning(final Context context, boolean createAppName) {
        Resources resources = context.getResources();
        final String title = createAppName ? resources.getString(R.string.running_notification_title) :
                resources.getString(R.string.running_notification_create_title);
        final String text = createAppName ? resources.getString(R.string.running_notification_text) :
                resources.getString(R.string.running_notification_title) + ".";
        postRunning(context, title, text);
    }

    public static void updateRunning(Context context, boolean paused) {
        // Paused shows the paused text; not paused restores the standard title and text.
        if (paused) {
            final String title = context.getResources().getString(R.string.running_notification_title);
            final String text = context.getResources().getString(R.string.running_notification_paused_text);
            postRunning(context, title, text);
        } else
            showRunning(context, true);
    }

    private static void postRunning(Context context, String title, String text) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8; creating an existing channel id again does not make
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AppsRunning_Channel_Id,
                    context.getResources()
                            .getString(R.string.visible_app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = createRunningBuilder(
                context,
                title,
                text
        );

        Notification notification = notificationBuilder.build();
        notificationManager.notify(
                Notification_Tag_Running,
                Notification_Id_Running,
                notification);
    }

    /**
     * The foreground sync service also uses this builder. Ongoing with auto-cancel off keeps the
     * notification until code cancels it, and only-alert-once stops later updates from alerting
     * again.
     */
    public static NotificationCompat.Builder createRunningBuilder(Context context, String title, String text) {
        return new NotificationCompat.Builder(context, AppsRunning_Channel_Id)
                .setDefaults(2)
                .setSmallIcon(R.drawable.ic_stat_running)
                .setPriority(-1)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text);
    }

    public static void cancelRunning(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(
                Notification_Tag_Running,
                Notification_Id_Running);
    }

    /**
     * Tag and id together identify the notification, so postRunning and cancelRunning must use the
     * same pair.
     */
    private static final int Notification_Id_Running = 0;

    private static final String Notification_Tag_Running = "Running";

    private static final String AppsRunning_Channel_Id = "AppsRunning";
}
