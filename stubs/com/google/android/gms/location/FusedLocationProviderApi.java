/*
 * Stand-in for Google Play services (a host program this machine lacks): the older fused location
 * API used through a GoogleApiClient, backed by LocationEngine.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** The listener gets every fix on the main thread until the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationEngine engine = LocationEngine.of(client.getContext());
        engine.add(listener, Looper.getMainLooper(), request);
        client.whenDisconnected(() -> engine.remove(listener));
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationEngine.of(client.getContext()).lastLocation();
    }
}
