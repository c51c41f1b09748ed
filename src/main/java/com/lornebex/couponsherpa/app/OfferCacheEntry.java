/*
 * Immutable map entry keyed by an offer id with the offer as value, both passed straight to
 * SimpleImmutableEntry.
 */
package com.lornebex.couponsherpa.app;

import com.lornebex.couponsherpa.model.Offer;
import java.util.AbstractMap.SimpleImmutableEntry;

public class OfferCacheEntry extends SimpleImmutableEntry<Long,Offer> {
    private static final long serialVersionUID = 65508L;

    public OfferCacheEntry(final Long offerId, final Offer value){
        super(offerId, value);
    }
}
