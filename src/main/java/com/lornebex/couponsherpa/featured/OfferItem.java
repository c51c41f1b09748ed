/*
 * Shows one featured offer on a clickable card: its image and text come from bindOffer, and a tap
 * hands the bound offer to the listener. OfferViewHolder wraps a card for a RecyclerView. A "more"
 * offer shows its "more" icon and a shared "see more" label in place of merchant image and blurb.
 */
package com.lornebex.couponsherpa.featured;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;

public class OfferItem extends CardView implements View.OnClickListener {
    /**
     * Shared by every card; the first one inflated reads it from resources and later cards reuse
     * it.
     */
    static private String seeMoreLabel = null;

    public interface OnOfferClickListener {
        void onOfferClick(Offer offer);
    }

    static public class OfferViewHolder extends RecyclerView.ViewHolder {
        private OfferItem item;

        public OfferViewHolder(View itemView) {
            super(itemView);
            // The item view must be an OfferItem, or this cast throws.
            this.item = (OfferItem)itemView;
        }

        public void bind(Offer offer, ImageLoader imageLoader) {
            this.item.bindOffer(offer, imageLoader);
        }
    }

    private Offer offer;
    private NetworkImageView imageView;
    private TextView textView;
    private OnOfferClickListener offerClickListener;

    public OfferItem(Context context) {
        super(context);
    }

    public OfferItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfferItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs onFinishInflate to have found the child views; rebinding replaces the offer, so a tap
     * always reports the latest one.
     */
    public void bindOffer(Offer offer, ImageLoader imageLoader) {
        this.offer = offer;

        if (offer.isMoreOffer()){
            imageView.setImageUrl(offer.getMoreIcon(), imageLoader);
            textView.setText(seeMoreLabel);
        } else {
            imageView.setImageUrl(offer.getMerchantImage(), imageLoader);
            textView.setText(offer.getBlurb());
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener a tap does nothing.
        if (offerClickListener == null) {
            return;
        }

        offerClickListener.onOfferClick(offer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (seeMoreLabel == null) {
            seeMoreLabel = getContext().getString(R.string.cs__featured__see_more);
        }

        // The whole card is the click target, not only the image or text.
        setOnClickListener(this);
        imageView = (NetworkImageView)findViewById(R.id.image_view);
        textView = (TextView)findViewById(R.id.text_view);
    }

    public void setOnFeaturedOfferClickListener(OnOfferClickListener offerClickListener) {
        this.offerClickListener = offerClickListener;
    }
}
