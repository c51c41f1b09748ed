package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LoopbackHttps;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class OfferSuccessTaskTest {
    private HttpsServer server;
    private final AtomicReference<Map<String, String>> request = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = LoopbackHttps.start(exchange -> {
            request.set(LoopbackHttps.query(exchange.getRequestURI().getRawQuery()));
            boolean known = "42".equals(request.get().get("offer_id"));
            LoopbackHttps.sendJson(exchange, 200, known ? "{\"message\":\"Thanks\"}" : "{\"errors\":[\"unknown offer\"]}");
        });
        System.setProperty("cs.api.host", LoopbackHttps.authority(server));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("cs.api.host");
    }

    @Test
    public void reportsTheOutcomeOverHttps() throws Exception {
        new OfferSuccessTask("42", OfferSuccessTask.OfferOutcome.fromOrdinal(2), "2.3.0").execute();
        Looping.until(() -> request.get() != null);
        assertEquals("offer_success", request.get().get("r"));
        assertEquals("42", request.get().get("offer_id"));
        assertEquals("didnottry", request.get().get("worked"));
        assertTrue(request.get().containsKey("version"));
    }
}
