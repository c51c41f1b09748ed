/*
 * Fetches the store list for a type and identifier, sends the user's favorite merchant
 * identifiers, and parses a reply whose top-level keys name groups of stores. The builder is
 * created in onPreExecute, but the URL is put together in doInBackground along with the favorites
 * string. Each group adds a sentinel store and then its stores, all keyed by merchant id in one
 * map that getStores and getStoreMap return. Any parsing exception, or a fetch status other than
 * 1, cancels the task and sends the listener to didCancel.
 */
package com.lornebex.couponsherpa.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchStoresTask extends AsyncTask<Void, Void, Map<String, Store>> {

	
	public interface FetchStoresListener {
		public void willFetch(FetchStoresTask task); // execute on the main thread
		public void didFinish(FetchStoresTask task); // execute on the main thread
		public void didCancel(FetchStoresTask task); // execute on the main thread
		public void didFetchStore(FetchStoresTask task, LocalStore store); // execute on the main thread
	}
	
	
	private String url;
	
	private String version;
	
	private String type;
	
	private String identifier;
	
	/**
	 * The set's iteration order decides the order of favorites in the request.
	 */
	private Set<String> favorites;
	
	private Map<String, Store> storeMap;
	
	private FetchStoresListener listener;
	
	private Uri.Builder builder;
	
	private int status;
	
	
	/**
	 * favorites must not be null, because doInBackground copies it into a list. The listener is
	 * fixed here and has no setter.
	 */
	public FetchStoresTask(String type, String version, String identifier, Set<String> favorites, FetchStoresListener listener) {
		this.type = type;
		this.version = version;
		this.identifier = identifier;
		this.favorites = favorites;
		this.listener = listener;
		this.status = 0;
	}
	
	
	@Override
	protected void onPreExecute() {
		this.builder = new Uri.Builder();
		this.status = 1;
		
		if(listener != null) {
			listener.willFetch(this); // main thread
		}
	}
	

	@Override
	protected Map<String, Store> doInBackground(Void... params) {
		storeMap = new HashMap<String, Store>();
		
		// Construct URI.
		builder.scheme("http").authority("www.couponsherpa.com")
			.appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter("r", "store_list");
		builder.appendQueryParameter("type", type);
		builder.appendQueryParameter("version", version);
		builder.appendQueryParameter("identifier", identifier);
		
		// Each favorite is encoded with Uri.encode and joined with commas, then
		// appendQueryParameter encodes the joined string again as a whole. For favorites "12" and
		// "34" the value before that second encoding is "12,34"; an empty set sends an empty
		// favorites parameter.
		List<String> favoritesList = new ArrayList<String>(favorites);
		StringBuilder favoritesBuilder = new StringBuilder();
		int count = favoritesList.size();

		// Comma-separated list of encoded favorites.
		for(int i = 0; i < count; ++i) {
			String favorite = Uri.encode(favoritesList.get(i));
			favoritesBuilder.append(favorite);
			
			if(i < count - 1) {
				favoritesBuilder.append(",");
			}
		}
		
		String favoritesString = favoritesBuilder.toString();
		builder.appendQueryParameter("favorites", favoritesString);
		url = builder.toString();
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		
		this.status = fetcher.getStatus();
		JSONObject storeData = fetcher.getObject();
		
		if(this.status != 1) {
			cancel(true);
		}
		
		if(isCancelled()) {
			return null;
		}
		
        JSONArray array = storeData.names();
        // names() returns null for an object with no keys, which gives zero groups.
        int nKeys = array == null ? 0 : array.length();
        ArrayList<String> keys = new ArrayList<String>();
        
        for(int i = 0; i < nKeys; ++i) {
			try {
				String key = array.getString(i);
				keys.add(key);
			} catch (JSONException e) {
				MyLog.e(String.format("Error parsing JSON for key #%1$s", i));
			}
        }
        
        // Sorting the group names fixes the order they are processed in. When two groups share a
        // merchant id, the group that sorts later overwrites the earlier entry; the HashMap itself
        // keeps no order.
        Collections.sort(keys);
        nKeys = keys.size();
        
        for(int i = 0; i < nKeys; ++i) {
            try {
				String key = keys.get(i);
				JSONArray storeArray = storeData.getJSONArray(key);
				int nStores = storeArray.length();
				// The sentinel built from the group name goes in first, keyed by its own merchant
				// id, ahead of the group's stores.
				Store store = Factory.buildSentinelStore(key);
	            storeMap.put(store.getMerchantId(), store);
				for(int j = 0; j < nStores; ++j) {
					JSONObject store_ = storeArray.getJSONObject(j);
					
					try {
						store = Factory.buildStore(store_);
					} catch (IllegalArgumentException e) {
						MyLog.e(String.format("Could not create a store! \"%1$s\"", store_.toString()));
					}
					
					if(store != null) {
						storeMap.put(store.getMerchantId(), store);
					}
				}
			} catch (Exception e) {
				// Any exception in a group, such as a value that is not an array or an element
				// that is not an object, cancels the whole task and stops work on the remaining
				// groups.
				MyLog.e(String.format("Error fetching stores: %1$s", e.getMessage()));
				cancel(true);
				break;
			}
        }
        
        if(isCancelled()) {
        	return null;
        }

        return storeMap;
	}
	
	
	@Override
	protected void onCancelled() {
		if(listener != null) {
			listener.didCancel(this); // main thread
		}
	}

	
	@Override
	protected void onPostExecute(Map<String, Store> stores) {
		if(listener != null) {
			listener.didFinish(this); // main thread
		}
	}
	

	/**
	 * Returns the same map as getStoreMap; it is null until doInBackground runs.
	 */
	public Map<String, Store> getStores() {
		return storeMap;
	}
	

	public Map<String, Store> getStoreMap() {
		return storeMap;
	}
	
	
	public int status() {
		return status;
	}
}
