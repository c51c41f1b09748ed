/*
 * Stand-in for Google Play services' maps (a host program these machines lack): a marker the map
 * keeps in memory. Only the members the app and android-maps-utils call.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;

    /** Called by the map when a marker is added to it. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng value) {
        position = value;
    }

    public void setIcon(BitmapDescriptor value) {
        icon = value;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + ", " + icon + "}";
    }
}
