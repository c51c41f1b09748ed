package testsupport;

import org.junit.rules.ExternalResource;

import standin.ApiServer;

/** Starts the app API stand-in (stubs/standin/ApiServer) and points the app at it through cs.api.host. */
public class ApiStandIn extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        System.setProperty("cs.api.host", ApiServer.start());
    }

    @Override
    protected void after() {
        ApiServer.stop();
        System.clearProperty("cs.api.host");
    }
}
