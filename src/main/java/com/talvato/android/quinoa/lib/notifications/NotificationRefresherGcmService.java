/*
 * Builds a NotificationRefresherTask and runs its doJob once per scheduled run, re-posting the
 * stored notification when the refresher allows it. The wiring mirrors the availability checker
 * service: one QuinoaContext, TimeHelper, validator and system NotificationManager are shared.
 * Unlike that service, no ScheduledServiceManager is built, and the QuinoaContext goes only to the
 * collaborators, not to the task itself. Setup and teardown are empty, and runTask reports 0
 * whatever doJob did.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;

import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Service that periodically checks for notifications that can be shown to the user.
 */
public class NotificationRefresherGcmService extends BaseGcmTaskService {

    public static final String TAG = NotificationRefresherGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext context) { }

    @Override
    public int runTask(TaskParams taskParams) {
        NotificationRefresherTask notificationRefresherTask = getNotificationRefresherTask();
        notificationRefresherTask.doJob();
        return 0;
    }

    @Override
    public void destroyTask() { }

    /**
     * The same validator goes to QuinoaNotificationManager and to the task, so loading and the
     * show-check share one object.
     */
    NotificationRefresherTask getNotificationRefresherTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        SdkManager sdkManager = new SdkManager(quinoaContext);
        QuinoaNotificationValidator validator = new QuinoaNotificationValidator();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, validator);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
        // The task asks this controller whether refreshes are used up and increments its count
        // after each re-post; the availability checker restarts the same count after a first send.
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        QuinoaNotificationEventsManager quinoaNotificationEventsManager = new QuinoaNotificationEventsManager(quinoaContext);
        return new NotificationRefresherTask(timeHelper,
                sdkManager, quinoaNotificationManager, ConfigProvider.INSTANCE,
                validator, notificationSender, notificationRefresherController, quinoaNotificationEventsManager);
    }
}
