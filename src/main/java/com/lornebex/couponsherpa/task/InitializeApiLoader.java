/*
 * Announces the device to the offers server on a loader's background thread and learns which type
 * names to use for online and mobile offers. The constructor fixes the URL from the identifier and
 * app version. loadInBackground posts that URL through JSONObjectFetcher, adding the push token
 * when one was given, and reads two string keys from the reply. If no object was parsed or either
 * key can't be read, it falls back to a Type built from "online" and "mobile", so a Type is
 * returned on every path.
 */
package com.lornebex.couponsherpa.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Type;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InitializeApiLoader extends AsyncTaskLoader<Type> {

	/**
	 * String for formatting the initialize API call to the web server.  Expects
	 * two arguments: 
	 * 1. The device identifier
	 * 2. The version of the calling application
	 */
	public final static String INITIALIZE_URL_FORMAT = "http://www.offers-api.example/m/android.php?r=initialize&identifier=%1$s&version=%2$s";
	
	/**
	 * The URL to pull data from.
	 */
	private String url;

	/**
	 * Sent as the push_token form field; when null, the field is left out of the request body.
	 */
	private String gcm_registration_id;
	
	
	public InitializeApiLoader(Context context, String identifier, String app_version, String gcm_registration_id) {
		super(context);
		// For example, identifier "abc" and version "2.1" yield a URL ending in
		// identifier=abc&version=2.1; String.format inserts both values as given, without URL
		// encoding.
		this.url = String.format(INITIALIZE_URL_FORMAT, identifier, app_version);

		this.gcm_registration_id = gcm_registration_id;
	}

	@Override
	public Type loadInBackground() {
		
		String mobile_type = null;
		String online_type = null;
		
		MyLog.i("Initializing API.");
		
		//Initialize the task fetcher
		JSONObjectFetcher fetcher = new JSONObjectFetcher(url);

		if (gcm_registration_id != null) {
			NameValuePair nameValuePair = new BasicNameValuePair("push_token", gcm_registration_id);
			fetcher.addNameValuePair(nameValuePair);
		}

		//Actually do the fetch
		fetcher.fetch();
		
		JSONObject jsonObject = fetcher.getObject();
		
		// The fetcher leaves its object null when the network, read or parse step failed, so this
		// one check covers all three failures.
		if (jsonObject == null) {
			
			MyLog.w("Could not initialize the API with the offers server.");
			
			Type type = new Type("online", "mobile");
			return type;
		}
		
		//Attempt to get mobile_type
		try {
			mobile_type = jsonObject.getString("mobile_type");
		} catch (JSONException e) {
			MyLog.e(e.getMessage());
		}
		
		// mobile_type stays null only when getString threw, which happens when the key is missing
		// from the reply.
		if (mobile_type == null) {
			String message = String.format("Could not parse %1$s from the server response.", "mobile_type");
			MyLog.e(message);
			
			Type type = new Type("online", "mobile");
			return type;
		}
		
		//Attempt to get online_type now
		try {
			online_type = jsonObject.getString("online_type");
		} catch (JSONException e) {
			MyLog.e(e.getMessage());
		}
		
		if (online_type == null) {
			String message = String.format("Could not parse %1$s from the server response.", "online_type");
			MyLog.e(message);
			
			Type type = new Type("online", "mobile");
			return type;
		}
		
		MyLog.i("Looks good.");
		
		// Type takes the online value first and the mobile value second, the same order as the
		// fallback ("online", "mobile") above.
		Type type = new Type(online_type, mobile_type);
		return type;
	}
	
}
