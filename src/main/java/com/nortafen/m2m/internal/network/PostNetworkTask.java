/*
 * Builds the POST body shared by all POST tasks and lets each subclass add its own fields through
 * buildRequestBody. The common part is the instance id and signature, keywords, beacon range
 * values for IBeaconNotifyWildNetTask, foreground state, timestamp, build values, a request id and
 * client status. The body is sent as JSON, or as a query string when useFormEncoding is set.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostNetworkTask  extends OkNetworkTask  {
    /**
     * Subclasses set this to send the same fields as application/x-www-form-urlencoded through
     * Json.toQueryString.
     */
    protected boolean useFormEncoding = false;

    @Override
    public Request.Builder configureRequest(Request.Builder request) {
        JSONObject post = new JSONObject();

        // Any exception while filling the body is only logged, even one from buildRequestBody, and
        // the request is still posted with the fields added before the failure.
        try {
           M2MSvcConfig config = M2MSvcConfig.getInstance();
            if(config != null){
                // inst_sign is sent only together with inst_id; a PublisherInitNetTask without an
                // instance id is not logged as an error.
                if (config.getInstanceId() != null) {
                    post.put("inst_id", config.getInstanceId());
                    post.put("inst_sign", config.getInstanceIdSignature());
                } else if (!(this instanceof PublisherInitNetTask)) {
                    Log.internalLog.error("sdk.M2M-Network", "instanceId is null");
                }
            }else{
                Log.internalLog.error("sdk.M2M-Network", "Config is null");
            }

            if (State.getInstance().getKeywords() != null) {
                post.put("keywords", new JSONObject(State.getInstance().getKeywords()).toString());
            }
            if (this instanceof IBeaconNotifyWildNetTask) {
                // Values are divided by 1000 with integer division and sent as strings, e.g. 1500
                // becomes "1"; each key is omitted when its value is zero or less.
                if (State.getInstance().getLastBeacon() > 0) {
                    post.put("range_start_time", String.valueOf(State.getInstance().getLastBeacon() / 1000));
                }
                if (State.getInstance().getLastDetection() > 0) {
                    post.put("range_end_time", String.valueOf(State.getInstance().getLastDetection() / 1000));
                }
                if (State.getInstance().getSessionCount() > 0) {
                    post.put("range_num", String.valueOf(State.getInstance().getSessionCount()));
                }
            }

            // Sends "0" when the app is in the foreground and "1" otherwise.
            post.put("isBackground", State.getInstance().isAppForeground(State.getInstance().getContext()) ? "0" : "1");
            post.put("client_timestamp", System.currentTimeMillis() / 1000);
            post.put("m2m_rels", "339");
            post.put("m2m_build", String.valueOf(411));

            post.put("request_id", RequestID.generate());

            JSONObject clientStatus = new JSONObject();
            clientStatus.put("bt_broken", State.getInstance().isDebugMode());
            post.put("client_status", clientStatus);

            // Runs last, so a subclass can overwrite any common key by putting it again.
            buildRequestBody(post);

        } catch (Exception e) {
            Log.internalLog.error("sdk.M2M-Network", "Error buiding post for "+ getClass().getSimpleName());
            Log.internalLog.error("sdk.M2M-Network", "Error " + e.getMessage() + ":" + e.getCause());
            e.printStackTrace();
        }

        String postString = (useFormEncoding) ? Json.toQueryString(post) : post.toString();
        Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName()+":Request body: " + postString);

        request.post(
                RequestBody.create(useFormEncoding ? OkNetworkTask.formMediaType : OkNetworkTask.jsonMediaType,
                        postString));

        return request;
    }

    public abstract JSONObject buildRequestBody(JSONObject v) throws JSONException;

}
