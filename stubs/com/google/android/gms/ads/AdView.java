/*
 * Stand-in for Google's mobile ads SDK (an ad service): a banner slot that loads nothing, so it stays
 * empty, as a banner with no fill does. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
