/*
 * Stand-in for Google Play services' maps (a host program these machines lack): what a new line
 * looks like. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> values) {
        for (LatLng point : values) {
            points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int value) {
        color = value;
        return this;
    }
}
