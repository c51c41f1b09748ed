/*
 * Downloads the featured-offer listing for one app version on a background thread and turns it
 * into a map from each group key under the JSON "featured" object to the list of offers built from
 * that group's array. The caller supplies a Handler and up to three optional runnables: prefetch
 * is posted before the work starts, then either finish or cancel is posted depending on whether
 * the download and parsing got through. The result is kept for getOffers(), and status() reports
 * how far the work got, so callers read both from inside the posted runnable.
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFeaturedOffersTask extends AsyncTask<Void, Void, HashMap<String,List<Offer>>> {

	private final String BASE_URL = "http://www.deals.example/m/android.php";
	
	/*
	 * Version 2 of the URL list.
	 */
	
	private final String FEATURED_OFFERS_LIST_URL_FORMAT_V2 =
			BASE_URL + "?r=featured_offer_list&version=%s";
	
	/**
	 * Stays null until onPostExecute stores the result, so it is still null after a cancelled run.
	 */
	private HashMap<String,List<Offer>> offers;
	
	private String url;
	private JSONObjectFetcher fetcher;
	private JSONObject jsonObject;
	
	private Runnable prefetch;
	private Runnable cancel;
	private Runnable finish;
	private Handler handler;
	
	/**
	 * 0 after construction, 1 once started, then the fetcher's code (1 success, -1 request
	 * failure, -2 read or parse failure); -2 also marks a missing "featured" object and -3 a
	 * "featured" object with no keys.
	 */
	private int status;
	
	public final static int JSON_FETCH_ERROR = 1;
	
	public FetchFeaturedOffersTask(String app_major_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		this.url = String.format(FEATURED_OFFERS_LIST_URL_FORMAT_V2, app_major_version);
		this.offers = null;
		this.fetcher = null;
		this.jsonObject = null;
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;
		status = 0; 
	}
	
	@Override 
	protected void onPreExecute() {
		
		// Runs on the UI thread before doInBackground, which overwrites this with the fetcher's
		// code.
		status = 1;
		
		if (handler != null && prefetch != null) {
			handler.post(prefetch);
		}
	
	}
	
	@Override	
	protected HashMap<String,List<Offer>> doInBackground(Void... params) {

		HashMap<String, List<Offer>> featuredOffers = new HashMap<String, List<Offer>>();
		
		MyLog.d("Fetching offers from " + url);

		fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		status = fetcher.getStatus();
		jsonObject = fetcher.getObject();
			
		String message;
		
		// Any fetcher status other than 1 cancels, so the isCancelled() check below returns null
		// and AsyncTask then calls onCancelled instead of onPostExecute.
		if (status != 1) {
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		JSONObject featuredOffersDict = null;
		
		try {
			featuredOffersDict = jsonObject.getJSONObject("featured");
		}
		catch (JSONException e) {
			status = -2;
			message = 
					String.format("Could not parse the JSON %1$s dictionary.", 
							"featured");
			MyLog.e(message);
			MyLog.e(e.getMessage());
		}
		
		// Reached with status -2 when "featured" was absent or not an object, and the check below
		// stops before featuredOffersDict is used.
		if (status != 1) {
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		// names() gives null for an object with no keys, e.g. {"featured": {}}, which is treated
		// as a failure with status -3 rather than returned as an empty map.
		JSONArray keys = featuredOffersDict.names();
		if (keys == null) {
			status = -3;
			cancel(true);
		}

		if (this.isCancelled()) {
			return null;
		}
		
		String key = null;
		JSONArray offersArray = null;
		
		int keyCount = keys.length();
		for (int k = 0; k < keyCount; ++k) {
			
			key = null;
			try {
				key = keys.getString(k);
			}
			catch (JSONException e) {
				message = 
						String.format("Something is seriously wrong here... no key for index %1$d.", k);
				MyLog.w(message);
				MyLog.w(e.getMessage());
			}
			
			if (key == null) {
				/* Uh, that was bad. */
				continue;
			}
			
			offersArray = null;
			
			// A key whose value is not an array is logged and skipped, so it gets no entry in the
			// map.
			try {
				offersArray = featuredOffersDict.getJSONArray(key);
			}
			catch (JSONException e) {
				message = 
						String.format("No offer list for key %1$s.", key);
				MyLog.w(message);
				MyLog.w(e.getMessage());
			}
			
			if (offersArray == null) {
				continue;
			}

			List<Offer> offerList = new ArrayList<Offer>();
			JSONObject jsonOffer;
			Offer offer;
			
			int offerCount = offersArray.length();
			for (int o = 0; o < offerCount; ++o) {
				
				jsonOffer = null;
				offer = null;
				try {
					jsonOffer = offersArray.getJSONObject(o);
				}
				catch (JSONException e) {
					message = 
							String.format("Could not fetch offer at index %1$d.", o);
					MyLog.w(message);
					MyLog.w(e.getMessage());
				}

				// Entries that are not objects, or that Factory.buildOffer rejects with
				// IllegalArgumentException, are left out while the group still gets its list; e.g.
				// an array of three where one fails yields a list of two.
				if (jsonOffer != null) {
					
					try {
						offer = Factory.buildOffer(jsonOffer);
					}
					catch (IllegalArgumentException e) {
						message =
								String.format("Could not convert offer at index %1$d.", o);
						MyLog.w(message);
						MyLog.e(e.getMessage());
					}
					
					if (offer != null) {
						offerList.add(offer);
						MyLog.d(String.format("Added offer: %1$s.", offer.getName()));
					}
				}
			}
			
			featuredOffers.put(key, offerList);
			MyLog.d(String.format("Added list of %1$d offers for key %2$s.", offerList.size(), key));
			
		}

		return featuredOffers;
		
	}
	
	/**
	 * Posted rather than run directly so the caller's runnable runs on the Handler's thread.
	 */
	@Override 
	public void onCancelled() {
		
		if (handler != null && cancel != null) {
			handler.post(cancel);
		}
		
	}
	
	@Override 
	public void onPostExecute(HashMap<String, List<Offer>> offers) {
	
		this.offers = offers;
		
		if (handler != null && finish != null) {
			handler.post(finish);
		}

	}
	
	public HashMap<String, List<Offer>>	getOffers() { 
		return offers;
	}
	
	public int status() { return status; }
	
}
