/*
 * Handles "ad_deeplink" actions by opening the action's url as an activity. handle moves to a
 * background task to read the Android Context, then posts to the main looper to build the intent
 * and start it. isReady returns false while the web view is SHOWING, so the request can be
 * deferred.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebView;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class AdDeepLinkActionHandler extends ActionHandler {

    static String TAG = "inmarket." + AdDeepLinkActionHandler.class.getCanonicalName();

    public AdDeepLinkActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    public boolean isReady(ActionHandlerContext ctx) {
        // if the WebView for the app is showing, we will defer a request for a deeplink
        return M2MWebView.getState() != M2MWebView.State.SHOWING;
    }

    public String getUrl() {
        return this.data.optString("url");
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void handle(final ActionHandlerContext context) {
        // take the url, and fire an Intent at it
        final String url = getUrl();
        // A missing url gives an empty string through optString, and then nothing happens.
        if (url.length() > 0) {
            // delegate the logic to a background thread
            ExecutorUtil.runInBackground(new Runnable() {

                @Override
                public void run() {
                    // Read before posting, so the main-thread runnable uses this captured value.
                    final Context actualContext = context.getContext();

                    // the dispatch must happen on the main thread, so submit a new request with the Handler
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Intent intent = null;
                                try {
                                    // parseUri accepts intent-style as well as plain URIs.
                                    // Clearing the component and selector drops any explicit
                                    // target named in the url, so the intent is resolved through
                                    // browsable intent filters.
                                    intent = Intent.parseUri(url, 0);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                } catch (URISyntaxException e) {
                                    Log.warnWithThrowable(TAG, "Unable to parse url " + url, e);
                                }
                                // When the url cannot be parsed as an intent, it falls back to a
                                // plain ACTION_VIEW of the url.
                                if (intent == null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }
                                if (M2mConstants.isHoneycombOrNewer) {
                                    // NEW_TASK lets startActivity work from a non-Activity
                                    // context, and SINGLE_TOP with CLEAR_TOP reuse an existing
                                    // instance of the target. Both branches add the same flags.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                                actualContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.warnWithThrowable(TAG, "AdDeepLinkActionHandler::handle() - Unable to find activity for deeplink " + url, e);
                            }
                        }

                    });
                }

            });
        }
    }

}
