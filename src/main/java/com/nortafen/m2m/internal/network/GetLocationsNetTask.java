/*
 * Sends the current user location, any locations recorded by FailedLocLogger and a request id,
 * then turns the "locations" array in the reply into StoreLocation objects collected in
 * storeLocations. Each store gets a geofence radius in whole meters, taken from its own "radius"
 * in feet or the configured default.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.util.FailedLocLogger;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationsNetTask extends PostNetworkTask {

  private static final String logTag = "inmarket." + GetLocationsNetTask.class.getSimpleName();

  UserLocation userLocation;
  /**
   * Filled by onResponseJson and created empty in the constructor, so callers never see null.
   */
  public List<StoreLocation> storeLocations;

  public GetLocationsNetTask(UserLocation userLocation) {
    storeLocations = new ArrayList<>();
    this.userLocation = userLocation;
  }

  @Override
  public String getEndpoint() {
    return "/location/loc";
  }

  @Override
  public String getApiHost() {
      return "api.vendor.example";
  }

  @Override
  public void onResponseJson(JSONObject response) throws JSONException {
    // default radius (feet) from the geofence config; converted to meters below with the store's own
    int radius = GeofenceConfig.getInstance(State.getInstance().getContext()).defaultRadiusFeet;
    // A reply without the "locations" key leaves the list as it was.
    if (response.has("locations")) {
      // yes - we have some store locations to work with
      JSONArray storeArrayJson = response.getJSONArray("locations");
      for (int i=0; i < storeArrayJson.length(); i++) {
        JSONObject storeLocJson = storeArrayJson.getJSONObject(i);
        // Entries lacking location_id are skipped; other missing fields fall back to 0, 0.0 or an
        // empty chain name.
        if (storeLocJson.has("location_id")) {
          StoreLocation storeLocation = new StoreLocation()
                  .setLocationId(Long.valueOf(storeLocJson.optLong("location_id", 0L)))
                  .setChainName(storeLocJson.optString("chain_name", ""))
                  .setLatitude(Double.valueOf(storeLocJson.optDouble("lat", 0.0)))
                  .setLongitude(Double.valueOf(storeLocJson.optDouble("lon", 0.0)));

          // The int cast truncates, so a converted 30.9 m becomes 30.
          int minGeofenceRadiusInMeters = (int) LocationUtil.feetToMeters((double) storeLocJson.optInt("radius", radius));
          storeLocation.setRadius(minGeofenceRadiusInMeters);
          storeLocations.add(storeLocation);
        }
      }
    }

  }


  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    Json.putUserLocation(body, userLocation);
    // Earlier failed locations go along as a failedLocationLocs array, which is left out when
    // FailedLocLogger returns none.
    Json.putFailedLocations(body, FailedLocLogger.getInstance(State.getInstance().getContext()).getLocations());
    body.put("location_request_id", RequestID.get());
    return body;
  }

}
