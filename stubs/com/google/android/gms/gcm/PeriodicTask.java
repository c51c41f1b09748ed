/*
 * Stand-in for Google Play services' GCM task scheduling: a task run once every period, the first
 * time one period after it is scheduled.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long periodSeconds;

    PeriodicTask(Builder builder) {
        super(builder);
        periodSeconds = builder.periodSeconds;
    }

    @Override
    long firstRunDelaySeconds() {
        return periodSeconds;
    }

    @Override
    long periodSeconds() {
        return periodSeconds;
    }

    public static class Builder extends Task.Builder<Builder> {
        long periodSeconds;

        @Override
        Builder self() {
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
