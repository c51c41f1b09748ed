/*
 * Sends a multipart/form-data POST over HTTPS and returns the reply body as text. The constructor
 * opens the connection and the request body at once; callers then add text fields with addField
 * and finish with readResponse or readStatusCode, which writes the closing boundary, closes the
 * body and reads the reply, so no field can be added after that point.
 */
package app.network;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;

public class MultipartUpload {
    private URL url;
    private HttpsURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private final String boundary;
    private int responseCode = -1;
    private String charsetName;

    public MultipartUpload(Uri.Builder uriBuilder, String charset) throws IOException {
        charsetName = charset;
        this.url = new URL(uriBuilder.toString());
        // The boundary is built from the current time in milliseconds, e.g. 12345 gives
        // ===12345===.
        this.boundary = format(Locale.US, "===%d===", currentTimeMillis());

        // The cast needs an HTTPS URL; an http URL yields a plain HttpURLConnection and the cast
        // throws ClassCastException.
        this.connection = (HttpsURLConnection) this.url.openConnection();
        this.connection.setInstanceFollowRedirects(true);
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary );
        this.outputStream = this.connection.getOutputStream();
        this.writer = new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);

    }

    public String readResponse() throws IOException {
        StringBuffer response = new StringBuffer();
        this.writer.append("\r\n").flush();
        this.writer.append("--" + this.boundary + "--").append("\r\n");
        this.writer.close();

        this.responseCode = this.connection.getResponseCode();

        // Only 200 is accepted; any other code, including other 2xx codes, disconnects and throws
        // IOException.
        if (this.responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body comes back joined with
                    // no separators.
                    response.append(line);
                }
            } finally {
                reader.close();
                this.connection.disconnect();
            }
        } else {
            this.connection.disconnect();
            throw new IOException("Server returned non-OK status: " + this.responseCode);
        }

        return response.toString();
    }

    /**
     * Goes through readResponse, so a non-200 status throws instead of being returned; any value
     * returned is 200.
     */
    public Integer readStatusCode() throws IOException {
        readResponse();
        return this.responseCode;
    }

    /**
     * Writes one part: the boundary line, headers naming the field and charset, a blank line, then
     * the value.
     */
    public void addField(String name, String value) {
        this.writer.append("--" + this.boundary).append("\r\n");
        this.writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        this.writer.append("Content-Type: text/plain; charset=" + this.charsetName).append("\r\n").append("\r\n");
        this.writer.append(value).append("\r\n");
        this.writer.flush();
    }
}
