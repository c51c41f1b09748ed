/*
 * Receives an offer; OfferListAdapter hands it to every item row it binds.
 */
package com.lornebex.couponsherpa.offer;

import com.lornebex.couponsherpa.model.Offer;

public interface OfferTouchListener {
    void onOfferTouch(Offer offer);
}
