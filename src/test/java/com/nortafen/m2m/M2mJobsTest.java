package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.geofence.FusedApiLocationUpdateRegHandler;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.geofence.LocationManagerCallbacks;
import com.nortafen.m2m.internal.geofence.LocationManagerState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Looping;

/** The SDK's jobs, started as CouponSherpaApp starts it. */
public class M2mJobsTest extends M2mRun {

    @Test
    public void startsWithPublisherInit() {
        initInMarket();
        JSONObject init = request("/publisher/init", 1);
        assertEquals(APP_UUID, init.optString("application_uuid"));
        assertEquals("1", init.optString("opted_in_for_push"));
        Looping.until(() -> heard.contains("onStartM2MService"));
        assertTrue(M2MSvcConfig.load(app).getAdUrl().startsWith("https://" + server.authority() + "/interstitial?os_type=android"));
    }

    @Test
    public void registersThePushTokenAsSplashDoes() {
        start();
        M2MBeaconMonitor.b(Robolectric.buildActivity(Activity.class).setup().get(), "push-token-1");
        assertEquals("push-token-1", request("/device/init", 1).optString("push_token"));
    }

    @Test
    public void fencesTheStoresAroundAFix() {
        start();
        List<String> events = new CopyOnWriteArrayList<>();
        LocationManagerCallbacks listening = new LocationManagerCallbacks() {
            @Override
            public void onLocationChanged(UserLocation inLocation) {
                events.add("location " + inLocation.getLatitude());
            }

            @Override
            public void onStoreLocationsUpdated(UserLocation inLocation, List<StoreLocation> locations) {
                events.add(locations.size() + " stores");
            }
        };
        LocationManagerCallbacks.addListener(listening);
        try {
            fix(LAT, LON, 0);
            Looping.until(() -> events.contains("3 stores"));
            assertEquals("location " + LAT, events.get(0));
        } finally {
            LocationManagerCallbacks.removeListener(listening);
        }
        JSONObject loc = request("/location/loc", 1);
        assertEquals(LAT, loc.optDouble("lat"), 1e-9);
        Looping.until(() -> LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().size() == 3);
        StoreLocation grocery = LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().get(0);
        assertEquals(101, grocery.getLocationId());
        assertEquals(91, grocery.getRadius()); // 300 ft
        assertEquals(1000, LocationManagerState.getInstance(app).getLastBoundaryRegion().getRadius());
    }

    @Test
    public void enteringAStoreRunsTheActionsOfTheVisit() {
        start();
        fix(LAT, LON, 0);
        Looping.until(() -> LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().size() == 3);
        fix(40.7508, -73.9900, 0); // 22 m from Corner Grocery (101)
        assertEquals("101", request("/location/notify", 1).optString("location_id"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Looping.until(() -> shadowOf(notifications).getNotification(323000002) != null);
        Notification push = shadowOf(notifications).getNotification(323000002);
        assertEquals("2 for 1 apples at Corner Grocery today", shadowOf(push).getContentText());
        request("/advertiser/decision", 1);
        Looping.until(() -> heard.contains("onDetection {\"location_id\":101,\"chain_name\":\"Corner Grocery\"}"));
        Intent deeplink = shadowOf(app).getNextStartedActivity();
        assertEquals("https://deals.example/corner-grocery", deeplink.getDataString());
    }

    @Test
    public void leavingAStoreNotifiesTheExitAndLogsItOnceTheServerAsks() {
        start();
        fix(LAT, LON, 0);
        Looping.until(() -> LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().size() == 3);
        fix(40.7530, -73.9870, 0); // Main Street Pharmacy (102): its visit turns on the exit log
        request("/location/notify", 1);
        Looping.until(() -> M2MSvcConfig.load(app).isEnableDebugLog());
        fix(LAT, LON, 0);
        assertEquals("102", request("/location/notify-exit", 1).optString("location_id"));
        assertEquals("geo-region-exit", request("/device-log/entry", 1).optString("type"));
    }

    @Test
    public void uploadsTheLocationLogOnceItsOldestFixIsDue() {
        start();
        fix(LAT, LON, 1500);
        Looping.until(() -> LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().size() == 3);
        fix(LAT + 0.0001, LON, 1400);
        fix(LAT + 0.0002, LON, 1300);
        JSONObject log = request("/location/log", 1);
        assertTrue(log.optJSONArray("locations").length() >= 1);
        assertEquals(LAT + 0.0001, log.optJSONArray("locations").optJSONObject(0).optDouble("lat"), 1e-9);
    }

    @Test
    public void handlesItsOwnPushMessagesOnly() {
        start();
        assertFalse(M2MBeaconMonitor.a(new Intent().putExtra("message", "20% off shoes")));
        assertTrue(M2MBeaconMonitor.a(new Intent().putExtra("message", "{\"impression_id\":\"imp-deal\"}")));
        assertEquals("imp-deal", request("/advertiser/decision", 1).optString("impression_id"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Looping.until(() -> shadowOf(notifications).getNotification(323000002) != null);
        assertEquals("Deal of the day", shadowOf(shadowOf(notifications).getNotification(323000002)).getContentTitle());
    }

    @Test
    public void restartsLocationUpdatesAfterAnUpgrade() throws Exception {
        start();
        // the upgrade ends the process and its location updates; the new process inits the SDK
        new FusedApiLocationUpdateRegHandler(app, LocationManager.getInstance(app)).unregisterForLocationUpdates();
        newProcess();
        M2MBeaconMonitor.a(app, APP_UUID, listener);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Looping.until(() -> new FusedApiLocationUpdateRegHandler(app, LocationManager.getInstance(app)).isRegisteredForLocationUpdates());
        assertEquals(1, server.received("/publisher/init").size()); // the stored instance is used
    }

    @Test
    public void leavingTheOnlyStoreInTheBackgroundDecaysBeaconSleep() {
        start();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        fix(LAT, LON, 0);
        Looping.until(() -> LocationManagerState.getInstance(app).getLastNetworkRequestedBatch().size() == 3);
        fix(40.7508, -73.9900, 0); // inside Corner Grocery (101)
        request("/location/notify", 1);
        fix(LAT, LON, 0);
        request("/location/notify-exit", 1);
        assertEquals(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY, State.getInstance().getBeaconSleepState());
    }
}
