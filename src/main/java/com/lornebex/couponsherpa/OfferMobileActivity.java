/*
 * Shows one mobile offer, passed in the starting intent as an OfferParcel under "offer" with its
 * kind under "type". onCreate forces the type to the app's mobile type and looks up a cached
 * drawable for the offer image. If the offer has an image that is not cached, it starts a
 * FetchDrawableTask. That task's two runnables and its handler share two fields with refresh():
 * offerImageIsDownloading and offerImageDrawable. Each of them changes those fields and then calls
 * refresh(), which works out every text and visibility from the offer and those two fields.
 * Favorites are toggled from the options menu or from favoriteClick, keyed by type and merchant
 * id, and onStart/onStop open and close an analytics session.
 */
package com.lornebex.couponsherpa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for viewing a mobile offer. 
 */
public class OfferMobileActivity extends SherlockActivity {
	
	/**
	 * Application object; it holds the favorites, the shared drawable cache, the type names and
	 * sharing.
	 */
	CouponSherpaApp app;
	Resources r;
    ActionBar bar;
	private Offer offer;
	/**
	 * After onCreate this always equals app.getMobileType(), so favorites and analytics are keyed
	 * by the mobile type.
	 */
	private String type;
	
	private TextView title_view;
	private TextView offer_view;
	private TextView expires_view;
	private ProgressBar progress_bar;
	private Button signup_button;
	private Button view_coupon_button;	
	
    private SimpleImageView offer_image_view;
    private Button view_larger_button;

    private OfferImageDownloadHandler handler;
    /**
     * True from PreFetchRunnable until the handler or CancelFetchRunnable clears it; refresh shows
     * the progress bar only while it is set.
     */
    private boolean offerImageIsDownloading;
    /**
     * Null until the image is found in the cache or downloaded; refresh shows the image and the
     * view larger button only when it is non-null.
     */
    private Drawable offerImageDrawable;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (CouponSherpaApp) getApplicationContext();
		r = app.getResources();
		
		// lock the screen orientation to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must come before initViews, whose findViewById calls look up views in this layout.
		setContentView(R.layout.offer_mobile_layout);
		
		bar = getSupportActionBar();
        
        bar.setDisplayOptions(
        		ActionBar.DISPLAY_SHOW_TITLE,
        		ActionBar.DISPLAY_SHOW_TITLE);
		
		Intent startingIntent = getIntent();

		// get the offer_type
		type = startingIntent.getStringExtra("type");
		
		// confirm that the offer type is indeed the proper mobile_type
		if (type == null || !type.equals(app.getMobileType())) {
			// A missing or wrong type is logged and replaced rather than rejected, so the screen
			// still opens.
			String message = "Offer must be of mobile_type (\"" + app.getMobileType() + "\").";
			MyLog.e(message);
			type = app.getMobileType();
		}
		
		// get the offer
		OfferParcel parcel = (OfferParcel) startingIntent.getParcelableExtra("offer");
		offer = parcel.getOffer();

		MyLog.d("The type is: " + type);
		MyLog.d("The offer is " + offer.getName() + "'s \"" + offer.getOffer() + "\"");
		
		// Must run before refresh, which writes to the view fields this sets.
		initViews();
		
		this.offerImageIsDownloading = false;
		// The cache is keyed by the image address; a hit means no download is started below.
		this.offerImageDrawable = app.getCouponDrawable(offer.getImage());
		// Created on the UI thread, so handleMessage and its refresh run on that thread's looper.
		this.handler = new OfferImageDownloadHandler();
		
		// Example: the offer has an image and the cache misses, so the fetch starts; on a cache
		// hit refresh shows the cached drawable at once.
		if (offer.hasImage() && offerImageDrawable == null) {
			FetchDrawableTask fetcher = new FetchDrawableTask(handler, 
					new PreFetchRunnable(),
					new CancelFetchRunnable());
			fetcher.execute(offer.getImage());
		} 
		
		refresh();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.offer_list_menu, menu);
    	
    	// set the checkbox appropriately
    	MenuItem item = menu.getItem(0);
    	// Menu item 0 is treated as the favorite toggle; its check state and icon start from the
    	// stored favorite.
    	boolean isChecked = app.isFavorite(type, offer.getMerchantId());
    	item.setChecked(isChecked);
    	
    	// set the icon appropriately
    	int drawable = (isChecked) ? R.drawable.favorite_checked : R.drawable.favorite_unchecked;
        item.setIcon(drawable);
        
    	return true;
    }
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	EasyTracker tracker = EasyTracker.getInstance(this);
    	tracker.activityStart(this); // start the google analytics session
    	
    	// send the tracker appropriate data since it's a new activity
    	// the user views this specific offer
        Map<String, String> data = new HashMap<String, String>();
        data.put("&t", type);
        data.put("&el", "offer_id"); // event label
        data.put("&ev", offer.getOffer_id()); // event value
        tracker.send(data);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	EasyTracker.getInstance(this).activityStop(this);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	MyLog.i("favorite");

        // Every selected item is handled as the favorite toggle, and the new state is the inverse
        // of the item's own checked flag.
        boolean checked = !item.isChecked();
        item.setChecked(checked);

        int drawable = (checked) ? R.drawable.favorite_checked : R.drawable.favorite_unchecked;
        item.setIcon(drawable);

        if (checked) {
			// add offer favorite
			app.addFavorite(type, offer.getMerchantId());
			String message = "Added " + offer.getName() + " to favorites.";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else {
			// remove offer favorite
			app.removeFavorite(type, offer.getMerchantId());	
			String message = "Removed " + offer.getName() + " from favorites.";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
        
        return true;
    }
	
	/**
	 * Caches view references and attaches one shared listener, so tapping the image or the button
	 * both open ImageActivity.
	 */
	private void initViews() {
		title_view = (TextView) findViewById(R.id.title_view);
		offer_view = (TextView) findViewById(R.id.offer_view);
		expires_view = (TextView) findViewById(R.id.expires_view);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		offer_image_view = (SimpleImageView) findViewById(R.id.offer_image_view);
		view_larger_button = (Button) findViewById(R.id.view_larger_button);
		view_coupon_button = (Button) findViewById(R.id.view_coupon_button);
		signup_button = (Button) findViewById(R.id.signup_button);
		
		// add Click Listeners
		ViewLargerImageOnClickListener listener = new ViewLargerImageOnClickListener();
		offer_image_view.setOnClickListener(listener);
		view_larger_button.setOnClickListener(listener);
	}
	
	private void refresh() {
		title_view.setText(Html.fromHtml(offer.getName()));
		offer_view.setText(Html.fromHtml(offer.getOffer()));
		
		int visibility;
		
		// expiration date
		visibility = (offer.hasDateEnd()) ? View.VISIBLE : View.GONE;
		
		// The text is formatted even when hidden; hasDateEnd alone decides whether it shows.
		String expiration_string = String.format(r.getString(R.string.expires_format), offer.getDate_end());
		expires_view.setText(expiration_string);
		expires_view.setVisibility(visibility);
		
		
		// get the image
		if (offer.hasImage()) {  
			// While downloading, the spinner replaces the image; the drawable check below can show
			// the image again once one exists.
			if (offerImageIsDownloading) {
				progress_bar.setVisibility(View.VISIBLE);
				offer_image_view.setVisibility(View.GONE);
			} else {
				progress_bar.setVisibility(View.GONE);
			}	
			
			// Example: with no cache, during the fetch the spinner shows and the image and button
			// are gone; after the handler runs, the spinner goes and the image and button appear.
			if (offerImageDrawable != null) {
				offer_image_view.setVisibility(View.VISIBLE);
				offer_image_view.setImageDrawable(offerImageDrawable);
				
				view_larger_button.setVisibility(View.VISIBLE);
				
			} else {
				offer_image_view.setImageDrawable(null);
				offer_image_view.setVisibility(View.GONE);
				
				view_larger_button.setVisibility(View.GONE);
			}
		} else {
			// remove all references to the image
			progress_bar.setVisibility(View.GONE);
			offer_image_view.setVisibility(View.GONE);
			
			view_larger_button.setVisibility(View.GONE);
		}
		
		
		// The coupon button needs a source and a non-subscription offer, while the signup button
		// needs a subscription, so at most one of the two shows.
		visibility = (offer.hasSource() && !offer.isSubscription())
				? View.VISIBLE
				: View.GONE;
		// view coupon button
		view_coupon_button.setVisibility(visibility);
		
		visibility = (offer.isSubscription())
				? View.VISIBLE
				: View.GONE;
		// signup button
		signup_button.setVisibility(visibility);	
	}
	
	/*
	 * Handlers and Listeners
	 */
    
    private class PreFetchRunnable implements Runnable {
		/**
		 * Runs before the download starts; setting the flag and refreshing brings up the spinner.
		 */
		@Override
		public void run() {
			offerImageIsDownloading = true;
			refresh();
		}
	}
    
    /**
     * On cancel the drawable stays null, so refresh hides both the spinner and the image.
     */
    private class CancelFetchRunnable implements Runnable {
		@Override
		public void run() {
			offerImageIsDownloading = false;
			refresh();
		}
		
	}
    
    private class OfferImageDownloadHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an entry pairing the image address with its drawable; any other
			// object fails this cast.
			SimpleImmutableEntry<String, Drawable> entry = (SimpleImmutableEntry<String, Drawable>) msg.obj;
			
			String source = entry.getKey();
			Drawable d = entry.getValue();
			
			// Caching here lets a later screen for the same image skip the download in onCreate.
			app.putCouponDrawable(source, d);
			offerImageIsDownloading = false;
			offerImageDrawable = d;
			
			refresh();
		}
    	
    };
	
	/*
	 * Handlers and Listeners
	 */
	
	// onClick event for the view coupon button
	public void viewCouponClick(View v) {
		// Public with a single View parameter, the shape a layout click handler needs; it opens
		// the offer source with ACTION_VIEW.
		MyLog.i("view coupon");
		
		// get the Uri
		MyLog.d(offer.getSource());
		Uri uri = Uri.parse(offer.getSource());
		
		// create the view intent
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		// open up the browser
		startActivity(intent);
	}
	
	// onClick event for the signup button, or viewing the page
	public void signUpClick(View v) {
		// Opens the same source address as viewCouponClick; the two buttons differ only in which
		// offers show them.
		MyLog.i("sign up");
		
		// get the Uri
		Uri uri = Uri.parse(offer.getSource());
		
		// create the view intent
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		// open up the browser
		startActivity(intent);
	}

	// onClick event for the share button
	public void shareClick(View v) {
		MyLog.i("share");
		
		app.share(offer);
	}
	
	// onClick event for the learn more button
	public void learnMoreClick(View v) {
		// Unlike the other buttons, this opens the GCG buy address, not the source.
		MyLog.i("learn more");
		
		// get the Uri
		Uri uri = Uri.parse(offer.getGcgBuyUrl());
		
		// create the view intent
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		// open up the browser
		startActivity(intent);
	}

	// onClick event for the favorite button
	public void favoriteClick(View v) {
		MyLog.i("favorite");

		String merchant_id = offer.getMerchantId();
		
		// Decides from the stored favorite rather than from a menu item's flag, then adds or
		// removes it and reports the result in a toast.
		if (app.isFavorite(type, merchant_id)) {
			// remove offer favorite
			app.removeFavorite(type, merchant_id);
			
			String message = "Removed " + offer.getName() + " from favorites.";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else {
			// add offer favorite
			app.addFavorite(type, merchant_id);
			
			String message = "Added " + offer.getName() + " to favorites.";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class ViewLargerImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MyLog.i("view larger");
			
			// Passes the offer again as a fresh parcel, together with its image address under
			// "url".
			Intent intent = new Intent(OfferMobileActivity.this, ImageActivity.class);
			
			// create the parcelable offer
			OfferParcel parcel = new OfferParcel(offer);
			intent.putExtra("offer", parcel);
			
			// put the url
			intent.putExtra("url", offer.getImage());
			
			startActivity(intent);
		}
	}

}
