package app.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.Factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches categories off the UI thread and posts lifecycle callbacks to a handler. Status is 0
 * before start and 1 once started. It becomes -1 for no response, -2 for unparseable JSON or a
 * missing "categories" array, and -3 for server-reported errors.
 */
public class CategoryTask extends AsyncTask<Void, Void, List<Category>> {
    /**
     * The resulting list from the task.
     */
    private List<Category> categories;

    /**
     * Represents the request status of this task.
     * status values -1, -2, -3 indicate errors handled by the task.
     * 1 indicates this task has started.
     * 0 indicates this task has not started yet.
     */
    private int status;
    /**
     * Built in the constructor, so a null categoryType throws at construction rather than in the
     * background.
     */
    private Uri.Builder requestBuilder;
    /**
     * Set only when the response has an "errors" array; otherwise it stays null.
     */
    private List<String> errors;

    /**
     * Allows communication back to the original thread.
     */
    private Handler handler;

    /**
     * Called on the UI thread when the task is executed.
     */
    private Runnable preExecuteCallback;

    /**
     * Called on the UI thread when the task was successfully completed.
     */
    private Runnable postExecuteCallback;

    /**
     * Called when the task is successfully cancelled.
     */
    private Runnable cancelCallback;

    /**
     * Creates a new CategoryTask. Defers any errors until the task has been executed.
     *
     * @param categoryType     The category type.
     * @param version          The request version.
     * @param handler          The handler that provides access to the running thread.
     * @param preExecuteTask   A callback task to execute before the task runs.
     * @param cancellationTask A callback task to execute if the task is cancelled.
     * @param postExecuteTask  A callback task to execute after the task completes.
     */
    public CategoryTask(String categoryType, String version, Handler handler, Runnable preExecuteTask, Runnable cancellationTask, Runnable postExecuteTask) {
        categories = null;
        this.handler = handler;

        preExecuteCallback = preExecuteTask;
        cancelCallback = cancellationTask;
        postExecuteCallback = postExecuteTask;

        requestBuilder = buildCategoryUri(categoryType, version);
        status = 0;
    }

    /**
     * Builds the Uri builder to the category resource.
     *
     * @param categoryType The category type.
     * @param version      The request version.
     * @return A Uri builder for this resource.
     */
    private static Uri.Builder buildCategoryUri(String categoryType, String version) {
        Uri.Builder builder = ServerConnection.baseUri();

        // Same rule as CategoryLoader: "local" uses its own request and sends no type.
        if (categoryType.equals("local")) {
            builder.appendQueryParameter("r", "local_category_list");
        } else {
            builder.appendQueryParameter("r", "category_list");
            builder.appendQueryParameter("type", categoryType);
        }

        builder.appendQueryParameter("version", version);

        return builder;
    }

    /**
     * Returns the resulting categories from this task once it has been executed.
     *
     * @return The category result.
     */
    public List<Category> getCategories() {
        // Null until onPostExecute runs. A cancelled task never runs onPostExecute, so the value
        // stays null.
        return categories;
    }

    /**
     * Loads the categories from the server.
     *
     * @param args Unused.
     * @return The categories represented by the response.
     */
    @Override
    protected List<Category> doInBackground(Void... args) {
        List<Category> result = new ArrayList<>();

        Log.i("Category", String.format(Locale.US, "Fetching offers from %s ", requestBuilder.toString()));

        String response = ServerConnection.fetchString(requestBuilder);

        // Each failure sets a negative status and cancels. The isCancelled check after each step
        // also stops work when the task is cancelled from outside.
        if (response == null) {
            Log.e("Category", "No response data.");
            status = -1;
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Get the JSON object from the request, cancelling for bad requests or malformed data.
        JSONObject responseData = null;

        try {
            responseData = new JSONObject(response);
        } catch (JSONException e) {
            Log.e("Category", e.getMessage());
            status = -2;
        }

        // Reaching this point with null data means status is already -2.
        if (responseData == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Transfer any errors to the errors received from the data.
        JSONArray errorMessages = responseData.optJSONArray("errors");

        // The array's presence alone fails the request: even an empty array sets status -3.
        if (errorMessages != null) {
            errors = new ArrayList<>();

            int numMessages = errorMessages.length();

            for (int i = 0; i < numMessages; i += 1) {
                String errorMessage = errorMessages.optString(i);
                if (errorMessage != null) {
                    errors.add(errorMessage);
                }
            }

            status = -3;
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        JSONArray categoryJsons = null;

        try {
            categoryJsons = responseData.getJSONArray("categories");
        } catch (JSONException e) {
            status = -2;
            Log.e("Category", String.format(Locale.US, "Error! Could not parse the JSON %s list", "categories"));
            Log.e("Category", e.getMessage());
        }

        if (categoryJsons == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // Convert the json objects to categories.
        int numJsons = categoryJsons.length();
        // Entries that are not objects, or that Factory rejects, are skipped. The result can
        // therefore be shorter than the array, or empty.
        for (int i = 0; i < numJsons; i += 1) {
            JSONObject jsonObject = categoryJsons.optJSONObject(i);

            Category category = null;

            if (jsonObject == null) {
                Log.e("Category", String.format("Could not create Category at %1$d from JSON \"%2$s\".", i, jsonObject));
                continue;
            }

            try {
                category = Factory.buildCategory(jsonObject);
            } catch (IllegalArgumentException e) {
                Log.e("Category", e.getMessage());
            }

            if (category != null) {
                result.add(category);
            }
        }

        return result;
    }

    /**
     * Executes the post-execution callback with the loaded result.
     *
     * @param result The result that was retrieved.
     */
    @Override
    public void onPostExecute(List<Category> result) {
        // Stored before the callback is posted, so the callback can read it through getCategories.
        categories = result;

        if (handler != null && postExecuteCallback != null) {
            handler.post(postExecuteCallback);
        }
    }

    /**
     * Retrieves the request status of the task.
     *
     * @return 0 if the task has not started, 1 once it has started, or negative values
     * representing different errors if processes did not complete normally.
     */
    public int getResultStatus() {
        return status;
    }

    @Override
    public void onCancelled() {
        // Status keeps its negative error code, or stays 1 when the cancel came from outside.
        if (handler != null && cancelCallback != null) {
            handler.post(cancelCallback);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so status reads 1 while the fetch is in
        // progress.
        status = 1;

        if (handler != null && preExecuteCallback != null) {
            handler.post(preExecuteCallback);
        }
    }
}
