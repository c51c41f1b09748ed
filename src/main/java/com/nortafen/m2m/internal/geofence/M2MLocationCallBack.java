/*
 * Receives fused location updates from Google Play Services, takes the newest fix from each
 * result, logs it through both the shared logger and LocationManager.logMessage, and passes it on
 * as a UserLocation to the handler held by the LocationManager singleton. The handler reference is
 * copied once in the constructor, so it must already be set on LocationManager when this callback
 * is created.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;

/**
 * M2m implementation class for LocationCallback that provides access for native Android Location Services
 */
public class M2MLocationCallBack extends LocationCallback {

    private static final String logTag = "inmarket." + M2MLocationCallBack.class.getSimpleName();

    private Context context;
    LocationManager locationManager;
    LocationUpdatedHandler locationUpdatedHandler;

    public M2MLocationCallBack(Context context) {
        this.context = context;
        // This runs first because the next line reads the handler from the returned instance.
        locationManager = LocationManager.getInstance(this.context);
        this.locationUpdatedHandler = locationManager.locationUpdatedHandler;
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // getLastLocation gives only the most recent fix in the batch, so earlier fixes delivered
        // in the same result are not forwarded.
        Location location = locationResult.getLastLocation();
        this.handleLocation(location);


    }


    public void handleLocation(Location location) {
        // A null fix stops here, so the handler is never called with an empty location.
        if (location==null) {
            Log.warnLogger.debug(logTag, "Google lied.  We don't actually have a location result.");
            locationManager.logMessage("Location Update - Google lied.  We don't actually have a location result.");
            return;
        }
        String latlong = location.getLatitude() + "," + location.getLongitude() + "; acc:" + location.getAccuracy();
        locationManager.logMessage("Location Update had LocationResult " + latlong);


        Log.warnLogger.debug(logTag, "Location Update had LocationResult " + latlong);

        UserLocation userLocation = new UserLocation(location);

        Log.warnLogger.verbose(logTag, "about to call locationUpdateHandler at location lat/lon " + location.getLatitude() + "," + location.getLongitude());

        // run() invokes the handler on the calling thread
        Thread blab = new Thread(() -> {
            Log.warnLogger.verbose(logTag, "calling locationUpdatedHandler onLocationChange " + locationUpdatedHandler);
            locationUpdatedHandler.onLocationChanged(userLocation);
        });
        // Because run() executes inline, the handler has finished before handleLocation returns.
        blab.run();
    }

}
