/*
 * Wild beacon report that targets notify-wild and adds an optional survey id before the parent's
 * fields.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyWildNetTask extends IBeaconNotifyNetTask {
  String surveyId = null;
  public IBeaconNotifyWildNetTask(String surveyId) {
    this.wild = true;
    this.surveyId = surveyId;
  }

  @Override
  public JSONObject buildRequestBody(JSONObject body) throws JSONException {
    // A null surveyId leaves the key out entirely.
    if (surveyId != null) {
      body.put("survey_id", surveyId);
    }

    super.buildRequestBody(body);
    return body;
  }

}
