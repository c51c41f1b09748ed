package app.network;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class SetFavoriteTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void subscribesTheDeviceToTheStore() {
        // As CouponSherpaApp.toggleFavorite runs it: the merchant name travels as the key.
        AtomicReference<String> result = new AtomicReference<>();
        SetFavoriteTask task = new SetFavoriteTask("102", "Bolt Electronics", SetFavoriteTask.FavoriteAction.subscribe, "device-1", "2.3.0");
        task.setListener(new SetFavoriteTask.Listener() {
            public void onStart(String merchantId) { }
            public void onResult(String merchantId, String key, boolean subscribed) { result.set(merchantId + " " + key + " " + subscribed); }
        });
        task.execute((Void[]) null);
        Looping.until(() -> result.get() != null);
        assertEquals("102 Bolt Electronics true", result.get());
        assertEquals(Collections.singleton("102"), ApiServer.favoritesOf("device-1"));
    }
}
