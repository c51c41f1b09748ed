/*
 * Loads an offer's web page in a WebView, building the URL from the offer's source or page link
 * plus the device identifier and the latest location. onCreate reads the intent extras, sets up
 * the views and calls loadOffer. loadOffer shows an error panel with a retry button when there is
 * no network, and otherwise posts the page load 100 ms later; restoring saved WebView state
 * cancels that pending load. A progress bar follows page progress and hides itself 3 s after the
 * last progress event. Back and Up either show the app's did-it-work dialog or leave, and a print
 * menu appears only when the intent asks for it.
 */
package com.lornebex.couponsherpa.offer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;

import java.util.Locale;

public class OfferWebActivity extends AppCompatActivity {

    private CouponSherpaApp app;

    private ActionBar actionBar;
    private WebView webView;
    private LinearLayout errorContainer;
    private Button refetchButton;
    private ProgressBar progressBar;
    private ProgressBarHider progressHider;

    private Offer offer;
    private String offerName;
    private String type;
    /**
     * Boxed, and unboxed in onBackPressed; onCreate sets it from an extra that defaults to true.
     */
    private Boolean reportOffer;
    /**
     * Written by loadOffer when an offer exists; a retry through the refetch button reuses the
     * field.
     */
    private String pageUrl;
    private boolean printEnabled;
    /**
     * Shared by every UrlLoader, so onRestoreInstanceState can cancel a pending load with
     * removeCallbacksAndMessages(null).
     */
    private final Handler loadHandler = new Handler();

    /**
     * The WebView's adapter prints the page it currently shows, with default attributes, under a
     * job name that contains the offer name.
     */
    private void printOffer(Offer offer) {
        String jobName = String.format(Locale.US, "Coupon Sherpa - %s Coupon", offer.getName());
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        printManager.print(jobName, printAdapter, attributes);
    }

    /**
     * Example: a source ending in "/deals/" loses its trailing slash and gains "?identifier=" plus
     * the Android id, while a link that already holds "?a=1" gets "&identifier=" instead. With a
     * location, "&latitude=12.500000&longitude=-3.250000" follows, because %f under Locale.US
     * gives six decimals and a dot. The source wins over the page link when both exist.
     */
    private String buildOfferUrl(Offer offer) {
        StringBuilder sb = new StringBuilder();

        String urlFragment;
        if (offer.hasSource()) {
            urlFragment = offer.getSource();
            sb.append(urlFragment);
        } else if (offer.hasPageLink()) {
            urlFragment = offer.getPage_link();
            sb.append(urlFragment);
        }

        // Remove any extra separator appended to the link
        if (sb.length() > 0 && sb.substring(sb.length()-1).equals("/")) {
            // Only one trailing slash is removed; a link ending in "//" keeps one.
            sb.deleteCharAt(sb.length() - 1);
        }
        // With neither link, the result starts with "?" and holds only the parameters. A link that
        // has a query already gets them after "&".
        sb.append(sb.indexOf("?") < 0 ? "?" : "&");

        // Append the identifier
        final String identifier = "identifier";
        sb.append(identifier);
        sb.append("=");
        sb.append(app.getAndroidId());

        // Append the most recent location
        Location location = app.getLocation();
        // The current location is preferred and the last known one is the fallback; with neither,
        // the coordinates are left out.
        if (location == null) {
            location = app.getLastLocation();
        }
        if (location != null) {
            final String latitude = "latitude";
            final String longitude = "longitude";
            sb.append("&");
            sb.append(latitude);
            sb.append("=");
            sb.append(String.format(Locale.US, "%1$f", location.getLatitude()));
            sb.append("&");
            sb.append(longitude);
            sb.append("=");
            sb.append(String.format(Locale.US, "%1$f", location.getLongitude()));
        }
        return sb.toString();
    }

    /**
     * Posts itself on a Handler bound to the thread that built it, which is the main thread in
     * onCreate, so run executes there. It only hides the bar; shouldOverrideUrlLoading shows it
     * again.
     */
    private class ProgressBarHider implements Runnable {
        private ProgressBar progressBar;
        private Handler handler;

        public ProgressBarHider(ProgressBar progressBar) {
            this.handler = new Handler();
            this.progressBar = progressBar;
        }

        // 3s timeout
        // The progress bar will hide if an event does not come along to reset this timer
        public synchronized void restartHideTimer() {
            // Removing before posting keeps at most one hide pending.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 3000);
        }

        @Override
        synchronized public void run() {
            progressBar.setVisibility(View.GONE);
        }
    }

    private class RefetchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            loadOffer();
        }
    }

    private class WebProgressClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            // Every progress event, including the final 100, restarts the timer, so the bar stays
            // up until 3 s after the last event.
            progressHider.restartHideTimer();

            // The animated two-argument setProgress exists only from API 24 (N), so older devices
            // use the plain call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                progressBar.setProgress(progress);
            } else {
                progressBar.setProgress(progress, true);
            }
            progressBar.animate();
        }
    }

    private class CouponWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The options menu is rebuilt only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Refresh the menu options
                supportInvalidateOptionsMenu();
            }

            // Makes the page visible, which loadOffer left INVISIBLE, and hides any error panel
            // left from an earlier failed attempt.
            webView.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading (WebView webView, WebResourceRequest request) {
            // The API 21 overload forwards the URL string to the older overload, so both apply one
            // rule.
            return shouldOverrideUrlLoading(webView, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A tel: link opens the dialer instead of loading. Any other URL loads in this WebView
            // with the progress bar shown, and true is returned in both cases, so the WebView
            // never navigates on its own.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they have expired and goes to the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // This later call sets built-in zoom controls on, overriding the false set above.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new CouponWebViewClient());
        webView.setWebChromeClient(new WebProgressClient());

        errorContainer = (LinearLayout) findViewById(R.id.error_view_container);
        refetchButton = (Button) findViewById(R.id.refetch_button);
        // A retry runs loadOffer again, which rechecks the network and rebuilds the URL.
        refetchButton.setOnClickListener(new RefetchClickListener());
    }

    /**
     * Captures the URL when the load is posted, so later changes to pageUrl do not affect a
     * pending load.
     */
    private class UrlLoader implements Runnable {
        private String url;

        private UrlLoader(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            Log.v("Offer", String.format("Loading URL: %1$s", url));
            webView.loadUrl(url);
        }
    }

    /**
     * The title comes from the name extra or, without one, the default offer title, and is parsed
     * as HTML either way.
     */
    public void loadOffer() {
        Spanned title;
        String titleString = offerName;
        if (titleString == null) {
            titleString = getString(R.string.offer_title);
        }

        //noinspection deprecation
        title = Html.fromHtml(titleString);
        actionBar.setTitle(title);

        // Test network connection before trying to load the web view
        if (!app.isNetworkConnected()) {
            webView.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            return;
        } else {
            // INVISIBLE rather than GONE keeps the WebView laid out while it loads; onPageFinished
            // shows it.
            webView.setVisibility(View.INVISIBLE);
            errorContainer.setVisibility(View.GONE);
        }

        // Build the page url
        if (offer != null) {
            pageUrl = buildOfferUrl(offer);
        }

        // Wait 100ms before loading the web view
        UrlLoader urlLoader = new UrlLoader(pageUrl);
        // Posted on loadHandler so that onRestoreInstanceState can cancel it.
        loadHandler.postDelayed(urlLoader, 100);
    }

    @Override
    public void onBackPressed() {
        // With reporting on, which is the default when the extra is missing, the dialog is shown
        // and super.onBackPressed is not called on this path.
        if (reportOffer) {
            app.showDidItWorkDialog(this, this.offer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs__offer__web_layout);
        app = (CouponSherpaApp) getApplicationContext();

        // Read values from the Bundle
        Intent intent = getIntent();
        type = intent.getStringExtra("type");

        OfferParcel offerParcel = intent.getParcelableExtra("offer");
        // The offer is optional here; without the parcel it stays null, loadOffer skips building
        // the URL, and onStart falls back to empty strings.
        if (offerParcel != null) {
            offer = offerParcel.getOffer();
        }

        offerName = intent.getStringExtra("name");

        // Report the offer?
        reportOffer = intent.getBooleanExtra("doReportOffer", true);

        // Print the offer?
        printEnabled = intent.getBooleanExtra("doShowPrint", false);

        // Setup the action bar and views
        setupViews();
        // Built after setupViews, which finds the progress bar, and before loadOffer, whose page
        // progress events call restartHideTimer.
        progressHider = new ProgressBarHider(progressBar);

        loadOffer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The print item is inflated only when doShowPrint was true; OfferOnlineActivity passes
        // false.
        if (printEnabled) {
            inflater.inflate(R.menu.cs__offer__print_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed, so it follows the same reporting rule as the back
                // key.
                onBackPressed();
                return true;
            case R.id.print_item:
                // createPrintDocumentAdapter with a job name needs Lollipop, so older devices get
                // a snackbar instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printOffer(offer);
                } else {
                    Snackbar.make(webView, R.string.cs__offer__print_not_available, Snackbar.LENGTH_SHORT).show();
                }
                return true;
            default:
                // Unknown items are logged and fall out of the switch, so false is returned for
                // them.
                Log.w("Offer", String.format("Unknown action bar item %1$s (%2$d)", item.getTitle(), item.getItemId()));
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreState returns null when nothing was restored; otherwise the delayed load posted
        // from onCreate is cancelled, so the restored page and history are kept.
        if (webView.restoreState(savedInstanceState) != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the WebView's state into the same bundle that onRestoreInstanceState reads back.
        webView.saveState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The name comes from the name extra first, then from the offer's name, then falls back to
        // an empty string; the offer id is empty when there is no offer.
        String name = (offerName != null) ? offerName : (offer != null) ? offer.getName() : "";
        String offerId = (offer != null) ? offer.getOffer_id() : "";
        app.sendScreenView("View Offer", this.type, null, name, offerId);
        CouponSherpaApp.onActivityResumed(this);
    }

    @Override
    public void onStop() {
        CouponSherpaApp.onActivityPaused(this);
        super.onStop();
    }
}
