/*
 * Fetches a merchant's offers of a given type from the store_offer_list endpoint and parses them
 * on a background thread. The request URL is fixed in the constructor, so url() is valid before
 * execution. The top-level reply object yields a single store offer, and its "offers" array yields
 * the list. A failed fetch or a missing array cancels the task, and the listener gets didCancel,
 * with status() telling which case happened.
 */
package com.lornebex.couponsherpa.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchOffersTask extends AsyncTask<Void, Void, List<Offer>> {

	
	public interface FetchOffersListener {
		public void willFetch(FetchOffersTask task); // execute on the main thread
		public void didFinish(FetchOffersTask task); // execute on the main thread
		public void didCancel(FetchOffersTask task); // execute on the main thread
	}
	
	
	private String version;
	
	private String type;
	
	private String merchant_id;
	
	private String url;
	
	private Offer store_offer = null;

	private List<Offer> offers = null;
	
	private FetchOffersListener listener;
	
	private Uri.Builder builder;
	
	private int status;
	
	
	/**
	 * The fields keep Uri.encode'd copies of the arguments, while the builder gets the raw values
	 * because appendQueryParameter encodes them itself. status stays 0 until the task runs.
	 */
	public FetchOffersTask(String type, String merchant_id, String version) {
		this.type = Uri.encode(type);
		this.merchant_id = Uri.encode(merchant_id);
		this.version = Uri.encode(version);
		this.builder = new Uri.Builder();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "store_offer_list");
		builder.appendQueryParameter("version", version);
		builder.appendQueryParameter("merchant_id", merchant_id);
		builder.appendQueryParameter("type", type);
		
		this.url = this.builder.toString();
		this.status = 0;
	}
	
	
	@Override
	protected void onPreExecute() {
		offers = new ArrayList<Offer>();
		status = 1;
		
		if(listener != null) {
			listener.willFetch(this); // main thread
		}
	}
	

	@Override
	protected List<Offer> doInBackground(Void... params) {
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		
		status = fetcher.getStatus();
		JSONObject jsonObject = fetcher.getObject();
		
		if(status != 1) {
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}

		// The whole reply object is parsed as an offer in its own right; a null result is only
		// logged, and the list is still parsed.
		store_offer = Factory.buildOffer(jsonObject);
		
		if(store_offer == null) {
			MyLog.w("We expected a granny offer, but found none.");
		}

		JSONArray offerArray = null;
		
		try {
			offerArray = jsonObject.getJSONArray("offers");
		} catch (JSONException e) {
			// -2 marks a reply without an "offers" array, which sets it apart from a fetcher
			// failure.
			status = -2;
			MyLog.e(String.format("Error parsing offers: %s", e.getMessage()));
		}
		
		if(status != 1) {
			cancel(true);
		}
        
		if(isCancelled()) {
			return null;
		}
		
		int count = offerArray.length();
		
		// Elements that are not JSON objects are logged and skipped.
		for(int i = 0; i < count; ++i) {
			JSONObject jsonOffer = null;
			try {
				jsonOffer = offerArray.getJSONObject(i);
			} catch (JSONException e) {	
				MyLog.e(String.format("Error parsing offer: %s", e.getMessage()));
			}
			
			if(jsonOffer != null) {	
				Offer offer = Factory.buildOffer(jsonOffer);
				offers.add(offer);
			}
		}
		
		return offers;
	}
	
	
	@Override
	protected void onCancelled() {
		if(listener != null) {
			listener.didCancel(this);
		}
	}
	
	
	@Override
	protected void onPostExecute(List<Offer> offers) {
		// Reassigns the same list that doInBackground built and returned.
		this.offers = offers;
		if(listener != null) {
			listener.didFinish(this);
		}
	}
	
	
	public void setListener(FetchOffersListener listener) {
		this.listener = listener;
	}
	
	
	public String url() {
		return url;
	}
	
	
	public Offer getStoreOffer() {
		return store_offer;
	}
	

	public List<Offer> getOffers() {
		return offers;
	}
	
	public int status() {
		return status;
	}
}
