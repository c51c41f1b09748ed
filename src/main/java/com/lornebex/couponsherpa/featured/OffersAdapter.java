/*
 * Feeds the offers of one Section to a RecyclerView as OfferItem cards, with the item count and
 * each position's offer read from the section. The click listener is copied into each card when it
 * is created, so it must be set before the RecyclerView creates any holders.
 */
package com.lornebex.couponsherpa.featured;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.Section;

public class OffersAdapter extends RecyclerView.Adapter<OfferItem.OfferViewHolder> {
    private Section section;
    private ImageLoader imageLoader;
    private OfferItem.OnOfferClickListener listener;

    public OffersAdapter(Section section, ImageLoader imageLoader) {
        this.section = section;
        this.imageLoader = imageLoader;
    }

    @Override
    public OfferItem.OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent, so the card's root layout parameters from XML are not applied
        // here.
        OfferItem offerItem = (OfferItem)inflater.inflate(R.layout.cs__featured__offer_item, null);
        offerItem.setOnFeaturedOfferClickListener(listener);
        return new OfferItem.OfferViewHolder(offerItem);
    }

    @Override
    public void onBindViewHolder(OfferItem.OfferViewHolder holder, int position) {
        // Position n binds the section's offer n; the count below keeps n within range.
        Offer offer = section.getOffer(position);
        holder.bind(offer, imageLoader);
    }

    public void setOnOfferClickListener(OfferItem.OnOfferClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return section.getOfferCount();
    }
}
