/*
 * Stand-in for Google's mobile ads SDK (an ad service): a full-screen ad that loads nothing. Each
 * load reports no fill to the listener a second later, on the main thread, as an answer from the ad
 * server would arrive; so it is never loaded and never shows. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener value) {
        listener = value;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }, 1000);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
