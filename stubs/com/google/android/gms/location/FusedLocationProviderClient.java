/*
 * Stand-in for Google Play services (a host program this machine lacks): the fused location
 * provider client, backed by LocationEngine. Every fix is delivered; a request's intervals and
 * displacement are not applied, its expiration is.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationEngine engine;

    FusedLocationProviderClient(LocationEngine engine) {
        this.engine = engine;
    }

    /** Each fix is sent through the PendingIntent with a LocationResult (LocationResult.extractResult). */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        engine.add(intent);
        return Tasks.forResult(null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        engine.add(callback, looper, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        engine.remove(intent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        engine.remove(callback);
        return Tasks.forResult(null);
    }

    /** The newest fix known, or null. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(engine.lastLocation());
    }
}
