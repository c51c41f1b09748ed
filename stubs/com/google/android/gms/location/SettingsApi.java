/*
 * Stand-in for Google Play services (a host program this machine lacks): checks the device's
 * location settings (android.location.LocationManager) for location requests. With location off,
 * the resolution opens the system's location settings.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOnly = false;
        for (LocationRequest asked : request.requests) {
            gpsOnly |= asked.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean on = system.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !gpsOnly && system.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = on ? new Status(LocationSettingsStatusCodes.SUCCESS)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off.", PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
        return new PendingResult<>(new LocationSettingsResult(status, null));
    }
}
