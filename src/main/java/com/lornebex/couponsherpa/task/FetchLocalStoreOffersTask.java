/*
 * Requests the offers for one local store, identified by merchant id and geo id, and keeps the
 * store itself and any server error messages. Instead of a Handler it reports to an optional
 * listener. willFetch comes from onPreExecute, then didCancel or didFinish follows, and each
 * receives the task so the listener can read url(), getLocalStore(), getOffers(), getErrors() and
 * status(). The URL is built in onPreExecute and doInBackground parses the response. status ends
 * at -3 when the server sent errors, or -2 when the offers array cannot be read.
 */
package com.lornebex.couponsherpa.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchLocalStoreOffersTask extends AsyncTask<Void, Void, List<Offer>> {
			
	private Uri.Builder builder;
	
	private String merchant_id;
	private String geo_id;
	private String version;
	private String url;
	private int status;
	
	/**
	 * The listener must be set before execute() for willFetch to be delivered. All three callbacks
	 * come from AsyncTask methods that run on the UI thread.
	 */
	private FetchLocalStoreOffersListener listener = null;

	private LocalStore store = null;
	private List<Offer> offers = null;
	private List<String> errors = null;

	public FetchLocalStoreOffersTask(String merchant_id, String geo_id, String version) {
			
			this.merchant_id = merchant_id;
			this.geo_id = geo_id;
			this.version = version;
			this.status = 0;
	}
		
	@Override
	protected void onPreExecute() {
		
		this.status = 1;
			
		// Uri.Builder percent-encodes each query value, so an id containing spaces or ampersands
		// stays within its own parameter. url() returns null until this step has run.
		this.builder = new Uri.Builder();
		this.builder.scheme("http")
				.authority("www.shop-deals.example")
				.appendPath("m")
				.appendPath("android.php");
		this.builder.appendQueryParameter("r", "local_store_offer_list");
		this.builder.appendQueryParameter("version", this.version);
		this.builder.appendQueryParameter("merchant_id", this.merchant_id);
		this.builder.appendQueryParameter("geo_id", this.geo_id);
		
		this.url = this.builder.toString();
		
		if (this.listener != null) { this.listener.willFetch(this); }
	}
	
	@Override
	protected List<Offer> doInBackground(Void... params) {
		
		List<Offer> offers = new ArrayList<Offer>();
		
		MyLog.d(String.format("Fetching offers from %1$s", this.url));
		
		JSONArray _jsonErrorArray = null;
		JSONArray _jsonOfferArray = null;
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(this.url);
		fetcher.fetch();
		
		this.status = fetcher.getStatus();
		JSONObject jsonObject = fetcher.getObject();
		
		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		try {
			_jsonErrorArray = jsonObject.getJSONArray("errors");
		} catch (JSONException e) {
			// no "errors" array means the request succeeded
		}
		
    	if (_jsonErrorArray != null) {
    		this.errors = new ArrayList<String>();
    		for(int i = 0, count = _jsonErrorArray.length(); i < count; i++) {
    			try {
    				this.errors.add(_jsonErrorArray.getString(i));
    			} catch (JSONException e) {
    				MyLog.w("Error getting... the error.");
    				MyLog.w(e.getMessage());
    			}
    		}
    	}
    	
    	// Even an empty "errors" array creates the list, so the mere presence of that field
    	// cancels the task with status -3.
    	if (this.errors != null) { this.status = -3; this.cancel(true); }
    	if (this.isCancelled()) { return null; }
    	
    	// A missing store is only logged. Parsing continues, and getLocalStore() then returns
    	// null.
    	this.store = Factory.buildLocalStore(jsonObject);
    	if (this.store == null) {
    		String message = String.format("We expected a local store (merchant_id=%1$s, geo_id=%2$s) but found nothing.", this.merchant_id, this.geo_id);
    		MyLog.w(message);
    	}

		try {
			_jsonOfferArray = jsonObject.getJSONArray("offers");
		} catch (JSONException e) {
			this.status = -2;
			MyLog.e("Error parsing offers: " + e.getMessage());
		}

		// A missing or non-array "offers" field set status to -2 above, which cancels the task
		// even though the store was already built.
		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		int totalOffers = _jsonOfferArray.length();
		
		for (int i = 0; i < totalOffers; i++) {
		
			JSONObject _jsonOffer = null;
			try {
				_jsonOffer = _jsonOfferArray.getJSONObject(i);
			} catch (JSONException e) {
				MyLog.e(e.getMessage());
			}
			
			if (_jsonOffer != null) {
				Offer o = Factory.buildOffer(_jsonOffer);
				offers.add(o);
			}
		}

		return offers;
	}
		
	@Override
	protected void onCancelled() {
		if (this.listener != null) { this.listener.didCancel(this); }
	}
		
	@Override
	protected void onPostExecute(List<Offer> offers) {

		this.offers = offers;
		
		if (this.listener != null) { this.listener.didFinish(this); }
	}
		
	public interface FetchLocalStoreOffersListener {
		public void willFetch(FetchLocalStoreOffersTask task);
		public void didCancel(FetchLocalStoreOffersTask task);
		public void didFinish(FetchLocalStoreOffersTask task);
	}
		
	public void setListener(FetchLocalStoreOffersListener al) {
		this.listener = al;
	}
		
	public String url() {
		return this.url;
	}
		
	public LocalStore getLocalStore() {
		return this.store;
	}
		
	public List<Offer> getOffers() {
		return this.offers;
	}
	
	public List<String> getErrors() {
		return this.errors;
	}
	
	public int status() {
		return this.status;
	}
}
