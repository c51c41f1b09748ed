/*
 * Downloads the featured-offers JSON and builds a map from each key of its "featured" dictionary
 * to the list of Offers under that key. onPreExecute posts prefetch, and doInBackground fetches
 * and parses on a worker thread. Completion either posts cancel through onCancelled, or stores the
 * map for getOffers() and posts finish. status follows the fetcher's result, becomes -2 when
 * "featured" is missing or not an object, and -3 when it has no keys. Problems inside a single key
 * or offer are logged and skipped instead of cancelling the task.
 */
package com.lornebex.couponsherpa.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFeaturedOffersTask extends AsyncTask<Void, Void, HashMap<String, List<Offer>>>{

	// constants
	public static final int JSON_FETCH_ERROR = 1;
	private final String BASE_URL = "http://www.shop-deals.example/m/android.php";

	// objects
	private String url;
	private HashMap<String, List<com.lornebex.couponsherpa.model.Offer>> offers;
	private JSONObjectFetcher fetcher;
	private JSONObject jsonObject;
	
	private Handler handler;
    private Runnable prefetch;
    private Runnable cancel;
    private Runnable finish;
    /**
     * status is 0 before execution and 1 once started. Any other value marks why doInBackground
     * cancelled the task.
     */
    private int status;

    private final String FEATURED_OFFERS_LIST_URL_FORMAT_V2 =
			BASE_URL + "?r=featured_offer_list&version=%s";

	// public constructor
	public FetchFeaturedOffersTask(String app_major_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		super();
		// With app_major_version "3", the URL ends in "?r=featured_offer_list&version=3".
		this.url = String.format(this.FEATURED_OFFERS_LIST_URL_FORMAT_V2, app_major_version);
		this.offers = null;
		this.fetcher = null;
		this.jsonObject = null;
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;
    	this.status = 0;
	}

    @Override
    protected void onPreExecute() {
    	this.status = 1;

    	if ((this.handler != null) && (this.prefetch != null)) {
    		this.handler.post(this.prefetch);
    	}
    }

	@Override
	protected HashMap<String, List<Offer>> doInBackground(Void...voids) {

		HashMap<String, List<Offer>> result = new HashMap<String, List<Offer>>();
		
		MyLog.d("Fetching offers from "+this.url);
		
		this.fetcher = new JSONObjectFetcher(this.url);
		this.fetcher.fetch();
		
		this.status = this.fetcher.getStatus();
		this.jsonObject = this.fetcher.getObject();

		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }

		JSONObject jsonFeaturedDict = null;

		try {
			jsonFeaturedDict = this.jsonObject.getJSONObject("featured");
		} catch (JSONException e) {
			this.status = -2;
			String message = String.format("Could not parse the JSON %1$s dictionary.", "featured");
			MyLog.e(message);
			MyLog.e(e.getMessage());
		}
    	
		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		JSONArray keys = jsonFeaturedDict.names();
		// an empty "featured" dictionary means there are no offers
		if (keys == null) { this.status = -3; this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		int keyCount = keys.length();
		
		for (int k = 0; k < keyCount; k++) {
			
			List<Offer>offerList;
			String key = null;
			JSONArray jsonOfferList = null;
			int offerCount = 0;
			
			try {
				key = keys.getString(k);
			} catch (JSONException e) {
				String message = String.format("Something is seriously wrong here... no key for index %1$d.", k);
				MyLog.w(message);
				MyLog.w(e.getMessage());
			}
			
			// A key that cannot be read, or whose value is not an array, is left out of the result
			// entirely.
			if (key == null) { continue; }
			
			try {
				jsonOfferList = jsonFeaturedDict.getJSONArray(key);
			} catch (JSONException e) {
				String message = String.format("No offer list for key %1$s.", key);
				MyLog.w(message);
				MyLog.w(e.getMessage());
			}
			
			if (jsonOfferList == null) { continue; }
			
			// A key whose array holds only bad offers still gets an entry in the result, mapped to
			// an empty list.
			offerList = new ArrayList<Offer>();
			offerCount = jsonOfferList.length();
			
			for (int o = 0; o < offerCount; o++) {
				
				JSONObject _jsonOffer = null;
				Offer offer = null;
				
				try {
					_jsonOffer = jsonOfferList.getJSONObject(o);
				} catch (JSONException e) {
					String message = String.format("Could not fetch offer at index %1$d.", o);
					MyLog.w(message);
					MyLog.w(e.getMessage());
				}
				
				if (_jsonOffer == null) { continue; }
				
				try {
					// A conversion failure signalled by IllegalArgumentException is logged and
					// skips the offer, and so does a null result from the factory.
					offer = Factory.buildOffer(_jsonOffer);
				} catch (IllegalArgumentException e) {
					String message = String.format("Could not convert offer at index %1$d.", o);
					MyLog.w(message);
					MyLog.e(e.getMessage());
				}
				
				if (offer == null) { continue; }
				
				offerList.add(offer);
				MyLog.d(String.format("Added offer: %1$s.", offer.getName()));
			}
			
			result.put(key, offerList);
			MyLog.d(String.format("Added list of %1$d offers for key %2$s.", offerList.size(), key));
		}

		return result;
	}
	
	@Override
	public void onCancelled() {

		if ((this.handler != null) && (this.cancel != null)) {
			this.handler.post(this.cancel);
		}
	}

    @Override
    public void onPostExecute(HashMap<String, List<Offer>>offers) {
		// onPostExecute is not called after a cancellation, so getOffers() then keeps returning
		// null.
		this.offers = offers;
		
		if ((this.handler != null) && (this.finish != null)) {
			this.handler.post(this.finish);
		}
    }
    
	public HashMap<String, List<Offer>> getOffers() {
		return this.offers;
	}

	public int status() {
		return this.status;
	}
}
