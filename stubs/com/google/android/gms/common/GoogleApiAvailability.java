/*
 * Stand-in for Google Play services (a host program this machine lacks): the availability check.
 * The location services it vouches for are the stand-ins in com.google.android.gms.location, which
 * run in this process, so they are always available. The rest is the served
 * GoogleApiAvailabilityLight (play-services-basement).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
