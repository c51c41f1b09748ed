/*
 * Tells the server that an offer was viewed as a new top offer, with the device's coordinates when
 * a location is known. The constructor builds the query URL. onPreExecute fixes it and calls
 * willSend on the UI thread, and doInBackground posts it through JSONObjectFetcher. A fetch status
 * other than OK cancels the task, so the listener gets didCancel instead of didFinish. The reply
 * body is never examined, so message and errors are never set: didFinish always receives null and
 * getErrors returns null.
 */
package com.lornebex.couponsherpa.task;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Offer;

import java.util.List;
import java.util.Locale;

public class SendViewNewTopOfferTask extends AsyncTask<Void, Void, Void> {
	
	public static final String tag = "Send Offer Success Task";

	public static final class K {
		public static final String r = "r";
		public static final String view_top_offer = "view_top_offer";

		public static final String latitude = "latitude";
		public static final String longitude = "longitude";
	}
	
	private String version;
	private Offer offer;
	private Uri.Builder builder;
	
	//Outputs
	private String url;
	private int status;
	private List<String> errors;
	private String message;
	
	private SendOfferSuccessTaskListener listener;
	
	//Interface
	public interface SendOfferSuccessTaskListener {
		public void willSend(SendViewNewTopOfferTask task);
		public void didFinish(SendViewNewTopOfferTask task, String message);
		public void didCancel(SendViewNewTopOfferTask task);
	}

	
	public SendViewNewTopOfferTask(String version, Offer offer, Location location) {
		
		this.version = version;
		this.offer = offer;
		
		this.builder = new Uri.Builder();
		builder.scheme("http").authority("www.offers-api.example").appendPath("m").appendPath("android.php");
		
		builder.appendQueryParameter(K.r, K.view_top_offer);
		builder.appendQueryParameter("version", this.version);
		// The offer id is read here at construction, so offer must be non-null.
		builder.appendQueryParameter("offer_id", offer.getOffer_id());

		// Without a location, both coordinate parameters are left out of the query.
		if (location != null) {
			// Locale.US keeps a decimal point in every locale: 45.5 becomes "45.500000", six
			// decimals being the %f default, where a comma-decimal locale would give "45,500000".
			builder.appendQueryParameter(K.latitude, String.format(Locale.US, "%1$f", location.getLatitude()));
			builder.appendQueryParameter(K.longitude, String.format(Locale.US, "%1$f", location.getLongitude()));
		}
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
		// The URL is taken from the builder here, on the UI thread, before doInBackground runs.
		this.url = builder.toString();

		if (this.listener != null) {
			this.listener.willSend(SendViewNewTopOfferTask.this);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		MyLog.i(String.format("Sending offer success: %1$s", offer.getOffer_id()));
		
		JSONObjectFetcher fetcher = new JSONObjectFetcher(this.url);
		fetcher.fetch();
		
		// The status is the fetcher's result: OK, ERROR_NETWORK or ERROR_JSON.
		this.status = fetcher.getStatus();
		
		//Check the JSON response's status
		if (status != TaskStatus.OK) {
			MyLog.w(String.format("Error fetching JSON: %1$d", this.status ));
			// Cancelling here means AsyncTask calls onCancelled instead of onPostExecute when this
			// method returns.
			this.cancel(true);
		}
		
		//Make sure the task wasn't just canceled
		if (this.isCancelled()) {
			//Do nothing
		}

		
		return null;
	}
	
	@Override
	protected void onCancelled(Void result) {

		if (this.listener != null) {
			this.listener.didCancel(SendViewNewTopOfferTask.this);
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if (this.listener != null) {
			// message is never assigned in this class, so this call always passes null.
			this.listener.didFinish(SendViewNewTopOfferTask.this, this.message);
		}
	}
	
	public enum OfferSuccessType {
		yes,
		no,
		didnottry;
		
		public static OfferSuccessType forOrdinal(int ordinal) {
			// Maps 0 to yes, 1 to no and 2 to didnottry; any other value throws
			// ArrayIndexOutOfBoundsException.
			OfferSuccessType[] types = OfferSuccessType.values();
			return types[ordinal];
		}
	}

}
