package com.nortafen.m2m.internal.webview;

import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;

/**
 * What M2MWebViewClient reports about the ad page (mostly the page's m2m://interstitial/... calls);
 * it calls these by name, on the main thread.
 */
public interface M2MWebViewClientListener {
    /** the page has been prepared to show (didFinishPrepareToShow) */
    void show(M2MWebView webView);

    /** didFinishPreload */
    void preloadCompleted(M2MWebView webView);

    /** the page has loaded (or said didFinishLoad) */
    void loadFinished(M2MWebView webView);

    void dismissSuccess(M2MWebView webView);

    /** the page asked for an http(s) url */
    void willSendRequestWithUrl(M2MWebView webView, String url);

    /** the page requested a url of the config's logRequestUrlRegex */
    void logRequestUrl(M2MWebView webView, String url);

    void fireIntent(M2MWebView webView, Intent intent);

    void onError(M2MError error, M2MWebView webView);

    void showPendingAd(M2MWebView webView);

    /** the page has unloaded (didFinishUnload) */
    void removeM2MWebViewActivity(M2MWebView webView);

    void onPageLoadFinished(M2MWebView webView);

    void rangeBeacons(M2MWebView webView);

    /** the page has hidden itself (didFinishHide) */
    void beginUnload(M2MWebView webView);
}
