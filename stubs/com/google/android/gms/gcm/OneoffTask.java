/*
 * Stand-in for Google Play services' GCM task scheduling: a task run once, at the start of its
 * execution window.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long windowStartSeconds;

    OneoffTask(Builder builder) {
        super(builder);
        windowStartSeconds = builder.windowStartSeconds;
    }

    @Override
    long firstRunDelaySeconds() {
        return windowStartSeconds;
    }

    @Override
    long periodSeconds() {
        return -1;
    }

    public static class Builder extends Task.Builder<Builder> {
        long windowStartSeconds;

        @Override
        Builder self() {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
