package com.lornebex.couponsherpa.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.Category;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ApiServer;
import testsupport.AppScreens;
import testsupport.Looping;

/** The rules the store and favourite jobs rest on, from the store list the main screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lornebex.couponsherpa.main", qualifiers = "w400dp-h1400dp")
public class StoreRulesTest {
    @Rule
    public AppScreens screens = new AppScreens();

    private final CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();

    @Test
    public void favoritesKeptFromAnEarlierRunComeFirstThenNumbersThenAToZ() throws Exception {
        // kept in the preferences by an earlier run, read when the app starts
        app.getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE).edit().putString("favorites", "[\"101\",\"104\"]").commit();
        app.loadFavorites();
        ActivityController<MainActivity> main = AppScreens.startMain();
        StoreListActivity stores = AppScreens.openStores(main);

        assertEquals(Arrays.asList("[Favorites]", "7th Street Deli *", "Apex Pizza *", "[#]", "7th Street Deli *",
                "[A]", "Apex Pizza *", "[B]", "Bolt Electronics", "[C]", "Cobalt Outfitters", "[E]", "Ember Coffee"),
                AppScreens.rows(AppScreens.shownList(stores)));
        // the store list request carried them: the server keeps them for this device
        assertEquals(new HashSet<>(Arrays.asList("101", "104")), ApiServer.favoritesOf(app.getAndroidId()));
    }

    @Test
    public void allIsTheFirstCategoryChosenFirstAndForACategoryTheTypeLacks() throws Exception {
        ActivityController<MainActivity> main = AppScreens.startMain();
        // as a home section's "more" leaves it: a category this type has no stores in
        app.setCategory("instore", new Category("Services", "4", null, 0));
        StoreListActivity stores = AppScreens.openStores(main);
        RecyclerView categories = AppScreens.shownPage(stores).findViewById(R.id.categoriesView);
        RecyclerView list = AppScreens.shownList(stores);
        assertEquals("All", StoresJobTest.selected(categories));
        assertEquals("All", app.getCategory("instore").getName());
        assertEquals("Coupon Sherpa", StoresJobTest.title(stores));
        assertEquals(10, AppScreens.rows(list).size());

        // a category, then "All" again: all the stores again, the title back to the app's name
        StoresJobTest.tab(categories, "Clothing").performClick();
        Looping.until(() -> AppScreens.rows(list).equals(Arrays.asList("[C]", "Cobalt Outfitters")));
        assertEquals("Clothing", StoresJobTest.title(stores));
        StoresJobTest.tab(categories, "All").performClick();
        Looping.until(() -> AppScreens.rows(list).size() == 10);
        assertEquals("All", StoresJobTest.selected(categories));
        assertEquals("Coupon Sherpa", StoresJobTest.title(stores));
    }

    @Test
    public void aFavoriteToggledTwiceIsNoFavoriteAgain() throws Exception {
        StoreListActivity stores = AppScreens.openStores(AppScreens.startMain());
        RecyclerView list = AppScreens.shownList(stores);

        AppScreens.storeRow(list, "Cobalt Outfitters").findViewById(R.id.favorite_image).performClick();
        Looping.until(() -> AppScreens.rows(list).contains("Cobalt Outfitters *"));
        assertEquals(Arrays.asList("[Favorites]", "Cobalt Outfitters *"), AppScreens.rows(list).subList(0, 2));
        assertEquals(Collections.singleton("103"), ApiServer.favoritesOf(app.getAndroidId()));

        // the star in the favourites section
        AppScreens.storeRow(list, "Cobalt Outfitters").findViewById(R.id.favorite_image).performClick();
        Looping.until(() -> AppScreens.rows(list).contains("Cobalt Outfitters") && !AppScreens.rows(list).contains("[Favorites]"));
        assertEquals(Arrays.asList("[#]", "7th Street Deli", "[A]", "Apex Pizza", "[B]", "Bolt Electronics",
                "[C]", "Cobalt Outfitters", "[E]", "Ember Coffee"), AppScreens.rows(list));
        assertFalse(app.isFavorite("103"));
        assertEquals("[]", app.getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE).getString("favorites", null));
        assertEquals(Collections.emptySet(), ApiServer.favoritesOf(app.getAndroidId()));

        // a star the server refuses leaves the store as it was
        ApiServer.setAvailable(false);
        AppScreens.storeRow(list, "Ember Coffee").findViewById(R.id.favorite_image).performClick();
        Looping.until(() -> AppScreens.rows(list).contains("Ember Coffee …"));
        Looping.until(() -> AppScreens.rows(list).contains("Ember Coffee"));
        assertFalse(app.isFavorite("106"));
        assertEquals("[]", app.getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE).getString("favorites", null));
    }

    @Test
    public void whenTheServerAnswersWithErrorsTheListSaysSoAndRetries() throws Exception {
        ActivityController<MainActivity> main = AppScreens.startMain();
        ApiServer.setAvailable(false);
        AppScreens.choose(main.get(), R.id.cs__main__nav__stores);
        main.pause().stop();
        StoreListActivity stores = org.robolectric.Robolectric.buildActivity(StoreListActivity.class, AppScreens.opened(main.get())).setup().get();
        View page = AppScreens.shownPage(stores);
        Looping.until(() -> page.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals("Could not load stores. Please try again.", ((TextView) page.findViewById(R.id.error_view)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.categoriesView).getVisibility());

        // the server is back: "Try again" loads the categories and the stores
        ApiServer.setAvailable(true);
        page.findViewById(R.id.refetch_button).performClick();
        RecyclerView list = AppScreens.shownList(stores);
        AppScreens.untilShown(list);
        assertEquals(10, AppScreens.rows(list).size());
        assertEquals("All", StoresJobTest.selected(page.findViewById(R.id.categoriesView)));
    }
}
