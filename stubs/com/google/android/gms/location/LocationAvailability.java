/*
 * Stand-in for Google Play services (a host program this machine lacks): whether fixes are
 * available, as the extra of a location update intent. LocationEngine sends only results, so
 * intents carry no availability.
 */
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationAvailability {
    private static final String EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent) ? new LocationAvailability(intent.getBooleanExtra(EXTRA, false)) : null;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
