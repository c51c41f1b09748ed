package com.lornebex.couponsherpa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.featured.OffersLayout;
import com.lornebex.couponsherpa.tutorial.TutorialActivity;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ApiServer;
import testsupport.AppScreens;
import testsupport.Looping;

/** The start: splash, then the tutorial on the first launch and the main screen after it. */
@RunWith(RobolectricTestRunner.class)
// the splash measures its waits with System.nanoTime: instrumented, that is the main looper's clock
@Config(instrumentedPackages = "com.lornebex.couponsherpa.main")
public class StartTest {
    @Rule
    public AppScreens screens = new AppScreens();

    private final CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchShowsTheTutorialThenTheMainScreenWithTheHomeTab() throws Exception {
        Activity tutorial = AppScreens.next(Robolectric.setupActivity(SplashActivity.class), 20_000);
        assertTrue(tutorial instanceof TutorialActivity);
        tutorial.findViewById(R.id.done_button).performClick();
        assertHome(AppScreens.next(tutorial, 0));

        Activity later = AppScreens.next(Robolectric.setupActivity(SplashActivity.class), 20_000);
        assertTrue(later instanceof MainActivity);
        assertHome(later);
    }

    @Test
    public void splashWaitsForPushRegistrationAndInitializeAndShowsItselfForFourSeconds() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // the main looper's clock stands still here: the answer arrives within the splash's first moment
        Looping.until(() -> "instore".equals(app.getMobileType()));
        assertFalse(app.getGcmRegistrationId().isEmpty());
        assertEquals(app.getGcmRegistrationId(), ApiServer.pushTokenOf(app.getAndroidId()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_750));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(AppScreens.next(splash, 500) instanceof TutorialActivity);
    }

    @Test
    public void splashGoesOnAfterFifteenSecondsWhenTheServerDoesNotAnswer() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("cs.api.host", "localhost:" + silent.getLocalPort());
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_750));
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertTrue(AppScreens.next(splash, 1_000) instanceof TutorialActivity);
            assertEquals("mobile", app.getMobileType());
        }
    }

    /** The home tab's sections are the stand-in's featured sections. */
    private static void assertHome(Activity main) {
        ViewGroup sections = main.findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 1);
        OffersLayout first = (OffersLayout) sections.getChildAt(1);
        assertEquals("Food Deals", ((TextView) first.findViewById(R.id.text_view)).getText().toString());
    }
}
