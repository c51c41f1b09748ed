package com.talvato.android.quinoa.lib.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.Task;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationRefresherGcmService;

/**
 * Schedules the SDK's services with the network manager and keeps the time each one last ran.
 */
public class ScheduledServiceManager {

    static final long CHECKER_PERIOD_SECS = 15 * 60L;
    static final long REFRESHER_PERIOD_SECS = 60 * 60L;
    static final long UPLOADER_PERIOD_SECS = 6 * 60 * 60L;
    private static final String PREFS_NAME = "quinoa_jobs";

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;

    public ScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
    }

    public void saveLastExecutionTime(String tag) {
        getPrefs().edit().putLong(tag, timeHelper.getCurrentTimeInMills()).apply();
    }

    /**
     * Schedules the periodic services; ones already scheduled keep their schedule.
     */
    public void schedulePeriodicServices() {
        schedule(GcmNetworkManagerHelper.buildPeriodicTask(NotificationAvailabilityCheckerGcmService.class,
                NotificationAvailabilityCheckerGcmService.TAG, CHECKER_PERIOD_SECS, false, false, null));
        schedule(GcmNetworkManagerHelper.buildPeriodicTask(NotificationRefresherGcmService.class,
                NotificationRefresherGcmService.TAG, REFRESHER_PERIOD_SECS, false, false, null));
        schedule(GcmNetworkManagerHelper.buildPeriodicTask(NotificationEventUploaderGcmService.class,
                NotificationEventUploaderGcmService.TAG, UPLOADER_PERIOD_SECS, false, false, null));
    }

    /**
     * Runs a service once, now, with the given extras.
     */
    public void runNow(Class taskService, String tag, Bundle extras) {
        schedule(GcmNetworkManagerHelper.buildImmediateOneoffTask(taskService, tag, extras));
    }

    private void schedule(Task task) {
        GcmNetworkManager.getInstance(quinoaContext.getContext()).schedule(task);
    }

    private SharedPreferences getPrefs() {
        return quinoaContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
