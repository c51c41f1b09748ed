package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import java.util.ArrayList;

/**
 * Starts and stops the beacon service. With no beacon scanner bundled, ranging reports no beacons.
 */
public final class BeaconServiceControl {
    private BeaconServiceControl() {
    }

    public static void startScanning(Context context) {
        BeaconService.ensureInitialized(context).setScanning(true);
    }

    public static void stopScanning(Context context) {
        BeaconService.ensureInitialized(context).setScanning(false);
    }

    /** Back to the regular scan interval after a decaying one (on entering a geofence). */
    public static void resetBeaconSleep(Context context) {
        State.getInstance().setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
    }

    /** Ranges for the web view's page; the results go to M2MWebViewActivity.pendingRangingListener. */
    public static void startRanging(Activity activity) {
        UserLocation last = LocationManager.getInstance(activity).getLastUserLocation();
        Location location = last == null ? null : last.toLocation();
        M2MWebViewActivity.RangingListener listener = M2MWebViewActivity.pendingRangingListener;
        if (listener != null) {
            listener.onRanged(location, new ArrayList<IBeacon>());
        }
    }
}
