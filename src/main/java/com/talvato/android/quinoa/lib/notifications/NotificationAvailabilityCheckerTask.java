/*
 * Decides, for one scheduled run, whether the stored survey notification is posted, and records
 * the outcome. doJob loads the notification and then checks, in order, the validator, the SDK's
 * survey-notification switch, the system notification setting and a configured restricted-hour
 * window, stopping at the first check that fails. Each failing check except the restricted window
 * saves an event with its own action id and stamps the last execution time under the checker
 * service's TAG. A successful send also restarts the refresh counter and broadcasts a
 * NOTIFICATION_SENT intent. Events are timestamped with TimeHelper's current time and stored
 * through the events manager.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

import java.util.Calendar;

/**
 * Class responsible for checking if a notification is available. If so, the notification is sent out,
 * alerting the user to a survey opportunity. If the notification is not valid to be shown, then,
 * current event is recorded.
 */
@SuppressWarnings("PMD.ExcessiveImports")
class NotificationAvailabilityCheckerTask {

    private static final Tracer TRACER = new Tracer(NotificationAvailabilityCheckerTask.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;
    private final ScheduledServiceManager scheduledServiceManager;
    private final SdkManager sdkManager;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final ConfigProvider configProvider;
    private final QuinoaNotificationValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final NotificationRefresherController notificationRefresherController;
    private final QuinoaNotificationEventsManager eventsManager;

    NotificationAvailabilityCheckerTask(QuinoaContext quinoaContext, TimeHelper timeHelper,
                                 ScheduledServiceManager scheduledServiceManager, SdkManager sdkManager,
                                 QuinoaNotificationManager quinoaNotificationManager, ConfigProvider configProvider,
                                 QuinoaNotificationValidator quinoaNotificationValidator, NotificationSender notificationSender,
                                 NotificationRefresherController notificationRefresherController, QuinoaNotificationEventsManager eventsManager) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.scheduledServiceManager = scheduledServiceManager;
        this.sdkManager = sdkManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = eventsManager;
    }

    /**
     * Reads an hour setting from the NOTIFICATION section of the general config, passing -1 as the
     * default value. Both window bounds come from here; how -1 is treated is up to
     * TimeHelper.isWithinRestrictedTimeWindow.
     */
    private int getRestrictedTimeHour(ConfigProvider configProvider, String configKey) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                configKey, Integer.valueOf(-1)).intValue();
    }

    /**
     * When package info is available, the intent is limited to the host app's package, so only
     * that app's receivers get it. With null package info the broadcast goes out with no package
     * restriction.
     */
    private void notifyClients(Intent intent) {
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            intent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(intent);
    }

    /**
     * Builds an event from the notification id (null when nothing was loaded), the action id and
     * the current time in milliseconds, then gives it to the events manager to store.
     */
    private void saveEvent(String id, int actionId) {
        QuinoaNotificationEvent eventReceived = new QuinoaNotificationEvent(id, actionId, timeHelper.getCurrentTimeInMills());
        eventsManager.saveNotificationEvent(eventReceived);
    }

    /**
     * Package-private and overridable; asks NotificationManagerCompat whether the user has
     * notifications turned on for this app.
     */
    boolean areNotificationsEnabled(QuinoaContext context) {
        return context.getNotificationManagerCompat().areNotificationsEnabled();
    }

    void doJob() {
        // The loaded notification may be null; only the first branch can see that case, and it
        // passes a null id instead of dereferencing it.
        QuinoaNotification quinoaNotification = quinoaNotificationManager.loadNotification();
        if (!quinoaNotificationValidator.isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
            saveEvent(quinoaNotification == null ? null : quinoaNotification.getId(), QuinoaNotificationEventType.INVALID_NOTIFICATION.getActionId());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);
        } else if (!sdkManager.canShowSurveyNotifications()) {
            TRACER.trace("Showing survey notifications is disabled. Skipping execution...");
            saveEvent(quinoaNotification.getId(), QuinoaNotificationEventType.USER_OPTED_OUT.getActionId());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);
        } else {
            if (areNotificationsEnabled(quinoaContext)) {
                // Current date and time in the default time zone, checked against the configured
                // start and end hours.
                Calendar calendar = Calendar.getInstance();
                int startTime = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
                int endTime = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");
                // Inside the window nothing is recorded and the last execution time is not
                // updated, unlike every other outcome, so the next run finds the same state.
                if (timeHelper.isWithinRestrictedTimeWindow(calendar, startTime, endTime)) {
                    TRACER.trace("Not showing notification since inside of restricted time window");
                } else {
                    TRACER.trace("Sending notification");
                    // Post the notification first, then restart the refresh counter so
                    // NotificationRefresherTask counts re-posts of this new send from a fresh
                    // start.
                    notificationSender.send(quinoaNotification);
                    notificationRefresherController.restartRefreshCounter();
                    // Host app receivers are told of the send only after notify has been called.
                    notifyClients(new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));
                    saveEvent(quinoaNotification.getId(), QuinoaNotificationEventType.ACTION_SENT.getActionId());
                    scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);
                }
            } else {
                TRACER.trace("Permission denied on notifications. Skipping execution...");
                // A user who blocked the app's notifications is recorded as PERMISSION_DENIED, and
                // the run still counts as executed.
                saveEvent(quinoaNotification.getId(), QuinoaNotificationEventType.PERMISSION_DENIED.getActionId());
                scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityCheckerGcmService.TAG);
            }
        }
    }
}
