/*
 * Stand-in for Google Play services (a host program this machine lacks): the fixes of one location
 * update, also as the extra of the intent a PendingIntent registration receives.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    private static final String EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = hasResult(intent) ? intent.getParcelableArrayListExtra(EXTRA) : null;
        return locations == null ? null : new LocationResult(locations);
    }

    Intent toIntent() {
        return new Intent().putParcelableArrayListExtra(EXTRA, new ArrayList<>(locations));
    }

    /** The newest fix, or null. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
