/*
 * Stand-in for Google Play services (a host program this machine lacks): the outcome of a location
 * settings check, its status and the states of the location settings.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status status;
    private final Object states;

    public LocationSettingsResult(Status status, Object states) {
        this.status = status;
        this.states = states;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Object getLocationSettingsStates() {
        return states;
    }
}
