/*
 * Stand-in for the beacon manager of the shaded AltBeacon library (Bluetooth LE beacons, a device
 * this machine lacks), under the short names the SDK calls. It reports no Bluetooth LE.
 */
package com.nortafen.notouch.altbeacon.beacon;

import android.content.Context;

public final class BeaconManager {
    private static BeaconManager instance;

    private BeaconManager() {
    }

    /** getInstanceForApplication */
    public static synchronized BeaconManager a(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /** checkAvailability: whether Bluetooth LE is there and on; there is none here. */
    public boolean b() {
        return false;
    }
}
