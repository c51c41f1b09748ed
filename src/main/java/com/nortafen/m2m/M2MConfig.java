package com.nortafen.m2m;

/**
 * The publisher's choices that publisher init reports to the server.
 */
public interface M2MConfig {
    boolean isDemoModeOn();

    boolean isWaitForReady();

    boolean isOptedInForGeofencing();

    boolean isOptedInForPush();
}
