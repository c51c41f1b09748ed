/*
 * Displays one offer as a card with its title, parsed as HTML, and an expiry line, and reports
 * clicks on the card to a listener with the bound offer. onFinishInflate looks up the title and
 * expiry views and registers the card as its own click listener, so bind must be called after
 * inflation. The caller supplies the expiry format and the touch listener.
 */
package com.lornebex.couponsherpa.offer;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;

/**
 * A card that shows an offer's title and reports clicks to an
 * OfferTouchListener.
 */
public class OfferListItem extends CardView
        implements View.OnClickListener {
    public OfferListItem(Context context) {
        super(context);
    }

    public OfferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * offerDateFormat needs one placeholder for the end date. The expiry shows only when the offer
     * has an end date.
     */
    public void bind(Offer offer, String offerDateFormat) {
        this.offer = offer;

        Spanned title = Html.fromHtml(offer.getOffer());
        titleView.setText(title);
        // The format is applied even when there is no end date, but the line is then hidden.
        String messageText = String.format(offerDateFormat,
                offer.getDate_end());
        boolean hasDateEnd = offer.hasDateEnd();
        expiresView.setText(messageText);
        expiresView.setVisibility(hasDateEnd ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.separator);
        titleView = (TextView)findViewById(R.id.title_view);
        expiresView = (TextView)findViewById(R.id.expires_view);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks before a listener is set are ignored.
        if (offerTouchListener != null) {
            offerTouchListener.onOfferTouch(offer);
        }
    }

    public void setOnOfferTouchListener(OfferTouchListener listener) {
        offerTouchListener = listener;
    }

    public TextView titleView;
    public TextView expiresView;
    private Offer offer;
    private OfferTouchListener offerTouchListener;
}
