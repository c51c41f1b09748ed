/*
 * Downloads one image URL on a worker thread and decodes it into a Drawable, handing the result to
 * a Handler as a message. onPreExecute posts prefetch, and doInBackground performs the HTTP GET
 * and the decoding. The outcome then goes either to onCancelled, which posts cancel, or to
 * onPostExecute, which sends message what 1 whose object pairs the requested URL with the
 * Drawable.
 */
package com.lornebex.couponsherpa.task;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.app.SimpleImmutableEntry;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchDrawableTask extends AsyncTask<String, Void, Drawable> {

	/**
	 * This field is set from the first execute argument in doInBackground and read in
	 * onPostExecute, so the message receiver can tell which image arrived.
	 */
	private String url;
	
	// Instance variables
	Handler handler;
	Runnable prefetch;
	Runnable cancel;
	
	@SuppressWarnings("unused")
	private FetchDrawableTask() { }
	
	public FetchDrawableTask(Handler handler, Runnable prefetch, Runnable cancel) {
		
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
	}
	
	@Override
	protected void onPreExecute() {
		
		if ((this.handler != null) && (this.prefetch != null)) {
			this.handler.post(this.prefetch);
		}
	}
	
	
	@Override
	protected Drawable doInBackground(String... urls) {
		
		Drawable result = null;
		
		InputStream is = null;
		DefaultHttpClient httpClient;
		HttpGet httpGet;
		HttpResponse httpResponse = null;
		
		// Calling execute() with no URL cancels the task and returns null without creating a
		// client.
		if (urls.length == 0) {
			MyLog.d("No URL provided. Cancelling.");
			this.cancel(true);
		} else {
			this.url = urls[0];
		
			MyLog.v(String.format("Fetching image: %1$s", this.url));
			
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet(this.url);
			
			try {
				httpResponse = httpClient.execute(httpGet);
				is = httpResponse.getEntity().getContent();
			} catch (ClientProtocolException e) {
				MyLog.e(e.getMessage());
			} catch (IOException e) {
				MyLog.e(e.getMessage());
			} catch (IllegalStateException e) {
				MyLog.e(e.getMessage());
			}
			
			// A failed request or a missing body leaves one of these values null. Cancelling then
			// skips decoding and routes completion to onCancelled.
			if ((httpResponse == null) || (is == null))  {
				this.cancel(true);
			}
			
			if (!this.isCancelled()) {
				result = Drawable.createFromStream(is, "n/a");
			}
			
			// The stream is closed and the client's connection manager is shut down whenever a
			// client was created, including after a cancellation.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					MyLog.e(e.getMessage());
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	@Override
	protected void onCancelled() {
		if ((this.handler != null) && (this.cancel != null)) {
			this.handler.post(this.cancel);
		}
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		
		// result can still be null here if Drawable.createFromStream could not decode the data, so
		// receivers of message 1 must handle a null Drawable.
		if (this.handler != null) {
			SimpleImmutableEntry<String, Drawable> entry = new SimpleImmutableEntry<String, Drawable>(this.url, result);
			
			Message msg = this.handler.obtainMessage(1, entry);
			this.handler.sendMessage(msg);
		}
	}
}
