/*
 * Static helpers for the local store map: meter and mile conversion, conversion of Location,
 * LocalStore and LocalStoreTask to LatLng, circle and bounds builders, coordinate formatting and a
 * freshness check for finished searches. The helpers keep no state of their own, so calls can come
 * in any order. isFresh is the one helper that reads the clock and AppSettings. The others depend
 * only on their arguments.
 */
package com.lornebex.couponsherpa.local;

import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.lornebex.couponsherpa.app.AppSettings;
import com.lornebex.couponsherpa.model.LocalStore;

import app.network.LocalStoreTask;

import java.util.Locale;

public class GeoUtils {
    /**
     * Divides by 1609.344 meters per mile, the inverse of milesToMeters, so 1609.344 m gives 1.0.
     */
    public static float metersToMiles(float meters) {
        return meters / 1609.344f;
    }

    /**
     * Measures along the southern edge: both points share the southwest latitude and differ only
     * in longitude. The result is the east-west span at that latitude, which is narrower than the
     * same span nearer the equator.
     */
    public static float widthMeters(LatLngBounds bounds) {
        float[] result = new float[1];
        LatLng edge = bounds.southwest;
        Location.distanceBetween(
                edge.latitude, edge.longitude,
                edge.latitude, bounds.northeast.longitude, result);

        return result[0];
    }

    /**
     * Both circle factories take the radius in meters and differ only in stroke color and stroke
     * width (1 here, 2 in createCircle).
     */
    public static CircleOptions createCircleAt(double latitude, double longitude, double radius) {
        return new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(radius)
                .strokeColor(0x77FF0000)
                .strokeWidth(1);
    }

    public static CircleOptions createCircle(LatLng center, double radius) {
        return new CircleOptions()
                .center(center)
                .radius(radius)
                .strokeColor(0x7700FF00)
                .strokeWidth(2);
    }

    public static LatLng locationToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Only this converter passes a null argument through as null; the Location and LocalStoreTask
     * converters dereference their argument directly.
     */
    public static LatLng storeToLatLng(LocalStore store) {
        if(store == null) {
            return null;
        }
        return new LatLng(store.getLatitude(), store.getLongitude());
    }

    public static LatLng searchToLatLng(LocalStoreTask search) {
        return new LatLng(search.getRequestLatitude(), search.getRequestLongitude());
    }

    public static LatLngBounds usBounds() {
        return new LatLngBounds(
                new LatLng(24.521, -124.781),
                new LatLng(49.384, -66.885));
    }

    /**
     * Offsets the center by the distance times sqrt(2) along the diagonals: heading 225 gives the
     * southwest corner and heading 45 the northeast corner. Each edge then lies about the given
     * distance from the center. For 1 mile, 1609.344 m times 1.414 is about 2276 m per diagonal,
     * giving a box roughly 2 miles across.
     */
    public static LatLngBounds boundsAround(LatLng center, float miles) {
        double distanceMeters = milesToMeters(miles);
        LatLng southWest = SphericalUtil.computeOffset(center, distanceMeters * Math.sqrt(2), 225);
        LatLng northEast = SphericalUtil.computeOffset(center, distanceMeters * Math.sqrt(2), 45);

        return new LatLngBounds(southWest, northEast);
    }

    public static float milesToMeters(float radiusMiles) {
        return radiusMiles * 1609.344f;
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale. %f prints six
     * decimals, so (40.5, -74.25) becomes 40.500000,-74.250000.
     */
    public static String formatLatLng(LatLng center) {
        return String.format(Locale.US, "%f,%f", center.latitude, center.longitude);
    }

    /**
     * getFinishedAt must hold a System.nanoTime reading, because the difference is taken against
     * that clock. Integer division truncates: 359000000000 ns is 359 s, which gives 5 minutes, so
     * the search is fresh when the timeout is 6 or more.
     */
    public static boolean isFresh(LocalStoreTask search, AppSettings settings) {
        long finished = search.getFinishedAt();
        long current = System.nanoTime();
        long diff = current - finished;
        long minutes = diff / 1000000000 / 60;

        return minutes < settings.getLocalSearchTimeout();
    }

    // Sample ZIP codes; built once and not used.
    static {
        String[] zipCodes = new String[] {
                "14120",
                "23111",
                "35803",
                "21740",
                "32034",
                "37660",
                "49085",
                "07424",
                "37076",
                "06516",
                "23320",
                "30518",
                "10512",
                "76522",
                "01841",
                "78023",
                "33952",
                "07080",
                "45365",
                "53151",
                "55021",
                "08807",
                "08050",
                "07110",
                "48439",
                "60621",
                "07003",
                "28104",
                "31088",
                "37128",
                "32082",
                "37055",
                "44133",
                "47711",
                "06492",
                "37643",
                "44024",
                "23693",
                "15601",
                "49418",
                "44720",
                "49423",
                "92806",
                "47130",
                "30092",
                "38017",
                "43560",
                "30080",
                "02125",
                "79930"
        };
    }
}
