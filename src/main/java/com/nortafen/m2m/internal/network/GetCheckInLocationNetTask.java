/*
 * Asks whether check-in is available at a fix, sending the location, zeroed push and link flags
 * and a request id.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCheckInLocationNetTask extends PostNetworkTask {
  public Location location;

  @Override
  public String getEndpoint() {
    return "/location/check-in-available";
  }

  @Override
  public String getApiHost() {
      return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    body.put("pub_push", 0);
    body.put("pub_link", 0);
    // A null location leaves out the location fields without failing.
    Json.putLocation(body, location);
    body.put("location_request_id", RequestID.get());
    return body;
  }
}
