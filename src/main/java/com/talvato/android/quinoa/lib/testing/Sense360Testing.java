package com.talvato.android.quinoa.lib.testing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderGcmService;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

/**
 * Hooks for the host app's test screen.
 */
public final class Sense360Testing {

    static final String TEST_SURVEY_URL = "https://survey.example/test";

    private Sense360Testing() { }

    /**
     * With a successful start (startResult from Sense360.start), uploads the recorded notification
     * events now, marked as a verification; the activity shows what is done.
     */
    public static void verifyDataCollection(Activity activity, int startResult) {
        if (startResult != SdkStartResultCodes.RESULT_SUCCESS) {
            Toast.makeText(activity, "Sense360 is not running (start result " + startResult + ")", Toast.LENGTH_LONG).show();
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("data_collection_verification_extra", true);
        new ScheduledServiceManager(new QuinoaContext(activity), new TimeHelper()).runNow(
                NotificationEventUploaderGcmService.class, NotificationEventUploaderGcmService.TAG, extras);
        Toast.makeText(activity, "Sense360 is running: uploading its data now", Toast.LENGTH_LONG).show();
    }

    /**
     * Stores a test survey notification and runs the notification check now, which shows it as it
     * shows any other.
     */
    public static void triggerSurveyNotification(Application application) {
        QuinoaContext quinoaContext = new QuinoaContext(application);
        new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()).saveNotification(
                new QuinoaNotification("test-" + System.currentTimeMillis(), "Survey",
                        "Test survey", "Tell us about your visit", TEST_SURVEY_URL, "sense360"));
        new ScheduledServiceManager(quinoaContext, new TimeHelper()).runNow(
                NotificationAvailabilityCheckerGcmService.class, NotificationAvailabilityCheckerGcmService.TAG, null);
    }
}
