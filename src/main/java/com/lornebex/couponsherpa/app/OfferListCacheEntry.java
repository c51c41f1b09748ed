/*
 * Immutable map entry pairing a store id key with a list of offers; as with any
 * SimpleImmutableEntry, setValue is unsupported.
 */
package com.lornebex.couponsherpa.app;

import com.lornebex.couponsherpa.model.Offer;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;

public class OfferListCacheEntry extends SimpleImmutableEntry<Long,List<Offer>> {
    private static final long serialVersionUID = 1048133L;

    public OfferListCacheEntry(final Long storeId, final List<Offer> value){
        super(storeId, value);
    }
}
