/*
 * Stand-in for Google's mobile ads SDK (an ad service): an ad request. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        /** No ad is ever served, so test devices need no marking. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
