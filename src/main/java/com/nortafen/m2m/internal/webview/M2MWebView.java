/*
 * Keeps one hidden, transparent web view per process that loads an ad page from the service
 * config. It drives the page through JavaScript calls (preload, prepareToShow, unload) and tracks
 * progress in a static State shared by all callers. getInstance builds the singleton; prepare then
 * loads the ad URL when the device is online, and a connectivity receiver repeats prepare on each
 * network change. preload runs once per setup, showAd and show drive an ad session object, and
 * resetIfNeeded or scheduleUnload unload the page. destroyInstance tears the view down, while the
 * static state and didPreload flag outlive it.
 */
package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ConnectivityMonitor;

import d.b.a.a.a.d.a_2;
import d.b.a.a.a.d.b_2;
import d.b.a.a.a.d.c_2;
import d.b.a.a.a.d.d_2;
import d.b.a.a.a.d.f_2;
import d.b.a.a.a.d.g_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class M2MWebView extends WebView {

    /**
     * Context given to the constructor, which need not be the application context; destroyInstance
     * reaches the application context through it to unregister the receiver.
     */
    private Context appContext;

    /**
     * States of the shared web view.
     */
    public enum State {
        INITIALIZING,
        SETUPCOMPLETE,
        PRELOADING,
        PRELOADCOMPLETE,
        READYTOSHOW,
        SHOWING,
        CLEAN,
        FAILURE,
        UNDEFINED
    }

    /**
     * Static, so it is shared by all instances and not reset by destroyInstance; getInstance sets
     * it to UNDEFINED for each new view.
     */
    private static M2MWebView.State state = M2MWebView.State.UNDEFINED;
    private static M2MWebView instance = null;
    private M2MWebViewClient webViewClient;
    private b_2 adSession;
    /**
     * Lets the preload script run only once; prepare and a switch to SETUPCOMPLETE clear it.
     */
    private static boolean didPreload = false;
    /**
     * Placed unquoted inside the preload(...) script call, so it must be a valid JavaScript
     * expression.
     */
    public String payload = null;
    /**
     * Remembered so the connectivity receiver can pass the same listener back to prepare.
     */
    private M2MWebViewClientListener clientListener = null;

    private static String logTag = "inmarket." + M2MWebView.class.getSimpleName();

    private M2MWebView(Context context) {
        super(context);

        appContext = context;
        addJavascriptInterface(new M2MJsInterface(this), "M2MWebView");
        // connectivityMonitor is a field initializer, which runs before this constructor body, so
        // it is not null here; destroyInstance unregisters it from the same application context.
        context.getApplicationContext().registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Creates the singleton on the first call and returns it afterwards. The context is used only
     * on that first call, and synchronization keeps two threads from building two views.
     */
    public static synchronized M2MWebView getInstance(final Context wContext) {
        if (instance == null) {
            // construct a new instance
            M2MWebView webView = new M2MWebView(wContext);

            // set it invisible
            webView.setVisibility(View.GONE);

            // make it transparent
            webView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.TOP;
            webView.setLayoutParams(params);

            // set webview settings
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setWebChromeClient(new WebChromeClient() {
                private String tag = "inmarket.M2MWebView$WebChromeClient";

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.debug(tag, "onProgressChanged() - url " + view.getUrl() + ", current progress: " + newProgress + "%");
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.debug(tag, "onConsoleMessage() - console: " + consoleMessage.message()
                            + " -- From line "
                            + consoleMessage.lineNumber()
                            + " of "
                            + consoleMessage.sourceId());
                    return true;
                }

                // Handles window.open requests by adding a plain child web view and returning it
                // through the transport message; sendToTarget completes the request.
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    Log.debug(tag, "onCreateWindow() - spawning new webview");
                    WebView newWebView = new WebView(wContext);
                    view.addView(newWebView);
                    android.webkit.WebView.WebViewTransport transport =
                            (android.webkit.WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    return true;
                }
            });

            // Uses the overload below, so the webViewClient field is set along with the platform
            // client.
            webView.setWebViewClient(new M2MWebViewClient(webView));

            webView.payload = com.nortafen.m2m.internal.State.getInstance().getDecisionData().getCompleteActionPayload();

            WindowManager wm = (WindowManager) wContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point displaySize = new Point();

            display.getSize(displaySize);
            int width = displaySize.x;
            int height = displaySize.y;
            Log.verbose(logTag, String.format("instance() - using dimensions: %d, %d", width, height));

            // Gives the view the full display size directly, because it is built GONE and outside
            // any layout pass.
            webView.layout(0, 0, width, height);

            // Clears any state left by a destroyed view before the new instance is published.
            setState(M2MWebView.State.UNDEFINED);
            instance = webView;
            Log.verbose(logTag, "instance() - returning a new M2MWebView " + webView);
        }
        return instance;
    }

    public static M2MWebView.State getState() {
        return state;
    }

    /**
     * Not synchronized. Setting the current state again does nothing, so it neither logs nor
     * clears didPreload; entering SETUPCOMPLETE allows preload to run again.
     */
    public static void setState(State s) {
        if (M2MWebView.state == s) {
            // no change
            return;
        }
        Log.verbose(logTag, "setState from "+ M2MWebView.state + " to " + s);
        state = s;
        if (state == State.SETUPCOMPLETE) {
            didPreload = false;
        }
    }

    public void releaseSession() {
        if (adSession != null) {
            adSession.a();
            adSession = null;
        }
    }

    /**
     * Detaches and blanks the view, pauses it, drops child windows, clears client listeners and
     * the client, and unregisters the receiver, calling destroy last. instance is cleared first,
     * so a later getInstance builds a fresh view.
     */
    public static synchronized void destroyInstance() {
        Log.verbose(logTag, "destroyInstance() - old webview " + instance);
        M2MWebView oldInstance = instance;
        instance = null;
        if (oldInstance != null) {
            if (oldInstance.getParent() != null) {
                ((ViewGroup) oldInstance.getParent()).removeView(oldInstance);
            }
            oldInstance.loadUrl("about:blank");
            oldInstance.onPause();
            oldInstance.removeAllViews();
            // remove web view client listeners
            oldInstance.getWebViewClient().removeAllListeners();
            // Resolves to the M2MWebViewClient overload, so the webViewClient field is cleared
            // too.
            oldInstance.setWebViewClient(null);


            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; any exception is swallowed so destroy still runs.
            try {
                // the receiver was registered on the application context
                oldInstance.appContext.getApplicationContext().unregisterReceiver(oldInstance.connectivityMonitor);
            } catch (Exception e) {
                // ignore exception if not registered
            }

            oldInstance.destroy();
        }
    }

    /**
     * This and the next two methods use the static instance without a null check, so getInstance
     * must have run with no destroyInstance since.
     */
    public static synchronized void showInstance() {
        instance.show();
    }

    public static synchronized void startInstance() {
        instance.showAd();
    }

    public static synchronized void releaseInstance() {
        instance.releaseSession();
    }

    /**
     * Adds the listener to the client and remembers it; a null listener keeps the previous one.
     * When online and UNDEFINED or CLEAN it loads the config's ad URL. When SETUPCOMPLETE it
     * replays load-finished instead of reloading. In any other state, or offline, it does nothing,
     * and the connectivity receiver calls it again on the next network change.
     */
    public void prepare(M2MWebViewClientListener listener) {
        didPreload = false;

        if (listener != null) {
            if (webViewClient != null) {
                webViewClient.addListener(listener);
            }
            clientListener = listener;
        }

        synchronized (this) {
            if (ConnectivityMonitor.isConnected(getContext())) {
                if (((state == State.UNDEFINED || state == State.CLEAN) && appContext != null)) {
                    M2MSvcConfig config = M2MSvcConfig.load(appContext);
                    if (config != null) {
                        Log.verbose(logTag, String.format("prepare() - loading ad url %s", config.getAdUrl()));
                        loadUrl(config.getAdUrl());
                    } else {
                        Log.verbose(logTag, String.format("prepare() - mConfig is null, so NOT loading ad url %s", config.getAdUrl()));
                    }
                } else if (state == State.SETUPCOMPLETE) {
                    Log.verbose(logTag, "prepare() - webview state is " + state + ", so calling webViewClient.useLoadFinishedListener()");
                    webViewClient.notifyLoadFinished();
                } else {
                    Log.verbose(logTag, String.format("prepare() - not trying to loadAdUrl given state=%s and wContext=%s", state, appContext));
                }
            } else {
                Log.verbose(logTag, "prepare() - we are not connected");
            }
        }
    }

    /**
     * Each connectivity broadcast reruns prepare on the current singleton with the last listener,
     * which retries a load that was skipped while offline.
     */
    private ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getInstance(context).prepare(clientListener);
        }
    };

    /**
     * Unloads only when the state is PRELOADCOMPLETE, or SHOWING with a callback. It then attaches
     * a one-shot listener that removes itself and runs onComplete on error or on activity removal.
     * In any other state a given onComplete runs at once: CLEAN with a callback runs it
     * immediately, while SHOWING with no callback does nothing.
     */
    public void resetIfNeeded(final Runnable onComplete) {
        Log.debug(logTag, "resetIfNeeded() - State before Reset:" + state.toString());
        if (state == M2MWebView.State.PRELOADCOMPLETE || (state == M2MWebView.State.SHOWING && onComplete != null)) {
            Log.verbose(logTag, "resetIfNeeded() - unloading, given then state is " + state + " and onComplete is null == " + (onComplete == null));

            getWebViewClient().addListener(new GenericM2MWebViewClientListener() {
                @Override
                public void onError(M2MError error, M2MWebView wv) {
                    if (wv.getWebViewClient() != null) {
                        wv.getWebViewClient().removeListener(this);
                    }
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }

                @Override
                public void removeM2MWebViewActivity(M2MWebView wv) {
                    if (wv.getWebViewClient() != null) {
                        wv.getWebViewClient().removeListener(this);
                    }
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });

            scheduleUnload();
            // Cleared so the next preload fetches a fresh payload from the decision data.
            payload = null;
        } else {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * evaluateJavascript exists only from KitKat on; older versions run the code as a javascript:
     * URL.
     */
    public void runJavascript(String code) {
        Log.debug(logTag, "javascriptWrapper(" + code + ")");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code);
        }
    }

    /**
     * Exceptions from the session call are printed, not thrown.
     */
    public void show() {
        try {
            a_2.a(adSession).a();
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the preload script at most once until didPreload is cleared, and never while SHOWING,
     * PRELOADING or PRELOADCOMPLETE. Example: with state SETUPCOMPLETE, didPreload false and
     * payload {"x":1}, it sets PRELOADING and runs preload({"x":1}); a second call only logs.
     */
    public void preload() {
        if (!didPreload && state != M2MWebView.State.SHOWING && state != M2MWebView.State.PRELOADING && state != M2MWebView.State.PRELOADCOMPLETE) {
            didPreload = true;
            if (payload == null) {
                Log.verbose(logTag, String.format("preload() - this.payload was null, so getting complete action payload"));
                payload = com.nortafen.m2m.internal.State.getInstance().getDecisionData().getCompleteActionPayload();
            }
            if (payload != null) {
                Log.verbose(logTag, String.format("preload() - setting state to PRELOADING and calling javascriptWrapper preload"));
                setState(State.PRELOADING);
                runJavascript("preload(" + payload + ")");
            } else {
                Log.verbose(logTag, String.format("preload() - this.payload still null, so doing nothing"));
            }
        } else {
            Log.verbose(logTag, String.format("preload() - not preloading, given that didPreload=%s and state=%s", didPreload, state));
        }
    }

    public void prepareToShow() {
        runJavascript("prepareToShow()");
    }

    /**
     * Builds the session object once, registering the static instance rather than this object, and
     * then makes its start call; later calls only repeat that start call. If creating the session
     * throws, adSession stays null and the next call tries again.
     */
    public void showAd() {
        if (adSession == null) {

            f_2 impressionOwner = f_2.NATIVE;

            try {
                String omsdkJsServiceContent = "";
                d_2 adSessionContext = d_2.a(g_2.a("Inmarket", "339-411"), instance, omsdkJsServiceContent);

                c_2 adSessionConfiguration = c_2.a(impressionOwner, null, false);

                adSession = b_2.a(adSessionConfiguration, adSessionContext);
                adSession.a(instance);

                adSession.b();
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            try {
                adSession.b();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the ad session now and runs the page's unload() script after 1.5 seconds. A
     * listener stays on the client until activity removal is reported or 3 seconds pass, whichever
     * comes first, and the shared AtomicBoolean lets only the first of the two remove it. Needs a
     * non-null webViewClient.
     */
    public void scheduleUnload() {
        final AtomicBoolean unloaded = new AtomicBoolean(false);
        final M2MWebViewClientListener listener = new GenericM2MWebViewClientListener() {
            @Override
            public void removeM2MWebViewActivity(M2MWebView wv) {
                if (!unloaded.get()) {
                    unloaded.set(true);

                    if (instance != null && instance.webViewClient != null) {
                        instance.webViewClient.removeListener(this);
                    }
                }
            }
        };

        this.webViewClient.addListener(listener);

        // Acts on the static instance, which need not be this view.
        releaseInstance();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runJavascript("unload()");
            }
        }, 1500);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!unloaded.get()) {
                unloaded.set(true);
                if (instance != null && instance.webViewClient != null) {
                    instance.webViewClient.removeListener(listener);
                }
            }
        }, 3000);
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns the field set by the overload below; it is null until getInstance sets a client and
     * after destroyInstance.
     */
    @Override
    public M2MWebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public void setWebViewClient(M2MWebViewClient client) {
        this.webViewClient = client;
        super.setWebViewClient(client);
    }
}
