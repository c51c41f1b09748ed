/*
 * Builds GCM Network Manager one-off and periodic tasks for a given service class, tag and extras.
 * Both kinds of task share the same fixed settings: not persisted, no charging requirement, and a
 * network requirement taken from wifiRequired. One-off tags get a suffix, so they differ from a
 * periodic task built with the same tag.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

final class GcmNetworkManagerHelper
{
    /**
     * Window end, in seconds, at or below which a one-off window is clamped; also the end of the
     * immediate window.
     */
    static final long MIN_FIRST_FIRE_SECS = 5L;
    static final long MIN_WINDOW_START_SECS = 0L;
    static final String ONEOFF_TASK_SUFFIX = ".oneoff";

    private static final boolean PERSISTED = false;
    private static final boolean REQUIRES_CHARGING = false;

    private GcmNetworkManagerHelper() {
    }

    static OneoffTask buildDelayedOneoffTask(Class taskService, String tag,
                                             Bundle extras, long windowStartTimeSeconds, long windowEndTimeSeconds,
                                             boolean replaceCurrent, boolean wifiRequired) {
        return buildOneoffTask(taskService, tag, extras, windowStartTimeSeconds, windowEndTimeSeconds,
                replaceCurrent, wifiRequired);
    }

    /**
     * Passes a 0 to 5 second window, so the clamp in buildOneoffTask fires but leaves the window
     * unchanged.
     */
    static OneoffTask buildImmediateOneoffTask(Class taskService, String tag,
                                               Bundle extras) {
        return buildOneoffTask(
                taskService, tag, extras, MIN_WINDOW_START_SECS, MIN_FIRST_FIRE_SECS, false, false);
    }

    private static OneoffTask buildOneoffTask(Class taskService, String tag,
                                              Bundle extras, long windowStartTimeSeconds, long windowEndTimeSeconds,
                                              boolean replaceCurrent, boolean wifiRequired) {
        long startTimeSeconds  = windowStartTimeSeconds;
        long endTimeSeconds = windowEndTimeSeconds;

        // Windows ending too early are replaced by the minimal immediate window
        if (windowEndTimeSeconds <= MIN_FIRST_FIRE_SECS) {
            startTimeSeconds = MIN_WINDOW_START_SECS;
            endTimeSeconds = MIN_FIRST_FIRE_SECS;
        }

        OneoffTask.Builder builder = new OneoffTask.Builder()
                .setService(taskService)
                .setTag(tag + ONEOFF_TASK_SUFFIX)
                .setPersisted(PERSISTED)
                .setRequiresCharging(REQUIRES_CHARGING)
                .setExecutionWindow(startTimeSeconds, endTimeSeconds)
                .setUpdateCurrent(replaceCurrent)
                .setExtras(extras);

        // wifiRequired true asks for an unmetered network; false accepts any network.
        builder.setRequiredNetwork(!wifiRequired ? Task.NETWORK_STATE_ANY : Task.NETWORK_STATE_UNMETERED);

        return builder.build();
    }

    static PeriodicTask buildPeriodicTask(Class taskService, String tag, long windowEndTimeSeconds,
                                          boolean replaceCurrent, boolean wifiRequired, Bundle extras) {
        // windowEndTimeSeconds becomes the period unchanged, and unlike one-off tasks there is no
        // clamp and no tag suffix.
        PeriodicTask.Builder builder = new PeriodicTask.Builder()
                .setService(taskService)
                .setTag(tag)
                .setPersisted(PERSISTED)
                .setRequiresCharging(REQUIRES_CHARGING)
                .setPeriod(windowEndTimeSeconds)
                .setUpdateCurrent(replaceCurrent)
                .setExtras(extras);

        builder.setRequiredNetwork(!wifiRequired ? Task.NETWORK_STATE_ANY : Task.NETWORK_STATE_UNMETERED);

        return builder.build();
    }
}
