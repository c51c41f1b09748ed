/*
 * Stand-in, not part of the app: the m2m SDK's ad server (an ad service), on loopback HTTPS. It
 * answers each endpoint in the envelope the client checks, {"status": {"result": 0}, "data": {...}},
 * or a negative result with "error": {"code", "message"}. Publisher init issues an instance (later
 * requests from an instance it did not issue get error -2002) and a config action whose
 * interstitial_url is its own ad page; /location/loc returns the stores of m2m-locations.json within
 * 20 km of the point; a visit (/location/notify) returns the store's fields and actions;
 * /advertiser/decision returns the actions of the impression. Requests are kept for inspection.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class M2MServer implements HttpHandler {
    private static final double NEAR_METERS = 20000;
    /** the ad page: it answers the client's calls through the M2MWebView JS interface */
    private static final String AD_PAGE = "<html><body><script>\n"
            + "function tell(path) { M2MWebView.callUri('m2m://interstitial/' + path); }\n"
            + "function preload(payload) { window.payload = payload; tell('didFinishPreload'); }\n"
            + "function prepareToShow() { tell('didFinishPrepareToShow'); }\n"
            + "function show() { tell('didFinishShow'); }\n"
            + "window.dismiss = function () { tell('dismissSuccess'); tell('didFinishHide'); };\n"
            + "function unload() { tell('didFinishUnload'); }\n"
            + "</script></body></html>";

    private final JSONObject data;
    private final Set<String> instances = new HashSet<>();
    private final List<JSONObject> received = new ArrayList<>();
    private HttpsServer server;

    private M2MServer(JSONObject data) {
        this.data = data;
    }

    /** Serves the stores and impressions of stubs/standin/m2m-locations.json. */
    public static M2MServer start() throws IOException {
        File file = new File(LoopbackHttps.keystore().getParentFile(), "standin/m2m-locations.json");
        try {
            M2MServer m2m = new M2MServer(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            m2m.server = LoopbackHttps.start(m2m);
            return m2m;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String authority() {
        return LoopbackHttps.authority(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the requests to the path, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject request : received) {
            if (path.equals(request.optString("path"))) {
                bodies.add(request.optJSONObject("body"));
            }
        }
        return bodies;
    }

    /** Forgets the instances it issued, as after a server-side expiry. */
    public synchronized void expireInstances() {
        instances.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/interstitial")) {
            LoopbackHttps.send(exchange, 200, "text/html; charset=utf-8", AD_PAGE.getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject body = new JSONObject(new String(LoopbackHttps.body(exchange), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (this) {
                received.add(new JSONObject().put("path", path).put("body", body));
                answer = answer(path, body);
            }
            LoopbackHttps.sendJson(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
        } catch (JSONException e) {
            LoopbackHttps.sendJson(exchange, 400, "{}");
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        if (path.equals("/publisher/init")) {
            if (body.optString("application_uuid").isEmpty()) {
                return error(-3001, "Invalid App UUID");
            }
            String instance = UUID.randomUUID().toString();
            instances.add(instance);
            JSONObject config = new JSONObject().put("type", "config").put("server_offset", 0)
                    .put("interstitial_url", "https://" + authority() + "/interstitial");
            return ok(new JSONObject().put("inst_id", instance).put("inst_sign", Integer.toHexString(instance.hashCode()))
                    .put("init_interval", 600).put("actions", new JSONArray().put(config)));
        }
        if (!instances.contains(body.optString("inst_id"))) {
            return error(-2002, "Unknown instance; init again");
        }
        switch (path) {
            case "/device/init":
                return body.has("push_token") ? ok(new JSONObject()) : error(-1, "push_token is required");
            case "/location/loc":
                return ok(new JSONObject().put("locations", near(body.getDouble("lat"), body.getDouble("lon"))));
            case "/location/notify":
                JSONObject store = store(body.optString("location_id"));
                return store == null ? error(-1, "Unknown location " + body.optString("location_id"))
                        : ok(new JSONObject().put("fields", store.optJSONObject("fields"))
                                .put("actions", store.getJSONArray("actions")));
            case "/advertiser/decision":
                JSONArray actions = data.getJSONObject("impressions").optJSONArray(body.optString("impression_id"));
                return ok(new JSONObject().put("actions", actions == null ? new JSONArray() : actions));
            case "/location/notify-exit":
            case "/location/log":
            case "/device-log/entry":
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    private JSONArray near(double lat, double lon) throws JSONException {
        JSONArray stores = data.getJSONArray("locations");
        JSONArray near = new JSONArray();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            if (meters(lat, lon, store.getDouble("lat"), store.getDouble("lon")) <= NEAR_METERS) {
                JSONObject location = new JSONObject(store.toString());
                location.remove("actions");
                location.remove("fields");
                near.put(location);
            }
        }
        return near;
    }

    private JSONObject store(String locationId) throws JSONException {
        JSONArray stores = data.getJSONArray("locations");
        for (int i = 0; i < stores.length(); i++) {
            if (stores.getJSONObject(i).optString("location_id").equals(locationId)) {
                return stores.getJSONObject(i);
            }
        }
        return null;
    }

    /** Great-circle distance. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("result", 0).put("result_message", "OK")).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("result", -1).put("result_message", message))
                .put("error", new JSONObject().put("code", code).put("message", message));
    }
}
