/*
 * Stand-in for Google Play services' maps (a host program these machines lack): a line the map
 * keeps in memory.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    @Override
    public String toString() {
        return "Polyline{" + options.points.size() + " points}";
    }
}
