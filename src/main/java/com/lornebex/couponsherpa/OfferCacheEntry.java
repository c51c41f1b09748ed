/*
 * Immutable pair of an Offer and a Long key compared against System.nanoTime for cache age.
 */
package com.lornebex.couponsherpa;

import java.util.AbstractMap.SimpleImmutableEntry;

public class OfferCacheEntry extends SimpleImmutableEntry<Long, Offer> {

	private static final long serialVersionUID = 65508L;

	public OfferCacheEntry(Long key, Offer value) {
		super(key, value);
	}
}
