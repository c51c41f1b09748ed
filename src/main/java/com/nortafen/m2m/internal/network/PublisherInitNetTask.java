package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher init: registers the app (its application UUID) and the publisher's choices with the
 * server, which answers with the instance id and signature that every later request carries.
 * Success or failure then updates the service state (M2MServiceUtil.postInit / postInitFailure).
 */
public class PublisherInitNetTask extends PostNetworkTask {
    private final Context context;

    public String applicationUuid;
    public String publisherUserId;
    public boolean optedInForPush;
    public boolean demoModeOn;
    public boolean optedInForGeofencing;
    public boolean stopped;

    public PublisherInitNetTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getEndpoint() {
        return "/publisher/init";
    }

    @Override
    public String getApiHost() {
        return "api.vendor.example";
    }

    @Override
    public JSONObject buildRequestBody(JSONObject body) throws JSONException {
        body.put("application_uuid", applicationUuid);
        body.put("publisher_user_id", publisherUserId);
        body.put("opted_in_for_push", optedInForPush ? "1" : "0");
        body.put("demo_mode", demoModeOn ? "1" : "0");
        body.put("opted_in_for_geofencing", optedInForGeofencing ? "1" : "0");
        body.put("stopped", stopped ? "1" : "0");
        return body;
    }

    @Override
    public void onResponseJson(JSONObject data) throws JSONException {
        M2MSvcConfig config = M2MSvcConfig.load(context);
        config.setInstanceId(data.getString("inst_id"));
        config.setInstanceIdSignature(data.optString("inst_sign", null));
        config.setInitInterval(data.optInt("init_interval", config.getInitInterval()));
        config.setStopped(data.optInt("stopped", 0) == 1);
        config.setDidEverStart(true);
        config.save(context);
        State.saveInitTimestamp(context, System.currentTimeMillis() / 1000L);
    }

    @Override
    public void notifySuccess() {
        super.notifySuccess();
        new Handler(Looper.getMainLooper()).post(() -> M2MServiceUtil.postInit(context));
    }

    @Override
    public void notifyError(M2MError error) {
        super.notifyError(error);
        new Handler(Looper.getMainLooper()).post(() -> M2MServiceUtil.postInitFailure(context));
    }
}
