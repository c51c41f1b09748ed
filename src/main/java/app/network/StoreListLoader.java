package app.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.model.StoreList;

import java.util.Set;

/**
 * Loader used to download one type's stores, all of them or one category's.
 * The stores are loaded from the server.
 */
public class StoreListLoader extends AsyncTaskLoader<StoreList> {
    /**
     * The request for the stores.
     */
    private final Uri.Builder requestBuilder;

    /**
     * The error message that will be used when the task fails.
     */
    private final String errorMessage;

    /**
     * Creates a loader for all stores of a type; the user's favorites go with the request.
     */
    public StoreListLoader(Context context, Set<String> favorites, String type, String identifier, String version) {
        super(context);

        requestBuilder = ServerConnection.baseUri();
        requestBuilder.appendQueryParameter("r", "store_list");
        requestBuilder.appendQueryParameter("type", type);
        requestBuilder.appendQueryParameter("version", version);
        requestBuilder.appendQueryParameter("identifier", identifier);
        requestBuilder.appendQueryParameter("favorites", AdVisibility.join(favorites));

        errorMessage = context.getString(R.string.could_not_load_stores);
    }

    /**
     * Creates a loader for the stores of a type in one category.
     */
    public StoreListLoader(Context context, String type, String categoryId, String version) {
        super(context);

        requestBuilder = ServerConnection.baseUri();
        requestBuilder.appendQueryParameter("r", "category_store_list");
        requestBuilder.appendQueryParameter("type", type);
        requestBuilder.appendQueryParameter("category_id", categoryId);
        requestBuilder.appendQueryParameter("version", version);

        errorMessage = context.getString(R.string.could_not_load_stores);
    }

    /**
     * Never returns null: a failed fetch or parse yields a list carrying the error message. The
     * list is always constructed, so its sections can be read at once.
     */
    @Override
    public StoreList loadInBackground() {
        String data = ServerConnection.fetchString(requestBuilder);

        StoreList result = null;
        try {
            result = new Gson().fromJson(data, StoreList.class);
        } catch (JsonSyntaxException e) {
            Log.e("Stores", e.getMessage());
        }

        if (result == null) {
            result = StoreList.storeListWithError(errorMessage);
        }

        result.construct();
        return result;
    }
}
