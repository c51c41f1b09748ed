package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.nortafen.m2m.internal.M2MServiceUtil;

import java.io.IOException;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.M2MServer;

/** Runs the app's screens as the system would, against the API and m2m server stand-ins. */
public class Screens extends ExternalResource {
    private M2MServer m2m;

    @Override
    protected void before() throws IOException {
        // a device has an id (the emulated one has none), which the app sends with its requests
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4b67");
        System.setProperty("cs.api.host", ApiServer.start());
        m2m = M2MServer.start();
        M2MServiceUtil.getMiscPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("m2m-api-host", m2m.authority()).commit();
    }

    @Override
    protected void after() {
        ApiServer.stop();
        m2m.stop();
        System.clearProperty("cs.api.host");
    }

    /**
     * Runs the main looper on its clock in 250 ms steps, while background work goes on, until the
     * activity starts another one (within maxMillis of that clock); then creates and shows that one.
     */
    public static Activity next(Activity from, long maxMillis) throws InterruptedException {
        for (long clock = 0; clock <= maxMillis; clock += 250) {
            Intent next = shadowOf(from).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(from).getNextStartedActivity(); // a system screen, such as a permission request
            }
            if (next != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    return Robolectric.buildActivity(type, next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        fail(from.getClass().getSimpleName() + " started nothing within " + maxMillis + " ms");
        return null;
    }
}
