package com.talvato.android.quinoa.lib.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkStartResultCodes;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.QuinoaEvents;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class QuinoaJobsTest {
    private Application app;
    private NotificationManager notifications;
    private QuinoaEvents endpoint;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        endpoint = new QuinoaEvents();
        System.setProperty("quinoa.notification.eventsUploadUrl", endpoint.url());
    }

    @After
    public void tearDown() {
        endpoint.stop();
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("quinoa.")).forEach(System::clearProperty);
    }

    /** Idles the main looper for the given time, as the network manager's clock runs. */
    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the next start of the service that the network manager made, as the platform does. */
    private void runNext(Class<? extends Service> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        assertNotNull(service.getSimpleName() + " not started", intent);
        Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        Looping.until(() -> shadowOf(started).isStoppedBySelf());
    }

    private List<Integer> recordedActions() {
        List<Integer> actions = new ArrayList<>();
        for (QuinoaNotificationEvent event : new QuinoaNotificationEventsManager(new QuinoaContext(app)).getNotificationEvents()) {
            actions.add(event.getActionId());
        }
        return actions;
    }

    /** Starts the SDK as the app does and shows the test survey notification through the check. */
    private Notification startAndTrigger() {
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
        Sense360Testing.triggerSurveyNotification(app);
        idleFor(Duration.ZERO);
        runNext(NotificationAvailabilityCheckerGcmService.class);
        return shadowOf(notifications).getNotification(NotificationSender.NOTIFICATION_ID);
    }

    @Test
    public void startGivesItsChecksResultAndSchedulesTheCheck() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SdkStartResultCodes.RESULT_LOCATION_PERMISSION_DENIED, Sense360.start(app, false));
        idleFor(Duration.ofHours(1));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SdkStartResultCodes.RESULT_SUCCESS, Sense360.start(app, false));
        idleFor(Duration.ofMinutes(15));
        runNext(NotificationAvailabilityCheckerGcmService.class);
        assertEquals(List.of(QuinoaNotificationEventType.INVALID_NOTIFICATION.getActionId()), recordedActions());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void checkShowsTheSurveyNotification() {
        Notification notification = startAndTrigger();
        assertNotNull(notification);
        assertEquals("Test survey", shadowOf(notification).getContentTitle().toString());
        assertEquals(NotificationSender.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals(List.of(QuinoaNotificationEventType.ACTION_SENT.getActionId()), recordedActions());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT".equals(i.getAction())));
    }

    @Test
    public void refresherResendsUntilItsRefreshesAreUsedUp() {
        System.setProperty("quinoa.notification.maxRefreshes", "1");
        startAndTrigger();
        notifications.cancelAll();
        idleFor(Duration.ofHours(1));
        runNext(NotificationRefresherGcmService.class);
        assertNotNull(shadowOf(notifications).getNotification(NotificationSender.NOTIFICATION_ID));

        notifications.cancelAll();
        idleFor(Duration.ofHours(1));
        runNext(NotificationRefresherGcmService.class);
        assertNull(shadowOf(notifications).getNotification(NotificationSender.NOTIFICATION_ID));
        assertEquals(1, recordedActions().stream().filter(a -> a == QuinoaNotificationEventType.ACTION_REFRESHED.getActionId()).count());
    }

    @Test
    public void clickHandsTheSurveyOnAndCancelIsRecorded() throws Exception {
        Notification notification = startAndTrigger();
        notification.contentIntent.send();
        idleFor(Duration.ZERO);
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals("https://survey.example/test", survey.getDataString());
        notification.deleteIntent.send();
        idleFor(Duration.ZERO);
        assertTrue(recordedActions().containsAll(List.of(QuinoaNotificationEventType.ACTION_CLICKED.getActionId(),
                QuinoaNotificationEventType.ACTION_CANCELLED.getActionId())));
        // answered: the refresher does not bring it back
        notifications.cancelAll();
        idleFor(Duration.ofHours(1));
        runNext(NotificationRefresherGcmService.class);
        assertNull(shadowOf(notifications).getNotification(NotificationSender.NOTIFICATION_ID));
    }

    @Test
    public void uploaderSendsTheEventsAndClearsThem() {
        startAndTrigger();
        idleFor(Duration.ofHours(6));
        runNext(NotificationEventUploaderGcmService.class);
        assertEquals(1, endpoint.uploads.size());
        QuinoaEvents.Upload upload = endpoint.uploads.get(0);
        assertNotNull(upload.userId);
        assertFalse(upload.body.get("verification").getAsBoolean());
        assertEquals(QuinoaNotificationEventType.ACTION_SENT.getActionId(),
                upload.body.getAsJsonArray("events").get(0).getAsJsonObject().get("action_id").getAsInt());
        assertTrue(recordedActions().isEmpty());
    }

    @Test
    public void uploadFailureKeepsTheEvents() {
        startAndTrigger();
        endpoint.stop();
        idleFor(Duration.ofHours(6));
        runNext(NotificationEventUploaderGcmService.class);
        assertEquals(List.of(QuinoaNotificationEventType.ACTION_SENT.getActionId()), recordedActions());
    }

    @Test
    public void verifyDataCollectionUploadsOnlyWhenStarted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sense360Testing.verifyDataCollection(activity, -1);
        idleFor(Duration.ZERO);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not running"));
        assertNull(shadowOf(app).getNextStartedService());

        Sense360Testing.verifyDataCollection(activity, Sense360.start(app, false));
        idleFor(Duration.ZERO);
        runNext(NotificationEventUploaderGcmService.class);
        assertEquals(1, endpoint.uploads.size());
        assertTrue(endpoint.uploads.get(0).body.get("verification").getAsBoolean());
    }

    @Test
    public void notificationsDisabledShowNothing() {
        shadowOf(notifications).setNotificationsEnabled(false);
        assertNull(startAndTrigger());
        assertEquals(List.of(QuinoaNotificationEventType.PERMISSION_DENIED.getActionId()), recordedActions());
    }

    @Test
    public void nothingIsShownInRestrictedHoursThatRunAcrossMidnight() {
        // from this hour (or 23:00) to 01:00 (or two hours on): the device's hour is inside
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        System.setProperty("quinoa.notification.restrictedStartTimeHour", String.valueOf(hour >= 2 ? hour : 23));
        System.setProperty("quinoa.notification.restrictedEndTimeHour", String.valueOf(hour >= 2 ? 1 : hour + 2));
        assertNull(startAndTrigger());
        assertTrue(recordedActions().isEmpty());
    }
}
