/*
 * Turns each new user location into location bookkeeping and fetch decisions for the
 * LocationManager it was built with. A call reloads config and persisted state, records the
 * location and the speed since the previous fix, and notifies listeners. It then starts a
 * locations fetch when there is no closest store or no previous fix. Otherwise, once a successful
 * request exists, it asks the manager whether to refresh, counts updates that did not qualify, and
 * removes all geofences when that count passes noMovementTolerance.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;

public class LocationUpdatedHandler {
    private static String logTag = "inmarket." + LocationUpdatedHandler.class.getSimpleName();
    private LocationManager locationManager = null;
    private Context context;

    private LocationManagerState state;
    private GeofenceConfig geofenceConfig;


    /**
     * Seeds the manager's interval with geofenceConfig.normalSleep when it reads back as 0.
     */
    public LocationUpdatedHandler(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;

        geofenceConfig = GeofenceConfig.getInstance(context);
        state = LocationManagerState.getInstance(context);

        int currentInterval = locationManager.getCurrentInterval(context);
        if (currentInterval == 0)
            locationManager.setCurrentInterval(context, geofenceConfig.normalSleep);
    }

    /**
     * Refills the persisted retry count from the service config's geofencing fetch retries and
     * saves it.
     */
    private void resetRefreshRetryCount () {
        M2MSvcConfig svcConfig = M2MSvcConfig.load(context.getApplicationContext());
        int locationRefreshRetryCount = svcConfig.getGeofencingLocationFetchRetries();
        state.setLocationRefreshRetryCount(locationRefreshRetryCount).saveState();
    }

    //region: Location Change Listener

    /**
     * While this location manager is active, fetch locations from backend as needed based on changes in location.
     */
    synchronized public void onLocationChanged(UserLocation newLocation) {
        // A null location returns before any state is read or saved.
        if (newLocation == null) {
            Log.warnLogger.info(logTag, "onLocationChange() - no inLocation at onLocationChange");
            return;
        } else {
            Log.warnLogger.info(logTag, "onLocationChange() - " + "onLocationChange" + " lat/lon " + newLocation.getLatitude() + "," + newLocation.getLongitude());
        }

        Log.forcedLogger.info("inmarket.M2M", "onLocationChange() - " + "Actively Monitoring for Location Changes");
        // A null context is only logged, and the method continues.
        if ( context == null){
            Log.forcedLogger.info("inmarket.M2M", "onLocationChange() - " + "Need to close the Location Updates or give it a new context");
        }

        // Reloads config and persisted state first, so the previous location and counters reflect
        // what was last saved to the state file.
        geofenceConfig.refresh();
        state.restoreState();

        //Copy the new location to the state, and to a reference for easy reading.  Save the state
        //before any calls that save the state themselves (ie. sync calls)
        final UserLocation latestLocation = new UserLocation(newLocation);
        // The previous location must be read before setLastUserLocation overwrites it, or the
        // speed below would compare the fix with itself.
        final UserLocation lastUserLocation = state.getLastUserLocation();
        state.setLastUserLocation(newLocation).saveState();

        LocationManagerCallbacks.notifyLocationChanged(newLocation);

        //Default as if it is a new location
        boolean isMovement = true;
        if (lastUserLocation != null) {
            // Equal timestamps, such as the same fix delivered twice, count as no movement.
            isMovement = !latestLocation.getTimestamp().equals(lastUserLocation.getTimestamp());

            //Compute the distance/speed
            double distance =  Math.abs(LocationUtil.haversineMeters(latestLocation, lastUserLocation));
            // Example: 150 m between fixes 30000 ms apart gives 150 / 30 = 5 m/s. Equal timestamps
            // give 0 seconds, so the division yields Infinity or NaN, which is stored as 0.
            double seconds = Math.abs((latestLocation.getTimestamp() - lastUserLocation.getTimestamp()) / 1000.0);
            Double metersPerSec = distance / seconds;
            if (metersPerSec.isNaN() || metersPerSec.isInfinite())
                metersPerSec = 0.0;
            //Store speed
            Log.verbose(logTag, "onLocationChange() - " + "newLocation = " + latestLocation);
            Log.verbose(logTag, "onLocationChange() - " + "lastLocation = " + lastUserLocation);
            Log.verbose(logTag, "onLocationChange() - " + "distance = " + distance);
            Log.verbose(logTag, "onLocationChange() - " + "metersPerSec = " + metersPerSec);
            Log.verbose(logTag, "onLocationChange() - " + "milesPerHour = " + LocationUtil.metersPerSecondToMph((double)metersPerSec));
            state.setLastUserSpeed(metersPerSec).saveState();
        }

        //Get the distance to the closest fence
        StoreLocation closest = LocationManager.getInstance(context).getClosestTo(context, newLocation);
        //If there is no store location, distance defaults to 1,000,000 meters
        double closestDistance = 1000000;
        if (closest != null) {
            closestDistance = LocationUtil.distanceMeters(newLocation, closest);
        }

        if (closest != null) {
            Log.warnLogger.info(logTag, "onLocationChange() - Closest Location is " + "lat/lon " + closest.getLatitude() + "," + closest.getLongitude() + "; dist=" + closestDistance);
        }

        //Check if a forced refresh is needed
        if ((closest != null) && (lastUserLocation != null)) {
            // Until a locations request has succeeded, nothing is fetched or counted here.
            if (state.getLastSuccessfulLocationsRequestedAt() != null) {
                Log.warnLogger.info(logTag, "onLocationChange() - Evaluating whether we should refresh locations at " + "lat/lon " + latestLocation.getLatitude() + "," + latestLocation.getLongitude());
                //Check if a refresh is needed
                if (locationManager.evaluateLocationRefreshRequirement(latestLocation, isMovement) == true) {
                    Log.warnLogger.info(logTag, "onLocationChange() - " + "intending now to refresh locations");
                    //Force a refresh
                    locationManager.initiateLocationsFetch(context, latestLocation);
                } else {
                    //Track the times that we didn't satisfy the requirements
                    Integer locationUpdatesFailingToTriggerFetch = state.getLocationUpdatesFailingToTriggerFetch() + 1;
                    state.setLocationUpdatesFailingToTriggerFetch(locationUpdatesFailingToTriggerFetch).saveState();
                    Log.warnLogger.info(logTag, "onLocationChange() - " + "new location did not meet requirements for refresh");
                }
                //Check the negative case if its set, and exceeded
                if ((geofenceConfig.noMovementTolerance > 0) && (state.getLocationUpdatesFailingToTriggerFetch() > geofenceConfig.noMovementTolerance)) {
                    Log.verbose(logTag, "onLocationChange() - " + "removing all geofences, due to noMovementTolerance being reached");
                    // Uses the LocationManager singleton, shadowing the field of the same name
                    // inside this block.
                    LocationManager locationManager = LocationManager.getInstance(context);
                    //Tolerance exceeded, so remove all geofences
                    locationManager.removeAllGeofences(() -> Log.verbose(logTag, "onLocationChange() - " + "removed all geofences, due to noMovementTolerance being reached"));
                }
            } else {
                Log.warnLogger.info(logTag, "onLocationChange() - No action will be taken at " + "lat/lon " + latestLocation.getLatitude() + "," + latestLocation.getLongitude());
            }
        } else {
            //No closest store or no previous location: reset retries and fetch locations now
            resetRefreshRetryCount();
            Log.warnLogger.info(logTag, "onLocationChange() - Rest Kicking off first location fetch with " + "lat/lon " + latestLocation.getLatitude() + "," + latestLocation.getLongitude());
            locationManager.initiateLocationsFetch(context, latestLocation);
        }

    }
    //endregion
}
