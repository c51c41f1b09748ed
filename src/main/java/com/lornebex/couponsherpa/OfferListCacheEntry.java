package com.lornebex.couponsherpa;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;

/**
 * An offer list cache entry is a <key, value> pair in the offer list
 * cache. The key is the time in nanoseconds. The value is the
 * offer list. To ensure we have an up to date version of the 
 * offer list, it is checked against the current time, and
 * re-fetched if needed.
 */
public class OfferListCacheEntry extends SimpleImmutableEntry<Long, List<Offer>> {

	private static final long serialVersionUID = 1048133L;

	/**
	 * Must exist alongside the store-offer entry, or OfferListActivity refetches. Only that
	 * entry's key is checked for age.
	 */
	public OfferListCacheEntry(Long key,List<Offer> value) {
		super(key,value);
	}
	
}
