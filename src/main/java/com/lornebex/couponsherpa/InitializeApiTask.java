/*
 * Calls the initialize endpoint with an identifier and app version and reads two strings,
 * "mobile_type" and "online_type", from the JSON response into a Type. Either value missing, or no
 * response object at all, cancels the task so the caller's cancel runnable is posted instead of
 * finish. The Type is handed to onPostExecute, which only posts finish; nothing here keeps it for
 * the caller.
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeApiTask extends AsyncTask<Void, Void, Type> {

	public final static String INITIALIZE_URL_FORMAT = "http://www.deals.example/m/android.php?r=initialize&identifier=%1$s&version=%2$s";
	private String url;
	private Handler handler;
	private Runnable cancel;
	private Runnable finish;
	
	/**
	 * Private so the task cannot be created without a URL.
	 */
	private InitializeApiTask() {
		
	}
	
	public InitializeApiTask(String identifier, String app_version, Handler handler, Runnable cancel, Runnable finish) {
		this.url = String.format(INITIALIZE_URL_FORMAT, identifier, app_version);
		this.handler = handler;
		this.cancel = cancel;
		this.finish = finish;
	}

	@Override
	protected Type doInBackground(Void... params) {
		
		Type type = null;
		JSONObject jsonObject = null;
		String mobile_type = null;
		String online_type = null;
		
		MyLog.i("Fetching offers from " + url);

		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);
		fetcher.fetch();
		jsonObject = fetcher.getObject();
		
		// Only a null object is checked here, not the fetcher status; JSONObjectFetcher leaves the
		// object null on any request or parse failure.
		if (jsonObject == null) {
			MyLog.e("Could not fetch a respose from Deal Finder.");
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}

		try {
			mobile_type = jsonObject.getString("mobile_type");
		}
		catch (JSONException e) {
			MyLog.e(e.getMessage());
		}
		
		if (mobile_type == null) {
			String message = String.format("Could not parse %1$s from the server response.", "mobile_type");
			MyLog.e(message);
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}

		try {
			online_type = jsonObject.getString("online_type");
		}
		catch (JSONException e) {
			MyLog.e(e.getMessage());
		}
		
		if (online_type == null) {
			String message = String.format("Could not parse %1$s from the server response.", "online_type");
			MyLog.e(message);
			cancel(true);
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		// The constructor takes online_type first, then mobile_type, the reverse of the order they
		// were read.
		type = new Type(online_type, mobile_type);
		
		return type;
	}

	@Override
	protected void onCancelled() {
		
		if (handler != null && cancel != null) {
			handler.post(cancel);
		}
		
	}
	
	@Override 
	protected void onPostExecute(Type type) {
		
		if (handler != null && finish != null) {
			handler.post(finish);
		}
	
	}
	
}
