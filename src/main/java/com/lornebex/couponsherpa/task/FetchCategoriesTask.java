/*
 * Downloads a category list on a background thread and turns each entry of its "categories" JSON
 * array into a Category, reporting progress by posting the caller's Runnables to a Handler. The
 * constructor builds the request URL, and onPreExecute posts prefetch. doInBackground fetches and
 * parses, and then either onCancelled posts cancel or onPostExecute stores the list and posts
 * finish. Callers read getCategories() and status() from inside those Runnables. status starts at
 * 0, becomes 1 when the task starts, then takes the fetcher's status, and is -2 when the
 * categories array cannot be read.
 */
package com.lornebex.couponsherpa.task;

import android.os.AsyncTask;
import android.os.Handler;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.Factory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCategoriesTask extends AsyncTask<Void, Void, List<Category>> {
        
    private final String url;
    private final String CATEGORY_LIST_URL_FORMAT_V2 = 
			"http://www.shop-deals.example/m/android.php?r=category_list&type=%1$s&version=%2$s";
    private final String LOCAL_CATEGORY_LIST_URL_FORMAT_V2 = 
			"http://www.shop-deals.example/m/android.php?r=local_category_list&version=%1$s";

    private Handler handler;
    private Runnable prefetch;
    private Runnable cancel;
    private Runnable finish;
    private int status;
    
    private List<Category> categories = null;
    
    public FetchCategoriesTask(String type, String app_major_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
    	
    	this.handler = handler;
    	this.prefetch = prefetch;
    	this.cancel = cancel;
    	this.finish = finish;
		
		// The "local" type has its own request and omits the type parameter. Any other value fills
		// the type slot, so type "online" with version "2" produces a query ending
		// "r=category_list&type=online&version=2".
		if (type.equals("local")) {
			this.url = String.format(LOCAL_CATEGORY_LIST_URL_FORMAT_V2, app_major_version);
		} else {
			this.url = String.format(CATEGORY_LIST_URL_FORMAT_V2, type, app_major_version);
		}
		
    	this.status = 0;
    }
    
    @Override
    protected void onPreExecute() {
    	// onPreExecute runs on the UI thread before doInBackground, so status is 1 before any
    	// fetch starts; the fetcher's status below then overwrites it.
    	this.status = 1;

    	if ((this.handler != null) && (this.prefetch != null)) {
    		this.handler.post(this.prefetch);
    	}
    }
        
	@Override
	protected List<Category> doInBackground(Void... params) {

		List<Category> categories = new ArrayList<Category>();
		JSONArray jsonArray = null;
		int jsonSize = 0;
		MyLog.i("Fetching offers from "+this.url);
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(this.url);
		fetcher.fetch();
		
		this.status = fetcher.getStatus();
		JSONObject jsonObject = fetcher.getObject();
		
		// Any fetcher status other than 1 counts as failure. Cancelling makes AsyncTask call
		// onCancelled instead of onPostExecute, so the categories field stays null for the caller.
		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		try {
			jsonArray = jsonObject.getJSONArray("categories");
		} catch (JSONException e) {
			this.status = -2;
			MyLog.e("Error! Could not parse the JSON categories list.");
			MyLog.e(e.getMessage());
		}
    	
		if (this.status != 1) { this.cancel(true); }
		if (this.isCancelled()) { return null; }
		
		jsonSize = jsonArray.length();

		for (int i = 0; i < jsonSize; i++) {
			JSONObject _json = null;
			Category c = null;
			
			try {
				_json = jsonArray.getJSONObject(i);
				c = Factory.buildCategory(_json);
			} catch (JSONException e) {
				MyLog.e("Could not parse category JSON");
				MyLog.e(e.getMessage());
			} catch (IllegalArgumentException e) {
				MyLog.e("Could not convert Category at "+i);
				MyLog.e(e.getMessage());
			}
			
			// An entry that fails to parse or convert leaves c null and is only logged, so one bad
			// element drops just that category and not the whole list.
			if (c != null) {
				categories.add(c);
				MyLog.i(String.format("Added category: %1$s (%2$s)", c.getName(), c.getCategory_id()));
			}

		}

		return categories;
	}
	
	@Override
	public void onCancelled() {

		if ((this.handler != null) && (this.cancel != null)) {
			this.handler.post(this.cancel);
		}
	}

    @Override
    public void onPostExecute(List<Category> result) {
		this.categories = result;
    	if ((this.handler != null) && (this.finish != null)) {
    		this.handler.post(this.finish);
    	}
    }

	public List<Category> getCategories() {
		return this.categories;
	}

	public int status() {
		return this.status;
	}
}
