/*
 * Stand-in for Google Play services' GCM task scheduling (Play services is a host program these
 * machines lack): a task for GcmNetworkManager to run, named by tag, run by starting its service.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final Class service;
    final String tag;
    final boolean updateCurrent;
    final Bundle extras;

    Task(Builder<?> builder) {
        service = builder.service;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        extras = builder.extras;
    }

    /** Seconds from scheduling to the first run. */
    abstract long firstRunDelaySeconds();

    /** Seconds between runs, or -1 for a task that runs once. */
    abstract long periodSeconds();

    public abstract static class Builder<B extends Builder<B>> {
        Class service;
        String tag;
        boolean updateCurrent;
        Bundle extras;

        abstract B self();

        public B setService(Class service) {
            this.service = service;
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        /** Ignored: stand-in tasks live as long as the process, as unpersisted tasks do. */
        public B setPersisted(boolean persisted) {
            return self();
        }

        /** Ignored: the stand-in runs tasks whatever the charging state. */
        public B setRequiresCharging(boolean requiresCharging) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setExtras(Bundle extras) {
            this.extras = extras;
            return self();
        }

        /** Ignored: the stand-in runs tasks whatever the network state. */
        public B setRequiredNetwork(int requiredNetwork) {
            return self();
        }
    }
}
