/*
 * Shows a list of nearby stores fetched in the background by FetchLocalStoresTask, searching
 * around either the device's last known location or a five-digit zip, within a chosen distance,
 * and optionally filtered by a text query or a category. The search settings live on
 * CouponSherpaApp: onStart copies them into fields, and the settings and category activities write
 * changes back through onActivityResult before a new fetch. Each fetched list is pushed into the
 * app's cache, and the fragment remembers that cache's timestamp so it can pick up a newer list
 * written elsewhere. What the screen shows is decided by refresh(): an error (with optional
 * enable-location and zip buttons), a progress message, or the list, in that order of priority.
 * When location mode has no fix yet, a local broadcast receiver waits for one and then fetches;
 * scrolling to the end of the list chains a follow-up task whose stores are appended.
 */
package com.lornebex.couponsherpa.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MainActivity;
import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.category.CategoryListActivity;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.CategoryParcel;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.offer.OfferListActivity;
import com.lornebex.couponsherpa.task.FetchLocalStoresTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements LocalStoreFragment so a host can push distance, category, store and query values and
 * trigger fetches; the setters only record values and never start a fetch on their own.
 */
public class LocalStoreListFragment extends SherlockFragment implements LocalStoreFragment {

	/**
	 * Never read; it only separates sections of the class, like the other underscore-named int
	 * fields.
	 */
	@SuppressWarnings("unused")
	private int ____________Local_Store_Fragment____________;

	/**
	 * Sent to app.report together with type and the category name each time the fragment starts.
	 */
	private static final String ScreenName = "Store List";
	private final String type = "local";

	@SuppressWarnings("unused")
	private int ________________Constructors________________;

	/**
	 * No arguments are needed because onStart reads every search parameter from the app.
	 */
	public static LocalStoreListFragment newInstance() {
		LocalStoreListFragment fragment = new LocalStoreListFragment();

		return fragment;
	}

	/**
	 * Enums are stored as their toString names under the same keys that
	 * getSearchParametersFromBundle reads back with valueOf.
	 */
	public static LocalStoreListFragment newInstance(Location location, DistanceSearchType howFar) {
		LocalStoreListFragment fragment = new LocalStoreListFragment();
		Bundle args = new Bundle();

		String locationSearchTypeString = LocationSearchType.Location.toString();
		args.putString("locationSearchType", locationSearchTypeString);
		args.putParcelable("location", location);
		String distanceSearchTypeString = howFar.toString();
		args.putString("distanceSearchType", distanceSearchTypeString);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same layout as the location variant, with the zip string in place of a parcelable Location.
	 */
	public static LocalStoreListFragment newInstance(String zip, DistanceSearchType howFar) {
		LocalStoreListFragment fragment = new LocalStoreListFragment();
		Bundle args = new Bundle();

		String locationSearchTypeString = LocationSearchType.Zip.toString();
		args.putString("locationSearchType", locationSearchTypeString);
		args.putString("zip", zip);
		String distanceSearchTypeString = howFar.toString();
		args.putString("distanceSearchType", distanceSearchTypeString);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Stored under "category_id", a different key from the "category" parcel that
	 * getSearchParametersFromBundle reads.
	 */
	public static LocalStoreListFragment newInstance(String category_id) {
		LocalStoreListFragment fragment = new LocalStoreListFragment();
		Bundle args = new Bundle();

		args.putString("category_id", category_id);
		fragment.setArguments(args);
		return fragment;
	}

	public LocalStoreListFragment() {
		// Required default empty constructor
	}

	@SuppressWarnings("unused")
	private int ________________Lifecycle________________;

	/**
	 * Runs again for every new host activity, even though the instance is retained, so the app,
	 * resources and broadcast manager are refreshed here rather than in onCreate.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Retain this fragment across configuration changes
		setRetainInstance(true);

		setHasOptionsMenu(true);

		// The cast assumes the application object is a CouponSherpaApp; any other application
		// class throws ClassCastException here.
		app = (CouponSherpaApp) activity.getApplicationContext();
		r = app.getResources();
		broadcastManager = LocalBroadcastManager.getInstance(activity);

		fetch_error_format = r.getString(R.string.fetch_error_format);
		// details is indexed by DistanceSearchType.ordinal() in the progress message, so its
		// entries must follow the enum's order.
		titles = r.getStringArray(R.array.near_me_settings_titles);
		details = r.getStringArray(R.array.near_me_settings_details);
		// Also indexed by DistanceSearchType.ordinal() in fetchStores; an array shorter than the
		// enum throws ArrayIndexOutOfBoundsException.
		distance_search_parameter_strings = r.getStringArray(R.array.distance_search_parameter_strings);
	}

	/**
	 * Because the instance is retained, this runs once per fragment and not on rotation, so
	 * firstRun and the timestamp survive configuration changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		errorMessage = null;
		showLocationButton = false;
		showZipButton = false;
		progressMessage = new String();
		// The minimum value makes the first reloadStoresIfNecessary comparison treat any real
		// cache timestamp as newer.
		storeListTimestamp = Long.MIN_VALUE;
		firstRun = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are rebuilt on each creation, so every view field is replaced here while data
		// fields are kept.
		layout = (LinearLayout) inflater.inflate(R.layout.cs__local_store_list__layout, container, false);

		list_view = (ListView) layout.findViewById(R.id.list_view);
		list_view.setOnItemClickListener(new StoreClickListener());
		list_view.setOnScrollListener(new ScrollListener());
		list_view.setFastScrollEnabled(true);
		// Reattaches an adapter that survived a configuration change, so the list reappears
		// without refetching.
		if (adapter != null) {
			list_view.setAdapter(adapter);
		}

		progress_bar_layout = (LinearLayout) layout.findViewById(R.id.progress_bar_layout);
		progress_text_view = (TextView) layout.findViewById(R.id.progress_text_view);

		error_view_container = (LinearLayout) layout.findViewById(R.id.error_view_container);
		error_view = (TextView) layout.findViewById(R.id.error_view);
		enable_location_button = (Button) layout.findViewById(R.id.enable_location_button);
		enable_location_button.setOnClickListener(new EnableLocationListener());
		search_by_zip_button = (Button) layout.findViewById(R.id.search_by_zip_button);
		search_by_zip_button.setOnClickListener(new SearchByZipListener());

		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Settings may have changed in other screens while this one was stopped, so they are read
		// back on every start.
		getSearchParametersFromApp();
		location = app.getLastBestLocation();

		String categoryName = null;
		if (category != null) {
			categoryName = category.getName();
		}
		app.report(ScreenName, type, categoryName, null, null);

		// The prompt takes priority: it shows only when location is off, the app preference still
		// allows asking, and the host activity's per-session flag is set (choosing settings clears
		// that flag).
		if (!app.locationServicesAreEnabled() && app.doAskToEnableLocationServices() && ((MainActivity) getActivity()).doAskThisSession) {
			showLocationAlertDialog();
		} else if (location == null && locationSearchType == LocationSearchType.Location) {
			waitForLocation();
		} else if (firstRun) {
			firstRun = false;
			errorMessage = null;
			progressMessage = null;
			fetchStores();
		} else {
			// onStart only sets the message fields; onResume's refresh() then draws whichever
			// state they select.
			reloadStoresIfNecessary();
			if (haveStores()) {
				errorMessage = null;
				progressMessage = null;
			} else if (haveSearchParameters()) {
				// Refetches only after the previous task has finished; if no task was ever
				// created, fetch is null and nothing starts.
				if (fetch != null && fetch.getStatus() == AsyncTask.Status.FINISHED) {
					fetchStores();
				}
			} else {
				// Neither a location nor a zip is known, so the error view offers both ways to
				// supply one.
				errorMessage = r.getString(R.string.no_location_warning);
				showLocationButton = true;
				showZipButton = true;
				progressMessage = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu so onCreateOptionsMenu attaches fresh search listeners for
		// this fragment.
		getActivity().supportInvalidateOptionsMenu();
		refresh();
	}

	@Override
	public void onDestroy() {
		// Removes a receiver still waiting for a location, so no fetch is started for a fragment
		// that is gone.
		if (locationReceiver != null) {
			broadcastManager.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When the fragment is shown again it reloads the list only if the cache holds a newer one
		// than the list it shows; otherwise the current view stays and only the title is updated.
		if (!hidden) {
			// Check to see if the store list is up-to-date
			getSearchParametersFromApp();
			boolean doRefresh = reloadStoresIfNecessary();
			if (doRefresh && haveStores()) {
				errorMessage = null;
				progressMessage = null;
				refresh();
			} else {
				refreshActionBar();
			}
		}
	}

	@SuppressWarnings("unused")
	private int ________________Listeners________________;

	@SuppressLint("NewApi")
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// If we are at the end of the list and the current fetch task is finished with a next page
			if (firstVisibleItem + visibleItemCount == totalItemCount && fetch != null && fetch.isFinishedAndHasNext()) {
				// Fetch next page
				fetch = fetch.fetchTaskForNextPage();
				// NextFetchListener appends to the current list instead of replacing it.
				fetch.setListener(new NextFetchListener());
				// From API 11 onward, AsyncTask.execute runs tasks one at a time, so the
				// thread-pool executor is named explicitly to let this task run in parallel with
				// other tasks.
				if (Build.VERSION.SDK_INT >= 11) {
					fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				} else {
					fetch.execute((Void) null);
				}
			}
		}
	}

	public class StoreClickListener implements AdapterView.OnItemClickListener {

		@SuppressLint("InlinedApi")
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The cast requires every adapter item, including the end-of-list row, to be a
			// LocalStore.
			LocalStore localStore = (LocalStore) adapterView.getItemAtPosition(position);
			// Ensure the list item is not the end-of-list sentinel
			if (!localStore.isSentinel()) {
				// The offer screen gets the type "local" and the store wrapped as a parcelable
				// extra.
				Intent intent = new Intent(getActivity(), OfferListActivity.class);
				intent.putExtra("type", "local");
				LocalStoreParcel parcel = new LocalStoreParcel(localStore);
				intent.putExtra("localStore", parcel);
				startActivity(intent);
			}
		}
	}

	/**
	 * Handles the first page of a new search and replaces the whole list; appended pages go to
	 * NextFetchListener.
	 */
	private class StoreFetchListener implements FetchLocalStoresTask.FetchLocalStoresListener {

		@Override
		public void willFetch(FetchLocalStoresTask task) {
			// Clearing the list means a refresh during the fetch cannot show stale stores from the
			// previous search.
			stores = null;
			errorMessage = null;

			// Provide a progress message
			String search_message_format = r.getString(R.string.search_message);
			String searchPhrase;
			// A text query takes precedence in the message, then a category other than "all", then
			// a generic word.
			if (!TextUtils.isEmpty(query)) {
				searchPhrase = query;
			} else if (category != null && !category.isAll()) {
				searchPhrase = category.getName();
			} else {
				searchPhrase = r.getString(R.string.deals);
			}
			String adjective = details[distanceSearchType.ordinal()].toLowerCase();
			String s;
			if (locationSearchType == LocationSearchType.Location) {
				s = r.getString(R.string.your_current_location);
			} else {
				s = zip;
			}
			// Arguments are passed in this order: subject, distance adjective, place. For a query
			// "pizza" in zip mode with zip 12345, they are "pizza", the lowercased details entry
			// for the current distance, and "12345".
			progressMessage = String.format(search_message_format, searchPhrase, adjective, s);

			// errorMessage was just cleared, so refresh() shows this progress message.
			refresh();
		}

		@Override
		public void didFetchStore(FetchLocalStoresTask task, LocalStore store) {}

		@Override
		public void didCancel(FetchLocalStoresTask task) {
			progress_bar_layout.setVisibility(View.GONE);

			List<String> errors = task.getErrors();
			if (errors != null) {
				for (String error : errors) {
					MyLog.e(error);
				}
			}
			// Only the first error is shown; the rest are only logged. With no errors, the format
			// string gets "local deals." as its argument.
			errorMessage = (errors != null && errors.size() > 0) ? errors.get(0) : String.format(fetch_error_format, "local deals.");
			// Hides both buttons because this failure came from the fetch and not from a missing
			// location.
			showLocationButton = false;
			showZipButton = false;

			stores = null;
			refresh();
		}

		@Override
		public void didFinish(FetchLocalStoresTask task) {

			stores = task.getStores();
			// The timestamp is read right after writing the cache, so reloadStoresIfNecessary will
			// not treat this fragment's own write as a newer list.
			app.putLocalStoreListIntoCache(stores);
			storeListTimestamp = app.getLocalStoreListCacheTimestamp();

			MainActivity mainActivity = (MainActivity) getActivity();
			// On the first page, the host's local switch is revealed only while this fragment is
			// visible; appended pages reveal it whenever an activity is attached.
			if (mainActivity != null && isVisible()) {
				mainActivity.setLocalSwitchVisibility(View.VISIBLE);
			}

			errorMessage = null;
			progressMessage = null;
			refresh();
		}
	}

	/**
	 * Handles tasks started from the scroll listener and adds their stores to the existing list.
	 */
	private class NextFetchListener implements FetchLocalStoresTask.FetchLocalStoresListener {

		@Override
		public void willFetch(FetchLocalStoresTask task) {}

		@Override
		public void didFetchStore(FetchLocalStoresTask task, LocalStore store) {}

		@SuppressLint("StringFormatMatches")
		@Override
		public void didCancel(FetchLocalStoresTask task) {
			// A newer search may have replaced fetch while this task ran; results from a task that
			// is no longer current are dropped.
			if (task != fetch) {
				return;
			}
			progress_bar_layout.setVisibility(View.GONE);

			List<String> errors = task.getErrors();
			if (errors != null) {
				for (String error : errors) {
					MyLog.e(error);
				}
			}
			// Reads the format freshly from resources; the result matches the field set in
			// onAttach.
			String fetch_error_format = r.getString(R.string.fetch_error_format);
			errorMessage = (errors != null && errors.size() > 0) ? errors.get(0) : String.format(fetch_error_format, "local deals.");
			showLocationButton = false;
			showZipButton = false;
			stores = null;
			refresh();
		}

		@Override
		public void didFinish(FetchLocalStoresTask task) {

			// Same check as in didCancel, so a stale page cannot be appended to a newer search's
			// list.
			if (task != fetch) {
				return;
			}
			// Add the new stores to our list.
			// The adapter will be notified on refresh.
			List<LocalStore> newStores = task.getStores();
			stores.addAll(newStores);
			// The grown list is cached again and the timestamp re-read, which keeps the fragment
			// in step with its own write.
			app.putLocalStoreListIntoCache(stores);
			storeListTimestamp = app.getLocalStoreListCacheTimestamp();

			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				mainActivity.setLocalSwitchVisibility(View.VISIBLE);
			}
			errorMessage = null;
			progressMessage = null;
			refresh();
		}
	}

	private class SearchByZipListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showZipCodeDialog();
		}
	}

	private class EnableLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Take the user to the system Settings intent to enable location services
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// No result for this request code is handled; location status is checked again the
			// next time onStart runs.
			startActivityForResult(intent, ENABLE_LOCATION_KEY);
		}
	}

	/**
	 * Waits for one location only: it stores the location from the intent, unregisters itself and
	 * fetches.
	 */
	private class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			location = intent.getParcelableExtra("location");

			broadcastManager.unregisterReceiver(this);
			fetchStores();
		}
	}

	/**
	 * Request codes let onActivityResult tell apart results from the settings screen and the
	 * category screen.
	 */
	private static final int ENABLE_LOCATION_KEY = 28766;
	private static final int LOCAL_SEARCH_SETTINGS_CODE = 24183;
	private static final int LOCAL_CATEGORY_CODE = 28874;

	CouponSherpaApp app;
	Resources r;
	LocalBroadcastManager broadcastManager;
	private LocationReceiver locationReceiver;

	/**
	 * The task currently in use; the listeners compare against it to discard results from tasks
	 * that were replaced.
	 */
	FetchLocalStoresTask fetch;

	private String fetch_error_format;
	private String[] titles;
	private String[] details;
	private String[] distance_search_parameter_strings;

	private LocationSearchType locationSearchType;
	private DistanceSearchType distanceSearchType;
	private boolean firstRun;
	private Location location;
	private String zip;
	private Category category;
	private String query;
	private Store store;

	private LinearLayout layout;

	private ListView list_view;
	private LocalStoreAdapter adapter;

	private LinearLayout progress_bar_layout;
	private TextView progress_text_view;

	private LinearLayout error_view_container;
	private TextView error_view;
	private Button enable_location_button;
	private Button search_by_zip_button;
	private String errorMessage;
	private Boolean showLocationButton;
	private Boolean showZipButton;
	private String progressMessage;

	/**
	 * The cache timestamp that the current stores correspond to; compared against the app's
	 * timestamp to detect a newer list.
	 */
	private Long storeListTimestamp;
	private List<LocalStore> stores;

	@SuppressWarnings("unused")
	private int _________________Methods_________________;

	/**
	 * Only keys that are present overwrite fields, so a bundle without "zip" keeps the current
	 * zip. valueOf throws IllegalArgumentException for a name that is not an enum constant.
	 */
	private void getSearchParametersFromBundle(Bundle bundle) {

		String locationSearchTypeString = bundle.getString("locationSearchType");
		if (locationSearchTypeString != null) {
			locationSearchType = LocationSearchType.valueOf(locationSearchTypeString);
		}
		String zip = bundle.getString("zip");
		if (zip != null) {
			this.zip = zip;
		}
		String distanceSearchTypeString = bundle.getString("distanceSearchType");
		if (distanceSearchTypeString != null) {
			distanceSearchType = DistanceSearchType.valueOf(distanceSearchTypeString);
		}
		CategoryParcel categoryParcel = bundle.getParcelable("category");
		if (categoryParcel != null) {
			setCategory(categoryParcel.getCategory());
		}
	}

	@Override
	public void getSearchParametersFromApp() {
		locationSearchType = app.getLocalLocationSearchType();
		distanceSearchType = app.getLocalDistanceSearchType();
		zip = app.getLocalSearchZip();
		category = app.getSelectedCategory("local");
	}

	public void saveSearchParametersToApp() {
		app.setLocalLocationSearchType(locationSearchType);
		app.setLocalDistanceSearchType(distanceSearchType);
		app.setLocalSearchZip(zip);
		app.setSelectedCategory("local", category);
	}

	@Override
	public boolean haveSearchParameters() {
		return (location != null || zip != null);
	}

	private boolean reloadStoresIfNecessary() {

		// Check to see if the store list is up-to-date
		boolean doRefresh = (storeListTimestamp < app.getLocalStoreListCacheTimestamp());
		if (doRefresh) {
			stores = app.getCachedLocalStoreList();
			storeListTimestamp = app.getLocalStoreListCacheTimestamp();
		}

		return doRefresh;
	}

	/**
	 * Priority is error, then progress, then the list. An empty list becomes a stored "no offers"
	 * error that stays until something clears errorMessage.
	 */
	private void refresh() {
		if (errorMessage != null) {
			presentError(errorMessage, showLocationButton, showZipButton);
		} else if (progressMessage != null) {
			presentProgress(progressMessage);
		} else if (haveStores()) {
			presentStores();
		} else {
			errorMessage = getString(R.string.offer_list_no_offers);
			presentError(errorMessage, false, false);
		}

		refreshActionBar();
	}

	private void refreshActionBar() {

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		if (actionBar != null) {

			// A typed query or no specific category shows the app title; only a specific category
			// puts its name in the bar.
			if (!TextUtils.isEmpty(query)) {
				actionBar.setTitle(R.string.coupon_sherpa);
			} else if (category == null || category.isAll()) {
				actionBar.setTitle(R.string.coupon_sherpa);
			} else {
				actionBar.setTitle(category.getName());
			}
		}
	}

	private boolean haveStores() {
		return (stores != null && stores.size() > 0);
	}

	private void presentError(String message, Boolean showLocationButton, Boolean showZipButton) {

		list_view.setVisibility(View.GONE);
		progress_bar_layout.setVisibility(View.GONE);
		error_view_container.setVisibility(View.VISIBLE);

		// The message is parsed as HTML, so error strings may carry markup; plain text shows
		// unchanged.
		Spanned spannedMessage = Html.fromHtml(message);
		error_view.setText(spannedMessage);
		error_view.setVisibility(View.VISIBLE);
		enable_location_button.setVisibility((showLocationButton ? View.VISIBLE : View.GONE));
		search_by_zip_button.setVisibility((showZipButton ? View.VISIBLE : View.GONE));
	}

	private void presentProgress(String message) {

		// The progress bar is shown and both the list and the error container are hidden.
		progress_bar_layout.setVisibility(View.VISIBLE);
		progress_text_view.setText(message);

		error_view_container.setVisibility(View.GONE);
		error_view.setText(message);
		error_view.setVisibility(View.VISIBLE);
		list_view.setVisibility(View.GONE);
	}

	private void presentStores() {
		error_view_container.setVisibility(View.GONE);
		progress_bar_layout.setVisibility(View.GONE);
		list_view.setVisibility(View.VISIBLE);

		// With no activity, the list view is made visible but its contents are not updated; the
		// failure is only logged.
		Activity activity = getActivity();
		if (activity == null) {
			MyLog.e("Expected an attached Activity but found nothing!");
		} else {
			// fetchStores sets adapter to null, so each new search gets a fresh adapter the first
			// time its stores are shown.
			if (adapter == null) {
				adapter = new LocalStoreAdapter(activity);
				list_view.setAdapter(adapter);
			}
			adapter.setStores(stores);
			adapter.notifyDataSetChanged();
		}
	}

	//
	// Actions
	//

	public void presentSearchSettings() {

		// The current settings are sent as strings; the returned extras are parsed by
		// getSearchParametersFromBundle under the same keys.
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.putExtra("locationSearchType", locationSearchType.toString());
		intent.putExtra("zip", zip);
		intent.putExtra("distanceSearchType", distanceSearchType.toString());
		startActivityForResult(intent, LOCAL_SEARCH_SETTINGS_CODE);
	}

	public void selectCategory(String type, Category category) {
		Intent intent = new Intent(getActivity(), CategoryListActivity.class);
		intent.putExtra("type", type);
		// The current category is passed only when one is selected; the result returns under
		// LOCAL_CATEGORY_CODE.
		if (category != null) {
			CategoryParcel parcel = new CategoryParcel(category);
			intent.putExtra("category", parcel);
		}
		startActivityForResult(intent, LOCAL_CATEGORY_CODE);
	}

	public void showZipCodeDialog() {

		FrameLayout layout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cs__local_settings__edit_zip__layout, null);
		final EditText zip_edit = (EditText) layout.findViewById(R.id.zip_edit);
		// The field starts out holding the zip saved on the app.
		zip_edit.setText(app.getLocalSearchZip());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.search_zip_code);
		builder.setView(layout);
		builder.setNeutralButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// matches() requires the whole input to be exactly five digits: "12345" is
				// accepted, while "1234" and "12345-6789" trigger the shake animation.
				Pattern pattern = Pattern.compile("\\d{5}");
				String zipEdit = zip_edit.getText().toString();
				Matcher matcher = pattern.matcher(zipEdit);
				if (matcher.matches()) {
					locationSearchType = LocationSearchType.Zip;
					zip = zipEdit;

					// Saving to the app keeps zip mode in effect, because the next onStart reloads
					// the search settings from the app.
					app.setLocalLocationSearchType(LocationSearchType.Zip);
					app.setLocalSearchZip(zipEdit);
					fetchStores();
					dialog.dismiss();
				} else {
					Animation shake = AnimationUtils.loadAnimation(app, R.anim.shake);
					zip_edit.startAnimation(shake);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showLocationAlertDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cs__enable_location__dialog_layout, null);
		TextView messageTextView = (TextView) layout.findViewById(R.id.message_text_view);
		messageTextView.setText(R.string.no_location_warning);
		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
		// A checked box means "don't ask again", so it is the inverse of the app's ask preference,
		// and both buttons store the inverse back.
		checkbox.setChecked(!app.doAskToEnableLocationServices());

		builder.setTitle(R.string.no_location_title);
		builder.setView(layout);
		builder.setNeutralButton(R.string.enable_location, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.setDoAskToEnableLocationServices(!checkbox.isChecked());

				// Take the user to the system Settings intent to enable location services
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.search_by_zip, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.setDoAskToEnableLocationServices(!checkbox.isChecked());

				dialog.dismiss();

				// The location dialog is dismissed first, then the zip dialog opens in its place.
				showZipCodeDialog();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	//
	// Setters
	//

	@Override
	public void setDistanceSearchType(DistanceSearchType distanceSearchType) {
		// Takes effect at the next fetch; nothing is refetched here.
		this.distanceSearchType = distanceSearchType;
	}

	@Override
	public void setCategory(Category category) {
		this.category = category;
	}

	@Override
	public void setStore(LocalStore store) {
		this.store = store;
	}

	@Override
	public void setQuery(String query) {
		this.query = query;
	}

	//
	// Fetch stores
	//

	@Override
	public void fetchStores(Location location, DistanceSearchType distanceSearchType) {
		// Each overload fixes the search mode and its source, then delegates to fetchStores().
		this.locationSearchType = LocationSearchType.Location;
		this.location = location;
		this.distanceSearchType = distanceSearchType;
		fetchStores();
	}

	@Override
	public void fetchStores(String zip, DistanceSearchType distanceSearchType) {
		this.locationSearchType = LocationSearchType.Zip;
		this.zip = zip;
		this.distanceSearchType = distanceSearchType;
		fetchStores();
	}

	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void fetchStores() {

		// In location mode with services on but no fix yet, the fetch is postponed until
		// LocationReceiver gets a location.
		if (locationSearchType == LocationSearchType.Location && app.locationServicesAreEnabled() && app.getLastBestLocation() == null) {
			waitForLocation();
			return;
		}

		// Decode the distance search parameter
		String distance = distance_search_parameter_strings[distanceSearchType.ordinal()];

		// An empty list is cached first and the timestamp taken, so other readers of the cache see
		// the reset and this fragment does not reload its own write.
		stores = new ArrayList<LocalStore>();
		app.putLocalStoreListIntoCache(stores);
		storeListTimestamp = app.getLocalStoreListCacheTimestamp();
		adapter = null;

		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			// The host's local switch stays hidden until a fetch finishes and shows it again.
			mainActivity.setLocalSwitchVisibility(View.GONE);
		}

		// Instantiate and invoke the FetchLocalStoresTask
		if (locationSearchType == LocationSearchType.Location) {
			// The newest known fix is used at request time, replacing whatever location the field
			// held before.
			location = app.getLastBestLocation();
			fetch = new FetchLocalStoresTask(location, distance, app.getVersionName());
		} else {
			fetch = new FetchLocalStoresTask(zip, distance, app.getVersionName());
		}

		// A query takes precedence over a category, and a category whose id is "0" sends no
		// category filter.
		if (query != null && query.length() > 0) {
			fetch.setQuery(query);
		} else if (category != null && !category.getCategory_id().equals("0")) {
			fetch.setCategoryId(category.getCategory_id());
		}

		fetch.setListener(new StoreFetchListener());

		// Invoke the FetchLocalStoresTask with no arguments, in parallel if possible
		if (Build.VERSION.SDK_INT >= 11) {
			fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			fetch.execute((Void) null);
		}
	}

	// ================================
	// Location Services
	// ================================

	private void waitForLocation() {

		// Shows progress directly rather than through refresh(), and clears the error so a later
		// refresh also shows progress.
		errorMessage = null;
		progressMessage = r.getString(R.string.no_locaion);
		presentProgress(progressMessage);
		// Unregisters any earlier receiver so only one waiting receiver, and one resulting fetch,
		// exists at a time.
		if (locationReceiver != null) {
			broadcastManager.unregisterReceiver(locationReceiver);
		}
		locationReceiver = new LocationReceiver();
		broadcastManager.registerReceiver(locationReceiver, CouponSherpaApp.newLocationIntentFilter());
	}

	/**
	 * Keeps the typed text across expand and collapse of the search action view.
	 */
	private class SearchExpandListener implements MenuItem.OnActionExpandListener {

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {

			SearchView searchView = (SearchView) item.getActionView();
			searchView.onActionViewCollapsed();

			return true;
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {

			SearchView searchView = (SearchView) item.getActionView();
			// The text is read before onActionViewExpanded and put back afterwards; false restores
			// it without submitting it.
			CharSequence cachedQ = (CharSequence) searchView.getQuery();
			searchView.onActionViewExpanded();
			searchView.setQuery(cachedQ, false);

			return true;
		}

	}

	/**
	 * A text change only records the query, which affects the title and the next fetch; only a
	 * submit starts a new fetch.
	 */
	private class SearchTextListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {

			Log.i("SearchTextListener", String.format("Query text change to \"%1$s\"", newText));
			setQuery(newText);
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {

			Log.i("SearchTextListener", String.format("Query text submit \"%1$s\"", query));
			setQuery(query);
			fetchStores();
			return true;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.local_menu, menu);

		// Expand/contract search views
		MenuItem searchItem = menu.findItem(R.id.search_item);
		searchItem.setOnActionExpandListener(new SearchExpandListener());
		// searchView and sv refer to the same action view, read twice from the item.
		SearchView searchView = (SearchView) searchItem.getActionView();

		// Set the search listener
		SearchView sv = (SearchView) searchItem.getActionView();
		sv.setOnQueryTextListener(new SearchTextListener());

		// Clearing focus stops the search field from taking focus as soon as the menu is built.
		searchView.clearFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.w("LocalStoreListFragment", String.format("onOptionsItemSelected %1$s", item.toString()));

		boolean b = true;
		// Returns true for the three items handled here; other ids return false so other handlers
		// can take them.
		int id = item.getItemId();

		MainActivity activity = (MainActivity) getSherlockActivity();
		switch (id) {
			case R.id.search_item:
				MyLog.i("Selected search view");
				break;
			case R.id.settings_item:
				// Clearing the per-session flag stops onStart from showing the location prompt on
				// return from settings.
				activity.doAskThisSession = false;
				presentSearchSettings();
				break;
			case R.id.categories_item:
				// The category list needs the network, so offline users see a toast instead.
				if (app.isOnline()) {
					if (category != null) {
						MyLog.d(String.format("The selected category is %1$s", category.getName()));
					} else {
						MyLog.d("No category is selected.");
					}
					selectCategory("local", category);
				} else {
					Toast.makeText(activity, R.string.error_no_network_message, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				b = false;
				break;
		}

		return b;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOCAL_SEARCH_SETTINGS_CODE) {

			MyLog.i("Handling local search settings change");

			// A canceled result leaves every field and the current list unchanged.
			if (resultCode == Activity.RESULT_CANCELED) {
				MyLog.i("Settings cancelled or no change.");
			} else {
				// The returned extras update the fields, are saved to the app, and are then read
				// back, so the fields match what onStart will later read.
				getSearchParametersFromBundle(data.getExtras());
				saveSearchParametersToApp();
				getSearchParametersFromApp();
				fetchStores();
			}

		} else if (requestCode == LOCAL_CATEGORY_CODE) {

			MyLog.i("Handling local category change");

			if (resultCode == Activity.RESULT_CANCELED) {
				MyLog.i("Local category activity was cancelled or no change occurred.");
			} else {
				getSearchParametersFromBundle(data.getExtras());
				// The query is cleared because it takes precedence over the category, both in
				// fetchStores and in the title; otherwise the new category would be ignored.
				query = null;

				saveSearchParametersToApp();
				getSearchParametersFromApp();

				fetchStores();
			}
		}
	}
}
