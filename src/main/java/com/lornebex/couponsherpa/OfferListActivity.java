package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.List;

/**
 * Shows the offers of one store. The type, merchant_id and store come from intent extras.
 */
public class OfferListActivity extends SherlockActivity {

	public static final String tag = "OfferList";

	private CouponSherpaApp app;
	private Resources r;
	private Handler handler;
	private ActionBar bar;
	private ListView listView;
	private LinearLayout progress_bar_layout;
	private TextView error_view;

	private FetchOffersTask fetchTask;
	
	private boolean offerListIsDownloading;
		
	private String type;
	private String merchant_id;
	private Store store;
	private List<Offer> offers;	// the list of offers we present
	private Offer store_offer;	// the top level store offer
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (CouponSherpaApp)getApplicationContext();
		r = app.getResources();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		setContentView(R.layout.offer_list);

		initViews();
		
		Intent intent = getIntent();
		
		type = intent.getStringExtra("type");
		merchant_id = intent.getStringExtra("merchant_id");
		
		// The "store" extra is required, because onStart and the favorite toasts dereference store
		// without checking.
		StoreParcel store_parcel = (StoreParcel)intent.getParcelableExtra("store");
		if (store_parcel != null) {
			store = store_parcel.getStore();
		}
		
		// Created on the main thread and handed to each fetch task along with the runnables below.
		handler = new Handler();

		
		
	}
		
	@Override 
	public void onStart() {
	    super.onStart();
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStart(this);
	    
	    HashMap<String,String> eventData = new HashMap<String,String>();
	    eventData.put("&t", type);
	    eventData.put("&el", "merchant_id");
	    eventData.put("&ev", store.getSlug());
	    easyTracker.send(eventData);

	    Spanned span = Html.fromHtml(store.getName());
		bar.setTitle(span); 
	    
	    
		/*
		 * Retrieve the current list of offers.
		 * 
		 * If the user has opened this page previously, there is a chance the
		 * data is cached. If so, we retrieve and present the data inline.
		 * 
		 * If the data is not cached, we fetch it from the remote server.
		 */
		
		FinishRunnable finishRunnable = new FinishRunnable();
		fetchTask = new FetchOffersTask(
				type,
				merchant_id,
				app.getVersion(),
				handler,
				new PreFetchRunnable(),
				new CancelRunnable(),
				finishRunnable);
		finishRunnable.task = fetchTask;
		
		// get the url
		String url = fetchTask.url();
		
		// is it in the store offer cache for that store?
		OfferCacheEntry store_offer_entry = app.getStoreOffer(url);
		
		// is it in the offer list cache for that store?
		OfferListCacheEntry offer_list_entry = app.getOfferList(url);

		// if the offers are not cached
		if (store_offer_entry == null || offer_list_entry == null) {

			// Both cache entries are needed. If either is missing, the offers are fetched, and
			// FinishRunnable then stores the two together under the same url.
			MyLog.e("the offers are not cached, we must fetch");
			fetchTask.execute(null);
			
		}
		// else the offers are cached
		else {
			// is the cache for these offers too old?
			long ti = store_offer_entry.getKey();
			// Age is judged only from the store-offer entry. Its key must also come from
			// System.nanoTime() for this difference to mean anything.
			long tf = System.nanoTime();
			// 5 * 60 * 1,000,000,000 = 300,000,000,000 ns. Long arithmetic keeps this above the
			// int range without overflow.
			long nanos_5_minutes = 5l * 60l * (long)1e9;
			// A stale cache is refetched only when online. Offline, the old offers are shown
			// regardless of age.
			if ((tf - ti) > nanos_5_minutes && app.isOnline() ) {
				MyLog.i("Refreshing offer cache.");
				fetchTask.execute(null);
			}
			// present the cached offers in the meantime
			MyLog.e("we already have the offers, present them");
			store_offer = store_offer_entry.getValue();
			List<Offer> store_offers = offer_list_entry.getValue();
			offers = store_offers;
			refresh();
		}
		
	}
	
 
	@Override
	public void onResume() {
	    super.onResume();
		// Rebuilds the menu so the favorite icon reflects any change made elsewhere.
		invalidateOptionsMenu();
	}

	@Override 
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	    // Saves the scroll position, which refresh restores once the offers are shown again.
	    cacheState();
	}
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.offer_list_menu, menu);

	    // get the favorite menu item
	    MenuItem menuItem = menu.getItem(0);
	    
	    // Assumes the favorite toggle is the first item of offer_list_menu.
	    boolean is_favorite = app.isFavorite(type, merchant_id); 

	    // set it to checked
	    menuItem.setChecked(is_favorite);

	    // update the icon
	    menuItem.setIcon(is_favorite ? R.drawable.favorite_checked : R.drawable.favorite_unchecked);
	        
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Any menu selection toggles the favorite, so the menu is expected to hold only that item.
		MyLog.i("favorite");
		
		// toggle the state of the favorite
		boolean nowChecked = !menuItem.isChecked();
		menuItem.setChecked(nowChecked);

		// update the icon
		menuItem.setIcon(nowChecked ? R.drawable.favorite_checked : R.drawable.favorite_unchecked);

		// and change the state of this store in the favorite data structure
		if (nowChecked) {
			app.addFavorite(type, merchant_id);
			Toast.makeText(this, "Added " + store.getName() + " to favorites.", Toast.LENGTH_SHORT).show();
		} else {
			app.removeFavorite(type, merchant_id);
			Toast.makeText(this, "Removed " + store.getName() + " from favorites.", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	
	private class OnOfferItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	 		OfferListAdapter adapter = (OfferListAdapter)parent.getAdapter();
	 		
			Offer tmp_offer = adapter.getItem(position);
			// The clicked item is combined with store_offer before it is shown.
			Offer offer = Factory.buildOffer(store_offer , tmp_offer);
	 		MyLog.i("Selected " + offer.getName() + "'s \"" + offer.getOffer() + "\".");
	 		
	 		// put it into an intent and get another activity that can display it
	 		startActivityForOffer(offer);
	 		
		}
	}
	
	
	/**
	 * Sets the downloading flag so that refresh shows only the progress bar.
	 */
	private class PreFetchRunnable implements Runnable {
		@Override
		public void run() {
	    	MyLog.i("prefetch");

			offerListIsDownloading = true;
			offers = null;
			refresh();
		}
	}

	/**
	 * Clearing offers without downloading makes refresh show the error view.
	 */
	private class CancelRunnable implements Runnable {
		@Override
		public void run() {
	    	MyLog.d("cancel");
	    	
	    	offerListIsDownloading = false;
	    	offers = null;
	    	refresh();
		}
	}

	
	/**
	 * Caches the store offer and the list under the same url, so the next onStart finds both and
	 * skips the fetch.
	 */
	private class FinishRunnable implements Runnable {
		private FetchOffersTask task;	// the task this runnable finishes

		@Override
		public void run() {
			MyLog.d("finish");

			OfferListActivity activity = OfferListActivity.this;
			
			// put the merchant's offer and the offer list in the cache
			String url = task.url();

			Offer store_offer = task.getStoreOffer();

	    	List<Offer> offers = task.getOffers();

			activity.app.putStoreOffer(url, store_offer);
			
			// put the list of offers in the cache
			activity.app.putOfferList(url, offers);

			activity.offerListIsDownloading = false;

			activity.store_offer = store_offer;
			
			activity.offers = offers;
			
			// update the screen
			activity.refresh();
		}
	}

	
	
	private void initViews() {
		bar = getSupportActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);

		// setup the list
		listView = (ListView)findViewById(R.id.offer_list_listview);
		listView.setOnItemClickListener(new OnOfferItemClickListener());	// set the item click listener
		listView.setFastScrollEnabled(true);
		progress_bar_layout = (LinearLayout)findViewById(R.id.progress_bar_layout);
		error_view = (TextView)findViewById(R.id.error_view);
	}
	
	
	/**
	 * Three states: downloading shows progress, non-null offers show the list, and null offers
	 * show the error view. An empty list still shows the list.
	 */
	private void refresh() {
		if (offerListIsDownloading) {
			listView.setVisibility(View.GONE);
			progress_bar_layout.setVisibility(View.VISIBLE);
			error_view.setVisibility(View.GONE);
		} else {
			
			if (offers != null) {
				listView.setVisibility(View.VISIBLE);
				
				OfferListAdapter offersAdapter = new OfferListAdapter(this , 0, offers);
				listView.setAdapter(offersAdapter);

				progress_bar_layout.setVisibility(View.GONE);
				error_view.setVisibility(View.GONE);
				
				
				// set the selection the way we last saw it...
		        ListViewState state = app.getListViewState(tag);
		        // The saved position is applied once and then cleared, so later refreshes do not
		        // jump back to it.
		        if (state != null) {
		        	listView.setSelectionFromTop(state.getPosition(), state.getViewTop());
		        	app.putListViewState(tag, null);
		        }
				
				
			} else {
				listView.setVisibility(View.GONE);
				progress_bar_layout.setVisibility(View.GONE);
				error_view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void cacheState() {
        // save the position in the list
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View item = listView.getChildAt(0);
        // With no visible rows, the top offset is 0.
        int viewTop = (item == null) ? 0 : item.getTop();

        // create the current state
        ListViewState state = new ListViewState(viewTop, firstVisiblePosition);

        // add it to the cache
        app.putListViewState(tag, state);
	}

	
	private void startActivityForOffer(Offer offer) {
		
		Class<? extends Activity> activity;
 
		// The type must equal the mobile or online type. Any other value throws.
		if (type.equals(app.getMobileType())) {
			activity = OfferMobileActivity.class;
		} else
		if (type.equals(app.getOnlineType())) {
			activity = OfferOnlineActivity.class;
		} else {
			String message = "Invalid application state: type \"" + type + "\" is invalid.";
			RuntimeException e = new RuntimeException(message); 
			throw e;
		}
		
		
		Intent intent = new Intent(this, activity);
		intent.putExtra("type", type);
		OfferParcel offer_parcel = new OfferParcel(offer);
		intent.putExtra("offer", offer_parcel);
		startActivity(intent);
		
	}

}
