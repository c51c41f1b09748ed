/*
 * Reports sighted beacons with the fix and a request id under an "ibeacon" object nested by uuid,
 * major, minor and mac, whose innermost entry holds timestamp, signal, tx power, mac and count.
 * The single beacon field takes precedence over the beacons list, and if both are null the body
 * has no "ibeacon" key. The wild flag only switches the endpoint.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyNetTask extends PostNetworkTask {

  /**
   * Read by getEndpoint; true selects the notify-wild path.
   */
  public boolean wild;
  public Location location;
  public IBeacon beacon;
  public List<IBeacon> beacons;

  @Override
  public String getEndpoint() {
    return !wild ? "/i-beacon/notify" : "/i-beacon/notify-wild";
  }

  @Override
  public String getApiHost() {
    return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    Json.putLocation(body, location);
    body.put("location_request_id", RequestID.get());
    JSONObject lastBlock;


    long serverTimeAdjustment = M2MSvcConfig.getInstance().getServerTimeOffset();

    if (beacon != null) {
      // In seconds: the beacon's own timestamp unless it is -1, else current time plus the server
      // offset.
      long now = beacon.getTimestamp() != -1 ? beacon.getTimestamp() : (serverTimeAdjustment + System.currentTimeMillis() / 1000L);
      JSONObject lastMostBlock = new JSONObject();
      // In this branch timestamp and count are strings while signal and tx stay numbers.
      lastMostBlock.put("timestamp", Long.toString(now));
      lastMostBlock.put("signal", beacon.getSignal());
      lastMostBlock.put("tx", beacon.getTxPower());
      lastMostBlock.put("mac", beacon.getMac());
      lastMostBlock.put("count", Long.toString(beacon.getCount()));

      JSONObject deviceBlock = new JSONObject();
      deviceBlock.put(beacon.getMac(), lastMostBlock);

      JSONObject majorMostBlock = new JSONObject();
      majorMostBlock.put(Integer.toString(beacon.getMinor()), deviceBlock);

      JSONObject majorLeastBlock = new JSONObject();
      majorLeastBlock.put(Integer.toString(beacon.getMajor()), majorMostBlock);

      lastBlock = new JSONObject();
      lastBlock.put(beacon.getUuid(), majorLeastBlock);

      body.put("ibeacon", lastBlock);
    } else if (beacons != null) {
      JSONObject uuidBlock = new JSONObject();
      Map<Integer, Map<Integer, Map<Integer, Map<String, Integer>>>> deviceCount = new HashMap<>();
      for (IBeacon beacon : beacons) {
        // Blocks are looked up before being created so beacons sharing a uuid, major or minor
        // merge into one tree rather than replacing each other.
        JSONObject majorBlock = uuidBlock.optJSONObject(beacon.getUuid());
        if (null == majorBlock) {
          majorBlock = new JSONObject();
          uuidBlock.put(beacon.getUuid(), majorBlock);
        }

        JSONObject minorBlock = majorBlock.optJSONObject(Integer.toString(beacon.getMajor()));
        if (null == minorBlock) {
          // A block created here is attached by the puts at the end of the iteration, which also
          // re-put existing blocks under the same keys.
          minorBlock = new JSONObject();
        }

        JSONObject deviceBlock = minorBlock.optJSONObject(Integer.toString(beacon.getMinor()));
        if (null == deviceBlock) {
          deviceBlock = new JSONObject();
        }

        JSONObject macBlock = deviceBlock.optJSONObject(beacon.getMac());
        if (null == macBlock) {
          macBlock = new JSONObject();
        }


        long now = beacon.getTimestamp() != -1 ? beacon.getTimestamp() : (System.currentTimeMillis() / 1000L + serverTimeAdjustment);
        macBlock.put("signal", Integer.toString(beacon.getSignal()));
        macBlock.put("timestamp", Long.toString(now));
        macBlock.put("tx", beacon.getTxPower());
        macBlock.put("mac", beacon.getMac());
        macBlock.put("count", Long.toString(beacon.getCount()));

        // Two beacons with the same uuid, major, minor and mac share one macBlock, so the later
        // one's values overwrite the earlier.
        deviceBlock.put(beacon.getMac(), macBlock);
        minorBlock.put(Integer.toString(beacon.getMinor()), deviceBlock);
        majorBlock.put(Integer.toString(beacon.getMajor()), minorBlock);
      }

      body.put("ibeacon", uuidBlock);
    }
    return body;
  }

}
