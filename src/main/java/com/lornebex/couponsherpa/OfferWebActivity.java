/*
 * Shows the web page given in the "url" intent extra, in a WebView created in code and placed in
 * the layout's web_layout frame. The offer extra is optional and is only stored. On a
 * configuration change the same WebView is detached from the old layout, the layout is set again,
 * and the view is reattached by initViews, so the page is not reloaded.
 */
package com.lornebex.couponsherpa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;

public class OfferWebActivity extends Activity {

	private CouponSherpaApp app;

	private String url;
	private Offer offer;

	/**
	 * Created once per activity instance and reused across layout resets, which keeps the loaded
	 * page and its history.
	 */
	private WebView webView;
	private FrameLayout web_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// lock the screen orientation to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.web_layout);

		app = (CouponSherpaApp) getApplicationContext();

		Intent intent = getIntent();
		OfferParcel parcel = (OfferParcel) intent.getParcelableExtra("offer");
		
		if (parcel != null) {
			offer = parcel.getOffer(); // an offer may not be present
		}
		
		url = intent.getStringExtra("url");

		initViews();
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	
    	EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	
    	EasyTracker.getInstance(this).activityStop(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.i("configuration changed");

		// A view can have only one parent, so it must leave the old frame before initViews adds it
		// to the new one.
		if (webView != null) {
			web_layout.removeView(webView);
		}

		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.web_layout);

		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		MyLog.i("saving web view state");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		MyLog.i("restoring web view state");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		// create the web view if necessary
		if (webView == null) {
			webView = new WebView(this);
			webView.setWebViewClient(new CouponWebViewClient());

			// Overview mode with a wide viewport makes pages open zoomed out to their full width.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setJavaScriptEnabled(true);

			// With no url the view stays blank.
			if (url != null) {
				webView.loadUrl(url);
			}
		}
		

		// add the web view
		web_layout = (FrameLayout) findViewById(R.id.web_layout);
		web_layout.addView(webView);
	}

	/**
	 * Keeps navigation inside the web view.
	 */
	private class CouponWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// intercept the url

			view.loadUrl(url);

			return true;
		}

	}
}
