package com.lornebex.couponsherpa.offer;

import static com.lornebex.couponsherpa.offer.OfferListActivityTest.app;
import static com.lornebex.couponsherpa.offer.OfferListActivityTest.localStore;
import static com.lornebex.couponsherpa.offer.OfferListActivityTest.open;
import static com.lornebex.couponsherpa.offer.OfferListActivityTest.store;
import static com.lornebex.couponsherpa.offer.OfferListActivityTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.AppScreens;
import testsupport.Looping;

/** An offer tapped in OfferListActivity, viewed, and the "did it work?" feedback on the way back. */
@RunWith(RobolectricTestRunner.class)
public class OfferViewTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /** Taps a row of the list; returns the screen it starts for result 15, created and shown. */
    private static Activity tap(OfferListActivity list, int row) {
        RecyclerView offers = list.findViewById(R.id.offers_view);
        offers.getChildAt(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(15, started.requestCode);
        return AppScreens.show(started.intent);
    }

    /** The URL an OfferWebActivity loads, after its 100 ms wait. */
    private static String loadedUrl(Activity web) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Presses Back on an offer and picks an answer of the "did it work?" dialog. */
    private static void answer(Activity offer, int position) {
        offer.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAnInStoreOfferAsItsImageAndPrintsIt() {
        OfferListActivity list = open(store("instore", "Apex Pizza", "101"));
        Activity image = tap(list, 1);
        assertTrue(image instanceof ImageActivity);
        FrameLayout layout = image.findViewById(R.id.layout);
        Looping.until(() -> ((ImageView) layout.getChildAt(layout.getChildCount() - 1)).getDrawable() != null);
        assertEquals(240, ((ImageView) layout.getChildAt(layout.getChildCount() - 1)).getDrawable().getIntrinsicWidth());
        assertTrue(shadowOf(image).clickMenuItem(R.id.print_item));

        answer(image, 0);
        Looping.until(() -> !ApiServer.outcomesOf("1101").isEmpty());
        assertEquals(Arrays.asList("yes"), ApiServer.outcomesOf("1101"));
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(image.isFinishing());
        // Back on the list, the interstitial is asked for; the ad stand-in has no fill, so none shows.
        shadowOf(list).receiveResult(image.getIntent(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app().isBigAdDue());
    }

    @Test
    public void opensAnInStoreOfferWithoutImageAsItsPage() {
        OfferListActivity list = open(store("instore", "Bolt Electronics", "102"));
        Activity web = tap(list, 1);
        assertTrue(web instanceof OfferWebActivity);
        assertEquals(url("/offer/1203?from=app&identifier=5a1e5a1e5a1e5a1e"), loadedUrl(web));
    }

    @Test
    public void opensAnOnlineOfferWithACodeAndShopsThere() {
        OfferListActivity list = open(store("online", "Apex Pizza", "101"));
        Activity online = tap(list, 1);
        assertTrue(online instanceof OfferOnlineActivity);
        assertEquals("Expires 06/30/2030", ((TextView) online.findViewById(R.id.end_date_view)).getText().toString());
        ArrayList<View> buttons = new ArrayList<>();
        online.getWindow().getDecorView().findViewsWithText(buttons, online.getString(R.string.cs__offer__get_code), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) online.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PIZZA15", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AlertDialog shopNow = (AlertDialog) ShadowDialog.getLatestDialog();
        shopNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(online).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(OfferWebActivity.class, started).setup().get();
        assertEquals(url("/offer/1102?identifier=5a1e5a1e5a1e5a1e"), loadedUrl(web));
    }

    @Test
    public void opensALocalOfferWithTheUsersLocation() {
        Location here = new Location("fused");
        here.setLatitude(40.75);
        here.setLongitude(-73.99);
        app().setLocation(here);
        OfferListActivity list = open(localStore("Apex Pizza", "101", "5001", "350 Fifth Ave", "212-555-0101", here));
        Activity web = tap(list, 0);
        assertEquals(url("/offer/1103?identifier=5a1e5a1e5a1e5a1e&latitude=40.750000&longitude=-73.990000"), loadedUrl(web));
    }

    @Test
    public void opensAnOnlineOfferWithoutACodeAsItsPage() {
        OfferListActivity list = open(store("online", "Bolt Electronics", "102"));
        assertEquals(url("/offer/1202?identifier=5a1e5a1e5a1e5a1e"), loadedUrl(tap(list, 2)));
    }

    @Test
    public void failsOnAnInStoreOfferWithNeitherImageNorSource() {
        OfferListActivity list = open(store("instore", "Cobalt Outfitters", "103"));
        View row = ((RecyclerView) list.findViewById(R.id.offers_view)).getChildAt(2);
        IllegalStateException e = assertThrows(IllegalStateException.class, row::performClick);
        assertEquals("Invalid application state: invalid type \"instore\" and offer has no image() or source().", e.getMessage());
    }

    @Test
    public void sendsEachAnswerAndAsksForARatingAtTheMark() {
        OfferListActivity list = open(localStore("Apex Pizza", "101", "5001", "350 Fifth Ave", "212-555-0101", null));
        Activity first = tap(list, 0);
        answer(first, 3);
        assertTrue(!first.isFinishing());
        answer(first, 1);
        assertTrue(first.isFinishing());
        assertEquals(1, app().getOfferVisitCount());

        Activity second = tap(list, 0);
        answer(second, 2);
        Looping.until(() -> ApiServer.outcomesOf("1103").size() == 2);
        // Answers go out one after another: "back to the offer" sent nothing.
        assertEquals(Arrays.asList("no", "didnottry"), ApiServer.outcomesOf("1103"));
        // The second visit reaches the mark (2): the rate dialog, whose first answer opens the market page.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("If Coupon Sherpa saves you money, please take a moment to rate it. Thanks for your support!",
                ((TextView) rate.findViewById(R.id.text_view)).getText().toString());
        ((ListView) rate.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.example.deals", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(second.isFinishing());
    }
}
