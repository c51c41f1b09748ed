/*
 * Downloads a JSON object whose keys each hold an array of stores, and flattens it into one map
 * from merchant id to Store. Before each key's stores it inserts a sentinel Store built from that
 * key. It follows the same lifecycle as the other fetch tasks: onPreExecute posts prefetch, and
 * doInBackground fetches and parses on a worker thread. onCancelled then posts cancel, or
 * onPostExecute saves the map for getStores() and posts finish. status follows the fetcher, with
 * -2 marking a parse failure; an unreadable key array cancels the task, while a bad store entry is
 * only skipped.
 */
package com.lornebex.couponsherpa.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCategoryStoreListTask extends AsyncTask<Void, Void, Map<String, Store>> {

    private String type;
    private String url;
	private final String CATEGORY_STORE_LIST_URL_FORMAT_V2 = 
					"http://www.shop-deals.example/m/android.php?r=category_store_list&type=%s&category_id=%s&version=%s";

    private Handler handler;
    private Runnable prefetch;
    private Runnable cancel;
    private Runnable finish;
    private int status;
    
    /**
     * This field stays null until onPostExecute runs, and it remains null after a cancellation
     * because onPostExecute is then never called.
     */
    private Map<String, Store> stores;
    
    public FetchCategoryStoreListTask(String type, String category_id, String app_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
    	this.type = type;
        this.url = String.format(CATEGORY_STORE_LIST_URL_FORMAT_V2, type, category_id, app_version);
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
	protected Map<String, Store> doInBackground(Void... params) {
		
		Map<String, Store> stores = new HashMap<String, Store>();
		
		JSONArray _jsonArray = null;
		int categoriesCount = 0;
		JSONObject _jsonStore = null;
		
		MyLog.i("Fetching stores for type: "+this.type);
		MyLog.i("Fetching "+this.url);
		
		JSONObjectFetcher f = new JSONObjectFetcher(url);
		f.fetch();
		
		this.status = f.getStatus();
		JSONObject storesByCategories = f.getObject();

		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }

		JSONArray keys = storesByCategories.names();
		// names() yields null for an empty object, so counter becomes 0 and the result is an empty
		// map rather than a failure.
		int counter = (keys == null) ? 0 : keys.length();
		ArrayList<String> actualKeys = new ArrayList<String>();
		
		for (int j = 0; j < counter; j++) {
			try {
				String key = keys.getString(j);
				actualKeys.add(key);
			} catch (JSONException e) {
				MyLog.e("Error parsing JSON for key #"+j);
			}
		}
		
		// Keys are processed in sorted order into one HashMap, so a merchant id listed under two
		// keys keeps the Store from the later key. For example, a store under both "A" and "B"
		// keeps B's copy.
		Collections.sort(actualKeys);
		
		counter = actualKeys.size();
		
		for (int i = 0; i < counter; i++) {
			
			MyLog.v("Parsing Sentinel "+i);
			String key = actualKeys.get(i);

			try {
				_jsonArray = storesByCategories.getJSONArray(key);
			} catch (JSONException e) {
				this.status = -2;
				String message = String.format("Could not parse JSON array \"%1$s\".", key);
				MyLog.e(message);
				MyLog.e(e.getMessage());
			}

			// A key whose value is not an array set status to -2 above, so the whole task is
			// cancelled here instead of just skipping that key.
			if (this.status != 1) { this.cancel(true); }
			if (this.isCancelled()) { return null; }
			
			categoriesCount = _jsonArray.length();
			
			// The sentinel shares the map with real stores, keyed by its own merchant id, so a
			// real store with the same id would replace it.
			Store sentinel = Factory.buildSentinelStore(key);
			MyLog.v("It is "+sentinel.toString());
			stores.put(sentinel.getMerchantId(), sentinel);
			
			for (int j = 0; j < categoriesCount; j++) {
				MyLog.v("Parsing "+j);
				_jsonStore = null;
				Store s = null;
				Integer num_offers = null;
				String name = null;
				String merchant_id = null;
				try {
					_jsonStore = _jsonArray.getJSONObject(j);
				} catch (JSONException e) {
					this.status = -2;
					String message = String.format("Could not parse JSON for store at index %1$d.", j);
					MyLog.w(message);
					MyLog.w(e.getMessage());
				}
				// a broken store entry is skipped and the task keeps working
				if (this.status == -2) { this.status = 1; continue; }
				try {
					name = _jsonStore.getString("name");
					merchant_id = _jsonStore.getString("merchant_id");
					num_offers = _jsonStore.getInt("num_offers");
				} catch (JSONException e) {
					this.status = -2;
					String message = String.format("Could not parse JSON for store at index %1$d.", j);
					MyLog.w(message);
					MyLog.w(e.getMessage());
				}
				// Resetting status to 1 keeps the per-key check from cancelling the task on the
				// next key. A store missing name or merchant_id, or lacking an integer num_offers,
				// is dropped whole even if earlier fields were read.
				if (this.status == -2) { this.status = 1; continue; }
				
				s = new Store(name, merchant_id, num_offers);
				stores.put(s.getMerchantId(), s);
				MyLog.v(String.format("Added %1$s", s));
			}
			
		}
		
		// A cancel requested from outside while parsing is honoured here by returning null instead
		// of the partly built map.
		if (this.isCancelled()) { return null; }
		
		MyLog.d("Added "+stores.size()+" stores");
		return stores;
	}
	
	@Override
	protected void onCancelled() {

		if ((this.handler != null) && (this.cancel != null)) {
			this.handler.post(this.cancel);
		}
	}

    @Override
    protected void onPostExecute(Map<String, Store> result) {
		this.stores = result;
    	if ((this.handler != null) && (this.finish != null)) {
    		this.handler.post(this.finish);
    	}
    }

	public Map<String, Store> getStores() {
		return this.stores;
	}
	
	public int status() {
		return this.status;
	}
}
