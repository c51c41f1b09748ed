package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;

/**
 * The process's beacon scanning state. No beacon scanner is bundled (it needs Bluetooth LE), so
 * scanning finds no beacons.
 */
public final class BeaconService {
    private static BeaconService instance;

    private boolean scanning;

    private BeaconService() {
    }

    public static synchronized BeaconService ensureInitialized(Context context) {
        if (instance == null) {
            instance = new BeaconService();
        }
        return instance;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
