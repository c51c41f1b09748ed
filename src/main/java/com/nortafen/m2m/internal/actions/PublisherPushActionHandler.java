package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

/**
 * A push the server sends on the publisher's behalf; it is shown like a local push.
 */
public class PublisherPushActionHandler extends LocalPushActionHandler {
    public PublisherPushActionHandler(JSONObject data) {
        super(data);
    }
}
