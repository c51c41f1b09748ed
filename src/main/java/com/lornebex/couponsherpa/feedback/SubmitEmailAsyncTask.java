/*
 * Sends a newsletter subscription as a URL-encoded form POST on a background thread, with the
 * address and list choices captured in the constructor. doInBackground builds the fixed form
 * fields, adds one repeated nlbox[] field per chosen list, and posts it; the response is ignored
 * and the task returns nothing. Encoding and network failures are only logged, so callers get no
 * signal of success or failure.
 */
package com.lornebex.couponsherpa.feedback;

import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubmitEmailAsyncTask extends AsyncTask<Void, Void, Void> {

	private String address;
	private boolean codes;
	private boolean cards;
	private boolean samples;

	public SubmitEmailAsyncTask(String address, boolean codes, boolean cards, boolean samples) {
		this.address = address;
		this.codes = codes;
		this.cards = cards;
		this.samples = samples;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Build the newsletter subscription form
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("f", "1267"));
		nameValuePairs.add(new BasicNameValuePair("s", ""));
		nameValuePairs.add(new BasicNameValuePair("c", "0"));
		nameValuePairs.add(new BasicNameValuePair("m", "0"));
		nameValuePairs.add(new BasicNameValuePair("act", "sub"));
		nameValuePairs.add(new BasicNameValuePair("email", address));

		// Add a newsletter box for each requested list
		if (codes)
			nameValuePairs.add(new BasicNameValuePair("nlbox[]", "4"));
		// The same field name can appear up to three times; with codes and samples checked, the
		// form carries nlbox[]=4 and then nlbox[]=8.
		if (cards)
			nameValuePairs.add(new BasicNameValuePair("nlbox[]", "12"));
		if (samples)
			nameValuePairs.add(new BasicNameValuePair("nlbox[]", "8"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://www.newsletter.example/e/proc.php");
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
		} catch (UnsupportedEncodingException e) {
			MyLog.e(e.getMessage());
		} catch (ClientProtocolException e) {
			MyLog.e(e.getMessage());
		} catch (IOException e) {
			MyLog.e(e.getMessage());
		} finally {
			// Shutting down the connection manager here releases the client's connections whether
			// the post succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

}
