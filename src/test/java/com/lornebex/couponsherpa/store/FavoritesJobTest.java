package com.lornebex.couponsherpa.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.main.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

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

import static org.robolectric.Shadows.shadowOf;

/** A store made a favourite with its star, from the store list the main screen opens. */
@RunWith(RobolectricTestRunner.class)
// the splash measures its waits with System.nanoTime and the home its 30 s with
// System.currentTimeMillis: instrumented, both are the main looper's clock
@Config(instrumentedPackages = {"com.lornebex.couponsherpa.main", "com.lornebex.couponsherpa.featured"}, qualifiers = "w400dp-h1400dp")
public class FavoritesJobTest {
    @Rule
    public AppScreens screens = new AppScreens();

    private final CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();

    @Test
    public void theStarMakesAStoreAFavoriteOnTheServerInThePreferencesOnTheOpenListsAndInTheNextHome() throws Exception {
        ActivityController<MainActivity> mainScreen = AppScreens.startMain();
        StoreListActivity stores = AppScreens.openStores(mainScreen);
        RecyclerView inStore = AppScreens.shownList(stores);

        AppScreens.storeRow(inStore, "Bolt Electronics").findViewById(R.id.favorite_image).performClick();
        Looping.until(() -> AppScreens.rows(inStore).contains("Bolt Electronics …"));
        Looping.until(() -> AppScreens.rows(inStore).get(0).equals("[Favorites]"));
        assertEquals(Arrays.asList("[Favorites]", "Bolt Electronics *", "[#]", "7th Street Deli", "[A]", "Apex Pizza",
                "[B]", "Bolt Electronics *", "[C]", "Cobalt Outfitters", "[E]", "Ember Coffee"), AppScreens.rows(inStore));

        // the server has it for this device, the preferences keep it
        assertEquals(Collections.singleton("102"), ApiServer.favoritesOf(app.getAndroidId()));
        assertEquals("[\"102\"]", app.getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE).getString("favorites", null));

        // the other open list (the online tab) heard of it too
        ((ViewPager) stores.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        RecyclerView online = AppScreens.shownList(stores);
        AppScreens.untilShown(online);
        assertEquals(Arrays.asList("[Favorites]", "Bolt Electronics *", "[A]", "Apex Pizza", "[B]", "Bolt Electronics *",
                "[C]", "Cobalt Outfitters"), AppScreens.rows(online));

        // back on the home a minute later: the featured request carries it, the server puts its offers first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppScreens.choose(stores, R.id.cs__main__nav__home);
        mainScreen.restart().resume();
        ViewGroup sections = mainScreen.get().findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 2
                && AppScreens.texts(sections.getChildAt(2)).equals(Arrays.asList("Online Savings", "See more", "$20 off $100", "Free shipping", "15% off online")));
        assertTrue(app.isFavorite("102"));
    }
}
