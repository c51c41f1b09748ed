package com.lornebex.couponsherpa.featured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import testsupport.Screens;

/** J2: the home tab, from the start of the app, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
// the splash measures its waits with System.nanoTime and the home its 30 s with
// System.currentTimeMillis: instrumented, both are the main looper's clock
@Config(instrumentedPackages = {"com.lornebex.couponsherpa.main", "com.lornebex.couponsherpa.featured"}, qualifiers = "w400dp-h1400dp")
public class HomeJobTest {
    @Rule
    public Screens screens = new Screens();

    @Test
    public void homeShowsThePromotionsAndOneRowPerSectionAndOpensWhatIsTapped() throws Exception {
        MainActivity main = AppScreens.startMain().get();
        ViewGroup sections = main.findViewById(R.id.featured_section_container);

        ViewPager promotions = main.findViewById(R.id.promotions_view_pager);
        assertEquals(Arrays.asList("Cobalt Outfitters", "Spring styles are here"), AppScreens.texts(shownPage(promotions)));
        assertEquals(3, sections.getChildCount());
        assertEquals(Arrays.asList("Food Deals", "$5 off large pizzas", "$2 off sandwiches", "$3 lattes"), AppScreens.texts(sections.getChildAt(1)));
        assertEquals(Arrays.asList("Online Savings", "See more", "15% off online", "$20 off $100", "Free shipping"), AppScreens.texts(sections.getChildAt(2)));

        // a promotion opens the offer list with it
        shownPage(promotions).performClick();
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
        Looping.until(() -> true);
        ShadowActivity.IntentForResult more = shadowOf(main).getNextStartedActivityForResult();
        while (more.intent.getComponent() == null) {
            more = shadowOf(main).getNextStartedActivityForResult();
        }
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
        move(40.7128, -74.0060);
        row = reloaded(sections, row);
        move(40.7218, -74.0060);
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));
        move(40.7308, -74.0060);
        row = reloaded(sections, row);

        // moved far while another tab is shown: loaded again when the home is shown, within 30 s
        AppScreens.choose(main, R.id.cs__main__nav__grocery);
        move(40.7488, -74.0060);
        AppScreens.settle();
        assertSame(row, sections.getChildAt(1));
        AppScreens.choose(main, R.id.cs__main__nav__home);
        reloaded(sections, row);
    }

    /** The device reports a fix here. */
    private static void move(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        Looping.until(() -> true);
    }

    /** Waits for the home's rows to be replaced by a load, and returns the new first row. */
    private static View reloaded(ViewGroup sections, View row) {
        Looping.until(() -> sections.getChildCount() > 1 && sections.getChildAt(1) != row);
        return sections.getChildAt(1);
    }

    /** The promotion page the pager shows. */
    static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof PromotionItem && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no promotion shown");
    }
}
