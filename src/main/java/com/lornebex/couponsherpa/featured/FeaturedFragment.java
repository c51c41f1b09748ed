/*
 * Runs the featured screen: a promotions carousel above one horizontal offer row per section, all
 * built from a FeaturedSection that a FeaturedSectionLoader fetches. Loads start from onStart,
 * onHiddenChanged, onLocationChanged and the retry button, and all go through loadFeatured. The
 * fields loading, pendingLoad, lastLoadTime and loadLocation are shared by these paths, and
 * shouldReload and onLocationChanged read them to decide whether a new load is due. Each result
 * reaches showSections, which shows either the error view or the content. Taps on offers and
 * promotions are posted to the handler and open the offer list or, for "more" offers, the store
 * list.
 */
package com.lornebex.couponsherpa.featured;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdRequestFactory;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.FeaturedSection;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.model.Promotion;
import com.lornebex.couponsherpa.model.PromotionParcel;
import com.lornebex.couponsherpa.model.Section;
import com.lornebex.couponsherpa.offer.OfferListActivity;
import com.lornebex.couponsherpa.view.ErrorLayout;
import com.lornebex.couponsherpa.view.ProgressLayout;

import app.network.FeaturedSectionLoader;

import java.util.Set;

public class FeaturedFragment
        extends Fragment
        implements OfferItem.OnOfferClickListener, PromotionItem.OnPromotionClickListener {

    /**
     * Holds the inputs for one load; loadFeatured builds a new instance each time from the current
     * favorites, lastLocation and version name, so a load never sees inputs changed after it
     * began.
     */
    private class FeaturedLoaderCallbacks implements LoaderManager.LoaderCallbacks<FeaturedSection> {
        private Set<String> categories;
        private Location location;
        private String sectionKey;

        public FeaturedLoaderCallbacks(Set<String> categories, Location location, String sectionKey) {
            this.categories = categories;
            this.location = location;
            this.sectionKey = sectionKey;
        }

        @Override
        public Loader<FeaturedSection> onCreateLoader(int id, Bundle args) {
            // Sets the load state before the loader exists: loading stays true until
            // onLoadFinished and blocks shouldReload and location reloads meanwhile, pendingLoad
            // is cleared because this load serves it, and loadLocation keeps a copy so later
            // movement is measured from where this load was asked for.
            showLoading();
            loading = true;
            // The staleness window in shouldReload is counted from the start of a load, not from
            // when its result arrives.
            lastLoadTime = System.currentTimeMillis();
            pendingLoad = false;
            loadLocation = (location != null) ? new Location(location) : null;
            return new FeaturedSectionLoader(getActivity(), categories, location, sectionKey);
        }

        @Override
        public void onLoadFinished(Loader<FeaturedSection> loader, FeaturedSection data) {
            // Cleared before showing the result so a reload can be asked for from then on,
            // including from the retry button of an error shown here.
            loading = false;
            showSections(data);
        }

        @Override
        public void onLoaderReset(Loader<FeaturedSection> loader) {
        }
    }

    /**
     * If the device is still offline, it shows the offline error again and does not load;
     * otherwise it clears all load state and starts a fresh load at once, without consulting
     * shouldReload.
     */
    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!app.isNetworkConnected()) {
                showError(getString(R.string.error_no_network_message),
                        getString(R.string.try_again),
                        new RetryClickListener());
                return;
            }

            resetLoadState();
            loadFeatured();
        }
    }

    /**
     * loadFeatured uses this fixed id both to find the previous loader and to create the next one.
     */
    static final private int FEATURED_LOADER_ID = 65191;

    /**
     * The arguments Bundle is empty; the fragment reads nothing from it.
     */
    static public FeaturedFragment newInstance() {
        FeaturedFragment fragment = new FeaturedFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private LinearLayout root;
    private CouponSherpaApp app;
    private ImageLoader imageLoader;
    private ProgressLayout progressLayout;
    private ErrorLayout errorLayout;
    private PromotionsLayout promotionsLayout;
    private NestedScrollView scrollView;
    private LinearLayout sectionContainer;
    private AdView adView;
    /**
     * Starts as the app's last known location from onAttach and is replaced by each
     * onLocationChanged; null sends onStart down the delayed-load path.
     */
    private Location lastLocation;

    private Handler handler;
    /**
     * Null means no load has yet used a location, or the state was reset; onLocationChanged treats
     * null as a first load.
     */
    private Location loadLocation;
    /**
     * Tags the rows added by showSections; the next result removes only the views carrying this
     * exact object and leaves any other children of the container in place.
     */
    private final Object sectionTag = new Object();
    private boolean pendingLoad = false;
    private boolean loading = false;
    private long lastLoadTime = 0;
    /**
     * A single instance, so that handler.removeCallbacks can cancel the delayed load posted in
     * onStart.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadFeatured();
        }
    };

    /**
     * Switches from progress or error to content and binds the carousel; startAutoScroll replaces
     * any timer already running, so a repeated result still leaves one timer.
     */
    private void showContent(FeaturedSection data) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        promotionsLayout.setVisibility(View.VISIBLE);
        promotionsLayout.bind(data, this);
        promotionsLayout.startAutoScroll();
    }

    /**
     * Hides progress, carousel and scroll view so only the error view is left, with its button
     * wired to the given listener.
     */
    private void showError(String message, String buttonText, View.OnClickListener listener) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorLayout.setError(message);
        errorLayout.setGreenButtonText(buttonText);
        errorLayout.setGreenButtonOnClickListener(listener);
        promotionsLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Builds the category the store list will show from a "more" offer: the name from the offer's
     * name, id and icon from its "more" fields, and 0 as the last argument.
     */
    private Category buildCategory(Offer offer) {
        String categoryName = offer.getName();
        String categoryId = offer.getMoreCategoryId();
        String categoryIcon = offer.getMoreIcon();
        Category category = new Category(categoryName, categoryId, categoryIcon, 0);
        return category;
    }

    private void showSections(FeaturedSection data) {
        if (data.hasErrors()) {
            String errorText;
            String buttonText;
            View.OnClickListener buttonListener;

            // The offline message takes precedence over any error the loader returned; otherwise
            // the first error is shown, and both cases offer the same retry.
            if (!app.isNetworkConnected()) {
                errorText = getString(R.string.error_no_network_message);
                buttonText = getString(R.string.try_again);
                buttonListener = new RetryClickListener();
            } else {
                errorText = data.getError(0);
                buttonText = getString(R.string.try_again);
                buttonListener = new RetryClickListener();
            }

            showError(errorText, buttonText, buttonListener);
            return;
        }

        showContent(data);

        // Walks backwards so removing index i does not shift the children still to visit; with
        // children A, B(tagged), C(tagged), i=2 removes C, i=1 removes B and i=0 keeps A.
        for (int i = sectionContainer.getChildCount() - 1; i >= 0; --i) {
            View child = sectionContainer.getChildAt(i);

            if (child.getTag() == sectionTag) {
                sectionContainer.removeViewAt(i);
            }
        }

        Section[] sections = data.getSections();

        // Adds one row per section, in the order returned, after the children that are left; an
        // empty array leaves only the carousel.
        for (Section section : sections) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated without a parent, so the layout parameters from the XML root are not
            // applied and addView gives default ones.
            OffersLayout layout = (OffersLayout)inflater.inflate(R.layout.cs__featured__offers_layout, null);
            layout.bind(section, imageLoader, this);
            layout.setTag(sectionTag);
            sectionContainer.addView(layout);
        }
    }

    private void onPromotionClicked(Promotion promotion) {
        Log.d("Featured", String.format("Clicked promotion: %s", promotion.getText()));
        Intent intent = new Intent(getActivity(), OfferListActivity.class);
        // OfferListActivity receives the promotion as a parcel under the "promotion" key.
        intent.putExtra("promotion", new PromotionParcel(promotion));
        startActivity(intent);
    }

    private void onOfferClicked(Offer offer) {
        // A "more" offer stores a category built from it in the app under the offer's type and
        // asks the host MainActivity to open the store list for that type; other offers open the
        // offer list with the offer under "offer".
        if (offer.isMoreOffer()) {
            Category category = buildCategory(offer);
            String type = offer.getMoreType();
            app.setCategory(type, category);
            MainActivity activity = (MainActivity)getActivity();
            activity.openStoreList(type);
            return;
        }

        Intent intent = new Intent(getActivity(), OfferListActivity.class);
        intent.putExtra("offer", new OfferParcel(offer));
        startActivity(intent);
    }

    private void loadFeatured() {
        // initLoader would reuse a loader that already has this id and ignore the new inputs, so
        // any existing one is destroyed first; forceLoad then starts the fetch at once.
        LoaderManager loaderManager = getLoaderManager();

        if (getLoaderManager().getLoader(FEATURED_LOADER_ID) != null) {
            loaderManager.destroyLoader(FEATURED_LOADER_ID);
        }

        loaderManager.initLoader(FEATURED_LOADER_ID, null, new FeaturedLoaderCallbacks(app.getFavoritesCopy(), lastLocation, app.getVersionName())).forceLoad();
    }

    private void showLoading() {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        promotionsLayout.setVisibility(View.GONE);
    }

    /**
     * With lastLoadTime at 0 the next check finds the data stale, and with loadLocation null the
     * next location update counts as a first load.
     */
    private void resetLoadState() {
        pendingLoad = false;
        loading = false;
        lastLoadTime = 0;
        loadLocation = null;
        // The delayed start posted in onStart is dropped, so the retry's load is the only one.
        handler.removeCallbacks(loadRunnable);
    }

    /**
     * The checks go in order: a load in flight always wins with false, a pending location reload
     * gives true, and otherwise the data is stale after 30 s; loaded 20000 ms ago gives false,
     * 31000 ms ago gives true, and never loaded (time 0) gives true.
     */
    private boolean shouldReload() {
        if (loading) {
            return false;
        }

        if (pendingLoad) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        return (currentTime - lastLoadTime) > (30 * 1000); // half a minute
    }

    @Override
    public void onOfferClick(final Offer offer) {
        // Posting runs the navigation after the current click has been dispatched, not inside it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onOfferClicked(offer);
            }
        });
    }

    @Override
    public void onPromotionClick(final Promotion promotion) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPromotionClicked(promotion);
            }
        });
    }

    public void trackScreen() {
        // Records a screen view named "Featured"; onStart calls this on every start.
        app.sendScreenView("Featured", null, null, null, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These app-wide objects and the handler are set here, before onCreateView, onStart or any
        // location update can use them.
        app = (CouponSherpaApp)context.getApplicationContext();
        imageLoader = app.getImageLoader();
        lastLocation = app.getLastLocation();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the child views, makes the toolbar the action bar of the host, which must be a
        // MainActivity, and hooks it to the drawer.
        root = (LinearLayout)inflater.inflate(R.layout.cs__featured__main_layout, container, false);

        progressLayout = (ProgressLayout)root.findViewById(R.id.progress_layout);
        progressLayout.setMessage(getString(R.string.cs__featured__loading));

        errorLayout = (ErrorLayout)root.findViewById(R.id.error_layout);
        promotionsLayout = (PromotionsLayout)root.findViewById(R.id.promotions_layout);
        scrollView = (NestedScrollView)root.findViewById(R.id.featured_scroll_view);
        sectionContainer = (LinearLayout)root.findViewById(R.id.featured_section_container);
        adView = (AdView)root.findViewById(R.id.adView);

        Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.coupon_sherpa);

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setSupportActionBar(toolbar);

        MainActivity activity = (MainActivity)getActivity();
        DrawerLayout drawer = activity.getDrawerLayout();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar,
                R.string.cs__main__nav__open,
                R.string.cs__main__nav__close);

        // The toggle listens to the drawer so its icon follows it; syncState matches the icon to
        // the drawer's current state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        return root;
    }

    @Override
    public void onDestroy() {
        // adView comes from onCreateView, so it must have run before this.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment again reloads only when shouldReload allows it, for instance after
        // a location change recorded while hidden.
        if (!hidden && shouldReload()) {
            loadFeatured();
        }
    }

    public void onLocationChanged(Location location) {
        lastLocation = new Location(location);
        // A first load reloads at once; otherwise the device must have moved more than 1600, as
        // AdVisibility.distanceBetween measures it, from loadLocation.
        boolean firstLoad = this.loadLocation == null;
        boolean meaningfulMovement = !firstLoad && AdVisibility.distanceBetween(loadLocation, location) > 1600;
        boolean shouldReload = firstLoad || meaningfulMovement;

        if (!isVisible()) {
            // While hidden, the decision is only recorded, for onHiddenChanged or onStart to act
            // on through shouldReload.
            pendingLoad = shouldReload;
            return;
        }

        // During a load the update only refreshes lastLocation, and the next load uses it.
        if (loading) {
            return;
        }

        if (shouldReload) {
            // The delayed start from onStart is cancelled so this load is the only one.
            handler.removeCallbacks(loadRunnable);
            loadFeatured();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the ad view; onResume resumes it.
        adView.pause();
        // The carousel timer is restarted by onResume, or by showContent after a load.
        promotionsLayout.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();

        if (activity == null) {
            Log.w("Featured", "Detached!");
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();

        // The title is set only while the fragment is visible, since other screens share the same
        // activity's action bar.
        if (actionBar != null && isVisible()) {
            actionBar.setTitle(R.string.coupon_sherpa);
        }

        adView.resume();

        // Offline on resume replaces whatever is shown with the offline error and its retry
        // button.
        if (!app.isNetworkConnected()) {
            showError(getString(R.string.error_no_network_message),
                    getString(R.string.try_again),
                    new RetryClickListener());
        } else if (scrollView.getVisibility() == View.VISIBLE && !isHidden()) {
            // Back on the loaded screen: the carousel turns again.
            promotionsLayout.startAutoScroll();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new ad request is made on every start.
        adView.loadAd(AdRequestFactory.buildAdRequest());

        // With or without a known location, reload only if the data is stale (none yet, or
        // loaded more than 30 s ago). Without one the load is delayed 3000 ms when location is
        // enabled, to give a fix time to arrive, with the spinner shown meanwhile.
        // onLocationChanged cancels this delayed load if it loads first.
        if (lastLocation != null) {
            if (shouldReload()) {
                loadFeatured();
            }
        } else if (shouldReload()) {
            MainActivity activity = (MainActivity)getActivity();
            // When location is disabled the delay is 0, so the load is only posted to run on the
            // next turn of the handler.
            long delay = activity.isLocationEnabled() ? 3 * 1000 : 0;

            if (delay > 0) {
                showLoading();
            }

            handler.postDelayed(loadRunnable, delay);
        }

        // Tracks the screen on every start, whether or not a load was started.
        trackScreen();
    }

    @Override
    public void onStop() {
        // The delayed start posted in onStart is dropped; onStart posts it again when due.
        handler.removeCallbacks(loadRunnable);
        super.onStop();
    }
}
