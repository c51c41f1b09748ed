/*
 * Keeps a static, process-wide list of LocationManagerCallbacksInterface listeners and fans each
 * location, geofence, store-list and region event out to all of them. Every access holds the
 * list's own monitor, and each notify keeps it for the whole loop, so registration from another
 * thread waits until delivery ends. An exception from one listener is logged and the remaining
 * listeners still run. Its own interface methods are empty, so a subclass can override just the
 * callbacks it needs.
 */
package com.nortafen.m2m.internal.geofence;

import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerCallbacks implements LocationManagerCallbacksInterface {
    private static final String logTag = LocationManagerCallbacks.class.getSimpleName();
    /**
     * Guarded by synchronizing on the list itself. Duplicates are allowed, so a listener added
     * twice is called twice, and removeListener drops only its first occurrence.
     */
    private static List<LocationManagerCallbacksInterface> listeners = new ArrayList<>();

    public static void addListener(final LocationManagerCallbacksInterface listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(final LocationManagerCallbacksInterface listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onLocationChanged(UserLocation inLocation) {
    }

    @Override
    public void onGeofenceEvent(UserLocation inLocation, StoreLocation closestStoreLocation, GeofencingEvent geofencingEvent) {
    }

    @Override
    public void onStoreLocationsUpdated(UserLocation inLocation, List<StoreLocation> locations) {
    }

    @Override
    public void onRegionChanged(boolean inside, List<StoreLocation> outsideRegions, StoreLocation entryLocation) {
    }

    public static void notifyLocationChanged(final UserLocation inLocation) {
        synchronized (listeners) {
            for (LocationManagerCallbacksInterface listener : listeners) {
                try {
                    listener.onLocationChanged(inLocation);
                } catch (Exception e) {
                    Log.warnLogger.info(logTag, "Exception", e);
                }
            }
        }
    }

    public static void notifyGeofenceEvent(UserLocation inLocation, StoreLocation closestStoreLocation, GeofencingEvent geofencingEvent) {
        // One UserLocation is built from inLocation before locking and passed to every listener.
        UserLocation location = new UserLocation(inLocation);
        synchronized (listeners) {
            for (LocationManagerCallbacksInterface listener : listeners) {
                try {
                    listener.onGeofenceEvent(location, closestStoreLocation, geofencingEvent);
                } catch (Exception e) {
                    Log.warnLogger.info(logTag, "Exception", e);
                }
            }
        }
    }

    public static void notifyStoreLocationsUpdated(final UserLocation inLocation, final List<StoreLocation> locations) {
        UserLocation location = new UserLocation(inLocation);
        // Listeners share one shallow snapshot of the list, so later changes to the caller's list
        // are not seen during delivery.
        List<StoreLocation> copy = new ArrayList<>(locations);
        synchronized (listeners) {
            for (LocationManagerCallbacksInterface listener : listeners) {
                try {
                    listener.onStoreLocationsUpdated(location, copy);
                } catch (Exception e) {
                    Log.warnLogger.info(logTag, "Exception", e);
                }
            }
        }
    }

    /**
     * Unlike store updates, outsideRegions and entryLocation are passed to listeners as given.
     */
    public static void notifyRegionChanged(final boolean inside, final List<StoreLocation> outsideRegions, final StoreLocation entryLocation) {
        synchronized (listeners) {
            for (LocationManagerCallbacksInterface listener : listeners) {
                try {
                    listener.onRegionChanged(inside, outsideRegions, entryLocation);
                } catch (Exception e) {
                    Log.warnLogger.info(logTag, "Exception", e);
                }
            }
        }
    }
}
