/*
 * Reports to the offer_success endpoint whether an offer worked, then reads the server's
 * confirmation message. The request URI is fixed in the constructor; onPreExecute captures it as a
 * log label, doInBackground fetches and parses the JSON, and the listener receives onResult with
 * the message on success, or onCancel when the reply is empty, unparsable or lists errors.
 */
package app.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.network.ServerConnection.baseUri;
import static app.network.ServerConnection.fetchString;
import static java.lang.String.format;

public class OfferSuccessTask extends AsyncTask<Void, Void, Void> {
    private Uri.Builder requestBuilder;
    private String message;
    private String logLabel;
    private List<String> errors;
    private String version;
    private Listener listener;

    public OfferSuccessTask(String offerId, OfferOutcome outcome, String version) {
        this.version = version;
        requestBuilder = baseUri();
        requestBuilder.appendQueryParameter("r", "offer_success");
        requestBuilder.appendQueryParameter("version", this.version);
        requestBuilder.appendQueryParameter("offer_id", offerId);
        // The outcome is sent by its constant name, so the parameter is worked=yes, worked=no or
        // worked=didnottry.
        requestBuilder.appendQueryParameter("worked", outcome.toString());
    }

    @Override
    protected Void doInBackground(Void... arguments) {
        // logLabel is set in onPreExecute, which runs before this method.
        Log.d("Send Offer Success Task", format("Sending offer success: %1$s", logLabel));
        String response = fetchString(this.requestBuilder);
        // TextUtils.isEmpty treats both null and an empty string as no response.
        if (TextUtils.isEmpty(response)) {
            Log.e("Send Offer Success Task", "Coupon Sherpa did not receive a response from the API.");
            this.cancel(true);
        }

        if (this.isCancelled()) {
            return null;
        }

        JSONObject root;

        try {
            root = new JSONObject(response);
        } catch (JSONException e) {
            Log.e("Send Offer Success Task", "Coupon Sherpa could not convert the API response from JSON.");
            Log.e("Send Offer Success Task", e.getMessage());
            root = null;
        }

        if (root == null) {
            this.cancel(true);
        }

        if (this.isCancelled()) {
            return null;
        }

        JSONArray errorsArray = null;

        try {
            // getJSONArray throws when the key is missing or not an array; that is taken as no
            // errors and errorsArray stays null.
            errorsArray = root.getJSONArray("errors");
        } catch (JSONException ignore) { }

        if (errorsArray != null) {
            this.errors = new ArrayList<String>();
            int count = errorsArray.length();

            for (int i = 0; i < count; i++) {
                String error = null;

                try {
                    error = errorsArray.getString(i);
                } catch (JSONException e) {
                    Log.w("Send Offer Success Task", format("Could not retrieve error message at %1$d", i));
                    Log.w("Send Offer Success Task", e.getMessage());
                }

                if (error != null) {
                    this.errors.add(error);
                }
            }

            // Any errors array, even an empty one, cancels the task, so onCancel is delivered and
            // the message read below does not reach onResult.
            this.cancel(true);
        }

        String key = "message";

        try {
            // A missing message is only logged; onResult then receives null.
            this.message = root.getString(key);
        } catch (JSONException e) {
            Log.w("Send Offer Success Task", format("Could not get object for key %1$s", key));
            Log.w("Send Offer Success Task", e.getMessage());
        }

        return null;
    }

    /**
     * Called on the UI thread instead of onPostExecute whenever doInBackground cancelled the task
     * or it was cancelled from outside.
     */
    @Override
    protected void onCancelled(Void v) {
        if (this.listener != null) {
            this.listener.onCancel(this);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        if (this.listener != null) {
            this.listener.onResult(this, message);
        }
    }

    @Override
    protected void onPreExecute() {
        logLabel = requestBuilder.toString();

        if (this.listener != null) {
            this.listener.onStart(this);
        }
    }

    public enum OfferOutcome {
        yes,
        no,
        didnottry;

        /**
         * Maps 0 to yes, 1 to no and 2 to didnottry; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static OfferOutcome fromOrdinal(int integer){
            return OfferOutcome.values()[integer];
        }
    }

    public interface Listener {
        void onStart(OfferSuccessTask task);
        void onResult(OfferSuccessTask task, String message);
        void onCancel(OfferSuccessTask offerSuccessTask);
    }
}
