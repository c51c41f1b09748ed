package com.nortafen.m2m.internal.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class M2MWebViewClient extends WebViewClient {
    private static final String TAG = "inmarket." + M2MWebViewClient.class.getSimpleName();

    /**
     * Counts down the page-load timeout; it is replaced on each startTimer call and cancelled when
     * a page finishes without error.
     */
    private CountDownTimer timer;
    /**
     * Set by onPageFinished and cleared by onPageStarted; until it is true,
     * shouldOverrideUrlLoading lets the WebView load every URL itself.
     */
    private boolean pageFinished = false;
    /**
     * Set when a load error that is not ignored is reported; while true, onPageFinished does
     * nothing, and the next onPageStarted clears it.
     */
    private boolean errorOccurred = false;
    /**
     * Changed only by tasks posted to the main looper or by removeAllListeners; notifyListeners
     * iterates a copy of it while holding its lock.
     */
    private List<M2MWebViewClientListener> listeners = new ArrayList();
    /**
     * Reflection target for notifyListeners: each event name must match a public method of this
     * interface.
     */
    private static final Class LISTENER_CLASS = M2MWebViewClientListener.class;
    private M2MWebView webView;
    /**
     * Main-thread handler used both for changes to the listener list and for delivering every
     * listener call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loaded once in the constructor; supplies the log-request regex and the ad URL that is
     * logged.
     */
    private M2MSvcConfig config = null;



    /**
     * Any running countdown is cancelled first, so only one timeout is active. It lasts 20000 ms
     * and ticks every 4000 ms; unless cancelled first, onFinish resets the shared state to
     * UNDEFINED.
     */
    private void startTimer() {
        cancelTimer();
        timer = new CountDownTimer(20000, 4000) {

            @Override
            public void onTick(long millisUntilFinished) {

                Log.info(TAG,"time spent "+ millisUntilFinished);

            }

            @Override
            public void onFinish() {
                Log.verbose(TAG, "startTimer()$onFinish() - setting M2MWebView state to UNDEFINED");
                M2MWebView.setState(M2MWebView.State.UNDEFINED);
            }
        }.start();
    }


    /**
     * Keeps the timer reference after cancelling; before any timer exists, the call only logs.
     */
    private void cancelTimer() {
        if (timer != null) {
            Log.verbose(TAG, "cancelTimer() - canceling timeOutCountDown");
            timer.cancel();
        } else {
            Log.verbose(TAG, "cancelTimer() - timeOutCountDown is null, so doing nothing");
        }
    }


    /**
     * The lock covers only the posting. The add or remove itself runs later on the main thread, so
     * events dispatched before that task runs do not see the change. A listener already present is
     * not added twice.
     */
    private void updateListener(final M2MWebViewClientListener listener, final boolean add) {
        synchronized (listeners) {
            this.handler.post(() -> {
                if (add) {
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                } else {
                    listeners.remove(listener);
                }
            });
        }
    }


    /**
     * Returns this client so calls can be chained.
     */
    public M2MWebViewClient addListener(M2MWebViewClientListener listener) {
        updateListener(listener, true);
        return this;
    }

    /**
     * Unlike add and remove, this clears the list at once on the calling thread, so add or remove
     * tasks still queued on the main looper are applied afterwards.
     */
    public void removeAllListeners() {
        synchronized (listeners) {
            while (listeners.size() > 0) {
                listeners.remove(0);
            }
        }
    }

    /**
     * Sends the same loadFinished event that onPageFinished sends.
     */
    void notifyLoadFinished() { notifyListeners("loadFinished", webView); }

    public void removeListener(M2MWebViewClientListener listener) {
        updateListener(listener, false);
    }

    public M2MWebViewClient(M2MWebView webView) {
        this.webView = webView;
        this.config = M2MSvcConfig.load(webView.getContext());
    }


    // Looks up the listener method by name and argument classes and invokes it on every listener on the main thread.
    private synchronized void notifyListeners(String methodName, Object... args) {
        // Parameter types are the runtime classes of the arguments, and Class.getMethod needs an
        // exact match on declared parameter types. So ("fireIntent", webView, intent) resolves
        // only to a method taking exactly those classes, and every argument must be non-null
        // because getClass is called on each.
        Class[] classes = new Class[args.length];

        for (int i = 0; i < args.length; ++i) {
            classes[i] = args[i].getClass();
            Log.defaultLogger.debug(TAG, "useListeners() - Class for method " + methodName + ": " + classes[i].getSimpleName());
        }

        try {
            // The lookup runs on the calling thread before posting; if no matching public method
            // exists, the exception is printed and no listener is called.
            Method method = LISTENER_CLASS.getMethod(methodName, classes);
            this.handler.post(() -> {
                synchronized (this.listeners) {
                    // Iterating over a copy keeps this loop intact if a listener call changes the
                    // list; an exception from one listener is logged and the others are still
                    // called.
                    for (M2MWebViewClientListener listener : new ArrayList<>(this.listeners)) {
                        try {
                            method.invoke(listener, args);
                        } catch (Exception e) {
                            Log.errorWithThrowable(TAG, "useListeners() - Attempt to invoke " + listener.getClass().getSimpleName() + "::" + methodName + " caused exception: " + e.getMessage(), e);
                        }
                    }

                }
            });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * When an error was flagged since the last page start, nothing happens: the state is
     * unchanged, the timeout keeps running and no loadFinished is sent.
     */
    public synchronized void onPageFinished(WebView view, String url) {
        if (!this.errorOccurred) {
            // Opens shouldOverrideUrlLoading to m2m and other custom links.
            this.pageFinished = true;
            SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String date = dfm.format(new Date());
            Log.defaultLogger.debug(TAG, "onPageFinished() - " + ("finished loading " + url + " at " + date));
            M2MWebView.setState(M2MWebView.State.SETUPCOMPLETE);
            this.cancelTimer();
            this.notifyListeners("loadFinished", this.webView);
            super.onPageFinished(view, url);
            Log.verbose(TAG, "url: " + url+"ad url config "+this.config.getAdUrl());
        }
    }


    public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Both flags are reset so each load is judged on its own, and an error on an earlier page
        // no longer blocks onPageFinished.
        this.pageFinished = false;
        this.errorOccurred = false;
        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String date = dfm.format(new Date());
        Log.defaultLogger.debug(TAG, "onPageStarted() - " + ("started loading " + url + " at " + date));
        M2MWebView.setState(M2MWebView.State.INITIALIZING);
        this.startTimer();
        super.onPageStarted(view, url, favicon);
    }


    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Log.error(TAG, "onReceivedError(for pre-M) - Received Error for url  " + failingUrl + " error : code " + errorCode + "error message: " + description);
        try {
            // The URL is parsed before the code check, so a malformed failingUrl ends the method
            // with a printed stack trace and no error flagged, whatever the code.
            URL furl = new URL(failingUrl);
            // Codes -10 and -15 return here without flagging an error or notifying listeners.
            if (!(errorCode != -10 && errorCode != -15)) {
                return;
            }
            // Failures on this host are logged and otherwise ignored.
            if (furl.getHost().equalsIgnoreCase("iabtechlab404.com")) {
                Log.warn(TAG, "neglecting the iab logs from iabtechlab404.com");
                return;
            }
            // Keeps the following onPageFinished from reporting success.
            this.errorOccurred = true;
            this.notifyListeners("onError", new M2MError(errorCode, description), this.webView);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.error(TAG, "onReceivedError(for M) - Received Error for url  " + request.getUrl().toString() + " error : code " + error.getErrorCode() + "error message: " + error.getDescription());
        // Uri.getHost returns null for URIs without an authority, hence the null check below.
        String failingDomain = request.getUrl().getHost();
        if (failingDomain != null && failingDomain.equalsIgnoreCase("iabtechlab404.com")) {
            Log.warn(TAG, "neglecting the iab logs from iabtechlab404.com");

        } else if (request.isForMainFrame()) {
            this.errorOccurred = true;
            this.notifyListeners("onError", new M2MError(error.getErrorCode(), error.getDescription().toString()), this.webView);
        }
    }


    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.verbose(TAG, "shouldInterceptRequest() - url: " + request.getUrl().toString());
        // Each registered interceptor sees the request while the shared interceptor collection is
        // locked, and an interceptor that throws is logged without stopping the others. No request
        // is replaced: the result is always the default from super.
        synchronized (OkNetworkTask.getInterceptors()) {
            for (OkNetworkTask.RequestInterceptor interceptor : OkNetworkTask.getInterceptors()) {
                try {
                    interceptor.onWebRequest(request);
                } catch (Exception e) {
                    Log.quietLogger.errorWithThrowable(TAG, "Exception", e);
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.verbose(TAG, "shouldInterceptRequest() Old - url: " + url);
        // String.matches needs the whole URL to match the configured regex; a matching URL is
        // reported as logRequestUrl, and loading goes on as usual.
        if (url.matches(this.config.getLogRequestUrlRegex())) {
            this.notifyListeners("logRequestUrl", this.webView, url);
        }
        return super.shouldInterceptRequest(view, url);
    }




    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.verbose(TAG, "shouldOverrideUrlLoading() - url: " + url);
        M2mURI m2M;
        boolean dismissOnSuccess = false;
        Intent intent = null;

        synchronized(this) {
            if (!this.pageFinished) {
                Log.defaultLogger.debug(TAG, "shouldOverrideUrlLoading() - not finished, so returning " + url);
                return false;
            }
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("m2m://")) {

                m2M = M2mURI.parse(url);
                Log.debug(TAG, "shouldOverrideUrlLoading() - host " + m2M.getType());
                String path;
                if (m2M.getType() == M2mURI.Type.INTERSTITIAL && (path = (String)m2M.getPath().get(0)) != null) {

                    Log.debug(TAG, "shouldOverrideUrlLoading() - path " + (String)m2M.getPath().get(0));

                    if (path.equalsIgnoreCase("didFinishPreload")) {
                        M2MWebView.setState(M2MWebView.State.PRELOADCOMPLETE);
                        this.notifyListeners("preloadCompleted", this.webView);
                    } else if (path.equalsIgnoreCase("didFinishPrepareToShow")) {
                        M2MWebView.startInstance();
                        this.notifyListeners("show", this.webView);
                    } else {
                        String title;
                        if (path.equalsIgnoreCase("didFinishLoad")) {
                            this.notifyListeners("loadFinished", this.webView);
                        } else if (path.equalsIgnoreCase("didFinishShow")) {
                            M2MWebView.setState(M2MWebView.State.SHOWING);
                            M2MWebView.showInstance();
                            this.webView.payload = null;
                            // Wake is enabled only when the configuration does not ask to wait for
                            // ready; the config is loaded again here rather than taken from the
                            // cached field.
                            State.getInstance().setWakeEnabled(!M2MSvcConfig.load(this.webView.getContext()).isWaitForReady());
                            try {
                                // Clears the stored decision JSON once the content is shown.
                                State.getInstance().getDecisionData().setPrimaryJson(null);
                                State.getInstance().getDecisionData().setSecondaryJson(null);
                                State.getInstance().getDecisionData().setJsonString((String)null);
                            } catch (JSONException e) {
                                Log.warnWithThrowable(TAG, "JSONException", e);
                            }
                        } else if (path.equalsIgnoreCase("didFinishUnload")) {
                            M2MWebView.setState(M2MWebView.State.CLEAN);
                            this.notifyListeners("removeM2MWebViewActivity", this.webView);
                        } else if (path.equalsIgnoreCase("didFinishHide")) {
                            this.notifyListeners("beginUnload", this.webView);
                            // A url parameter on the hide link makes a VIEW intent that is fired
                            // directly, without the dismiss_on_success extra added further down.
                            if (m2M.hasParams() && m2M.getParam("url") != null) {
                                Intent hideIntent = new Intent("android.intent.action.VIEW");
                                hideIntent.setData(Uri.parse(m2M.getParam("url")));
                                this.notifyListeners("fireIntent", this.webView, hideIntent);
                            }
                        } else {
                            Uri uri;
                            if (path.equalsIgnoreCase("openBrowser")) {
                                String uriStr = m2M.getParam("url");
                                String oawa = m2M.getParam("dismissWebApp");
                                // Unloading starts only when dismissWebApp equals true, ignoring
                                // case; the browser intent itself keeps dismissOnSuccess false.
                                if (oawa != null && oawa.equalsIgnoreCase("true")) {
                                    this.notifyListeners("beginUnload", this.webView);
                                }

                                if (uriStr != null) {
                                    uri = Uri.parse(uriStr);
                                    intent = new Intent("android.intent.action.VIEW", uri);
                                }
                            } else if (path.equalsIgnoreCase("click")) {
                                title = m2M.getParam("target");
                                String uriStr = m2M.getParam("url");
                                byte M2MURI = -1;
                                // The hash case picks a candidate and equals confirms it:
                                // browser_close gives 0, deeplink 1 and browser 2. A null target
                                // switches on 0, matches no case and stays -1.
                                switch(title == null ? 0 : title.hashCode()) {
                                    case -1519489503:
                                        if (title.equals("browser_close")) {
                                            M2MURI = 0;
                                        }
                                        break;
                                    case 150940456:
                                        if (title.equals("browser")) {
                                            M2MURI = 2;
                                        }
                                        break;
                                    case 629233382:
                                        if (title.equals("deeplink")) {
                                            M2MURI = 1;
                                        }
                                }

                                // browser_close and deeplink mark the intent to be dismissed on
                                // success, browser does not. For example, target=deeplink&url=x
                                // fires a VIEW intent for x with dismiss_on_success true. Without
                                // a url no intent is made.
                                switch(M2MURI) {
                                    case 0:
                                    case 1:
                                        dismissOnSuccess = true;
                                        if (uriStr != null) {
                                            uri = Uri.parse(uriStr);
                                            intent = new Intent("android.intent.action.VIEW", uri);
                                        }
                                        break;
                                    case 2:
                                        if (uriStr != null) {
                                            uri = Uri.parse(uriStr);
                                            intent = new Intent("android.intent.action.VIEW", uri);
                                        }
                                        break;
                                    default:
                                        Log.debug(TAG, "unhandled click_action " + title);
                                }
                            } else if (path.equals("range")) {
                                this.notifyListeners("rangeBeacons", this.webView);
                            } else if (path.equalsIgnoreCase("dismissSuccess")) {
                                this.notifyListeners("dismissSuccess", this.webView);
                            } else {
                                Log.debug(TAG, "shouldOverrideUrlLoading() - unhandled path: " + path);
                            }
                        }
                    }
                } else if (m2M.getType() == M2mURI.Type.BEACONS) {
                    this.notifyListeners("rangeBeacons", this.webView);
                }

                // Only intents built by openBrowser or click reach this point; the extra tells the
                // listener whether to dismiss after the intent succeeds.
                if (intent != null) {
                    Log.verbose(TAG, "shouldOverrideUrlLoading() - Putting boolean extra");
                    intent.putExtra("dismiss_on_success", dismissOnSuccess);
                    this.notifyListeners("fireIntent", this.webView, intent);
                }

                // m2m links are always consumed, even for unhandled paths or types.
                return true;
            } else if (!url.startsWith("about")) {
                Uri uri = Uri.parse(url);
                intent = new Intent("android.intent.action.VIEW", uri);
                // The intent is handed to listeners only when some activity resolves it; otherwise
                // false lets the WebView try the URL itself.
                if (M2mURI.canHandleIntent(view.getContext(), intent)) {
                    this.notifyListeners("beginUnload", this.webView);
                    this.notifyListeners("fireIntent", this.webView, intent);
                    return true;
                }

                return false;
            } else {
                // URLs starting with about, such as about:blank, load in the WebView.
                return false;
            }
        } else {
            // After load, http and https navigations are not loaded here; listeners get the URL
            // instead.
            this.notifyListeners("willSendRequestWithUrl", this.webView, url);
            return true;
        }
    }
}
