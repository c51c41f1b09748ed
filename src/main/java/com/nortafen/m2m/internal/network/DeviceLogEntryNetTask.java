/*
 * Device log entry request; bits in flags choose the body key for the payload and whether
 * file_log_only is sent.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogEntryNetTask extends PostNetworkTask {
  private static final int IsBigData = 1;
  private static final int FileLogOnly = 4;

  public int flags;
  public String type;
  public String data;

  private static final String logTag = "inmarket." + DeviceLogEntryNetTask.class.getSimpleName();

  @Override
  public String getEndpoint() {
    return "/device-log/entry";
  }

  @Override
  public String getApiHost() {
    return "api.vendor.example";
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    body.put("type", type);

    // Bit 1 moves data under "big_data"; flags 5 sets bits 1 and 4, giving big_data plus
    // file_log_only "1".
    body.put((flags & IsBigData) != 0 ? "big_data" : "data", data);
    if ((flags & FileLogOnly) != 0) {
      body.put("file_log_only", String.valueOf(1));
    }

    if (checkEngagementState()) {
      Log.verbose(logTag, "DeviceLogEntryNetTask Parms - " + body);
    }

    return body;
  }

  /**
   * Returns false here, so the body dump above runs only in a subclass that overrides it.
   */
  protected boolean checkEngagementState() {
    return false;
  }
}
