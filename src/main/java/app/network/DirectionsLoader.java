package app.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.maps.DirectionsApi;
import com.google.maps.model.DirectionsRoute;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.local.GeoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a collection of points converted from an encoded polyline. Supports providing extra information from the
 * retrieved directions via methods after the load has finished.
 */
public class DirectionsLoader extends AsyncTaskLoader<List<LatLng>> {
    /**
     * The starting location.
     */
    private LatLng origin;

    /**
     * The ending location.
     */
    private LatLng destination;

    /**
     * The result that's fetched as part of the loading process.
     */
    private DirectionsApi.Response directionsResult;

    /**
     * Creates a new DirectionsLoader.
     *
     * @param context     Used for retrieving resources.
     * @param origin      The starting location of the directions.
     * @param destination The ending location of the directions.
     */
    public DirectionsLoader(Context context, LatLng origin, LatLng destination) {
        // Both points are required. getBounds falls back to them when no route has been loaded.
        super(context);

        this.origin = origin;
        this.destination = destination;
    }

    /**
     * Converts a latlng into a LatLng for use with GoogleMaps.
     *
     * @param decoded A decoded point.
     * @return  A latlng for use with mapping applications.
     */
    private static LatLng convertLatLng(com.google.maps.model.LatLng decoded) {
        // Copies latitude and longitude across from the directions-library type to the map type.
        return new LatLng(decoded.lat, decoded.lng);
    }

    /**
     * Builds the uri builder to retrieve directions from the Google Maps Api.
     *
     */
    private Uri.Builder buildDirectionsUri() {
        // The API key travels as the "key" parameter, which fetchString masks before logging the
        // URL. The host is a setting (system property cs.directions.host) so that a run can point
        // the app at another server.
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(System.getProperty("cs.directions.host", "maps.googleapis.com"))
                .appendPath("maps")
                .appendPath("api")
                .appendPath("directions")
                .appendPath("json")
                .appendQueryParameter("origin", GeoUtils.formatLatLng(origin))
                .appendQueryParameter("destination", GeoUtils.formatLatLng(destination))
                .appendQueryParameter("key", getContext().getString(R.string.google_api_key));

        return builder;
    }

    /**
     * Retrieves a collection of points matching an encoded polyline string.
     *
     * @return A collection of points along the path between the origin and destination.
     */
    @Override
    public List<LatLng> loadInBackground() {
        Uri.Builder builder = buildDirectionsUri();
        // Every failure path returns an empty list, never null, so callers see "no route" in one
        // form.
        String jsonResult = ServerConnection.fetchString(builder);

        if (jsonResult == null) {
            return new ArrayList<>();
        }

        // Parse the directions response.
        Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        try {
            // Stored in a field so that getBounds can read the same response after loading
            // finishes.
            directionsResult = gson.fromJson(jsonResult, DirectionsApi.Response.class);
        } catch (JsonSyntaxException e) {
            directionsResult = null;
            Log.e("Directions", e.getMessage());
        }

        if (directionsResult == null) {
            return new ArrayList<>();
        }

        // A response can parse cleanly and still carry an error_message; that case counts as no
        // route.
        if (!TextUtils.isEmpty(directionsResult.errorMessage)) {
            Log.e("Directions", directionsResult.errorMessage);
            return new ArrayList<>();
        }

        // Route information.
        DirectionsRoute[] routes = directionsResult.routes;

        // An empty routes array means no path was found between the two points.
        if (routes.length == 0) {
            return new ArrayList<>();
        }

        // The points as retrieved from Google's API.
        List<com.google.maps.model.LatLng> decoded = routes[0].overviewPolyline.decodePath();

        // Convert and return.
        List<LatLng> result = new ArrayList<>(decoded.size());
        // Only the first route is used, drawn from its overview polyline.
        for (com.google.maps.model.LatLng latLng : decoded) {
            result.add(convertLatLng(latLng));
        }

        return result;
    }

    /**
     * Retrieves the bounds that will envelope the generated polyline. Falls back to the bounds of the
     * origin and destination when no route has been loaded.
     *
     * @return The rectangular bounds that will enclose the path between the origin and destination.
     */
    public LatLngBounds getBounds() {
        // Used before a load, or after a load that produced no route: a box that just encloses the
        // two endpoints.
        if (directionsResult == null || directionsResult.routes.length == 0) {
            // Return a default bounds here basically.
            return new LatLngBounds.Builder().include(origin).include(destination).build();
        }

        // Bounds information.
        DirectionsRoute[] routes = directionsResult.routes;

        // Bounds come from routes[0], the same route whose polyline loadInBackground returns.
        LatLng southwest = convertLatLng(routes[0].bounds.southwest);
        LatLng northeast = convertLatLng(directionsResult.routes[0].bounds.northeast);

        return new LatLngBounds(southwest, northeast);
    }
}
