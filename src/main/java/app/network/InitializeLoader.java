/*
 * Calls the API's initialize endpoint with the device identifier and version in the query, posts
 * the push token as a multipart form field, and parses the JSON reply into a Type with Gson. Each
 * failure stage (connect, read, parse) returns a Type built from the same error text instead of
 * throwing. A reply that parses but reports errors is kept with its types reset to defaults, so
 * callers get a Type rather than an exception on every path shown.
 */
package app.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornebex.couponsherpa.model.Type;

import java.io.IOException;

import static app.network.ServerConnection.baseUri;

public class InitializeLoader extends AsyncTaskLoader<Type> {
    private Uri.Builder requestBuilder;
    private String pushToken;

    public InitializeLoader(Context context, String identifier, String version, String pushToken) {
        super(context);
        this.requestBuilder = buildRequestUri(identifier, version);
        this.pushToken = pushToken;
    }

    private Uri.Builder buildRequestUri(String identifier, String version) {
        Uri.Builder result = baseUri();

        result.appendQueryParameter("r", "initialize");
        result.appendQueryParameter("identifier", identifier);
        result.appendQueryParameter("version", version);

        return result;
    }

    @Override
    public Type loadInBackground() {
        Log.i("Initialize", "Initializing Coupon Sherpa API.");

        MultipartUpload upload;

        try {
            // Opening the upload already connects and starts the request body, so connection
            // failures surface here as IOException.
            upload = new MultipartUpload(requestBuilder, "UTF-8");
        } catch (IOException e) {
            Log.e("Initialize", "We could not connect to the Coupon Sherpa API.");
            Log.e("Initialize", e.getMessage());
            upload = null;
        }

        if (upload == null) {
            return Type.newTypeWithError("Could not initialize the Coupon Sherpa API. Using default API types.");
        }

        upload.addField("push_token", this.pushToken);

        String content;

        try {
            // Sends the closing boundary and blocks for the reply; a non-200 status is also
            // reported as IOException.
            content = upload.readResponse();
        } catch (IOException e) {
            Log.e("Initialize", "There was an error getting a message from Coupon Sherpa.");
            Log.e("Initialize", e.getMessage());
            content = null;
        }

        if (content == null) {
            return Type.newTypeWithError("Could not initialize the Coupon Sherpa API. Using default API types.");
        }

        Type type;
        Gson gson = new Gson();

        try {
            type = gson.fromJson(content, Type.class);
        } catch(JsonSyntaxException e) {
            Log.e("Initialize", "Could not interpret the response from Coupon Sherpa.");
            Log.e("Initialize", e.getMessage());
            type = null;
        }

        // Gson returns null for an empty body, which lands here together with the malformed-JSON
        // case.
        if (type == null) {
            return Type.newTypeWithError("Could not initialize the Coupon Sherpa API. Using default API types.");
        }

        if (type.hasErrors()) {
            Log.e("Initialize", "Could not initialize the Coupon Sherpa API. Using default API types.");
            // The parsed object is kept and returned, with its types replaced by defaults.
            type.setDefaults();
        }

        return type;
    }
}
