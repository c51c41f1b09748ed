/*
 * Stand-in for Google Play services (a host program this machine lacks): a geofence transition as
 * LocationEngine sends it (the transition, the ids of the fences, the fix that triggered it).
 * The stand-in sends no error events.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String GEOFENCES = "com.google.android.location.intent.extra.geofence_list";
    private static final String LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    static Intent toIntent(int transition, ArrayList<String> requestIds, Location location) {
        return new Intent().putExtra(TRANSITION, transition).putStringArrayListExtra(GEOFENCES, requestIds)
                .putExtra(LOCATION, location);
    }

    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(LOCATION);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(GEOFENCES);
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
