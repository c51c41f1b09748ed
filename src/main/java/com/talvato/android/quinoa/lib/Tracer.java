package com.talvato.android.quinoa.lib;

import android.util.Log;

/**
 * Logs the SDK's steps under one tag. Traces are written only in debug mode (the debug argument of
 * Sense360.start); errors always are.
 */
public class Tracer {

    private static volatile boolean debug;

    private final String tag;

    public Tracer(String tag) {
        this.tag = tag;
    }

    static void setDebug(boolean debug) {
        Tracer.debug = debug;
    }

    public void trace(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public void traceError(Exception exception) {
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }
}
