/*
 * Downloads one image over HTTP in the background and turns it into a Drawable. The result reaches
 * the caller's Handler as a message whose what is 1, carrying an entry that pairs the URL with the
 * drawable. This lets one handler serve many downloads and tell them apart. The prefetch runnable
 * is posted before the download starts, and the cancel runnable when the task ends cancelled.
 */
package com.lornebex.couponsherpa;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchDrawableTask extends AsyncTask<String,Void,Drawable> {
	private String url;
	
	Handler handler;
	Runnable prefetch;
	Runnable cancel;	
	
	/**
	 * Private, so every task must be built with a handler and callbacks.
	 */
	private FetchDrawableTask() {};
	public FetchDrawableTask(Handler handler, Runnable prefetch, Runnable cancel) {
		this.handler = handler;
		this.prefetch = prefetch;
		this.cancel = cancel;
	}
	
	@Override
	protected void onPreExecute() {
		if ((handler != null)&&(prefetch != null)) {
			handler.post(prefetch);
		}
	}
	
	@Override
	protected Drawable doInBackground(String... urls) {
		Drawable drawable = null;
		InputStream drawableStream = null;
		HttpResponse response = null;
		
		// Calling execute with no URL cancels at once, so only the cancel runnable reaches the
		// handler.
		if(urls.length==0) {
			MyLog.d("No URL provided. Cancelling.");
			cancel(true);
		}
		else {
			url = urls[0];

			MyLog.d("Fetching image: " + url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			try {
				response = httpClient.execute(request);
				drawableStream = response.getEntity().getContent();
			} catch (ClientProtocolException e) {
				MyLog.e(e.getMessage());
			} catch (IOException e) {
				MyLog.e(e.getMessage());
			} catch (IllegalStateException e) {
				MyLog.e(e.getMessage());
			}
			// A failed request or a missing body cancels the task, and createFromStream is
			// skipped.
			if ((response == null)||(drawableStream == null)) {
				cancel(true);
			}
			if (!isCancelled()) {
				drawable = Drawable.createFromStream(drawableStream, "n/a");
			}
			if (drawableStream != null) {
				try {
					drawableStream.close();
				} catch (IOException e) {
					MyLog.e(e.getMessage());
				}
			}
			// Shuts down this task's client connections whether or not the image was read.
			httpClient.getConnectionManager().shutdown();
		}
		return drawable;
	}

	@Override
	protected void onCancelled() {
		if ((handler != null)&&(cancel != null)) {
			handler.post(cancel);
		}
	}
	
	@Override
	protected void onPostExecute(Drawable drawable) {
		SimpleImmutableEntry<String,Drawable> entry;
		if (handler != null) {
			// The drawable may be null if decoding failed; the entry still carries the URL.
			entry = new SimpleImmutableEntry<String,Drawable>(url,drawable);
			Message message = handler.obtainMessage(1,entry);
			handler.sendMessage(message);
		}
	}
}
