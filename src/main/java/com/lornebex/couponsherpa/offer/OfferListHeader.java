/*
 * A text view used as a list header row, whose text bindOffer sets to the offer's name.
 */
package com.lornebex.couponsherpa.offer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lornebex.couponsherpa.model.Offer;

/**
 * A TextView that displays an offer's name as a list header.
 */
public class OfferListHeader extends AppCompatTextView {
    public OfferListHeader(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public OfferListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindOffer(Offer offer) {
        setText(offer.getName());
    }
}
