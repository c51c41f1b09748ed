package app.network;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Contains protocols for creating and performing server requests.
 */
public class ServerConnection {
    /**
     * Creates the base Uri builder for server requests.
     *
     * @return A Uri builder configured for the server.
     */
    public static Uri.Builder baseUri() {
        // Every app request starts from this endpoint. The scheme must remain https because
        // fetchString casts the connection to HttpsURLConnection. The host is a setting (system
        // property cs.api.host) so that a run can point the app at another server.
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(System.getProperty("cs.api.host", "www.dealguide.example"))
                .appendPath("m")
                .appendPath("android.php");

        return builder;
    }

    /**
     * @param value A double.
     * @return The double escaped for use in a URI.
     */
    public static String encodeDouble(double value) {
        // Locale.US keeps the decimal separator a period on every device. %f always prints six
        // fractional digits, so 40.5 becomes "40.500000".
        String escapable = String.format(Locale.US, "%1$f", value);
        return Uri.encode(escapable);
    }

    /**
     * @param value An integer.
     * @return The integer escaped for use in a URI.
     */
    public static String encodeInt(int value) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        String escapable = String.format(Locale.US, "%d", value);
        return Uri.encode(escapable);
    }

    /**
     * @param value An arbitrary string.
     * @return The input escaped for use in a URI.
     */
    public static String encodeString(String value) {
        return Uri.encode(value);
    }

    /**
     * Masks the value of a "key" query parameter so it doesn't end up in the logs.
     *
     * @param builder The URI builder to describe.
     * @return The url with any key value masked.
     */
    private static String maskKey(Uri.Builder builder) {
        // toString returns the encoded URL, so the key is searched for in its encoded form. A
        // missing or empty key leaves the URL unchanged.
        Uri uri = builder.build();
        String key = uri.getQueryParameter("key");
        String url = uri.toString();
        return TextUtils.isEmpty(key) ? url : url.replace(Uri.encode(key), "***");
    }

    /**
     * Tries to retrieve a response from the given URL.
     *
     * @param builder The URI builder that will reference the data for retrieval.
     * @return Whatever the request returns if everything is successful, null otherwise.
     */
    public static String fetchString(Uri.Builder builder) {
        // Only the masked form of the URL is ever logged by this method.
        Log.d("Connection", maskKey(builder));

        // Validate the given url.
        URL url = null;
        try {
            url = new URL(builder.toString());
        } catch (MalformedURLException e) {
            Log.e("Connection", String.format(Locale.US, "Bad url: \"%s\"", maskKey(builder)));
            Log.e("Connection", e.getMessage());
        }

        if (url == null) {
            return null;
        }

        // Try to create a connection.
        HttpsURLConnection connection = null;
        // Stays -1 when connect or getResponseCode throws, and the status check below rejects it.
        int status = -1;

        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are followed. The host check below then rejects any response whose final
            // host differs from the requested one, ignoring case.
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(true);
            connection.connect();
            status = connection.getResponseCode();
        } catch (IOException e) {
            Log.e("Connection", e.getMessage());
        }

        if (connection == null) {
            Log.w("Connection", "Could not establish connection to Deal Guide.");
            return null;
        } else if (status / 100 != 2) {
            Log.e("Connection", String.format("Received %03d response from Deal Guide.", status));
            connection.disconnect();
            return null;
        } else if (!url.getHost().toLowerCase(Locale.US).equals(connection.getURL().getHost().toLowerCase(Locale.US))) {
            // Redirected to a different url.
            Log.e("Connection", String.format("Received %03d response from Deal Guide.", status));
            return null;
        }

        InputStream ins = null;
        try {
            ins = connection.getInputStream();
        } catch (IOException e) {
            Log.e("Connection", e.getMessage());
        }

        if (ins == null) {
            // We're not sure what we got, but it's not valid.
            Log.e("Connection", "Could not get input from the connection.");
            return null;
        }

        InputStreamReader inputReader = null;
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            inputReader = new InputStreamReader(ins, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Connection", e.getMessage());
        }

        if (inputReader == null) {
            Log.e("Connection", "Could not read input from the connection.");
            return null;
        }

        BufferedReader buffer = new BufferedReader(inputReader);
        StringBuilder sb = new StringBuilder();

        String line = "";

        try {
            // line starts as "" so the first append adds nothing. readLine strips line
            // terminators, so the returned text has its lines joined with no newlines.
            while (line != null) {
                sb.append(line);
                line = buffer.readLine();
            }
        } catch (IOException e) {
            Log.e("Connection", e.getMessage());
            // A read failure reuses status -1 as a flag so that the check below returns null.
            status = -1;
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                // Nothing more can be done with a stream that fails to close.
            }
            connection.disconnect();
        }

        if (status < 0) {
            Log.e("Connection", "Could not read input from the connection buffer.");
            return null;
        }

        return sb.toString();
    }

    /**
     * Tries to retrieve an image from the given URL.
     *
     * @param downloadUrl The string url to download.
     * @return A drawable if everything is successful, null otherwise.
     */
    public static Drawable fetchDrawable(String downloadUrl) {
        // Applies the same URL, status and host checks as fetchString, but sets no redirect or
        // cache options.
        Log.d("Connection", downloadUrl);

        // Validate the given url.
        URL url = null;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            Log.e("Connection", String.format(Locale.US, "Bad url: \"%s\"", downloadUrl));
            Log.e("Connection", e.getMessage());
        }

        if (url == null) {
            return null;
        }

        // Try to create a connection.
        HttpsURLConnection connection = null;
        int status = -1;

        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            status = connection.getResponseCode();
        } catch (IOException e) {
            Log.e("Connection", e.getMessage());
        }

        if (connection == null) {
            Log.w("Connection", "Could not establish connection to Deal Guide.");
            return null;
        } else if (status / 100 != 2) {
            Log.e("Connection", String.format("Received %03d response from Deal Guide.", status));
            connection.disconnect();
            return null;
        } else if (!url.getHost().toLowerCase(Locale.US).equals(connection.getURL().getHost().toLowerCase(Locale.US))) {
            // Redirected to a different url.
            Log.e("Connection", String.format("Received %03d response from Deal Guide.", status));
            return null;
        }

        InputStream ins = null;
        try {
            ins = connection.getInputStream();
        } catch (IOException e) {
            Log.e("Connection", e.getMessage());
        }

        if (ins == null) {
            // We're not sure what we got, but it's not valid.
            Log.e("Connection", "Could not get input from the connection.");
            return null;
        }

        // Returns null when the bytes cannot be decoded as an image.
        try {
            return Drawable.createFromStream(ins, "n/a");
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                // Nothing more can be done with a stream that fails to close.
            }
            connection.disconnect();
        }
    }
}
