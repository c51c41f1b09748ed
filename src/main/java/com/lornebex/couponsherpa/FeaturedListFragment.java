/*
 * Shows the featured offers for the app's current mobile type as one of three panels: a list, a
 * progress panel or an error panel, chosen from the current state. onCreate caches the application
 * object, the mobile type and a Handler, and onCreateView wires the views. Each onStart sends an
 * analytics hit and runs initData, which either uses offers the application already holds or
 * starts a FetchFeaturedOffersTask. That task's prefetch, cancel and finish runnables are posted
 * back through the Handler; they update the shared download flag, error message and offer list,
 * and each ends in refresh(). onStop saves the list's scroll position in the application, and
 * refresh restores it once.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.List;

public class FeaturedListFragment extends SherlockFragment {
	private final static String analyticsTag = "Featured List";
	public final static String tag = "FeaturedList";
	
	/**
	 * True only between the task's prefetch callback and its cancel or finish callback; while it
	 * is set, refresh() shows the progress panel.
	 */
	private boolean featuredListIsDownloading;
	private Handler handler;
	private List<Offer> mobileOffers;
	/**
	 * Read once in onCreate. It is the analytics value and the offer lookup key, and refresh and
	 * item clicks compare it with the application's current type.
	 */
	private String mobile_type;

	private FetchFeaturedOffersTask fetchTask;
	private ListView listView;
	private TextView error_view;
	private LinearLayout error_view_container;
	private LinearLayout progress_bar_layout;
	private Button refetch_button;
	/**
	 * Loaded in onAttach so the cancel callback can pick a message without needing a Context.
	 */
	private String error_no_network_message;
	private String featured_error;
	/**
	 * Text for the error panel; null unless the network is off or a fetch was cancelled.
	 */
	private String errorMessage;
	private CouponSherpaApp app;

	public static FeaturedListFragment newInstance() {
		FeaturedListFragment frag = new FeaturedListFragment();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MyLog.i("onAttach");
		error_no_network_message = activity.getString(R.string.error_no_network_message);
		featured_error = activity.getString(R.string.featured_error);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i("onCreate");
    	// The application object holds the offer cache and scroll state across fragment instances,
    	// and onStart needs it, so it is taken here.
    	app = (CouponSherpaApp) getActivity().getApplicationContext();
    	mobile_type = app.getMobileType();
        // Created on the main thread, so the runnables the fetch task posts to it run there and
        // may touch views.
        handler = new Handler();
	}

	@Override
	public View onCreateView (LayoutInflater inflater,
							  ViewGroup container,
							  Bundle savedInstanceState) {
    	MyLog.i("onCreateView");
    	int layoutId = R.layout.featured_fragment;
    	LinearLayout layout = (LinearLayout) inflater.inflate(layoutId, container, false);

    	initViews(layout);

    	return layout;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker tracker = EasyTracker.getInstance(getSherlockActivity());
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("&cd", "Featured List");
		params.put("&el", "type");
		params.put("&ev", mobile_type);
		tracker.send(params);

		// Runs on every start, so returning to the fragment either reuses cached offers or tries
		// the fetch again.
		initData();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the scroll position before the views may go away; refresh() reads it back on the
		// next start.
		cacheState();
	}

	public void onDetach() {
		super.onDetach();
		// Cancels only when a task exists and is not already cancelled; a null task means no fetch
		// was started.
		if ((fetchTask != null) && (!fetchTask.isCancelled())) {
			fetchTask.cancel(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MyLog.e("??????");
	}

	private void initViews(ViewGroup container) {
        listView = (ListView) container.findViewById(R.id.featured_offer_list);
		listView.setOnItemClickListener(new OnFeaturedItemClickListener());
		progress_bar_layout = (LinearLayout) container.findViewById(R.id.progress_bar_layout);
		error_view_container = (LinearLayout) container.findViewById(R.id.error_view_container);
		error_view = (TextView) container.findViewById(R.id.error_view);
		refetch_button = (Button) container.findViewById(R.id.refetch_button);

		refetch_button.setOnClickListener(new RefetchButtonOnClickListener());
	}
	
	/**
	 * Clears the download flag and error, then takes one of three paths. Cached offers, even an
	 * empty list, are shown. With no list and a network, a fetch starts. With no list and no
	 * network, the error panel shows the no-network message. The refetch button also calls this
	 * method.
	 */
	private void initData() {
		featuredListIsDownloading = false;
		errorMessage = null;

		mobileOffers = app.getFeaturedOffers(mobile_type);
		if (mobileOffers == null) {
			if (app.isOnline()) {
				// Returns without refreshing; the task's prefetch callback sets the download flag
				// and refreshes to show progress.
				fetch();
				return;
			}
			else {
				errorMessage = getString(R.string.error_no_network_message);
			}
		}
		refresh();
	}

	/**
	 * Shows exactly one panel. Progress shows while downloading. The list shows when offers exist
	 * and the fragment's type still matches the application's current type. Otherwise the error
	 * panel shows errorMessage. The null checks on the activity cover task callbacks that arrive
	 * after the fragment has left its activity.
	 */
	private void refresh() {
		MyLog.i("Refreshing");
		ActionBar supportBar = null;
		SherlockFragmentActivity activity = getSherlockActivity();
		
		if (activity != null) {
			supportBar = activity.getSupportActionBar();
		}

		if ((activity != null) && (supportBar != null)) {
			supportBar.setTitle(R.string.coupon_sherpa);
		}

		// Show progress wheel
		if (featuredListIsDownloading) {
    		MyLog.i("list is downloading");
    		listView.setVisibility(View.GONE);
    		progress_bar_layout.setVisibility(View.VISIBLE);
    		error_view_container.setVisibility(View.GONE);
    		error_view.setVisibility(View.GONE);
		}
		// Show list
		else if ((mobileOffers != null) && (mobile_type.equals(app.getMobileType()))) {
    		MyLog.i("show list");
    		listView.setVisibility(View.VISIBLE);
    		// Each refresh builds a new adapter, which returns the list to its top before any
    		// saved position is applied.
    		FeaturedListAdapter adapter = new FeaturedListAdapter(getActivity(), 0, mobileOffers);
    		listView.setAdapter(adapter);
    		progress_bar_layout.setVisibility(View.GONE);
    		error_view_container.setVisibility(View.GONE);
    		error_view.setVisibility(View.GONE);

			// Jump to previous scroll position
			ListViewState state = app.getListViewState("FeaturedList");
			if (state != null) {
				listView.setSelectionFromTop(state.getPosition(), state.getViewTop());
				// Reset cached scroll position
				app.putListViewState("FeaturedList", null);
			}
		}
		// Show error
		else {
    		MyLog.i("error view");
    		listView.setVisibility(View.GONE);
    		listView.setAdapter(null);
    		progress_bar_layout.setVisibility(View.GONE);
    		error_view_container.setVisibility(View.VISIBLE);
    		error_view.setText(errorMessage);
    		error_view.setVisibility(View.VISIBLE);
		}
	}

	private void cacheState() {
		// Cache current list position
		int position = listView.getFirstVisiblePosition();
		View child0 = listView.getChildAt(0);
		int viewTop = (child0 != null) ? child0.getTop() : 0;
		ListViewState state = new ListViewState(viewTop, position);
		app.putListViewState("FeaturedList", state);
	}

	private void fetch() {
    	PreFetchRunnable prefetch = new PreFetchRunnable();
    	CancelRunnable cancel = new CancelRunnable();
    	FinishRunnable finish = new FinishRunnable();
    	
    	String version = "2";
    	fetchTask = new FetchFeaturedOffersTask(version, handler, prefetch, cancel, finish);
    	// The cancel and finish runnables need the task to read its status and offers, but the
    	// task takes them in its constructor, so the reference is set afterwards and before
    	// execute.
    	cancel.task = fetchTask;
    	finish.task = fetchTask;
    	fetchTask.execute((Void[]) null);
	}

	private class PreFetchRunnable implements Runnable {
		public void run() { 
			MyLog.i("prefetch");
			featuredListIsDownloading = true;
			refresh();
		}
	}
	
	private class CancelRunnable implements Runnable {
		private FetchFeaturedOffersTask task;

		public void run() {
			MyLog.d("cancel");
			featuredListIsDownloading = false;
			int status = task.status();

			// A status of -1 selects the no-network message; any other status selects the general
			// featured error.
			errorMessage = (status == -1) ? error_no_network_message : featured_error;

			refresh();
		}
	}

	private class FinishRunnable implements Runnable {
		private CouponSherpaApp app;
		private HashMap<String, List<Offer>> offers = null;
		private FetchFeaturedOffersTask task;

    	public void run() {
    		app = (CouponSherpaApp) FeaturedListFragment.this.app;

    		featuredListIsDownloading = false;
    		offers = task.getOffers();

			// The whole map, null included, goes to the application, which initData later queries
			// by type.
			app.setFeaturedOffers(offers);

    		// Online lists are returned in application singleton whether fetch is successful or not.
			if (offers != null) {
				String type = app.getMobileType();
				// The map is keyed by mobile type; if the key is missing, mobileOffers stays null
				// and refresh shows the error panel.
				mobileOffers = offers.get(type);
			} else {
				mobileOffers = null;
			}

  			refresh();
    	}
	}

	private class OnFeaturedItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent,
								View view,
								int position,
								long id) {
			FeaturedListAdapter adapter = (FeaturedListAdapter) parent.getAdapter();
			Offer offer = adapter.getItem(position);
			MyLog.i("Selected " + offer.getOffer_id());

			Class<?> cls;
			
			String type = mobile_type;
			// Offers of the application's current mobile type open OfferMobileActivity; any other
			// type opens OfferOnlineActivity.
			cls = (type.equals(app.getMobileType())) ? OfferMobileActivity.class : OfferOnlineActivity.class;
			Intent intent = new Intent(getActivity(), cls);
			intent.putExtra("type", mobile_type);

			// The offer travels in the intent as a parcel, next to the type string.
			OfferParcel parcel = new OfferParcel(offer);
			intent.putExtra("offer", parcel);
			
			startActivity(intent);
		}
	}

	private class RefetchButtonOnClickListener implements View.OnClickListener {

		public void onClick(View view) {
			initData();
		}
	}
}
