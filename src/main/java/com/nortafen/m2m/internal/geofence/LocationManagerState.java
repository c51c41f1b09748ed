/*
 * Holds location-fetch bookkeeping (last boundary region, last requested store batch, last user
 * location and speed, last successful request, counters) in one singleton that is serialized to a
 * file in the app cache directory. getInstance builds and loads it once, then rebinds the context
 * on every call. Setters are synchronized and return this, so a change can be chained into
 * saveState, which is the only write to disk. restoreState reloads fields only when the file's
 * modification time differs from the one last loaded.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class LocationManagerState implements Serializable {
    private static final long serialVersionUID = -1456498832982377124L;

    private static String logTag = "inmarket." + LocationManagerState.class.getSimpleName();
    /**
     * Resolves to "LocationManagerState.State.ser" under the cache directory.
     */
    private static String stateFileName = LocationManagerState.class.getSimpleName() + ".State.ser";
    private static LocationManagerState instance;

    /**
     * Transient, like lastFileModifiedTime below, so neither is written to the file and a
     * deserialized copy carries neither.
     */
    private transient
    Context context = null;
    /**
     * Starts at 0, so the first restoreState reads any existing file.
     */
    private transient
    long lastFileModifiedTime = 0;

    private StoreLocation lastBoundaryRegion = null;
    /**
     * 300 is only the initial capacity; setLastNetworkRequestedBatch or restoreState can replace
     * the list whole.
     */
    private ArrayList<StoreLocation> lastNetworkRequestedBatch = new ArrayList<>(300);
    private UserLocation lastUserLocation = null;
    private Double lastUserSpeed = null;
    private UserLocation lastSuccessfulLocationsRequestedAt = null;
    private Long lastSuccessfulLocationsRequestTime = 0L;
    private Integer locationUpdatesFailingToTriggerFetch = 0;
    private Integer locationRefreshRetryCount = 0;

    private LocationManagerState (Context context) {
        this.context = context;
    }

    /**
     * The first call creates and restores the instance. Every call, including later ones, replaces
     * the stored context with the caller's, which saveState and restoreState then use to find the
     * cache directory.
     */
    public static synchronized LocationManagerState getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerState(context);
            instance.restoreState();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Setters only change memory; callers chain saveState, as in
     * setLastUserLocation(x).saveState(), to persist the change.
     */
    public synchronized LocationManagerState setLastSuccessfulLocationsRequestTime(long lastSuccessfulLocationsRequestTime) {
        this.lastSuccessfulLocationsRequestTime = lastSuccessfulLocationsRequestTime;
        return this;
    }
    public synchronized LocationManagerState setLastBoundaryRegion(StoreLocation lastBoundaryGeofence) {
        this.lastBoundaryRegion = lastBoundaryGeofence;
        return this;
    }
    public synchronized LocationManagerState setLastSuccessfulLocationsRequestedAt(UserLocation lastSuccessfulLocationsRequestedAt) {
        this.lastSuccessfulLocationsRequestedAt = lastSuccessfulLocationsRequestedAt;
        return this;
    }
    public synchronized LocationManagerState setLastUserSpeed(Double lastUserSpeed) {
        this.lastUserSpeed = lastUserSpeed;
        return this;
    }
    public synchronized LocationManagerState setLocationRefreshRetryCount(Integer locationRefreshRetryCount) {
        this.locationRefreshRetryCount = locationRefreshRetryCount;
        return this;
    }
    public synchronized LocationManagerState setLastNetworkRequestedBatch(ArrayList<StoreLocation> lastNetworkRequestedBatch) {
        this.lastNetworkRequestedBatch = lastNetworkRequestedBatch;
        return this;
    }
    public synchronized void saveState () {
        // Writes the whole object. lastFileModifiedTime is not updated here, so the next
        // restoreState sees a newer file time and reloads what was just written.
        File stateFile = new File(context.getCacheDir(), stateFileName);
        IoUtil.writeObjectToFile(stateFile, this);
    }
    public StoreLocation getLastBoundaryRegion() {
        return lastBoundaryRegion;
    }
    public synchronized LocationManagerState setLastUserLocation(UserLocation lastUserLocation) {
        this.lastUserLocation = lastUserLocation;
        return this;
    }
    public synchronized LocationManagerState setLocationUpdatesFailingToTriggerFetch(Integer locationUpdatesFailingToTriggerFetch) {
        this.locationUpdatesFailingToTriggerFetch = locationUpdatesFailingToTriggerFetch;
        return this;
    }
    /**
     * Returns a copy, so callers can change the list without changing this state.
     */
    public synchronized ArrayList<StoreLocation> getLastNetworkRequestedBatch() {
        return new ArrayList<StoreLocation>(lastNetworkRequestedBatch);
    }
    public long getLastSuccessfulLocationsRequestTime() {
        return lastSuccessfulLocationsRequestTime;
    }

    public UserLocation getLastSuccessfulLocationsRequestedAt() {
        return lastSuccessfulLocationsRequestedAt;
    }

    public UserLocation getLastUserLocation() {
        return lastUserLocation;
    }

    public Double getLastUserSpeed() {return lastUserSpeed;}

    public Integer getLocationUpdatesFailingToTriggerFetch() {
        return locationUpdatesFailingToTriggerFetch;
    }

    public synchronized void restoreState () {
        File stateFile = new File(context.getCacheDir(), stateFileName);
        // With no file, every field keeps its current value.
        if (!stateFile.exists()){
            Log.warnLogger.debug(logTag, "restore() - state file does not exist, so returning");
        } else if (stateFile.lastModified() != lastFileModifiedTime){
            // A null read leaves all fields and lastFileModifiedTime unchanged, so the next call
            // tries the file again.
            LocationManagerState savedState = (LocationManagerState)IoUtil.readObjectFromFile(stateFile);
            if (savedState != null) {
                Log.warnLogger.debug(logTag, "restore() - successfully loaded last state; copying to current");
                lastBoundaryRegion = savedState.lastBoundaryRegion;
                lastNetworkRequestedBatch = savedState.lastNetworkRequestedBatch;
                lastUserLocation = savedState.lastUserLocation;
                lastUserSpeed = savedState.lastUserSpeed;
                lastSuccessfulLocationsRequestedAt = savedState.lastSuccessfulLocationsRequestedAt;
                lastSuccessfulLocationsRequestTime = savedState.lastSuccessfulLocationsRequestTime;
                locationUpdatesFailingToTriggerFetch = savedState.locationUpdatesFailingToTriggerFetch;
                locationRefreshRetryCount = savedState.locationRefreshRetryCount;
                // Recorded only after a successful copy, which is what lets an unchanged file be
                // skipped.
                lastFileModifiedTime = stateFile.lastModified();
            }
        } else {
            Log.warnLogger.debug(logTag, "restore() - file modified time has not changed, so will not reload");
        }
    }
}
