/*
 * Shows the stores of one type as a retained fragment, with a horizontal row of category tabs
 * above a vertical store list. onStart reads the type argument and starts a category loader. When
 * the categories arrive, the saved category's tab view goes to the category adapter's click
 * handler; onCategorySelected, the adapter's listener, saves the category and starts the store
 * loader. Every state change goes through refreshStores, which picks progress, error, search
 * results or the sectioned list from loading, storeList and searchQuery. A FavoriteReceiver,
 * registered for the fragment's lifetime, is pointed at whichever store adapter is showing.
 */
package com.lornebex.couponsherpa.store;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.FavoriteReceiver;
import com.lornebex.couponsherpa.category.CategoryAdapter;
import com.lornebex.couponsherpa.category.CategorySelectListener;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.CategoryList;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.model.StoreList;
import com.lornebex.couponsherpa.model.StoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;
import com.lornebex.couponsherpa.view.VerticalSpacingDecoration;

import app.network.CategoryLoader;
import app.network.StoreListLoader;

import java.util.List;

public class StoreListFragment extends Fragment implements CategorySelectListener, LoaderManager.LoaderCallbacks<CategoryList> {
	private String storeType;
	private CouponSherpaApp couponApp;
	private RecyclerView categoriesView;
	private RecyclerView storesView;
	private FavoriteReceiver storeReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Resources resources;
	private CategoryList categoryList;
	private Category category;
	private LinearLayout progressContainer;
	private TextView progressText;
	private LinearLayout errorContainer;
	private TextView errorText;
	private Button retryButton;
	/**
	 * True from a category or store loader's onCreateLoader until the store loader finishes; while
	 * set, refreshStores shows only progress.
	 */
	private boolean loading;
	private StoreList storeList;
	private List<Store> filteredStores;
	private SearchView searchView;
	/**
	 * Null or empty means the full sectioned list is shown; any other text switches refreshStores
	 * to filtered results.
	 */
	private String searchQuery;
	/**
	 * showStores, showFilteredStores and showProgress each null the adapter they do not install,
	 * so at most one of these two is non-null after them.
	 */
	private SectionedStoreAdapter storeAdapter;
	private StoreAdapter filteredStoreAdapter;

	/**
	 * Looks up every view the show methods touch, so it must run in onCreateView before any loader
	 * callback reaches them. The store list gets both a themed divider and a top spacing
	 * decoration.
	 */
	private void setupViews(ViewGroup container) {
		categoriesView = container.findViewById(R.id.categoriesView);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		categoriesView.setLayoutManager(layoutManager);
		categoriesView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		storesView = container.findViewById(R.id.recyclerView);
		LinearLayoutManager manager = new LinearLayoutManager(container.getContext());
		manager.setOrientation(RecyclerView.VERTICAL);
		storesView.setLayoutManager(manager);
		storesView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
		divider.setDrawable(getDividerDrawable());
		storesView.addItemDecoration(divider);

		VerticalSpacingDecoration topDecoration = new VerticalSpacingDecoration(getContext(), R.dimen.activity_vertical_margin);
		storesView.addItemDecoration(topDecoration);

		progressContainer = container.findViewById(R.id.retail_progressBar_container);
		progressText = container.findViewById(R.id.progress_text_view);
		errorContainer = container.findViewById(R.id.error_layout);
		errorText = container.findViewById(R.id.error_view);
		retryButton = container.findViewById(R.id.refetch_button);
		retryButton.setOnClickListener(new RefetchClickListener());
	}

	/**
	 * Casts the host, so the fragment only works inside StoreListActivity; otherwise the cast
	 * throws.
	 */
	private void openCategory(Category category, String type) {
		((StoreListActivity) getActivity()).updateTitle(category, type);
	}

	/**
	 * Builds a fresh sectioned adapter on each call and retargets the receiver to it, so favorite
	 * broadcasts reach the rows on screen. It also makes the category row visible again after
	 * showError hid it.
	 */
	private void showStores(StoreList storeList) {
		filteredStoreAdapter = null;
		categoriesView.setVisibility(View.VISIBLE);
		storesView.setVisibility(View.VISIBLE);
		storeAdapter = new SectionedStoreAdapter(couponApp, couponApp.getImageLoader(), storeList);
		storeAdapter.setTouchListener(new StoreClickListener());
		storeReceiver.setListener(storeAdapter);
		storesView.setAdapter(storeAdapter);
		errorContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.GONE);
	}

	private void showFilteredStores(List<Store> stores) {
		storeAdapter = null;
		categoriesView.setVisibility(View.VISIBLE);
		storesView.setVisibility(View.VISIBLE);
		filteredStoreAdapter = new StoreAdapter(couponApp, couponApp.getImageLoader(), stores);
		filteredStoreAdapter.setTouchListener(new StoreClickListener());
		storeReceiver.setListener(filteredStoreAdapter);
		storesView.setAdapter(filteredStoreAdapter);
		errorContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.GONE);
	}

	/**
	 * The "type" key must match the one readArguments reads back.
	 */
	public static StoreListFragment newInstance(String type) {
		StoreListFragment result = new StoreListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		result.setArguments(bundle);
		return result;
	}

	/**
	 * Centres the tab in the row. For a 1000 px row and a 200 px tab: offset = 100, scroll offset
	 * = |500 - 100| = 400, so the tab's left edge sits at 400 and its centre at 500. It reads the
	 * tab's current width, so the tab must already have a view.
	 */
	private void scrollToCategory(Category category) {
		CategoryAdapter adapter = (CategoryAdapter) categoriesView.getAdapter();
		LinearLayoutManager layoutManager = (LinearLayoutManager) categoriesView.getLayoutManager();
		int position = adapter.positionOf(category);
		View categoryView = layoutManager.findViewByPosition(position);
		int offset = categoryView.getWidth() / 2;
		layoutManager.scrollToPositionWithOffset(position, Math.abs((categoriesView.getWidth() / 2) - offset));
	}

	/**
	 * Detaching the adapter keeps stale rows from showing behind the progress view; the category
	 * row is left as it is.
	 */
	private void showProgress(String message) {
		filteredStoreAdapter = null;
		storeAdapter = null;
		storesView.setVisibility(View.GONE);
		storesView.setAdapter(null);
		errorContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);
		progressText.setText(message);
	}

	/**
	 * Hides the category row as well, leaving the retry button as the only way on.
	 */
	private void showError(String message) {
		categoriesView.setVisibility(View.GONE);
		storesView.setVisibility(View.GONE);
		storesView.setAdapter(null);
		errorContainer.setVisibility(View.VISIBLE);
		errorText.setText(message);
		progressContainer.setVisibility(View.GONE);
	}

	/**
	 * On API 21 and up the theme-aware overload resolves themed attributes in the drawable.
	 */
	private Drawable getDividerDrawable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return resources.getDrawable(R.drawable.cs__store__divider, getActivity().getTheme());
		} else {
			return resources.getDrawable(R.drawable.cs__store__divider);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadCategories() {
		if (!couponApp.isNetworkConnected()) {
			loading = false;
			categoryList = null;
			showCategories();
		} else {
			getLoaderManager().initLoader(-559035787, null, this).forceLoad();
		}
	}

	private void showLoadError() {
		showError(getString(R.string.could_not_load_stores));
	}

	private void showNetworkError() {
		showError(getString(R.string.error_no_network_message));
	}

	private void hideCategories() {
		categoriesView.setAdapter(null);
		categoriesView.setVisibility(View.GONE);
	}

	/**
	 * Runs on every onStart, so categories are fetched again each time the fragment becomes
	 * visible. The category comes from the app's per-type selection, not from the arguments.
	 */
	private void readArguments() {
		Bundle arguments = getArguments();
		storeType = arguments.getString("type");
		category = couponApp.getCategory(storeType);
		loading = false;
		filteredStores = null;
		loadCategories();
	}

	/**
	 * The activity is told the category even when loading failed. A missing list or one with
	 * errors hides the tab row and shows the error, whose retry loads the categories again.
	 */
	private void showCategories() {
		openCategory(category, storeType);
		if (categoryList == null || categoryList.hasErrors()) {
			hideCategories();
			if (couponApp.isNetworkConnected()) {
				showLoadError();
			} else {
				showNetworkError();
			}
		} else {
			CategoryAdapter adapter = new CategoryAdapter(categoryList, true);
			adapter.setListener(this);
			categoriesView.setVisibility(View.VISIBLE);
			categoriesView.setAdapter(adapter);
		}
	}

	@Override
	public Loader<CategoryList> onCreateLoader(int id, Bundle args) {
		loading = true;
		categoryList = null;
		refreshStores();
		return new CategoryLoader(getActivity(), storeType, couponApp.getVersionName());
	}

	@Override
	public void onLoaderReset(Loader<CategoryList> loader) {

	}

	@Override
	public void onLoadFinished(Loader<CategoryList> loader, CategoryList categoryList) {
		this.categoryList = categoryList;
		if (this.categoryList.hasErrors()) {
			for (String error : this.categoryList.getErrors()) {
				Log.e("Store List", error);
			}
		}
		category = couponApp.getCategory(storeType);
		category = this.categoryList.properCategoryFor(category);
		showCategories();
		if (!this.categoryList.hasErrors()) {
			selectCategoryTab(category);
		}
	}

	@Override
	public void onCategorySelected(Category category) {
		scrollToCategory(category);
		openCategory(category, storeType);
		if (category.equals(couponApp.getCategory(storeType))) {
			if (storeList != null && storeList.count() > 0) {
				return;
			}
		}
		couponApp.setCategory(storeType, category);
		this.category = category;
		reloadStores();
		trackStoreListView();
	}

	/**
	 * A null category is ignored. Otherwise the matching tab view goes to the adapter's click
	 * handler, now or after a retry.
	 */
	public void selectCategoryTab(Category category) {
		if (category == null) {
			return;
		}
		final CategoryAdapter adapter = (CategoryAdapter) categoriesView.getAdapter();
		final LinearLayoutManager layoutManager = (LinearLayoutManager) categoriesView.getLayoutManager();
		final int position = adapter.positionOf(category);
		View categoryView = layoutManager.findViewByPosition(position);
		if (categoryView == null) {
			// The tab is not laid out yet: scroll to it and try again shortly after.
			layoutManager.scrollToPosition(position);
			// The Handler is bound to the calling thread's looper; after 100 ms the tab is looked
			// up once more and an error is logged if it still has no view.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					View categoryView = layoutManager.findViewByPosition(position);
					if (categoryView == null) {
						Log.e("Store List", String.format("Expected a view for Category \"%s\" but found none.", category.getName()));
					} else {
						adapter.onClick(categoryView);
					}
				}
			}, 100);
		} else {
			adapter.onClick(categoryView);
		}
	}

	@SuppressWarnings("deprecation")
	public void reloadStores() {
		if (!couponApp.isNetworkConnected()) {
			loading = false;
			storeList = null;
			refreshStores();
		} else {
			getLoaderManager().destroyLoader(5703909);
			getLoaderManager().initLoader(5703909, null, new StoreLoaderCallbacks()).forceLoad();
		}
	}

	/**
	 * Order matters: loading wins, then a missing list, then an active search, then an empty or
	 * errored list, then the full list. So a search filters even a list that has errors. filter
	 * must return a modifiable list, since a header store is inserted at index 0.
	 */
	public void refreshStores() {
		if (loading) {
			showProgress("Finding Stores...");
		} else if (storeList == null) {
			if (couponApp.isNetworkConnected()) {
				showLoadError();
			} else {
				showNetworkError();
			}
		} else if (!TextUtils.isEmpty(searchQuery)) {
			filteredStores = storeList.filter(searchQuery, couponApp.getFavoritesCopy());
			// Header row shown above the search results
			Store sentinel = Factory.buildSentinelStore(resources.getString(R.string.search_results));
			filteredStores.add(0, sentinel);
			showFilteredStores(filteredStores);
		} else if (!storeList.hasStores() || storeList.hasErrors()) {
			showLoadError();
		} else {
			showStores(storeList);
		}
	}

	/**
	 * A null category, or the "all" category, reports no category name.
	 */
	public void trackStoreListView() {
		String categoryName = category == null || category.isAll() ? null : category.getName();
		couponApp.sendScreenView("Store List", storeType, categoryName, null, null);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		couponApp = (CouponSherpaApp) activity.getApplicationContext();
		resources = getResources();
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		setRetainInstance(true);
	}

	/**
	 * The favorite receiver lives as long as the fragment (it is retained), so a favorite changed
	 * on another screen, such as the store's offer list, is in the list on return.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storeReceiver = new FavoriteReceiver();
		localBroadcastManager.registerReceiver(storeReceiver, CouponSherpaApp.buildFavoriteIntentFilter());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cs__store__search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.search_item);
		SearchView hasSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (hasSearchView != null) {
			searchView.setOnQueryTextListener(new SearchQueryListener());
			searchView.clearFocus();
			searchView.setIconified(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.cs__store__store_list_fragment, container, false);
		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onDestroy() {
		storeReceiver.setListener(null);
		localBroadcastManager.unregisterReceiver(storeReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.search_item) {
			getActivity().onSearchRequested();
		}
		return true;
	}

	/**
	 * The receiver (made in onCreate) must exist before readArguments, because loading ends in
	 * showStores or showFilteredStores, which hand it an adapter.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setHasOptionsMenu(true);
		readArguments();
		trackStoreListView();
	}

	/**
	 * Retries whichever step failed: categories when their list is missing or has errors,
	 * otherwise the stores.
	 */
	private class RefetchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (categoryList == null || categoryList.hasErrors()) {
				loadCategories();
			} else {
				reloadStores();
			}
		}
	}

	/**
	 * Callbacks for the store loader, kept apart from the fragment's own category callbacks.
	 */
	private class StoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<StoreList> {
		@Override
		public StoreListLoader onCreateLoader(int id, Bundle args) {
			storeList = null;
			loading = true;
			refreshStores();
			if (category == null || category.isAll()) {
				return new StoreListLoader(getActivity(), couponApp.getFavoritesCopy(), storeType, couponApp.getAndroidId(), couponApp.getVersionName());
			} else {
				return new StoreListLoader(getActivity(), storeType, category.getCategory_id(), couponApp.getVersionName());
			}
		}

		@Override
		public void onLoaderReset(Loader<StoreList> loader) {
		}

		@Override
		public void onLoadFinished(Loader<StoreList> loader, StoreList storeList) {
			StoreListFragment.this.storeList = storeList;
			loading = false;
			refreshStores();
		}
	}

	/**
	 * Each change filters the full storeList again, so deleting text widens the results.
	 */
	private class SearchQueryListener implements SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextChange(String query) {
			searchQuery = query;
			refreshStores();
			// Returning false leaves the SearchView's default handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Clearing focus on submit hides the keyboard; the results match those of the last
			// text change.
			searchView.clearFocus();
			searchQuery = query;
			refreshStores();
			return false;
		}
	}

	/**
	 * Handles row taps for both adapters.
	 */
	private class StoreClickListener implements StoreItem.StoreTouchListener {
		@Override
		public void onStoreClicked(Store store) {
			// The header store inserted above search results is not a real merchant and is
			// ignored.
			if (store.isSentinel()) {
				Log.w("Store List", "Cannot select sentinel store.");
				return;
			}
			boolean favorite = couponApp.isFavorite(store.getMerchantId());
			// The event value is 1 when the merchant is a favorite and 0 otherwise.
			couponApp.sendEventWithValue("Select Merchant", storeType, store.getName(), favorite ? 1L : 0L);
			Intent intent = new Intent(getActivity(), OfferListActivity.class);
			intent.putExtra("type", storeType);
			// The type and a parcel of the store are the extras the offer list screen is started
			// with.
			intent.putExtra("store", new StoreParcel(store));
			startActivity(intent);
		}

		@Override
		public void onFavoriteClicked(Store store) {
			// Toggles by merchant id in the app.
			couponApp.toggleFavorite(store.getMerchantId(), store.getName());
		}
	}
}
