package app.network;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.cache.Pair;

/**
 * AsyncTask used to download an image and hand the resulting drawable to a handler.
 */
public class DrawableTask extends AsyncTask<String, Void, Drawable> {
    /**
     * Allows communication back to the original thread.
     */
    Handler handler;

    /**
     * Called on the UI thread when the task is executed.
     */
    Runnable startCallback;

    /**
     * Called when the task is successfully cancelled.
     */
    Runnable cancelCallback;

    /**
     * The url to be downloaded by this task.
     */
    private String url;

    /**
     * Only the three-argument constructor is usable from outside this class.
     */
    private DrawableTask() {
    }

    /**
     * Creates a new DrawableTask to load an image into a drawable.
     *
     * @param handler The handler that provides access to the running thread.
     */
    public DrawableTask(Handler handler, Runnable startCallback, Runnable cancelCallback) {
        this.handler = handler;
        this.startCallback = startCallback;
        this.cancelCallback = cancelCallback;
    }

    @Override
    protected Drawable doInBackground(String... args) {
        // Executing without a URL cancels the task: only cancelCallback runs and no message is
        // sent.
        if (args.length == 0) {
            Log.d("Fetch Drawable", "No URL provided. Cancelling.");
            cancel(true);
            return null;
        }

        // Only the first argument is used. It is kept so that onPostExecute can pair the image
        // with its URL.
        url = args[0];
        Log.v("Fetch Drawable", String.format("Fetching image: %1$s", url));

        Drawable result = ServerConnection.fetchDrawable(url);
        return result;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        if (handler == null) {
            return;
        }

        // Message code 1 carries the (url, drawable) pair. The drawable is null after any fetch or
        // decode failure, so the receiver must accept null.
        Pair<String, Drawable> payload = new Pair<>(url, result);

        Message msg = handler.obtainMessage(1, payload);
        handler.sendMessage(msg);
    }

    @Override
    protected void onCancelled() {
        if (handler != null && cancelCallback != null) {
            handler.post(cancelCallback);
        }
    }

    @Override
    protected void onPreExecute() {
        if (handler != null && startCallback != null) {
            handler.post(startCallback);
        }
    }
}
