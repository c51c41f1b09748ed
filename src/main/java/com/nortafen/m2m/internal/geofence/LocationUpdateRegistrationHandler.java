package com.nortafen.m2m.internal.geofence;

/**
 * How LocationManager gets location updates: from the fused provider or from alarms.
 */
public interface LocationUpdateRegistrationHandler {
    /** Stops the updates; completion runs once they are stopped. */
    void stopLocationUpdates(Runnable completion);

    boolean isRegisteredForLocationUpdates();

    void registerForLocationUpdates();

    void unregisterForLocationUpdates();
}
