/*
 * Stand-in for the Directions web API (a map vendor's server), not part of the app: an HTTPS server
 * on loopback that answers GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng&key=..
 * with one route between the two points along a street grid (along the meridian of the origin to
 * the latitude of the destination, then along that parallel), as its overview polyline (the
 * encoded polyline format) and bounds. A request without a key is denied and one whose points do
 * not read as lat,lng is invalid, each with an error_message; while setAvailable(false), it answers
 * as a server in trouble does (UNKNOWN_ERROR). Point the app at it with the system property
 * cs.directions.host = authority().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class DirectionsServer {
    private static final String PATH = "/maps/api/directions/json";

    private final HttpsServer server;
    private volatile boolean available = true;

    public DirectionsServer() throws IOException {
        server = LoopbackHttps.start(exchange -> {
            if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                LoopbackHttps.sendJson(exchange, 404, "{}");
                return;
            }
            Map<String, String> q = LoopbackHttps.query(exchange.getRequestURI().getRawQuery());
            LatLng origin = point(q.get("origin"));
            LatLng destination = point(q.get("destination"));
            JsonObject answer = new JsonObject();
            answer.add("routes", new JsonArray());
            if (!available) {
                answer.addProperty("status", "UNKNOWN_ERROR");
                answer.addProperty("error_message", "The request could not be processed due to a server error.");
            } else if (q.getOrDefault("key", "").isEmpty()) {
                answer.addProperty("status", "REQUEST_DENIED");
                answer.addProperty("error_message", "You must use an API key to authenticate each request.");
            } else if (origin == null || destination == null) {
                answer.addProperty("status", "INVALID_REQUEST");
                answer.addProperty("error_message", "Invalid request. origin and destination must be lat,lng.");
            } else {
                answer.addProperty("status", "OK");
                answer.getAsJsonArray("routes").add(route(origin, destination));
            }
            LoopbackHttps.sendJson(exchange, 200, answer.toString());
        });
    }

    /** The host:port the app's DirectionsLoader takes from cs.directions.host. */
    public String authority() {
        return LoopbackHttps.authority(server);
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonObject route(LatLng origin, LatLng destination) {
        List<LatLng> path = Arrays.asList(origin, new LatLng(destination.lat, origin.lng), destination);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", json(new LatLng(Math.max(origin.lat, destination.lat), Math.max(origin.lng, destination.lng))));
        bounds.add("southwest", json(new LatLng(Math.min(origin.lat, destination.lat), Math.min(origin.lng, destination.lng))));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", new EncodedPolyline(path).getEncodedPath());
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("overview_polyline", polyline);
        return route;
    }

    private static JsonObject json(LatLng point) {
        JsonObject out = new JsonObject();
        out.addProperty("lat", point.lat);
        out.addProperty("lng", point.lng);
        return out;
    }

    /** "lat,lng" as a point, or null. */
    private static LatLng point(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            return parts.length == 2 ? new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
