package com.nortafen.m2m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.geofence.FusedApiLocationUpdateRegHandler;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.webview.M2MWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.M2MServer;
import testsupport.Looping;

/**
 * Runs the SDK as the app does, against the m2m server stand-in: a fresh SDK per test (its
 * singletons cleared), location permission granted, a launcher activity for its notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class M2mRun {
    protected static final String APP_UUID = "5f0c8e2a-6c1d-4a53-9a55-3f0e2f7f4b21";
    /** a point 111 m south of store 101 and outside every store's fence */
    protected static final double LAT = 40.7500, LON = -73.9900;

    protected Application app;
    protected M2MServer server;
    /** the listener events, in order, with their argument if any */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    protected final M2MListener listener = new M2MListener() {
        @Override
        public void engagementReceived() {
            heard.add("engagementReceived");
        }

        @Override
        public void engagementDismissed() {
            heard.add("engagementDismissed");
        }

        @Override
        public void onDetection(JSONObject info) {
            heard.add("onDetection " + info);
        }

        @Override
        public void onStartM2MService() {
            heard.add("onStartM2MService");
        }
    };

    @Before
    public void startServer() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        server = M2MServer.start();
        M2MServiceUtil.getMiscPreferences(app).edit().putString("m2m-api-host", server.authority()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Clears the SDK's singletons, as a new process starts without them (the files stay). */
    protected static void newProcess() throws ReflectiveOperationException {
        for (String name : new String[] {"State.instance", "data.M2MSvcConfig.instance", "M2MServiceUtil.lifecycleCallbacks",
                "M2MServiceUtil.initActive", "geofence.LocationManager.instance", "geofence.LocationManager.serviceKickedOff",
                "geofence.LocationManagerState.instance", "util.LocationLogger.instance", "util.FailedLocLogger.instance",
                "data.GeofenceConfig.instance", "webview.M2MWebView.instance", "webview.M2MWebView.didPreload"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.nortafen.m2m.internal." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        M2MWebView.setState(M2MWebView.State.UNDEFINED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** CouponSherpaApp.initInMarket(): the same calls in the same order. */
    protected void initInMarket() {
        M2MBeaconMonitor.a(app, APP_UUID, listener);
        M2MBeaconMonitor.a(true);
        M2MBeaconMonitor.a(android.R.drawable.star_on);
        M2MBeaconMonitor.b("inMarket Channel");
        if (M2MBeaconMonitor.a(app)) {
            M2MBeaconMonitor.g();
        }
    }

    /** Starts as the app does; returns once the SDK gets location updates. */
    protected void start() {
        initInMarket();
        Looping.until(() -> new FusedApiLocationUpdateRegHandler(app, LocationManager.getInstance(app)).isRegisteredForLocationUpdates());
    }

    /** A GPS fix, 10 m accurate, taken the given seconds ago. */
    protected void fix(double lat, double lon, int secondsAgo) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
    }

    /** Waits until the server has had the given number of requests to the path; returns the last. */
    protected JSONObject request(String path, int count) {
        Looping.until(() -> server.received(path).size() >= count);
        return server.received(path).get(count - 1);
    }
}
