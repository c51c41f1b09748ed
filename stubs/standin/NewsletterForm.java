/*
 * Stand-in for the newsletter form endpoint, not part of the app: an HTTPS server on loopback that
 * takes the sign-up form NewsletterSubscribeTask posts (POST /e/proc.php, form-encoded f, s, c, m,
 * act=sub, email and one nlbox[] per chosen list), keeps the lists each address signed up for and
 * answers 200 with a short page; a form without act=sub or without a well-formed email gets 400,
 * any other request 404. Point the app at it with the system property cs.newsletter.url = url().
 */
package standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class NewsletterForm {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** The lists (nlbox[] values) of each address signed up, by address. */
    public final Map<String, List<String>> subscriptions = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public NewsletterForm() throws IOException {
        server = LoopbackHttps.start(exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/e/proc.php".equals(exchange.getRequestURI().getPath())) {
                LoopbackHttps.send(exchange, 404, "text/html", new byte[0]);
                return;
            }
            String email = null;
            String act = null;
            List<String> lists = new ArrayList<>();
            for (Map.Entry<String, String> field : LoopbackHttps.fields(new String(LoopbackHttps.body(exchange), StandardCharsets.UTF_8))) {
                if (field.getKey().equals("email")) email = field.getValue();
                if (field.getKey().equals("act")) act = field.getValue();
                if (field.getKey().equals("nlbox[]")) lists.add(field.getValue());
            }
            if (!"sub".equals(act) || email == null || !EMAIL.matcher(email).matches()) {
                LoopbackHttps.send(exchange, 400, "text/html", "<p>Please enter a valid e-mail address.</p>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            subscriptions.put(email, lists);
            LoopbackHttps.send(exchange, 200, "text/html", "<p>Thank you for subscribing.</p>".getBytes(StandardCharsets.UTF_8));
        });
    }

    public String url() {
        return "https://" + LoopbackHttps.authority(server) + "/e/proc.php";
    }

    public void stop() {
        server.stop(0);
    }
}
