/*
 * Builds a request for the server's local_store_list endpoint from a location, a zip code or a
 * paging search key, then fetches and parses the JSON reply on a background thread. Filters from
 * setMerchantId, setQuery and setCategoryId go onto the same Uri.Builder, and they only count if
 * called before execute, because onPreExecute freezes the builder into url. doInBackground reads
 * paging fields from "results" and store objects from "merchants" into stores. Any failure cancels
 * the task, so the listener gets didCancel instead of didFinish. fetchTaskForNextPage chains a
 * follow-up task from the key the reply returned.
 */
package com.lornebex.couponsherpa.task;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.LocalStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asynchronous task for fetching local stores.
 *
 */
public class FetchLocalStoresTask extends AsyncTask<Void, LocalStore, List<LocalStore>> {
	
	
	/**
	 * JSON key names that doInBackground looks up in the reply.
	 */
	public static final class K {
		public static final String can_favorite = "can_favorite";
		public static final String category_id = "category_id";
		public static final String current_key = "current_key";
		public static final String distance = "distance";
		public static final String distanceSearchType = "distanceSearchType";
		public static final String errors = "errors";
		public static final String has_next = "has_next";
		public static final String has_prev = "has_prev";
		public static final String latitude = "latitude";
		public static final String location = "location";
		public static final String locationSearchType = "locationSearchType";
		public static final String longitude = "longitude";
		public static final String merchant_id = "merchant_id";
		public static final String merchants = "merchants";
		public static final String next_key = "next_key";
		public static final String page = "page";
		public static final String prev_key = "prev_key";
		public static final String query = "query";
		public static final String results = "results";
		public static final String search_key = "search_key";
		public static final String zip = "zip";
	}
	
	
	/**
	 * Callbacks that the AsyncTask lifecycle methods call on the main thread; didFetchStore is
	 * reached only through onProgressUpdate.
	 */
	public interface FetchLocalStoresListener {
		public void willFetch(FetchLocalStoresTask task); // execute on the main thread
		public void didFinish(FetchLocalStoresTask task); // execute on the main thread
		public void didCancel(FetchLocalStoresTask task); // execute on the main thread
		public void didFetchStore(FetchLocalStoresTask task, LocalStore store); // execute on the main thread
	}
	
	private String url;
	
	private List<LocalStore> stores = null;
	
	private Double latitude;
	
	private Double longitude;
	
	private Boolean has_prev;
	
	private Boolean has_next;
	
	private String prev_key;
	
	private String current_key;
	
	private String next_key;
	
	private String search_key;
	
	private String version;
	
	/**
	 * Collects query parameters from the constructor and the set* methods until onPreExecute turns
	 * it into url.
	 */
	private Uri.Builder builder;
	
	/**
	 * Stays null unless the reply carries an "errors" array.
	 */
	private List<String> errors;
	
	private FetchLocalStoresListener listener;
	
	/**
	 * Set to 1 by onPreExecute until doInBackground overwrites it with the fetcher's status; any
	 * value other than 1 means the fetch failed and the task cancelled itself.
	 */
	private int status;
	
	
	private FetchLocalStoresTask() {
	}
	
	
	/**
	 * Location mode: coordinates are formatted with Locale.US so the decimal separator is always a
	 * dot, e.g. latitude 40.7128 becomes "40.712800" rather than "40,712800" under a comma-decimal
	 * default locale.
	 */
	public FetchLocalStoresTask(Location location, String distance, String version) {
		this.version = version;
		
		this.stores = new ArrayList<LocalStore>();
		
		builder = new Uri.Builder();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "local_store_list");
		
		builder.appendQueryParameter("version", this.version);
		builder.appendQueryParameter("latitude", String.format(Locale.US, "%1$f", location.getLatitude()));
		builder.appendQueryParameter("longitude", String.format(Locale.US, "%1$f", location.getLongitude()));
		builder.appendQueryParameter("distance", distance);
	}
	
	
	/**
	 * Zip mode: the same request as the location constructor, but with a zip parameter in place of
	 * the coordinates.
	 */
	public FetchLocalStoresTask(String zip, String distance, String version) {
		this.version = version;
		
		this.stores = new ArrayList<LocalStore>();
		
		builder = new Uri.Builder();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "local_store_list");
		
		builder.appendQueryParameter("version", this.version);
		builder.appendQueryParameter("zip", zip);
		builder.appendQueryParameter("distance", distance);
	}
	
	
	/**
	 * Paging mode: the search key alone identifies the result set, so no location, zip or filter
	 * parameters are sent.
	 */
	public FetchLocalStoresTask(String search_key, String version) {
		this.search_key = search_key;
		this.version = version;
		
		this.stores = new ArrayList<LocalStore>();
		
		builder = new Uri.Builder();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "local_store_list");
		
		builder.appendQueryParameter("version", this.version);
		builder.appendQueryParameter("search_key", search_key);
	}
	
	
	/**
	 * Returns null unless this task's reply set has_next to true. The new task is built in
	 * search-key mode from next_key, records this page's current_key as its prev_key and reuses
	 * the listener; the caller must still execute it.
	 */
	public FetchLocalStoresTask fetchTaskForNextPage() {
		FetchLocalStoresTask task = null;
		
		if(hasNext() == false) {
			task = null;
		}
		else {
			task = new FetchLocalStoresTask(next_key, version);
			task.prev_key = current_key;
			task.setListener(listener);
		}
		
		return task;
	}
	
	
	/**
	 * Each call appends another parameter, so calling twice sends the key twice; a call has no
	 * effect once onPreExecute has built url.
	 */
	public void setMerchantId(String merchant_id) {
		builder.appendQueryParameter("merchant_id", merchant_id);
	}
	
	
	public void setQuery(String query) {
		builder.appendQueryParameter("query", query);
	}
	
	
	public void setCategoryId(String category_id) {
		builder.appendQueryParameter("category_id", category_id);
	}
	
	
	public List<LocalStore> getStores() {
		return stores;
	}
	
	
	public void setListener(FetchLocalStoresListener listener) {
		this.listener = listener;
	}
	
	
	public Double latitude() {
		return latitude;
	}
	
	
	public Double longitude() {
		return longitude;
	}
	
	
	public Boolean has_prev() {
		return has_prev;
	}
	
	
	public Boolean has_next() {
		return has_next;
	}
	
	
	public String prev_key() {
		return prev_key;
	}
	
	
	public String current_key() {
		return current_key;
	}
	
	
	public String next_key() {
		return next_key;
	}
	
	
	public String getSearch_key() {
		return search_key;
	}
	
	
	public int status() {
		return status;
	}
	
	
	/**
	 * Combines AsyncTask's own lifecycle state, not the int status field, with the parsed has_next
	 * flag; a missing has_next counts as false.
	 */
	public boolean isFinishedAndHasNext() {
		return getStatus() == Status.FINISHED && has_next != null && has_next;
	}
	
	
	public boolean hasNext() {
		return has_next != null && has_next;
	}
	
	
	public List<String> getErrors() {
		return errors;
	}
	
	
	@Override
	protected void onPreExecute() {
		// Marks the task as running before the fetch; doInBackground replaces this with the
		// fetcher's result.
		status = 1;
		
		// Build the URL once.
		url = builder.toString();
		
		if(listener != null) {
			listener.willFetch(this); // main thread
		}
		
		// Replaces the list made in the constructor, so getStores returns only the stores
		// collected in this run.
		stores = new ArrayList<LocalStore>();
	}

	@Override
	protected List<LocalStore> doInBackground(Void... params) {
		MyLog.d(String.format("Fetching local stores: %1$s", url));
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		
		status = fetcher.getStatus();
		JSONObject storeData = fetcher.getObject();
		
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the listener
		// sees didCancel.
		if(status != 1) {
			MyLog.w(String.format("Error fetching JSON: %1$d", status));
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
		JSONArray jsonErrors = null;
		
		// A missing "errors" key is only logged and parsing continues; a present one, even an
		// empty array, cancels the task at the end of the block below.
		try {
			jsonErrors = storeData.getJSONArray(K.errors);
		} catch (JSONException e) {
			MyLog.w(String.format("Could not get object for key \"%1$s\"", K.errors));
			MyLog.w(e.getMessage());
		}
		
		if(jsonErrors != null) {
			errors = new ArrayList<String>();
			
			int count = jsonErrors.length();
			for(int i = 0; i < count; ++i) {
				String error = null;
				
				try {
					error = jsonErrors.getString(i);
				} catch (JSONException e) {
					MyLog.w(String.format("Could not retrieve error message at \"%1$s\"", error));
					MyLog.w(e.getMessage());
				}
				
				if(error != null) {
					errors.add(error);
				}
			}
			
			// The collected messages can still be read through getErrors from didCancel.
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
		// Drill down into the object to find the results.
		JSONObject results = null;
		
		// Without a "results" object there are no paging keys, so the task cancels.
		try {
			results = storeData.getJSONObject(K.results);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.e(String.format(template, K.results));
			MyLog.e(e.getMessage());
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
		// Each paging field is optional: a missing key is logged and leaves the field null.
		try {
			latitude = results.getDouble(K.latitude);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.latitude));
			
		}
		
		try {
			longitude = results.getDouble(K.longitude);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.longitude));
		}
		
		try {
			// The flag arrives as an integer; any non-zero value is true, e.g. 0 gives false and 1
			// or 2 gives true.
			int value = results.getInt(K.has_prev);
			has_prev = value != 0;
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.has_prev));
			
		}
		
		try {
			int value = results.getInt(K.has_next);
			has_next = value != 0;
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.has_next));
			
		}
		
		try {
			prev_key = results.getString(K.prev_key);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.prev_key));
			
		}
		
		try {
			current_key = results.getString(K.current_key);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.current_key));
			
		}
	
		try {
			next_key = results.getString(K.next_key);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.d(String.format(template, K.next_key));
		}
		
		if(isCancelled()) {
			return null;
		}
		
		// Find stores within the response.
		JSONArray merchants = null;
		
		// Merchants are read from the top-level object, beside "results" rather than inside it; a
		// missing key cancels the task.
		try {
			merchants = (JSONArray) storeData.get(K.merchants);
		} catch (JSONException e) {
			String template = "Could not get object for key %1$s";
			MyLog.e(String.format(template, K.merchants));
			MyLog.e(e.getMessage());
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
		int count = merchants.length();
		
		// Entries that are not JSON objects, or that Factory.buildLocalStore rejects with
		// IllegalArgumentException, are logged and skipped, so one bad merchant does not drop the
		// whole page.
		for(int i= 0; i < count; ++i) {
			LocalStore store = null;
			JSONObject store_ = null;
			
			try {
				store_ = merchants.getJSONObject(i);
			} catch (JSONException e) {
				String template = "Could not find a JSONObject at index %1$d";
				MyLog.w(String.format(template, i));
				MyLog.w(e.getMessage());
			}
			
			if(store_ != null) {
				try {
					store = Factory.buildLocalStore(store_);
				} catch (IllegalArgumentException e) {
					String template = "Could not create a local store for JSON object: %1$s";
					MyLog.w(String.format(template, store_.toString()));
					MyLog.w(e.getMessage());
				}
				
				if(store != null) {
					stores.add(store);
				}
			}
		}
		
		return stores;
	}
	
	
	/**
	 * Forwards each published store to the listener in order; a null or empty batch does nothing.
	 */
	@Override
	protected void onProgressUpdate(LocalStore... stores) {
		if(stores == null || stores.length == 0) {
			return;
		}
		
		for(int i = 0; i < stores.length; ++i) {
			LocalStore store = stores[i];
			if(listener != null) {
				listener.didFetchStore(this, store);
			}
		}
	}


	@Override
	protected void onCancelled() {
		if(listener != null) {
			listener.didCancel(this); // main thread
		}
	}

	
	/**
	 * The listener reads results through getStores and the other accessors instead of this
	 * argument, which is the same list doInBackground returned.
	 */
	@Override
	public void onPostExecute(List<LocalStore> stores) {
		if(listener != null) {
			listener.didFinish(this); // main thread
		}
	}
}
