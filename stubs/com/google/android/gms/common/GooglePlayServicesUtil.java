/*
 * Stand-in for Google Play services (a host program this machine lacks): the older static
 * availability helpers, answering as GoogleApiAvailability does; the rest is the served
 * GooglePlayServicesUtilLight (play-services-basement).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /** A dialog that names the error; there is no Play services app to install or update here. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }
}
