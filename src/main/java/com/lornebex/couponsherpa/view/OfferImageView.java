package com.lornebex.couponsherpa.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a coupon's image whole, as wide as the screen allows and as tall as it needs.
 */
public class OfferImageView extends AppCompatImageView {
    public OfferImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
