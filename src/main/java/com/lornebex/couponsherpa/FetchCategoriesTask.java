/*
 * Downloads the category list for a given type and app version as an AsyncTask, and turns each
 * JSON entry into a Category. The caller supplies a Handler and three optional runnables. prefetch
 * is posted before the work starts. cancel is posted when the task ends cancelled. finish is
 * posted after the result is stored, and the caller then reads it through getCategories and
 * status.
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCategoriesTask extends AsyncTask<Void,Void,List<Category>> {
	private final static String CATEGORY_LIST_URL_FORMAT_V2 = "http://api.deals.example/m/android.php?r=category_list&type=%s&version=%s";
	private final String url;
	
	private List<Category> categories = null;

	private Handler handler;
	private Runnable prefetch;
	private Runnable cancel;
	private Runnable finish;
	/**
	 * 0 before execution and 1 once started. After the download it holds the fetcher's status, or
	 * -2 when the response has no parseable categories array.
	 */
	private int status;

	public FetchCategoriesTask(String type, String app_major_version, Handler handler, Runnable prefetch, Runnable cancel, Runnable finish) {
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
		this.finish = finish;
		// Type and version fill the two %s slots, in that order.
		url = String.format(CATEGORY_LIST_URL_FORMAT_V2, type, app_major_version);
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
	protected List<Category> doInBackground(Void... voids) {
		List<Category> categoryList = new ArrayList<Category>();
		JSONObject jsonObject = null;
		JSONArray categoryArray = null;

		MyLog.i("Fetching offers from " + url);
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		status = fetcher.getStatus();
		jsonObject = fetcher.getObject();
		// Any fetcher status other than 1 cancels the task, so the caller's cancel runnable runs
		// instead of finish and the returned list is null.
		if (status != 1) cancel(true);
		if (isCancelled()) {
			categoryList = null;
		} else {
				try {
					categoryArray = jsonObject.getJSONArray("categories");
				} catch (JSONException e) {
					status = -2;
					MyLog.e("Error! Could not parse the JSON categories list.");
					MyLog.e(e.getMessage());
				}
				if (status != 1) cancel(true);
				if (isCancelled()) {
					categoryList = null;
				} else {
					int count = categoryArray.length();
					// Entries that fail to parse or convert are logged and skipped, so the list
					// can be shorter than the array. For example, three entries with the second
					// one malformed give a two-element list.
					for (int c = 0; c < count; c++) {
						Category category = null;
						try {
							JSONObject jsonCategory = categoryArray.getJSONObject(c);

							category = Factory.buildCategory(jsonCategory);
						} catch (JSONException e) {
							MyLog.e("Could not parse category JSON");
							MyLog.e(e.getMessage());
						} catch (IllegalArgumentException e) {
							MyLog.e("Could not convert Category at " + c);
							MyLog.e(e.getMessage());
						}
						if (category != null) {
							categoryList.add(category);
							MyLog.v("Added category: " + category.getCategory_id());
						}
					} // end for loop
				}
		} // end if isCancelled() at beginning
		return categoryList;
	}

	@Override
	public void onCancelled() {
		if ((handler != null)&&(cancel != null)) {
			handler.post(cancel);
		}
	}
	
	@Override
	public void onPostExecute(List<Category> categories) {
		// Stored before finish is posted, so getCategories already returns this list when the
		// runnable runs.
		this.categories = categories;
		if ((handler != null)&&(finish != null)) {
			handler.post(finish);
		}
	}
	
	public List<Category> getCategories() {
		return categories;
	}

	public int status() {
		return status;
	}
}
