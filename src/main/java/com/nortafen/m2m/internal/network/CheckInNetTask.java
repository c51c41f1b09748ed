/*
 * Check-in request whose body carries the fix, the place id and zeroed push and link flags.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInNetTask extends PostNetworkTask {

  public Location location;
  public String placeId;

  {
    // Sets the inherited checkEngagement flag for every check-in task.
    checkEngagement = true;
  }
  @Override
  public String getEndpoint() {
    return "/advertiser/checkin";
  }

  @Override
  public String getApiHost() {
    return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    // A null location adds no location fields, but place_id is still sent.
    Json.putLocation(body, location);
    body.put("place_id", placeId);
    body.put("pub_push", 0);
    body.put("pub_link", 0);
    return body;
  }

}
