/*
 * Hosts a shared M2MWebView full screen in its own activity and turns web view events into
 * engagement lifecycle steps. The clientListener callbacks drive the page from load to preload to
 * show, and dismissal goes through dismissActivity. The listener is registered in onStart and
 * removed in onStop. The static stopped flag and pendingRangingListener are shared with code
 * outside any one instance. Beacon ranging results come back through rangingResultsListener as a
 * JavaScript call.
 */
package com.nortafen.m2m.internal.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.AndroidBug5497WorkAround;
import com.nortafen.m2m.internal.BeaconServiceControl;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.Json;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class M2MWebViewActivity extends Activity{
    /**
     * Animation resource ids, where -1 means unset; onCreate fills enterAnimation with the
     * slide-up animation when it is still -1.
     */
    public static int enterAnimation = -1;
    public static int exitAnimation = -1;
    /**
     * Static slot that rangeBeacons fills with this instance's rangingResultsListener just before
     * ranging starts, so the ranging side can find a receiver without holding the activity.
     */
    public static RangingListener pendingRangingListener;
    private static final String tag = "inmarket." + M2MWebViewActivity.class.getSimpleName();
    /**
     * Shared by every instance: onStart sets it false and onStop sets it true. onDestroy's delayed
     * unload reads it, so a later instance that has started cancels that unload.
     */
    private static boolean stopped = true;

    public interface RangingListener {
        void onRanged(Location location, List<IBeacon> beacons);
    }

    /**
     * Set in onCreate from M2MWebView.getInstance, so every later lifecycle method and callback
     * assumes onCreate has already run.
     */
    private M2MWebView webView;
    LinearLayout container;
    /**
     * Time of the last loadFinished, cleared by dismissSuccess; onBackPressed uses it to decide
     * whether the page gets time to dismiss itself.
     */
    private Date pageLoadDate = null;
    /**
     * Makes the end-of-dismiss work run at most once per activity, even if several paths reach it.
     */
    private boolean dismissEnded = false;
    /**
     * Orientation recorded by applyDisplayLayout, or -1 if that step was skipped. With -1, the
     * first onConfigurationChanged matches neither branch and only records the new value.
     */
    int orientation = -1;
    /**
     * Current view rotation in degrees, kept in steps of 90 and wrapped with % 360.
     */
    float rotation = 0;
    private int screenWidth;
    private int screenHeight;

    /**
     * Serialises each beacon's identity and signal fields into an array and adds the location. It
     * then calls the page's rangingResults function with the JSON object as its argument. Start
     * and end times are taken from State in milliseconds and sent as whole seconds in strings, and
     * only when positive: for example, 5500 becomes "5".
     */
    public RangingListener rangingResultsListener = (location, beacons) -> {
        JSONObject obj = new JSONObject();
        try {
            JSONArray beaconObjArray = new JSONArray();
            for (IBeacon beacon : beacons) {
                JSONObject beaconObj = new JSONObject();
                beaconObj.put("uuid", beacon.getUuid());
                beaconObj.put("major", beacon.getMajor());
                beaconObj.put("minor", beacon.getMinor());
                beaconObj.put("mac", beacon.getMac());
                beaconObj.put("signal", beacon.getSignal());
                beaconObj.put("tx", beacon.getTxPower());
                beaconObj.put("count", beacon.getCount());
                beaconObjArray.put(beaconObj);
            }
            obj.put("beacons", beaconObjArray);
            obj.put("location", Json.toJson(location));
            if (State.getInstance().getLastBeacon() > 0) {
                obj.put("range_start_time", String.valueOf(State.getInstance().getLastBeacon() / 1000));
            }
            if (State.getInstance().getLastDetection() > 0) {
                obj.put("range_end_time", String.valueOf(State.getInstance().getLastDetection() / 1000));
            }

            Log.forcedLogger.info("inmarket.M2M", "RangingListener - Found " + beacons + "in the naked ranging window");
            webView.runJavascript("rangingResults(" + obj.toString() + ")");
        } catch (JSONException e) {
            Log.warnWithThrowable(tag, "JSONException", e);
        }
    };

    /**
     * Receives web view client events while the activity is started. loadFinished triggers preload
     * and stamps pageLoadDate, and preloadCompleted shows the engagement. The remaining callbacks
     * forward requests to the page or close the activity.
     */
    private M2MWebViewClientListener clientListener = new M2MWebViewClientListener() {
        @Override
        public void show(M2MWebView m2mWebView) {
            m2mWebView.runJavascript("show()");
        }

        @Override
        public void preloadCompleted(M2MWebView m2mWebView) {
            Log.verbose(tag, "M2MWebViewClientListener$preloadCompleted() - Call preloadComplete from " + this.getClass().getSimpleName());
            // Shows the preloaded page before listeners hear engagementShowing; showPendingAd
            // follows the same two steps.
            m2mWebView.prepareToShow();
            Log.forcedLogger.info("inmarket.M2M", "Showing Engagement");
            State.getInstance().getListenerManager().engagementShowing();
        }

        @Override
        public void loadFinished(M2MWebView m2mWebView) {
            Log.verbose(tag, "M2MWebViewClientListener$loadFinished() - Call preload from M2MWebViewActivity");
            Log.forcedLogger.info("inmarket.M2M", "WebView Will Preload");
            m2mWebView.preload();
            // Stamped after preload is started; the back-press grace period is measured from here.
            M2MWebViewActivity.this.pageLoadDate = new Date();
        }

        @Override
        public void dismissSuccess(M2MWebView m2mWebView) {
            M2MWebViewActivity.this.pageLoadDate = null;
        }

        @Override
        public void willSendRequestWithUrl(M2MWebView m2mWebView, String url) {
            Log.verbose(tag, "willSendRequestWithUrl() - M2M Activity will send request");
            // JSONObject.quote yields a complete quoted JSON string, so the URL arrives in the
            // page as a single string argument.
            m2mWebView.runJavascript("willSendRequestWithURL(" + JSONObject.quote(url) + ")");
        }

        @Override
        public void logRequestUrl(M2MWebView m2mWebView, String url) {
            Log.verbose(tag, "logShouldInterceptUrl() -  M2M Activity will send request" + url);
            try {
                // Form-encoding turns quotes, backslashes and spaces into escapes or '+', so
                // nothing in the URL can end the double-quoted literal; the page receives the
                // encoded form.
                m2mWebView.runJavascript("logRequestUrl(\"" + URLEncoder.encode(url, "utf-8") + "\")");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void fireIntent(M2MWebView m2mWebView, Intent intent) {
            Log.verbose(tag, "fireIntent() - M2M Activity firing intent " + intent.toString());
            try {
                M2MWebViewActivity.this.startActivity(intent);
                // An intent carrying dismiss_on_success closes the engagement after it starts, via
                // a gradual dismiss that waits for the page.
                if (intent.getBooleanExtra("dismiss_on_success", false)) {
                    Log.verbose(tag, "fireIntent() - Boolean extra, unload");
                    dismissActivity(false);
                }
            } catch (Exception e) {
                Log.errorWithThrowable(tag, "fireIntent() - Exception: " + e.getMessage() + "", e);
            }
        }

        @Override
        public void onError(M2MError error, M2MWebView m2mWebView) {
            Log.forcedLogger.info("inmarket.M2M", "onError() - Error:" + error.toJson().toString());
        }

        @Override
        public void showPendingAd(M2MWebView m2mWebView) {
            Log.verbose(tag, "showPendingAd() - Show pending ad");
            m2mWebView.prepareToShow();
            Log.forcedLogger.info("inmarket.M2M", "Showing Engagement");
            State.getInstance().getListenerManager().engagementShowing();
        }

        @Override
        public void removeM2MWebViewActivity(M2MWebView m2mWebView) {
            M2MWebViewActivity.this.dismissActivity(true);
        }

        @Override
        public void onPageLoadFinished(M2MWebView m2mWebView) {
            Log.verbose(tag, "M2MWebViewClientListener$onPageLoadFinished() - Call onPageLoadFinished");
        }

        @Override
        public void rangeBeacons(M2MWebView m2mWebView) {
            // The listener is published before ranging starts so that results arriving early still
            // find a receiver.
            pendingRangingListener = rangingResultsListener;
            BeaconServiceControl.startRanging(M2MWebViewActivity.this);
        }

        @Override
        public void beginUnload(M2MWebView m2mWebView) {
            // Only schedules the unload; the activity itself ends later, when the page asks for
            // removal or reports an error (see dismissActivity).
            m2mWebView.scheduleUnload();
        }
    };

    /**
     * Builds a signed intent and starts it from the activity that State holds as current, posting
     * to the main looper so callers on any thread are served. REORDER_TO_FRONT brings an existing
     * instance forward instead of stacking a new one. With no current activity, only a log line is
     * written.
     */
    public static void launch(final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(context, M2MWebViewActivity.class);
            intent.setPackage(context.getPackageName());
            intent.setAction("com.nortafen.m2m.internal.M2MWebViewActivity.DISPLAY_INTERSTITIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            M2MServiceUtil.signIntent(context, intent);
            if (State.getInstance().getCurrentActivity() != null) {
                Log.forcedLogger.info("inmarket.M2M", "launch() - Launch M2M Activity");
                State.getInstance().getCurrentActivity().startActivity(intent);
            } else {
                Log.forcedLogger.info("inmarket.M2M", "launch().handler - No activity to launch m2m activity with");
            }
        });
    }

    /**
     * Finishes the activity. Unless {@code immediate} is set, the web view is unloaded first and
     * the activity finishes once the page asks for removal or reports an error.
     */
    public void dismissActivity(boolean immediate) {

        Log.verbose(tag, "andFin() - M2M activity done, webview state " + M2MWebView.getState().name());

        // The shared ending: waits for dismiss actions and notifies listeners, then replaces the
        // shared web view with a freshly prepared one before finishing. dismissEnded stops a
        // second caller (such as an error after removal, or a back-press timer) from repeating it.
        Runnable onEnd = () -> {
            if (dismissEnded) {
                return;
            }
            dismissEnded = true;
            try {
                ExecutorUtil.awaitDismissActions(M2MWebViewActivity.this);
            } catch (InterruptedException e) {
                Log.errorWithThrowable(tag, "andFin() - InterruptedException waiting for \"dismissed\" ActionHandler objects to execute.", e);
            }
            Log.verbose(tag, "andFin() - Removing Engagement");
            Log.forcedLogger.info("inmarket.M2M", "Removing Engagement");
            State.getInstance().getListenerManager().engagementDismissed();
            M2MWebView.destroyInstance();
            // Destroying first and then getting a new instance leaves the next engagement a web
            // view that is reset and prepared without this activity's listener.
            M2MWebView.getInstance(M2MWebViewActivity.this).resetIfNeeded(() -> M2MWebView.getInstance(M2MWebViewActivity.this).prepare(null));
            M2MWebViewActivity.this.finish();
        };

        if (immediate) {
            onEnd.run();
        } else {
            // This one-shot listener is added before the unload starts, so a removal or error
            // raised during unloading is not missed. It removes itself before ending the activity.
            webView.getWebViewClient().addListener(new GenericM2MWebViewClientListener() {
                @Override
                public void removeM2MWebViewActivity(M2MWebView m2mWebView) {
                    super.removeM2MWebViewActivity(m2mWebView);
                    if (m2mWebView.getWebViewClient() != null) {
                        m2mWebView.getWebViewClient().removeListener(this);
                    }
                    onEnd.run();
                }

                @Override
                public void onError(M2MError error, M2MWebView m2mWebView) {
                    super.onError(error, m2mWebView);
                    if (m2mWebView.getWebViewClient() != null) {
                        m2mWebView.getWebViewClient().removeListener(this);
                    }
                    onEnd.run();
                }
            });
            // Routed through clientListener, which only calls scheduleUnload on the web view.
            clientListener.beginUnload(this.webView);
        }
    }

    @Override
    public void onBackPressed() {
        Log.verbose(tag, "onBackPressed() - dismissing activity");
        if (this.pageLoadDate != null) {
            // Gives the page up to 6000 ms from load to handle window.dismiss() itself. For
            // example, a load 2000 ms ago gives a 4000 ms wait; a load 7000 ms ago gives -1000, so
            // the activity ends at once after the script call.
            long delayTime = 6000L - (new Date().getTime() - this.pageLoadDate.getTime());
            this.webView.runJavascript("window.dismiss();");
            if (delayTime > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // dismissSuccess clears pageLoadDate, so a page that dismissed itself in time
                    // is not force-closed again here.
                    if (pageLoadDate != null) {
                        dismissActivity(true);
                    }
                }, delayTime);
                return;
            }
        }
        dismissActivity(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        rotation = 0;

        Window window = this.getWindow();
        View decorView = window.getDecorView();
        // Lets content be laid out behind the navigation bar while keeping the layout stable as
        // system bars change.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);

        if (M2MWebViewActivity.enterAnimation == -1) {
            M2MWebViewActivity.enterAnimation = R.anim.slide_up;
        }
        this.container = new LinearLayout(this);
        this.container.setOrientation(LinearLayout.VERTICAL);
        Log.debug(tag, "" + "onCreate() - M2MWebViewActivity:Setting up the webView");
        this.webView = M2MWebView.getInstance(this);
        Log.debug(tag, "onCreate() - m2mWebView.state = " + M2MWebView.getState());

        webView.setVisibility(View.VISIBLE);
        // A view can have only one parent, and the shared web view may still be attached to an
        // earlier container; addView would throw otherwise.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView);
        setContentView(container);

        applyDisplayLayout();
    }

    private void applyDisplayLayout() {
        // Only apps targeting above API 26 get the rotated layout, prepare and the debugging
        // setting; others are pinned to portrait.
        if (getApplicationContext().getApplicationInfo().targetSdkVersion > 26) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            // Real metrics include system decoration areas, so the sizes cover the whole display.
            // Here width and height describe the current orientation.
            orientation = this.getResources().getConfiguration().orientation;
            // Not in portrait: lay the web view out with swapped dimensions and rotate it upright
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                // Example: a landscape screen of 2340 by 1080 gives the web view a 1080-wide,
                // 2340-tall layout. Rotating by 90 with translations of 630 and -630 centres it on
                // the screen. The division is integer division.
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(screenHeight,screenWidth);
                layoutParams.gravity= Gravity.TOP;
                layoutParams.setMargins(0,0,0,0);
                webView.setLayoutParams(layoutParams);
                rotation = 90;
                webView.setRotation(rotation);
                webView.setTranslationX((screenWidth - screenHeight)/2);
                webView.setTranslationY((screenHeight - screenWidth)/2);
            }
            webView.requestLayout();
            // The listener is handed to prepare here, so page events reach clientListener from
            // setup onward.
            webView.prepare(clientListener);

            webView.setBackgroundColor(Color.TRANSPARENT);
            M2MSvcConfig config = M2MSvcConfig.load(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Web content debugging is switched by the saved service configuration, on
                // platform versions that provide this call.
                WebView.setWebContentsDebuggingEnabled(config.isWebviewDebugging());
            }
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        // When the engagement is still showing, an unload is queued for 120000 ms later. It runs
        // only if no instance has started in the meantime (stopped still true); any failure is
        // logged, not thrown.
        if (M2MWebView.getState() == M2MWebView.State.SHOWING) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (M2MWebViewActivity.stopped) {
                        webView.scheduleUnload();
                    }
                } catch (Throwable exception) {
                    Log.verboseWithThrowable(tag, "onDestroy() - Exception" + exception.getMessage(), exception);
                }
            }, 120000L);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.webView != null) {
            M2MWebView.getState();
            M2MWebView.State state = M2MWebView.State.SHOWING;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears decision data each time the activity becomes visible.
        State.getInstance().getDecisionData().setData(new JSONObject());
        AndroidBug5497WorkAround.assistActivity(this);
        M2MWebViewActivity.stopped = false;
        // Registration is paired with the removal in onStop, so callbacks reach this activity only
        // while it is started.
        if (webView.getWebViewClient() != null) {
            webView.getWebViewClient().addListener(clientListener);
        }
        Log.verbose(tag,"onStart() - M2M Webview State " + M2MWebView.getState().name());
        Log.forcedLogger.info("inmarket.M2M", "onStart() - Webview State " + M2MWebView.getState().name());
        // Picks up wherever the shared web view already is: a finished preload is shown right
        // away, and a finished setup starts preloading. Other states are left to the listener
        // callbacks.
        if (M2MWebView.getState() == M2MWebView.State.PRELOADCOMPLETE) {
            Log.forcedLogger.info("inmarket.M2M", "Showing Engagement");
            State.getInstance().getListenerManager().engagementShowing();
            webView.prepareToShow();
        } else if (M2MWebView.getState() == M2MWebView.State.SETUPCOMPLETE) {
            webView.preload();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        M2MWebViewActivity.stopped = true;
        // Switches the window to fullscreen as the activity leaves the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        Log.verbose(tag,"onStop() - M2M Activity, webview State " + M2MWebView.getState().name());
        if (webView.getWebViewClient() != null) {
            webView.getWebViewClient().removeListener(clientListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int newHeight = metrics.heightPixels;
        int newWidth = metrics.widthPixels;

        // Only a portrait/landscape flip changes the layout. Portrait to landscape adds 90
        // degrees, and landscape to portrait adds 270, so 90 wraps back to 0.
        if (newConfig.orientation != orientation) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(newHeight, newWidth);
                webView.setLayoutParams(layoutParams);
                rotation = (rotation + 90) % 360;
                webView.setRotation(rotation);
                // Example: after turning to landscape the metrics read 2340 by 1080, so the layout
                // is 1080 by 2340. The translations are -(1080-2340)/2 = 630 and -(2340-1080)/2 =
                // -630.
                webView.setTranslationX(-(newHeight - newWidth)/2);
                webView.setTranslationY(-(newWidth - newHeight)/2);
                webView.requestLayout();
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(newWidth,newHeight);
                webView.setLayoutParams(layoutParams);
                rotation = (rotation + 270) % 360;
                webView.setRotation(rotation);
                // Back in portrait, the layout already fits the screen, so the view is placed at
                // the container origin instead of being offset.
                webView.setX(0);
                webView.setY(0);
                webView.requestLayout();
            }
        }
        // Always recorded, so the next change is compared with the orientation now in effect.
        orientation = newConfig.orientation;
    }
}
