/*
 * Stand-in for Google Play services (a host program this machine lacks): the answer of a call made
 * through a GoogleApiClient. The answer is known when the call returns (the stand-in services run
 * in this process); the callback gets it on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
