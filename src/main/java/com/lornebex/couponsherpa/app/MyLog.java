package com.lornebex.couponsherpa.app;

import android.util.Log;

/**
 * The older versions' log: one message, under the app's tag. Written from its callers
 * (feedback.SubmitFragment, app.Util).
 */
public class MyLog {
    private static final String TAG = "Coupon Sherpa";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
