package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.webview.M2MJsInterface;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Looping;

/**
 * The interstitial: the ad server's queue_interstitial and display_interstitial actions, the web view
 * and its JS bridge. Robolectric's WebView runs no page, so the test plays the ad page's part.
 */
public class M2mInterstitialTest extends M2mRun {

    @Test
    public void aDisplayedEngagementShowsAndBackDismissesIt() {
        M2MWebViewActivity shown = showAd();
        // a deeplink that comes while the ad shows waits for its dismissal
        M2MBeaconMonitor.a(push("{\"impression\":{\"data\":{\"actions\":[{\"type\":\"ad_deeplink\",\"url\":\"https://deals.example/after\"}]}}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        shown.onBackPressed();
        answer("window.dismiss();", "dismissSuccess");
        page("didFinishHide");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answer("unload()", "didFinishUnload");
        Looping.until(() -> heard.contains("engagementDismissed"));
        assertTrue(shown.isFinishing());
        Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://deals.example/after", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBrowserClickOpensTheUrlAndKeepsTheAd() {
        M2MWebViewActivity shown = showAd();
        page("click?target=browser&url=https%3A%2F%2Fshop.example%2Fdeal");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/deal", browser.getDataString());
        assertFalse(shown.isFinishing());
    }

    @Test
    public void aClickThatClosesTheAdDismissesItOnce() {
        M2MWebViewActivity shown = showAd();
        page("click?target=browser_close&url=https%3A%2F%2Fshop.example%2Fdeal");
        assertEquals("https://shop.example/deal", started().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answer("unload()", "didFinishUnload");
        Looping.until(() -> heard.contains("engagementDismissed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
        assertEquals(1, Collections.frequency(heard, "engagementDismissed"));
    }

    @Test
    public void aLinkToAnAppSchemeOpensTheApp() {
        showAd();
        ComponentName shopApp = new ComponentName("shop.example.app", "shop.example.app.Deal");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("shopapp");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shopApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shopApp, filter);
        M2MWebView webView = M2MWebView.getInstance(app);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "shopapp://deal/7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shopapp://deal/7", started().getDataString());
    }

    @Test
    public void theAppShowsAQueuedEngagementOnResume() {
        start();
        // MainActivity.onRequestPermissionsResult, on a grant: the listener given at init stays
        M2MBeaconMonitor.a((M2MListenerInterface) null);
        Robolectric.buildActivity(Activity.class).setup();
        M2MBeaconMonitor.a(push("{\"impression_id\":\"imp-queue\"}"));
        request("/advertiser/decision", 1);
        Looping.until(() -> M2MBeaconMonitor.d());
        loadPage();
        answer("preload(", "didFinishPreload");
        Looping.until(() -> heard.contains("engagementReceived"));
        // CouponSherpaApp.resumeBeaconMonitoring()
        if (M2MBeaconMonitor.d()) {
            M2MBeaconMonitor.f();
        }
        assertEquals("com.nortafen.m2m.internal.M2MWebViewActivity.DISPLAY_INTERSTITIAL", started().getAction());
    }

    @Test
    public void aPageThatNeverAnswersIsDismissedAfterSixSeconds() {
        M2MWebViewActivity shown = showAd();
        shown.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isFinishing()); // waiting for the page to dismiss itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shown.isFinishing());
        Looping.until(() -> heard.contains("engagementDismissed"));
    }

    /** The ad server's decision imp-ad (queue and display) over the app's activity, up to didFinishShow. */
    private M2MWebViewActivity showAd() {
        start();
        Robolectric.buildActivity(Activity.class).setup();
        M2MBeaconMonitor.a(push("{\"impression_id\":\"imp-ad\"}"));
        Intent launch = started();
        M2MWebViewActivity shown = Robolectric.buildActivity(M2MWebViewActivity.class, launch).setup().get();
        loadPage();
        answer("preload(", "didFinishPreload");
        answer("prepareToShow()", "didFinishPrepareToShow");
        answer("show()", "didFinishShow");
        Looping.until(() -> M2MWebView.getState() == M2MWebView.State.SHOWING);
        return shown;
    }

    private static Intent push(String message) {
        return new Intent().putExtra("message", message);
    }

    private Intent started() {
        Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The web view has loaded the ad page (the config action's interstitial_url). */
    private void loadPage() {
        M2MWebView webView = M2MWebView.getInstance(app);
        String adUrl = M2MSvcConfig.load(app).getAdUrl();
        Looping.until(() -> adUrl.equals(shadowOf(webView).getLastLoadedUrl()));
        webView.getWebViewClient().onPageFinished(webView, adUrl);
    }

    /** Once the client has called the page's function, the page answers m2m://interstitial/path. */
    private void answer(String call, String path) {
        M2MWebView webView = M2MWebView.getInstance(app);
        Looping.until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(call));
        page(path);
    }

    private void page(String path) {
        M2MWebView webView = M2MWebView.getInstance(app);
        ((M2MJsInterface) shadowOf(webView).getJavascriptInterface("M2MWebView")).callUri("m2m://interstitial/" + path);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
