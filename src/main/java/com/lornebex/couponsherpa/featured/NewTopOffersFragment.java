/*
 * Shows a staggered grid of top offers, taken from the app's offer cache or fetched with
 * FetchNewTopOffersTask, and switches between three panes: grid, progress and error. onStart shows
 * cached offers if there are any, and otherwise calls fetchData. fetchData either asks the user to
 * turn on location, shows the offline error, or fetches with the last known location.
 * NewTopOffersListener drives the panes and writes the cache. After the user comes back from
 * location settings with location on, a one-shot LocationReceiver waits for a location broadcast
 * before fetching. A tap on an offer opens OfferWebActivity and sends a view report.
 */
package com.lornebex.couponsherpa.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.etsy.android.grid.StaggeredGridView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MainActivity;
import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.offer.OfferWebActivity;
import com.lornebex.couponsherpa.task.FetchNewTopOffersTask;
import com.lornebex.couponsherpa.task.SendViewNewTopOfferTask;

import java.util.List;

public class NewTopOffersFragment extends SherlockFragment {
	
	public static final String ScreenName = "Store List";
	private int ________________Lifecycle________________;
	
	public static NewTopOffersFragment newInstance() {
		NewTopOffersFragment fragment = new NewTopOffersFragment();
		return fragment;
	}
	
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the host application to be a CouponSherpaApp, or the cast throws
		// ClassCastException.
		app = (CouponSherpaApp)activity.getApplication();
		
		// These strings are resolved while attached because getString needs an activity; listener
		// callbacks and showAppIsOffline use them later.
		could_not_load_stores = getString(R.string.could_not_load_stores);
		error_no_network_message = getString(R.string.error_no_network_message);
		no_locaion = getString(R.string.no_locaion);
		
		broadcastManager = LocalBroadcastManager.getInstance(activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		layout = (LinearLayout) inflater.inflate(
				R.layout.cs__featured__new_top_offers__layout, container, false);
		initViews(layout);
		
    	// The saved grid scroll state is kept here and applied only after presentOffers has given
    	// the grid its adapter.
    	if (savedInstanceState != null) {
    		grid_state = (Parcelable)savedInstanceState.getParcelable(kGridState);
    	}
		
		return layout;
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
    	// Reads the same key as onCreateView, so both paths leave the same value in grid_state.
    	if (savedInstanceState != null) {
    		grid_state = (Parcelable)savedInstanceState.getParcelable(kGridState);
    	}
	}


	@Override
	public void onStart() {
		super.onStart();
		app.report(NewTopOffersFragment.ScreenName, type);
		
		// A null list means nothing is cached, including after a fetch that was started but never
		// finished, because willFetch clears the entry. In that case a fresh fetch starts.
		List<Offer> offers = app.getCachedOfferList(kTopOffersCache);
		if (offers != null) {
			presentOffers(offers);
		} else {
			fetchData();
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// grid_view must already be inflated here; its own scroll state is stored under
		// kGridState.
		out.putParcelable(kGridState, grid_view.onSaveInstanceState());
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is ignored. Instead the app re-checks whether location is now on. If it
		// is still off, nothing changes and the panes stay as they were.
		if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
			if (app.locationServicesAreEnabled()) {
				app.enableLocationServices();
				// A fresh fix is awaited through a broadcast rather than using the last known
				// location straight away.
				waitForLocation();
			}
		}
	}


	@Override
	public void onDestroyView() {
		// Unregistering here stops a late location broadcast from calling fetchOffers after the
		// grid views are gone.
		if (locationReceiver != null) {
			broadcastManager.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		super.onDestroyView();
	}


	private static final String kTopOffersCache = "kTopOffersCache";
	private static final String kGridState = "GridState";
	
	private String type = "top_offer";
	
	private int ________________Listeners________________;
	
	private class NewTopOffersListener implements FetchNewTopOffersTask.FetchNewTopOffersListener {
		@Override
		public void willFetch(FetchNewTopOffersTask task) {
			// Clearing the cache before the fetch means an interrupted fetch leaves nothing stale,
			// so the next onStart fetches again.
			app.putOfferListIntoCache(kTopOffersCache, null);
			grid_view.setVisibility(View.GONE);
			progress_container.setVisibility(View.VISIBLE);
			error_container.setVisibility(View.GONE);
		}
		
		
		@Override
		public void didFetchStore(FetchNewTopOffersTask task, Offer offer) {
		}


		@Override
		public void didCancel(FetchNewTopOffersTask task) {
			// Shows the error pane, whose refetch button goes back through fetchData.
			grid_view.setVisibility(View.GONE);
			progress_container.setVisibility(View.GONE);
			error_container.setVisibility(View.VISIBLE);
			error_view.setText(could_not_load_stores);
		}
		
		@Override
		public void didFinish(FetchNewTopOffersTask task) {
			List<Offer> offers = task.getOffers();
			// The list is cached before it is shown, so a later onStart can show it without a
			// network call.
			app.putOfferListIntoCache(kTopOffersCache, offers);
			presentOffers(offers);
		}
	}

	
	private class HackButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The clicked button's tag must hold the Integer position of its offer in the grid
			// adapter.
			Integer position = (Integer) v.getTag();
			Offer offer = (Offer) grid_view.getAdapter().getItem(position);
			
			MyLog.e(String.format("clicked %1$s", offer.getName()));
			presentActivityForOffer(offer);
			reportClick(offer);
		}
	}
	
	
	private class NewTopOfferItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Does the same as the button path: open the offer, then report the click.
			Adapter adapter = adapterView.getAdapter();
			Offer offer = (Offer)adapter.getItem(position);
			presentActivityForOffer(offer);
			reportClick(offer);
		}
	}

	
	private class OnScroll implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops, set the selected view to normal drawable
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getSelectedView is null when no item is selected, so that case is skipped.
				View selected = view.getSelectedView();
				if (selected != null) {
					selected.setBackgroundResource(R.drawable.cs__card);
				}
			}
		}
	}
	
	
	private class TryAgainButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Posting runs fetchData on a later turn of the main looper, after this click has been
			// handled.
			new Handler().post(new Runnable(){
				@Override public void run() {
					fetchData();
				}}
			);
		}
	}

	private int ________________Receivers________________;

	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One-shot: the receiver removes itself on the first broadcast and clears the field,
			// so onDestroyView won't unregister it a second time.
			broadcastManager.unregisterReceiver(this);
			locationReceiver = null;
			Bundle bundle = intent.getExtras();
			// Reads the Location stored under the "location" extra; if that entry is missing, null
			// is passed on to fetchOffers as it is.
			Location location = (Location)bundle.get("location");
			fetchOffers(location);
		}
	}
	
	
	private int ________________Methods________________;
	
	/**
	 * The same code goes to startActivityForResult in the location dialog, and onActivityResult
	 * checks for it.
	 */
	public static final int LOCATION_SETTINGS_REQUEST_CODE = 30028;
	
	private CouponSherpaApp app;
	
	private LocalBroadcastManager broadcastManager;
	
	private LinearLayout layout;
	private TextView progress_text_view;
	private StaggeredGridView grid_view;
	private LinearLayout progress_container;
	private LinearLayout error_container;
	private TextView error_view;
	private Button refetch_button;
	
	private String could_not_load_stores;
	private String error_no_network_message;
	private String no_locaion;
	
	/**
	 * Holds the most recent task; each fetchOffers call replaces it.
	 */
	private FetchNewTopOffersTask fetch;
	/**
	 * Pending scroll state, applied once by presentOffers and then cleared.
	 */
	private Parcelable grid_state;
	/**
	 * Non-null only while waitForLocation is waiting for a broadcast.
	 */
	private LocationReceiver locationReceiver;
	
	/** initialize the views.  this gets view references into this class */
	private void initViews(View parent) {
		// Every view reference must be set here before onStart, because fetchData and the listener
		// callbacks use them without null checks.
		grid_view = (StaggeredGridView) parent.findViewById(R.id.grid_view);
		grid_view.setOnScrollListener(new OnScroll());
		
		progress_container = (LinearLayout) parent.findViewById(R.id.progress_container);
		progress_text_view = (TextView) parent.findViewById(R.id.progress_text_view);
		
		error_container = (LinearLayout) parent.findViewById(R.id.error_container);
		error_view = (TextView)parent.findViewById(R.id.error_view);
		refetch_button = (Button) parent.findViewById(R.id.refetch_button);
		refetch_button.setOnClickListener(new TryAgainButtonOnClickListener());
	}
	
	
	private void fetchData() {
		// First check if location services exist
		// If they do not exist, then ask user to enable
		if (!app.locationServicesAreEnabled() && app.doAskToEnableLocationServices() &&
				((MainActivity)getActivity()).doAskThisSession) {
			showLocationAlertDialog();
			
		} else if (!app.isOnline()) {
			showAppIsOffline();
		
		} else { // Application is online
			Location location = app.getLastBestLocation();
			fetchOffers(location);
		}
	}
	
	
	@SuppressLint({"InlinedApi", "NewApi"})
	private void fetchOffers(Location location) {
		// A new task is built on each call with the app version name and a location that may be
		// null.
		fetch = new FetchNewTopOffersTask(app.getVersionName(), location);
		fetch.setListener(new NewTopOffersListener());
		// From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool executor
		// lets this fetch run alongside other tasks such as click reports.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		else
			fetch.execute(null);
	}
	
	
	private void waitForLocation() {
		// The progress pane shows the no-location text until LocationReceiver fires.
		grid_view.setVisibility(View.GONE);
		progress_container.setVisibility(View.VISIBLE);
		progress_text_view.setText(no_locaion);
		error_container.setVisibility(View.GONE);
		
		locationReceiver = new LocationReceiver();
		// Registered only with the local broadcast manager, so only in-app broadcasts that match
		// the app's location filter reach it.
		broadcastManager.registerReceiver(locationReceiver, CouponSherpaApp.newLocationIntentFilter());
	}
	
	
	/** present the offers to the user */
	@SuppressLint("NewApi")
	private void presentOffers(List<Offer> offers) {
		// The adapter is built only when the grid has none. Later calls reuse the existing adapter
		// and give it the new offers.
		NewTopOfferAdapter adapter = (NewTopOfferAdapter) grid_view.getAdapter();
		if (adapter == null) {
			adapter = new NewTopOfferAdapter(app, new HackButtonClickListener());
			// The offers are set before setAdapter, so the grid's first layout already has items.
			adapter.setOffers(offers);
			grid_view.setAdapter(adapter);
		} else {
			adapter.setOffers(offers);
			adapter.notifyDataSetChanged();
		}
		
		grid_view.setVisibility(View.VISIBLE);
		// The item click listener is set again on every present, replacing the one before.
		grid_view.setOnItemClickListener(new NewTopOfferItemClickListener());
		
		progress_container.setVisibility(View.GONE);
		error_container.setVisibility(View.GONE);
		
		// Restoring after the adapter has data lets the saved position point at real items.
		// Clearing it below means it applies only once.
		if (grid_state != null)
			grid_view.onRestoreInstanceState(grid_state);
		
		grid_state = null;
	}

	
	private void presentActivityForOffer(Offer offer) {
		// When offline, a toast is shown instead of opening the web page.
		if (!app.isOnline()) {
			String error = getActivity().getString(R.string.error_no_network_message);
			MyLog.w(error);
			Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
		
		} else {
			OfferParcel parcel = new OfferParcel(offer);
			Intent web = new Intent(getActivity(), OfferWebActivity.class);
			web.putExtra("type", "top_offer");
			web.putExtra("offer", parcel);
			// doReportOffer is false; this fragment sends its own report through reportClick right
			// after opening.
			web.putExtra("doReportOffer", false);
			startActivity(web);
		}
	}
	
	
	@SuppressLint({"InlinedApi", "NewApi"})
	private void reportClick(Offer offer){
		// The report carries the last known location, which may be null.
		Location location = app.getLastBestLocation();
		SendViewNewTopOfferTask task = new SendViewNewTopOfferTask(app.getVersionName(), offer, location);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		else
			task.execute(null);
	}
	
	
	private void showAppIsOffline() {
		grid_view.setVisibility(View.GONE);
		progress_container.setVisibility(View.GONE);
		error_container.setVisibility(View.VISIBLE);
		error_view.setText(error_no_network_message);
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
				// The stored flag is the opposite of the checkbox. Loading then goes on without a
				// location.
				userDidRejectLocationServices(!checkbox.isChecked());
			}
		});
    	
    	builder.setPositiveButton(R.string.enable_location, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the preference, then opens system location settings; the result comes back
				// to onActivityResult with LOCATION_SETTINGS_REQUEST_CODE.
				app.setDoAskToEnableLocationServices(!checkbox.isChecked());
				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, LOCATION_SETTINGS_REQUEST_CODE);
			}
		});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
	
	private void userDidRejectLocationServices(boolean doAskToEnable) {
		app.setDoAskToEnableLocationServices(doAskToEnable);
		
		// When online, offers are fetched with a null location.
		if (!app.isOnline()) {
			showAppIsOffline();
			
		} else { // Application is online
			// proceed with null location
			fetchOffers(null);
		}
	}
	
}
