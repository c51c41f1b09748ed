/*
 * Schedules periodic location checks with one-shot AlarmManager wakeups rather than continuous
 * location updates. One broadcast PendingIntent, matched by its action, target receiver and
 * request code, doubles as the registration state: if it exists, a loop is considered scheduled.
 * When the alarm fires, AlarmBroadcastReceiver has the handler request a single fix, which flows
 * to the LocationManager's locationUpdatedHandler. When the config enables alarm updates, the
 * receiver also cancels and reschedules the next alarm, so the loop continues only through that
 * re-registration. The sleep interval is kept in the LocationManager, which the fused handler also
 * writes.
 */
package com.nortafen.m2m.internal.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;

public class AlarmLocationUpdateRegHandler implements LocationUpdateRegistrationHandler {
    private static final String logTag = "inmarket." + AlarmLocationUpdateRegHandler.class.getSimpleName();
    /**
     * Holds the application context, so the handler never keeps a shorter-lived context passed to
     * the constructor.
     */
    private Context appContext;
    private LocationManager locationManager;

    public AlarmLocationUpdateRegHandler(Context context, LocationManager locationManager) {
        appContext = context.getApplicationContext();
        this.locationManager = locationManager;
    }


    // LocationUpdateRegistrationHandler Methods



    public static final String locationUpdateAction = AlarmLocationUpdateRegHandler.class.getCanonicalName() + ".IM_LFP_ACTION";

    /**
     * Cancels the alarm and then runs the callback synchronously on the calling thread; the
     * callback runs even when nothing was scheduled.
     */
    @Override
    public void stopLocationUpdates(Runnable completionCallback) {
        unregisterForLocationUpdates();
        if (completionCallback != null) {
            completionCallback.run();
        }
    }

    /**
     * Every call builds an identical intent and request code, so the system resolves it to the
     * same PendingIntent each time. With FLAG_NO_CREATE this is a pure lookup that returns null
     * when none exists. With FLAG_UPDATE_CURRENT it creates the PendingIntent or reuses the
     * existing one.
     */
    private PendingIntent getLocationRequestPendingIntent(Context context, int alarmFlag) {
        Intent intent = new Intent(locationUpdateAction);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, AlarmBroadcastReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                AlarmBroadcastReceiver.class.hashCode(),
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
        // Non-null means a PendingIntent is still alive; it stays alive after its alarm is
        // delivered and until it is cancelled.
        pendingIntent = getLocationRequestPendingIntent(appContext, PendingIntent.FLAG_NO_CREATE);
        Log.warnLogger.verbose(logTag, "isRegisteredForLocationUpdates() - pendingIntent = " + pendingIntent);
        return (pendingIntent != null);
    }

    @Override
    public void registerForLocationUpdates() {
        // Prevents a second, overlapping alarm while one is pending.
        if (getLocationRequestPendingIntent(appContext, PendingIntent.FLAG_NO_CREATE) != null) {
            Log.verbose(logTag, "registerForLocationUpdates() - loop is already scheduled");
            return;
        }

        // Do everything we need to do to get some reasonable interval set
        GeofenceConfig config = GeofenceConfig.getInstance(appContext);
        config.refresh();
        // Each registration resets the shared interval to normalSleep, overwriting any other value
        // set meanwhile.
        locationManager.setCurrentInterval(appContext, config.normalSleep);
        Log.warnLogger.debug(logTag, "registerForLocationUpdates() - " + "geofence_normal_sleep: " + locationManager.getCurrentInterval(appContext));

        PendingIntent pendingIntent = getLocationRequestPendingIntent(appContext, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        long millisTillNextFetch;
        // With no stored location yet, the first wakeup comes after 5 s. Otherwise the interval,
        // in seconds, is converted to ms; for example, 300 gives 300000 ms.
        if(locationManager.state.getLastUserLocation() == null) {
            millisTillNextFetch = 5 * 1000;
        } else {
            millisTillNextFetch = locationManager.getCurrentInterval(appContext) * 1000;
        }
        long wakeTime = System.currentTimeMillis() + millisTillNextFetch;

        Log.verbose(logTag, "registerForLocationUpdates() - currentInterval is " + locationManager.getCurrentInterval(appContext) + ", currentTime is " + new Date() + ", wakeTime is " + new Date(wakeTime));

        // From KitKat on, set() may be deferred and batched, so setExact is used. From API 23 on,
        // setExactAndAllowWhileIdle is used so the alarm can also fire during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Schedule an alarm to be delivered precisely at the stated time.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeTime, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeTime, pendingIntent);
            }
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, pendingIntent);
        }
    }

    @Override
    public void unregisterForLocationUpdates() {
        PendingIntent pendingIntent = getLocationRequestPendingIntent(appContext, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent == null) {
            Log.verbose(logTag, "unregisterForLocationUpdates() -" + "already unregistered for location updates");
            return;
        }

        Log.warnLogger.verbose(logTag, "unregisterForLocationUpdates() -" + "canceling pending intent " + pendingIntent);
        final AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // Both steps are needed: cancelling only the alarm would leave the PendingIntent alive, so
        // isRegisteredForLocationUpdates would keep returning true and registerForLocationUpdates
        // would never schedule again.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }



    /**
     * Broadcast Receiver class that does the alarm response for the app.
     * <p/>
     * This is the first stage of processing the alarms.  We have been told that we need to do a location check now.
     * So we pass off to our location system something that is called when the location update is complete.
     * When it is complete, we will be handed a location
     */
    public static class AlarmBroadcastReceiver extends BroadcastReceiver {
        private static final String logTag = "inmarket." + AlarmBroadcastReceiver.class.getSimpleName();

        /**
         * Called when the alarm is triggered, which should start a location update sequence
         *
         * @param context who and where
         * @param intent  the received alarm intent
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Returns only when the SDK is uninitialized and handleUninitialized reports true;
            // otherwise processing continues.
            if (!M2MBeaconMonitor.isInitialized() && M2MServiceUtil.handleUninitialized(context, AlarmBroadcastReceiver.class, "onReceive"))
                return;

            Log.verbose(logTag, "onReceive() - received intent = " + intent);

            // The registration handler currently in use
            final LocationUpdateRegistrationHandler regHandler = LocationManager.getInstance(context).registrationHandler;

            // Load the current geofence configuration
            GeofenceConfig config = GeofenceConfig.getInstance(context);
            config.refresh();

            // Acts only while the LocationManager's active handler is this alarm class or a
            // subclass. Otherwise the broadcast is ignored and no new alarm is set, so the loop
            // ends.
            if (AlarmLocationUpdateRegHandler.class.isAssignableFrom(regHandler.getClass())) {
                Log.verbose(logTag, "onReceive() - fetching an initial fix");
                ((AlarmLocationUpdateRegHandler) regHandler).requestLocationFix(config);

                // Determine if we should make sure we are registered for updates
                boolean force = false;
                // When alarm updates are off, nothing is rescheduled and this fix is the last one.
                if (config.useAlarmLocationUpdates) {
                    force = true;
                }
                // Reschedule the alarm loop when alarm based updates are configured.
                if (force) {
                    // Unregistering first is required: the fired alarm's PendingIntent still
                    // exists, so registerForLocationUpdates alone would see it and return without
                    // scheduling.
                    regHandler.unregisterForLocationUpdates();
                    regHandler.registerForLocationUpdates();
                }
            }
        }
    }

    /**
     * Requests one update through the LocationManager singleton, using the config's timeout and
     * accuracy. The callback wraps the result in a UserLocation, or passes null when no location
     * came back, to the shared locationUpdatedHandler.
     */
    private void requestLocationFix(GeofenceConfig config) {
        LocationManager locationManagerInstance = LocationManager.getInstance(appContext);
        locationManagerInstance.logMessage("AlarmBroadcastReceiver at " + new Date());
        locationManagerInstance.requestLocationUpdate(appContext.getApplicationContext(), config.fixTimeout, config.fixAccuracy, location -> {
            Log.verbose(logTag, "doLocationUpdate() - AlarmBroadcastReceiver has location " + location);
            locationManagerInstance.locationUpdatedHandler.onLocationChanged(location == null ? null : new UserLocation(location));
        });
    }
}
