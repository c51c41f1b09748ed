/*
 * Posts a newsletter signup form on a background thread. The constructor stores an address and
 * three subscription flags, and doInBackground turns them into URL-encoded form fields and sends a
 * single POST, ignoring the response.
 */
package com.lornebex.couponsherpa;

import android.os.AsyncTask;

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
	/**
	 * Each true flag adds one more nlbox[] entry to the form.
	 */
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
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("f", "1267"));
        nameValuePairs.add(new BasicNameValuePair("s", ""));
        nameValuePairs.add(new BasicNameValuePair("c", "0"));
        nameValuePairs.add(new BasicNameValuePair("m", "0"));
        nameValuePairs.add(new BasicNameValuePair("act", "sub"));
        // The address is added as given; UrlEncodedFormEntity percent-encodes it when the body is
        // built.
        nameValuePairs.add(new BasicNameValuePair("email", address));
        // One newsletter box per selected subscription
        if (codes) {
            // The key repeats for each selected box, so with all three flags true the body carries
            // nlbox[] three times, in the order 4, 12, 15.
            nameValuePairs.add(new BasicNameValuePair("nlbox[]", "4"));
        }
        if (cards) {
            nameValuePairs.add(new BasicNameValuePair("nlbox[]", "12"));
        }
        if (samples) {
            nameValuePairs.add(new BasicNameValuePair("nlbox[]", "15"));
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://www.signup.example/e/proc.php");

        // Every failure is only logged, and the task returns null either way, so a caller cannot
        // tell whether the signup went through.
        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            httpclient.execute(httppost);

        } catch (UnsupportedEncodingException e) {
			MyLog.e(e.getMessage());
        } catch (ClientProtocolException e) {
			MyLog.e(e.getMessage());
        } catch (IOException e) {
			MyLog.e(e.getMessage());
        } finally {
            // Placed in finally so the client's connections are released whether the request
            // succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
		// The Void result type allows only null.
		return null;
	}
}
