package com.lornebex.couponsherpa.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;

/**
 * Shows one URL in a WebView, with a progress bar and an offline error view that has a Retry
 * button. The URL comes from the arguments set by newInstance.
 */
public class WebFragment extends Fragment {

	private CouponSherpaApp app;
	private Bundle savedState;
	private WebView webView;
	private ProgressHider progressHider;
	private ProgressBar progressBar;
	private LinearLayout errorView, container;
	private Button retryButton;

	private class PageViewClient extends WebViewClient {

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			// Rebuilds the options menu after each finished page so its items can reflect that
			// page. This happens only on API 21 and up.
			if (Build.VERSION.SDK_INT >= 21) {
				WebFragment.this.getActivity().supportInvalidateOptionsMenu();
			}
			// A finished load always shows the page and hides the error view.
			webView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}

		/**
		 * This is the API 21+ entry point. It forwards to the String overload so both paths share
		 * one rule.
		 */
		@Override
		@TargetApi(21)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Phone links open the dialer instead of loading in the WebView.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				WebFragment.this.startActivity(intent);
			} else {
				// Shows the bar again; ProgressHider hides it once progress events stop.
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
			}
			// Returning true means this client handles every URL itself, and nothing falls through
			// to the WebView default.
			return true;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(final View layoutView) {
		// Must run before ProgressHider is built, because it sets progressBar.
		progressBar = layoutView.findViewById(R.id.progress_bar);

		webView = layoutView.findViewById(R.id.webview);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Serves a cached copy whenever one exists, even a stale one, and uses the network only on
		// a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setWebViewClient(new PageViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());

		errorView = (LinearLayout) layoutView.findViewById(R.id.error_view_container);
		retryButton = (Button) layoutView.findViewById(R.id.refetch_button);
		retryButton.setOnClickListener(new RetryClickListener());
	}

	/**
	 * Each progress event updates the bar and restarts its hide timer.
	 */
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			// we need to be able to hide the progress bar once load is done, but
			// we don't know exactly when that will be; so we set a delay to hide
			// the progress bar if nothing has come in for a few seconds
			progressHider.scheduleHide();

			// The animated setProgress overload exists only from API 24 (N).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setProgress(newProgress, true);
			}
			progressBar.animate();
		}

	}
	

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment WebFragment.
	 */
	public static WebFragment newInstance(final String defaultUrl) {
		// The URL is kept in the arguments so it is still there when the fragment is recreated.
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		args.putString("url", defaultUrl);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns null when no arguments were set or no URL was stored.
	 */
	public String getUrl() {
		final Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getString("url");
	}

	private class RetryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			reload();
		}
	}

	/**
	 * Called on every resume and by Retry. It shows the page when connected and the error view
	 * otherwise.
	 */
	public void reload() {
		webView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);


		if (app.isNetworkConnected()) {
			// load the page (or restore the saved state) after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (webView == null) {
						return;
					}
					// Saved WebView state wins over the argument URL, so a recreated fragment
					// returns to its page instead of the start URL. It is restored once; later
					// resumes reload the page the user is on.
					if (savedState != null) {
						webView.restoreState(savedState);
						savedState = null;
					} else if (webView.getUrl() == null) {
						webView.loadUrl(getUrl());
					} else {
						webView.reload();
					}
				}
			}, 100);
		} else {
			webView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The app is needed by reload() for the network check and by onStart() for screen
		// tracking.
		app = (CouponSherpaApp) context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Non-null only when the fragment is recreated; the next reload() restores this state.
		savedState = (savedInstanceState == null) ? null : savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.container = (LinearLayout) inflater.inflate(R.layout.cs__app__web__layout, container, false);

		initViews(this.container);

		progressHider = new ProgressHider(progressBar);
		return this.container;
	}

	@Override
	public void onDestroy() {
		// Releases the WebView's resources; nulling the field keeps it from being used again.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null) {
			Log.w("WebFragment", "Detached!");
		} else {
			webView.onResume();
			// Every resume reloads or restores the page.
			reload();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The WebView history goes into the fragment state, which onCreate later hands to
		// reload().
		webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		app.sendScreenName("Web Fragment");
	}

	/**
	 * Thread-safe way to hide the progress bar once no progress events arrive
	 * within a set amount of time. Useful as there isn't a definitive callback
	 * for when loading a web page is complete.
	 */
	private class ProgressHider implements Runnable {

		/**
		 * Bound to the looper of the creating thread. That is the main thread here, because the
		 * hider is built in onCreateView.
		 */
		private Handler handler = new Handler();
		private ProgressBar progressBar;

		public ProgressHider(final ProgressBar viewToHide) {
			progressBar = viewToHide;
		}

		public synchronized void scheduleHide() {
			// Removing first means repeated calls restart the timer instead of queuing several
			// hides. The bar hides 3000 ms after the last event.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 3000);
		}

		@Override
		public synchronized void run() {
			progressBar.setVisibility(View.GONE);
		}
	}
}
