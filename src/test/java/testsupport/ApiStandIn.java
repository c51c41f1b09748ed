package testsupport;

import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Starts the app API stand-in (stubs/standin/ApiServer) and points the app at it through
 * cs.api.host; the device gets an id (Robolectric's has none), which the app sends with its requests.
 */
public class ApiStandIn extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e5a1e5a1e5a1e");
        System.setProperty("cs.api.host", ApiServer.start());
    }

    @Override
    protected void after() {
        ApiServer.stop();
        System.clearProperty("cs.api.host");
    }
}
