package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.Offer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreOffersTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /** Loads a local store's offers as OfferListActivity does. */
    private static LocalStoreOffersTask load(String merchantId, String geoId) {
        AtomicReference<String> end = new AtomicReference<>();
        LocalStoreOffersTask task = new LocalStoreOffersTask(merchantId, geoId, "2.3.0");
        task.loadNoOffersMessage(RuntimeEnvironment.getApplication());
        task.setListener(new LocalStoreOffersTask.LocalStoreOffersListener() {
            public void onOffersStarted(LocalStoreOffersTask task) { }
            public void onOffersLoaded(LocalStoreOffersTask task) { end.set("loaded"); }
            public void onOffersCancelled(LocalStoreOffersTask task) { end.set("cancelled"); }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        Looping.until(() -> end.get() != null);
        assertEquals("loaded", end.get());
        return task;
    }

    @Test
    public void loadsTheStoreAndItsLocalOffers() {
        LocalStoreOffersTask task = load("101", "5001");
        LocalStore store = task.getLocalStore();
        assertEquals("Apex Pizza\n350 Fifth Ave Suite 2\nNew York, NY 10118 212-555-0101",
                store.getName() + "\n" + store.getFormattedAddress() + " " + store.getPhone());
        assertTrue(store.getCan_favorite());
        List<Offer> offers = task.getOffers();
        assertEquals(1, offers.size());
        assertEquals("1103 local Free soda", offers.get(0).getOffer_id() + " " + offers.get(0).getType() + " " + offers.get(0).getBlurb());
    }
}
