package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Helper class for showing notifications
 */
public final class NotificationHelper {

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private NotificationHelper() { }

    /**
     *
     * @param id - integer to use as a notification id, must be unique for your app, overwrites
     *               older notifications
     * @param title - title string for the notification
     * @param text - text string for the notification
     * @param indeterminate - boolean indicating if progress bar should be indeterminate or not
     * @param pendingIntent - pendingIntent to use upon click, leave null for no action
     *
     * Can show a simple notification with specified progress bar visibility, title and text
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(QuinoaContext quinoaContext, int id, String title, String text,
                                        boolean indeterminate, PendingIntent pendingIntent, String channelId) {
        NotificationCompat.Builder notificationBuilder = quinoaContext.createNotificationBuilder();
        notificationBuilder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText((CharSequence) text);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        // The three-argument call is made only for indeterminate progress; otherwise no progress
        // arguments are set.
        if (indeterminate) {
            notificationBuilder.setProgress(0, 0, true);
        }

        // With a null pendingIntent no click action is set.
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        notificationBuilder.setPriority(1);
        // channelId is passed through unchecked. On Android 8.0 and later the channel must already
        // be registered, or the system does not show the notification.
        notificationBuilder.setChannelId(channelId);
        NotificationManager notifyMgr =
                (NotificationManager) quinoaContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification instead of adding
        // a second one.
        notifyMgr.notify(id, notificationBuilder.build());
    }

    /**
     *
     * @param id - integer to use as a notification id, must be unique for your app, overwrites
     *               older notifications
     * @param title - title string for the notification
     * @param text - text string for the notification
     * @param indeterminate - boolean indicating if progress bar should be indeterminate or not
     *
     * Can show a simple notification with specified progress bar visibility, title and text. Leaves
     * the pending intent as null, i.e. no action on click
     */
    public static void showNotification(QuinoaContext quinoaContext, int id, String title, String text,
                                        boolean indeterminate, String channelId) {
        showNotification(quinoaContext, id, title, text, indeterminate, null, channelId);
    }
}
