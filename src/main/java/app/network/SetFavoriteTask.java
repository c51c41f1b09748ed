/*
 * Subscribes to or unsubscribes from a merchant as a favorite through the set_favorite endpoint
 * and reports the resulting subscription state to a Listener. doInBackground parses the reply with
 * Gson, substitutes an error response when nothing usable comes back, and pads the call to at
 * least half a second; onPostExecute then derives the state from the action and the reply's
 * success flag.
 */
package app.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornebex.couponsherpa.model.SetFavoriteResponse;

import static app.network.ServerConnection.baseUri;
import static app.network.ServerConnection.fetchString;

public class SetFavoriteTask extends AsyncTask<Void, Void, SetFavoriteResponse> {
    private Uri.Builder requestBuilder;
    private String merchantId;
    private String key;
    private FavoriteAction action;
    private SetFavoriteResponse response;
    private Listener listener;

    @SuppressWarnings("unused")
    private SetFavoriteTask(){
        // do not allow
    }

    public SetFavoriteTask(String merchantId, String key, FavoriteAction action, String identifier, String version) {
        this.merchantId = merchantId;
        this.key = key;
        this.action = action;
        this.requestBuilder = baseUri();
        this.requestBuilder.appendQueryParameter("r", "set_favorite");
        this.requestBuilder.appendQueryParameter("action", this.action.toString());
        this.requestBuilder.appendQueryParameter("merchant_id", this.merchantId);
        this.requestBuilder.appendQueryParameter("identifier", identifier);
        this.requestBuilder.appendQueryParameter("version", version);
    }

    @Override
    protected SetFavoriteResponse doInBackground(Void... arguments) {
        long now = System.nanoTime();
        String json = fetchString(requestBuilder);
        Gson gson = new Gson();
        try {
            this.response = gson.fromJson(json, SetFavoriteResponse.class);
        } catch (JsonSyntaxException e) {
            this.response = null;
        }
        // Gson returns null for a null or empty body, so a failed fetch also takes this branch and
        // the result is replaced rather than left null.
        if ( this.response == null )
            this.response = SetFavoriteResponse.newSetFavoriteResponseWithError("");

        // be sure that there's at least 1/2 of a second before returning
        long waitTime = 500000000L - (System.nanoTime() - now);
        // Worked example: a fetch taking 200 ms leaves 300,000,000 ns, so the thread sleeps 300
        // ms; a fetch over 500 ms gives a negative wait, clamped to 0.
        long waitTimeMillis = Math.max(0, waitTime/1000000) ;
        // An interrupt ends the wait early and the response is returned as is.
        try { Thread.sleep(waitTimeMillis); } catch (InterruptedException ignore) {}

        return this.response;
    }

    /**
     * The flag is (action is subscribe) == success: subscribe with success gives true, subscribe
     * with failure false, unsubscribe with success false, unsubscribe with failure true.
     */
    @Override
    protected void onPostExecute(SetFavoriteResponse result) {
        // A request that failed or was refused reports the state from before it.
        if ( this.listener != null )
            this.listener.onResult(this.merchantId, this.key, (this.action == SetFavoriteTask.FavoriteAction.subscribe) == result.getSuccess());
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public interface Listener {
        void onStart(String merchantId);
        void onResult(String merchantId, String key, boolean subscribed);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onStart(merchantId);
    }

    public enum FavoriteAction {
        subscribe,
        unsubscribe
    }
}
