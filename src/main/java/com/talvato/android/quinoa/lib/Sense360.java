package com.talvato.android.quinoa.lib;

import android.app.Application;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

/**
 * The SDK's entry point for the host app.
 */
public final class Sense360 {

    private static final Tracer TRACER = new Tracer("Sense360");

    private Sense360() { }

    /**
     * Starts the SDK: runs its checks and, when they pass, schedules the notification check, the
     * notification refresher and the event upload. Debug mode writes the SDK's traces to the log.
     *
     * @return one of SdkStartResultCodes; RESULT_SUCCESS (0) when the SDK runs
     */
    public static int start(Application application, boolean debug) {
        Tracer.setDebug(debug);
        QuinoaContext quinoaContext = new QuinoaContext(application);
        int result = new SdkManager(quinoaContext).start();
        if (result == SdkStartResultCodes.RESULT_SUCCESS) {
            new ScheduledServiceManager(quinoaContext, new TimeHelper()).schedulePeriodicServices();
        }
        TRACER.trace("Start result: " + result);
        return result;
    }
}
