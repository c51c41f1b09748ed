/*
 * Stand-in for the quinoa SDK's event endpoint, not part of the app: an HTTPS server on loopback
 * that takes POST /events with a JSON object holding an "events" array, stores each upload (its
 * User-Id header and body) and answers 200; anything else gets 404 or 400. Point the SDK at it
 * with the system property quinoa.notification.eventsUploadUrl = url().
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QuinoaEvents {
    /** One upload as received. */
    public static final class Upload {
        public final String userId;
        public final JsonObject body;

        Upload(String userId, JsonObject body) {
            this.userId = userId;
            this.body = body;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public QuinoaEvents() throws IOException {
        server = LoopbackHttps.start(exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/events".equals(exchange.getRequestURI().getPath())) {
                LoopbackHttps.sendJson(exchange, 404, "{}");
                return;
            }
            JsonObject body;
            try {
                body = new JsonParser().parse(new String(LoopbackHttps.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                body.getAsJsonArray("events").size();
            } catch (RuntimeException e) {
                LoopbackHttps.sendJson(exchange, 400, "{}");
                return;
            }
            uploads.add(new Upload(exchange.getRequestHeaders().getFirst("User-Id"), body));
            LoopbackHttps.sendJson(exchange, 200, "{}");
        });
    }

    public String url() {
        return "https://" + LoopbackHttps.authority(server) + "/events";
    }

    public void stop() {
        server.stop(0);
    }
}
