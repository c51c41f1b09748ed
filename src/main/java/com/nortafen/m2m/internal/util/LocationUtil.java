package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.content.res.Resources;

import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;

import java.util.Collections;
import java.util.List;

public final class LocationUtil {
    private static final String TAG = "inmarket." + LocationUtil.class.getSimpleName();

    private LocationUtil() {
    }

    /**
     * 1 mph is exactly 0.44704 m/s, so 10 m/s gives about 22.37 mph.
     */
    public static double metersPerSecondToMph(double metersPerSecond) {
        return metersPerSecond / 0.44704;
    }

    public static double feetToMeters(double feet) {
        return feet * 0.3048;
    }

    public static double mphToMetersPerSecond(int mph) {
        return (double) mph * 0.44704;
    }

    /**
     * Haversine great-circle distance. R is the earth's radius in miles, and 1609 turns miles into
     * meters. One degree of latitude gives about 69.09 mi, roughly 111,170 m.
     */
    public static double distanceMeters(UserLocation l1, StoreLocation l2) {
        double R = 3958.75;
        double dLat = Math.toRadians(l2.getLatitude() - l1.getLatitude());
        double dLng = Math.toRadians(l2.getLongitude() - l1.getLongitude());
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(Math.toRadians(l1.getLatitude())) * Math.cos(Math.toRadians(l2.getLatitude())) * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        double d = R * c;
        return d * 1609.0;
    }

    /**
     * Same formula as distanceMeters, for two user locations.
     */
    public static double haversineMeters(UserLocation loc1, UserLocation loc2) {
        double R = 3958.75;
        double dLat = Math.toRadians(loc2.getLatitude() - loc1.getLatitude());
        double dLng = Math.toRadians(loc2.getLongitude() - loc1.getLongitude());
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(Math.toRadians(loc1.getLatitude())) * Math.cos(Math.toRadians(loc2.getLatitude())) * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        double d = R * c;
        return d * 1609.0;
    }

    /**
     * Same result as haversineMeters.
     */
    public static double haversineDistanceMeters(UserLocation loc1, UserLocation loc2) {
        double R = 3958.75;
        double dLat = Math.toRadians(loc2.getLatitude() - loc1.getLatitude());
        double dLon = Math.toRadians(loc2.getLongitude() - loc1.getLongitude());
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(Math.toRadians(loc1.getLatitude())) * Math.cos(Math.toRadians(loc2.getLatitude())) * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        double d = R * c;
        return d * 1609.0;
    }

    public static String geofenceErrorMessage(Context context, int errorCode) {
        int resourceId;
        Resources r = context.getResources();
        switch (errorCode) {
            // 0x3E8 to 0x3EA are 1000 to 1002. Any other code maps to the generic unknown-error
            // string.
            case 0x3E8: {
                resourceId = R.string.m2m_geofence_not_available;
                break;
            }
            case 0x3E9: {
                resourceId = R.string.m2m_geofence_too_many_geofences;
                break;
            }
            case 0x3EA: {
                resourceId = R.string.m2m_geofence_too_many_pending_intents;
                break;
            }
            default: {
                resourceId = R.string.m2m_unknown_geofence_error;
            }
        }
        String msg = r.getString(resourceId);
        return msg;
    }

    public static void sortByDistance(List<StoreLocation> locations, final UserLocation loc) {
        // Sorts in place, nearest first, recomputing distances on each comparison. Stores at equal
        // distances keep their input order, since the sort is stable.
        Collections.sort(locations, (st1, st2) -> Double.compare(distanceMeters(loc, st1), distanceMeters(loc, st2)));
    }
}
