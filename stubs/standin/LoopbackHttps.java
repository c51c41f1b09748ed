/*
 * Stand-in support, not part of the app: starts an HTTPS server on a free loopback port for the
 * stand-ins of the servers the app and its SDKs call. Its certificate (CN=localhost) is in
 * stubs/standin.p12, which the tests and the start command also name as javax.net.ssl.trustStore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopbackHttps {
    public static final String KEYSTORE_PASSWORD = "standin";

    private LoopbackHttps() {}

    /** The stand-ins' keystore: the stubs/standin.p12 file beside the sources. */
    public static File keystore() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        return path != null ? new File(path) : new File("stubs/standin.p12");
    }

    /** Starts an HTTPS server on localhost at a free port; "host:port" is {@link #authority}. */
    public static HttpsServer start(HttpHandler handler) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore())) {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", handler);
            server.start();
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static String authority(HttpsServer server) {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The decoded query parameters of a request (the first value of each name). */
    public static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields(rawQuery)) {
            params.putIfAbsent(field.getKey(), field.getValue());
        }
        return params;
    }

    /** The decoded name=value pairs of a query or a form body, in order, repeated names kept. */
    public static List<Map.Entry<String, String>> fields(String encoded) {
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.add(new AbstractMap.SimpleImmutableEntry<>(decode(eq < 0 ? pair : pair.substring(0, eq)),
                    eq < 0 ? "" : decode(pair.substring(eq + 1))));
        }
        return fields;
    }

    public static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
