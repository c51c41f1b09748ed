package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.Tracer;

/**
 * Handles a failed request to the SDK's server: it is traced, and what was to be sent stays stored
 * for the next run.
 */
public class HttpExceptionHandler {

    private static final Tracer TRACER = new Tracer("HttpExceptionHandler");

    public void handleException(Exception exception) {
        TRACER.traceError(exception);
    }
}
