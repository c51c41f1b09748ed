/*
 * Tracks the smallest and largest latitude and longitude over the included stores. It reports them
 * as LatLngBounds, as a midpoint center and as an east-west width in miles. include updates the
 * extremes and the center together, so center and widthMiles reflect every store included so far.
 */
package com.lornebex.couponsherpa.local;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lornebex.couponsherpa.model.LocalStore;

import java.util.Collection;

/**
 * Grows a box around the coordinates of the included stores. include, build, center and
 * widthMiles are synchronized, so concurrent include calls do not mix min and max updates.
 */
public class StoreBoundsBuilder {
    private float minLatitude;
    private float maxLatitude;

    private float minLongitude;
    private float maxLongitude;

    private float centerLatitude;
    private float centerLongitude;

    public StoreBoundsBuilder() {
        // Infinite starting extremes let the first include set min and max to that store's
        // coordinates. Before any include, build, center and widthMiles work with these infinite
        // values.
        this.minLatitude = Float.POSITIVE_INFINITY;
        this.maxLatitude = Float.NEGATIVE_INFINITY;

        this.minLongitude = Float.POSITIVE_INFINITY;
        this.maxLongitude = Float.NEGATIVE_INFINITY;

        this.centerLatitude = (this.maxLatitude - this.minLatitude) / 2;
        this.centerLongitude = (this.maxLongitude - this.minLongitude) / 2;
    }

    public synchronized LatLngBounds build() {
        LatLng southwest = new LatLng(this.minLatitude, this.minLongitude);
        LatLng northeast = new LatLng(this.maxLatitude, this.maxLongitude);
        return new LatLngBounds(southwest, northeast);
    }

    public synchronized StoreBoundsBuilder include(LocalStore store) {
        // Coordinates are narrowed to float, which keeps about seven significant digits.
        float latitude = store.getLatitude().floatValue();
        float longitude = store.getLongitude().floatValue();

        this.minLatitude = Math.min(this.minLatitude, latitude);
        this.maxLatitude = Math.max(this.maxLatitude, latitude);

        this.minLongitude = Math.min(this.minLongitude, longitude);
        this.maxLongitude = Math.max(this.maxLongitude, longitude);

        // The center is the midpoint of the extremes, not the mean of the stores: stores at
        // latitudes 40, 40 and 42 give 41.
        this.centerLatitude = (this.maxLatitude + this.minLatitude) / 2;
        this.centerLongitude = (this.maxLongitude + this.minLongitude) / 2;
        return this;
    }

    /**
     * This method is not synchronized as a whole. Each include is atomic, but includes from other
     * threads may run between two stores of this loop.
     */
    public StoreBoundsBuilder includeAll(Collection<LocalStore> stores) {
        for(LocalStore store: stores) {
            include(store);
        }
        return this;
    }

    public synchronized LatLng center() {
        return new LatLng(this.centerLatitude, this.centerLongitude);
    }

    // East-west width of the bounds at the center latitude, in miles.
    public synchronized float widthMiles() {
        float[] result = new float[1];
        Location.distanceBetween(
                this.centerLatitude, this.minLongitude,
                this.centerLatitude, this.maxLongitude,
                result);
        return GeoUtils.metersToMiles(result[0]);
    }
}
