/*
 * Stand-in for Google Play services (a host program this machine lacks): the callback of
 * FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
