package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.LocationRequest;

import java.lang.reflect.Field;

/**
 * Settings of the location and geofence loop. Each public field has the default below unless the
 * "m2m_geofence_config" preferences hold a value under the field's name; refresh() reads them again.
 * Distances are meters, times seconds, speeds meters per second.
 */
public class GeofenceConfig {
    private static GeofenceConfig instance;

    private final Context context;

    /** radius of the exit-only fence around the user that triggers the next store fetch */
    public int boundaryRadius = 1000;
    /** fence radius, in feet, of a store that comes without one */
    public int defaultRadiusFeet = 300;
    public boolean highAccuracyFixEnabled = true;
    public int desiredAccuracy = 100;
    public int highAccuracyFixTimeoutSecs = 20;
    /** accuracy and timeout of the fix that each alarm asks for */
    public int fixAccuracy = 50;
    public int fixTimeout = 20;
    /** 0: store-fence events also count as location updates */
    public int geofenceLocationUpdateMode = 0;
    public boolean locationExitsEnabled = true;
    /** above 0, a visit is reported on DWELL after this many seconds instead of on ENTER */
    public int minDwellTimeForValidEntry = 0;
    public int minDistanceForLocationUpdate = 1000;
    public int locationRefreshIntervalSecs = 3600;
    /** above 0, all geofences are removed after this many fixes that fetched nothing */
    public int noMovementTolerance = 0;
    /** location update interval */
    public int normalSleep = 300;
    /** fastest update interval; 0 means normalSleep, -1 none */
    public int fastestInterval = 60;
    public int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    public float smallestDisplacement = 0;
    public float legacySmallestDisplacement = 50;
    /** bit mask of the speed partitions with geofencing on: 1 lower, 2 middle, 4 upper; 0 ignores speed */
    public int userSpeedPartitions = 0;
    public float lowerSpeedBoundary = 2.2f;
    public float upperSpeedBoundary = 26.8f;
    /** location updates from AlarmManager instead of the fused provider */
    public boolean useAlarmLocationUpdates = false;

    private GeofenceConfig(Context context) {
        this.context = context;
        refresh();
    }

    public static synchronized GeofenceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads the stored settings again. */
    public synchronized void refresh() {
        SharedPreferences prefs = context.getSharedPreferences("m2m_geofence_config", Context.MODE_PRIVATE);
        try {
            for (Field field : GeofenceConfig.class.getFields()) {
                String name = field.getName();
                if (!prefs.contains(name)) {
                    continue;
                }
                if (field.getType() == boolean.class) {
                    field.setBoolean(this, prefs.getBoolean(name, false));
                } else if (field.getType() == int.class) {
                    field.setInt(this, prefs.getInt(name, 0));
                } else {
                    field.setFloat(this, prefs.getFloat(name, 0));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
