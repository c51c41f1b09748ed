package com.nortafen.m2m.internal.webview;

import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;

/**
 * A listener that ignores everything; subclasses override what they need.
 */
public class GenericM2MWebViewClientListener implements M2MWebViewClientListener {
    @Override
    public void show(M2MWebView webView) {
    }

    @Override
    public void preloadCompleted(M2MWebView webView) {
    }

    @Override
    public void loadFinished(M2MWebView webView) {
    }

    @Override
    public void dismissSuccess(M2MWebView webView) {
    }

    @Override
    public void willSendRequestWithUrl(M2MWebView webView, String url) {
    }

    @Override
    public void logRequestUrl(M2MWebView webView, String url) {
    }

    @Override
    public void fireIntent(M2MWebView webView, Intent intent) {
    }

    @Override
    public void onError(M2MError error, M2MWebView webView) {
    }

    @Override
    public void showPendingAd(M2MWebView webView) {
    }

    @Override
    public void removeM2MWebViewActivity(M2MWebView webView) {
    }

    @Override
    public void onPageLoadFinished(M2MWebView webView) {
    }

    @Override
    public void rangeBeacons(M2MWebView webView) {
    }

    @Override
    public void beginUnload(M2MWebView webView) {
    }
}
