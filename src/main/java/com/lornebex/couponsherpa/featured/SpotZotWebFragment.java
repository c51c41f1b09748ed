/*
 * Hosts a WebView that shows an offers page. Its URL is built from string resources, an API key,
 * an affiliate id, the device's ANDROID_ID and, when one is known, a location. Every onResume
 * calls refresh, which shows the progress pane and then, after 100 ms, either restores saved
 * WebView state once or loads the URL. onPageFinished reveals the page. When offline, the error
 * pane and its refetch button are shown instead. canGoBack and back let the host send back presses
 * into the page history.
 */
package com.lornebex.couponsherpa.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;

import java.util.Locale;

public class SpotZotWebFragment extends SherlockFragment {
	
	public static final String ScreenName = "Store List";
	
	public static SpotZotWebFragment newInstance() {
		SpotZotWebFragment fragment = new SpotZotWebFragment();
		return fragment;
	}
	
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (CouponSherpaApp)activity.getApplication();
		
		// Read once per attach; refresh puts it into every URL.
		android_id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (LinearLayout) inflater.inflate(R.layout.spotzot_layout, container, false);
		initViews(layout);
		return layout;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The webview state kept here is what the next refresh restores instead of loading url.
		// Later refreshes load url.
		if (savedInstanceState != null) {
			savedState = savedInstanceState;
		} else {
			savedState = null;
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		
		app.report(ScreenName, type);
		// There is no per-session flag here, so the prompt shows on each start while location is
		// off and asking is still on.
		if (!app.locationServicesAreEnabled() && app.doAskToEnableLocationServices())
			showLocationAlertDialog();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		webview.onResume();
		// Refreshing on every resume means a return from location settings reloads the page with
		// any location now available.
		refresh();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		webview.onPause();
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	@Override
	public void onDestroy() {
		// Setting webview to null turns canGoBack and back into no-ops after destroy.
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state written here reaches onCreate as savedState when the fragment is
		// recreated.
		webview.saveState(outState);
	}
	
	
	private class RefetchButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			refresh();
		}
	}
	
	
	private class SpotZotWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			// tel: links open the dialer; any other URL loads in this same WebView. Returning true
			// tells the WebView the load has been handled here.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			
			} else {
				webview.loadUrl(url);
				
			}
			return true;
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs for each finished page, including links followed inside the page, and every
			// time swaps the progress pane for the page.
			webview.setVisibility(View.VISIBLE);
			
			error_view_container.setVisibility(View.GONE);
			retail_progressBar_container.setVisibility(View.GONE);
		}
	}
	
	
	public static final String tag = "Spot Zot";
	
	private String type = "top_offer";
	
	private CouponSherpaApp app;
	
	private LinearLayout layout;
	private LinearLayout retail_progressBar_container;
	
	private LinearLayout error_view_container;
	private Button       refetch_button;
	
	private WebView webview;
	/** This holds the URL that we use to load the webview */
	private String url;
	private String android_id;
	/** On Activity Lifecycle events, we save the state for the webview */
	private Bundle savedState;
	
	
	//////////////////////////////////////////////////////////////////////
	/** initialize the views.  this gets view references into this class */
	//////////////////////////////////////////////////////////////////////
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(View parent) {
		webview = (WebView) parent.findViewById(R.id.webview);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Cached copies are used whenever present, even if expired; the network is used only when
		// nothing is cached.
		webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// In order to enable zoom controls in the webview
		webview.getSettings().setBuiltInZoomControls(true);
	    webview.setWebViewClient(new SpotZotWebViewClient());
	    
	    error_view_container = (LinearLayout) parent.findViewById(R.id.error_view_container);
	    refetch_button = (Button) parent.findViewById(R.id.refetch_button);
	    refetch_button.setOnClickListener(new RefetchButtonOnClickListener());
	    
	    retail_progressBar_container = (LinearLayout) parent.findViewById(R.id.retail_progressBar_container);
	}


	public void refresh() {
		webview.setVisibility(View.INVISIBLE);
		error_view_container.setVisibility(View.GONE);
		retail_progressBar_container.setVisibility(View.VISIBLE);
		
		// Only this branch loads anything; otherwise the error pane is shown.
		if (app.isOnline()) {
			String api_key = app.getString(R.string.spotzot_apikey);
			String aff_id  = app.getString(R.string.spotzot_affid);
			// currentLocation is tried first and getLastBestLocation is the fallback. With
			// neither, the URL format without a location is used.
			Location location = app.currentLocation();
			if (location == null) {
				location = app.getLastBestLocation();
			}
			
			String default_location;
			if (location != null) {
				default_location = app.getString(R.string.spotzot_baseurl_with_location);
				// The format takes five arguments in this order: API key, affiliate id,
				// ANDROID_ID, latitude, longitude. Locale.US keeps a dot as the decimal sign, e.g.
				// 40.5 rather than "40,5" under a German default locale.
				url = String.format(Locale.US, default_location, 
						api_key,
						aff_id,
						android_id,
						location.getLatitude(),
						location.getLongitude());
			} else {
				default_location = app.getString(R.string.spotzot_baseurl);
				// The format without a location takes only the first three arguments.
				url = String.format(Locale.US, default_location, 
						api_key,
						aff_id,
						android_id);
			}
			
			// use a Handler to load later
			new Handler().postDelayed(new Runnable(){ @Override public void run() {
				// savedState is used once: after a rotation, the first refresh restores the page,
				// and a later tap on refetch loads url fresh.
				if (savedState != null) {
					webview.restoreState(savedState);
					savedState = null;
				} else
					webview.loadUrl(url);
			}}, 100);
		
		} else {
			webview.setVisibility(View.GONE);
			error_view_container.setVisibility(View.VISIBLE);
			retail_progressBar_container.setVisibility(View.GONE);
		}
	}
	
	
	private void showLocationAlertDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cs__enable_location__dialog_layout, null);
    	TextView message = (TextView) layout.findViewById(R.id.message_text_view);
    	message.setText(R.string.no_location_warning2);
    	final CheckBox checkbox = (CheckBox)layout.findViewById(R.id.checkbox);
    	
    	// check if checkbox should be true
    	checkbox.setChecked(!app.doAskToEnableLocationServices());
    	
    	builder.setTitle(R.string.no_location_title);
    	builder.setView(layout);
    	
    	builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only stores the preference; the page still loads through onResume, with or
				// without a location.
				app.setDoAskToEnableLocationServices(!checkbox.isChecked());
			}
		});
    	
    	builder.setPositiveButton(R.string.enable_location, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.setDoAskToEnableLocationServices(!checkbox.isChecked());
				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// On return from settings, onResume runs refresh, which picks up any location that
				// is now available.
				startActivityForResult(intent, 0);
			}
		});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
	}


	public boolean canGoBack() {
		return webview != null && webview.canGoBack();
	}
	
	
	public void back() {
		if (webview != null)
			webview.goBack();
	}
	
}
