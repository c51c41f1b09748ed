/*
 * Handles geofence transition broadcasts from Play services location. After an SDK-initialization
 * check it decodes the GeofencingEvent and picks a user location: the event's triggering location,
 * or the last stored one. The batch boundary fence is treated as a location-change signal, and
 * handling ends there when it fired alone. Otherwise the boundary fence is filtered out, the
 * closest store and its matching fence are found, and listeners are notified. An entry, dwell or
 * exit handler then updates the shared geofence list and beacon sleep state and queues a location
 * network task, and every valid transition ends with a device log entry and an info log line.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.BeaconServiceControl;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

public class GeofencingBroadcastReceiver extends BroadcastReceiver {
    protected static final String logTag = "inmarket." + GeofencingBroadcastReceiver.class.getSimpleName();

    /**
     * Maps a transition code to the short tag used as the device log entry type, both for the
     * boundary-only entry and for the final log in onReceive; any other code gives "unknow-event".
     */
    private String transitionTypeName(int transitionType) {
        String logTypeName;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                logTypeName = "geo-dwell";
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                logTypeName = "geo-region-entry";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                logTypeName = "geo-region-exit";
                break;
            default:
                logTypeName = "unknow-event";
                break;
        }
        return logTypeName;
    }

    /**
     * Same switch as transitionTypeName but returns localized text from the string resources, used
     * only for the human-readable info log line.
     */
    private String transitionMessage (Context context, int transitionType) {
        String proximityTypeName;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                proximityTypeName = context.getString(R.string.m2m_geofence_transition_dwelled);
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                proximityTypeName = context.getString(R.string.m2m_geofence_transition_entered);
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                proximityTypeName = context.getString(R.string.m2m_geofence_transition_exited);
                break;
            default:
                proximityTypeName = context.getString(R.string.m2m_unknown_geofence_transition);
                break;
        }
        return proximityTypeName;
    }

    /**
     * Builds the info log line. Dwell gets the configured dwell time, e.g. minDwellTimeForValidEntry 30 with
     * fences 101 and 102 gives "<dwelled text> for 30 seconds: 101, 102". An empty list ends in ":
     * ".
     */
    private String transitionLogMessage (Context context, int transitionType, List<Geofence> triggeringGeofences) {
        GeofenceConfig config = GeofenceConfig.getInstance(context);
        String transitionDesc = transitionMessage(context, transitionType);
        // Dwell is recognized by comparing the resolved text, ignoring case, with the dwelled
        // string rather than by checking the type code.
        if (transitionDesc.equalsIgnoreCase(context.getString(R.string.m2m_geofence_transition_dwelled)))
            transitionDesc += " for " + config.minDwellTimeForValidEntry + " seconds";

        // Request ids are collected in the order the event lists the fences.
        List<String> fenceIds = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            fenceIds.add(geofence.getRequestId());
        }

        return transitionDesc + ": " + TextUtils.join(", ", fenceIds);
    }

    /**
     * Builds " Loc:<id>" per fence, e.g. fences 101 and 102 give " Loc:101 Loc:102", logs it and
     * returns it for the device log entry.
     */
    private String geofenceListDescription (List<Geofence> triggeringGeofences){
        final StringBuilder progress = new StringBuilder();
        for (Geofence geofence : triggeringGeofences) {
            progress.append(" Loc:").append(geofence.getRequestId());
        }
        Log.warnLogger.info(logTag, "getDeviceLogGeofenceListString() - geofence list: - " + progress.toString());
        return progress.toString();
    }

    /**
     * Exit path: drops the exited fences from the shared geofence list, derives the beacon sleep
     * state from what remains, and queues an exit notification for one location id.
     */
    private void handleGeofenceExit(Context context, State state,
                                        List<Geofence> triggeringGeofences,
                                        Geofence closestFence,
                                        UserLocation userLocation) {
        Log.warnLogger.debug(logTag, "handleGeofenceExit() - entered");

        final LocationManager locationManagerSingleton = LocationManager.getInstance(context);

        // Removal must come before the size check below, which decides whether the user is still
        // inside another tracked fence.
        locationManagerSingleton.getGeofenceList().removeAll(triggeringGeofences);

        final boolean inForeground = State.getInstance().isAppForeground(context);

        // Foreground always means regular sleep. In background, two tracked fences with one exited
        // leaves one, giving INSIDE_GEOFENCE_RESET_BEACON_SLEEP, while none left gives
        // BEACON_SLEEP_DECAY.
        state.setBeaconSleepState(inForeground ?
                State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP :
                locationManagerSingleton.getGeofenceList().size() > 0 ?
                    State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP : //Leaving one of many geofences
                    State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY
        );

        LocationNotifyExitNetTask netWorkTask = new LocationNotifyExitNetTask();
        netWorkTask.userLocation = userLocation;

        // Picks the fence matching the closest store, else the first non-boundary fence. onReceive
        // already removed boundary fences, so a non-empty list always yields a fence here, and
        // only an empty list leaves the id null.
        String locationId = null;
        if(closestFence != null) {
            locationId = closestFence.getRequestId();
        } else if (triggeringGeofences.size() > 0) {
            locationId = getFirstRealGeofence(triggeringGeofences).getRequestId();
        } else {
            Log.warnLogger.info(logTag, "handleGeofenceExit() - LocationId is null");
        }

        netWorkTask.locationId = locationId;
        netWorkTask.geofenceLatLong = true;
        ExecutorUtil.execute(netWorkTask);
    }

    /**
     * Entry path: adds the entered fences to the shared list, moves beacon sleep to the
     * inside-geofence state when in background, and reports the entry only when no minimum dwell
     * time is configured.
     */
    private void handleGeofenceEntry(Context context, GeofenceConfig config,
                                    State state,
                                    List<Geofence> triggeringGeofences,
                                    Geofence closestFence,
                                    UserLocation userLocation, StoreLocation closest) {
        Log.warnLogger.debug(logTag, "handleGeofenceEntry() - entered");

        final LocationManager locationManagerSingleton = LocationManager.getInstance(context);

        locationManagerSingleton.getGeofenceList().addAll(triggeringGeofences);

        // Read before setBeaconSleepState below overwrites it, since the reset decision depends on
        // the previous state.
        final State.BEACON_SLEEP_STATE beaconSleepState = state.getBeaconSleepState();
        final State.BEACON_SLEEP_STATE newSleepState;
        // In foreground, regular sleep applies and no beacon sleep reset is done.
        if (State.getInstance().isAppForeground(context)) {
            newSleepState = State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP;
        } else {
            /* Reset beacon sleep only if we are currently decaying, but not if already regular-sleep */
            if (beaconSleepState == State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY) {
                BeaconServiceControl.resetBeaconSleep(context);
            }
            newSleepState = State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP;
        }
        state.setBeaconSleepState(newSleepState);

        // Entry reports only at 0 and dwell only above 0, so each visit is reported once. A
        // negative minDwellTimeForValidEntry means neither reports.
        if (config.minDwellTimeForValidEntry == 0)  {
            // Same location id choice as the exit path: the closest store's fence, else the first
            // non-boundary fence, else null.
            String locationId = null;
            if(closestFence != null) {
                locationId = closestFence.getRequestId();
            } else if (triggeringGeofences.size() > 0) {
                locationId = getFirstRealGeofence(triggeringGeofences).getRequestId();
            } else {
                Log.warnLogger.info(logTag, "handleGeofenceEntry() - LocationId is null");
            }

            LocationNotifyNetTask netWorkTask = new LocationNotifyNetTask();
            netWorkTask.userLocation = userLocation;
            netWorkTask.locationId = locationId;
            netWorkTask.geofenceLatLong = true;
            ExecutorUtil.execute(netWorkTask);
        } else {
            Log.warnLogger.info(logTag, "handleGeofenceEntry() - not handling here, as min dwell time is set");
        }
    }

    /**
     * Dwell path: unlike entry and exit, it leaves the geofence list and beacon sleep state alone
     * and only reports the location when a minimum dwell time is configured.
     */
    private void handleGeofenceDwell(GeofenceConfig config,
                                    List<Geofence> triggeringGeofences,
                                    Geofence closestFence,
                                    UserLocation userLocation) {
        Log.warnLogger.debug(logTag, "entered");

        if (config.minDwellTimeForValidEntry > 0) {
            String locationId = null;
            if(closestFence != null) {
                locationId = closestFence.getRequestId();
            } else if (triggeringGeofences.size() > 0) {
                locationId = getFirstRealGeofence(triggeringGeofences).getRequestId();
            } else {
                Log.warnLogger.info(logTag, "handleGeofenceDwell() - LocationId is null");
            }
            LocationNotifyNetTask netWorkTask = new LocationNotifyNetTask();
            netWorkTask.userLocation = userLocation;
            netWorkTask.locationId = locationId;
            netWorkTask.geofenceLatLong = true;
            ExecutorUtil.execute(netWorkTask);
        } else {
            Log.warnLogger.info(logTag, "handleGeofenceDwell() - not handling here, as min dwell time is not set");
        }
    }

    /* Returns the first geofence that is not the boundary geofence */
    private Geofence getFirstRealGeofence(final List<Geofence> triggeringGeofences) {
        // Returns null when the list is empty or holds only boundary fences; the id test ignores
        // case.
        Geofence result = null;
        for (Geofence fence : triggeringGeofences) {
            if (fence.getRequestId().equalsIgnoreCase("m2m-locations-batch-boundary")) {
                continue;
            }
            result = fence;
            break;
        }
        return result;
    }

    /**
     * Returns a new list in the original order with every boundary fence removed; the input list
     * is left as it was.
     */
    private List<Geofence> withoutBoundaryGeofences (final List<Geofence> triggeringGeofences) {
        final List<Geofence> result = new ArrayList<>();
        for (Geofence fence : triggeringGeofences) {
            if (fence.getRequestId().equalsIgnoreCase("m2m-locations-batch-boundary")) {
                continue;
            }
            result.add(fence);
        }
        return result;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // When the SDK is not initialized, handleUninitialized decides: a true result ends
        // handling here, while false lets the event be processed anyway.
        if (! M2MBeaconMonitor.isInitialized()) {
            if (M2MServiceUtil.handleUninitialized(context, GeofencingBroadcastReceiver.class, "onReceive"))
                return;
        }

        Log.warnLogger.debug(logTag, "onReceive() - " + "entered");

        final GeofenceConfig config = GeofenceConfig.getInstance(context);
        // Holds " - " followed by the intent's string form, and is appended to each device log
        // entry written below.
        String date = " - " + intent.toString();

        // The application context is handed to State and used for the rest of the handling,
        // including the handlers and log entries.
        final Context baseContext = context.getApplicationContext();
        State.getInstance().setContext(baseContext);

        // Get the Geofencing intent
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On an error nothing else is read from the event and no state changes; only the
        // translated error code is logged.
        if (geofencingEvent.hasError()) {
            String errorMsg = LocationUtil.geofenceErrorMessage(baseContext, geofencingEvent.getErrorCode());
            Log.warnLogger.error(logTag, "onReceive() - geofencing event " + geofencingEvent + " has an error: " + errorMsg);
            return;
        }

        /* Get the transition type i.e. ENTER or DWELL or EXIT as mentioned in Geofence.Builder */
        int geofenceTransitionType = geofencingEvent.getGeofenceTransition();

        UserLocation userLocation;

        //noinspection ConstantConditions
        if(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 5000000) {
            Log.warnLogger.debug(logTag, "onReceive() - " + "going with geofence triggering location");

            /* Triggering location for a geofence is the call to Location Services, which caused the Geofence events to trigger */
            Location location = geofencingEvent.getTriggeringLocation();
            userLocation = new UserLocation(location);
        } else {
            Log.warnLogger.debug(logTag, "onReceive() - " + "going with persistentState last user location");

            // This path takes the persisted LocationManagerState value, which stays null if no
            // user location was ever stored.
            LocationManagerState persistantState = LocationManager.getInstance(context).state;
            /* Older Play services: fall back to the last stored user location */
            userLocation = persistantState.getLastUserLocation();
        }

        // Get the Geofences that triggered the intent
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // Each boundary fence in the event feeds the location into the location-change flow.
        // Handling stops here only when the boundary fence is the sole triggering fence, after a
        // BOUNDARY device log entry and a listener notification with the last store location.
        for (Geofence geofence : triggeringGeofences) {
            if (geofence.getRequestId().equalsIgnoreCase("m2m-locations-batch-boundary")) {
                Log.warnLogger.debug(logTag, "onReceive() - " + "boundary geofence triggered");
                LocationManager locationManagerSingleton = LocationManager.getInstance(context);

                /* Feed the boundary crossing into the location change flow */
                locationManagerSingleton.locationUpdatedHandler.onLocationChanged(userLocation);

                if (triggeringGeofences.size() == 1) { /* No store locations triggered; just the bounding region.*/
                    String geoFenceDesc = transitionTypeName(geofenceTransitionType);
                    M2MServiceUtil.sendDeviceLogEntry3(baseContext, geoFenceDesc, "BOUNDARY" + date);
                    LocationManagerCallbacks.notifyGeofenceEvent(userLocation, locationManagerSingleton.getLastStoreLocation(), geofencingEvent);
                    Log.warnLogger.debug(logTag, "onReceive() - " + "only the bounding region was triggered");
                    return;
                }
            }
        }
        /* Exclude boundary geofence from further processing */
        triggeringGeofences = withoutBoundaryGeofences(triggeringGeofences);
        Log.warnLogger.debug(logTag, "onReceive() - " + "excluding possible boundary, " + triggeringGeofences.size() + " fences were triggered");

        // Mode 0 also feeds the location into the location-change flow. When the boundary fence
        // fired too, this is a second call with the same location, which LocationUpdatedHandler
        // treats as no movement because the stored timestamp matches.
        if (userLocation != null && config.geofenceLocationUpdateMode == 0) {
            LocationManager.getInstance(context).locationUpdatedHandler.onLocationChanged(userLocation);
        }

        /* Determine nearest store */
        StoreLocation storeLocation = LocationManager.getInstance(context).getClosestTo(baseContext, userLocation);
        Log.warnLogger.debug(logTag, "onReceive() - " + "closest is " + storeLocation);

        // Listeners are notified before the transition handlers run, and the closest store passed
        // to them may be null.
        LocationManagerCallbacks.notifyGeofenceEvent(userLocation, storeLocation, geofencingEvent);

        /* determine geofence for the closest store; perhaps null if no store was near */
        Geofence closestFence = null;
        // closestFence stays null when there is no closest store or when no triggering fence id
        // matches its location id; the first match wins.
        if (storeLocation != null) {
            for (Geofence geofence : triggeringGeofences) {
                if (storeLocation.getLocationId() == Long.valueOf(geofence.getRequestId())) {
                    closestFence = geofence;
                    Log.warnLogger.debug(logTag, "onReceive() - " + "closest geofence is " + closestFence);
                    break;
                }
            }
        }

        GeofenceConfig geofenceConfig = GeofenceConfig.getInstance(baseContext);

        State state = State.getInstance();

        // Only these three types reach a handler; any other code is logged as invalid and no
        // handler runs.
        if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            handleGeofenceEntry(baseContext, geofenceConfig, state, triggeringGeofences, closestFence, userLocation, storeLocation);
        } else if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
            handleGeofenceDwell(geofenceConfig, triggeringGeofences, closestFence, userLocation);
        } else if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            handleGeofenceExit(baseContext, state, triggeringGeofences, closestFence, userLocation);
        } else {
            Log.warnLogger.error(logTag, "onReceive() - " + baseContext.getString(R.string.m2m_geofence_transition_invalid_type, geofenceTransitionType));
        }

        // Repeats the type check so the device log entry and the info line are written only for
        // the three known transitions.
        if ((geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT) ||
                (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_DWELL)) {
            if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER)
                LocationManager.getInstance(context).getGeofenceList().addAll(triggeringGeofences);

            String geofenceMessage = geofenceListDescription(triggeringGeofences);
            String logTypeName = transitionTypeName(geofenceTransitionType);

            M2MServiceUtil.sendDeviceLogEntry3(baseContext, logTypeName, geofenceMessage + date);

            // Reuses the variable for the localized info message, e.g. the dwelled text with " for
            // 30 seconds: 101, 102" appended.
            geofenceMessage = transitionLogMessage(baseContext, geofenceTransitionType, triggeringGeofences);
            Log.warnLogger.info(logTag, "onReceive() - " + geofenceMessage);
        } else {
            Log.warnLogger.error(logTag, "onReceive() - " + baseContext.getString(R.string.m2m_geofence_transition_invalid_type, geofenceTransitionType));
        }
    }
}
