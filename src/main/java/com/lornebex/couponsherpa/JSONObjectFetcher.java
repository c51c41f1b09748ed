package com.lornebex.couponsherpa;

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

/*
 * The constructor initializes the fetcher with a URL.
 * 
 * After the fetch (fetch()) method is called, the fetcher follows one of
 * the following paths:
 * 		1) Fetch JSONObject --> success!
 * 		2) Error fetching JSONObject --> no object returned
 * 
 * Since we don't need to know specifics, yet, we just follow one path and can
 * access the response via the getObject() method.
 * 
 */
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
		this.status = 0;
			
	}


	/* 
	 * When this method returns, we will either have:
	 *  
	 *   1) a data string, or
	 *   2) no data string.
	 */
	public void fetch() {
		
		status = 1;
		
		HttpClient httpClient = null;
		HttpPost httpPost; 
		HttpEntity entity;
		
		try {
			
			nameValuePairs = new ArrayList<NameValuePair>();
			
			DefaultHttpClient defaultHttpClient  = new DefaultHttpClient();
			httpClient = defaultHttpClient;

			httpPost = new HttpPost(url);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpPost.setEntity(urlEncodedFormEntity);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			entity = httpResponse.getEntity();
			
			input = entity.getContent();
			
		}
		catch (IOException e) {
			status = -1;
			String message = 
					String.format("Error getting response from %1$s.", url);
			MyLog.e(message);
			MyLog.e(e.getMessage());
		}
		
		/* 
		 * If the JSON fetch was successful, convert the data to a string.
		 */
		if (status == 1) {
			
			StringBuilder builder  = new StringBuilder();
			try {
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(input, CHARSET), 8);
				String line = null;
				
				builder.append(reader.readLine() + "\n");
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				
				input.close();
				dataString = builder.toString();
				
			}
			catch (IOException e) {
				status = -2;
				MyLog.e("Error converting data into string.");
				MyLog.e(e.getMessage());
				try {
					input.close();
				}
				catch (IOException closeException) {
					MyLog.e(closeException.getMessage());
				}
			}
			
			if (status == 1) {
				
				try {
					object = new JSONObject(dataString);
				}
				catch (JSONException e) {
					object = null;
					status = -2;
					MyLog.e("Error converting string to JSONObject.");
					MyLog.e(e.getMessage());
				}
				
			}
			
		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		
		
	}
	
	
	public JSONObject getObject() { return object; }
	public int getStatus() { return status; }
	
}
