package app.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreOfferList;
import com.lornebex.couponsherpa.model.Offer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Used to retrieve a local store and offers from the server. Each request
 * uses a merchantID and a geoID.
 */
public class LocalStoreOffersTask extends AsyncTask<Void, Void, List<Offer>> {
    /**
     * The request version.
     */
    private String version;

    /**
     * The merchant ID for this store.
     */
    private String merchantId;

    /**
     * The geo ID for this location.
     */
    private String geoId;

    /**
     * URI builder for the server request.
     */
    private Uri.Builder requestBuilder;

    /**
     * The URL used by this task to make the request.
     */
    private String requestUrl;

    /**
     * The parsed response from the task. If null then the task hasn't yet executed.
     */
    private LocalStoreOfferList result;

    /**
     * Translation for no offers.
     */
    private String noOffersMessage;

    /**
     * Manages the tasks lifecycle (i.e. display activity indicator).
     */
    private LocalStoreOffersListener listener;

    /**
     * Creates a new LocalStoreOffersTask. Use for asynchronous loading of a local store and its
     * valid offers from the server.
     *
     * @param merchantId The merchant id.
     * @param geoId      The geo id.
     * @param version    The request version.
     */
    public LocalStoreOffersTask(String merchantId, String geoId, String version) {
        // The URL is not built here; requestBuilder stays null until onPreExecute runs.
        this.merchantId = merchantId;
        this.geoId = geoId;
        this.version = version;

        result = null;
    }

    /**
     * Builds the Uri builder to the local offer resource.
     *
     * @param merchantId The merchant id.
     * @param geoId      The geo id.
     * @param version     The request version.
     * @return A Uri builder for this resource.
     */
    private static Uri.Builder buildOffersUri(String merchantId, String geoId, String version) {
        Uri.Builder builder = ServerConnection.baseUri();

        builder.appendQueryParameter("r", "local_store_offer_list");
        builder.appendQueryParameter("version", version);
        builder.appendQueryParameter("merchant_id", merchantId);
        builder.appendQueryParameter("geo_id", geoId);

        return builder;
    }

    /**
     * Retrieves the local store from the request after retrieval.
     *
     * @return The local store.
     */
    public LocalStore getLocalStore() {
        // result is null until doInBackground assigns it. After a fetch or parse failure it holds
        // the error list instead.
        return result.getLocalStore();
    }

    /**
     * Returns the list of offers from this task once it has been executed.
     *
     * @return The offer list.
     */
    @Override
    protected List<Offer> doInBackground(Void... args) {
        // requestBuilder was set in onPreExecute, which runs before this method.
        String response = ServerConnection.fetchString(requestBuilder);

        if (response == null) {
            Log.e("Local Store Offers", "No response data.");
            // noOffersMessage comes from loadNoOffersMessage, which must be called before execute;
            // otherwise the error list carries null.
            result = LocalStoreOfferList.newLocalStoreOfferListWithError(noOffersMessage);
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Parse the response, cancelling for malformed data.
        Gson gson = new Gson();

        try {
            // response is non-null here. An empty body parses to null and is handled below like a
            // parse failure.
            result = gson.fromJson(response, LocalStoreOfferList.class);
        } catch (JsonSyntaxException e) {
            Log.e("Local Store Offers", String.format(Locale.US, "Could not parse response from %s.", requestUrl));
            Log.e("Local Store Offers", e.getMessage());
        }

        if (result == null) {
            result = LocalStoreOfferList.newLocalStoreOfferListWithError(noOffersMessage);
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // A fixed-size list backed by the offers array.
        return Arrays.asList(result.getOffers());
    }

    /**
     * Loads the error message to be displayed when no offers are found.
     *
     * @param context A context to retrieve strings.
     */
    public void loadNoOffersMessage(Context context) {
        // Call this before execute, because doInBackground reads the field on the background
        // thread.
        noOffersMessage = context.getString(R.string.offer_list_no_offers);
    }

    /**
     * Associates a new LocalStoreOffersListener with this task, where it can report
     * back its status.
     *
     * @param listener The handler for callback methods.
     */
    public void setListener(LocalStoreOffersListener listener) {
        this.listener = listener;
    }

    /**
     * On successful completion, notifies the listener. The offers
     * can be retrieved via the getOffers() method.
     *
     * @param result The result from the callback.
     */
    @Override
    protected void onPostExecute(List<Offer> result) {
        // Runs only when the task was not cancelled. The listener reads results through getOffers
        // and getLocalStore.
        if (listener != null) {
            listener.onOffersLoaded(this);
        }
    }

    /**
     * Fetches the parsed response from the request.
     *
     * @return The offers returned from the server.
     */
    public List<Offer> getOffers() {
        // Each call wraps the array in a new fixed-size list. This throws if called before result
        // has been assigned.
        List<Offer> result = Arrays.asList(this.result.getOffers());

        return result;
    }

    @Override
    protected void onCancelled() {
        // For failures detected in doInBackground, result already holds the error list when the
        // listener is called.
        if (listener != null) {
            listener.onOffersCancelled(this);
        }
    }

    @Override
    protected void onPreExecute() {
        // Built here on the UI thread before doInBackground starts. requestUrl is kept for the
        // parse-failure log.
        requestBuilder = buildOffersUri(merchantId, geoId, version);
        requestUrl = requestBuilder.toString();

        if (listener != null) {
            listener.onOffersStarted(this);
        }
    }

    /**
     * Manages the lifecycle events from a LocalStoreOffersTask. Allows the class that created
     * the tasks to provide loading indicators.
     */
    public interface LocalStoreOffersListener {
        /**
         * Called before the task is run to indicate to the parent element the request is active.
         * Optionally enable loading indicators here.
         *
         * @param task The task executing the request.
         */
        void onOffersStarted(LocalStoreOffersTask task);

        /**
         * Called after the task has finished and its result may be retrieved. Optionally
         * disable loading indicators here.
         *
         * @param task The task completing the request.
         */
        void onOffersLoaded(LocalStoreOffersTask task);

        /**
         * Called to indicate the task was cancelled.
         *
         * @param task The task that was cancelled.
         */
        void onOffersCancelled(LocalStoreOffersTask task);
    }
}
