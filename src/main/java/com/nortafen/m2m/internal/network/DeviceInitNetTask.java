/*
 * Device init request carrying only the push token.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInitNetTask extends PostNetworkTask {

    public String pushToken;

    @Override
    public String getEndpoint() {
        return "/device/init";
    }

    @Override
    public String getApiHost() {
        return "api.vendor.example";
    }

    @Override
    public JSONObject buildRequestBody(JSONObject body) throws JSONException {
        // org.json removes a key put with null, so an unset pushToken leaves push_token out of the
        // body.
        body.put("push_token", pushToken);
        return body;
    }

}
