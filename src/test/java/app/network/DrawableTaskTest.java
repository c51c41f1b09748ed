package app.network;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.Pair;
import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class DrawableTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    @SuppressWarnings("unchecked")
    public void fetchesTheCouponImageTheDataNames() {
        // As ImageActivity loads the offer's image: the handler gets message 1 with (url, drawable).
        AtomicReference<Pair<String, Drawable>> loaded = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            loaded.set((Pair<String, Drawable>) message.obj);
            return true;
        });
        String url = "https://" + System.getProperty("cs.api.host") + "/img/coupon.png";
        new DrawableTask(handler, null, null).execute(url);
        Looping.until(() -> loaded.get() != null);
        assertEquals(url, loaded.get().getKey());
        assertEquals(240, loaded.get().getValue().getIntrinsicWidth());
    }
}
