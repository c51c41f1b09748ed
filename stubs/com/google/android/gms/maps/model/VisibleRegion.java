/*
 * Stand-in for Google Play services' maps (a host program these machines lack): the part of the
 * world a map view shows. Only the members the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
