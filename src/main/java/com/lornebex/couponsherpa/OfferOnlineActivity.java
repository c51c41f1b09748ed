/*
 * Shows one online offer, passed as an OfferParcel under "offer" with its kind under "type",
 * forcing that type to the app's online type. refresh fills the title, the offer text, an expiry
 * line shown only when an end date exists, and a button labelled with the offer code. The click
 * handlers copy the code to the clipboard, open the offer source, share the offer, or toggle the
 * merchant as a favorite, and the options menu offers the same favorite toggle. onStart/onStop
 * open and close an analytics session and report the offer id.
 */
package com.lornebex.couponsherpa;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * An Activity class for viewing online offers. 
 */
public class OfferOnlineActivity extends SherlockActivity {

	private CouponSherpaApp app;
	private Resources r;
    ActionBar bar;
	private Offer offer;
	/**
	 * After onCreate this always equals app.getOnlineType(), whatever the intent carried.
	 */
	private String type;

	// layout variables
	private TextView title_view;
	private TextView offer_view;
	private TextView end_date_view;
	private Button code_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (CouponSherpaApp) getApplicationContext();
		r = app.getResources();
		
		// lock the screen orientation to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.offer_online_layout);
		
		bar = getSupportActionBar();
        
        bar.setDisplayOptions(
        		ActionBar.DISPLAY_SHOW_TITLE,
        		ActionBar.DISPLAY_SHOW_TITLE);

		// initialize the layout views
		initViews();

		// get the offer_type
		Intent intent = getIntent();
		type = intent.getStringExtra("type");

		// get the offer
		OfferParcel parcel = (OfferParcel) intent.getParcelableExtra("offer");
		offer = parcel.getOffer();
		
		// confirm that the offer type is indeed the proper online_type
		if (type == null || !type.equals(app.getOnlineType())) {
			String message = "Offer must be online_type (\"" + app.getOnlineType() + "\").";
			MyLog.e(message);
			type = app.getOnlineType();
		}

		MyLog.d("The type is: " + type);
		MyLog.d("The offer is " + offer.getName() + "'s \"" + offer.getOffer() + "\"");
		
		// finally, refresh the view
		refresh();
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

	/*
     * Menu Handlers
     */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.offer_list_menu, menu);
    	
    	// set the checkbox appropriately
    	MenuItem item = menu.getItem(0);
    	// Menu item 0 is the favorite toggle; its check state and icon start from the stored
    	// favorite.
    	boolean isChecked = app.isFavorite(type, offer.getMerchantId());
    	item.setChecked(isChecked);
    	
    	// set the icon appropriately
    	int drawable = (isChecked) ? R.drawable.favorite_checked : R.drawable.favorite_unchecked;
        item.setIcon(drawable);
        
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	MyLog.i("favorite");
    	
        // Every selected item is treated as the favorite toggle; the new state is the inverse of
        // the item's checked flag, e.g. checked becomes unchecked and the merchant is removed.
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

	// all the initialization for Views
	private void initViews() {
		title_view = (TextView) findViewById(R.id.title_view);
		offer_view = (TextView) findViewById(R.id.offer_view);
		end_date_view = (TextView) findViewById(R.id.end_date_view);
		code_button = (Button) findViewById(R.id.code_button);
	}

	// refreshes all views based on input Offer
	private void refresh() {
		title_view.setText(Html.fromHtml(offer.getName()));
		offer_view.setText(Html.fromHtml(offer.getOffer()));

		// expiration date
		String date_end = offer.getDate_end();
		// Formatted even when there is no end date; the visibility below hides it in that case.
		String expiration_string = String.format(r.getString(R.string.expires_format), date_end);
		MyLog.e("The date end is \"" + offer.getDate_end() + "\"");

		int visibility = (offer.hasDateEnd()) ? View.VISIBLE : View.GONE;

		end_date_view.setText(expiration_string);
		end_date_view.setVisibility(visibility);

		// The button's label is the code itself, so the user sees the code they can copy.
		code_button.setText(offer.getCode());
	}

	/*
	 * Click Handlers
	 */

	public void codeClick(View v) {
		MyLog.d("codeClick");

		// Below API level 11 only the older text ClipboardManager exists; from level 11 the
		// content ClipboardManager with ClipData is used. Either way the code is copied without a
		// toast.
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(offer.getCode());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// "code" is only the clip's label; the copied text is the offer code.
			ClipData clip = ClipData.newPlainText("code", offer.getCode());
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Opens the offer source address in whichever app handles ACTION_VIEW.
	 */
	public void tapToShop(View v) {
		MyLog.d("tapToShop");

		// get the Uri
		Uri uri = Uri.parse(offer.getSource());

		// create the view intent
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// open up the browser
		startActivity(intent);
	}

	public void share(View v) {
		MyLog.d("share");
		
		app.share(offer);
	}

	// onClick event for the favorite button
	public void favoriteClick(View v) {
		MyLog.i("favorite");

		String merchant_id = offer.getMerchantId();
		
		// Decides from the stored favorite rather than from the menu item, then adds or removes it
		// and shows a toast.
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
}
