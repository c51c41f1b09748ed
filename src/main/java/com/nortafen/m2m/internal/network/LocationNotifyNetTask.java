/*
 * Posts a location notification to "/location/notify": PostNetworkTask fills the common POST
 * fields, then buildRequestBody adds the caller-set user location and location id and a newly
 * generated location request id.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationNotifyNetTask extends PostNetworkTask {
    public UserLocation userLocation;
    public String locationId;
    public boolean geofenceLatLong;

    @Override
    public String getApiHost() {
        return "m2m-api.example";
    }

    @Override
    public JSONObject buildRequestBody(JSONObject v) throws JSONException {
        Json.putUserLocation(v, userLocation);
        v.put("location_id", locationId);
        v.put("location_request_id", RequestID.generateLocationRequestId());
        // The flag key is sent only when true; when false the key is absent rather than set to
        // false.
        if (geofenceLatLong) {
            v.put("isGeofenceLocLatLong", true);
        }
        return v;
    }

    @Override
    public String getEndpoint() {
        return "/location/notify";
    }
}
