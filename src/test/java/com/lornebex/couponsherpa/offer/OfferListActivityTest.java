package com.lornebex.couponsherpa.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.local.LocalStoreDirectionsMapActivity;
import com.lornebex.couponsherpa.model.FeaturedSection;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.model.PromotionParcel;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.model.StoreParcel;
import com.lornebex.couponsherpa.model.Type;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.FeaturedSectionLoader;
import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.Loaders;
import testsupport.Looping;

/** OfferListActivity opened each way the app opens it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferListActivityTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    static CouponSherpaApp app() {
        CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();
        // The types the splash screen stores from the initialize answer.
        app.setType(new Type("online", "instore"));
        return app;
    }

    static String url(String path) {
        return "https://" + System.getProperty("cs.api.host") + path;
    }

    /** As StoreListFragment opens a store of the list's type. */
    static Intent store(String type, String name, String merchantId) {
        Intent intent = new Intent(app(), OfferListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("store", new StoreParcel(new Store(name, merchantId, 2, url("/img/logo.png"))));
        return intent;
    }

    /** As LocalStoreMapFragment opens a store of its list, with the user's location. */
    static Intent localStore(String name, String merchantId, String geoId, String address, String phone, Location location) {
        Intent intent = new Intent(app(), OfferListActivity.class);
        intent.putExtra("localStore", new LocalStoreParcel(new LocalStore(name, merchantId, 1, url("/img/logo.png"), 40.7484, -73.9857,
                "0.1 mi", geoId, true, address, "", "New York", "NY", "10118", phone)));
        intent.putExtra("l", location);
        return intent;
    }

    static OfferListActivity open(Intent intent) {
        OfferListActivity activity = Robolectric.buildActivity(OfferListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.offers_view);
        Looping.until(() -> list.getAdapter() != null || activity.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    /** The header's shown lines, then each row: "[header]" or the offer and its expiry when shown. */
    static String screen(OfferListActivity activity) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.distance_text_view, R.id.address1_text_view, R.id.citystatezip_text_view, R.id.error_view}) {
            TextView view = activity.findViewById(id);
            if (view.isShown()) {
                text.append(view.getText()).append(" | ");
            }
        }
        RecyclerView list = activity.findViewById(R.id.offers_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof OfferListItem) {
                TextView expires = ((OfferListItem) row).expiresView;
                text.append(((OfferListItem) row).titleView.getText()).append(expires.getVisibility() == View.VISIBLE ? ", " + expires.getText() : "");
            } else {
                text.append('[').append(((TextView) row).getText()).append(']');
            }
            text.append("; ");
        }
        return text.toString();
    }

    @Test
    public void showsAStoreAndTogglesItsFavorite() {
        OfferListActivity activity = open(store("online", "Apex Pizza", "101"));
        assertEquals("Apex Pizza | Online offers | [Online Offers]; 15% off online orders, Expires 06/30/2030; "
                + "[In Store Offers]; $5 off any large pizza, Expires 12/31/2030; ", screen(activity));

        shadowOf(activity).clickMenuItem(R.id.favorite_item);
        Looping.until(() -> activity.favoriteItem.isChecked());
        assertTrue(app().isFavorite("101"));
        assertEquals(Collections.singleton("101"), ApiServer.favoritesOf(app().getAndroidId()));
    }

    @Test
    public void showsALocalStoreWithDirectionsAndItsPhone() {
        Location here = new Location("fused");
        here.setLatitude(40.75);
        here.setLongitude(-73.99);
        OfferListActivity activity = open(localStore("Apex Pizza", "101", "5001", "350 Fifth Ave", "212-555-0101", here));
        // The phone line waits for the permission the screen asks for.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("350 Fifth Ave Suite 2\nNew York, NY 10118 | Free soda with any slice, Expires 09/30/2030; ", screen(activity));

        activity.findViewById(R.id.address1_text_view).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalStoreDirectionsMapActivity.class.getName(), directions.getComponent().getClassName());
        assertEquals("5001", ((LocalStoreParcel) directions.getParcelableExtra("localStore")).getLocalStore().getGeo_id());
        assertEquals(here, directions.getParcelableExtra("l"));

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.findViewById(R.id.phone_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: 212-555-0101", dial.getDataString());
    }

    @Test
    public void showsTheStoreOfAFeaturedOfferAndOfAPromotion() {
        // As FeaturedFragment opens a section's offer card and a promotion of the home tab.
        FeaturedSection featured = Loaders.load(activity -> new FeaturedSectionLoader(activity, Collections.emptySet(), null, "2.3.0"));
        Intent offer = new Intent(app(), OfferListActivity.class).putExtra("offer", new OfferParcel(featured.getSection(1).getOffer(1)));
        assertEquals("Bolt Electronics | Online offers | [Online Offers]; $20 off orders over $100, Expires 03/31/2031; "
                + "Free shipping on cables, Expires 03/31/2031; [In Store Offers]; 10% off headphones in store, Expires 01/31/2031; ",
                screen(open(offer)));

        Intent promotion = new Intent(app(), OfferListActivity.class).putExtra("promotion", new PromotionParcel(featured.getPromotion(0)));
        assertEquals("Cobalt Outfitters | In-store offers | [In Store Offers]; Buy one shirt, get one half off, Expires 05/31/2030; "
                + "Free alterations on suits; [Online Offers]; 25% off the spring collection, Expires 05/31/2030; ",
                screen(open(promotion)));
    }

    @Test
    public void saysSoWhenAStoreHasNoOffers() {
        OfferListActivity activity = open(localStore("Bolt Electronics", "102", "5003", "89 E 42nd St", "212-555-0103", null));
        assertEquals("89 E 42nd St\nNew York, NY 10017 | Bolt Electronics has no offers right now. | ", screen(activity));
    }
}
