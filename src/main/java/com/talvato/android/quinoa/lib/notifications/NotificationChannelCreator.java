package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Registers a notification channel on Android 8.0 and later, once.
 */
public class NotificationChannelCreator {

    private final NotificationManager notificationManager;

    public NotificationChannelCreator(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void createChannelIfNotCreatedAndOnAtLeastOreo(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }
}
