/*
 * Reports to the server whether the user's attempt to use an offer worked, and passes the outcome
 * to an optional listener. The constructor builds the query URL. onPreExecute fixes the URL and
 * calls willSend on the UI thread, and doInBackground posts it through JSONObjectFetcher with an
 * empty form body. A failed fetch or any errors array in the reply cancels the task, so the
 * listener gets didCancel instead of didFinish. Otherwise didFinish receives the server's message
 * string, or null if the reply has none.
 */
package com.lornebex.couponsherpa.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOfferSuccessTask extends AsyncTask<Void, Void, Void> {
	
	public static final String tag = "Send Offer Success Task";

	/**
	 * Query parameter names and values, plus the keys read from the JSON reply.
	 */
	public static final class K {
		public static final String r = "r";
		public static final String offer_success = "offer_success";
		
		public static final String message = "message";
		public static final String errors = "errors";
		
		public static final String offer_id = "offer_id";
		public static final String worked = "worked";
	}
	
	private String version;
	private Uri.Builder builder;
	
	//Outputs
	private String url;
	private int status;
	private List<String> errors;
	private String message;
	
	private SendOfferSuccessTaskListener listener;
	
	//Interface
	public interface SendOfferSuccessTaskListener {
		public void willSend(SendOfferSuccessTask task);
		public void didFinish(SendOfferSuccessTask task, String message);
		public void didCancel(SendOfferSuccessTask task);
	}

	
	/**
	 * @param worked - yes/no/didnottry
	 */
	public SendOfferSuccessTask(String offer_id, OfferSuccessType worked, String version) {
		
		this.version = version;
		
		this.builder = new Uri.Builder();
		builder.scheme("http").authority("www.offers-api.example").appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter(K.r, K.offer_success);
		builder.appendQueryParameter("version", this.version);
		builder.appendQueryParameter(K.offer_id, offer_id);
		// toString on the enum gives the constant's name, so the server receives yes, no or
		// didnottry.
		builder.appendQueryParameter(K.worked, worked.toString());
	}
	
	public void setSendOfferSuccessTaskListener(SendOfferSuccessTaskListener listener) {
		this.listener = listener;
	}
	
	public List<String> getErrors() {
		return this.errors;
	}
	
	@Override
	protected void onPreExecute() {
		this.status = TaskStatus.OK;
		// The URL is captured here, before the background work starts, from the builder filled in
		// by the constructor.
		this.url = builder.toString();

		if (this.listener != null) {
			this.listener.willSend(SendOfferSuccessTask.this);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		MyLog.d(String.format("Sending offer success: %1$s", this.url));
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(this.url);
		fetcher.fetch();
		
		JSONObject object = fetcher.getObject();
		
		this.status = fetcher.getStatus();
		
		//Check the JSON response's status
		if (status != TaskStatus.OK) {
			MyLog.w(String.format("Error fetching JSON: %1$d", this.status ));
			// Cancelling from inside doInBackground makes AsyncTask call onCancelled rather than
			// onPostExecute once this method returns, and the isCancelled check below then skips
			// reading the null object.
			this.cancel(true);
		}
		
		//Make sure the task wasn't just canceled
		if (this.isCancelled()) {
			//Do nothing
		}
		else {
			//Check for errors.
			JSONArray inputErrors = null;
			try {
				// getJSONArray throws when the key is absent or not an array, and both cases count
				// as no errors.
				inputErrors = object.getJSONArray(K.errors);
			} catch (JSONException e) {
				//No errors were returned
			}

			if (inputErrors != null) {
				errors = new ArrayList<String>();
				String error;
				int index;
				int size = inputErrors.length();
				for (index = 0; index < size; index++) {
					error = null;
					
					try {
						error = inputErrors.getString(index);
					} catch (JSONException e) {
						MyLog.w(String.format("Could not retrieve error message at %1$d", index));
						MyLog.w(e.getMessage());
					}
					
					//Add the error to the list
					if (error != null) {
						errors.add(error);
					}
				}

				//Fail
				this.cancel(true);
			}
			
			try {
				// message stays null when the key is missing, and didFinish then receives null.
				message = object.getString(K.message);
			} catch (JSONException e) {
				MyLog.w(String.format("Could not get object for key %1$s", K.message));
				MyLog.w(e.getMessage());
			}
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled(Void result) {

		if (this.listener != null) {
			this.listener.didCancel(SendOfferSuccessTask.this);
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if (this.listener != null) {
			this.listener.didFinish(SendOfferSuccessTask.this, this.message);
		}
	}
	
	public enum OfferSuccessType {
		yes,
		no,
		didnottry;
		
		/**
		 * Maps 0 to yes, 1 to no and 2 to didnottry; any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static OfferSuccessType forOrdinal(int ordinal) {
			OfferSuccessType[] types = OfferSuccessType.values();
			return types[ordinal];
		}
	}

}
