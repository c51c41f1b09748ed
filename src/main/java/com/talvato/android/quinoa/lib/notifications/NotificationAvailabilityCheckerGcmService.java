/*
 * Builds the full set of collaborators a NotificationAvailabilityCheckerTask needs, then runs that
 * task once each time the scheduler fires this service. runTask hands all the work to the task's
 * doJob. initializeTask and destroyTask do nothing, so every run starts from freshly built
 * collaborators. One QuinoaContext, one TimeHelper and one validator are shared among the objects
 * that need them, and ConfigProvider.INSTANCE is passed wherever configuration is read.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;

import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * Service that periodically checks for notifications that can be shown to the user.
 */
public class NotificationAvailabilityCheckerGcmService extends BaseGcmTaskService {

    /**
     * Simple class name; the checker task uses it as the key under which it saves this service's
     * last execution time.
     */
    public static final String TAG = NotificationAvailabilityCheckerGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext context) { }

    @Override
    public int runTask(TaskParams taskParams) {
        NotificationAvailabilityCheckerTask notificationChecker = getNotificationAvailabilityCheckerTask();
        notificationChecker.doJob();
        // Returns 0, GcmNetworkManager's success code, whatever doJob decided, so a skipped run is
        // not reported as needing a reschedule.
        return 0;
    }

    @Override
    public void destroyTask() { }

    /**
     * The one validator is given both to QuinoaNotificationManager and to the task, so loading and
     * the show-check use the same object. The system NotificationManager is shared by the channel
     * creator and the sender.
     */
    NotificationAvailabilityCheckerTask getNotificationAvailabilityCheckerTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        QuinoaNotificationValidator validator = new QuinoaNotificationValidator();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(quinoaContext, validator);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE,
                notificationManager, notificationPrefsManager, notificationChannelCreator);
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        QuinoaNotificationEventsManager quinoaNotificationEventsManager = new QuinoaNotificationEventsManager(quinoaContext);
        return new NotificationAvailabilityCheckerTask(quinoaContext, timeHelper, scheduledServiceManager,
                sdkManager, quinoaNotificationManager, ConfigProvider.INSTANCE,
                validator, notificationSender, notificationRefresherController, quinoaNotificationEventsManager);
    }
}
