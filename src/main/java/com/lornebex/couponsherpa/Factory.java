package com.lornebex.couponsherpa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a central point for building commons specific objects
 * from their components. Each component can be optional, but
 * at least one must be present.
 */
public final class Factory {
	
	/**
	 * Builds a single Offer object from parsed JSON data.
	 * The JSONObject passed is a list of key value pairs,
	 * there may be missing pairs.
	 * 
	 * Legal input format JSON data:
	 * {"name":"Foo","merchant_id":"Bar","gcg_save_percent":"Baz","gcg_buy_url":"www.Qux.com"}
	 * 
	 * @param jStore
	 * @return object constructed from given JSONObject
	 */
	public static Offer buildOffer(JSONObject jStore) throws IllegalArgumentException {
		String name=null, merchant_id=null, gcg_save_percent=null,
			gcg_buy_url=null, offer_id=null, offer=null, date_end=null,
			code=null, subscribe=null, image=null, source=null, page_link=null;
		
		try {
			// The indented dump is only for logging, and a failure here does not stop the build.
			MyLog.d("Decoding JSON offer: " + jStore.toString(3));
		} catch (JSONException e1) {
			MyLog.e("Could not decode JSON");
			MyLog.e(e1.getMessage());
		}
		
		try {
			// Each missing key leaves its field null and only logs a warning. Any subset of keys
			// is accepted.
			name = jStore.getString("name");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: name");
		}
		
		try {
			merchant_id = jStore.getString("merchant_id");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: merchant_id");
		}
		
		try {
			gcg_save_percent = jStore.getString("gcg_save_percent");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: gcg_save_percent");
		}
		
		try {
			gcg_buy_url = jStore.getString("gcg_buy_url");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: gcg_buy_url");
		}
		
		try {
			offer_id = jStore.getString("offer_id");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: offer_id");
		}
		
		try {
			offer = jStore.getString("offer");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: offer");
		}
		
		try {
			date_end = jStore.getString("date_end");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: date_end");
		}
		
		try {
			code = jStore.getString("code");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: code");
		}
		
		try {
			subscribe = jStore.getString("subscribe");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: subscribe");
		}
		
		try {
			image = jStore.getString("image");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: image");
		}
		
		try {
			source = jStore.getString("source");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: source");
		}
		
		try {
			page_link = jStore.getString("page_link");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: page_link");
		}
		
		/* There should be at least one non-null argument. */
		if(name==null && merchant_id==null && gcg_save_percent==null 
			&& gcg_buy_url==null && offer_id==null && offer==null
			&& date_end==null && code==null && subscribe==null
			&& image==null && source==null && page_link==null) {
			
			String message = "Given JSONObject \"" + jStore.toString()
					+ "\" could not be used to construct a valid Offer object.";
			// This is an unchecked exception, so callers parsing lists must catch it themselves to
			// skip a bad item.
			throw new IllegalArgumentException(message);
		}
		
		return new Offer(name, merchant_id, gcg_save_percent, gcg_buy_url,
				offer_id, offer, date_end, code, subscribe, image, source,
				page_link);
	}
	
	/**
	 * Builds a single Offer object from the store fields of one Offer
	 * and the offer fields of another. Neither object may be null.
	 * 
	 * @param partial source of the store fields
	 * @param actual source of the offer fields
	 * @return object constructed from components
	 */
	public static Offer buildOffer(Offer partial, Offer actual)
		throws IllegalArgumentException {
		
		/* Make sure neither of the Offer objects are null. */
		if(partial == null) {
			throw new IllegalArgumentException("store is null");
		}
		
		if(actual == null) {
			throw new IllegalArgumentException("offer is null");
		}
		
		/* Store object info. */
		String name = partial.getName();
		String merchant_id = partial.getMerchantId();
		String gcg_save_percent = partial.getGcgSavePercent();
		String gcg_buy_url = partial.getGcgBuyUrl();
		
		/* Offer object info. */
		String offer_id = actual.getOffer_id();
		String offer = actual.getOffer();
		String date_end = actual.getDate_end();
		String code = actual.getCode();
		String subscribe = actual.getSubscribe();
		String image = actual.getImage();
		String source = actual.getSource();
		String page_link = actual.getPage_link();
		
		/* There should be at least one non-null argument. */
		if(name==null && merchant_id==null && gcg_save_percent==null 
			&& gcg_buy_url==null && offer_id==null && offer==null
			&& date_end==null && code==null && subscribe==null
			&& image==null && source==null && page_link==null) {
			
			throw new IllegalArgumentException("Given Offers are empty");
		}
		
		return new Offer(name, merchant_id, gcg_save_percent, gcg_buy_url,
				offer_id, offer, date_end, code, subscribe, image, source,
				page_link);
	}
	
	/**
	 * Bundles data from a parsed JSON object into a Store
	 * object. Missing fields are left null.
	 * 
	 * Legal input format JSON data:
	 * {"name":"Foo","merchant_id":"Bar","num_offers":"Baz"}
	 * 
	 * @param jStore
	 * @return object constructed from given store JSONObject
	 */
	public static Store buildStore(JSONObject jStore) throws IllegalArgumentException {
		String name=null, merchant_id=null, num_offers=null;
		
		try {
			name = jStore.getString("name");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: name");
		}
		
		try {
			merchant_id = jStore.getString("merchant_id");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: merchant_id");
		}
		
		try {
			num_offers = jStore.getString("num_offers");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: num_offers");
		}
		
		/* There should be at least one non-null argument. */
		if(name==null && merchant_id==null && num_offers==null) {
			String message = "Given JSONObject \"" + jStore.toString()
					+ "\" could not be used to construct a valid Store object.";
			// This is thrown when none of name, merchant_id or num_offers is present.
			throw new IllegalArgumentException(message);
		}
		
		return new Store(name, merchant_id, num_offers);
	}
	
	/**
	 * Creates a sentinel Store object to be used as a flag in a list
	 * of Store objects. The sentinel uses the given name as both name
	 * and merchant id, and -1 as its offer count.
	 * 
	 * @param category
	 */
	public static Store buildSentinelStore(String category) {
		// The category is used as both the name and the merchant id, so a null category is
		// rejected here.
		if(category == null) {
			throw new IllegalArgumentException("name may not be null");
		}
		
		return new Store(category, category, Integer.valueOf(-1));
	}
	
	/**
	 * Builds a single Category object from a parsed JSON object.
	 * Missing fields are left null.
	 * 
	 * Legal input format JSON data:
	 * {"name":"Foo","category_id":"Bar","logo":"www.Baz.com","num_offers":"Qux"}
	 * 
	 * @param jCategory
	 * @return object constructed from given category JSONObject
	 */
	public static Category buildCategory(JSONObject jCategory) {
		String name=null, category_id=null, logo=null, num_offers=null;
		
		try {
			name = jCategory.getString("name");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: name");
		}
		
		try {
			category_id = jCategory.getString("category_id");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: category_id");
		}
		
		try {
			logo = jCategory.getString("logo");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: logo");
		}
		
		try {
			num_offers = jCategory.getString("num_offers");
		} catch (JSONException e) {
			MyLog.w("Warning! No key: num_offers");
		}
		
		/* There should be at least one non-null argument. */
		if(name==null && category_id==null && logo==null
			&& num_offers==null) {
			
			// buildCategory declares no throws clause, but it can still throw this unchecked
			// exception.
			String message = "Given JSONObject \"" + jCategory.toString()
					+ "\" could not be used to construct a valid Category object.";
			throw new IllegalArgumentException(message);
		}
		
		return new Category(name, category_id, logo, num_offers);
	}
}
