package com.nortafen.m2m.internal.util;

/**
 * A server answer the SDK cannot go on from, with the server's error code.
 */
public class M2MException extends Exception {
    private final int code;

    public M2MException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
