/*
 * Stand-in for Google Play services' maps (a host program these machines lack): a circle the map
 * keeps in memory.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "Circle{" + options.radius + " m around " + options.center + "}";
    }
}
