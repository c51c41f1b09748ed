/*
 * Stand-in for Google Play services' maps (a host program these machines lack): turns the camera and
 * the view's size into what the view shows, on the Web Mercator plane (256 dp square at zoom 0).
 * Only the members the app and android-maps-utils call.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom, density);
        double halfWidth = width / 2.0 / world;
        double halfHeight = height / 2.0 / world;
        double centerX = x(camera.target.longitude);
        double centerY = y(camera.target.latitude);
        boolean allAround = halfWidth >= 0.5;
        LatLng southwest = new LatLng(latitude(Math.min(1, centerY + halfHeight)),
                allAround ? -180 : longitude(centerX - halfWidth));
        LatLng northeast = new LatLng(latitude(Math.max(0, centerY - halfHeight)),
                allAround ? 179.999999 : longitude(centerX + halfWidth));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng point) {
        double world = worldSize(camera.zoom, density);
        double dx = x(point.longitude) - x(camera.target.longitude);
        dx -= Math.rint(dx); // the shorter way round
        double dy = y(point.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * world), (int) Math.round(height / 2.0 + dy * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom, density);
        return new LatLng(latitude(y(camera.target.latitude) + (point.y - height / 2.0) / world),
                longitude(x(camera.target.longitude) + (point.x - width / 2.0) / world));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** 0 at 180° W, 1 at 180° E. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the Mercator square, 1 at its bottom. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
