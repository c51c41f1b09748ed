/*
 * Stand-in for Google's mobile ads SDK (an ad service): nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
