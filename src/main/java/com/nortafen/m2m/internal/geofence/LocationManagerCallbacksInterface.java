package com.nortafen.m2m.internal.geofence;

import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;

import java.util.List;

/**
 * Listener contract for location events. LocationManagerCallbacks calls these from its static
 * notify methods and logs any exception they throw.
 */
public interface LocationManagerCallbacksInterface {
    /** Receives callback with only latest location */
    void onLocationChanged (UserLocation inLocation);
    /** Receives callback with the closest store location */
    void onGeofenceEvent (UserLocation inLocation, StoreLocation closestStoreLocation, GeofencingEvent geofencingEvent);
    /** Receives callback with list of store locations */
    void onStoreLocationsUpdated (UserLocation inLocation, List<StoreLocation> locations);
    /** Receives callbacks with inside state and nearest store location */
    void onRegionChanged (boolean inside, List<StoreLocation> outsideRegions, StoreLocation closestStoreLocation);
}
