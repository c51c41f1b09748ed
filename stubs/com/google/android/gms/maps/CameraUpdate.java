/*
 * Stand-in for Google Play services' maps (a host program these machines lack): a camera move, to a
 * position or to fit a box into a view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    /** A width of 0 fits the bounds into the map view's own size. */
    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(int mapWidth, int mapHeight, float density) {
        if (position != null) {
            return position;
        }
        int room = (width > 0 ? width : mapWidth) - 2 * padding;
        int roomHigh = (width > 0 ? height : mapHeight) - 2 * padding;
        if (room <= 0 || roomHigh <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) east += 1;
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min(room / ((east - west) * 256 * density), roomHigh / ((south - north) * 256 * density));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(target, zoom, 0, 0);
    }
}
