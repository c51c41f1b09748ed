/*
 * Reports a beacon exit, sending location, request id and a "uuids" object nested by beacon uuid
 * and, when known, major and minor, ending in the exit timestamp.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyExitNetTask extends PostNetworkTask {

  public Location location;
  public IBeacon beacon;

  @Override
  public String getEndpoint() {
    return "/i-beacon/notify-exit";
  }

  @Override
  public String getApiHost() {
      return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    Json.putLocation(body, location);
    body.put("location_request_id", RequestID.get());

    long serverTimeAdjustment = M2MSvcConfig.getInstance().getServerTimeOffset();
    // When the beacon's timestamp is -1, server offset plus current seconds is used instead; an
    // offset of 5 at 1000 s gives 1005.
    long now = beacon.getTimestamp() != -1 ? beacon.getTimestamp() : (serverTimeAdjustment + System.currentTimeMillis() / 1000);

    JSONObject uuidBlock = new JSONObject();
    uuidBlock.put("timestamp", now);

    // without major and minor the timestamp goes directly under the uuid
    JSONObject majorMinorBlock = uuidBlock;

    // If only one of major and minor is -1, that -1 still appears as a key, e.g. major -1 and
    // minor 7 give {uuid:{"-1":{"7":{"timestamp":...}}}}.
    if (beacon.getMajor() != -1 || beacon.getMinor() != -1) {
      JSONObject minorBlock = new JSONObject();
      minorBlock.put(Integer.toString(beacon.getMinor()), uuidBlock);
      majorMinorBlock = new JSONObject();
      majorMinorBlock.put(Integer.toString(beacon.getMajor()), minorBlock);
    }

    JSONObject lastBlock = new JSONObject();
    lastBlock.put(beacon.getUuid(), majorMinorBlock);
    body.put("uuids", lastBlock);
    return body;
  }

}
