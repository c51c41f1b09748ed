/*
 * Fetches a page of nearby stores from the local_store_list endpoint on a background thread and
 * reports the outcome to a Listener on the UI thread. The constructor copies the search into
 * request coordinates and a prebuilt URI; doInBackground fetches and parses the JSON, publishes
 * the result centre, radius and paging keys under the object's lock, and builds LocalStore objects
 * from the merchants array. Any failed stage calls cancel(true), so the listener gets onCancel
 * instead of onSuccess. Call loadNoStoresMessage and setListener before execute, since the
 * callbacks read those fields.
 */
package app.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.local.LocalSearch;
import com.lornebex.couponsherpa.local.SearchSource;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.LocalStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.network.ServerConnection.baseUri;
import static app.network.ServerConnection.encodeDouble;
import static app.network.ServerConnection.encodeInt;
import static app.network.ServerConnection.fetchString;
import static java.lang.String.format;

public class LocalStoreTask extends AsyncTask<Void, List<LocalStore>, List<LocalStore>> {
    private static final String TAG = "Local Store";

    /**
     * Paging keys from the last response; read through synchronized getters because they are
     * written on the background thread.
     */
    private String currentKey;
    private String nextKey;
    private String version;
    private String noStoresMessage;
    private List<String> errors;
    /**
     * Replaced with a fresh list in onPreExecute and filled by doInBackground, which returns this
     * same list.
     */
    private List<LocalStore> stores = null;
    private Uri.Builder requestBuilder;
    private long finishedAt;

    private double latitude;
    private double longitude;
    /**
     * NaN until the constructor copies the search's requested position.
     */
    private double requestLatitude = Double.NaN;
    private double requestLongitude = Double.NaN;
    private float resultRadius;
    private float radius;
    private boolean hasPrev;
    private boolean hasNext;
    private String categoryId;

    private Listener listener;

    @SuppressWarnings("unused")
    private LocalStoreTask(){
        // do not allow
    }

    public LocalStoreTask(LocalSearch search, String version) {
        this.version = version;

        this.stores = new ArrayList<LocalStore>();

        requestLatitude = search.getLatitude();
        requestLongitude = search.getLongitude();
        radius = clampRadius(search.getRadius());
        categoryId = search.getCategoryId();

        search.getQuery();

        // if the search has a retrieval key, add the apropos
        if (search.hasSearchKey()) {
            // Inside this branch hasSearchKey() is true, so hasPrev starts true; it and the seeded
            // result centre and radius stay in place until a parsed response overwrites them.
            hasPrev = search.hasSearchKey();

            search.getCurrentKey();
            search.getSearchKey();
            latitude = search.getResultLatitude();
            longitude = search.getResultLongitude();
            resultRadius = search.getResultRadius();
        }

        requestBuilder = buildRequestUri(search);
        // Appended after buildRequestUri returns, so version is present for both keyed and
        // distance requests.
        requestBuilder.appendQueryParameter("version", this.version);
    }

    /**
     * Limits a radius to the range 1 to 15: 0.5 becomes 1, 20 becomes 15, and 7.3 passes through
     * unchanged.
     */
    public static float clampRadius(float radius) {
        return Math.min(Math.max(radius, 1f), 15f);
    }

    private static Uri.Builder buildRequestUri(LocalSearch search) {
        Uri.Builder uri = baseUri();
        uri.appendQueryParameter("r", "local_store_list");

        String value;
        String key;
        // A search key replaces every other search parameter: only r, search_key and version are
        // sent.
        if (search.hasSearchKey()) {
            key = "search_key";
            value = search.getSearchKey();
        } else {
            key = "distance";
            SearchSource source = search.getSource();

            // add optional parameters
            if (source == SearchSource.Location) {
                // location
                uri.appendQueryParameter("latitude", encodeDouble(search.getLatitude()));
                uri.appendQueryParameter("longitude", encodeDouble(search.getLongitude()));
            }

            // Location and Zip are checked separately; any other source adds neither a position
            // nor a zip.
            if (source == SearchSource.Zip) {
                // zip
                uri.appendQueryParameter("zip", search.getZip());
            }

            if (search.hasCategory()) {
                value = search.getCategoryId();
                uri.appendQueryParameter("category_id", value);
            }

            if (search.hasQuery()) {
                value = search.getQuery();
                uri.appendQueryParameter("query", value);
            }

            // The clamped radius is truncated to an int for the distance parameter, so 7.9 becomes
            // 7 and 0.5 becomes 1.
            value = encodeInt((int) clampRadius(search.getRadius()));
        }

        // always add the value
        uri.appendQueryParameter(key, value);

        return uri;
    }

    @Override
    protected List<LocalStore> doInBackground(Void... voids) {
        JSONObject root, results;
        JSONArray merchants;

        Log.d(TAG, format("Fetching local stores: %1$s", requestBuilder.toString()));

        String response = fetchString(requestBuilder);

        if (response == null) {
            Log.e(TAG, "No response data.");
            // Every failure below follows this pattern: cancel(true) marks the task cancelled, the
            // next isCancelled check returns null, and the framework then calls onCancelled
            // instead of onPostExecute.
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        try {
            root = new JSONObject(response);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
            root = null;
        }

        if (root == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        JSONArray problems = root.optJSONArray("errors");

        // Any errors array, even an empty one, cancels the task after its entries are copied into
        // errors.
        if (problems != null) {
            errors = new ArrayList<String>();

            int count = problems.length();

            for (int i = 0; i < count; i++) {
                String problem = problems.optString(i);

                if (problem != null) {
                    errors.add(problem);
                }
            }

            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        String key = "results";

        try {
            results = root.getJSONObject(key);
        } catch (JSONException ex) {
            Log.e(TAG, format("Could not get object for key %1$s", key));
            Log.e(TAG, ex.getMessage());
            results = null;
        }

        if (results == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // NaN and null act as not-present markers; the paging values may stay absent, but a
        // missing latitude, longitude or result_radius cancels the task.
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        double result_radius = Double.NaN;
        boolean previousPage = false;
        boolean nextPage = false;
        String currentKey = null;
        String previousKey = null;
        String nextKey = null;

        try {
            latitude = results.getDouble("latitude");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "latitude"));
        }

        try {
            longitude = results.getDouble("longitude");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "longitude"));
        }

        try {
            result_radius = results.getDouble("result_radius");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "result_radius"));
        }

        try {
            // has_prev and has_next arrive as integers; any non-zero value means true.
            previousPage = results.getInt("has_prev") != 0;
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "has_prev"));
        }

        try {
            nextPage = results.getInt("has_next") != 0;
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "has_next"));
        }

        try {
            previousKey = results.getString("prev_key");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "prev_key"));
        }

        try {
            currentKey = results.getString("current_key");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "current_key"));
        }

        try {
            nextKey = results.getString("next_key");
        } catch (JSONException ex) {
            Log.d(TAG, format("Could not get object for key %1$s", "next_key"));
        }

        if (Double.isNaN(latitude)
                || Double.isNaN(longitude)
                || Double.isNaN(result_radius)) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Written under the same lock the getters take, so values set on this background thread
        // are visible to getter calls from other threads.
        synchronized(this) {
            this.latitude = latitude;
            this.longitude = longitude;
            // result_radius is narrowed from double to float here.
            this.resultRadius = (float) result_radius;
            this.hasPrev = previousPage;
            this.hasNext = nextPage;
            this.currentKey = currentKey;
            this.nextKey = nextKey;
        }

        try {
            merchants = root.getJSONArray("merchants");
        } catch (JSONException ex) {
            Log.e(TAG, format("Could not get object for key %1$s", "merchants"));
            Log.e(TAG, ex.getMessage());
            merchants = null;
        }

        if (merchants == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Entries that are not objects, or that Factory.buildLocalStore rejects with
        // IllegalArgumentException, are logged and skipped, so one bad merchant does not cancel
        // the page.
        int count = merchants.length();

        for (int i = 0; i < count; i++) {
            JSONObject merchant;

            try {
                merchant = merchants.getJSONObject(i);
            } catch (JSONException ex) {
                Log.w(TAG, format("Could not find a JSONObject at index %1$d", i));
                Log.w(TAG, ex.getMessage());
                merchant = null;
            }

            if (merchant != null) {
                LocalStore store;

                try {
                    store = Factory.buildLocalStore(merchant);
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, ex.getMessage());
                    store = null;
                }

                if (store != null) {
                    stores.add(store);
                }
            }
        }

        return stores;
    }

    /**
     * Must run before the task can be cancelled; otherwise onCancelled puts a null message into
     * errors.
     */
    public void loadNoStoresMessage(Context context) {
        this.noStoresMessage = context.getString(R.string.could_not_load_stores);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized String getCurrentKey() { return currentKey; }

    public synchronized String getNextKey() { return nextKey; }

    /**
     * Runs on the UI thread after a successful doInBackground; finishedAt comes from
     * System.nanoTime, so it is only comparable with other nanoTime readings.
     */
    @Override
    public void onPostExecute(List<LocalStore> stores) {
        finishedAt = System.nanoTime();

        if (listener != null) {
            listener.onSuccess(this);
        }
    }

    @SuppressWarnings("unused")
    public String getCategoryId() { return categoryId; }

    @SuppressWarnings("unused")
    public float getRadius() { return radius; }

    /**
     * Creates an empty list on first call when no errors were recorded, so callers never get null
     * here.
     */
    @SuppressWarnings("unused")
    public List<String> getErrors() {
        if (errors == null) {
            errors = new ArrayList<String>();
        }

        return errors;
    }

    @SuppressWarnings("unused")
    public Listener getListener() { return listener; }

    public synchronized float getResultRadius() { return resultRadius; }

    public synchronized double getLatitude() { return latitude; }

    public synchronized double getLongitude() { return longitude; }

    public long getFinishedAt() { return finishedAt; }

    @SuppressWarnings("unused")
    public double getRequestLatitude() { return requestLatitude; }

    @SuppressWarnings("unused")
    public double getRequestLongitude() { return requestLongitude; }

    public List<LocalStore> getStores() { return stores; }

    /**
     * Returns the same flag as hasNextPage.
     */
    @SuppressWarnings("unused")
    public synchronized boolean hasNext() {
        return hasNext;
    }

    public synchronized boolean hasNextPage() { return hasNext; }

    public synchronized boolean hasPrev() { return hasPrev; }

    /**
     * Replaces any errors gathered from the response with the single no-stores message before
     * calling onCancel, so the listener sees that message rather than the server's texts.
     */
    @Override
    protected void onCancelled(){
        errors = new ArrayList<String>(1);
        errors.add(noStoresMessage);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    /**
     * Runs on the UI thread before doInBackground, replacing the constructor's list with the fresh
     * one that doInBackground fills.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onStart(this);

        stores = new ArrayList<LocalStore>();
    }

    /**
     * Each callback runs on the UI thread and receives this task, whose getters then expose
     * stores, paging keys, coordinates and errors.
     */
    public interface Listener {
        void onStart(LocalStoreTask task);
        void onSuccess(LocalStoreTask task);
        void onCancel(LocalStoreTask task);
    }
}
