package com.lornebex.couponsherpa.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.featured.FeaturedFragment;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.main.MainTab;
import com.lornebex.couponsherpa.model.StoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;

import java.util.Arrays;
import java.util.List;

import app.grocery.GroceryFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import testsupport.AppScreens;
import testsupport.Looping;

/** The stores, by type and category, and the search by name, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lornebex.couponsherpa.main", qualifiers = "w400dp-h1400dp")
public class StoresJobTest {
    @Rule
    public AppScreens screens = new AppScreens();

    @Test
    public void storesByTypeAndCategorySearchedByNameOpenTheirOffersAndTheDrawerGoesBackToMain() throws Exception {
        ActivityController<MainActivity> mainScreen = AppScreens.startMain();
        MainActivity main = mainScreen.get();

        AppScreens.choose(main, R.id.cs__main__nav__stores);
        ShadowActivity.IntentForResult opened = AppScreens.openedForResult(main);
        assertEquals(StoreListActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1963, opened.requestCode);
        mainScreen.pause().stop();
        StoreListActivity stores = Robolectric.buildActivity(StoreListActivity.class, opened.intent).setup().get();

        // one tab per type; the first (in store) shown, on "All", its stores in # and A-Z sections
        TabLayout tabs = stores.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("In Store", tabs.getTabAt(0).getText().toString());
        assertEquals("Online", tabs.getTabAt(1).getText().toString());
        assertEquals(0, ((ViewPager) stores.findViewById(R.id.viewPager)).getCurrentItem());
        RecyclerView list = AppScreens.shownPage(stores).findViewById(R.id.recyclerView);
        RecyclerView categories = AppScreens.shownPage(stores).findViewById(R.id.categoriesView);
        AppScreens.untilShown(list);
        assertEquals(Arrays.asList("All", "Food", "Clothing", "Electronics"), AppScreens.texts(categories));
        assertEquals("All", selected(categories));
        assertEquals("Coupon Sherpa", title(stores));
        assertEquals(Arrays.asList("[#]", "7th Street Deli", "[A]", "Apex Pizza", "[B]", "Bolt Electronics",
                "[C]", "Cobalt Outfitters", "[E]", "Ember Coffee"), AppScreens.rows(list));

        // choosing a category loads its stores
        tab(categories, "Food").performClick();
        Looping.until(() -> AppScreens.rows(list).equals(Arrays.asList("[#]", "7th Street Deli", "[A]", "Apex Pizza", "[E]", "Ember Coffee")));
        assertEquals("Food", selected(categories));
        assertEquals("Food", title(stores));

        // the search view filters the list by name; an empty query gives the sections back
        SearchView search = searchView(stores);
        search.setQuery("co", false);
        assertEquals(Arrays.asList("[Search results]", "Ember Coffee"), rowsWhenLaidOut(list));
        search.setQuery("", false);
        assertEquals(Arrays.asList("[#]", "7th Street Deli", "[A]", "Apex Pizza", "[E]", "Ember Coffee"), rowsWhenLaidOut(list));

        // a store opens its offer list
        AppScreens.storeRow(list, "7th Street Deli").performClick();
        Intent offers = AppScreens.opened(stores);
        assertEquals(OfferListActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("instore", offers.getStringExtra("type"));
        assertEquals("104", ((StoreParcel) offers.getParcelableExtra("store")).getStore().getMerchantId());
        OfferListActivity offerList = Robolectric.buildActivity(OfferListActivity.class, offers).setup().get();
        Looping.until(() -> AppScreens.texts(offerList.getWindow().getDecorView()).contains("$2 off any sandwich"));
        offerList.finish();

        // the stores' own drawer goes back to main, on the tab chosen
        AppScreens.choose(stores, R.id.cs__main__nav__grocery);
        assertTrue(stores.isFinishing());
        assertEquals(MainTab.Grocery.ordinal(), shadowOf(stores).getResultCode());
        shadowOf(main).receiveResult(opened.intent, shadowOf(stores).getResultCode(), null);
        mainScreen.restart().resume();
        Looping.until(() -> true);
        assertTrue(findFragment(main, GroceryFragment.class).isVisible());
        assertTrue(findFragment(main, FeaturedFragment.class).isHidden());
    }

    static View tab(RecyclerView categories, String name) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (AppScreens.texts(categories.getChildAt(i)).contains(name)) {
                return categories.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + name);
    }

    static String selected(RecyclerView categories) {
        String selected = null;
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (categories.getChildAt(i).isSelected()) {
                assertNull("two tabs selected", selected);
                selected = AppScreens.texts(categories.getChildAt(i)).get(0);
            }
        }
        return selected;
    }

    static String title(StoreListActivity stores) {
        return ((Toolbar) stores.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The toolbar's search view, opened as a tap on the search item does. */
    private static SearchView searchView(StoreListActivity stores) {
        MenuItem item = ((Toolbar) stores.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_item);
        item.expandActionView();
        Looping.until(() -> true);
        return (SearchView) item.getActionView();
    }

    private static List<String> rowsWhenLaidOut(RecyclerView list) {
        AppScreens.untilShown(list);
        return AppScreens.rows(list);
    }

    private static <T extends Fragment> T findFragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
