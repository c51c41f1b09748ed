package com.nortafen.m2m.internal.network;

import java.util.UUID;

/**
 * Request ids: a fresh one for every request, and the location request id that ties the requests
 * about one location fix together until a new one is generated.
 */
public final class RequestID {
    private static String locationRequestId;

    private RequestID() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static synchronized String generateLocationRequestId() {
        locationRequestId = generate();
        return locationRequestId;
    }

    /** The current location request id, generated on first use. */
    public static synchronized String get() {
        return locationRequestId != null ? locationRequestId : generateLocationRequestId();
    }
}
