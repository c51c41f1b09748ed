/*
 * Shows the stores for one type string, taken from the fragment arguments, and lets the user
 * search them, see favorites first and open a store's offers. The store map is read from the app
 * object, and a download starts only when the app holds none for this type. Background tasks
 * report back through small runnables posted on this fragment's handler. Those runnables change
 * shared state (the two downloading flags, stores, searchStores, errorMessage) and then call
 * refresh, which shows exactly one of three views: progress, store list or error. The scroll
 * position is saved on pause under a per-type key and restored after each list is shown.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retained across activity recreation (setRetainInstance in onAttach), so its fields, including
 * the current store map and task references, survive a configuration change.
 */
public class StoreListFragment extends SherlockFragment {

  /**
   * Sent to analytics as the screen name; tag is also the prefix of listViewStateKey.
   */
  private static final String analyticsTag = "Store List";
  public static final String tag = "StoreList";
  
  private CouponSherpaApp app;
  private FetchStoresTask fetchTask;
  private FetchOffersTask fetchOffersTask;
  private FetchCategoryStoreListTask fetchCategoryStoreListTask;
  /**
   * Same map the app caches per type; its keys are matched against favorite merchant ids, and
   * sentinel entries in it become section headers.
   */
  private Map<String,Store> stores;
  private String errorMessage;
  /**
   * The two downloading flags are checked first in refresh, so while either is set the progress
   * view wins over any list or error.
   */
  private boolean isDownloadingStoreList;
  private boolean isDownloadingOffersList;
  private String type;
  private Category category;
  private SearchView searchView;
  /**
   * Null means no search is active; an empty list means the search matched nothing and an error is
   * shown instead.
   */
  private List<Store> searchStores;
  private Handler handler;
  private Resources resources;
  private String listViewStateKey;
  private List<String> favorites;

  private ListView listView;
  private LinearLayout progressBar;
  private TextView progress_text_view;
  private LinearLayout error_view_container;
  private TextView error_view;
  private Button refetch_button;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Assumes the application object is a CouponSherpaApp; a different Application class would
    // throw ClassCastException here.
    this.app = (CouponSherpaApp)activity.getApplicationContext();
    this.resources = getResources();
    setRetainInstance(true);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    MyLog.i("onCreateView");

    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.store_list_fragment, container, false);
    initViews(layout);
    // Without this, onCreateOptionsMenu would never be called and the search and categories items
    // would not appear.
    setHasOptionsMenu(true);
    return layout;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    MyLog.i("onStart");

    Bundle args = getArguments();
    // Arguments are set only by the newInstance factories, so the fragment must be created through
    // one of them.
    this.type = args.getString("type");

    //Track this activity in Google Analytics.
    EasyTracker tracker = EasyTracker.getInstance(getSherlockActivity());
    Map<String, String> map = new HashMap<String, String>();
    map.put("&cd", StoreListFragment.analyticsTag);
    //Format is (eventLabel, eventValue).
    map.put("&el", "type");
    map.put("&ev", this.type);
    tracker.send(map);

    // Created in onStart on the main thread; every fetch passes it to its task, and
    // presentStoreListView posts the scroll restore on it, so no fetch may start before onStart.
    this.handler = new Handler();

    // Runs on every start, so returning to this screen rereads the app caches and drops any
    // in-progress search.
    initData();
  }
  
  @Override
  public void onPause() {
    super.onPause();

    // Saves the scroll position so the next presentStoreListView can restore it through
    // RestoreListViewStateRunnable.
    cacheState();
  }
  
  @Override
  public void onDetach() {
    super.onDetach();
    // Asks every task this fragment started to cancel, so no task keeps working for a fragment
    // that has left its activity.
    cancelAll();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main_menu, menu);

    MenuItem searchItem = menu.findItem(R.id.search_item);
    this.searchView = (SearchView)searchItem.getActionView();
    if (this.searchView == null)
      MyLog.e("Search View is NULL!");
    else {
      this.searchView.setOnQueryTextListener(new StoreQueryTextListener());
      this.searchView.clearFocus(); //This way, it won't auto-focus on the textview on boot of the activity (which is the design we want).
      // Collapses the search field to its icon so the list is not covered at startup.
      this.searchView.setIconified(true);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int item_id = item.getItemId();
    if (item_id == R.id.categories_item) {
      //If we're online, then we are good.
      if (app.isOnline()) {
        String type = this.type;
        Category category = app.getSelectedCategory(type);
        MainActivity activity = (MainActivity)getActivity();
        activity.selectCategory(type, category);
      }
      else { //If we're offline, inform.
        Toast.makeText(getSherlockActivity(), R.string.error_no_network_message, Toast.LENGTH_SHORT).show();
      }
    }
    else if (item_id == R.id.search_item) {
      getSherlockActivity().onSearchRequested();
    }
    // Returns true for every item, so every selection counts as handled here.
    return true;
  }


  //PRIVATE METHODS
  private void initViews(ViewGroup container) {
    MyLog.i("init views");

    listView = (ListView)container.findViewById(R.id.store_listview);
    listView.setOnItemClickListener(new StoreItemClickListener());
    listView.setFastScrollEnabled(true);
    listView = (ListView)container.findViewById(R.id.store_listview);

    progressBar = (LinearLayout)container.findViewById(R.id.retail_progressBar_container);
    progress_text_view = (TextView)container.findViewById(R.id.progress_text_view);

    error_view_container = (LinearLayout)container.findViewById(R.id.error_view_container);
    error_view = (TextView)container.findViewById(R.id.error_view);
    refetch_button = (Button)container.findViewById(R.id.refetch_button);
    refetch_button.setOnClickListener(new RefetchButtonOnClickListener());
  }
  
  private void initData() {
    isDownloadingStoreList = false;
    isDownloadingOffersList = false;
    errorMessage = null;
    category = app.getSelectedCategory(type);
    favorites = app.getFavorites(type);
    stores = app.getStoreMap(type);
    searchStores = null;
    // Separate key per type, e.g. type "x" gives "StoreList-x", so each store list keeps its own
    // scroll position in the app cache.
    listViewStateKey = String.format("%1$s-%2$s", StoreListFragment.tag, type);

    // No cached map means a download if online and an error if offline; a cached map is drawn at
    // once with no network use.
    if (stores == null) {
      if (app.isOnline()) {
        fetchStoreList();
      }
      else {
        errorMessage = getString(R.string.error_no_network_message);
        presentError();
      }
    }
    else {
      refresh();
    }
  }
  
  //Resets the interface to reflect changed data.
  private void refresh() {
    MainActivity activity = (MainActivity)getActivity();
    // Detached means no views to update; the flags and data set by the caller remain and are drawn
    // on the next refresh.
    if (activity == null) { //Does not directly make sense to manipulate views if we are detached.
      MyLog.w("Cannot refresh when detached!");
      return;
    }

    ActionBar bar = getSherlockActivity().getSupportActionBar();
    if (bar != null) {
      // Category id "0" is the all-stores category, so it and no category both show the app name
      // as title.
      if (category != null && !category.getCategory_id().equals("0")) {
        MyLog.i("Setting bar title");
        bar.setTitle(category.getName());
      }
      else {
        MyLog.i("Resetting bar title");
        bar.setTitle(R.string.coupon_sherpa);
      }
    }
    else {
      MyLog.w("We have no Action Bar!");
    }

    if (isDownloadingStoreList) {
      MyLog.i("downloading");
      String message = "Finding Stores...";
      presentDownloadingView(message);
    }
    else if (isDownloadingOffersList) {
      MyLog.i("downloading");
      String message = "Finding Offer...";
      presentDownloadingView(message);
    }
    else if (searchStores != null) { //This must be before the next check.
      if (searchStores.size() != 0) {
        MyLog.i("showing " + searchStores.size() + " search stores");
        StoreListAdapter adapter = new StoreListAdapter(activity, type);
        
        // A sentinel store serves as a header row above the results.
        Store sentinel = Factory.buildSentinelStore(resources.getString(R.string.search_results));
        adapter.addSeparatorItem(sentinel);
        int count = searchStores.size();
        for (int i=0; i<count; i++) {
          Store store = searchStores.get(i);
          MyLog.i("adding search store " + store.getName());
          adapter.addItem(store);
        }
        MyLog.i("the adapter has " + adapter.getCount() + " stores");
        presentStoreListView(adapter);
      }
      else {
        MyLog.i("showing no search stores");
        errorMessage = getString(R.string.could_not_load_stores);
        presentError();
      }
    }
    else if (stores != null) {
      if (stores.size() != 0) {
        MyLog.i("adding " + stores.size() + " stores");
        StoreListAdapter adapter = new StoreListAdapter(activity, type);

        // Favorites come first under their own header, e.g. favorites [a,b,c] and store keys
        // {b,c,d} keep [b,c]; ids the app cannot resolve to a Store are skipped, and the rest are
        // sorted by Store's natural order.
        if (favorites != null) {
          //Calculate the intersection of favorites and stores.
          Set<String> favoriteSet = stores.keySet(); //This is allowed to do because a set is not a copy.
          List<String> favoriteList = new ArrayList<String>(favorites);
          // retainAll runs on the copied list, so neither favorites nor the stores key set is
          // changed.
          favoriteList.retainAll(favoriteSet);
          int favoriteCount = favoriteList.size(); 
          if (favoriteCount > 0) {
            
                        Store store = Factory.buildSentinelStore(resources.getString(R.string.favorites));
            adapter.addSeparatorItem(store);

            //Due to how we store store identity, the favorites list is made of Strings (merchant_ids), which need to be mapped to actual Stores so they can be added to the list.
            List<Store> favoriteBuffer = new ArrayList<Store>(favoriteCount);
            for (int i=0; i<favoriteCount; i++) {
              String merchant_id = favoriteList.get(i);
              Store favorite = app.getStore(type, merchant_id);
              if (favorite != null)
                favoriteBuffer.add(favorite);
            }
            Collections.sort(favoriteBuffer);
            for (int i=0; i<favoriteBuffer.size(); i++) {
              adapter.addItem(favoriteBuffer.get(i));
            }
          }
        }
        
        // Every store is listed again below the favorites, sorted by Store's natural order, with
        // sentinel stores rendered as separators.
        List<Store> storeList = new ArrayList<Store>(stores.values());
        Collections.sort(storeList);
        int count = storeList.size();
        for (int i=0; i<count; i++) {
          Store store = storeList.get(i);
          MyLog.v("Adding store: " + store);
          if (store.isSentinel())
            adapter.addSeparatorItem(store);
          else
            adapter.addItem(store);
        }
        presentStoreListView(adapter);
      }
      else {
        // An empty map is treated like a failed load, showing the error text and the refetch
        // button.
        errorMessage = getString(R.string.could_not_load_stores);
        presentError();
      }
    }
    else {
      MyLog.i("no stores");
      errorMessage = getString(R.string.could_not_load_stores);
      presentError();
    }
  }
  
  /**
   * Each present method sets all three areas, so exactly one of list, error and progress is
   * visible afterwards.
   */
  private void presentDownloadingView(String message) {
    this.listView.setVisibility(View.GONE);
    this.listView.setAdapter(null);

    this.error_view_container.setVisibility(View.GONE);
    this.error_view.setVisibility(View.GONE);

    this.progressBar.setVisibility(View.VISIBLE);
    this.progress_text_view.setText(message);
  }

  private void presentStoreListView(StoreListAdapter adapter) {
    this.listView.setVisibility(View.VISIBLE);
    this.listView.setAdapter(adapter);

    this.error_view_container.setVisibility(View.GONE);
    this.error_view.setVisibility(View.GONE);

    this.progressBar.setVisibility(View.GONE);

    RestoreListViewStateRunnable restoreRunnable = new RestoreListViewStateRunnable();
    // Posted rather than run inline so the restore runs after this call returns, with the new
    // adapter already set on the list.
    this.handler.post(restoreRunnable);    
  }

  private void presentError() {
    listView.setVisibility(View.GONE);
    listView.setAdapter(null);

    error_view_container.setVisibility(View.VISIBLE);
    error_view.setText(errorMessage);
    error_view.setVisibility(View.VISIBLE);

    progressBar.setVisibility(View.GONE);
  }

  private void cacheState() {
    // Stores the first visible position and its child's pixel offset, e.g. position 12 scrolled
    // 30px up gives (-30, 12), later restored with setSelectionFromTop(12, -30); with no child the
    // offset is 0.
    int oldTopPosition = this.listView.getFirstVisiblePosition();
    View topView = this.listView.getChildAt(0);
    int topViewTop = (topView != null) ? topView.getTop() : 0;
    ListViewState listViewState = new ListViewState(topViewTop, oldTopPosition);
    app.putListViewState(this.listViewStateKey, listViewState);
    // After this, app's listViewState cache holds this fragment's entry, keyed by
    // listViewStateKey.
    app.dumpListViewStateCache();
  }
  
  
  //PUBLIC METHODS
  public static StoreListFragment newInstance(String type) {
    // The type is the only argument onStart reads, and it selects which app caches this fragment
    // uses.
    StoreListFragment fragment = new StoreListFragment();
    Bundle args = new Bundle();
    args.putString("type", type);
    fragment.setArguments(args);
    return fragment;
  }
  
  public static StoreListFragment newInstance(String type, Category category) {
    StoreListFragment fragment = new StoreListFragment();
    Bundle args = new Bundle();

    args.putString("type", type);
    CategoryParcel categoryParcel = new CategoryParcel(category);
    args.putParcelable("category", categoryParcel);

    fragment.setArguments(args);
    return fragment;
  }
  
  public String getType() {
    return type;
  }

  //We ask the AsyncTask to fetch the stores, but the AsyncTask asks us to put them in place.
  public void fetchStoreList() {
    PreFetchRunnable preRunnable = new PreFetchRunnable();
    CancelRunnable cancelRunnable = new CancelRunnable();
    FinishFetchStoresRunnable finishRunnable = new FinishFetchStoresRunnable();

    fetchTask = new FetchStoresTask(type, app.getVersion(), handler, preRunnable, cancelRunnable, finishRunnable);
    cancelRunnable.task = fetchTask;
    finishRunnable.task = fetchTask;
    fetchTask.execute(null);
  }
  
  public void fetchStoreListForCategory(Category category) {
    // Stored before fetching, so refresh shows the new category's name as title.
    this.category = category;
    //If this is the _All stores category, we want to do a plain all store fetch;
    if (category.getCategory_id().equals("0")) {
      fetchStoreList();
    }
    else {
      // Unlike fetchStoreList, the category runnables reach the task through
      // fetchCategoryStoreListTask rather than a field of their own.
      PreFetchRunnable preRunnable = new PreFetchRunnable();
      CancelFetchCategoryStoreListRunnable cancelRunnable = new CancelFetchCategoryStoreListRunnable();
      FinishFetchCategoryStoreListRunnable finishRunnable = new FinishFetchCategoryStoreListRunnable();

      MyLog.i("Fetching store list for category " + category.getName());
      fetchCategoryStoreListTask = new FetchCategoryStoreListTask(type, category.getCategory_id(), app.getVersion(), handler, preRunnable, cancelRunnable, finishRunnable);
      fetchCategoryStoreListTask.execute(null);
    }
  }

  /**
   * Only tasks still referenced are cancelled; finished store tasks have already cleared their
   * field.
   */
  public void cancelAll() {
    MyLog.i("Cancelling all fetches.");
    if (fetchTask != null)
      fetchTask.cancel(true);
    
    if (fetchOffersTask != null)
      fetchOffersTask.cancel(true);

    if (fetchCategoryStoreListTask != null)
      fetchCategoryStoreListTask.cancel(true);
  }

  public void presentStoresMatchingString(String searchTerm) {
    MyLog.d("searching for " + searchTerm);
    // During a download stores is null, so typing in the search box then leaves the view
    // untouched.
    if (stores == null) //Early return with no side effects.
      return;

    // An empty or null term leaves search mode and redraws the full list with favorites.
    if (searchTerm == null || searchTerm.equals("")) {
      searchStores = null;
      refresh();
      return;
    }

    // Case-insensitive substring match on the name over the sorted stores, skipping header
    // entries, e.g. "book" matches "Book Nook"; results keep the sorted order.
    searchStores = new ArrayList<Store>();
    List<Store> keySet = new ArrayList<Store>(stores.values());
    Collections.sort(keySet);
    int count = keySet.size();
    for (int i=0; i<count; i++) {
      Store store = keySet.get(i);
      if (store.isSentinel())
        continue;

      String merchant_name = store.getName().toLowerCase();
      if (merchant_name.contains(searchTerm.toLowerCase())) {
        MyLog.d("found " + store.getName());
        searchStores.add(store);
      }
    }

    MyLog.d("found " + searchStores.size() + " stores");
    refresh();
  }

  private void startOfferActivity(Offer store_offer, Offer offer_) {
    // Merges the store-level offer and the chosen offer into the single Offer shown.
    Offer offer = Factory.buildOffer(store_offer, offer_);

    //Decide which activity to use to present a single offer.
    Class<? extends Activity> activityClass;
    // The mobile type gets the mobile offer screen; every other type gets the online one.
    if (this.type.equals(app.getMobileType()))
      activityClass = OfferMobileActivity.class;
    else
      activityClass = OfferOnlineActivity.class;

    Activity activity = getActivity();
    if (activity == null) {
      MyLog.w("Unexpected null Activity in StoreListFragment!");
      return;
    }
    Intent intent = new Intent(activity, activityClass);
    intent.putExtra("type", type);
    OfferParcel offerParcel = new OfferParcel(offer);
    intent.putExtra("offer", offerParcel);
    startActivity(intent);
  }
  

  //SUBCLASSES


  //Listens to search events.
  private class StoreQueryTextListener implements SearchView.OnQueryTextListener {
    @Override
    //Hide the keyboard when we have received a query.
    public boolean onQueryTextSubmit(String query) {
      MyLog.d(String.format("query: %1$s", query));
      // Submit and each keystroke both filter the list and save the term for this type in the app.
      presentStoresMatchingString(query);
      searchView.clearFocus();
      app.setSearchTerm(type, query);
      return false; //Returns false if the SearchView should perform the default action of showing any suggestions if available, true if the action was handled by the listener.
    }
    @Override
    public boolean onQueryTextChange(String newText) {
      MyLog.d(String.format("query text change: %1$s", newText));
      presentStoresMatchingString(newText);
      app.setSearchTerm(type, newText);
      return false; //Returns false if the SearchView should perform the default action of showing any suggestions if available, true if the action was handled by the listener.
    }
  }
  
  //HANDLE LISTENING FOR CLICKS ON A STORE IN THE LIST -- Presents the first offer.
  private class StoreItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
      //At this point we know which store the customer chose and should go fetch that store's offers.
      final CouponSherpaApp app = StoreListFragment.this.app;
      final StoreListAdapter adapter = (StoreListAdapter)parent.getAdapter();
      final String type = StoreListFragment.this.type;
      // Position indexes the adapter, so header rows are also returned here and must be filtered
      // out below.
      final Store store = adapter.getItem(position);


      //If this is the sentinel store, we will not allow it to be selected.
      if (store.isSentinel()) {
        MyLog.w("Cannot select sentinel store.");
        return;
      }

      // Exactly one offer opens that offer directly; any other count, zero included, opens the
      // offer list screen.
      if (store.getNumOffers().intValue() == 1) {
        PrefetchOffersRunnable preRunnable = new PrefetchOffersRunnable();
        CancelFetchOffersRunnable cancelRunnable = new CancelFetchOffersRunnable();
        FinishFetchOffersRunnable finishRunnable = new FinishFetchOffersRunnable();

        // Built before the cache check because its url() is the cache key for both the offer entry
        // and the offer list.
        fetchOffersTask = new FetchOffersTask(type, store.getMerchantId(), app.getVersion(), handler, preRunnable, cancelRunnable, finishRunnable);

        String url = fetchOffersTask.url();
        OfferCacheEntry offerEntry = app.getStoreOffer(url);
        OfferListCacheEntry offerListEntry = app.getOfferList(url);
        
        //If we have the offers cached, present them.
        if (offerEntry != null && offerListEntry != null) {
          long entryTime = offerEntry.getKey().longValue();
          long systemTime = System.nanoTime();
          //If the cache is older than 5 minutes.
          if (systemTime - entryTime > 5 * 60 * 1000000000L && app.isOnline()) {
            MyLog.i("Refreshing offer cache.");
            // FinishFetchOffersRunnable then stores the fresh data and opens the offer.
            fetchOffersTask.execute(null);
            return;
          }
          MyLog.e("we already have the offers, present them");
          Offer store_offer = offerEntry.getValue();
          Offer offer = offerListEntry.getValue().get(0);
          startOfferActivity(store_offer, offer);
        }
        
        //Otherwise we seed the cache, then present.
        else {
          MyLog.e("the offers are not cached, we must fetch");
          if (app.isOnline()) {
            fetchOffersTask.execute(null);
          }
          else {
            Toast.makeText(getActivity(), R.string.error_no_network_message, Toast.LENGTH_SHORT).show();
          }
        }
      }
      else {
        MyLog.e("This merchant is presenting more than one offer.");
        Intent intent = new Intent(getActivity(), OfferListActivity.class);
        intent.putExtra("type", type);
        StoreParcel parcel = new StoreParcel(store);
        intent.putExtra("store", parcel);
        intent.putExtra("merchant_id", store.getMerchantId());
        startActivity(intent);
      }
    }
  }
  
  //Refetch button clicked.
  private class RefetchButtonOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Refetches only if the app has no store map for this type; otherwise it just resets state
      // and redraws the cached list.
      initData();
    }  
  }
  
  //The following runnables are used to inform the StoreListFragment of progression of the fetch task.
  private class PreFetchRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("prefetch");
      // Clearing stores also makes searches during the download return without effect.
      stores = null;
      isDownloadingStoreList = true;
      refresh();
    }
  }
  private class CancelRunnable implements Runnable {
    private FetchStoresTask task;

    @Override
    public void run() {
      MyLog.i("cancel");
      String type = StoreListFragment.this.type;
      // Status -1 gives the no-network message; any other status gives the generic load error.
      int status = task.status();
      StoreListFragment.this.isDownloadingStoreList = false;
      StoreListFragment.this.stores = null;
      // Clearing the app cache as well makes the next initData try the download again instead of
      // showing old data.
      app.setStoreMap(type, null);
      Activity activity = getActivity();
      if (activity == null) {
        MyLog.w("Unexpected null Activity in StoreListFragment!");
        return;
      }
      errorMessage = status == -1 ? StoreListFragment.this.getString(R.string.error_no_network_message) : StoreListFragment.this.getString(R.string.could_not_load_stores);
      presentError();
    }
  }
  private class FinishFetchStoresRunnable implements Runnable {
    private FetchStoresTask task;

    @Override
    public void run() {
      MyLog.i("finish");
      String type = StoreListFragment.this.type;
      if (task != null) {
        Map<String,Store> stores = task.getStoreMap();
        app.setStoreMap(type, stores);
        StoreListFragment.this.stores = stores;
      } else
        MyLog.w("Fetch stores task disappeared.");

      // Cleared so cancelAll does not touch a finished task.
      StoreListFragment.this.fetchTask = null;
      StoreListFragment.this.isDownloadingStoreList = false;
      refresh();
    }
  }
  private class PrefetchOffersRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("fetch offers");
      StoreListFragment.this.isDownloadingOffersList = true;
      refresh();
    }
  }
  private class CancelFetchOffersRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("cancel offers");
      StoreListFragment.this.isDownloadingOffersList = false;
      // Once the downloading flag is cleared, refresh returns the screen to the list, with the
      // error shown only as a toast.
      Activity activity = getActivity();
      if (activity == null) {
        MyLog.w("Unexpected null Activity in StoreListFragment!");
        return;
      }
      errorMessage = StoreListFragment.this.fetchOffersTask.status() == -1 ? StoreListFragment.this.getString(R.string.error_no_network_message) : StoreListFragment.this.getString(R.string.could_not_load_stores);
      Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
      refresh();
    }
  }
  private class FinishFetchOffersRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("finish offers");
      StoreListFragment.this.isDownloadingOffersList = false;
      int status = fetchOffersTask.status();
      Offer store_offer = fetchOffersTask.getStoreOffer();
      List<Offer> offers = fetchOffersTask.getOffers();
      String url = StoreListFragment.this.fetchOffersTask.url();

      // Only status 1 caches and presents. Any other status just logs, after the loading flag is
      // cleared, and redraws the store list.
      if (status != 1) {
        String message = String.format("Fetch offers status: %1$d", status);
        MyLog.w(message);
        refresh();
        return;
      }

      //Cache this data.
      app.putStoreOffer(url, store_offer);
      app.putOfferList(url, offers);

      startOfferActivity(store_offer, offers.get(0));
    }
  }
  private class FinishFetchCategoryStoreListRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("finish");
      String type = StoreListFragment.this.type;
      // Both finish and cancel read the fragment field, which fetchStoreListForCategory set before
      // execute.
      FetchCategoryStoreListTask task = StoreListFragment.this.fetchCategoryStoreListTask;
      if (task != null) {
        Map<String,Store> stores = StoreListFragment.this.fetchCategoryStoreListTask.getStores();
        app.setStoreMap(type, stores);
        StoreListFragment.this.stores = stores;
      } else
        MyLog.w("Fetch category stores task disappeared.");

      StoreListFragment.this.fetchCategoryStoreListTask = null;
      StoreListFragment.this.isDownloadingStoreList = false;
      refresh();
    }
  }
  private class CancelFetchCategoryStoreListRunnable implements Runnable {
    @Override
    public void run() {
      MyLog.i("cancel");
      String type = StoreListFragment.this.type;
      int status = StoreListFragment.this.fetchCategoryStoreListTask.status();
      StoreListFragment.this.isDownloadingStoreList = false;
      // Also clears the selected category, so the title resets and a later initData loads no
      // category.
      app.setSelectedCategory(type, null);
      StoreListFragment.this.stores = null;
      app.setStoreMap(type, null);

      Activity activity = getActivity();
      if (activity == null) {
        MyLog.w("Unexpected null Activity in StoreListFragment!");
        return;
      }

      // A non-network failure here uses the category-specific error text.
      errorMessage = status == -1 ? StoreListFragment.this.getString(R.string.error_no_network_message) : StoreListFragment.this.getString(R.string.category_list_error);
      Toast.makeText(getSherlockActivity(), errorMessage, Toast.LENGTH_SHORT).show();
      refresh();
    }
  }
  
  private class RestoreListViewStateRunnable implements Runnable {
    @Override
    public void run() {
      ListViewState listViewState = app.getListViewState(listViewStateKey);
      MyLog.e(String.format("Restoring from %1$s the state: %2$s", this, listViewState));
      // Null on a list's first display, in which case the list stays at the top.
      if (listViewState != null)
        listView.setSelectionFromTop(listViewState.getPosition(), listViewState.getViewTop());
    }
  }
  

}
