/*
 * Request description for an advertiser decision: fixed endpoint and host, with a body built from
 * the public fields set by the caller.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiserDecisionNetTask extends PostNetworkTask {

  public boolean adPush;
  public boolean pubLink;
  public boolean pubPush;
  public String impressionId;

  @Override
  public String getEndpoint() {
    return "/advertiser/decision";
  }

  @Override
  public String getApiHost() {
    return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    // Flags are sent as the strings "1" or "0", not JSON booleans; adPush true gives
    // "ad_push":"1".
    body.put("ad_push", String.valueOf((adPush? 1 : 0)));
    body.put("pub_push", String.valueOf((pubPush ? 1 : 0)));
    body.put("pub_link", String.valueOf((pubLink? 1 : 0)));
    body.put("impression_id", impressionId);
    return body;
  }


}
