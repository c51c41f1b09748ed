/*
 * Keeps one process-wide instance that fetches store locations from the server around the user's
 * position and registers Google Play geofences around them, plus an exit-only boundary region
 * centred on the user. Static startService, stopService and restartService send broadcasts to
 * LocationManagerBroadcastReceiver, whose handleIntent starts, stops or restarts location updates
 * through the current registration handler. Location updates reach
 * evaluateLocationRefreshRequirement, which decides whether a refresh is due;
 * initiateLocationsFetch then gets a fix (cached or high accuracy), runs GetLocationsNetTask,
 * saves the batch and calls updateGeofences. Results are kept in LocationManagerState so that
 * later refresh decisions and getClosestTo can read the last batch, the boundary and the request
 * time.
 */
package com.nortafen.m2m.internal.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.FailedLocLogger;
import com.nortafen.m2m.internal.util.LocationLogger;
import com.nortafen.m2m.internal.util.LocationUtil;
import com.nortafen.m2m.internal.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All-in-one class for fetching locations and creating geofences around them.
 *
 */
public class LocationManager {

    public static final String TAG = "inmarket." + LocationManager.class.getSimpleName();
    /**
     * The three action strings start with the canonical class name; handleIntent acts only on
     * these three and logs and drops every other action, including a null action.
     */
    public static final String REQUEST_ACTION = LocationManager.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";
    public static final String STOP_SERVICE_ACTION = LocationManager.class.getCanonicalName() + ".LOCATION_STOP_SERVICE";
    public static final String RESTART_SERVICE_ACTION = LocationManager.class.getCanonicalName() + ".LOCATION_RESTART_SERVICE";

    /**
     * This is per process and static, so it is shared by every caller of startService and
     * stopService.
     */
    private static boolean serviceKickedOff = false;

    /**
     * Returned by getGeofenceList; it is a separate list from geofences, which holds the batch
     * sent to the geofencing client.
     */
    private ArrayList<Geofence> geofenceList = new ArrayList<>();

    private Context context;
    private static LocationManager instance;
    /**
     * This is set only in initiateLocationsFetch. It is cleared on success, on error, when no
     * location is available, or by the safety timer.
     */
    private boolean locationFetchRunning = false; // set to true while fetching locations.  Prevents 2 simultaneous fetches.
    private int locationFetchGeneration = 0; // identifies the fetch that a safety timer belongs to

    /**
     * Replaced by updateLocationUpdateRegistrationHandler whenever its class no longer matches
     * GeofenceConfig.useAlarmLocationUpdates; handleIntent, startService and stopService all read
     * it after that refresh.
     */
    LocationUpdateRegistrationHandler registrationHandler;
    /**
     * Recreated on every getInstance call; requestLocationUpdate feeds it a fix when the state has
     * no last user location yet.
     */
    LocationUpdatedHandler locationUpdatedHandler;

    /**
     * Holds the persisted batch, boundary region, request time and counters; getInstance reassigns
     * it on every call.
     */
    LocationManagerState state;

    /**
     * The geofences of the latest batch; updateGeofences replaces them.
     */
    private ArrayList<Geofence> geofences = new ArrayList<>();
    /**
     * Receives the user location in evaluateLocationRefreshRequirement only when checkExcessive is
     * true and both this logger and the location are non-null.
     */
    private LocationLogger locationLogger;


    /**
     * Only getInstance constructs the object, and it fills state, context and the handlers right
     * after, so no method here should run on a bare instance.
     */
    private LocationManager() {

    }

    /**
     * Starts from the configured boundary radius and shrinks it to 75% of the distance to the
     * given store only when that distance lies strictly between one and five boundary radii; a
     * null store keeps the configured radius.
     */
    private int computeGeofenceRadius(UserLocation userLocation, StoreLocation storeLocation) {

        GeofenceConfig g = GeofenceConfig.getInstance(context);

        // if the reference store location is within a few boundary radii, shrink the radius to fit inside it
        if (storeLocation != null) {
            double distance = LocationUtil.distanceMeters(userLocation, storeLocation);
            // With boundaryRadius 500 m: a store 1200 m away gives (int)(1200 * 0.75) = 900 m; a
            // store at 400 m or 3000 m falls outside the window and 500 m is returned.
            if (distance > g.boundaryRadius && distance < g.boundaryRadius * 5) {
                double scale = 0.75;
                int d = (int) (distance * scale);
                return d;
            }
        }
        return g.boundaryRadius;
    }

    // returns the farther of 2 store locations from a user location
    private StoreLocation fartherStoreLocation(UserLocation userLocation, StoreLocation storeLocation, StoreLocation other) {
        // A null other returns storeLocation, which seeds the search with the first store; on
        // equal distances other is returned.
        if (other == null) return storeLocation;
        double distance1 = LocationUtil.distanceMeters(userLocation, storeLocation);
        double distance2 = LocationUtil.distanceMeters(userLocation, other);
        return (distance1 > distance2) ? storeLocation : other;
    }

    // build up a list of geofences to request, using the notion of a boundary geofence
    private List<Geofence> buildGeofenceList(UserLocation location, List<StoreLocation> locations) {

        // One geofence is built per store location, keyed by its location id, and then the
        // exit-only boundary is appended when boundaryRadius is positive; the result replaces the
        // geofences field in updateGeofences.
        List<Geofence> geofenceList = new ArrayList<>();
        StoreLocation boundaryLocation = null;
        // pick up config settings
        if(context == null) context = State.getInstance().getContext().getApplicationContext();
        GeofenceConfig g = GeofenceConfig.getInstance(context);

        Log.warnLogger.verbose(TAG, "buildGeofenceList() - geofenceConfig.locationExitsEnabled = " + g.locationExitsEnabled);
        Log.warnLogger.verbose(TAG, "buildGeofenceList() - geofenceConfig.minDwellTimeForValidEntry = " + g.minDwellTimeForValidEntry);

        // for each "location", add a geofence entry
        for (StoreLocation m : locations) {

            // A radius of 0 means the server gave none; the default in feet is converted to metres
            // and written back onto the StoreLocation object itself.
            if (m.getRadius() == 0) {
                m.setRadius((int) LocationUtil.feetToMeters(g.defaultRadiusFeet));
            }

            // track the store location that is farthest from the user
            boundaryLocation = fartherStoreLocation(location, m, boundaryLocation);

            Log.warnLogger.debug(TAG, "buildGeofenceList() - geofence for " + m.getChainName() + " lat/lon " + m.getLatitude() + "," + m.getLongitude() +
                    " radius " + m.getRadius() + " location id " + m.getLocationId());
            try {
                // A positive minDwellTimeForValidEntry switches the trigger from ENTER to DWELL,
                // and EXIT is added only when exits are enabled; with a dwell of 60 s and exits
                // on, the mask is DWELL | EXIT.
                Geofence.Builder builder = new Geofence.Builder()
                        .setRequestId(Long.toString(m.getLocationId()))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setCircularRegion(m.getLatitude(), m.getLongitude(), m.getRadius())
                        .setTransitionTypes(
                                (g.minDwellTimeForValidEntry <= 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0) |
                                        (g.locationExitsEnabled ? Geofence.GEOFENCE_TRANSITION_EXIT : 0) |
                                        (g.minDwellTimeForValidEntry > 0 ? Geofence.GEOFENCE_TRANSITION_DWELL : 0));
                // The loitering delay is given in milliseconds, so a 60 s dwell becomes 60000.
                if (g.minDwellTimeForValidEntry > 0)
                    builder.setLoiteringDelay(g.minDwellTimeForValidEntry * 1000); // in millis
                Geofence geofence = builder.build();
                geofenceList.add(geofence);
            } catch (Exception ex) {
                // A location whose geofence cannot be built is logged and left out; the loop
                // continues with the remaining locations.
                Log.errorWithThrowable(TAG, "buildGeofenceList() - exception", ex);
            }
        }

        // A boundaryRadius of 0 or less turns the boundary off, and then no boundary region is
        // saved to the state.
        if (g.boundaryRadius > 0) {

            // size the boundary region around the user's location relative to the tracked store location
            final int radius = computeGeofenceRadius(location, boundaryLocation);

            // The boundary is centred on the user, not on a store, and is sized from the farthest
            // store tracked in the loop; with an empty list that store is null and the configured
            // radius is used.
            final StoreLocation GEOFENCE_EXIT_BOUNDARY = new StoreLocation()
                    .setChainName("m2m-locations-batch-boundary")
                    .setLatitude(location.getLatitude())
                    .setLongitude(location.getLongitude())
                    .setRadius(radius); // meters

            Log.warnLogger.verbose(TAG, "buildGeofenceList() - GEOFENCE_EXIT_BOUNDARY is " + GEOFENCE_EXIT_BOUNDARY);

            // This region fires only on EXIT; its fixed request id "m2m-locations-batch-boundary"
            // keeps it apart from the store geofences, whose ids are numeric location ids.
            geofenceList.add(new Geofence.Builder()
                    .setRequestId("m2m-locations-batch-boundary")
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            // save the boundary in LocationManagerState
            state.setLastBoundaryRegion(GEOFENCE_EXIT_BOUNDARY).saveState();
        } else {
            Log.warnLogger.verbose(TAG, "buildGeofenceList() - GEOFENCE_EXIT_BOUNDARY is disabled");
        }

        return geofenceList;
    }

    // save whatever store locations we are about to configure geofences for
    private void saveStoreLocations(Context appContext, List<StoreLocation> locations) {

        // record which locations have just been fetched
        ArrayList<StoreLocation> saved = new ArrayList<>(locations);

        // getClosestTo reads this saved batch back from the state, so it stays the latest fetched
        // set until the next successful fetch.
        state.setLastNetworkRequestedBatch(saved).saveState();
    }

    /**
     * Callback to be executed when lat/lng are available
     */
    public interface LocationCallback {
        /**
         * getLastKnownLocation passes null here when no fix exists or the lookup fails, so
         * implementations must handle null.
         */
        void onLocation(Location location);
    }

    /**
     * Dispatches one of the three actions: REQUEST registers for updates, STOP removes every
     * geofence and unregisters, and RESTART removes geofences, stops updates and then registers
     * again.
     */
    private void handleIntent(Intent intent) {

        final Context appContext = context.getApplicationContext(); // need something that exists for unlimited amount of time

        String addendum = " - " + intent;

        // From this point the field holds the application context, so the geofence calls below and
        // the later async callbacks do not hold on to the receiver's context.
        context = appContext; // for manipulating the geofence

        if (intent == null) {
            Log.warnLogger.debug(TAG, "handleIntent() - Received null intent" + addendum);
            logMessage("Received null intent" + addendum);
            return;
        }

        // Both null intents and unknown actions are logged locally and as device log entries, and
        // then ignored.
        if (intent.getAction() == null || (!intent.getAction().equals(REQUEST_ACTION) && !intent.getAction().equals(STOP_SERVICE_ACTION)
                && !intent.getAction().equals(RESTART_SERVICE_ACTION))) {
            Log.warnLogger.debug(TAG, "handleIntent() - Bad intent" + addendum);
            logMessage("Bad intent" + addendum);
            return;
        }

        // make sure the registration handler matches the current configuration
        LocationManager locationManager = getInstance(appContext);
        // getInstance returns this same singleton after resetting its fields, and the refresh
        // makes sure registrationHandler fits the current alarm or fused configuration before it
        // is used.
        locationManager.updateLocationUpdateRegistrationHandler();

        if (intent.getAction() != null && intent.getAction().equals(REQUEST_ACTION)) {

            Log.warnLogger.debug(TAG, "handleIntent() - Interpreting as a start intent; " +
                    "registered for loc: " + registrationHandler.isRegisteredForLocationUpdates() + addendum);
            logMessage("Interpreting as a start intent; registered for loc: " + registrationHandler.isRegisteredForLocationUpdates() + addendum);

            // Registering is left to the handler; this method does not check first whether it is
            // already registered.
            registrationHandler.registerForLocationUpdates();

        } else if (intent.getAction() != null && intent.getAction().equals(STOP_SERVICE_ACTION)) {

            Log.warnLogger.debug(TAG, "handleIntent() - Interpreting as a stop intent; " +
                    "registered for loc: " + registrationHandler.isRegisteredForLocationUpdates() + addendum);
            logMessage("Interpreting as a stop intent; registered for loc: " + registrationHandler.isRegisteredForLocationUpdates() + addendum);
            // unregister from location updates
            removeAllGeofences(null);
            // Geofences are removed before the updates are unregistered; the removal itself
            // finishes asynchronously.
            registrationHandler.unregisterForLocationUpdates();
        } else if (intent.getAction() != null && intent.getAction().equals(RESTART_SERVICE_ACTION)) {
            Log.warnLogger.debug(TAG, "handleIntent() - Interpreting as a restart intent" + addendum);
            logMessage("Interpreting as a restart intent" + addendum);
            // unregister from location updates
            removeAllGeofences(null);
            // Registration runs only inside the completion passed to stopLocationUpdates, so the
            // new registration does not start until the old updates have stopped.
            registrationHandler.stopLocationUpdates(() -> registrationHandler.registerForLocationUpdates());
        }

    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the BroadcastReceiver that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent(Context appContext) {
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent if one exists and refreshes its
        // extras, so the add and remove calls share one identity.
        return createGeofencePendingIntent(appContext, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The same target class, package and request code are used for every flag, so the
     * FLAG_NO_CREATE lookup in removeAllGeofences finds the PendingIntent that addGeofences
     * registered.
     */
    private PendingIntent createGeofencePendingIntent(Context appContext, int flag) {
        Log.warnLogger.debug(TAG, "getGeofencePendingIntent() - context is " + this);
        Intent intent = new Intent(context, GeofencingBroadcastReceiver.class);
        intent.setPackage(appContext.getPackageName());
        // The request code is the receiver class's hashCode, which is fixed for a process, so each
        // call here targets the same PendingIntent slot.
        return PendingIntent.getBroadcast(context, GeofencingBroadcastReceiver.class.hashCode(),
                intent, flag);
    }

    /**
     * Builds the new batch into the geofences field, then asks the geofencing client to add it
     * under the shared PendingIntent; success and failure are only logged.
     */
    private void updateGeofences(UserLocation location, List<StoreLocation> locations) {

        Log.warnLogger.verbose(TAG, "updateGeofences() -  - entering with last location at " + location + " and " + locations.size() + " locations");

        // The field holds the current batch, and buildGeofencingRequest reads that field, so it
        // must be filled before the request is built.
        geofences.clear();
        geofences.addAll(buildGeofenceList(location, locations));

        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        // Without fine location access nothing is registered, but the geofences field has already
        // been replaced with the new batch.
        if (M2MBeaconMonitor.hasFineLocationAccess(context)) {
            mGeofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent(context))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // geofences.size() is read when the listener runs, so it reflects the
                            // field at that moment rather than at the time of the request.
                            Log.warnLogger.debug(TAG, "updateGeofences() - geofence request for "
                                    + geofences.size() + " geofences created");
                            UiUtil.logEvent(context, "Geofence Updated." + geofences.size() + " geofence created");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.warnLogger.debug(TAG, "updateGeofences() - " + "Failure to create GeoFences, message=" + e.getLocalizedMessage());
                        }
                    });

        } else {
            Log.warnLogger.debug(TAG, "updateGeofences() -  NO Fine Access location.");
        }

    }

    // restarts the location service
    public static void restartService(Context context) {
        // Unlike startService, this ignores the opt-in setting and serviceKickedOff and only needs
        // location permission before it broadcasts RESTART.
        if (State.getInstance().getContext() == null)
            State.getInstance().setContext(context);

        if (!M2MBeaconMonitor.hasLocationPermission())
            return;
        final Intent intent = new Intent(context, LocationManager.LocationManagerBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(LocationManager.RESTART_SERVICE_ACTION);
        context.sendBroadcast(intent);
    }

    // static method for getting the module started
    public static void startService(Context context) {

        // The guards run in order: null context, opt-in (opting out stops the service instead),
        // already registered, permission, then the per-process kickoff flag; only when all of them
        // pass is the REQUEST broadcast sent.
        if (context == null)
            return;
        if (State.getInstance().getContext() == null)
            State.getInstance().setContext(context);

        M2MSvcConfig config = M2MSvcConfig.load(context);
        // Opting out calls stopService, which also clears serviceKickedOff.
        if (!config.isOptedInForGeofencing()) {
            Log.warnLogger.warn(TAG, "startService() - isOptedInForGeofencing==false, so not actually starting service");
            stopService(context);
            return;
        }

        LocationManager locationManager = LocationManager.getInstance(context);
        locationManager.updateLocationUpdateRegistrationHandler();

        // If the refreshed handler already reports registered updates, nothing is sent and
        // serviceKickedOff is left unchanged.
        if (LocationManager.getInstance(context).registrationHandler.isRegisteredForLocationUpdates()) {
            Log.warnLogger.verbose(TAG, "startService() - location fix service already kicked off... returning");
            return;
        }

        if (!M2MBeaconMonitor.hasLocationPermission()) {
            Log.warnLogger.warn(TAG, "startService() - location permissions are not yet granted");
            return;
        }

        // This is a per-process guard. It is set only here and cleared only by stopService.
        if (serviceKickedOff) {
            Log.warnLogger.warn(TAG, "startService() - already doing this for this process");
            return;
        }

        // The flag is set before the broadcast is sent, so a second call in the same process
        // returns early until stopService clears it.
        serviceKickedOff = true;

        Log.warnLogger.verbose(TAG, "startService() - kicking off the location fix service");
        final Intent intent = new Intent(context, LocationManager.LocationManagerBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(LocationManager.REQUEST_ACTION);
        // handleIntent does not read this extra; it only appears in the logged intent text.
        intent.putExtra("fromStartService", true);
        context.sendBroadcast(intent);
    }

    // static method for getting the module stopped
    public static void stopService(Context context) {

        // serviceKickedOff is cleared before the early returns, so the next startService can
        // always send a broadcast, even when this call sends no STOP.
        if (State.getInstance().getContext() == null)
            State.getInstance().setContext(context);

        // if we're stopping, the next time this service is started up, a service kick off has to be
        // done
        serviceKickedOff = false;

        LocationManager locationManager = LocationManager.getInstance(context);
        locationManager.updateLocationUpdateRegistrationHandler();

        // When nothing is registered there is no STOP broadcast, so handleIntent does not run and
        // geofences are not removed on this path.
        if (!LocationManager.getInstance(context).registrationHandler.isRegisteredForLocationUpdates()) {
            Log.warnLogger.verbose(TAG, "stopService() - location fix service already stopped... returning");
            return;
        }

        if (!M2MBeaconMonitor.hasLocationPermission())
            return;
        final Intent intent = new Intent(context, LocationManager.LocationManagerBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(LocationManager.STOP_SERVICE_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * By default, user speed evaluation doesn't stop geofencing.
     * If speed partitions are configured and the last user speed falls in a partition for which
     * geofencing is disabled, all geofences are removed and false is returned.
     */
    private boolean evaluateUserSpeed() {

        // Returns false, after removing all geofences, only when partitions are configured and the
        // current speed's partition bit is missing from the configured mask; a null speed or a
        // mask of 0 always returns true.
        GeofenceConfig g = GeofenceConfig.getInstance(context);

        Double lastUserSpeed = state.getLastUserSpeed(); // this is m/s

        Log.verbose(TAG, "evaluateUserSpeed() - lastUserSpeed (m/s) = " + lastUserSpeed);

        if (lastUserSpeed != null) {

            // userSpeedPartitions is a bit mask: 1 for lower, 2 for middle and 4 for upper.
            if (g.userSpeedPartitions != 0) {

                Log.verbose(TAG, "evaluateUserSpeed() - lastUserSpeed (mph) = " + LocationUtil.metersPerSecondToMph(lastUserSpeed));

                int userSpeedPartitionReading;
                String userSpeedPartitionReadingDesc;

                // Boundaries are inclusive at both ends, so a speed equal to upperSpeedBoundary
                // counts as upper and one equal to lowerSpeedBoundary counts as lower.
                if (lastUserSpeed >= g.upperSpeedBoundary) {
                    userSpeedPartitionReadingDesc = "in the upper partition";
                    userSpeedPartitionReading = 4;
                } else if (lastUserSpeed <= g.lowerSpeedBoundary) {
                    userSpeedPartitionReadingDesc = "in the lower partition";
                    userSpeedPartitionReading = 1;
                } else if (lastUserSpeed > g.lowerSpeedBoundary && lastUserSpeed < g.upperSpeedBoundary) {
                    userSpeedPartitionReadingDesc = "in the middle partition";
                    userSpeedPartitionReading = 2;
                } else {
                    // Reached only when none of the comparisons hold, for example with a NaN
                    // speed; a reading of 0 masks to 0, so geofencing is then treated as disabled.
                    userSpeedPartitionReadingDesc = "not in a partition";
                    userSpeedPartitionReading = 0;
                }

                // describe the partition boundaries for logging
                String boundariesDesc = " lower = " + LocationUtil.metersPerSecondToMph(g.lowerSpeedBoundary) + " and upper = " + LocationUtil.metersPerSecondToMph(g.upperSpeedBoundary);

                Log.verbose(TAG, "evaluateUserSpeed() - the speed " + LocationUtil.metersPerSecondToMph(lastUserSpeed) +
                        " mph was " + userSpeedPartitionReadingDesc + " of the boundaries " + boundariesDesc);

                // With mask 3 (lower and middle), a speed at or above the upper boundary gives 3 &
                // 4 = 0, which removes the geofences; a middle speed gives 3 & 2 = 2, which keeps
                // them.
                if ((g.userSpeedPartitions & userSpeedPartitionReading) == 0) {
                    Log.verbose(TAG, "evaluateUserSpeed() - geofencing is disabled when user speed is " + userSpeedPartitionReadingDesc);
                    removeAllGeofences(null);
                    return false;
                } else {
                    // An allowed speed resets the failing-to-trigger counter that
                    // evaluateLocationRefreshRequirement increments.
                    state.setLocationUpdatesFailingToTriggerFetch(0).saveState();
                    Log.verbose(TAG, "evaluateUserSpeed() - geofencing is enabled when user speed is " + userSpeedPartitionReadingDesc);
                }
            }
        }

        return true;
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        GeofenceConfig g = GeofenceConfig.getInstance(context);
        // INITIAL_TRIGGER_ENTER is always set, and DWELL is added when a minimum dwell is
        // configured, so geofences the device is already inside trigger on registration.
        builder.setInitialTrigger(((g.minDwellTimeForValidEntry > 0 ? GeofencingRequest.INITIAL_TRIGGER_DWELL : 0) | GeofencingRequest.INITIAL_TRIGGER_ENTER));
        // Reads the geofences field, so updateGeofences has to fill it before it calls this
        // method.
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * If {@link GeofenceConfig#useAlarmLocationUpdates} is set, this switches LocationManager over to use an
     * alarm-driven registration handler; otherwise the fused API registration handler is used.
     */
    private void updateLocationUpdateRegistrationHandler() {

        // Chooses the handler class from the config; a handler of the right type is kept, while
        // one of the wrong type is unregistered if needed and replaced.
        GeofenceConfig g = GeofenceConfig.getInstance(context);

        Class desiredClass =
                (g.useAlarmLocationUpdates) ? AlarmLocationUpdateRegHandler.class : FusedApiLocationUpdateRegHandler.class;

        Log.verbose(TAG, "updateLocationUpdateRegistrationHandler() -  using " + desiredClass.getSimpleName());

        boolean createNewRegHandler = true;

        if (registrationHandler != null) {

            // isAssignableFrom also accepts subclasses of the desired class as a correct
            // configuration.
            if (desiredClass.isAssignableFrom(registrationHandler.getClass())) {
                // configured correctly
                createNewRegHandler = false;
            } // wrong type; tear down existing one
            else if (registrationHandler.isRegisteredForLocationUpdates()) {
                registrationHandler.unregisterForLocationUpdates();
            }

        }

        if (createNewRegHandler) {

            // The static instance is passed rather than this; getInstance sets it before calling
            // here, so the two are the same object.
            registrationHandler = g.useAlarmLocationUpdates
                    ? new AlarmLocationUpdateRegHandler(context, instance)
                    : new FusedApiLocationUpdateRegHandler(context, instance);
        }

    }

    public int getCurrentInterval(Context context) {
        // Reads the misc preferences key "currentInterval" and returns 0 when it has never been
        // set.
        return M2MServiceUtil.getMiscPreferences(context).getInt("currentInterval", 0);
    }

    // for given user location, ascertain closest geofenced StoreLocation, returning null if unavailable
    StoreLocation getClosestTo(Context context, UserLocation userLocation) {

        final String debugTitle = "getClosestTo(context, newUserLocation:" + userLocation + ") - ";

        List<StoreLocation> list;

        // Locks on the list object the state returns and reads the same reference, so the lock
        // covers only that one read.
        synchronized (state.getLastNetworkRequestedBatch()) {
            list = state.getLastNetworkRequestedBatch();
        }

        Log.warnLogger.debug(TAG, debugTitle + "we have " + list.size() + " StoreLocations to eval");

        if (list.size() > 0) {
            // After sorting by distance from userLocation the head is the closest store; an empty
            // batch returns null.
            LocationUtil.sortByDistance(list, userLocation);
            StoreLocation sl = list.get(0);
            Log.warnLogger.debug(TAG, debugTitle + "returning StoreLocation:" + sl);
            return sl;
        } else {
            Log.warnLogger.debug(TAG, debugTitle + "no locations available to evaluate");
            return null;
        }
    }

    void setCurrentInterval(Context context, int interval) {
        // apply() writes asynchronously; an immediate getCurrentInterval still sees the new value
        // through the in-memory preferences.
        M2MServiceUtil.getMiscPreferences(context).edit().putInt("currentInterval", interval).apply();
    }

    /**
     * Returns the field itself, so callers see and can change the same list.
     */
    List<Geofence> getGeofenceList() {
        return geofenceList;
    }

    /**
     * Asks for high-accuracy updates for up to timeoutInSecs and delivers the first fix more
     * accurate than the threshold that arrives within that time; if none does, a timer one second
     * after the timeout falls back to the last known location. For example, with a 10 s timeout
     * and a 50 m threshold, a 30 m fix at 4 s is delivered, an 80 m fix is ignored, and with no
     * good fix getLastKnownLocation runs at 11 s.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdate(Context appContext, final int timeoutInSecs, long accuracy, final LocationCallback callback) {
        Log.warnLogger.verbose(TAG, "location update for side service");
        final String debugTitle = "getLocationUpdate(appContext," + timeoutInSecs + "," + accuracy + "," + callback + ") - ";
        FusedLocationProviderClient mLocationProvider = LocationServices.getFusedLocationProviderClient(context);
        final long TIME_SEC = 1000;
        final long DESIRED_TIME_TO_GET_LOCATION_SEC = timeoutInSecs;
        final long MILLISECS_PER_INTERVAL = 100;
        final long accuracyThreshold = accuracy;
        Log.warnLogger.verbose(TAG, debugTitle + "timeout in Secs: " + DESIRED_TIME_TO_GET_LOCATION_SEC);
        // The expiration is timeoutInSecs * 1000 ms, and the fastest interval of 100 ms lets fixes
        // arrive quickly while the request lasts.
        LocationRequest mLocationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(MILLISECS_PER_INTERVAL)
                .setExpirationDuration(timeoutInSecs * TIME_SEC);
        // Shared between the fallback timer and the location callback; setting it to true before
        // the callback runs stops the timer from sending a second location.
        final AtomicBoolean completed = new AtomicBoolean();
        // fall back to the last known location if no accurate fix arrives in time
        ExecutorUtil.schedule(() -> {
            if (!completed.get()) {
                Log.warnLogger.verbose(TAG, "Using Last Location after " + DESIRED_TIME_TO_GET_LOCATION_SEC + " secs");
                getLastKnownLocation(appContext, callback);
            }
        }, timeoutInSecs + 1);

        // Captured once when the request is made; the callback compares against it to decide
        // whether a fix came in time.
        long startTime = System.currentTimeMillis();

        com.google.android.gms.location.LocationCallback mLocationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.warnLogger.verbose(TAG, debugTitle + "location update :onLocationChanged:" + locationResult.toString());

                if( locationResult.getLastLocation()!=null ) {
                    final Location lastLocation = locationResult.getLastLocation();

                    // When the state has no last user location at all, even an inaccurate first
                    // fix is passed to the update handler.
                    if (state.getLastUserLocation() == null) {
                        locationUpdatedHandler.onLocationChanged(new UserLocation(lastLocation));
                    }



                    // getAccuracy is a radius in metres, so a smaller value means a better fix,
                    // and a fix equal to the threshold is rejected.
                    if (lastLocation.getAccuracy() < accuracyThreshold) {
                        Log.forcedLogger.info("inmarket.M2M", debugTitle + "onLocationChanged:" + "Accuracy is " + lastLocation.getAccuracy());

                        // A fix that is accurate enough but late is not delivered; completed stays
                        // false, so the fallback timer supplies the last known location instead.
                        if (System.currentTimeMillis() - startTime < DESIRED_TIME_TO_GET_LOCATION_SEC * 1000) {
                            Log.forcedLogger.info("inmarket.M2M", debugTitle + "callback.onLocation - got desired accuracy");
                            completed.set(true);
                            callback.onLocation(lastLocation);
                        } else {
                            Log.forcedLogger.info("inmarket.M2M", debugTitle + "Fetch Location is taking longer than," + DESIRED_TIME_TO_GET_LOCATION_SEC + " seconds");

                        }

                        // Updates are removed after the first accurate fix, whether or not it was
                        // in time; inaccurate fixes keep the request running until it expires.
                        mLocationProvider.removeLocationUpdates(this)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.forcedLogger.info("inmarket.M2M", debugTitle + "Success RemovingLocationUpdates ");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.forcedLogger.info("inmarket.M2M", debugTitle + "Failure RemovingLocationUpdates" + e.getLocalizedMessage());
                                    }
                                });
                    } else {
                        // Leaves the fallback timer able to fire for as long as only inaccurate
                        // fixes arrive.
                        completed.set(false);
                        Log.forcedLogger.info("inmarket.M2M", debugTitle + "Accuracy is " + lastLocation.getAccuracy());
                    }
                }
            }
        };
        // Callbacks are delivered on the main looper, so the callback and the state reads above
        // run on the UI thread.
        mLocationProvider.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
    }

    /**
     * Delivers the fused provider's cached fix; getLastLocation can succeed with null when no fix
     * is cached, so callbacks receive null on both that path and the failure path.
     */
    @SuppressLint("MissingPermission")
    public void getLastKnownLocation(Context appContext, final LocationCallback callback) {
        FusedLocationProviderClient mLocationProvider = LocationServices.getFusedLocationProviderClient(appContext);

        mLocationProvider.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        Log.warnLogger.verbose(TAG, "location update :Using Last Location");
                        callback.onLocation(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // On failure the callback receives null, as when no cached fix exists.
                    @Override
                    public void onFailure(Exception e) {
                        callback.onLocation(null);
                    }
                });
    }

    /**
     * Removes every geofence registered under the shared PendingIntent; the completion runs only
     * on the early return when no such PendingIntent exists, and the removal path below does not
     * call it.
     */
    void removeAllGeofences(final Runnable completion) {
        final String debugTitle = "removeAllGeofences(" + completion + ") - ";

        Log.warnLogger.debug(TAG, debugTitle + " entered");

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a null result means
        // no geofences were added through it in this app.
        if (createGeofencePendingIntent(context, PendingIntent.FLAG_NO_CREATE) == null) {
            Log.warnLogger.debug(TAG, debugTitle + "no geofence pending intent exists");
            if (completion != null) {
                completion.run();
            }
            return;
        }
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        if (M2MBeaconMonitor.hasFineLocationAccess(context)) {
            // Removal is keyed by the PendingIntent, so both the store geofences and the boundary
            // region are removed together.
            mGeofencingClient.removeGeofences(getGeofencePendingIntent(context))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // geofences removed
                            LocationManagerCallbacks.notifyRegionChanged(false, null, null);
                            // Listeners are first told that no region is active, with null region
                            // details, before the event is logged.
                            UiUtil.logEvent(context, "geofences removed");
                            Log.warnLogger.debug(TAG, "Success on ResultCallback, geofences removed");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.warnLogger.debug(TAG, debugTitle + "Failure to remove GeoFences, message=" + e.getLocalizedMessage());

                        }
                    });
        } else {
            Log.warnLogger.debug(TAG, debugTitle + " NO Fine Access location.");
        }
    }

    /**
     * Receives the broadcasts sent by startService, stopService and restartService and forwards
     * them to the singleton's handleIntent.
     */
    public static class LocationManagerBroadcastReceiver extends BroadcastReceiver {

        static {
            String tag = "inmarket." + LocationManagerBroadcastReceiver.class.getSimpleName();
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // When the monitor is not initialized, handleUninitialized decides whether to drop the
            // broadcast; if it returns false the intent is still handled.
            if (!M2MBeaconMonitor.isInitialized()) {
                if (M2MServiceUtil.handleUninitialized(context, LocationManagerBroadcastReceiver.class, "onReceive"))
                    return;
            }
            // getInstance is given the receiver's context and resets the singleton's fields before
            // handleIntent runs.
            getInstance(context).handleIntent(intent);
        }

    }

    /**
     * Sends msg as a device log entry under the "location-manager" category using the current
     * context field.
     */
    void logMessage(final String msg) {
        M2MServiceUtil.sendDeviceLogEntry3(context, "location-manager", msg);
    }

    /**
     * Dual-purpose.  If timeoutInSeconds is 0, it returns cached location right away.  Otherwise we
     * try to fetch high accuracy fix.
     *
     * @param timeoutInSecs 0 for the cached location, otherwise the timeout of the high accuracy fix
     * @param callback receives the location
     * @return false if location permission is missing, true otherwise
     */
    public boolean requestLocation(Context appContext, int timeoutInSecs, final LocationCallback callback) {
        // True means a request was issued, not that a location was found; a timeout of 0 uses the
        // cached fix, and any other value asks for a fix with a fixed 50 m accuracy threshold.
        if (M2MBeaconMonitor.hasLocationPermission()) {
            if (timeoutInSecs == 0)
                getLastKnownLocation(appContext, callback);
            else
                requestLocationUpdate(appContext, timeoutInSecs, 50, callback);
            return true;
        }
        return false;
    }

    /**
     * Look at the user's current location and state to determine whether or not a locations refresh
     * is strongly needed.
     *
     * @param userLocation the latest location coming in from the location updated handler
     * @return whether or not location refresh seems unavoidable
     */
    public boolean evaluateLocationRefreshRequirement(UserLocation userLocation, boolean checkExcessive) {

        // A refresh is wanted when no fetch has succeeded yet, when the user has moved beyond
        // minDistanceForLocationUpdate, or when the refresh interval has passed; it is refused
        // while a fetch is running or when the speed check disables geofencing.
        GeofenceConfig g = GeofenceConfig.getInstance(context);

        long currentTime = System.currentTimeMillis();

        final String debugTitle = "evaluateLocationRefreshRequirement(" + userLocation + ") - ";

        boolean newLocRequired = false;

        // if no location has come from the server yet, the decision is easy
        if (state.getLastSuccessfulLocationsRequestedAt() == null) {

            // With no saved request location, distance and time are not checked and a refresh is
            // always wanted, though the running and speed checks below can still refuse it.
            Log.warnLogger.debug(TAG, debugTitle + "there is no last successful locations request location, so returning true");
            newLocRequired = true;

        } else {

            // evaluate distance between the passed in location and the location from last request
            double distance = LocationUtil.haversineDistanceMeters(userLocation, state.getLastSuccessfulLocationsRequestedAt());

            // The distance is measured from where the last successful fetch was requested, not
            // from the last update received.
            Log.warnLogger.debug(TAG, debugTitle + "distance from previous location " + distance);

            // A minDistanceForLocationUpdate of 0 turns the distance rule off; with 1000 m, a
            // distance of 1500 m requires a refresh and one of exactly 1000 m does not.
            if (g.minDistanceForLocationUpdate > 0 && g.minDistanceForLocationUpdate < distance) {
                Log.warnLogger.debug(TAG, debugTitle + "distance from last location " + distance + " is greater than " +
                        "minDistanceForLocationUpdate " + g.minDistanceForLocationUpdate);
                newLocRequired = true;
            } else if (state.getLastSuccessfulLocationsRequestTime() + g.locationRefreshIntervalSecs * 1000 < currentTime) {

                // With a last success at time T and an interval of 600 s, a refresh is due once
                // now is later than T + 600000 ms; this is checked only when the distance rule did
                // not fire.
                long millisLimit = state.getLastSuccessfulLocationsRequestTime() + g.locationRefreshIntervalSecs * 1000;

                Log.warnLogger.debug(TAG, debugTitle + "locations refresh last at " + millisLimit + " is greater than now, at " + currentTime);
                newLocRequired = true;
            }
        }

        // checkExcessive only decides whether the location is logged; it has no effect on the
        // return value.
        if (checkExcessive) {

            if (locationLogger != null && userLocation != null) {
                locationLogger.addLocation(userLocation);
            }
        } else {
            Log.warnLogger.debug(TAG, debugTitle + "GOGOGO.  Not Logging as this location already exists.");
        }

        // Let's not bother firing a request if one seems likely to be running
        boolean lastLocationRefreshIsRunning = locationFetchRunning || ExecutorUtil.isTaskRunning(GetLocationsNetTask.class);

        // A running fetch returns false early, so neither evaluateUserSpeed nor the failure
        // counter is touched.
        if (lastLocationRefreshIsRunning) {
            UiUtil.logEvent(context, debugTitle + "STOPPED.  Last location refresh is still running.");
            Log.warnLogger.debug(TAG, debugTitle + "STOPPED.  Last location refresh is still running.");
            return false;
        }

        Log.warnLogger.debug(TAG, debugTitle + "GOGOGO.  Last location refresh is NOT running.");

        // evaluateUserSpeed runs first so its side effects (removing geofences or resetting the
        // counter) happen even when no refresh is required.
        boolean go = evaluateUserSpeed() && newLocRequired; // order is important as evaluateUserSpeed has a side effect of changing state

        // Each location update that does not lead to a fetch increments the failing-to-trigger
        // counter by one.
        if (!go) {

            // This counter is reset to 0 by a successful fetch and by evaluateUserSpeed when the
            // speed is allowed.
            state.setLocationUpdatesFailingToTriggerFetch(state.getLocationUpdatesFailingToTriggerFetch() + 1);
        }

        return go;
    }

    /**
     * Returns the saved boundary region, which is centred on the user and named
     * "m2m-locations-batch-boundary", not a real store.
     */
    public StoreLocation getLastStoreLocation() {
        return state.getLastBoundaryRegion();
    }

    /**
     * Initiate a fetch of Store Locations from the server. Move them into memory. Also, refresh all
     * the geofences with the new info.
     */
    void initiateLocationsFetch(Context appContext, UserLocation userLocation) {
        // Runs only one fetch at a time: it takes a fix (high accuracy when the current one is too
        // coarse), runs GetLocationsNetTask, then on success saves the batch, rebuilds the
        // geofences and starts location updates if they are not registered.
        String debugTitle = "initiateLocationsFetch() - ";

        // A fetch already in progress drops this call rather than queueing it.
        if (locationFetchRunning) {
            Log.warnLogger.warn(TAG, debugTitle + "already running");
            return;
        }

        Log.warnLogger.verbose(TAG, debugTitle + "kicking off a new location refresh");

        if (appContext == null) {
            Log.warnLogger.verbose(TAG, debugTitle + "context is null, so returning");
            return;
        }

        Log.warnLogger.verbose(TAG, debugTitle + "context is " + appContext);

        // record the current app context; it will be used for future geofence APIs
        context = appContext;

        // Every geofence call made after this point, including those in the async callbacks below,
        // uses the context stored just above.
        GeofenceConfig g = GeofenceConfig.getInstance(context);

        locationFetchRunning = true;
        // Each fetch gets a new generation number, so a safety timer left over from an earlier
        // fetch cannot clear the flag of a later one.
        final int generation = ++locationFetchGeneration;

        // reset the running flag after a reasonable interval in case the fetch never completes
        final int MAX_EXPECTED_LOCATIONS_IMPORT_TIME = 30; // seconds

        // With a 15 s high-accuracy timeout, the flag is forced back to false after 15 + 30 = 45 s
        // if no listener has cleared it.
        final int retryInterval = g.highAccuracyFixTimeoutSecs + MAX_EXPECTED_LOCATIONS_IMPORT_TIME;

        ExecutorUtil.schedule(() -> {
            // The reset happens only when this same fetch is still the latest one and the flag is
            // still set.
            if (locationFetchRunning && generation == locationFetchGeneration) {
                Log.warnLogger.verbose(TAG, "locationFetchRunning safety flag reset enacted");
                locationFetchRunning = false;
            }
        }, retryInterval);

        // Shared by both branches below; it receives either the high-accuracy result or the
        // passed-in fix converted to a Location.
        LocationCallback whenWeHaveLocation = fixedLocation -> {

            // if location is null, fall back to the passed in location

            String debugTitle1 = debugTitle + " - whenWeHaveLocation - ";

            Log.warnLogger.verbose(LocationManager.TAG, debugTitle1 + "entering");

            // Only when the fix and the passed-in location are both null is the fetch abandoned,
            // and the running flag is cleared.
            if (fixedLocation == null && userLocation == null) {
                Log.warn(TAG, debugTitle1 + "location and _imLocation was null.  Location fetch has failed, finally.  Returning.");
                locationFetchRunning = false;
                return;
            }

            final UserLocation userLocation1;

            // A null fix, for example from a failed cached lookup, falls back to the location the
            // fetch started with.
            if (fixedLocation == null) {
                Log.warn(TAG, debugTitle1 + "location was null.  Falling back to passed in location");
                userLocation1 = new UserLocation(userLocation);
            } else {
                userLocation1 = new UserLocation(fixedLocation);
            }

            // initiate a network request for more location values
            GetLocationsNetTask task = new GetLocationsNetTask(userLocation1);

            // if all goes well, make note of the time, save locations, apply geofences and flip the locationFetchRunning back to false
            task.setSuccessListener(() -> {

                // Clearing the flag first lets a new fetch start even if the work below throws.
                locationFetchRunning = false;

                Context appContext1 = context;

                // Retry count -1, counter 0, and the request location and time saved here are what
                // evaluateLocationRefreshRequirement reads for its distance and interval checks.
                state.setLocationRefreshRetryCount(-1)
                        .setLocationUpdatesFailingToTriggerFetch(0).setLastSuccessfulLocationsRequestedAt(userLocation1)
                        .setLastSuccessfulLocationsRequestTime(System.currentTimeMillis()).saveState();

                List<StoreLocation> locations1 = task.storeLocations;

                // An empty or null result still counts as a success for timing, but the saved
                // batch and the geofences are left unchanged.
                if (locations1 != null && locations1.size() > 0) {

                    Log.warnLogger.verbose(TAG, debugTitle1 + "locations have size " + locations1.size());

                    LocationManagerCallbacks.notifyStoreLocationsUpdated(userLocation1, locations1);

                    // save locations so we can use them again later
                    saveStoreLocations(context, task.storeLocations);
                    // move over to a geofences view of the world
                    updateGeofences(userLocation1, task.storeLocations);

                } else {
                    Log.warnLogger.verbose(TAG, debugTitle1 + "locations apparently unavailable");
                }

                // start location updates if not already kicked off
                if (!registrationHandler.isRegisteredForLocationUpdates()) {
                    // startService still applies its own opt-in, permission and kickoff checks
                    // before anything is broadcast.
                    Log.warnLogger.verbose(TAG, debugTitle1 + "we are not registered for location updates, so STARTING LOCATION SERVICE FROM RECEIVER");
                    startService(appContext1.getApplicationContext());
                } else {
                    Log.warnLogger.verbose(TAG, debugTitle1 + "already registered for location updates");
                }
            });

            // After an error the flag is cleared, then the same task is scheduled again 30 units
            // later when State reports failures; otherwise the fix is logged as a failed location.
            task.setErrorListener(error -> {
                Log.warnLogger.verbose(TAG, debugTitle1 + "there was an error in the locations fetch request " + error.toString());
                locationFetchRunning = false;
                State s = State.getInstance();
                s.recordFailure();
                if (s.getFailureCount() > 0) {
                    ExecutorUtil.schedule(task, 30);
                } else {
                    FailedLocLogger.getInstance(context).logLocation(userLocation1);
                }
            });

            // A delay of 0 runs the network task as soon as the executor allows, off the calling
            // thread.
            ExecutorUtil.schedule(task, 0);
        };

        // see if a high accuracy fix is required
        if (g.highAccuracyFixEnabled && g.desiredAccuracy > 0 && g.highAccuracyFixTimeoutSecs > 0 && userLocation.getAccuracy() > g.desiredAccuracy) {
            // Reached only when high-accuracy fixes are enabled, the desired accuracy and timeout
            // are positive, and the current fix's accuracy radius is larger than desired, for
            // example 120 m against a desired 50 m.
            Log.warnLogger.verbose(TAG, debugTitle + userLocation.getAccuracy() + " accuracy was less than desired " + g.desiredAccuracy + ", so fetching high accuracy fix ");
            requestLocationUpdate(context, g.highAccuracyFixTimeoutSecs, g.desiredAccuracy, freshLocation -> {
                whenWeHaveLocation.onLocation(freshLocation);
            });
        } else {
            // The fix is good enough, so its UserLocation is converted back to a Location and the
            // fetch continues at once.
            Log.warnLogger.verbose(TAG, debugTitle + "accuracy was fine, so moving forward");
            // Accuracy is ok, complete chain of events with same accuracy fix
            whenWeHaveLocation.onLocation(userLocation.toLocation());
        }

        return;
    }

    /**
     * Synchronized so only one instance is created, but every call resets state, context, the
     * update handler, the registration handler and the logger on it from the given context, which
     * must not be null.
     */
    public static synchronized LocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManager();
        }

        instance.state = LocationManagerState.getInstance(context);
        instance.context = context.getApplicationContext();
        // Each call builds a new LocationUpdatedHandler, so earlier references held elsewhere
        // point to a different handler than this one.
        instance.locationUpdatedHandler = new LocationUpdatedHandler(context, instance);
        instance.updateLocationUpdateRegistrationHandler();

        instance.locationLogger = LocationLogger.getInstance(context);
        return instance;
    }

    /**
     * Reads from the persisted state, so it returns whatever was last saved, or null before any
     * update.
     */
    public UserLocation getLastUserLocation() {
        return state.getLastUserLocation();
    }

    /**
     * Logs a geofence API result: the request id on success, otherwise the message LocationUtil
     * builds from the status code.
     */
    private static class GeofenceApiResultCallback implements ResultCallback<Status> {

        private LocationManager locationManager;

        private String geofenceRequestId;

        @Override
        public void onResult(Status status) {
            // On success the request id is both shown as a UI event and written to the debug log.
            if (status.isSuccess()) {
                UiUtil.logEvent(locationManager.context, geofenceRequestId);
                Log.warnLogger.debug(TAG, "Success on ResultCallback, " + geofenceRequestId);
            } else {
                final String errorMessage = LocationUtil.geofenceErrorMessage(locationManager.context, status.getStatusCode());
                Log.warnLogger.error(TAG, errorMessage);
            }
        }
    }


}
