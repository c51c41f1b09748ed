/*
 * Sends one HTTP POST to a URL and parses the whole response body as a JSON object. Callers
 * construct it with the URL, add form fields with addNameValuePair, call fetch, then read
 * getObject and getStatus. Status starts at TaskStatus.NULL and becomes OK when fetch begins. It
 * drops to ERROR_NETWORK if the request throws, or to ERROR_JSON if reading or parsing fails,
 * leaving getObject null. Fields accumulate in one list, so every pair added before a fetch is
 * sent with it.
 */
package com.lornebex.couponsherpa.task;

import com.lornebex.couponsherpa.app.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectFetcher {

	private final String CHARSET = "iso-8859-1";
	
	private String url;
	private InputStream input;
	private String dataString;
	private List<NameValuePair> nameValuePairs;
	private JSONObject object;
	private int status;

	
	public JSONObjectFetcher(String url) {
		this.url = url;
		
		this.input = null;
		this.dataString = null;
		this.nameValuePairs = null;
		this.object = null;
		
		this.status = TaskStatus.NULL;

		// The list is created here so addNameValuePair works right after construction; with no
		// pairs added, the POST carries an empty form body.
		this.nameValuePairs = new ArrayList<NameValuePair>();
	}
	
	//Accessors
	public void addNameValuePair(NameValuePair pair) {
		this.nameValuePairs.add(pair);
	}
	
	public JSONObject getObject() {
		return this.object;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	//Methods
	public void fetch() {
		
		this.status = TaskStatus.OK;

		MyLog.v(String.format("Fetching %1$s", this.url));
		
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpPost request = new HttpPost(this.url);

			// The pairs are sent as an application/x-www-form-urlencoded body. An encoding failure
			// here is an IOException and so is recorded as ERROR_NETWORK.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = client.execute(request);
			
			HttpEntity entity = response.getEntity();
			this.input = entity.getContent();

		} catch (IOException e) {
			this.status = TaskStatus.ERROR_NETWORK;
			String errorMessage = String.format("Error getting response from %1$s.", this.url);
			MyLog.e(errorMessage);
			MyLog.e(e.getMessage());
		}
		
		if (status == TaskStatus.OK) {
			//Read the response into a string
			StringBuilder builder = new StringBuilder();
			try {
				// The body is decoded as ISO-8859-1 whatever the response declares, read with an
				// 8-character buffer.
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.input, CHARSET), 8);
				
				String line;
				
				line = reader.readLine();
				// Each line gets "\n" appended, so the built string always ends with a newline
				// that the parser ignores.
				builder.append(line + "\n");
				
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				this.input.close();
				
				this.dataString = builder.toString();
				
			} catch (IOException e) {
				this.status = TaskStatus.ERROR_JSON;
				MyLog.e("Error converting data into string.");
				MyLog.e(e.getMessage());
			} finally {
				// The stream is closed even if reading failed; an exception from this close is
				// silently dropped.
				try {
					this.input.close();
				} catch (IOException e) {
				}
			}
			
			if (status == TaskStatus.OK) {
				try {
					// A body that is valid JSON but not an object, such as an array, still fails
					// here, giving ERROR_JSON and a null object.
					this.object = new JSONObject(this.dataString);
				} catch (JSONException e) {
					this.object = null;
					this.status = TaskStatus.ERROR_JSON;
					MyLog.e("Error converting string to JSONObject.");
					MyLog.e(e.getMessage());
				}
			}
		}
		// The connection manager is shut down whichever way the earlier steps ended.
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
	
}
