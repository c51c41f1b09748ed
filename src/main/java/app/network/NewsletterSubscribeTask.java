package app.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the newsletter subscription form for an address and the chosen lists. The listener hears
 * onSubscribeStarted first, then onSuccess when the form endpoint answers 2xx, else onFailure.
 */
public class NewsletterSubscribeTask extends AsyncTask<Void, Void, Boolean> {
    public interface Listener {
        void onSubscribeStarted();

        void onSuccess();

        void onFailure();
    }

    private final String address;
    private final boolean instore;
    private final boolean online;
    private final boolean grocery;
    private Listener listener;

    public NewsletterSubscribeTask(String address, boolean instore, boolean online, boolean grocery) {
        this.address = address;
        this.instore = instore;
        this.online = online;
        this.grocery = grocery;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The form's address is a setting (system property cs.newsletter.url) so that a run can point
     * the app at another server.
     */
    static String formUrl() {
        return System.getProperty("cs.newsletter.url", "https://www.newsletter.example/e/proc.php");
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onSubscribeStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The fixed fields of the form, then one nlbox[] field for each chosen list.
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("f", "1267")
                .appendQueryParameter("s", "")
                .appendQueryParameter("c", "0")
                .appendQueryParameter("m", "0")
                .appendQueryParameter("act", "sub")
                .appendQueryParameter("email", address);
        if (instore) form.appendQueryParameter("nlbox[]", "4");
        if (online) form.appendQueryParameter("nlbox[]", "12");
        if (grocery) form.appendQueryParameter("nlbox[]", "8");
        byte[] body = form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(formUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            Log.e("Newsletter", String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean subscribed) {
        if (listener == null) {
            return;
        }
        if (subscribed) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
