package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class GcmRegisterLoaderTest {

    /** Runs the loader as SplashActivity does (initLoader, then forceLoad) and returns its id. */
    private String load(String registrationId, int storedVersion) {
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<String> result = new AtomicReference<>();
        GcmRegisterLoader loader = new GcmRegisterLoader(app, "1234567890", registrationId, 2, storedVersion);
        loader.registerListener(2, (l, id) -> result.set(id));
        loader.startLoading();
        loader.forceLoad();
        Looping.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void registersOnlyWhenNoIdOrANewVersion() {
        String token = load("", 2);
        assertFalse(token.isEmpty());
        assertEquals("stored", load("stored", 2));
        assertEquals(token, load("stored", 1));
    }
}
