/*
 * Re-posts the stored survey notification when it is still valid, survey notifications are
 * allowed, the current time is outside the configured restricted hours and the refresh controller
 * says refreshes remain. Only a successful re-post changes state: it increments the refresh count
 * and records an ACTION_REFRESHED event. Unlike the availability checker, skipped runs record no
 * event, the system notification setting is not checked, and no execution time is saved. The count
 * it increments is the one the availability checker restarts after each first send.
 */
package com.talvato.android.quinoa.lib.notifications;

import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * Class responsible for checking if a notification can be refreshed. If possible and if the limit of refreshes is not reached then the
 * notification is sent and a notification refresh event is recorded.
 */
@SuppressWarnings("PMD.ExcessiveImports")
class NotificationRefresherTask {

    private static final Tracer TRACER = new Tracer(NotificationRefresherTask.class.getSimpleName());

    private final TimeHelper timeHelper;
    private final SdkManager sdkManager;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final ConfigProvider configProvider;
    private final QuinoaNotificationValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final NotificationRefresherController notificationRefresherController;
    private final QuinoaNotificationEventsManager eventsManager;

    NotificationRefresherTask(TimeHelper timeHelper, SdkManager sdkManager,
                              QuinoaNotificationManager quinoaNotificationManager, ConfigProvider configProvider,
                              QuinoaNotificationValidator quinoaNotificationValidator, NotificationSender notificationSender,
                              NotificationRefresherController notificationRefresherController, QuinoaNotificationEventsManager eventsManager) {
        this.timeHelper = timeHelper;
        this.sdkManager = sdkManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = eventsManager;
    }

    /**
     * Same lookup as the availability checker: an hour value from the NOTIFICATION config with -1
     * passed as the default; TimeHelper decides what -1 means for the window.
     */
    private int getRestrictedTimeHour(ConfigProvider configProvider, String configKey) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                configKey, Integer.valueOf(-1)).intValue();
    }

    /**
     * Stamps the event with the current time in milliseconds and hands it to the events manager.
     */
    private void saveEvent(String id, int actionId) {
        QuinoaNotificationEvent eventReceived = new QuinoaNotificationEvent(id, actionId, timeHelper.getCurrentTimeInMills());
        eventsManager.saveNotificationEvent(eventReceived);
    }

    /**
     * Checks run in order: validity, the SDK switch, the restricted window, then exhausted
     * refreshes. The first check that fails only traces a message, leaving the counter, events and
     * notification as they were.
     */
    void doJob() {
        QuinoaNotification quinoaNotification = quinoaNotificationManager.loadNotification();
        if (!quinoaNotificationValidator.isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
        } else if (sdkManager.canShowSurveyNotifications()) {
            Calendar calendar = Calendar.getInstance();
            int startTime = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
            int endTime = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");
            // Both bounds are read fresh on every run, so config changes take effect at the next
            // scheduled refresh.
            if (timeHelper.isWithinRestrictedTimeWindow(calendar, startTime, endTime)) {
                TRACER.trace("Not refreshing notification because current time is within restricted time window...");
            } else {
                if (notificationRefresherController.exhaustedRefreshes()) {
                    TRACER.trace("Not refreshing notification because exhausted notification refreshes");
                } else {
                    TRACER.trace("Sending notification");
                    // Send comes first; if it throws, the counter is not incremented and no
                    // ACTION_REFRESHED event is saved.
                    notificationSender.send(quinoaNotification);
                    notificationRefresherController.incrementCurrentRefreshes();
                    saveEvent(quinoaNotification.getId(), QuinoaNotificationEventType.ACTION_REFRESHED.getActionId());
                }
            }
        } else {
            TRACER.trace("Refreshing survey notifications is disabled. Skipping execution...");
        }
    }
}
