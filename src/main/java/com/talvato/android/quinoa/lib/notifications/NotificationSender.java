/*
 * Builds and posts the survey notification under one fixed id, and reports whether the app is
 * showing any notification. On Android O and later, send picks a channel: the app-specified
 * channel from NotificationPrefs when that channel exists, otherwise the SDK default channel,
 * which it asks the channel creator to make. The notification then gets click and delete
 * PendingIntents aimed at the SDK's broadcast receivers, and alert defaults come from the
 * "alertTypeStr" notification config. Because the id is constant, each send replaces the previous
 * survey notification, and clearNotification removes it.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.notifications.external.NotificationPrefs;

public class NotificationSender {

    private static final Tracer TRACER = new Tracer("NotificationSender");
    /**
     * Extra key carrying the notification id; both the click and the delete intent set it.
     */
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    static final String EXTRA_SURVEY_URL = "extra_survey_url";
    static final String EXTRA_REDIRECT_HANDLER = "extra_redirect_handler";
    static final String SENSE360_REDIRECT_HANDLER = "sense360";
    static final String APP_REDIRECT_HANDLER = "app";
    /**
     * Every notification posted by send uses this id, so at most one survey notification from this
     * class is shown at a time.
     */
    static final int NOTIFICATION_ID = 999;
    /**
     * Used when the app names no channel or names one the system does not have; below O it is set
     * on the builder but no channel is created.
     */
    static final String DEFAULT_CHANNEL_ID = "com.talvato.android.quinoa.notification_channel";
    static final String DEFAULT_CHANNEL_NAME = "Survey Opportunities";

    private QuinoaContext quinoaContext;
    private ConfigProvider configProvider;
    private NotificationManager notificationManager;
    private NotificationPrefsManager notificationPrefsManager;
    private NotificationChannelCreator notificationChannelCreator;

    public NotificationSender(QuinoaContext quinoaContext, ConfigProvider configProvider,
                              NotificationManager notificationManager, NotificationPrefsManager notificationPrefsManager,
                              NotificationChannelCreator notificationChannelCreator) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
        this.notificationManager = notificationManager;
        this.notificationPrefsManager = notificationPrefsManager;
        this.notificationChannelCreator = notificationChannelCreator;
    }

    /**
     * Fires CancelNotificationReceiver with the notification id when the user dismisses it.
     * Request code 0 is also used by the click intent, but the two differ by target class, so they
     * do not collide. FLAG_UPDATE_CURRENT replaces the extras of a matching existing
     * PendingIntent, so the newest id is delivered; FLAG_ONE_SHOT lets it fire once;
     * FLAG_IMMUTABLE stops the holder from changing its extras.
     */
    private PendingIntent buildCancelIntent(Context context, QuinoaNotification quinoaNotification) {
        Intent notificationDeletedIntent = new Intent(context, CancelNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId());
        return PendingIntent.getBroadcast(context, 0, notificationDeletedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The click receiver gets the notification id, the survey URL and the redirect handler, with
     * the same flags as the delete intent.
     */
    private PendingIntent buildClickIntent(Context context, QuinoaNotification quinoaNotification) {
        Intent notificationClickedIntent = new Intent(context, ClickNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId())
                .putExtra(EXTRA_SURVEY_URL, quinoaNotification.getUrl())
                .putExtra(EXTRA_REDIRECT_HANDLER, quinoaNotification.getRedirectHandler());
        return PendingIntent.getBroadcast(context, 0, notificationClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification(QuinoaNotification quinoaNotification, String channelId) {
        NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();
        builder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        builder.setTicker(quinoaNotification.getTicker());
        builder.setContentTitle(quinoaNotification.getTitle());
        builder.setContentText((CharSequence) quinoaNotification.getText());
        builder.setAutoCancel(true);
        // Alert defaults come from config, not the fixed Notification.DEFAULT_ALL that
        // NotificationHelper uses.
        builder.setDefaults(getNotificationDefaults());
        // NotificationCompat ignores the channel id below Android O.
        builder.setChannelId(channelId);
        Context context = quinoaContext.getContext();
        builder.setContentIntent(buildClickIntent(context, quinoaNotification));
        // The delete intent fires on swipe or clear; auto-cancel on click removes the notification
        // through the content intent path instead.
        builder.setDeleteIntent(buildCancelIntent(context, quinoaNotification));
        return builder.build();
    }

    public void clearNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Reads "alertTypeStr" from the NOTIFICATION config, with an empty string as the default, and
     * lets NotificationAlertType map the name to Notification defaults flags.
     */
    int getNotificationDefaults() {
        String alertTypeStr = configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                "alertTypeStr", "");
        return NotificationAlertType.fromName(alertTypeStr).getDefaults();
    }

    NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * getActiveNotifications lists only this app's posted notifications. For example, active ids
     * 999 and 888125 give a count of 1 and true, while only 888125 gives 0 and false.
     */
    public boolean isShowingANotification() {
        StatusBarNotification[] statusBarNotifications = getNotificationManager().getActiveNotifications();
        int activeNotificationsCount = 0;
        // Notifications with id 888125 are not counted
        for (StatusBarNotification notification : statusBarNotifications) {
            if (notification.getId() != 888125) {
                activeNotificationsCount++;
            }
        }
        return activeNotificationsCount > 0;
    }

    @SuppressWarnings("deprecation")
    void send(QuinoaNotification quinoaNotification) {
        String channelId = DEFAULT_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationPrefs notificationPrefs = notificationPrefsManager.getNotificationPrefs();
            // INVALID_NOTIFICATION_PREFS stands for "no app preferences set", which leads straight
            // to the default channel.
            if (!NotificationPrefs.INVALID_NOTIFICATION_PREFS.equals(notificationPrefs)) {
                // The app's channel must already be registered with the system; if it is not, the
                // error is traced and the notification falls back to the default channel, which is
                // created here.
                if (getNotificationManager().getNotificationChannel(notificationPrefs.getChannelId()) != null) {
                    channelId = notificationPrefs.getChannelId();
                } else {
                    TRACER.traceError(new Exception("App specified channel does not exist: "+ notificationPrefs.getChannelId()));
                    notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                            DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                }
            } else {
                notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            }

        }
        Notification notification = buildNotification(quinoaNotification, channelId);
        // Posting under NOTIFICATION_ID replaces any survey notification still shown from an
        // earlier send or refresh.
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }
}
