/*
 * Holds one named section of offers read from JSON, plus the fields that moreOffer packs into a
 * link Offer.
 */
package com.lornebex.couponsherpa.model;

import android.text.TextUtils;

/**
 * This class is to parse json response to offer lists.
 */
public class Section {
	
	private String name;
	
	private String more_type;
	
	private String more_category_id;

	private String more_icon;
	
	private String has_more;

	private Offer[] offers;
	
	public String getMoreCategoryId() {
		return more_category_id;
	}
	
	public String getMoreIcon() {
		return more_icon;
	}
	
	public String getMoreType() {
		return more_type;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null rather than throwing when offers is absent or position is outside 0 to count
	 * minus 1.
	 */
	public Offer getOffer(int position) {
		if ( this.offers != null && position >= 0 && position < this.getOfferCount() ) return this.offers[position];
		return null;
	}
	
	public int getOfferCount() {
		return this.offers != null ? this.offers.length : 0;
	}
	
	public Offer[] getOffers() {
		return this.offers;
	}
	
	/**
	 * True only for the exact string "1"; null or "true" give false.
	 */
	public boolean hasMore() {
		return TextUtils.equals( has_more, "1" );
	}
	
	/**
	 * Removes every " Coupons" from the name, so "Food Coupons" becomes "Food".
	 */
	public Offer moreOffer() {
		String moreName = name.replace(" Coupons", "");
		return new Offer( more_type, more_category_id, more_icon, moreName );
	}
}
