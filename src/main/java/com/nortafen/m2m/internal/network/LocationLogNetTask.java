/*
 * Uploads a batch of user locations as a "locations" array plus a request id; a separate tag can
 * be stored and read back.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationLogNetTask extends PostNetworkTask {
  private String tag;
  public ArrayList<UserLocation> locations;

  @Override
  public String getEndpoint() {
    return "/location/log";
  }

  @Override
  public String getApiHost() {
      return "api.vendor.example";
  }

  /**
   * Stores the tag later returned by getTag; nothing else here reads it.
   */
  public void getSuccessMessage(String tag) {
    this.tag = tag;
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    JSONArray locationsJsonArray = new JSONArray();
    // locations must be set before building: a null list throws here, while null entries become
    // empty objects.
    for (UserLocation location : locations) {
      locationsJsonArray.put(Json.putUserLocation(new JSONObject(), location));
    }

    body.put("locations", locationsJsonArray);
    body.put("location_request_id", RequestID.get());
    return body;
  }

  public String getTag() {
    if (null != tag) {
        return tag;
    }
    return null;
  }
}
