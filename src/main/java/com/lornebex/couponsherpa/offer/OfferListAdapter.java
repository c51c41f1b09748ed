/*
 * Binds an array of offers to a RecyclerView that mixes header rows and item rows. getItemViewType
 * turns each offer into 0 for a header or 1 for an item. onCreateViewHolder inflates the layout
 * matching that number, and onBindViewHolder checks the same offer again to choose bindHeader or
 * bindItem. The expires format is read once at construction and shared by every item row, as is
 * the touch listener.
 */
package com.lornebex.couponsherpa.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;

public class OfferListAdapter extends RecyclerView.Adapter<OfferViewHolder> {
    private Offer[] offers;
    private OfferTouchListener touchListener;
    /**
     * Passed unformatted to each item row, which fills in the offer's own date.
     */
    private String expiresFormat;

    public OfferListAdapter(Context context, Offer[] offers) {
        this.offers = offers;
        expiresFormat = context.getString(R.string.expires_format);
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {
        Offer offer = offers[position];

        if (offer.isHeader()) {
            holder.bindHeader(offer);
        } else {
            holder.bindItem(offer, expiresFormat, touchListener);
        }
    }

    @Override
    public int getItemCount() {
        return offers.length;
    }

    /**
     * Takes effect only for rows bound after this call, because the listener is handed out in
     * onBindViewHolder.
     */
    public void setTouchListener(OfferTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int layoutId;
        switch (viewType) {
            case 1:
                layoutId = R.layout.cs__offer__offer_list__item;
                break;
            // Any view type other than 1 falls through to the header layout, so only type 1 gets
            // the item layout.
            default:
            case 0:
                layoutId = R.layout.cs__offer__offer_list__header;
                break;
        }
        view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new OfferViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for offers [header, item, item] this returns 0, 1, 1, the numbers
        // onCreateViewHolder switches on.
        return (!offers[position].isHeader()) ? 1 : 0;
    }
}
