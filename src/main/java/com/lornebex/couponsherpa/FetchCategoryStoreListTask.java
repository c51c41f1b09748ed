/*
 * Downloads the stores of one category and flattens them into a map keyed by merchant id. The
 * response is a JSON object whose keys name groups, each holding an array of stores. Group keys
 * are sorted, and for each group a sentinel store built from the key is added before that group's
 * stores. Like the other fetch tasks, it reports through runnables posted to the caller's Handler.
 * After finish or cancel, the caller reads getStores and status.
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

public class FetchCategoryStoreListTask extends AsyncTask<Void,Void,Map<String,Store>> {
	private Map<String,Store> stores;
	private final static String CATEGORY_STORE_LIST_URL_FORMAT_V2 = "http://api.deals.example/m/android.php?r=category_store_list&type=%s&category_id=%s&version=%s";
	private String type;
	private String url;
	
	private Handler handler;
	private Runnable prefetch;
	private Runnable cancel;
	private Runnable finish;
	/**
	 * 0 before start and 1 while running. After that it holds the fetcher's status, or -2 when a
	 * group key's value is not a JSON array.
	 */
	private int status;

	public FetchCategoryStoreListTask(String type, String category_id, String app_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		this.type = type;
		this.url = String.format(CATEGORY_STORE_LIST_URL_FORMAT_V2, type, category_id, app_version);
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;
		status = 0;
	}
	
	@Override
	protected void onPreExecute() {
		status = 1;
		if ((handler != null)&&(prefetch != null)) {
			handler.post(prefetch);
		}
	}
	
	@Override
	protected Map<String,Store> doInBackground(Void... voids) {
		Map<String,Store> storeMap = new HashMap<String,Store>();
		JSONObject store_data;
        
        MyLog.i("Fetching stores for type: " + type);
		MyLog.i("Fetching " + url);
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		status = fetcher.getStatus();
		store_data = fetcher.getObject();
		if (status != 1) cancel(true);
		if (!isCancelled()) {
			int nKeys;
			nKeys = 0;
			JSONArray array = store_data.names();
			// An object with no keys gives a null names array, so nKeys stays 0 and an empty map
			// is returned.
			if (array != null) nKeys = array.length();
			
			ArrayList<String> keys = new ArrayList<String>();
			for (int k = 0; k < nKeys; k++) {
				try {
					String key = array.getString(k);
					keys.add(key);
				} catch (JSONException e) {
					MyLog.e("Error parsing JSON for key #" + k);
				}
			}

			// Sorting fixes the order in which groups are processed; for example, keys B and A are
			// handled as A then B.
			Collections.sort(keys);
			
			nKeys = keys.size();
			for (int k = 0; k < nKeys; k++) {
				MyLog.v("Parsing Sentinel " + k);
				String key = keys.get(k);
				
				JSONArray storeArray = null;
				try {
					storeArray = (JSONArray) store_data.getJSONArray(key);
				} catch (JSONException e) {
					status = -2;
					String message = String.format("Could not parse JSON array \"%1$s\".", key);
					MyLog.e(message);
					MyLog.e(e.getMessage());
				}
				// A group whose value is not an array aborts the whole task with a null result,
				// unlike a single bad store.
				if (status != 1) cancel(true);
				if (isCancelled()) {
					return null;
				}

				int nStores = storeArray.length();

				//Add a store for the sentinel.
				Store sentinel = Factory.buildSentinelStore(key);
				MyLog.v("It is " + sentinel.toString());
				// The sentinel goes into the map under its own merchant id like any store, so a
				// later entry with the same id replaces it.
				storeMap.put(sentinel.getMerchantId(), sentinel);
				
				for (int s = 0; s < nStores; s++) {
					MyLog.v("Parsing " + s);
					JSONObject store_ = null;
					String name = null;
					String merchant_id = null;
					Integer num_offers = null;
					try {
						store_ = storeArray.getJSONObject(s);
					} catch (JSONException e) {
						status = -2;
						String message = String.format("Could not parse JSON for store at index %1$d.", s);
						MyLog.w(message);
						MyLog.w(e.getMessage());
					}
					// A failure on one store sets -2 only to skip that store. Status is then reset
					// to 1 so the check on the next group key does not cancel the task.
					if (status == -2) {
						status = 1;
					} else {
						try {
							name = store_.getString("name");
							merchant_id = store_.getString("merchant_id");
							// getInt throws when num_offers is missing or not numeric, and that
							// also skips the store.
							num_offers = store_.getInt("num_offers");
						} catch (JSONException e) {
							status = -2;
							String message = String.format("Could not parse JSON for store at index %1$d.", s);
							MyLog.w(message);
							MyLog.w(e.getMessage());
						}
						if (status == -2) {
							status = 1;
						} else {
							Store store = new Store(name, merchant_id, num_offers);
							storeMap.put(store.getMerchantId(), store);
							MyLog.v(String.format("Added %1$s", store));
						}
					}
				}
			}
			// Catches a cancel requested from outside during parsing; returning null here lets
			// onCancelled run.
			if (isCancelled()) {
				return null;
			}
			MyLog.d("Added " + storeMap.size() + " stores");
		
			return storeMap;
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		if ((handler != null)&&(cancel != null)) {
			handler.post(cancel);
		}
	}
	
	@Override
	protected void onPostExecute(Map<String,Store> stores) {
		this.stores = stores;
		if ((handler != null)&&(finish != null)) {
			handler.post(finish);
		}
	}
	
	public Map<String,Store> getStores() {
		return stores;
	}

	public int status() {
		return status;
	}
}
