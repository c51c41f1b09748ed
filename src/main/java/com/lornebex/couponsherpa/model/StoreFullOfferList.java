/*
 * One store's offer page from the server: merchant details plus offer arrays keyed by string, or
 * only an error list when withError builds it.
 */
package com.lornebex.couponsherpa.model;

import java.util.HashMap;

/**
 * Parsed JSON object for server response.
 */
public class StoreFullOfferList {
	private String[] errors;
	private HashMap<String, Offer[]> offers;
	private String   logo;
	private String   merchant_id;
	private String   name;
		
	public static StoreFullOfferList withError( String error ) {
		StoreFullOfferList list = new StoreFullOfferList();
		list.errors = new String[]{ error };
		return list;
	}

	public String[] getErrors() {
		return errors;
	}
	
	public String getLogo() {
		return this.logo;
	}
	
	public String getMerchantId() {
		return this.merchant_id;
	}
		
	public String getName() {
		return this.name;
	}
	
	/**
	 * Builds an Offer representing the store itself from its name, merchant id and logo.
	 */
	public Offer getStoreOffer() {
		return Offer.newStoreOffer( this.name, this.merchant_id, this.logo );
	}

	public boolean hasErrors() {
		return ( errors != null && errors.length > 0 );
	}
	
	/**
	 * Returns null when the key is absent from the map.
	 */
	public Offer[] offersForKey( String key ) {
		return offers.get( key );
	}
}
