/*
 * Client-ready request that sends the user location fields and the m2m impression id.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientReadyNetTask extends PostNetworkTask {

  public UserLocation userLocation;
  public String m2mImpressionId;

  @Override
  public String getEndpoint() {
    return "/advertiser/client-ready";
  }

  @Override
  public String getApiHost() {
    return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    // With a null userLocation the body holds only m2m_impr_id; a null id drops that key too,
    // since org.json removes keys put with null.
    Json.putUserLocation(body, userLocation);
    body.put("m2m_impr_id", m2mImpressionId);
    return body;
  }


}
