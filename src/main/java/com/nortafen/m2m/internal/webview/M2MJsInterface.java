/*
 * Bridge exposed to page JavaScript. postMessage parses a JSON string and, when its url field is
 * non-empty, passes that URL to the web view client's URL handling on the main thread.
 */
package com.nortafen.m2m.internal.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class M2MJsInterface {

    /** WebView which emits HTML5 postMessage events. */
    private M2MWebView webView = null;

    M2MJsInterface(M2MWebView w) {
        this.webView = w;
    }

    /** Emulating use of a href or window.open */
    @JavascriptInterface
    public void callUri(final String uri) {
        // Bridge methods run on a WebView background thread, so the client call is posted to the
        // main looper.
        Looper mainLooper = Looper.getMainLooper();

        new Handler(mainLooper).post(
                () -> webView.getWebViewClient().shouldOverrideUrlLoading(webView, uri)
        );

    }

    @JavascriptInterface
    public void postMessage(String msg) {
        try {
            JSONObject message = new JSONObject(msg);
            // optString returns an empty string for a missing url, so such messages are ignored;
            // text that is not valid JSON is only logged.
            if (message.optString("url").length() > 0) {
                callUri(message.optString("url"));
            }
        } catch (JSONException e) {
            Log.errorWithThrowable("inmarket.." +
                    com.nortafen.m2m.internal.webview.M2MJsInterface.class.getSimpleName(),
                    "Unable to parse " + msg, e);
        }
    }
}
