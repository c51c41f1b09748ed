package com.nortafen.m2m.internal.data;

import com.nortafen.m2m.internal.State;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current server decision: the fields that fill action placeholders, the complete response
 * of a queue_interstitial decision (the web view's payload), and the display_interstitial
 * (primary) and local_push (secondary) actions kept to be shown again later.
 */
public class DecisionData {
    private JSONObject data = new JSONObject();
    private String jsonString;
    private JSONObject primaryJson = new JSONObject();
    private JSONObject secondaryJson = new JSONObject();

    private DecisionData() {
    }

    public static DecisionData create(State state) {
        return new DecisionData();
    }

    public synchronized JSONObject getData() {
        return data;
    }

    public synchronized void setData(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    /** A copy of the fields, so later changes of the response do not show through. */
    public synchronized void setFields(JSONObject fields) throws JSONException {
        setData(fields == null ? null : new JSONObject(fields.toString()));
    }

    /** The complete response of a queue_interstitial decision. */
    public void setPayload(String payload) throws JSONException {
        setJsonString(payload);
    }

    public synchronized String getCompleteActionPayload() {
        return jsonString;
    }

    /** Null clears it; anything else must be a JSON object. */
    public synchronized void setJsonString(String jsonString) throws JSONException {
        if (jsonString != null) {
            new JSONObject(jsonString);
        }
        this.jsonString = jsonString;
    }

    public synchronized JSONObject getLastInterstitial() {
        return primaryJson;
    }

    public synchronized void setPrimaryJson(JSONObject action) {
        primaryJson = action == null ? new JSONObject() : action;
    }

    public synchronized JSONObject getLastLocalPush() {
        return secondaryJson;
    }

    public synchronized void setSecondaryJson(JSONObject action) {
        secondaryJson = action == null ? new JSONObject() : action;
    }
}
