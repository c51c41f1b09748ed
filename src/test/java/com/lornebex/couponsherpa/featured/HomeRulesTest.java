package com.lornebex.couponsherpa.featured;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ApiServer;
import testsupport.AppScreens;
import testsupport.Looping;

/** The rules the home job rests on, from the start of the app. */
@RunWith(RobolectricTestRunner.class)
// the splash measures its waits with System.nanoTime and the home its 30 s with
// System.currentTimeMillis: instrumented, both are the main looper's clock
@Config(instrumentedPackages = {"com.lornebex.couponsherpa.main", "com.lornebex.couponsherpa.featured"}, qualifiers = "w400dp-h1400dp")
public class HomeRulesTest {
    @Rule
    public AppScreens screens = new AppScreens();

    @Test
    public void whenTheServerAnswersWithErrorsTheHomeSaysSoAndTryAgainLoadsIt() throws Exception {
        MainActivity main = AppScreens.startMain().get();
        ViewGroup errorLayout = main.findViewById(R.id.error_layout);

        // shown again a minute later, with the server down
        ApiServer.setAvailable(false);
        AppScreens.choose(main, R.id.cs__main__nav__grocery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppScreens.choose(main, R.id.cs__main__nav__home);
        Looping.until(() -> errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Could not load stores. Please try again.", "Try again"), AppScreens.texts(errorLayout));
        assertEquals(View.GONE, main.findViewById(R.id.featured_scroll_view).getVisibility());

        // the server is back: "Try again" loads the home
        ApiServer.setAvailable(true);
        errorLayout.getChildAt(1).performClick();
        ViewGroup sections = main.findViewById(R.id.featured_section_container);
        Looping.until(() -> main.findViewById(R.id.featured_scroll_view).getVisibility() == View.VISIBLE && sections.getChildCount() == 3);
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals("Food Deals", AppScreens.texts(sections.getChildAt(1)).get(0));
    }

    @Test
    public void thePromotionsTurnEveryFiveSecondsAlsoAfterComingBackToTheHome() throws Exception {
        ActivityController<MainActivity> main = AppScreens.startMain();
        ViewPager promotions = main.get().findViewById(R.id.promotions_view_pager);
        int first = promotions.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(first + 1, promotions.getCurrentItem());

        // away (an offer list opened over it) and back
        main.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(first + 1, promotions.getCurrentItem());
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(first + 2, promotions.getCurrentItem());
        // the dots follow the promotion shown (two promotions: the first again)
        ViewGroup dots = main.get().findViewById(R.id.dots_layout);
        assertEquals(Arrays.asList(true, false), Arrays.asList(dots.getChildAt(0).isEnabled(), dots.getChildAt(1).isEnabled()));
    }
}
