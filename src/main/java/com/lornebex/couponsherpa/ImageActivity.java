/*
 * Shows the image of an offer passed in the launching Intent as an OfferParcel under "offer".
 * Below Android 2.2 (Froyo) the image URL is loaded into the layout's WebView with zoom controls;
 * on newer versions a TouchImageView showing the drawable the application object returns for that
 * URL is placed in the layout. onStart and onStop report the screen to EasyTracker.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;

public class ImageActivity extends Activity {

	public final static String analyticsTag = "/CouponImage/";
	
	private CouponSherpaApp app;
	
	private WebView webview;
	private TouchImageView image_view;
	private FrameLayout layout;
	private Offer offer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_layout);

		app = (CouponSherpaApp) getApplicationContext();
		
		/*
		 * Fetch the Intent, extract the offer.
		 */
		
		OfferParcel parcel = (OfferParcel) getIntent().getParcelableExtra("offer");
		
		offer = parcel.getOffer();

		layout = (FrameLayout) findViewById(R.id.layout);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			
			/*
			 * Older platforms: use a web view.
			 */
			
			webview = (WebView)findViewById(R.id.web_view);
			
			// Configure display settings.
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			
			webview.loadUrl(offer.getImage());

		}
		else {
			
			/*
			 * Fetch image, use a touch view.
			 */
			image_view = new TouchImageView(this);

			Drawable coupon = app.getCouponDrawable(offer.getImage());
			
			image_view.setImageDrawable(coupon);

			// Clears whatever the inflated layout placed in the frame so the touch view is its
			// only child.
			layout.removeAllViews();
			layout.addView(image_view);
			
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees when this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	
	
}
