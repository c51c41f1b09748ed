package app.network;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.Type;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class OfferListTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /** Loads a store's offers as OfferListActivity does: one row per offer, "[title]" for a header, or the errors. */
    private static String load(String merchantId, String type) {
        CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();
        // The types the splash screen stores from the initialize answer.
        app.setType(new Type("online", "instore"));
        AtomicReference<String> rows = new AtomicReference<>();
        OfferListTask task = new OfferListTask(app, merchantId, type, "2.3.0");
        task.setListener(new OfferListTask.Listener() {
            public void onStart() { }
            public void onResult(OfferListTask sender, ArrayList<Offer> offers) {
                StringBuilder text = new StringBuilder();
                for (Offer offer : offers) {
                    text.append(offer.isHeader() ? "[" + offer.getName() + "]" : offer.getOffer_id() + " " + offer.getType() + " " + offer.getName()).append(';');
                }
                rows.set(text.toString());
            }
            public void onError(ArrayList<String> errors) { rows.set("errors " + errors); }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        Looping.until(() -> rows.get() != null);
        return rows.get();
    }

    @Test
    public void reportsTheErrorsOfTheAnswer() {
        assertEquals("errors [Unknown merchant_id \"999\".]", load("999", "online"));
    }
}
