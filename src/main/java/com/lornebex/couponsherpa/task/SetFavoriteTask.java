/*
 * Subscribes the device to a merchant's favorites, or unsubscribes it, by sending a GET through
 * JSONArrayFetcher on a background thread. There is no listener, so callers poll status() after
 * the task finishes. The status reads NULL before execution and OK once started, then the
 * fetcher's result.
 */
package com.lornebex.couponsherpa.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;

public class SetFavoriteTask extends AsyncTask<Void, Void, Void> {

	private String url;
	private Uri.Builder builder;
	private int status;
	
	public enum Action {
		subscribe,
		unsubscribe
	}
	
	/**
	 * Being private, this constructor means every instance comes from the public one, so the
	 * builder is always set before execution.
	 */
	private SetFavoriteTask() {
		//Disable this default constructor
	}
	
	public SetFavoriteTask(String merchant_id, Action action, String identifier, String version) {
		
		//Initialize the builder object
		this.builder = new Uri.Builder();
		builder.scheme("http").authority("www.offers-api.example").appendPath("m").appendPath("android.php");

		//Append query parameters
		this.builder.appendQueryParameter("r", "set_favorite");
		// The enum name, subscribe or unsubscribe, is sent as the action value.
		this.builder.appendQueryParameter("action", action.toString());
		this.builder.appendQueryParameter("merchant_id", merchant_id);
		this.builder.appendQueryParameter("identifier", identifier);
		this.builder.appendQueryParameter("version", version);
		
		this.status = TaskStatus.NULL;
	}
	
	@Override
	protected void onPreExecute() {

		this.status = TaskStatus.OK;
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Unlike the other send tasks, the URL is taken from the builder here on the background
		// thread rather than in onPreExecute.
		this.url = this.builder.toString();
		
		MyLog.i("Setting favorite...");
		MyLog.i(this.url);

		JSONArrayFetcher fetcher = new JSONArrayFetcher(this.url);

		//Do the fetch
		fetcher.fetch();
		
		// Only the status is kept; the parsed array from the reply is discarded.
		this.status = fetcher.getStatus();

		return null;
	}
	
	public int status() {
		return this.status;
	}
	
}
