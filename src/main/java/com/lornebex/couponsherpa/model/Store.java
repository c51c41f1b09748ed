/*
 * Models a merchant with name, merchant id, offer count and optional logo, and supplies the
 * orderings used for store lists. Natural order is case-insensitive name, then offer count. The
 * nested comparators put favorites or sentinel header rows first and fall back to that order.
 * equals and hashCode use all four fields, with a null logo matching only another null logo.
 */
package com.lornebex.couponsherpa.model;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Set;

/**
 * Parsed JSON object for server response Example: {"merchant_id": "29211",
 * "name": "Example Store", "num_offers": 1}
 */
public class Store implements Comparable<Store> {
	protected String name;
	protected String merchant_id;
	protected Integer num_offers;
	protected String  logo;

	private static final String store_format = "{%1$s, %2$s, %3$s, %4$s}";
	
	public Store( String name, String merchant_id, Integer num_offers ) {
		this.name        = name;
		this.merchant_id = merchant_id;
		this.num_offers  = num_offers;
		this.logo        = null;
	}
	
	public Store( String name, String merchant_id, Integer num_offers, String logo ) {
		this.name        = name;
		this.merchant_id = merchant_id;
		this.num_offers  = num_offers;
		this.logo        = logo;
	}
	
	public Store(Store store) {
		this.name        = store.getName();
		this.merchant_id = store.getMerchantId();
		this.num_offers  = store.getNumOffers();
		this.logo        = store.getLogo();		
	}

	/**
	 * No-argument constructor for reflective creation, such as Gson building the Store arrays in
	 * StoreList.
	 */
	private Store() {
	}

	/**
	 * For example, "apple" against "Banana" compares "apple" with "banana" and is negative.
	 * "Target" with 3 offers against "target" with 5 ties on name, falls through to the counts and
	 * is also negative.
	 */
	public int compareTo( Store other ) {
		// Both store names converted to lowercase first to ensure consistency
		int diff = name.toLowerCase().compareTo( other.getName().toLowerCase() );
		if ( diff != 0 ) return diff;
		return ( num_offers.compareTo( other.getNumOffers() ) );
	}

	@Override
	public boolean equals( Object object ) {
		if ( this == object ) return true;
		if ( !( object instanceof Store ) ) return false;

		Store store = ( Store )object;
		return (
            this.name.equals( store.name ) &&
            this.merchant_id.equals( store.merchant_id ) &&
            this.num_offers.equals( store.num_offers )
        ) &&
        ( ( this.logo != null ) ? this.logo.equals( store.logo ) : store.logo == null );
	}

	public String getName() {
		return name;
	}
	
	public String getLogo(){
		return logo;
	}

	public Integer getNumOffers() {
		return num_offers;
	}

	public String getMerchantId() {
		return merchant_id;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, combined with the usual 31 multiplier, so equal
		// stores hash alike; a null logo adds 0.
		int hashCode = name.hashCode();
		hashCode = 31 * hashCode + merchant_id.hashCode();
		hashCode = 31 * hashCode + num_offers.hashCode();
		hashCode = 31 * hashCode + ( ( logo != null ) ? logo.hashCode() : 0 );
		return hashCode;
	}

	/*
	 * Sentinels are section headers (A, B, C, D, etc. and # for the numeric
	 * section): name equals merchant id and the offer count is -1
	 */
	public boolean isSentinel() {
		return ( name != null && name.equals( merchant_id ) && num_offers == -1 );
	}

	/**
	 * An empty or null fragment matches every store; otherwise the name must contain the fragment
	 * anywhere, ignoring case, so "art" matches "Party Goods".
	 */
	public boolean matches( String fragment ) {
		return TextUtils.isEmpty( fragment ) || getName().toLowerCase().contains( fragment.toLowerCase() );
	}

	@Override
	public String toString() {
		// Gives, for example, "{Example Store, 29211, 1, null}" when there is no logo.
		return String.format( store_format, name, merchant_id, num_offers, logo );
	}

	/**
	 * Most offers first: counts 1 and 5 sort as 5, 1.
	 */
	public static class OfferCountDescendingComparator implements Comparator<Store> {
		public int compare( Store a, Store b ) {
			return b.num_offers.compareTo( a.num_offers );
		}
	}


	public static class FavoriteComparator implements Comparator<Store> {
		private Set<String> storeIds;

		public FavoriteComparator( Set<String> storeIds ) {
			this.storeIds = storeIds;
		}
		
		/**
		 * With favorites {"29211"}, store 29211 sorts before any non-favorite. Two favorites, or
		 * two non-favorites, fall back to compareTo. A null set turns favoring off entirely.
		 */
		public int compare( Store a, Store b ) {
			if ( storeIds == null ) return a.compareTo( b ); 
			String aMid = a.getMerchantId();
			String bMid = b.getMerchantId();
			boolean aIsFavorite = storeIds.contains( aMid );
			boolean bIsFavorite = storeIds.contains( bMid );
			if ( aIsFavorite == bIsFavorite ) return a.compareTo( b ); 
			if ( aIsFavorite ) return -1;
			return 1;
		}
	}
	
	public static class SentinelComparator implements Comparator<Store> {

		/**
		 * Sentinel headers come before regular stores; within each group natural order applies.
		 */
		public int compare( Store a, Store b ) {
			boolean aIsSentinel = a.isSentinel();
			boolean bIsSentinel = b.isSentinel();

			if ( aIsSentinel == bIsSentinel ) return a.compareTo( b );
			if ( aIsSentinel ) return -1;
			return 1;
		}
	}
	
	/**
	 * JSON key names for the Store fields.
	 */
	public class K {
		public static final String merchant_id = "merchant_id";
		public static final String logo = "logo";
		public static final String name = "name";
		public static final String num_offers = "num_offers";
	}
}
