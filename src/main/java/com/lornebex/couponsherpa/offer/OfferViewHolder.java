/*
 * Holds one list row and binds an offer to it by casting the row view to OfferListHeader or
 * OfferListItem, so each inflated layout's root must be that class or the cast throws. Item rows
 * also receive the shared expires format and touch listener.
 */
package com.lornebex.couponsherpa.offer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.model.Offer;

public class OfferViewHolder extends RecyclerView.ViewHolder {
    public OfferViewHolder(View itemView) {
        super(itemView);
    }

    public void bindHeader(Offer offer) {
        OfferListHeader view = (OfferListHeader) this.itemView;
        view.bindOffer(offer);
    }

    public void bindItem(Offer offer, String expiresFormat, OfferTouchListener listener) {
        OfferListItem view = (OfferListItem) this.itemView;
        view.bind(offer, expiresFormat);
        view.setOnOfferTouchListener(listener);
    }
}
