/*
 * Stand-in for Google Play services (a host program this machine lacks): adds and removes geofences
 * in LocationEngine, which sends their transitions through the given PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {
    private final LocationEngine engine;

    GeofencingClient(LocationEngine engine) {
        this.engine = engine;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        engine.addFences(request, intent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        engine.removeFences(intent);
        return Tasks.forResult(null);
    }
}
