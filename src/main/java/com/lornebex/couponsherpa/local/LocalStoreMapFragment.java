/*
 * Runs a map-and-list screen of nearby stores. A SearchRefreshTimer ticks every second and calls
 * buildSearch, which compares the camera's center and visible half-width with the last
 * LocalStoreTask and returns a new search, a next page, or null when none is needed. Results go to
 * ListSearchCallback, which adds them to the shared allStores list and to the cluster manager as
 * markers, or to PagerSearchCallback, which appends them to a StoreListAdapter in the bottom
 * sheet; each hands off to the other if listMode has flipped meanwhile. Map, cluster, sheet and
 * search-view listeners select single stores, switch modes, and cancel or reschedule the timer.
 * State is kept in the retained fragment and in the saved-instance Bundle, so onMapReady can run
 * again for a new map.
 */
package com.lornebex.couponsherpa.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdRequestFactory;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.AppSettings;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.FavoriteReceiver;
import com.lornebex.couponsherpa.category.CategoryListActivity;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;

import app.network.LocalStoreTask;
import app.network.SetFavoriteTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to handle local store search.
 */
public class LocalStoreMapFragment
        extends Fragment
        implements OnMapReadyCallback,
        LocationListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ClusterManager.OnClusterClickListener<LocalStore>,
        ClusterManager.OnClusterInfoWindowClickListener<LocalStore>,
        ClusterManager.OnClusterItemClickListener<LocalStore>,
        ClusterManager.OnClusterItemInfoWindowClickListener<LocalStore>,
        LocalStoreItem.LocalStoreActionListener,
        SetFavoriteTask.Listener,
        StoreListAdapter.LoadMoreListener,
        FloatingSearchView.OnQueryChangeListener,
        FloatingSearchView.OnSearchListener,
        FloatingSearchView.OnFocusChangeListener,
        FloatingSearchView.OnMenuItemClickListener {
// ------------------------------ FIELDS ------------------------------

    private static final String TAG = "Local Store Map";

    /**
     * Bundle keys: SEARCH_KEY holds savedPosition, MAP_MODE_KEY the listMode flag, MAP_KEY the
     * camera position, MAP_LIST_STATE_KEY the list layout manager state, LIST_KEY the list-mode
     * stores and STORES_KEY allStores; onSaveInstanceState writes them and onCreate or
     * onCreateView reads them back.
     */
    private static final String SEARCH_KEY = "p";
    private static final String MAP_MODE_KEY = "l";
    private static final String MAP_KEY = "c";
    private static final String MAP_LIST_STATE_KEY = "m";
    private static final String LIST_KEY = "ls";
    private static final String STORES_KEY = "s";
    private static final String CATEGORY_KEY = "category";
    /**
     * This is compared with half-width miles of the visible region, not with a map zoom level.
     */
    private static final int MAX_RADIUS_MILES = 15;
    /**
     * Request code passed to startActivityForResult in openCategoryPicker and matched in
     * onActivityResult; other request codes are ignored there.
     */
    private static final int CATEGORY_REQUEST = 28874;

    /**
     * Last known location, refreshed by onLocationChanged and by onMapReady from the activity;
     * with no stores yet it centers the first search, and it goes with the store into the offer
     * list.
     */
    private Location userLocation = null;
    /**
     * Reason reported by onCameraMoveStarted, reset to 0 when the camera idles or a move is
     * cancelled; onCameraMove deselects only while it equals REASON_GESTURE.
     */
    private int cameraMoveReason = 0;
    /**
     * selectedStore and selectedMarker are set together in selectStore and cleared together in
     * deselectStore.
     */
    private LocalStore selectedStore;
    private Marker selectedMarker;
    /**
     * When true, the next STATE_HIDDEN of the sheet neither clears the selection nor calls
     * enterMapMode; the sheet callback resets it on expand and on hide.
     */
    private boolean skipSheetRestore = false;
    /**
     * Tracks whether the keyboard is open (from AdVisibilityListener) and is also set on search
     * focus; while true the overflow menu actions return at once.
     */
    private boolean adVisible = false;
    private boolean listMode = false;
    /**
     * Set when a category is picked; the next successful search callback clears allStores and the
     * clusters once, then resets it.
     */
    private boolean categoryChanged = false;
    /**
     * Becomes true at the end of the first onMapReady; buildSearch returns null until then, and
     * onMapReady uses it to tell a first map from a later one.
     */
    private boolean mapReady = false;
    /**
     * Only the first successful map-mode result moves the camera to fit the results; later results
     * leave the camera where the user put it.
     */
    private boolean firstResultPending = true;
    /**
     * Set when buildSearch finds no network, so the network snackbar is dismissed on the first
     * tick that finds a connection again.
     */
    private boolean networkErrorFlag = false;

    private CouponSherpaApp app;
    private AppSettings debugSettings;
    private LocalBroadcastManager broadcastManager;
    private FavoriteReceiver networkReceiver;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private FloatingSearchView searchView;
    private FloatingActionButton userLocationButton;
    private MapView mapView;
    private AdView adView;
    private GoogleMap googleMap;
    private Snackbar zoomSnackbar;
    private Snackbar networkSnackbar;
    private ClusterManager<LocalStore> clusterManager;
    /**
     * Used by selectStore to find the marker drawn for a store; stays null if the cluster
     * manager's renderer is not a DefaultClusterRenderer.
     */
    private DefaultClusterRenderer<LocalStore> clusterRenderer;
    private net.yslibrary.android.keyboardvisibilityevent.Unregistrar keyboardListener;
    private SearchRefreshTimer searchRefreshTimer;
    /**
     * Read from the Bundle in onCreateView and written back in onSaveInstanceState.
     */
    private LocalSearch savedPosition;
    /**
     * The last task the timer started; its center, radii and paging state are the baseline
     * buildSearch compares the camera against.
     */
    private LocalStoreTask currentSearch;
    /**
     * Stores from the current search pages; markers in map mode and the list's load-more pages
     * both come from it, so clearing it starts the next search from scratch.
     */
    private ArrayList<LocalStore> allStores;
    /**
     * Stores shown while in list mode; saved in the Bundle, given back to enterListMode by
     * onResume, and set to null by enterMapMode.
     */
    private ArrayList<LocalStore> pendingListStores;
    private RecyclerView recyclerView;
    private Parcelable listScrollState;
    /**
     * Camera from the Bundle or from onSaveInstanceState; onMapReady applies it once and then sets
     * it to null.
     */
    private CameraPosition cameraState;
    private BottomSheetBehavior<RecyclerView> bottomSheet;
    private BottomSheetStateCallback bottomSheetCallback;
    private DebugLayout debugLayout;
    private String query;
    private Category selectedCategory;
    /**
     * Half the visible width in meters when a gesture starts with a store selected; 0 after
     * deselection.
     */
    private float zoomAtMoveStart;
    /**
     * Clusters whose stores span less than this many miles open as a list instead of zooming in.
     */
    private float listModeDistanceRatio = 0.25f;
// --------------------- GETTER / SETTER METHODS ---------------------

    /**
     * Factory method to get a nice fresh instance of the map fragment.
     */
    public static LocalStoreMapFragment newInstance() {
        // An empty arguments Bundle is set so getArguments is non-null for the new fragment.
        Bundle args = new Bundle();
        LocalStoreMapFragment fragment = new LocalStoreMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

// --------------------- Interface LocalStoreItem.LocalStoreActionListener ---------------------

    @Override
    public void onFavoriteClicked(LocalStore store) {
        // The merchant id, not the geo id, is the key given to the app's favorite toggle, together
        // with the display name.
        String localId = store.getMerchantId();
        String name = store.getName();

        app.toggleFavorite(localId, name);

    }

// --------------------- Interface SetFavoriteTask.Listener ---------------------

    @Override
    public void onStart(String geoStoreId) {
        // Only the one-store adapter from showSelectedStore is redrawn here; with no selection
        // nothing is refreshed.
        if (selectedStore != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(String geoStoreId, String name, boolean favoriteState) {
        if (selectedStore != null) {
            // We're showing just one item.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

// --------------------- Interface FloatingSearchView.OnQueryChangeListener ---------------------

    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        // Kept in sync on every keystroke; applyQuery trims it when focus leaves the search view.
        this.query = newQuery;
    }

// --------------------- Interface FloatingSearchView.OnSearchListener ---------------------

    @Override
    public void onSearchAction(String currentQuery) {
        Log.d(TAG, "onSearchAction: " + currentQuery);
        searchView.clearFocus();
    }

// --------------------- Interface FloatingSearchView.OnSearchListener ---------------------

    @Override
    public void onSuggestionClicked(SearchSuggestion suggestion) {
        Log.d(TAG, "onSuggestionClicked " + suggestion.getBody());
    }

// --------------------- Interface FloatingSearchView.OnFocusChangeListener ---------------------

    @Override
    public void onFocus() {
        // Marks the keyboard as up so menu actions are ignored, stops the timer so no search fires
        // while typing, and leaves list mode for the map.
        adVisible = true;
        searchRefreshTimer.cancel();
        if (selectedStore != null) {
            clearSelection(true);
        }
        if (listMode) {
            enterMapMode(allStores);
        }
    }

    @Override
    public void onFocusCleared() {
        // In list mode the menu offers the map item, otherwise the list item; applyQuery then
        // drops the current stores and schedules a search with the new text.
        int menuItem = listMode ? R.menu.cs__local__map_category_menu : R.menu.cs__local__list_category_menu;
        searchView.inflateOverflowMenu(menuItem);
        applyQuery(searchView.getQuery());
    }

// --------------------- Interface FloatingSearchView.OnMenuItemClickListener ---------------------

    @Override
    public void onActionMenuItemSelected(MenuItem item) {
        Log.i(TAG, "Clicked Search menu item " + item.getTitle());
        switch (item.getItemId()) {
            case R.id.cs__local__map_item:
                Log.i(TAG, "Map");
                // Each menu action is ignored while adVisible is set or while the sheet moved in
                // the last 100 ms, so a tap during a drag does not switch modes.
                if (adVisible) {
                    return;
                }
                if (bottomSheetCallback.isMoving()) {
                    return;
                }
                // Returning to the map re-adds allStores as markers and restarts the refresh so
                // the visible area can be searched.
                enterMapMode(allStores);
                searchRefreshTimer.schedule();
                break;
            case R.id.cs__local__list_item:
                Log.i(TAG, "List");
                if (adVisible) {
                    return;
                }
                if (bottomSheetCallback.isMoving()) {
                    return;
                }
                // With no stores there is nothing to list, so the list item does nothing.
                if (allStores == null || allStores.size() == 0) {
                    return;
                }
                // skipSheetRestore keeps the sheet-hide from clearSelection from calling
                // enterMapMode right after the list opens.
                searchRefreshTimer.cancel();
                skipSheetRestore = true;
                clearSelection(true);
                // A copy: the list's pages are added to it and to allStores, each once.
                enterListMode(new ArrayList<>(allStores), listScrollState, true);
                break;
            case R.id.cs__local__category_item:
                Log.i(TAG, "Category");
                if (adVisible) {
                    return;
                }
                Log.i(TAG, "B");
                if (bottomSheetCallback.isMoving()) {
                    return;
                }
                Log.i(TAG, "C");
                // The picker opens after a 150 ms delay with the current category preselected.
                openCategoryPicker(selectedCategory);
                break;
            default:
                Log.i(TAG, "Cancel");
                // Any other item, such as a cancel action, only closes the search focus.
                if (searchView.hasFocus()) {
                    searchView.clearSearchFocus();
                }
                break;
        }

    }

// --------------------- Interface GoogleMap.OnCameraMoveCanceledListener ---------------------

    @Override
    public void onCameraMoveCanceled() {
        // A cancelled move clears the gesture reason so later animated moves cannot deselect, then
        // rechecks the zoom snackbar.
        cameraMoveReason = 0;
        updateZoomWarning();
    }

// --------------------- Interface GoogleMap.OnCameraMoveListener ---------------------

    /**
     * Deselect the selected store when the user has dragged or zoomed the camera away from it.
     */
    @Override
    public void onCameraMove() {
        // Any camera movement makes the timer's next tick skip its search, so searches wait until
        // the camera has stayed still for a full tick.
        if (searchRefreshTimer != null) {
            searchRefreshTimer.markCameraMoved();
        }
        // Only user gestures can deselect; the animations started by selection or zooming never
        // do.
        if (cameraMoveReason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            return;
        }
        if (selectedStore == null) {
            return;
        }
        CameraPosition position = googleMap.getCameraPosition();
        float[] distance = new float[1];
        // Distance in meters from the camera center to the selected store.
        Location.distanceBetween(position.target.latitude, position.target.longitude,
                selectedStore.getLatitude(), selectedStore.getLongitude(), distance);
        // Both this and zoomAtMoveStart are half the visible width in meters.
        float halfWidth = GeoUtils.widthMeters(googleMap.getProjection().getVisibleRegion().latLngBounds) / 2.0f;
        // Deselect once the camera center drifts from the store by more than 90% of the starting
        // half-width, or the view grows by over 20%. With 1000 m at the start, that is past 900
        // m from the store or a half-width over 1200 m.
        if (distance[0] > 0.9f * zoomAtMoveStart || halfWidth > zoomAtMoveStart * 1.2f) {
            clearSelection(true);
        }
    }

// --------------------- Interface GoogleMap.OnCameraIdleListener ---------------------

    @Override
    public void onCameraIdle() {
        cameraMoveReason = 0;
        // The cluster manager is forwarded the idle event so it reclusters markers for the new
        // zoom.
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
        updateZoomWarning();
    }

// --------------------- Interface GoogleMap.OnCameraMoveStartedListener ---------------------

    @Override
    public void onCameraMoveStarted(int reason) {
        // Records the move reason and, only with a store selected, the starting half-width that
        // onCameraMove compares against.
        if (searchRefreshTimer != null) {
            searchRefreshTimer.markCameraMoved();
        }
        cameraMoveReason = reason;
        if (selectedStore != null) {
            zoomAtMoveStart = GeoUtils.widthMeters(googleMap.getProjection().getVisibleRegion().latLngBounds) / 2.0f;
        }
    }

// --------------------- Interface GoogleMap.OnMapClickListener ---------------------

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps within 100 ms of a sheet drag or settle are ignored.
        if (bottomSheetCallback.isMoving()) {
            return;
        }
        // A tap on empty map clears a selection and schedules a refresh; with nothing selected the
        // tap does nothing.
        if (selectedStore != null) {
            clearSelection(true);
            if (searchRefreshTimer != null) {
                searchRefreshTimer.schedule();
            }
        }
    }

// --------------------- Interface GoogleMap.OnMapReadyCallback ---------------------

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e(TAG, "---------------- MAP READY ----------------");
        // getMapAsync is called on every onStart, so this can run more than once; setup runs once
        // per map and the first camera move happens only once.
        boolean firstMap = !mapReady;
        // The same map handed back again is ignored; a different map object runs the full setup
        // even when mapReady is already true.
        if (mapReady && this.googleMap == googleMap) {
            return;
        }
        this.googleMap = googleMap;
        // Screen pixels are passed because the size-less newLatLngBounds form fails before the map
        // view has been laid out.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(GeoUtils.usBounds(), width, height, 16);
        this.googleMap.moveCamera(update);

        // The my-location layer needs location permission; without it the SecurityException is
        // logged and the map works without the blue dot.
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Log.w(TAG, e.getMessage());
        }

        // A new cluster manager is made for each map, and marker clicks go through it so they
        // reach the cluster and item click listeners.
        setupClusterManager(this.googleMap);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraMoveCanceledListener(this);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnMarkerClickListener(clusterManager);
        this.googleMap.setOnMapClickListener(this);
        // Top padding equal to the app bar height keeps the camera center and map controls below
        // the bar.
        this.googleMap.setPadding(0, appBar.getHeight(), 0, 0);

        UiSettings settings = this.googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // All gestures are switched off first and only scroll and zoom are switched back on, so
        // the order of these calls matters; the indoor picker ends up disabled because the last
        // call wins.
        settings.setAllGesturesEnabled(false);
        settings.setCompassEnabled(true);
        settings.setIndoorLevelPickerEnabled(true);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(false);

        // Assumes the host is MainActivity; the cast fails with any other activity.
        userLocation = ((MainActivity) getActivity()).getLastLocation();
        if (!firstMap) {
            // A new map view of the retained fragment keeps the camera and markers.
            if (cameraState != null) {
                this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraState));
                cameraState = null;
            }
            // Markers are re-added only in map mode; list mode keeps the clusters empty.
            if (!listMode && allStores != null && allStores.size() > 0) {
                addStoresToMap(allStores);
            }
        } else if (userLocation != null) {
            LatLng userLatLng = GeoUtils.locationToLatLng(userLocation);
            // First map with a known location: animate to zoom 16 around the user.
            CameraUpdate locationUpdate = CameraUpdateFactory.newLatLngZoom(userLatLng, 16);
            this.googleMap.animateCamera(locationUpdate);
        } else if (cameraState != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraState);
            this.googleMap.animateCamera(cameraUpdate);
            // The cached camera state is only used once.
            cameraState = null;
        } else if (allStores != null && allStores.size() > 0) {
            // Without a user location or saved camera, the camera fits the restored stores with 16
            // px padding.
            StoreBoundsBuilder builder = new StoreBoundsBuilder();
            builder.includeAll(allStores);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 16);
            this.googleMap.animateCamera(cameraUpdate);
            if (!listMode) {
                addStoresToMap(allStores);
                appBar.setAlpha(0);
                searchView.inflateOverflowMenu(R.menu.cs__local__list_category_menu);
                userLocationButton.show();
            }
        } else {
            // Nothing to show yet: animate to the same US bounds used for the instant first move.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(GeoUtils.usBounds(), width, height, 16);
            this.googleMap.animateCamera(cameraUpdate);
        }
        // Set last so the first-map check above reads false on the first call.
        mapReady = true;
    }

// --------------------- Interface LocalStoreItem.LocalStoreActionListener ---------------------

    @Override
    public void onStoreClicked(LocalStore store) {

        Log.i(TAG, store.toString());
        // The store goes as a parcel under "localStore" and the user location, when known, under
        // "l".
        Intent intent = new Intent(getActivity(), OfferListActivity.class);
        intent.putExtra("localStore", new LocalStoreParcel(store));
        if (userLocation != null) {
            intent.putExtra("l", userLocation);
        }
        startActivity(intent);
    }

// --------------------- Interface LocationListener ---------------------

    @Override
    public void onLocationChanged(Location location) {
        this.userLocation = location;
        // With the debug panel on, a location update is flagged in it.
        if (isDebugEnabled()) {
            debugLayout.fadeDistanceHighlight();
        }
    }

// --------------------- Interface StoreListAdapter.LoadMoreListener ---------------------

    @Override
    public void onLoadMore() {
        Log.e(TAG, "OnLoadMore");
        // The next tick's buildSearch sees list mode and a task with more results and builds the
        // next page.
        searchRefreshTimer.schedule();
    }

// --------------------- Interface ClusterManager.OnClusterClickListener ---------------------

    @Override
    public boolean onClusterClick(Cluster<LocalStore> cluster) {
        // The sheet is hidden but the location button is not shown again, since the camera is
        // about to move or the list to open.
        searchRefreshTimer.cancel();
        deselectStore(true, false);
        Collection<LocalStore> inCluster = cluster.getItems();
        StoreBoundsBuilder builder = new StoreBoundsBuilder();
        builder.includeAll(inCluster);
        // A cluster whose stores span under listModeDistanceRatio miles across (0.25) opens as a
        // list, sorted by distance from its center, instead of zooming in.
        if (builder.widthMiles() < listModeDistanceRatio) {
            // We should show the stores in a list.
            skipSheetRestore = true;
            showStoresNear(inCluster, builder.center());
            return true;
        }

        // Fits the cluster into the map width and into the map height minus three app bar heights,
        // with 32 px padding; the callback reschedules the timer when the animation ends or is
        // cancelled.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                builder.build(),
                mapView.getWidth(),
                mapView.getMeasuredHeight() - appBar.getHeight() * 3,
                32
        );

        googleMap.animateCamera(update, new CameraAnimationCallback());

        return true;
    }

// --------------------- Interface ClusterManager.OnClusterInfoWindowClickListener ---------------------

    @Override
    public void onClusterInfoWindowClick(Cluster<LocalStore> cluster) {
        searchRefreshTimer.cancel();
        // Only logs the stores in the clicked cluster's info window.
        Collection<LocalStore> stores = cluster.getItems();
        Iterator iter = stores.iterator();
        while (iter.hasNext()) {
            LocalStore store = (LocalStore) iter.next();
            Log.e(TAG, store.toString());
        }
    }

// --------------------- Interface ClusterManager.OnClusterItemClickListener ---------------------

    @Override
    public boolean onClusterItemClick(LocalStore store) {
        // Returning false lets the map do its default marker handling as well, centering on the
        // marker and showing its info window.
        searchRefreshTimer.cancel();
        selectStore(store);
        return false;
    }

// --------------------- Interface ClusterManager.OnClusterItemInfoWindowClickListener ---------------------

    @Override
    public void onClusterItemInfoWindowClick(LocalStore store) {
        // Only logs; no action is taken.
        searchRefreshTimer.cancel();
        Log.e(TAG, store.toString());
    }

// -------------------------- OTHER METHODS --------------------------

    public boolean handleBackPress() {
        // In list mode back returns to the map and is consumed; in map mode false leaves back
        // handling to the caller.
        if (listMode) {
            enterMapMode(allStores);
            searchRefreshTimer.schedule();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CATEGORY_REQUEST) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Local category activity was cancelled or no change occurred.");
            } else {
                // The flag is set before the null check, so the next result clears old stores even
                // when no category came back.
                categoryChanged = true;
                selectedCategory = data.getParcelableExtra("category");
                if (selectedCategory != null) {
                    Log.d(TAG, String.format(Locale.US, "User selected \"%s\".", selectedCategory.getName()));
                    applyCategory(selectedCategory);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained instance keeps its fields, including googleMap and allStores, across
        // configuration changes; onCreate then does not run again, while onCreateView and
        // onMapReady run for each new view.
        setRetainInstance(true);
        this.app = (CouponSherpaApp) context.getApplicationContext();
        debugSettings = AppSettings.getInstance(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // Initializes the Maps SDK before marker icons are created through
        // BitmapDescriptorFactory.
        MapsInitializer.initialize(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state the fields keep their defaults, so the first map picks its camera
        // from the user location or the US bounds.
        if (savedInstanceState == null) {
            return;
        }
        listMode = savedInstanceState.getBoolean(MAP_MODE_KEY, false);
        ArrayList<LocalStoreParcel> parcels = savedInstanceState.getParcelableArrayList(LIST_KEY);
        if (parcels != null) {
            // Restored list-mode stores; onResume hands them to enterListMode.
            pendingListStores = LocalStoreParcel.storeListFrom(parcels);
        }
        listScrollState = savedInstanceState.getParcelable(MAP_LIST_STATE_KEY);
        selectedCategory = savedInstanceState.getParcelable(CATEGORY_KEY);
        parcels = savedInstanceState.getParcelableArrayList(STORES_KEY);
        if (parcels != null) {
            allStores = LocalStoreParcel.storeListFrom(parcels);
        }
        cameraState = savedInstanceState.getParcelable(MAP_KEY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call builds a fresh view tree, so every view field is replaced and the listeners
        // are attached to the new views.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.cs__local__local_store_map_fragment, container, false);
        coordinatorLayout = (CoordinatorLayout) layout.findViewById(R.id.coordinator);
        appBar = (AppBarLayout) coordinatorLayout.findViewById(R.id.appBar);
        // The app bar is opaque only in list mode; in map mode it is fully transparent over the
        // map.
        float appBarAlpha = listMode ? 1.0f : 0.0f;
        appBar.setAlpha(appBarAlpha);
        searchView = (FloatingSearchView) coordinatorLayout.findViewById(R.id.searchView);
        DrawerLayout drawerLayout = ((MainActivity) getActivity()).getDrawerLayout();
        searchView.attachNavigationDrawerToMenuButton(drawerLayout);
        searchView.setOnMenuItemClickListener(this);
        searchView.setOnSearchListener(this);
        searchView.setOnQueryChangeListener(this);
        searchView.setOnFocusChangeListener(this);
        searchView.setCloseSearchOnKeyboardDismiss(true);
        userLocationButton = (FloatingActionButton) coordinatorLayout.findViewById(R.id.userLocationButton);
        userLocationButton.setOnClickListener(new UserLocationClickListener());
        mapView = (MapView) coordinatorLayout.findViewById(R.id.map_view);
        // MapView needs its lifecycle calls forwarded, starting here with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);
        adView = (AdView) layout.findViewById(R.id.adView);
        // The debug panel is added on top of the coordinator layout; setDebugVisible decides
        // whether it shows.
        debugLayout = (DebugLayout) inflater.inflate(R.layout.cs__local__debug__layout, coordinatorLayout, false);
        coordinatorLayout.addView(debugLayout);
        recyclerView = (RecyclerView) coordinatorLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        bottomSheet = BottomSheetBehavior.from(recyclerView);
        // The sheet starts hidden; showSelectedStore and enterListMode expand it.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetCallback = new BottomSheetStateCallback();
        bottomSheet.setBottomSheetCallback(bottomSheetCallback);
        // A keyboard listener from an earlier view of this retained fragment is removed before a
        // new one is registered for the current activity.
        if (keyboardListener != null) {
            keyboardListener.unregister();
        }
        keyboardListener = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.registerEventListener(getActivity(), new AdVisibilityListener());
        setDebugVisible(debugSettings.isLocalDebug());
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getParcelable(SEARCH_KEY);
        }
        // A new timer is made for each view; onStart starts it.
        searchRefreshTimer = new SearchRefreshTimer();
        return layout;
    }

    @Override
    public void onDestroy() {
        // The receiver's listener is cleared before unregistering so no adapter is held after
        // destroy.
        networkReceiver.setListener(null);
        broadcastManager.unregisterReceiver(networkReceiver);

        keyboardListener.unregister();
        adView.destroy();

        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        adView.pause();
        mapView.onPause();
        // No search starts while paused; onResume schedules again.
        searchRefreshTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        mapView.onResume();
        setHasOptionsMenu(true);

        // In list mode the saved list is rebuilt and the sheet-hide restore skipped, otherwise the
        // refresh is scheduled.
        if (listMode) {
            skipSheetRestore = true;
            enterListMode(pendingListStores, listScrollState, true);
        } else {
            searchRefreshTimer.schedule();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        outState.putParcelable(SEARCH_KEY, savedPosition);
        outState.putBoolean(MAP_MODE_KEY, listMode);

        // Empty or null lists are not saved, so onCreate leaves those fields as they were.
        if (pendingListStores != null && pendingListStores.size() > 0) {
            ArrayList<LocalStoreParcel> parcels = LocalStoreParcel.parcelableListFrom(pendingListStores);
            outState.putParcelableArrayList(LIST_KEY, parcels);
        }
        outState.putParcelable(MAP_LIST_STATE_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
        outState.putParcelable(CATEGORY_KEY, selectedCategory);
        if (allStores != null && allStores.size() > 0) {
            ArrayList<LocalStoreParcel> parcels = LocalStoreParcel.parcelableListFrom(allStores);
            outState.putParcelableArrayList(STORES_KEY, parcels);
        }
        if (googleMap != null) {
            // The camera is also cached in the field so a later onMapReady for a new map of this
            // retained instance can put it back.
            cameraState = googleMap.getCameraPosition();
            outState.putParcelable(MAP_KEY, cameraState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter favoriteFilter = CouponSherpaApp.buildFavoriteIntentFilter();
        // A new receiver is registered on each start and unregistered in onStop.
        networkReceiver = new FavoriteReceiver(this);
        broadcastManager.registerReceiver(networkReceiver, favoriteFilter);
        AdRequest adRequest = AdRequestFactory.buildAdRequest();
        adView.loadAd(adRequest);
        // Called on every start; onMapReady tells a repeat of the same map from a new one.
        mapView.getMapAsync(this);
        searchRefreshTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (currentSearch != null) {
            // The listener is detached before cancelling so the task's callbacks cannot touch the
            // views after stop.
            currentSearch.setListener(null);
            currentSearch.cancel(true);
        }

        searchRefreshTimer.stop();
        broadcastManager.unregisterReceiver(networkReceiver);

    }

    private BitmapDescriptor defaultMarkerIcon() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    private BitmapDescriptor selectedMarkerIcon() {
        // Selected stores use the azure default marker; others use the default red one.
        return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
    }

    private boolean isDebugEnabled() {
        return debugSettings.isLocalDebug();
    }

    private void setupClusterManager(GoogleMap map) {
        clusterManager = new ClusterManager<>(getActivity(), map);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        ClusterRenderer<LocalStore> renderer = clusterManager.getRenderer();
        // The renderer is kept only if it is a DefaultClusterRenderer, which selectStore needs for
        // getMarker.
        if (renderer instanceof DefaultClusterRenderer) {
            clusterRenderer = (DefaultClusterRenderer<LocalStore>) renderer;
        }
    }

    private synchronized void selectStore(LocalStore store) {
        // Reselecting the current store only logs; equals works on a null selectedStore.
        if (store.equals(selectedStore)) {
            Log.d(TAG, String.format(
                    Locale.US,
                    "Reselected \"%s\" (%s)",
                    store.getName(),
                    store.getGeo_id()
            ));
            return;
        }
        if (selectedMarker != null) {
            // The old marker is reset before the lookup below, even if the lookup then fails.
            selectedMarker.setIcon(defaultMarkerIcon());
        }
        // getMarker returns null when the store has no individual marker, such as while it is
        // drawn inside a cluster; the selection fields are then left as they were.
        Marker newSelection = clusterRenderer.getMarker(store);
        if (newSelection == null) {
            Log.w(TAG, String.format(
                    Locale.US,
                    "Could not find marker for \"%s\" (%s),",
                    store.getName(),
                    store.getGeo_id()));
            return;
        }

        newSelection.setIcon(selectedMarkerIcon());
        selectedMarker = newSelection;
        selectedStore = store;
        showSelectedStore(store);
        Log.d(TAG, String.format(Locale.US, "Selected %s.", store));
    }

    /**
     * Display a single store in the bottom sheet list.
     *
     * @param store The store to display.
     */
    private void showSelectedStore(LocalStore store) {
        // A one-item list in a wrap-content sheet, expanded at once; the location button is hidden
        // while it shows.
        ArrayList<LocalStore> stores = new ArrayList<>();
        stores.add(store);
        LocalStoreAdapter adapter = new LocalStoreAdapter(stores, app, app.getImageLoader());
        adapter.setTouchListener(this);

        // Favorite broadcasts now go to this one-item adapter.
        networkReceiver.setListener(adapter);

        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(false);
        setListHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        userLocationButton.hide();
    }

    private void clearSelection(boolean animate) {
        // The animate flag controls both hiding the sheet and showing the location button.
        deselectStore(animate, animate);
    }

    private void deselectStore(boolean shrinkSheet, boolean showLocationButton) {
        if (selectedMarker != null) {
            // selectedStore is read only when a marker exists, since both are set together.
            Log.i(TAG, String.format(Locale.US, "Deselecting local store %s", selectedStore.getGeo_id()));
            selectedMarker.setIcon(defaultMarkerIcon());
        } else {
            Log.w(TAG, "Attempt to deselect() when no local store is selected.");
        }
        selectedStore = null;
        selectedMarker = null;
        // Resets the gesture baseline so a stale width is never compared after reselection.
        zoomAtMoveStart = 0;
        if (shrinkSheet) {
            // The sheet is made hideable first; once expanded the sheet callback makes it
            // unhideable, and hiding would otherwise not apply.
            bottomSheet.setHideable(true);
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        if (showLocationButton) {
            userLocationButton.show();
        }
    }

    private void setListHeight(int measuredHeight) {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = measuredHeight;
        recyclerView.setLayoutParams(params);
    }

    public void setDebugVisible(boolean visible) {
        // The setting is persisted as well as applied to the panel.
        debugSettings.setLocalDebug(visible);
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        debugLayout.setVisibility(newVisibility);
    }

    private void showNetworkError(String msg) {
        // The snackbar is made once and reused, so a second message shows the first text until it
        // is dismissed.
        if (networkSnackbar == null) {
            networkSnackbar = Snackbar.make(
                    coordinatorLayout,
                    msg,
                    Snackbar.LENGTH_INDEFINITE);
            // Do not set a listener for the "dismiss" button. We will
            // dismiss this view when the issue goes away.
        }
        networkSnackbar.show();
    }

    private void dismissNetworkError() {
        if (networkSnackbar != null) {
            // Set to null so the next error builds a new snackbar with its own message.
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
    }

    private void showZoomError() {
        // Same reuse rule as the network snackbar; dismissZoomError resets it.
        if (zoomSnackbar == null) {
            zoomSnackbar = Snackbar.make(
                    coordinatorLayout,
                    R.string.cs__local__zoom__error,
                    Snackbar.LENGTH_INDEFINITE);
        }
        zoomSnackbar.show();
    }

    private void dismissZoomError() {
        if (zoomSnackbar != null) {
            zoomSnackbar.dismiss();
            zoomSnackbar = null;
        }
    }

    private String formatDebugMessage(String template, float miles, String bottomMessage) {
        // Same clamp as clampedSearch, then truncated for %d: 0.4 shows 1, 7.9 shows 7, 40 shows
        // 15.
        int displayMiles = (int) Math.min(MAX_RADIUS_MILES, Math.max(1, miles));
        return String.format(Locale.US, template, displayMiles, bottomMessage);
    }

    private LocalStoreTask.Listener callbackFor(LocalStoreTask currentSearch, boolean listMode) {
        // Reuses the current task's listener when it matches the mode, else makes a new one. In
        // list mode with a ListSearchCallback on the task, a new PagerSearchCallback is returned;
        // with no task, the mode alone decides.
        LocalStoreTask.Listener listener = null;
        if (currentSearch != null) {
            listener = currentSearch.getListener();
        }
        if (listener == null) {
            if (listMode) {
                listener = new PagerSearchCallback();
            } else {
                listener = new ListSearchCallback();
            }
        } else if (listMode) {
            if (!(listener instanceof PagerSearchCallback)) {
                listener = new PagerSearchCallback();
            }
        } else {
            if (!(listener instanceof ListSearchCallback)) {
                listener = new ListSearchCallback();
            }
        }
        return listener;
    }

    private void updateZoomWarning() {
        // A 32 mile visible width gives 16, which is at least MAX_RADIUS_MILES and shows the
        // snackbar. This test uses the unrounded value and >=.
        float miles = GeoUtils.metersToMiles(GeoUtils.widthMeters(googleMap.getProjection().getVisibleRegion().latLngBounds)) / 2.0f;
        // Shown at the limit itself, while buildSearch rejects only above it after rounding.
        if (miles >= MAX_RADIUS_MILES) {
            showZoomError();
        } else {
            dismissZoomError();
        }
    }

    private void clearClusters() {
        // clearItems removes the stores, and cluster() redraws so their markers disappear from the
        // map.
        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager.cluster();
        }
    }

    private void applyQuery(String trim) {
        // Stops the timer and any running task, empties the stores and schedules a new search with
        // the trimmed text; allStores stays non-null, so the next search is not the user-location
        // one.
        searchRefreshTimer.cancel();
        if (currentSearch != null) {
            currentSearch.cancel(true);
            currentSearch = null;
        }
        if (allStores != null) {
            allStores.clear();
        }
        query = trim.trim();
        searchRefreshTimer.schedule();
    }

    private void applyCategory(Category newCategory) {
        // Same reset as applyQuery, with the category changed instead of the text.
        searchRefreshTimer.cancel();
        if (currentSearch != null) {
            currentSearch.cancel(true);
            currentSearch = null;
        }
        if (allStores != null) {
            allStores.clear();
        }
        selectedCategory = newCategory;
        searchRefreshTimer.schedule();
    }

    public void openCategoryPicker(final Category selectedCategory) {
        if (bottomSheetCallback.isMoving()) {
            return;
        }
        Handler handler = new Handler();
        // The picker starts 150 ms later, while the selection is cleared at once; the Runnable
        // uses the category passed in, not the field.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                        intent.putExtra("type", "local");
                        intent.putExtra("category", selectedCategory);
                        startActivityForResult(intent, CATEGORY_REQUEST);
                    }
                },
                150
        );
        clearSelection(true);
    }

    private void zoomToStores(List<LocalStore> stores) {
        // Stops any running animation so the new one replaces it; the callback reschedules the
        // timer afterwards.
        googleMap.stopAnimation();
        StoreBoundsBuilder builder = new StoreBoundsBuilder();
        builder.includeAll(stores);
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(),
                32);

        googleMap.animateCamera(update, new CameraAnimationCallback());
    }

    private void zoomToSearchResults(LocalStoreTask search) {
        googleMap.stopAnimation();
        // Used when the first search found no stores: fits the searched circle, built from the
        // task center and its result radius, with 32 px padding.
        LatLngBounds bounds = GeoUtils.boundsAround(GeoUtils.searchToLatLng(search), search.getResultRadius());
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 32);
        googleMap.animateCamera(update, new CameraAnimationCallback());
    }

    /**
     * Build the next search for the current map state, or null when no search is needed.
     */
    private LocalStoreTask buildSearch() {
        MainActivity activity = (MainActivity) getActivity();
        boolean hasStores = allStores != null;
        // The guards run in this order: map present, fragment attached, map ready, network up, no
        // task pending or running. Any failure returns null, and the timer tries again on its next
        // tick.
        if (googleMap == null) {
            Log.e(TAG, "No map available. Abandoning.");
            if (isDebugEnabled()) {
                debugLayout.clearValues();
            }
            return null;
        }

        CameraPosition position = googleMap.getCameraPosition();
        // Half the visible width in miles, roughly the radius of the view around the camera
        // center.
        float miles = GeoUtils.metersToMiles(GeoUtils.widthMeters(googleMap.getProjection().getVisibleRegion().latLngBounds)) / 2.0f;
        if (activity == null) {
            Log.e(TAG, "Fragment not attached. Abandoning.");
            if (isDebugEnabled()) {
                debugLayout.clearValues();
            }
            return null;
        }
        if (!mapReady) {
            if (isDebugEnabled()) {
                debugLayout.setMessage("Map not initialized.");
            }
            return null;
        }
        // With no network the snackbar stays up and the flag is set; the first connected tick
        // dismisses it.
        if (!app.isNetworkConnected()) {
            networkErrorFlag = true;
            showNetworkError(getString(R.string.error_no_network_message));
            return null;
        } else if (networkErrorFlag) {
            dismissNetworkError();
            networkErrorFlag = false;
        }
        // Only one search runs at a time; a PENDING or RUNNING task blocks new ones.
        if (currentSearch != null
                && (currentSearch.getStatus() == AsyncTask.Status.PENDING || currentSearch.getStatus() == AsyncTask.Status.RUNNING)) {
            if (isDebugEnabled()) {
                debugLayout.setMessage("Search pending.");
            }
            return null;
        }

        // Otherwise, we are doing an initial search or we have zoomed far enough away from
        // our previous search that we need to do a new one.
        LocalStoreTask newSearch = null;
        // In list mode a task with more results takes priority over the camera checks and fetches
        // its next page, reusing the selected category.
        if (listMode && currentSearch != null && currentSearch.hasNext()) {
            LocalSearch search = LocalSearch.fromSearch(currentSearch);
            if (selectedCategory != null && !selectedCategory.isAll()) {
                search.setCategoryId(selectedCategory.getCategory_id());
            }
            newSearch = new LocalStoreTask(search, app.getVersionName());
            newSearch.setListener(new PagerSearchCallback());
        } else {
            // With allStores still null and a known user location, the first search is a 2 mile
            // radius around the user, whatever the camera shows.
            if (!hasStores && userLocation != null) {
                // Initial search based on user location.
                if (isDebugEnabled()) {
                    debugLayout.setMessage("Search @ user.");
                }
                LocalSearch search = new LocalSearch(userLocation, 2.0f);
                if (!TextUtils.isEmpty(query)) {
                    search.setQuery(query);
                }
                if (selectedCategory != null && !selectedCategory.isAll()) {
                    search.setCategoryId(selectedCategory.getCategory_id());
                }
                newSearch = new LocalStoreTask(search, app.getVersionName());
                // The listener matches the current mode, reusing the task's listener when it
                // already fits.
                newSearch.setListener(callbackFor(currentSearch, listMode));
            } else {
                LatLng previousCenter;
                float previousResultRadius;
                float previousRequestRadius;

                if (hasStores) {
                    // We have some stores to examine. Are any of them outside the zoom range?
                    if (currentSearch != null) {
                        // The previous search's center and both of its radii are the baseline for
                        // the checks below.
                        previousCenter = GeoUtils.searchToLatLng(currentSearch);
                        previousResultRadius = currentSearch.getResultRadius();
                        previousRequestRadius = currentSearch.getRadius();

                    } else {
                        // Without a previous task, the center of the stores' bounds is used as the
                        // previous center and their width in miles as both radii.
                        Log.w(TAG, "No previous search state.");
                        StoreBoundsBuilder builder = new StoreBoundsBuilder();
                        builder.includeAll(allStores);
                        previousCenter = builder.center();
                        previousResultRadius = builder.widthMiles();
                        previousRequestRadius = previousResultRadius;
                    }

                    // How far is the center of the visible area from the center of the last search?
                    float[] results = new float[1];
                    Location.distanceBetween(position.target.latitude, position.target.longitude,
                            previousCenter.latitude, previousCenter.longitude, results);
                    // Converted to miles so it can be compared with the radii, which are in miles.
                    results[0] = GeoUtils.metersToMiles(results[0]);
                    if (isDebugEnabled() && currentSearch != null) {
                        // Debug only: circles for the previous request radius and result radius
                        // are drawn on the map each time this runs.
                        googleMap.addCircle(GeoUtils.createCircle(previousCenter, GeoUtils.milesToMeters(currentSearch.getRadius())));
                        googleMap.addCircle(GeoUtils.createCircleAt(currentSearch.getLatitude(), currentSearch.getLongitude(),
                                GeoUtils.milesToMeters(currentSearch.getResultRadius())));
                        debugLayout.setValues(
                                results[0],
                                miles,
                                previousResultRadius,
                                previousRequestRadius,
                                currentSearch.hasNextPage(),
                                GeoUtils.isFresh(currentSearch, debugSettings)
                        );
                    }
                    // This is rounded after the debug values are set, so the debug panel shows the
                    // raw value. The checks below, the MAX_RADIUS_MILES test and the search radius
                    // all use the rounded one, so 15.4 becomes 15 and is not rejected as too far out.
                    miles = Math.round(miles);

                    // A new search is skipped only while both hold: the camera center is within
                    // 65% of the previous result radius, and the rounded half-width is under
                    // 105% of it. With a 4 mile result radius, a center 2 miles away and a 4 mile
                    // view return null. A center 3 miles away (over 2.6) or a 5 mile view (over
                    // 4.2) goes on.
                    boolean closeEnough = results[0] < (0.65f * previousResultRadius);
                    boolean notTooMuch = miles < (previousResultRadius * 1.05f);
                    boolean fresh = currentSearch != null && GeoUtils.isFresh(currentSearch, debugSettings);
                    // Paging is allowed only while the last task has a next page and is still
                    // fresh by the debug settings.
                    boolean canPage = currentSearch != null && currentSearch.hasNextPage() && fresh;
                    if (closeEnough && notTooMuch) {
                        // Too close for a new search, and the user does not appear to be paging
                        // out. A map marker may have exited the zoom window.
                        // Do nothing.
                        if (isDebugEnabled()) {
                            debugLayout.setMessage("Close.");
                        }
                        return null;
                    }
                    // Example: with a 4 mile result radius, a center 1 mile away, a 6 mile view,
                    // and a fresh task with a next page, this copies the current search to fetch
                    // more.
                    if (closeEnough && canPage) {
                        // Too close for a new search and the user is paging out.
                        if (isDebugEnabled()) {
                            debugLayout.setMessage("Close, out, more, fresh.");
                        }
                        LocalSearch search = LocalSearch.fromSearch(currentSearch);
                        newSearch = new LocalStoreTask(search, app.getVersionName());
                        newSearch.setListener(callbackFor(currentSearch, listMode));
                        return newSearch;
                    }
                }

                // Beyond MAX_RADIUS_MILES half-width miles no search is made; updateZoomWarning
                // shows the matching snackbar.
                if (miles > MAX_RADIUS_MILES) {
                    if (isDebugEnabled()) {
                        debugLayout.setMessage("Zoom in.");
                    }
                    return null;
                }

                // We will search at the current map center and radius to populate
                // new results.
                if (isDebugEnabled()) {
                    debugLayout.setMessage(formatDebugMessage("Fetch @ camera, r=%d, q=\"%s\".", miles, query));
                }
                // The radius is the half-width clamped to 1..MAX_RADIUS_MILES miles.
                LocalSearch search = clampedSearch(position.target, miles);
                if(!TextUtils.isEmpty(query)) {
                    search.setQuery(query);
                }
                if (selectedCategory != null && !selectedCategory.isAll()) {
                    search.setCategoryId(selectedCategory.getCategory_id());
                }
                newSearch = new LocalStoreTask(search, app.getVersionName());
                newSearch.setListener(callbackFor(currentSearch, listMode));
            }
        }

        // Reached for the paging and user-location cases and for the camera search; all the other
        // paths return earlier.
        return newSearch;
    }

// -------------------------- INNER CLASSES --------------------------


    private class AdVisibilityListener implements net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener {
        @Override
        public void onVisibilityChanged(boolean isOpen) {
            // Open keyboard pauses and hides the ad; closing resumes it. The same flag makes the
            // menu ignore taps while typing.
            Log.e("onVisibilityChanged", isOpen ? "OPEN" : "NOT OPEN");
            if (isOpen) {
                adView.pause();
            } else {
                adView.resume();
            }
            adView.setVisibility(AdVisibility.toVisibility(isOpen));
            adVisible = isOpen;
        }
    }

    private class BottomSheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        /**
         * The first slide clears the sheet's Y translation once, at its first movement.
         */
        private boolean firstSlide = true;
        /**
         * hideAfterDrag and expandedByUser record whether a hide came after a user drag or after
         * an expand, the only cases that restore the map.
         */
        private boolean hideAfterDrag = false;
        private boolean expandedByUser = false;
        private long lastInteractionNanos = 0;

        /**
         * True while the bottom sheet has been dragged or has settled within the last 100 ms.
         */
        public boolean isMoving() {
            // 100_000_000 nanoseconds is 100 ms; onSlide and onStateChanged both refresh the
            // timestamp.
            return System.nanoTime() - lastInteractionNanos < 100_000_000;
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            lastInteractionNanos = System.nanoTime();
            if (firstSlide) {
                firstSlide = false;
                bottomSheet.setTranslationY(0);
            }
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            lastInteractionNanos = System.nanoTime();
            // A drag starts: the next hide counts as user-driven.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                hideAfterDrag = true;
                expandedByUser = false;
            }
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                hideAfterDrag = false;
                expandedByUser = true;
                skipSheetRestore = false;
                // An expanded sheet cannot be hidden by dragging; deselectStore and enterMapMode
                // make it hideable again before hiding it.
                LocalStoreMapFragment.this.bottomSheet.setHideable(false);
            }
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Example: a user drag to hidden with a store selected clears the selection; with
                // none it returns to map mode. A hide from code with skipSheetRestore set only
                // resets the flags.
                if (hideAfterDrag || expandedByUser) {
                    if (!skipSheetRestore) {
                        if (selectedStore != null) {
                            clearSelection(true);
                        } else {
                            enterMapMode(allStores);
                        }
                    }
                }
                hideAfterDrag = false;
                expandedByUser = false;
                skipSheetRestore = false;
                // Every hide, user-driven or not, schedules a search refresh.
                searchRefreshTimer.schedule();
            }
        }
    }

    private class CameraAnimationCallback implements GoogleMap.CancelableCallback {
        @Override
        public void onCancel() {
            // The refresh runs after camera animations end, whether they finish or are cancelled.
            searchRefreshTimer.schedule();
        }

        @Override
        public void onFinish() {
            searchRefreshTimer.schedule();
        }
    }

    private class ListSearchCallback implements LocalStoreTask.Listener {
        @Override
        public void onStart(LocalStoreTask search) {
            // Stops the timer while the task runs; onSuccess or onCancel schedules it again.
            searchRefreshTimer.cancel();
            appBar.setAlpha(0);
            searchView.showProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__empty_menu);
            userLocationButton.show();
        }

        @Override
        public void onSuccess(LocalStoreTask search) {
            dismissNetworkError();
            // If the mode changed to list while the task ran, the result is passed to a new pager
            // callback, which also becomes the task's listener.
            synchronized (LocalStoreMapFragment.this) {
                if (listMode) {
                    PagerSearchCallback listeners = new PagerSearchCallback();
                    currentSearch.setListener(listeners);
                    listeners.onSuccess(search);
                    return;
                }
            }
            if (allStores == null) {
                allStores = new ArrayList<>();
            }
            if (categoryChanged) {
                allStores.clear();
                clearClusters();
                categoryChanged = false;
            }
            List<LocalStore> stores = search.getStores();
            // A first page replaces the stores and markers; later pages are appended to them.
            if (!search.hasPrev()) {
                // A new search of the map area.
                clearSelection(true);
                clearClusters();
                allStores.clear();
            }
            allStores.addAll(stores);
            addStoresToMap(stores);
            // Example: the first result with 12 stores zooms to fit them; with none, the searched
            // circle is shown instead.
            if (firstResultPending) {
                firstResultPending = false;
                if (!stores.isEmpty()) {
                    zoomToStores(stores);
                } else {
                    zoomToSearchResults(search);
                }
            }
            searchView.hideProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__list_category_menu);
            searchRefreshTimer.schedule();
        }

        @Override
        public void onCancel(LocalStoreTask search) {
            // The first error, if any, is shown in the network snackbar; all are logged.
            List<String> errors = search.getErrors();
            for (String err : errors) {
                Log.e(TAG, err);
            }
            if (errors.size() > 0) {
                showNetworkError(errors.get(0));
            }
            // On failure the app bar becomes opaque and the location button is hidden.
            appBar.setAlpha(1);
            searchView.hideProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__list_category_menu);
            userLocationButton.hide();
            searchRefreshTimer.schedule();
        }
    }

    private class PagerSearchCallback implements LocalStoreTask.Listener {
        @Override
        public void onStart(LocalStoreTask newSearch) {
            Log.e(TAG, "will fetch pager list");
            searchRefreshTimer.cancel();
            // Markers are cleared because list mode shows no clusters.
            clearClusters();
            searchView.showProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__empty_menu);

        }

        @Override
        public void onSuccess(LocalStoreTask search) {
            Log.e(TAG, "Finished loading pager list");
            dismissNetworkError();
            // If the mode changed to map while the task ran, the result is handed to a new
            // ListSearchCallback, which also becomes the task's listener.
            synchronized (LocalStoreMapFragment.this) {
                if (!listMode) {
                    LocalStoreTask.Listener listener = new ListSearchCallback();
                    currentSearch.setListener(listener);
                    listener.onSuccess(search);
                    return;
                }
            }
            StoreListAdapter adapter;
            if (allStores == null) {
                Log.w(TAG, "We expected to have a stores object but found none.");
                allStores = new ArrayList<>();
            }
            if (categoryChanged) {
                allStores.clear();
                clearClusters();
                categoryChanged = false;
            }
            // Each page is added to allStores here and, separately, to the adapter's own list
            // below.
            allStores.addAll(search.getStores());
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            // An existing list adapter gets the new page and its footer state; otherwise a new
            // adapter starts from a copy of allStores.
            if (recyclerAdapter != null && recyclerAdapter instanceof StoreListAdapter) {
                adapter = (StoreListAdapter) recyclerAdapter;
                adapter.addStores(search.getStores());
                adapter.setShowFooter(search.hasNext());
                adapter.finishLoading();
            } else {
                adapter = new StoreListAdapter(new ArrayList<>(allStores), app, app.getImageLoader());
                adapter.setShowFooter(search.hasNext());
                adapter.setLoadMoreListener(LocalStoreMapFragment.this);
                recyclerView.setAdapter(adapter);
            }
            searchView.hideProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__map_category_menu);

        }

        @Override
        public void onCancel(LocalStoreTask search) {
            Log.e(TAG, "Cancelled");
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            // A failed page turns off load-more and the footer so the list does not keep asking.
            if (recyclerAdapter instanceof StoreListAdapter) {
                StoreListAdapter adapter = (StoreListAdapter) recyclerAdapter;
                adapter.setLoadMoreListener(null);
                adapter.setShowFooter(false);
            }
            List<String> errors = search.getErrors();
            for (String err : errors) {
                Log.e(TAG, err);
            }
            searchView.hideProgress();
            searchView.inflateOverflowMenu(R.menu.cs__local__map_category_menu);
        }
    }

    private class SearchRefreshTimer implements Runnable {
        private Handler handler;

        private boolean refreshScheduled;
        private boolean cameraMovedPending;
        private int refreshCount;


        public SearchRefreshTimer() {
            this.handler = new Handler();
            this.refreshScheduled = false;
            this.cameraMovedPending = false;
            // -1 until start; start sets it to 0 only the first time, so the tick count runs on
            // across stop and start.
            this.refreshCount = -1;
        }

        public synchronized void cancel() {
            // Removes the pending tick only if one is scheduled, so schedule can post again.
            if (refreshScheduled) {
                handler.removeCallbacks(this);
                refreshScheduled = false;
            }
        }

        public synchronized void schedule() {
            // Repeated calls before the tick fires post only one callback.
            if (!refreshScheduled) {
                handler.postDelayed(this, 1000);
                refreshScheduled = true;
            }
        }

        public synchronized void markCameraMoved() {
            cameraMovedPending = true;
        }

        public synchronized void start() {
            // If a tick is already scheduled, as with a retained timer, start does nothing.
            if (refreshScheduled) {
                // If currently running and the activity is being re-created.
                return;
            }
            refreshScheduled = true;
            refreshCount = refreshCount < 0 ? 0 : refreshCount;
            handler.postDelayed(this, 1000);
        }

        public synchronized void stop() {
            // Unlike cancel, removes callbacks whether or not a tick is scheduled.
            handler.removeCallbacks(this);
            refreshScheduled = false;
        }

        @Override
        public synchronized void run() {
            // Every method runs on the Handler's thread; synchronized keeps the flags consistent
            // if called from elsewhere.
            refreshCount++;

            if (isDebugEnabled()) {
                if (cameraMovedPending) {
                    debugLayout.fadeTimeHighlight();
                }
                debugLayout.setTimeValue(refreshCount);
            }

            // buildSearch runs even when the camera moved, so its side effects, such as the
            // network snackbar and debug values, still update; only the execution is skipped.
            LocalStoreTask search = buildSearch();
            if (!cameraMovedPending && search != null) {
                search.loadNoStoresMessage(getContext());
                search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                // currentSearch changes only when a task actually starts.
                currentSearch = search;
            }
            cameraMovedPending = false;
            refreshScheduled = true;
            // Every tick reposts itself, so once scheduled the timer ticks each second until
            // cancel or stop.
            handler.postDelayed(this, 1000);
        }
    }

    private class UserLocationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pans with the activity's latest location, not the cached field.
            Location location = ((MainActivity) getActivity()).getLastLocation();
            if (googleMap == null) {
                Log.w(TAG, "Can't find the map to pan.");
                return;
            }
            if (location == null) {
                Log.w(TAG, "Can't find the user's location for pan.");
                return;
            }
            LatLng latLng = GeoUtils.locationToLatLng(location);
            // Zoom 16, the same close view onMapReady uses for the first camera move.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            googleMap.animateCamera(update);
        }
    }

    /**
     * Clamps to [1, MAX_RADIUS_MILES]: 0.3 becomes 1, 22 becomes 15, 7 stays 7.
     */
    private LocalSearch clampedSearch(LatLng target, float miles) {
        float newRadius = Math.min(MAX_RADIUS_MILES, Math.max(1.0f, miles));
        return new LocalSearch(target, newRadius);
    }

    private void addStoresToMap(List<LocalStore> baseStores) {
        // The cluster manager is created on demand in case markers are added before onMapReady set
        // it up.
        if (clusterManager == null) {
            setupClusterManager(googleMap);
        }
        clusterManager.addItems(baseStores);
        clusterManager.cluster();
    }

    private synchronized void enterMapMode(List<LocalStore> stores) {
        // Needs the map and a still sheet; otherwise the mode is left unchanged.
        if (googleMap == null) {
            Log.e(TAG, "Attempt to enter map mode with null map.");
            return;
        }
        if (bottomSheetCallback.isMoving()) {
            Log.w(TAG, "Attempt to enter map mode while dragging or sliding the bottom sheet.");
            return;
        }
        listMode = false;
        // Clearing the list stops onSaveInstanceState from saving it and onResume from reusing it.
        pendingListStores = null;
        appBar.setAlpha(0);
        searchView.inflateOverflowMenu(R.menu.cs__local__list_category_menu);
        userLocationButton.show();
        updateZoomWarning();
        bottomSheet.setHideable(true);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        // The adapter is removed so the hidden sheet holds no stale list.
        recyclerView.setAdapter(null);
        recyclerView.setVerticalScrollBarEnabled(false);
        // Markers are re-added because enterListMode cleared the clusters.
        addStoresToMap(stores);
    }

    private synchronized void enterListMode(ArrayList<LocalStore> stores, Parcelable scrollState, boolean setListeners) {
        // The store list given here becomes pendingListStores, so saving and resuming reuse it.
        listMode = true;
        pendingListStores = stores;
        appBar.setAlpha(1);
        searchView.inflateOverflowMenu(R.menu.cs__local__map_category_menu);
        userLocationButton.hide();
        dismissZoomError();
        // The sheet is not hidden and the location button not shown, since the list is about to
        // take over the sheet.
        clearSelection(false);

        StoreListAdapter adapter = new StoreListAdapter(stores, app, app.getImageLoader());
        adapter.setTouchListener(this);
        adapter.setLoadMoreListener(setListeners ? this : null);
        // The footer shows only when load-more is enabled and the task has more results; cluster
        // lists from showStoresNear get neither.
        adapter.setShowFooter(setListeners && currentSearch != null && currentSearch.hasNext());
        networkReceiver.setListener(adapter);

        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(true);
        // Saved scroll state is applied once and then dropped so later lists start at the top.
        recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
        listScrollState = null;

        int toolbarHeight = appBar.getHeight();
        int mapHeight = mapView.getMeasuredHeight();
        // Example: a 1600 px map and a 160 px app bar give a 1440 px list; peek height equals it,
        // and with skipCollapsed the sheet is either fully open or hidden.
        int listHeight = mapHeight - toolbarHeight;
        setListHeight(listHeight);
        bottomSheet.setPeekHeight(listHeight);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Markers are removed in list mode; enterMapMode adds them back.
        clearClusters();
    }


    /**
     * @param stores - The stores to show in a list.
     * @param center - The current center of the list. Probably the center
     *               of a map cluster.
     */
    private void showStoresNear(Collection<LocalStore> stores, LatLng center) {
        // A sorted copy, nearest to the given center first; load-more is off because these stores
        // are not one search's pages.
        ArrayList<LocalStore> storeArrayList = new ArrayList<>(stores);
        Collections.sort(storeArrayList, new LocalStore.LocalStoreDistanceComparator(center));
        enterListMode(storeArrayList, listScrollState, false);
    }


}
