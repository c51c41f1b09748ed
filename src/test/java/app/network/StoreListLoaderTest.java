package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornebex.couponsherpa.model.StoreList;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.Loaders;

@RunWith(RobolectricTestRunner.class)
public class StoreListLoaderTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /** The list as rows: a section header is "[X]", a store its name. */
    private static String rows(StoreList list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.count(); i++) {
            rows.append(list.get(i).isSentinel() ? "[" + list.get(i).getName() + "]" : list.get(i).getName()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void loadsAllStoresOfATypeInSections() {
        // As StoreListFragment loads the "All" category: with the favorites and the device id.
        StoreList list = Loaders.load(activity -> new StoreListLoader(activity, Collections.singleton("101"), "instore", "device-2", "2.3.0"));
        assertEquals("[#];7th Street Deli;[A];Apex Pizza;[B];Bolt Electronics;[C];Cobalt Outfitters;[E];Ember Coffee;", rows(list));
        assertEquals(1, (int) list.get("102").getNumOffers());
        assertEquals(Collections.singleton("101"), ApiServer.favoritesOf("device-2"));
    }

    @Test
    public void loadsTheStoresOfOneCategory() {
        StoreList list = Loaders.load(activity -> new StoreListLoader(activity, "instore", "1", "2.3.0"));
        assertEquals("[#];7th Street Deli;[A];Apex Pizza;[E];Ember Coffee;", rows(list));
        assertEquals(3, list.positionOf("101"));
    }

    @Test
    public void carriesTheErrorWhenTheServerIsDown() {
        ApiServer.setAvailable(false);
        StoreList list = Loaders.load(activity -> new StoreListLoader(activity, "instore", "1", "2.3.0"));
        assertTrue(list.hasErrors());
        assertFalse(list.hasStores());
        // The screen filters the list while a search query is set, whether it loaded or not.
        assertTrue(list.filter("apex", Collections.emptySet()).isEmpty());
    }
}
