/*
 * Requests the new_top_offers endpoint, optionally with the device's coordinates, and turns the
 * returned JSON array into Offer objects on a background thread. onPreExecute resets offers and
 * freezes the builder into url before doInBackground runs. The listener is told willFetch, then
 * didFinish on success or didCancel when the fetch status is not 1. Listener callbacks read the
 * results through getOffers.
 */
package com.lornebex.couponsherpa.task;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asynchronous task for fetching the new top offers.
 *
 */
public class FetchNewTopOffersTask extends AsyncTask<Void, Void, List<Offer>> {

	
	/**
	 * Query parameter names, used only when a location is supplied.
	 */
	public static final class K {
		public static final String identifier = "identifier";
		public static final String latitude = "latitude";
		public static final String longitude = "longitude";
	}
	
	
	public interface FetchNewTopOffersListener {
		public void willFetch(FetchNewTopOffersTask task); // execute on the main thread
		public void didFinish(FetchNewTopOffersTask task); // execute on the main thread
		public void didCancel(FetchNewTopOffersTask task); // execute on the main thread
		public void didFetchStore(FetchNewTopOffersTask task, Offer offer); // execute on the main thread
	}
	
	
	private String url;
	List<Offer> offers;
	private FetchNewTopOffersListener listener;
	private int status;
	private Uri.Builder builder;
	
	
	private FetchNewTopOffersTask() {
		
	}
	
	
	/**
	 * A null location leaves out the latitude and longitude parameters entirely. Otherwise they
	 * are formatted with Locale.US so the decimal separator is a dot, e.g. 51.5 becomes
	 * "51.500000".
	 */
	public FetchNewTopOffersTask(String version, Location location) {
		builder = new Uri.Builder();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "new_top_offers");
		
		builder.appendQueryParameter("version", version);
		
		if(location != null) {
			String latitude = String.format(Locale.US, "%1$f", location.getLatitude());
			builder.appendQueryParameter(K.latitude, latitude);
			String longitude = String.format(Locale.US, "%1$f", location.getLongitude());
			builder.appendQueryParameter(K.longitude, longitude);
		}
	}
	
	
	public void setListener(FetchNewTopOffersListener listener) {
		this.listener = listener;
	}
	
	
	public List<Offer> getOffers() {
		return offers;
	}
	
	
	public int status() {
		return status;
	}
	
	
	@Override
	protected void onPreExecute() {
		// Marks the task as running until doInBackground stores the fetcher's status.
		status = 1;
		offers = new ArrayList<Offer>();
		url = builder.toString();
		
		if(listener != null) {
			listener.willFetch(this);
		}
	}

	@Override
	protected List<Offer> doInBackground(Void... params) {
		JSONArrayFetcher fetcher = new JSONArrayFetcher(url);
		fetcher.fetch();
		
		status = fetcher.getStatus();
		JSONArray offerData = fetcher.getArray();
		
		// A failed fetch cancels the task, which sends the listener to didCancel instead of
		// didFinish.
		if(status != 1) {
			MyLog.w(String.format("Error fetching JSON: %1$d", status));
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
        int N = offerData.length();
        
        // Array elements that are not JSON objects are logged and skipped; the rest are appended
        // to offers in array order.
        for(int x = 0; x < N; ++x) {
            JSONObject offerObject = null;
            
            try {
            	offerObject = (JSONObject) offerData.get(x);
            } catch (JSONException e) {
				String template = "Could not get valid SpotZot offer from array at %1$d";
				MyLog.e(String.format(template, x));
			}
			
			if(offerObject != null) {
		        Offer offer = Factory.buildOffer(offerObject);
		        offers.add(offer);
			}
        }
        
        return offers;
	}
	
	
	@Override
	protected void onCancelled() {
		if(listener != null) {
			listener.didCancel(this); // main thread
		}
	}

	
	@Override
	public void onPostExecute(List<Offer> offers) {
		if(listener != null) {
			listener.didFinish(this); // main thread
		}
	}
}
