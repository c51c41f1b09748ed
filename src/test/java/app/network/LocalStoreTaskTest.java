package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.lornebex.couponsherpa.local.LocalSearch;
import com.lornebex.couponsherpa.model.LocalStore;

import java.util.ArrayList;
import java.util.Collections;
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
public class LocalStoreTaskTest {
    private static final LatLng MIDTOWN = new LatLng(40.7484, -73.9857);

    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /** Runs a search as LocalStoreMapFragment does; returns "success" or "cancel". */
    private static String run(LocalStoreTask task) {
        AtomicReference<String> end = new AtomicReference<>();
        task.setListener(new LocalStoreTask.Listener() {
            public void onStart(LocalStoreTask task) { }
            public void onSuccess(LocalStoreTask task) { end.set("success"); }
            public void onCancel(LocalStoreTask task) { end.set("cancel"); }
        });
        task.loadNoStoresMessage(RuntimeEnvironment.getApplication());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        Looping.until(() -> end.get() != null);
        return end.get();
    }

    private static String geoIds(LocalStoreTask task) {
        StringBuilder ids = new StringBuilder();
        for (LocalStore store : task.getStores()) {
            ids.append(store.getGeo_id()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void pagesThroughTheStoresNearestFirst() {
        LocalStoreTask first = new LocalStoreTask(new LocalSearch(MIDTOWN, 5f), "2.3.0");
        assertEquals("success", run(first));
        assertEquals("5001 5003 5005 5008", geoIds(first));
        assertTrue(first.hasNextPage());
        assertEquals(0.66f, first.getResultRadius(), 0.01f);
        LocalStore apex = first.getStores().get(0);
        assertEquals("Apex Pizza, 350 Fifth Ave, 0.0 mi, 1 offers", apex.getName() + ", " + apex.getAddress() + ", " + apex.getDistance() + ", " + apex.getNumOffers() + " offers");
        assertTrue(apex.getCan_favorite());
        assertFalse(first.getStores().get(2).getCan_favorite());
        // The list near a map cluster sorts them again, nearest to the centre first.
        List<LocalStore> near = new ArrayList<>(first.getStores());
        Collections.reverse(near);
        near.sort(new LocalStore.LocalStoreDistanceComparator(MIDTOWN));
        assertEquals("5001", near.get(0).getGeo_id());
        assertEquals("5008", near.get(3).getGeo_id());

        // The next page, as the list's "load more" asks for it.
        LocalStoreTask next = new LocalStoreTask(LocalSearch.fromSearch(first), "2.3.0");
        assertEquals("success", run(next));
        assertEquals("5007 5004 5002", geoIds(next));
        assertTrue(next.hasPrev());
        assertFalse(next.hasNextPage());
        assertEquals(5f, next.getResultRadius(), 0f);
    }

    @Test
    public void cancelsWithTheMessageOnAnErrorsAnswer() {
        LocalSearch search = new LocalSearch(MIDTOWN, 5f);
        search.setCategoryId("99");
        LocalStoreTask task = new LocalStoreTask(search, "2.3.0");
        assertEquals("cancel", run(task));
        assertEquals(Collections.singletonList("Could not load stores. Please try again."), task.getErrors());
    }
}
