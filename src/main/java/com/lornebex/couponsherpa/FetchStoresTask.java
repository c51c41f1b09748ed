/*
 * Downloads the store list for one type and builds a map from merchant id to Store. The response
 * object's keys name groups; they are read in sorted order, and for each one a sentinel store
 * built from the key goes in first, followed by the stores from that key's array. Callbacks follow
 * the prefetch, then finish or cancel, pattern through the caller's Handler, and the map is read
 * afterwards through getStores() or getStoreMap().
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchStoresTask extends AsyncTask<Void, Void, Map<String,Store>> {

	private Map<String,Store> storeMap;
	
	private final String STORE_LIST_URL_FORMAT_v2 
		= "http://www.deals.example/m/android.php?r=store_list&type=%s&version=%s";
	
	private String type;
	private String url;
	private Handler handler;
	private Runnable prefetch;
	private Runnable cancel;
	private Runnable finish;
	
	private int status;
	
	public FetchStoresTask(String type, String app_major_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		super();
		this.type = type;
		this.url = String.format(STORE_LIST_URL_FORMAT_v2, type, app_major_version);
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;
		this.status = 0;
	}
	
	@Override 
	protected void onPreExecute() {
		
		status = 1;
		
		if (handler != null && prefetch != null) {
			handler.post(prefetch);
		}
	
	}
	
	
	/*
	 * Returns a Map<String,Store> for easier access later.
	 */
	@Override
	protected Map<String,Store> doInBackground(Void... params) {

		// Filled in place on the background thread; the getters return this field, not the value
		// passed to onPostExecute.
		storeMap = new HashMap<String,Store>();
		
		MyLog.i("Fetching stores for type: " + this.type);
		MyLog.i("Fetching " + this.url);

		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		status = fetcher.getStatus();
		JSONObject storeData = fetcher.getObject();
		
		if (status != 1) {
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		JSONArray array = storeData.names();
		// A response object with no keys gives zero keys here and an empty map rather than a
		// failure.
		int nKeys = (array == null) ? 0 : array.length();
		
		ArrayList<String> keys = new ArrayList<String>();
		String key;
		Store store;

		for (int k = 0; k < nKeys; ++k) {
			try {
				key = array.getString(k);
				keys.add(key);
			}
			catch (JSONException e) {
				MyLog.e("Error parsing JSON for key #" + k);
			}
		}
		
		// Keys are processed in alphabetical order; since the map is a HashMap this matters only
		// when two entries share a merchant id, where the later key's entry replaces the earlier
		// one.
		Collections.sort(keys);
		nKeys = keys.size();
		
		try {
			for (int k = 0; k < nKeys; ++k) {
				
				key = keys.get(k);
				JSONArray storeArray = storeData.getJSONArray(key);
				
				int nStores = storeArray.length();
				
				store = Factory.buildSentinelStore(key);
				MyLog.v("Added sentinel " + store.toString());
				storeMap.put(store.getMerchantId(), store);
				
				for (int s = 0; s < nStores; ++s) {
				
					JSONObject store_ = storeArray.getJSONObject(s);

					try {
						store = Factory.buildStore(store_);
					}
					catch (IllegalArgumentException e) {
						MyLog.e("Could not create");
					}
					
					if (store != null) {
						storeMap.put(store.getMerchantId(), store);
						MyLog.v("Added " + store.getName());
					}
			
				}
				
			}
		}
		catch (Exception e) {
			// Any exception while reading a key's array or one of its elements, including
			// JSONException, abandons the rest and cancels the whole task.
			MyLog.e("Error fetching stores: " + e);
			cancel(true);
		}


		if (this.isCancelled()) {
			return null;
		}
		
		MyLog.i("Added " + storeMap.size() + " stores");
		
		return storeMap;
		
	}
	
	@Override 
	protected void onCancelled() {
		
		if (handler != null && cancel != null) {
			handler.post(cancel);
		}
		
	}
	
	@Override 
	protected void onPostExecute(Map<String,Store> stores) {
		
		if (handler != null && finish != null) {
			handler.post(finish);
		}
	
	}

	public Map<String,Store> getStores() { return storeMap;	}
	public Map<String,Store> getStoreMap() { return storeMap; }
	public int status() { return status; }
	
}
