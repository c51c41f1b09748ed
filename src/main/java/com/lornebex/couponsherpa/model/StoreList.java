/*
 * Turns a server store directory into one flat, indexed list. Gson fills the "#" and A through Z
 * arrays. construct must then be called before any other accessor, because the transient list,
 * maps and count it builds are not deserialized. construct lays out each non-null section behind a
 * header entry, in "#", A to Z order, and records each real store's merchant id and position.
 * filter, get, has and positionOf all read those structures.
 */
package com.lornebex.couponsherpa.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Parsed JSON object for server response.
 */
public class StoreList {
	/**
	 * Header label and JSON key of the numeric section, which is placed before A.
	 */
	public static final String numericSectionKey = "#";

	/**
	 * Set by storeListWithError or read from the JSON "errors" key; hasErrors and getErrors read
	 * it.
	 */
	private String[] errors;

	// Stuff that Gson deserializes into; the field names are the JSON section keys
	@SerializedName("#")           private Store[]   numericSection;

	                               /**
	                                * Each letter field takes the JSON array under the key of the
	                                * same name; a missing key leaves it null and construct skips
	                                * that section.
	                                */
	                               private Store[]   A;
	                               private Store[]   B;
	                               private Store[]   C;
	                               private Store[]   D;
	                               private Store[]   E;
	                               private Store[]   F;
	                               private Store[]   G;
	                               private Store[]   H;
	                               private Store[]   I;
	                               private Store[]   J;
	                               private Store[]   K;
	                               private Store[]   L;
	                               private Store[]   M;
	                               private Store[]   N;
	                               private Store[]   O;
	                               private Store[]   P;
	                               private Store[]   Q;
	                               private Store[]   R;
	                               private Store[]   S;
	                               private Store[]   T;
	                               private Store[]   U;
	                               private Store[]   V;
	                               private Store[]   W;
	                               private Store[]   X;
	                               private Store[]   Y;
	                               private Store[]   Z;

    // Post-processed collection of all stores plus sentinels
	transient private ArrayList<Store>         stores;
	/**
	 * Maps merchant id to Store for lookups by id; header entries are never added.
	 */
	transient private HashMap<String, Store>   storeMap;
	/**
	 * Maps merchant id to its index in stores, so the value can be passed straight to get(int).
	 */
	transient private HashMap<String, Integer> storeIndexes;
	/**
	 * Size of stores including header entries; 0 until construct runs.
	 */
	transient private int                      storeCount;

	/**
	 * Only errors is set, so hasErrors is true and every section stays null.
	 */
	public static StoreList storeListWithError( String error ) {
		StoreList storeList = new StoreList();
		storeList.errors = new String[]{ error };
		return storeList;
	}

	/**
	 * Example: "#" with two stores, A with three and the rest null gives [# header, n1, n2, A
	 * header, a1, a2, a3]. count is then 7 and a1 sits at index 4.
	 */
	public void construct() {
		stores = new ArrayList<Store>();
		// The header goes first, then the section's stores in server order; a non-null empty array
		// still gets a header.
		if ( numericSection != null ) {
			stores.add( Factory.buildSentinelStore( numericSectionKey ) );
			stores.addAll( Arrays.asList( numericSection ) );
		}
		if ( A != null ) {
			stores.add( Factory.buildSentinelStore( "A" ) );
			stores.addAll( Arrays.asList( A ) );
		}
		if ( B != null ) {
			stores.add( Factory.buildSentinelStore( "B" ) );
			stores.addAll( Arrays.asList( B ) );
		}
		if ( C != null ) {
			stores.add( Factory.buildSentinelStore( "C" ) );
			stores.addAll( Arrays.asList( C ) );
		}
		if ( D != null ) {
			stores.add( Factory.buildSentinelStore( "D" ) );
			stores.addAll( Arrays.asList( D ) );
		}
		if ( E != null ) {
			stores.add( Factory.buildSentinelStore( "E" ) );
			stores.addAll( Arrays.asList( E ) );
		}
		if ( F != null ) {
			stores.add( Factory.buildSentinelStore( "F" ) );
			stores.addAll( Arrays.asList( F ) );
		}
		if ( G != null ) {
			stores.add( Factory.buildSentinelStore( "G" ) );
			stores.addAll( Arrays.asList( G ) );
		}
		if ( H != null ) {
			stores.add( Factory.buildSentinelStore( "H" ) );
			stores.addAll( Arrays.asList( H ) );
		}
		if ( I != null ) {
			stores.add( Factory.buildSentinelStore( "I" ) );
			stores.addAll( Arrays.asList( I ) );
		}
		if ( J != null ) {
			stores.add( Factory.buildSentinelStore( "J" ) );
			stores.addAll( Arrays.asList( J ) );
		}
		if ( K != null ) {
			stores.add( Factory.buildSentinelStore( "K" ) );
			stores.addAll( Arrays.asList( K ) );
		}
		if ( L != null ) {
			stores.add( Factory.buildSentinelStore( "L" ) );
			stores.addAll( Arrays.asList( L ) );
		}
		if ( M != null ) {
			stores.add( Factory.buildSentinelStore( "M" ) );
			stores.addAll( Arrays.asList( M ) );
		}
		if ( N != null ) {
			stores.add( Factory.buildSentinelStore( "N" ) );
			stores.addAll( Arrays.asList( N ) );
		}
		if ( O != null ) {
			stores.add( Factory.buildSentinelStore( "O" ) );
			stores.addAll( Arrays.asList( O ) );
		}
		if ( P != null ) {
			stores.add( Factory.buildSentinelStore( "P" ) );
			stores.addAll( Arrays.asList( P ) );
		}
		if ( Q != null ) {
			stores.add( Factory.buildSentinelStore( "Q" ) );
			stores.addAll( Arrays.asList( Q ) );
		}
		if ( R != null ) {
			stores.add( Factory.buildSentinelStore( "R" ) );
			stores.addAll( Arrays.asList( R ) );
		}
		if ( S != null ) {
			stores.add( Factory.buildSentinelStore( "S" ) );
			stores.addAll( Arrays.asList( S ) );
		}
		if ( T != null ) {
			stores.add( Factory.buildSentinelStore( "T" ) );
			stores.addAll( Arrays.asList( T ) );
		}
		if ( U != null ) {
			stores.add( Factory.buildSentinelStore( "U" ) );
			stores.addAll( Arrays.asList( U ) );
		}
		if ( V != null ) {
			stores.add( Factory.buildSentinelStore( "V" ) );
			stores.addAll( Arrays.asList( V ) );
		}
		if ( W != null ) {
			stores.add( Factory.buildSentinelStore( "W" ) );
			stores.addAll( Arrays.asList( W ) );
		}
		if ( X != null ) {
			stores.add( Factory.buildSentinelStore( "X" ) );
			stores.addAll( Arrays.asList( X ) );
		}
		if ( Y != null ) {
			stores.add( Factory.buildSentinelStore( "Y" ) );
			stores.addAll( Arrays.asList( Y ) );
		}
		if ( Z != null ) {
			stores.add( Factory.buildSentinelStore( "Z" ) );
			stores.addAll( Arrays.asList( Z ) );
		}
		storeCount = stores.size();
		storeMap = new HashMap<String, Store>( storeCount );
		storeIndexes = new HashMap<String, Integer>( storeCount );
		// Headers are skipped so they never appear in the id lookups; if two stores share a
		// merchant id, the later one overwrites both map entries.
		for (int index = 0; index < storeCount; ++index ) {
	        Store store = stores.get( index );
            if ( !store.isSentinel() ) {
				String merchantId = store.getMerchantId();
				storeMap.put( merchantId, store );
				storeIndexes.put( merchantId, index );
			}
		}
	}

	public int count() {
		return storeCount;
	}

	/**
	 * A null or empty prefix returns a copy of the whole list, headers included, in section order.
	 * Otherwise only non-header stores whose names contain the text, ignoring case, are kept. They
	 * are then sorted with favorites (merchant ids in storeIds) first and the rest by name and
	 * offer count. Either way the result is a new list, so callers can change it without touching
	 * stores.
	 */
	public ArrayList<Store> filter( String prefix, Set<String> storeIds ) {
		if ( TextUtils.isEmpty( prefix ) ) return new ArrayList<Store>( stores );

		int storeCount = this.stores.size();
		ArrayList<Store> filteredStores = new ArrayList<Store>( storeCount );
		for ( int index = 0; index < storeCount; ++index ) {
			Store store = stores.get( index );
			if ( store.matches( prefix ) && !store.isSentinel() ) {
                filteredStores.add( store );
			}
		}
		Collections.sort( filteredStores, new Store.FavoriteComparator( storeIds ) );
		return filteredStores;
	}

	/**
	 * Indexes the full list, headers included; positions match those from positionOf.
	 */
	public Store get( int position ) {
		return stores.get( position );
	}

	/**
	 * Returns null for unknown ids and for headers.
	 */
	public Store get( String merchantId ) {
		return storeMap.get( merchantId );
	}

	public String[] getErrors() {
		return errors;
	}
	
	public boolean has( String merchantId ) {
		return storeMap.containsKey( merchantId );
	}

	public boolean hasErrors() {
		return ( errors != null && errors.length > 0 );
	}

	public boolean hasStores() {
		return storeCount > 0;
	}
	
	/**
	 * Gives the store's index in the list read by get(int), counting header rows before it; for
	 * example 4 for a1 in the construct example.
	 */
	public int positionOf( String merchantId ) {
		return storeIndexes.get( merchantId );
	}
}
