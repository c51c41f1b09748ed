/*
 * Stand-in for Google Play services (a host program this machine lacks): the entry to its location
 * APIs, all backed by LocationEngine in this process.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    /** what GoogleApiClient.Builder.addApi names */
    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(LocationEngine.of(context));
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(LocationEngine.of(context));
    }
}
