package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import org.json.JSONObject;

/**
 * Queues an engagement: the decision's complete response is already the web view's payload
 * (OkNetworkTask), so the ad page preloads it; once the page has, the app hears
 * engagementReceived and may show it (M2MBeaconMonitor.f()).
 */
public class QueueInterstitialActionHandler extends ActionHandler {
    public QueueInterstitialActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        final Context ctx = context.getContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            M2MWebView webView = M2MWebView.getInstance(ctx);
            webView.payload = null;
            webView.prepare(new GenericM2MWebViewClientListener() {
                @Override
                public void loadFinished(M2MWebView caller) {
                    caller.preload();
                }

                @Override
                public void preloadCompleted(M2MWebView caller) {
                    if (caller.getWebViewClient() != null) {
                        caller.getWebViewClient().removeListener(this);
                    }
                    State.getInstance().getListenerManager().engagementReceived();
                }
            });
        });
    }
}
