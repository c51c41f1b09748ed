/*
 * Registers a broadcast PendingIntent with the fused location provider so that updates are
 * delivered to LocationBroadcastReceiver. As in the alarm handler, the PendingIntent's existence,
 * looked up with FLAG_NO_CREATE, is the registration state, so each path that ends updates also
 * cancels it. registerForLocationUpdates builds a LocationRequest from GeofenceConfig and the
 * interval kept in the LocationManager. The receiver turns each delivered result into calls on
 * M2MLocationCallBack; when a broadcast reports only availability, it uses the provider's last
 * known location instead. The receiver unregisters these updates when the config switches to
 * alarm-based updates.
 */
package com.nortafen.m2m.internal.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.log.Log;

public class FusedApiLocationUpdateRegHandler implements LocationUpdateRegistrationHandler {
    private static final String logTag = "inmarket." + FusedApiLocationUpdateRegHandler.class.getSimpleName();
    /**
     * Stored as given; registerForLocationUpdates derives the application context itself when it
     * builds the request.
     */
    private Context context;
    private LocationManager locationManager;

    public FusedApiLocationUpdateRegHandler(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }


    // LocationUpdateRegistrationHandler Methods



    private static final String locationUpdateAction = FusedApiLocationUpdateRegHandler.class.getCanonicalName() + ".IM_LFP_ACTION";

    /**
     * Returns early when no PendingIntent exists, and in that case the completion callback is not
     * run. Otherwise the provider's updates are removed, and then the PendingIntent is cancelled
     * so later lookups return null.
     */
    @Override
    public void stopLocationUpdates(Runnable completionCallback) {
        PendingIntent pendingIntent = getLocationRequestPendingIntent(context, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent == null) {
            Log.warnLogger.verbose(logTag, "unregisterForLocationUpdates() - already unregistered for location updates");
            return;
        }

        Log.warnLogger.verbose(logTag, "unregisterForLocationUpdates() - attempting to unregister for location updates");
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        fusedLocationClient.removeLocationUpdates(pendingIntent);
        pendingIntent.cancel();
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    /**
     * Same construction as in the alarm handler, but with a different action, receiver class and
     * request code. The two handlers' PendingIntents therefore never match each other.
     */
    private PendingIntent getLocationRequestPendingIntent(Context context, int alarmFlag) {
        Intent intent = new Intent(locationUpdateAction);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, LocationBroadcastReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                LocationBroadcastReceiver.class.hashCode(),
                intent,
                alarmFlag
        );

        Log.warnLogger.verbose(logTag, "getLocationRequestPendingIntent() - Getting pending intent " +
                locationUpdateAction + " for sleep interval " + locationManager.getCurrentInterval(context));

        return pendingIntent;
    }

    @Override
    public boolean isRegisteredForLocationUpdates () {
        PendingIntent pendingIntent;
        pendingIntent = getLocationRequestPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        Log.warnLogger.verbose(logTag, "isRegisteredForLocationUpdates() - pendingIntent = " + pendingIntent);
        return (pendingIntent != null);
    }

    @Override
    public void registerForLocationUpdates() {
        // Without permission nothing is requested or created, so the handler keeps reading as
        // unregistered and a later call can try again.
        if (!M2MBeaconMonitor.hasLocationPermissions(context)) {
            Log.warnLogger.debug(logTag, "registerForLocationUpdates() - No Location Permissions, Hence No Intents registered for Location Updates");
            return;
        }

        if (isRegisteredForLocationUpdates()) {
            Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - Already registered, so returning");
            return;
        }

        Context appContext = context.getApplicationContext();
        GeofenceConfig config = GeofenceConfig.getInstance(appContext);

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);

        // Resets the shared interval to normalSleep before it is read back for the request.
        locationManager.setCurrentInterval(appContext, config.normalSleep);
        Log.warnLogger.debug(logTag, "registerForLocationUpdates() - " + "geofence_normal_sleep: " + locationManager.getCurrentInterval(appContext));

        PendingIntent pendingIntent = getLocationRequestPendingIntent(appContext, PendingIntent.FLAG_UPDATE_CURRENT);

        // Clears any request the provider still ties to this PendingIntent before the new one is
        // added.
        fusedLocationClient.removeLocationUpdates(pendingIntent);

        LocationRequest request = new LocationRequest();
        Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setPriority at " + config.priority);
        request.setPriority(config.priority);

        // The interval is kept in seconds; for example, 300 becomes 300000 ms.
        long interval = locationManager.getCurrentInterval(appContext) * 1000;
        Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setInterval at " + interval);
        request.setInterval(interval);

        // And the fastest we will accept updates.
        long fastestInterval = config.fastestInterval > 0 ? 1000 * config.fastestInterval : interval;
        // Config value -1 leaves the provider's default fastest interval. A positive value is
        // seconds; for example, 30 gives 30000 ms. Zero or any other negative value uses the
        // normal interval.
        if (config.fastestInterval != -1) {
            request.setFastestInterval(fastestInterval);
            Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setFastestInterval at " + fastestInterval);
        } else {
            Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setFastestInterval entirely disabled");
        }

        // And the displacement rate.
        // Prefer the newer displacement setting when it is set.
        if (config.smallestDisplacement > 0) {
            // A positive value is used directly. Exactly 0 falls back to
            // legacySmallestDisplacement. A negative value sets no displacement.
            request.setSmallestDisplacement(config.smallestDisplacement);
        }
        // Otherwise fall back to the older displacement setting.
        else if (config.smallestDisplacement == 0) {
            Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setSmallestDisplacement at " + config.legacySmallestDisplacement);
            request.setSmallestDisplacement(config.legacySmallestDisplacement);
        } else {
            Log.warnLogger.verbose(logTag, "registerForLocationUpdates() - LocationRequest.setSmallestDisplacement not enabled");
        }

        // The request completes asynchronously. Because the PendingIntent already exists, the
        // handler reads as registered from this point on, even if the request later fails.
        fusedLocationClient.requestLocationUpdates(request, pendingIntent)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.warnLogger.debug(logTag, "registerForLocationUpdates() - location update request failed", e);
                        // Cancelled so the handler reads as unregistered and a later call retries.
                        pendingIntent.cancel();
                    }
                });
    }

    @Override
    public void unregisterForLocationUpdates() {
        // Same as stopping without a completion callback.
        stopLocationUpdates(null);
    }

    /**
     * Receives the fused provider's broadcasts and sends any location they carry, or the last
     * known location, to M2MLocationCallBack.
     */
    public static class LocationBroadcastReceiver extends BroadcastReceiver {
        private static final String logTag = "inmarket." + LocationBroadcastReceiver.class.getSimpleName();

        /**
         * Called when a location update broadcast arrives
         *
         * @param context who and where
         * @param intent  the received location intent
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Same initialization guard as the alarm receiver: it returns only when
            // handleUninitialized reports true.
            if (!M2MBeaconMonitor.isInitialized() && M2MServiceUtil.handleUninitialized(context, LocationBroadcastReceiver.class, "onReceive"))
                return;

            String intentDesc = " - " + intent;

            LocationManager locationManagerInstance = LocationManager.getInstance(context);
            final LocationUpdatedHandler locationUpdatedHandler = locationManagerInstance.locationUpdatedHandler;

                // Built before the action check, but used only on the valid-action path.
                M2MLocationCallBack callBack = new M2MLocationCallBack(context);


            // A missing or foreign action is only logged; registration is left untouched.
            if ((intent.getAction() == null) || !intent.getAction().equals(locationUpdateAction)) {
                Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Bad intent" + intentDesc);
                LocationManager.getInstance(context).logMessage("Bad intent" + intentDesc);

            } else {
                // Load the current geofence configuration
                GeofenceConfig config = GeofenceConfig.getInstance(context);
                config.refresh();

                // When the config has switched to alarm updates, a fresh handler on the singleton
                // LocationManager removes the fused registration, so the provider stops sending
                // broadcasts. This path does not start an alarm loop.
                if (config.useAlarmLocationUpdates) {
                    Log.verbose(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - we should be using the alarm based location update registration handler; exiting");
                    (new FusedApiLocationUpdateRegHandler(context, LocationManager.getInstance(context))).unregisterForLocationUpdates();
                    return;
                }

                if (intent.getAction().equals(locationUpdateAction)) {
                    Log.warnLogger.verbose(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - LOCATION INTENT " + intentDesc);
                        try {
                            // A full result goes straight to the callback. An availability-only
                            // broadcast that reports a location as available triggers a
                            // last-location fetch. If it reports none, the broadcast is only
                            // logged.
                            if (LocationResult.hasResult(intent)) {
                                callBack.onLocationResult(LocationResult.extractResult(intent));
                            } else if (LocationAvailability.hasLocationAvailability(intent)) {
                                LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
                                if (locationAvailability.isLocationAvailable()) {
                                    // Checked again because getLastLocation requires location
                                    // permission at the moment it is called.
                                    if (!M2MBeaconMonitor.hasLocationPermissions(context)) {
                                        Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - No Location Permissions");
                                        return;
                                    }

                                    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

                                    // Runs asynchronously, so the listeners fire after onReceive
                                    // has returned; a null location is dropped.
                                    fusedLocationProviderClient.getLastLocation()
                                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                                @Override
                                                public void onSuccess(Location location) {
                                                    if (location == null) {
                                                        Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Google lied.  We don't actually have a location available.");
                                                        return;
                                                    }

                                                    String retrievedLocation = location.getLatitude() + "," + location.getLongitude() + "; acc:" + location.getAccuracy();
                                                    locationManagerInstance.logMessage("Location Update had LocationAvailability indicated true so from Fused " + retrievedLocation + intentDesc);
                                                    Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Location Update had LocationAvailability indicated true so from Fused " + retrievedLocation + intentDesc);
                                                    callBack.handleLocation(location);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    locationManagerInstance.logMessage("Location Update had exception " + intentDesc);
                                                    Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Location Update had exception " + intentDesc, e);
                                                }
                                            });
                                } else {
                                    locationManagerInstance.logMessage("Location Update intent LocationAvailability indicated no location " + intentDesc);
                                    Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - No location location result " + intentDesc);

                                }
                            } else {
                                locationManagerInstance.logMessage("Location Update had neither LocationAvailability nor LocationResult " + intentDesc);
                                Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Location Update had neither LocationAvailability nor LocationResult " + intentDesc);
                            }
                        } catch (Exception e) {
                            // Catches only exceptions thrown synchronously while extracting or
                            // handling the intent. Failures of the asynchronous getLastLocation
                            // call go to its failure listener instead.
                            locationManagerInstance.logMessage("Location Update had exception " + intentDesc);
                            Log.warnLogger.debug(FusedApiLocationUpdateRegHandler.logTag, "LocationBroadcastReceiver.onReceive() - Location Update had exception " + intentDesc, e);
                        }
                }
            }
        }
    }


}
