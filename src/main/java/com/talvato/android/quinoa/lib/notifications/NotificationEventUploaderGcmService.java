/*
 * Uploads stored notification events each time the scheduler fires, by building a
 * NotificationEventUploaderTask and calling uploadNotificationEvents once. A boolean extra on the
 * task parameters tells the uploader whether the run came from the data-collection verification
 * path. Setup and teardown do nothing.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Service that periodically uploads all the notification events that the user has been interacting with.
 */
public class NotificationEventUploaderGcmService extends BaseGcmTaskService {

    public static final String TAG = NotificationEventUploaderGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext quinoaContext) { }

    @Override
    public int runTask(TaskParams taskParams) {
        final Bundle extras = taskParams.getExtras();

        // A null extras bundle or a missing key both give false, so ordinary scheduled runs count
        // as not coming from the verification path.
        final boolean isFromVerificationPath = extras != null
                && extras.getBoolean("data_collection_verification_extra", false);
        NotificationEventUploaderTask notificationEventUploaderTask = getNotificationEventUploaderTask();
        notificationEventUploaderTask.uploadNotificationEvents(isFromVerificationPath);
        // 0 is returned whatever the upload did.
        return 0;
    }

    @Override
    public void destroyTask() { }

    /**
     * The HTTP client is built with the current user id from UserDataManager, and the same
     * UserDataManager instance is also passed to the task.
     */
    NotificationEventUploaderTask getNotificationEventUploaderTask() {
        UserDataManager userDataManager = new UserDataManager(getQuinoaContext());
        return new NotificationEventUploaderTask(getQuinoaContext(), userDataManager,
                new QuinoaNotificationEventsManager(getQuinoaContext()), new HttpExceptionHandler(),
                NotificationEventUploaderTask.getOkHttpClient(getQuinoaContext(), userDataManager.getUserId()));
    }
}
