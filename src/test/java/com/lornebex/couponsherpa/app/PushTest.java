package com.lornebex.couponsherpa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.Manifest;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.offer.OfferListActivity;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ApiStandIn;
import testsupport.Looping;

/** Push messages, delivered as Play services delivers them, and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();
    private final CouponSherpaApp app = (CouponSherpaApp) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** A GCM message for this app: the RECEIVE broadcast, sent with the app's C2D_MESSAGE permission. */
    private void push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message, Manifest.permission.C2D_MESSAGE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event the push left with the analytics stand-in: category, action, label. */
    private String event() {
        List<Map<String, String>> hits = app.tracker.getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        return hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el");
    }

    @Test
    public void aMerchantMessageOpensThatStoresOffersOverTheMainScreen() {
        push("message", "20% off all pizzas", "name", "Apex Pizza", "merchant_id", "101", "type", "merchant");
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("20% off all pizzas", shadowOf(notification).getContentText());
        assertEquals("View Notification/merchant/Apex Pizza", event());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(OfferListActivity.class.getName(), stack[1].getComponent().getClassName());
        OfferListActivity screen = Robolectric.buildActivity(OfferListActivity.class, stack[1]).setup().get();
        RecyclerView offers = screen.findViewById(R.id.offers_view);
        Looping.until(() -> offers.getAdapter() != null && offers.getAdapter().getItemCount() > 0);
        assertEquals("Apex Pizza", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aGeneralMessageOpensTheMainScreen() {
        push("message", "New deals every day", "type", "general");
        Intent main = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("View Notification/general/null", event());
    }

    @Test
    public void anM2mMessageIsLeftToTheM2mSdk() {
        push("message", "{\"impression\":{\"data\":{\"actions\":[{\"type\":\"local_push\",\"title\":\"Deal of the day\",\"message\":\"Half off coffee\"}]}}}");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Deal of the day", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals("M2M Notification/view/null", event());
    }

    @Test
    public void messagesWithoutAStoreShareOneNotificationAndOfUnknownTypePostNothing() {
        push("message", "New deals every day", "type", "general");
        push("message", "More deals");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("More deals", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        push("message", "?", "merchant_id", "101", "type", "survey");
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals("Unknown Notification/survey/null", event());
    }
}
