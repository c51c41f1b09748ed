package com.nortafen.m2m.internal.util;

import android.content.Context;

import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;

/**
 * The locations whose store fetch failed for good; the next fetch (GetLocationsNetTask) reports
 * them as failedLocationLocs.
 */
public class FailedLocLogger {
    private static FailedLocLogger instance;

    private final ArrayList<UserLocation> locations = new ArrayList<>();

    private FailedLocLogger() {
    }

    public static synchronized FailedLocLogger getInstance(Context context) {
        if (instance == null) {
            instance = new FailedLocLogger();
        }
        return instance;
    }

    public synchronized void logLocation(UserLocation location) {
        if (location != null) {
            locations.add(location);
        }
    }

    /** Hands the logged locations over to the request that reports them. */
    public synchronized ArrayList<UserLocation> getLocations() {
        ArrayList<UserLocation> logged = new ArrayList<>(locations);
        locations.clear();
        return logged;
    }
}
