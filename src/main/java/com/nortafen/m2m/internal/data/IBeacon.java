package com.nortafen.m2m.internal.data;

import java.io.Serializable;

/**
 * One iBeacon reading: identity (uuid, major, minor, mac), signal and transmit power, how often it
 * was seen and when (-1 for major, minor and timestamp means unknown).
 */
public class IBeacon implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private int major = -1;
    private int minor = -1;
    private String mac;
    private int signal;
    private int txPower;
    private long count;
    private long timestamp = -1;

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getMac() {
        return mac;
    }

    public int getSignal() {
        return signal;
    }

    public int getTxPower() {
        return txPower;
    }

    public long getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
