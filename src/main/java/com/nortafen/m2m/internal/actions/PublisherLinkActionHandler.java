package com.nortafen.m2m.internal.actions;

import org.json.JSONObject;

/**
 * A link into the publisher's app; it is opened like an ad deeplink ("url").
 */
public class PublisherLinkActionHandler extends AdDeepLinkActionHandler {
    public PublisherLinkActionHandler(JSONObject data) {
        super(data);
    }
}
