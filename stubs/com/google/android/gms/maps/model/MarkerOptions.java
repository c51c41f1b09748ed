/*
 * Stand-in for Google Play services' maps (a host program these machines lack): what a new marker
 * looks like. Only the members the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

    public MarkerOptions position(LatLng value) {
        position = value;
        return this;
    }

    public MarkerOptions title(String value) {
        title = value;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor value) {
        icon = value;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
