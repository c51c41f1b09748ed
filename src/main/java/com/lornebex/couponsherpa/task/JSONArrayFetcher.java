/*
 * Performs one HTTP GET on a URL and parses the whole response body as a JSON array. Callers
 * construct it with the URL, call fetch, then read getArray and getStatus. Status starts at
 * TaskStatus.NULL and becomes OK when fetch begins. It drops to ERROR_NETWORK if the request
 * throws, or to ERROR_JSON if reading or parsing fails, and in those cases getArray returns null.
 * Each fetch creates its own client and shuts its connection manager down at the end.
 */
package com.lornebex.couponsherpa.task;

import com.lornebex.couponsherpa.app.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayFetcher {

	/**
	 * The body is always decoded as ISO-8859-1, whatever charset the response declares, so
	 * multi-byte characters arrive as several separate characters.
	 */
	private final String CHARSET = "iso-8859-1";
	
	private String url;
	private InputStream input;
	private String dataString;
	private JSONArray array;
	private int status;

	
	public JSONArrayFetcher(String url) {
		this.url = url;
		
		this.input = null;
		this.dataString = null;
		this.array = null;
		
		this.status = TaskStatus.NULL;
	}
	
	//Methods
	public void fetch() {
		
		// OK is set first, and each later step runs only while it still holds, so the first
		// failure skips every step after it.
		status = TaskStatus.OK;

		MyLog.v(String.format("Fetching %1$s", url));
		
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			
			HttpResponse response = client.execute(request);
			
			MyLog.v(String.format("Fetched data, HTTP status is %1$s (%2$d)", 
					response.getStatusLine().getReasonPhrase(), 
					response.getStatusLine().getStatusCode()));
			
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
				// The second argument is the reader's buffer size in characters.
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.input, CHARSET), 8);
				
				String line;
				
				line = reader.readLine();
				// Lines are re-joined with "\n", so the string always ends in a newline; the JSON
				// parser treats that as trailing whitespace.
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
				// The finally block closes the stream even when reading threw partway through.
				try {
					this.input.close();
				} catch (IOException e) {
					MyLog.e(e.getMessage());
				}
			}
			
			if (status == TaskStatus.OK) {
				try {
					this.array = new JSONArray(this.dataString);
				} catch (JSONException e) {
					this.array = null;
					this.status = TaskStatus.ERROR_JSON;
					MyLog.e("Error converting string to JSONArray.");
					MyLog.e(e.getMessage());
				}
			}
		}
		// The connection manager is shut down on every path through fetch, whether earlier steps
		// succeeded or failed.
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
	
	//Accessors
	public JSONArray getArray() {
		return this.array;
	}
	
	public int getStatus() {
		return this.status;
	}
	
}
