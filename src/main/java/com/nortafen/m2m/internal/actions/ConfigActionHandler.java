package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies server-sent configuration and preloads the ad WebView when its url changes.
 */
public class ConfigActionHandler extends ActionHandler {

    static String TAG = "inmarket." + ConfigActionHandler.class.getSimpleName();

    public ConfigActionHandler(JSONObject data) {
        super(data);
    }

    private Context context2 = null;

    @Override
    protected void handle(ActionHandlerContext context) {
        // Kept in a field for use inside the main-thread callback.
        context2 = context.getContext();
        // check if the engagement url has changed
        boolean reloadNeeded = false;

        Context ctx = context.getContext();
        M2MSvcConfig config = M2MSvcConfig.load(ctx);

        // An absent field resets the offset to 0.
        int serverOffset = this.data.optInt("server_offset", 0);
        config.setServerTimeOffset(serverOffset);

        // set the "debug log" mode based on server message
        int enableDebugLog = this.data.optInt("debug_log", -1);
        if (enableDebugLog != -1) {
            config.setEnableDebugLog(enableDebugLog > 0 ? true : false);
        }

        // the types of device log entries to send while debug logging is on
        JSONArray logTypes = this.data.optJSONArray("debug_log_types");
        if (logTypes != null) {
            List<String> types = new ArrayList<>();
            for (int i = 0; i < logTypes.length(); i++) types.add(logTypes.optString(i));
            config.setDeviceLogTypes(types);
        }

        // An absent field leaves the current ad url as it is.
        String url = this.data.optString("interstitial_url", "");

        // finish the url setup
        StringBuilder fullUrlSb = new StringBuilder(url);
        // For example, "h/p" becomes "h/p?os_type=android&relsno=339", while "h/p?a=1" gets "&"
        // instead.
        fullUrlSb
            .append(url.contains("?") ? "&os_type=android&relsno=" : "?os_type=android&relsno=")
            .append("339");
        String fullUrl = fullUrlSb.toString();
        // is the url the same as the configured ad url?
        if (url.length() > 0 && !fullUrl.equalsIgnoreCase(config.getAdUrl())) {
            Log.debug(TAG,"engagement :  "+fullUrl+ " != ad url "+ config.getAdUrl());
            config.setAdUrl(fullUrl);
            reloadNeeded = true;
        }
        else {
            Log.debug(TAG,"engagement :  "+fullUrl+ " = ad url "+ config.getAdUrl());
        }

        // save the config
        config.save(context.getContext());

        // force a preload (but not a render) if the ad url has changed
        if (reloadNeeded) {
            // WebView work must run on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // An on-screen ad is left in its current state.
                if (M2MWebView.getState() != M2MWebView.State.SHOWING) {
                    M2MWebView.setState(M2MWebView.State.UNDEFINED);
                }

                M2MWebView.getInstance(context2).prepare(new GenericM2MWebViewClientListener() {
                    // Each callback removes its listener, so the listener fires only once.
                    @Override
                    public void loadFinished(M2MWebView caller) {
                        Log.verbose(TAG, "handle() - client.loadFinished() - so reseting if needed, and then preloading");
                        // unbind from this point on
                        if (caller.getWebViewClient() != null) {
                            caller.getWebViewClient().removeListener(this);
                            caller.resetIfNeeded(null);
                            caller.preload();
                        }
                    }

                    @Override
                    public void onError(M2MError err, M2MWebView caller) {
                        Log.forcedLogger.error("inmarket.M2M", "Error:" + err.toJson().toString() );
                        // unbind from this point on
                        if (caller.getWebViewClient() != null) {
                            caller.getWebViewClient().removeListener(this);
                            caller.resetIfNeeded(null);
                        }
                    }
                });
            });
        }
    }

}
