package com.lornebex.couponsherpa.featured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.model.PromotionParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;
import com.lornebex.couponsherpa.store.StoreListActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import testsupport.AppScreens;
import testsupport.Looping;

/** The home tab, from the start of the app, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
// the splash measures its waits with System.nanoTime and the home its 30 s with
// System.currentTimeMillis: instrumented, both are the main looper's clock
@Config(instrumentedPackages = {"com.lornebex.couponsherpa.main", "com.lornebex.couponsherpa.featured"}, qualifiers = "w400dp-h1400dp")
public class HomeJobTest {
    @Rule
    public AppScreens screens = new AppScreens();

    @Test
    public void homeShowsThePromotionsAndOneRowPerSectionAndOpensWhatIsTapped() throws Exception {
        MainActivity main = AppScreens.startMain().get();
        ViewGroup sections = main.findViewById(R.id.featured_section_container);

        ViewPager promotions = main.findViewById(R.id.promotions_view_pager);
        assertEquals(Arrays.asList("Cobalt Outfitters", "Spring styles are here"), AppScreens.texts(AppScreens.shownPage(promotions, R.id.promotion_text_view)));
        assertEquals(3, sections.getChildCount());
        assertEquals(Arrays.asList("Food Deals", "$5 off large pizzas", "$2 off sandwiches", "$3 lattes"), AppScreens.texts(sections.getChildAt(1)));
        assertEquals(Arrays.asList("Online Savings", "See more", "15% off online", "$20 off $100", "Free shipping"), AppScreens.texts(sections.getChildAt(2)));

        // a promotion opens the offer list with it
        AppScreens.shownPage(promotions, R.id.promotion_text_view).performClick();
        Intent promotion = AppScreens.opened(main);
        assertEquals(OfferListActivity.class.getName(), promotion.getComponent().getClassName());
        PromotionParcel promoted = promotion.getParcelableExtra("promotion");
        assertEquals("1301", promoted.getPromotion().getOfferId());

        // an offer opens the offer list with it
        RecyclerView food = sections.getChildAt(1).findViewById(R.id.recycler_view);
        food.getChildAt(1).performClick();
        Intent offer = AppScreens.opened(main);
        assertEquals(OfferListActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("1401", ((OfferParcel) offer.getParcelableExtra("offer")).getOffer().getOffer_id());

        // a section's "more" opens the stores of its type, on its category
        sections.getChildAt(2).findViewById(R.id.more_button).performClick();
        ShadowActivity.IntentForResult more = AppScreens.openedForResult(main);
        assertEquals(StoreListActivity.class.getName(), more.intent.getComponent().getClassName());
        assertEquals("online", more.intent.getStringExtra("type"));
        assertEquals(1963, more.requestCode);

        StoreListActivity stores = Robolectric.buildActivity(StoreListActivity.class, more.intent).setup().get();
        ViewPager pages = stores.findViewById(R.id.viewPager);
        assertEquals(1, pages.getCurrentItem());
        RecyclerView online = AppScreens.shownList(stores);
        AppScreens.untilShown(online);
        assertEquals(Arrays.asList("[A]", "Apex Pizza", "[B]", "Bolt Electronics", "[C]", "Cobalt Outfitters"), AppScreens.rows(online));
    }

    /** The reload rules, by whether the home's section rows are new views (a load) or the same ones. */
    @Test
    public void homeLoadsAgainWhenShownAfterThirtySecondsOrWhenTheDeviceMovedFarEnough() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> mainScreen = AppScreens.startMain();
        MainActivity main = mainScreen.get();
        ViewGroup sections = main.findViewById(R.id.featured_section_container);
        View row = sections.getChildAt(1);

        // shown again within 30 s, after another screen or another tab: the same rows
        mainScreen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mainScreen.restart().resume();
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));
        AppScreens.choose(main, R.id.cs__main__nav__grocery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppScreens.choose(main, R.id.cs__main__nav__home);
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));

        // shown again after 30 s: loaded again
        AppScreens.choose(main, R.id.cs__main__nav__grocery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppScreens.choose(main, R.id.cs__main__nav__home);
        row = reloaded(sections, row);

        // the first fix loads the home for it; a move of 1 km does not, one of 2 km does
        AppScreens.fix(40.7128, -74.0060);
        row = reloaded(sections, row);
        AppScreens.fix(40.7218, -74.0060);
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));
        AppScreens.fix(40.7308, -74.0060);
        row = reloaded(sections, row);

        // moved far while another tab is shown: loaded again when the home is shown, within 30 s
        AppScreens.choose(main, R.id.cs__main__nav__grocery);
        AppScreens.fix(40.7488, -74.0060);
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));
        AppScreens.choose(main, R.id.cs__main__nav__home);
        reloaded(sections, row);
    }

    /** Waits for the home's rows to be replaced by a load, and returns the new first row. */
    private static View reloaded(ViewGroup sections, View row) {
        Looping.until(() -> sections.getChildCount() > 1 && sections.getChildAt(1) != row);
        return sections.getChildAt(1);
    }
}
