/*
 * Stand-in for Google Play services' maps (a host program these machines lack): what a new circle
 * looks like. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;
    float strokeWidth;

    public CircleOptions center(LatLng value) {
        center = value;
        return this;
    }

    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
