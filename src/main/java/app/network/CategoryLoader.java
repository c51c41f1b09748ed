package app.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.CategoryList;

import java.util.Locale;

/**
 * Loader used to download category objects on demand.
 * The categories are loaded from the server.
 */
public class CategoryLoader extends AsyncTaskLoader<CategoryList> {
    /**
     * Determines the type of categories to load.
     */
    private String categoryType;

    /**
     * Bust the cache so new data can be loaded.
     */
    private String version;

    /**
     * The error message that will be used when the task fails.
     */
    private String errorMessage;

    /**
     * Creates a new CategoryLoader.
     *
     * @param context      Used to process internal messages.
     * @param categoryType The category type.
     * @param version      The version of the category request.
     */
    public CategoryLoader(Context context, String categoryType, String version) {
        super(context);

        this.categoryType = categoryType;
        this.version = version;

        // Translate the error message.
        errorMessage = context.getString(R.string.could_not_load_stores);
    }

    /**
     * Builds the Uri builder to the category resource.
     *
     * @param categoryType The category type.
     * @param version      The request version.
     * @return A Uri builder for this resource.
     */
    private static Uri.Builder buildCategoryUri(String categoryType, String version) {
        // The base endpoint is HTTPS; fetchString casts every connection to HttpsURLConnection, so
        // this scheme must stay https.
        Uri.Builder builder = ServerConnection.baseUri();

        // categoryType must be non-null. "local" selects its own request and sends no type; any
        // other value is sent as the type parameter.
        if (categoryType.equals("local")) {
            builder.appendQueryParameter("r", "local_category_list");
        } else {
            builder.appendQueryParameter("r", "category_list");
            builder.appendQueryParameter("type", categoryType);
        }

        // The version goes on every request, so a new version value produces a distinct URL from
        // earlier cached ones.
        builder.appendQueryParameter("version", version);

        return builder;
    }

    @Override
    public CategoryList loadInBackground() {
        Log.i("Categories", String.format(Locale.US, "Loading %s categories.", categoryType));

        Uri.Builder builder = buildCategoryUri(categoryType, version);

        String data = ServerConnection.fetchString(builder);

        Gson gson = new Gson();
        CategoryList result = null;
        try {
            result = gson.fromJson(data, CategoryList.class);
        } catch (JsonSyntaxException e) {
            Log.e("Categories", e.getMessage());
        }

        // fetchString returns null on any network failure, and Gson turns null input into a null
        // result. That case becomes a list that carries the error message.
        if (result == null) {
            result = CategoryList.categoryListWithError(errorMessage);
        }

        return result;
    }
}
