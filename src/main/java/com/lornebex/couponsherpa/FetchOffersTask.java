/*
 * Downloads the offer list for one merchant and type on a background thread. The top-level JSON
 * object is itself built into a store offer, kept for getStoreOffer(), and each element of its
 * "offers" array becomes an Offer in the returned list. It posts prefetch when starting and later
 * either finish or cancel through the caller's Handler, and callers read getOffers() and status()
 * once those run.
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchOffersTask extends AsyncTask<Void, Void, List<Offer>> {

	private final String BASE_URL = "http://www.deals.example/m/android.php";
	
	/*
	 * Version 2 of the URL list.
	 */
	
	private final String OFFER_LIST_URL_FORMAT_v2 =
			BASE_URL + "?r=store_offer_list&type=%s&merchant_id=%s&version=%s";
	
	/**
	 * Remains null if the top-level object could not be built into an offer; that alone does not
	 * cancel the task.
	 */
	private Offer store_offer = null;
	private List<Offer> offers = null;
	private String type;
	private String merchant_id;
	
	private String url;
	
	private Handler handler;
	private Runnable prefetch;
	private Runnable cancel;
	private Runnable finish;
	
	/**
	 * 0 after construction, 1 once started, then the fetcher's code, with -2 also marking a
	 * missing "offers" array.
	 */
	private int status;
	
	public FetchOffersTask(String type,	String merchant_id,
			String app_version,
			Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		super();
		this.type = type;
		this.merchant_id = merchant_id;
		this.url = String.format(OFFER_LIST_URL_FORMAT_v2, this.type, this.merchant_id, app_version);
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;		
		this.status = 0;
	}
	
	@Override 
	protected void onPreExecute() {
		
		this.status = 1;
		if (handler != null && prefetch != null) {
			handler.post(prefetch);
		}
	
	}
	
	@Override	
	protected List<Offer> doInBackground(Void... params) {

		ArrayList<Offer> offers = new ArrayList<Offer>();
		
		MyLog.i("Fetching offers from " + url);

		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		status = fetcher.getStatus();
		JSONObject jsonObject = fetcher.getObject();
		
		// A failed fetch (-1 or -2 from JSONObjectFetcher) cancels here, before jsonObject, which
		// is null in that case, is used.
		if (status != 1) {
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		try {
			store_offer = Factory.buildOffer(jsonObject);
		} catch (IllegalArgumentException e) {
			MyLog.e(e.getMessage());
			store_offer = null;
		}
		if (store_offer == null) {
			MyLog.w("We expected a granny offer, but found none.");
		}
		else {
			MyLog.v("The store offer is: " + store_offer.toString());
		}
		
		JSONArray offerArray = null;
		
		try {
			offerArray = jsonObject.getJSONArray("offers");
		}
		catch (JSONException e) {
			status = -2;
			MyLog.e("Error parsing offers: " + e.getMessage());
		}
		
		// A missing or non-array "offers" key sets -2 and ends the run through cancellation, even
		// though the store offer may already be set.
		if (status != 1) {
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		JSONObject jsonOffer;
		
		Offer addMe;
		
		int count = offerArray.length();
		for (int i = 0; i < count; ++i) {
			
			jsonOffer = null;
			try {
				jsonOffer = offerArray.getJSONObject(i);
			}
			catch (JSONException e) {
				MyLog.e("Error parsing offer: " + e.getMessage());
			}
		
			// Elements that are not objects, or that Factory.buildOffer rejects, are skipped, so
			// the list can be shorter than the array or empty.
			if (jsonOffer != null) {
			
				try {
					addMe = Factory.buildOffer(jsonOffer);
				} catch (IllegalArgumentException e) {
					MyLog.e(e.getMessage());
					addMe = null;
				}

				if (addMe != null) {
					offers.add(addMe);
					MyLog.v("Added " + addMe.toString());
				}
			}
			
		}
	
		MyLog.i("Added " + offers.size() + " offer(s).");
		
		return offers;
		
	}
	
	@Override 
	protected void onCancelled() {
		
		if (handler != null && cancel != null) {
			handler.post(cancel);
		}
		
	}
	
	@Override 
	protected void onPostExecute(List<Offer> offers) {
	
		// Stays null after a cancelled run, since onPostExecute is then not called.
		this.offers = offers;
		
		if (handler != null && finish != null) {
			handler.post(finish);
		}


	}
	
	public String url() { return url; }
	public Offer getStoreOffer() { return store_offer; } 
	public List<Offer> getOffers() { return offers; }
	public int status() { return status; }
	
}
