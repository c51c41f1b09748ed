package com.nortafen.m2m.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error the SDK reports: a code (negative for client and server errors) and a message.
 */
public class M2MError {
    private final int code;
    private final String message;

    public M2MError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** {"code": code, "message": message} */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            // cannot happen for an int and a string
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
