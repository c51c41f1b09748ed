/*
 * Hosts the app's five action-bar tabs (featured, in-store, nearby, online, feedback), whose
 * listeners add, show, hide or remove fragments in one shared container inside the transaction the
 * action bar passes them. onCreate builds every fragment first, then the tabs, and selects the
 * featured tab last, so the listeners find their fragments ready. The nearby tab flips between a
 * store list and, from API 14 up, a map; the switch labels' selected state and localFragmentState
 * record which is shown. A banner ad view loads in onStart, follows pause and resume, and is
 * hidden while the featured tab is up. onResume jumps to a tab the application object has queued.
 */
package com.lornebex.couponsherpa.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.featured.NewTopOffersFragment;
import com.lornebex.couponsherpa.featured.SpotZotWebFragment;
import com.lornebex.couponsherpa.feedback.FeedbackFragment;
import com.lornebex.couponsherpa.local.DistanceSearchType;
import com.lornebex.couponsherpa.local.LocalStoreListFragment;
import com.lornebex.couponsherpa.local.LocalStoreMapFragment;
import com.lornebex.couponsherpa.local.LocationSearchType;
import com.lornebex.couponsherpa.local.SettingsActivity;
import com.lornebex.couponsherpa.store.StoreListFragment;
import com.pontiflex.mobile.webview.sdk.AdConfig;
import com.pontiflex.mobile.webview.sdk.AdManager;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;

public class MainActivity extends SherlockFragmentActivity {


    private NewTopOffersFragment newTopOffersFragment;
    private StoreListFragment mobileStoresFragment;
    private StoreListFragment onlineStoresFragment;
    private LocalStoreListFragment localStoreListFragment;
    private LocalStoreMapFragment localStoreMapFragment;
    private FeedbackFragment feedbackFragment;
    public boolean doAskThisSession;
    private AdView adView;
    CouponSherpaApp app;

    ActionBar bar;
    private Tab featuredTab;
    private Tab mobileTab;
    private Tab localTab;
    private Tab onlineTab;
    private Tab feedbackTab;
    /**
     * Which nearby view was last shown; starts at Null and is set by showLocalList and
     * showLocalMap. The switch click handler reads this field, while the tab listeners read the
     * labels through getLocalSwitchState instead.
     */
    private LocalFragmentState localFragmentState = LocalFragmentState.Null;

    private SpotZotWebFragment spotZotWebFragment;
    /**
     * Below API 14 the featured tab uses the web fragment, from 14 up the top-offers fragment;
     * onCreate builds only the one matching this flag and leaves the other null.
     */
    final boolean useSpotZotWebFragment = Build.VERSION.SDK_INT < 14;

    private TextView map_view;
    private TextView list_view;
    private LinearLayout local_switch;

    /**
     * Keeps the web fragment attached across tab switches by hiding and showing it, so its view is
     * kept rather than rebuilt; the banner ad is hidden while it is shown.
     */
    private class SpotZotWebTabListener implements TabListener {
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            if(spotZotWebFragment.isAdded()) {
                ft.show(spotZotWebFragment);
            } else {
                ft.add(R.id.fragment_container, spotZotWebFragment,
                        getString(R.string.big_brands));
            }
            adView.setVisibility(View.GONE);
        }

        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            ft.hide(spotZotWebFragment);
            adView.setVisibility(View.VISIBLE);

        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Serves the in-store, online and feedback tabs; the fragment is added under a tag equal to
     * the tab's title string, which is what the lookup in onTabSelected searches for.
     */
    private class NormalTabListener implements TabListener {
        private String title;
        private SherlockFragment fragment;

        public NormalTabListener(SherlockFragment f, String tabTitle) {
            fragment = f;
            title = tabTitle;
        }

        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // These fragments are added on select and removed on unselect, so their views are
            // rebuilt on each visit. One restored from saved state under the same title goes.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(title);
            // The identity check stops the listener from removing its own fragment when the
            // manager already holds that very instance under the tag.
            if (restored != null && restored != fragment) {
                ft.remove(restored);
            }
            ft.add(R.id.fragment_container, fragment, title);
        }

        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            ft.remove(fragment);

            // Store lists also get cancelAll once their removal is queued; the feedback fragment
            // gets no such call.
            if (fragment instanceof StoreListFragment) {
                StoreListFragment slf = (StoreListFragment) fragment;
                slf.cancelAll();
            }
        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Used below API 14, where no map fragment exists: nearby shows only the list, and since this
     * listener never makes the switch visible, the list-map switch stays hidden.
     */
    private class SimpleLocalTabListener implements TabListener {
        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            showLocalList(ft);
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            ft.hide(localStoreListFragment);
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Used from API 14 up; it picks list or map from whichever switch label is selected, so the
     * tab reopens on the view last chosen, and shows the switch only while this tab is up.
     */
    private class LocalTabListener implements TabListener {
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // onCreate marks the list label selected, so the first visit to this tab shows the
            // list.
            LocalFragmentState localSwitchState = getLocalSwitchState();

            switch (localSwitchState) {
                case Map:
                    showLocalMap(ft);
                    break;
                case List:
                    showLocalList(ft);
                    break;
                default:
                    String msg = String.format("Unknown switch state: %1$s",
                            localSwitchState.toString());
                    throw new RuntimeException(msg);
            }


            setLocalSwitchVisibility(View.VISIBLE);
        }

        /**
         * Hides whichever fragment the labels name; showLocalList and showLocalMap keep the labels
         * in step with the fragment actually shown, including when the map falls back to the list.
         */
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            LocalFragmentState localSwitchState = getLocalSwitchState();
            switch (localSwitchState) {
                case Map:
                    ft.hide(localStoreMapFragment);
                    break;
                case List:
                    ft.hide(localStoreListFragment);
                    break;
                default:
                    String msg = String.format("Unknown switch state: %1$s",
                            localSwitchState.toString());
                    throw new RuntimeException(msg);
            }
            setLocalSwitchVisibility(View.GONE);
        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    // //////////////////////////////////////////////////////
    // /Events ///////////////////////////////////////////
    // ////////////////////////////////////////////////////
    public class Finish implements Runnable {
        public void run() {
        }
    }

    /**
     * Intent extra keys; doEngagePontiflex is read in onCreate and counts as true when the extra
     * is absent.
     */
    public static final class K {
		public static final String doEngagePontiflex = "dep";
		public static final String tab = "tab";
    }

    /**
     * Null means no nearby view chosen yet; the switch click handler treats it like List and moves
     * to the map.
     */
    public enum LocalFragmentState {
        Null, Map, List
    }

    /**
     * Undefined is the "no pending tab" value the application object holds; onResume selects any
     * other value once and then resets it.
     */
    public enum CouponSherpaTab {
        Undefined, Featured, InStore, Local, Online, Feedback
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

        // The application object supplies the launch count and ad decision, store types, search
        // settings, last location and the pending tab used below.
        app = (CouponSherpaApp) getApplicationContext();
		
		// A plain launch therefore bumps the launch count and may show the launch ad; a caller
		// passing false skips both.
		boolean doEngagePontiflex = getIntent().getBooleanExtra(K.doEngagePontiflex, true);
		if(doEngagePontiflex) {
			app.incrementLaunchCount();
			if(app.doDisplayLaunchAd()) {
				// Initialize Pontiflex Ad Manager
				AdManager adMgr = (AdManager) AdManagerFactory.createInstance(getApplication());
				// Setup Ad Request
				AdConfig adCfg = (AdConfig) adMgr.getAdConfig();

				// Allow multiple offers if the user is registered.
				if (adMgr.hasValidRegistrationData()) {
				        adCfg.setWithSingleOffer(false);
				}

				// Initiate Ad Request
				adMgr.showAd(adCfg);
			}
		} else {
			MyLog.i("Not engaging Pontiflex");
		}
		
		doAskThisSession = true;

        // The switch starts hidden with the list label selected, so getLocalSwitchState reads List
        // until the user taps it.
        local_switch = (LinearLayout)findViewById(R.id.local_switch);
        map_view = (TextView)local_switch.findViewById(R.id.map_view);
        map_view.setSelected(false);

        list_view = (TextView)local_switch.findViewById(R.id.list_view);
        list_view.setSelected(true);

        // Taps land on the whole switch, not on either label; each tap flips between list and map.
        local_switch.setOnClickListener(new LocalSwitchOnClickListener());
        setLocalSwitchVisibility(View.GONE);

        adView = (AdView)findViewById(R.id.adView);

        // Exactly one featured fragment is built, matching the listener chosen below from the same
        // flag.
        if(useSpotZotWebFragment) {
            spotZotWebFragment = SpotZotWebFragment.newInstance();
        } else {
            newTopOffersFragment = NewTopOffersFragment.newInstance();
        }

        mobileStoresFragment = StoreListFragment
                .newInstance(app.getMobileType());
        onlineStoresFragment = StoreListFragment
                .newInstance(app.getOnlineType());
        LocationSearchType searchType = app.getLocalLocationSearchType();
        DistanceSearchType distanceSearchType = app
                .getLocalDistanceSearchType();
        MyLog.v(String.format("Creating local fragments by %1$s",
                searchType.toString()));

        // The list fragment is built once, from the last known location or from the saved zip
        // code, depending on the search-type setting.
        if (searchType == LocationSearchType.Location) {
            Location loc = app.getLastBestLocation();
            localStoreListFragment = LocalStoreListFragment.newInstance(loc,
                    distanceSearchType);
        } else {
            String zip = app.getLocalSearchZip();
            localStoreListFragment = LocalStoreListFragment.newInstance(zip,
                    distanceSearchType);
        }

        // Below API 14 the map fragment stays null; showLocalList, showLocalMap and onBackPressed
        // check for null, and the switch that reaches the map is shown only by the API 14
        // listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            localStoreMapFragment = LocalStoreMapFragment.newInstance_2();
        }


        feedbackFragment = FeedbackFragment.newInstance();

        // setup action bar for tabs
        bar = getSupportActionBar();
        // In tab mode the action bar calls the listeners with a transaction it commits itself,
        // which is why the listeners only queue operations on ft and never commit.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);

        featuredTab = bar.newTab();
        featuredTab.setText(R.string.hotdeals);
        if(useSpotZotWebFragment) {
            featuredTab.setTabListener(new SpotZotWebTabListener());
        } else {
            featuredTab.setTabListener(new NewTopOffersTabListener());
        }
        bar.addTab(featuredTab);

        mobileTab = bar.newTab();
        mobileTab.setText(R.string.in_store);
        mobileTab.setTabListener(new NormalTabListener(mobileStoresFragment,
                getString(R.string.in_store)));
        bar.addTab(mobileTab);

        localTab = bar.newTab();
        localTab.setText(R.string.nearby);
        // Uses the same API 14 cut-off as the map fragment, so the map-capable listener only runs
        // when that fragment was created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            localTab.setTabListener(new SimpleLocalTabListener());
        } else {
            localTab.setTabListener(new LocalTabListener());
        }
        bar.addTab(localTab);

        onlineTab = bar.newTab();
        onlineTab.setText(R.string.online);
        onlineTab.setTabListener(new NormalTabListener(onlineStoresFragment,
                getString(R.string.online)));
        bar.addTab(onlineTab);

        feedbackTab = bar.newTab();
        feedbackTab.setText(R.string.feedback);
        feedbackTab.setTabListener(new NormalTabListener(feedbackFragment,
                getString(R.string.feedback)));
        bar.addTab(feedbackTab);

        // The explicit select makes featured the starting tab; onResume may then move to a queued
        // tab.
        featuredTab.select();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending tab is consumed here: selected once, then reset to Undefined so later
        // resumes leave the user's current tab alone.
        CouponSherpaTab tabId = app.getTab();

        if (tabId != CouponSherpaTab.Undefined) {
            MyLog.i(String.format("Setting tab to %1$s", tabId.toString()));
            selectTab(tabId);
            app.setTab(CouponSherpaTab.Undefined);
        }
		adView.resume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	adView.pause();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass teardown, matching the resume and pause
        // calls in onResume and onPause.
        adView.destroy();
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Selecting a tab makes the action bar run the current tab's onTabUnselected and the new tab's
     * onTabSelected; reselecting the current tab hits onTabReselected, which every listener here
     * ignores, and Undefined does nothing.
     */
    public void selectTab(CouponSherpaTab tab) {
        switch (tab) {
            case Undefined:
                break;
            case Featured:
                featuredTab.select();
                break;
            case InStore:
                mobileTab.select();
                break;
            case Local:
                localTab.select();
                break;
            case Online:
                onlineTab.select();
                break;
            case Feedback:
                feedbackTab.select();
                break;
            default:
                throw new IllegalStateException(String.format(
                        "No known tab %s", tab.toString()));
        }
    }

    /**
     * Opens the settings screen for a result; onActivityResult here only hands the result on to
     * the superclass.
     */
    public void presentSearchSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, 24183);
    }

    /**
     * Works inside a tab switch, where ft is the action bar's transaction, and from the switch,
     * where ft is null and it begins and commits its own. It hides the map if attached, shows the
     * list or adds it the first time under the nearby tag, then selects the list label and sets
     * the state to List.
     */
    private void showLocalList(FragmentTransaction ft) {
        boolean local = false;
        if (ft == null) {
            local = true;
            ft = getSupportFragmentManager().beginTransaction();
        }
        if (localStoreMapFragment != null && localStoreMapFragment.isAdded()) {
            ft.hide(localStoreMapFragment);
        }
        if (localStoreListFragment.isAdded()) {
            ft.show(localStoreListFragment);
        } else {
            ft.add(R.id.fragment_container, localStoreListFragment,
                    getString(R.string.nearby));
        }
        list_view.setSelected(true);
        // White marks the active label and grey the inactive one, the same colours the click
        // handler uses.
        list_view.setTextColor(0xFFFFFFFF);
        map_view.setSelected(false);
        map_view.setTextColor(0xFF808080);
        localFragmentState = LocalFragmentState.List;
        if (local) {
            ft.commit();
        }
    }

    /**
     * Same null-ft handling as showLocalList. An attached map is just shown; otherwise Play
     * services is checked first and the map is added only on SUCCESS. On the missing, disabled or
     * update-required codes the list is put back, with an error dialog if the user can recover, or
     * with the switch hidden if not.
     */
    private void showLocalMap(FragmentTransaction ft) {
        boolean local = false;
        if (ft == null) {
            local = true;
            ft = getSupportFragmentManager().beginTransaction();
        }
        // The state is set to Map up front, but any fallback to showLocalList below resets it to
        // List.
        localFragmentState = LocalFragmentState.Map;
        if (localStoreListFragment.isAdded()) {
            ft.hide(localStoreListFragment);
        }
        if (localStoreMapFragment != null && localStoreMapFragment.isAdded()) {
            ft.show(localStoreMapFragment);
        } else {
            // Verify that Google Play services is available
            int resp = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);
            if (resp == ConnectionResult.SUCCESS) {
                ft.add(R.id.fragment_container, localStoreMapFragment,
                        getString(R.string.nearby));
            } else if (resp == ConnectionResult.SERVICE_MISSING
                    || resp == ConnectionResult.SERVICE_DISABLED
                    || resp == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resp)) {
                    MyLog.w("Google Services not available. Attempting to recover.");
                    Dialog errorDialog = GooglePlayServicesUtil
                            .getErrorDialog(resp, this, 1);
                    errorDialog.show();
                    // Passing the same ft keeps hiding the list and showing it again in one
                    // transaction; only the outer call commits, since the inner call gets a
                    // non-null ft.
                    showLocalList(ft);
                } else {
                    MyLog.e("Could not display Google Map");
                    setLocalSwitchVisibility(View.GONE);
                    showLocalList(ft);
                }
            }
        }
        if (local) {
            ft.commit();
        }
    }

    /**
     * Flips on localFragmentState rather than on the labels; the labels are updated first, and the
     * show methods reset them if the map can't be shown.
     */
    public class LocalSwitchOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch(localFragmentState) {
                case Null:
                case List:
                    //change switch to map
                    map_view.setSelected(true);
                    map_view.setTextColor(0xFFFFFFFF);
                    list_view.setSelected(false);
                    list_view.setTextColor(0xFF808080);

                    //show map fragment
                    showLocalMap(null);
                    break;
                case Map:
                    //change switch to list
                    list_view.setSelected(true);
                    list_view.setTextColor(0xFFFFFFFF);
                    map_view.setSelected(false);
                    map_view.setTextColor(0xFF808080);

                    //show list fragment
                    showLocalList(null);
                    break;
                default:
                    String msg = String
                            .format("Invalid Nearby tab state: %1$s",
                                    localFragmentState.toString());
                    throw new IllegalStateException(msg);
            }
        }
    }

    /**
     * Derived from the labels, not from localFragmentState; List wins if both labels are selected,
     * and Null comes back only when neither is.
     */
    public LocalFragmentState getLocalSwitchState() {
        return
            list_view.isSelected() ? LocalFragmentState.List :
                (map_view.isSelected() ? LocalFragmentState.Map :
                    LocalFragmentState.Null);
    }

    /**
     * The null check allows calls before onCreate has found the switch; bringToFront raises it
     * within its parent so sibling views don't draw over it.
     */
    public void setLocalSwitchVisibility(int visibility) {
        if(null != local_switch) {
            local_switch.setVisibility(visibility);
            local_switch.bringToFront();
        }
    }

    /**
     * Public View handler that asks the map fragment to pick a random store.
     */
    public void clickitty(View v) {
        localStoreMapFragment.selectRandomStore();
    }

    /**
     * Back goes through a fixed order: the web fragment's own history first, then a visible map
     * flips back to the list through the switch, and otherwise an exit dialog appears whose OK
     * runs the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        if(null != spotZotWebFragment && spotZotWebFragment.isVisible() &&
                spotZotWebFragment.canGoBack()) {
            spotZotWebFragment.back();
        } else if (null != localStoreMapFragment
                && localStoreMapFragment.isVisible()) {
            // performClick goes through LocalSwitchOnClickListener, so labels, state and fragments
            // change together.
            local_switch.performClick();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.exit_app_dialog_title);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // MainActivity.super reaches the activity's default back handling from
                            // inside the anonymous listener; calling onBackPressed here would open
                            // this dialog again.
                            MainActivity.super.onBackPressed();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Unlike the web listener, this one adds and removes its fragment on each switch, so the view
     * is rebuilt per visit; the banner ad is hidden while it is shown.
     */
    private class NewTopOffersTabListener implements TabListener {

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            ft.add(R.id.fragment_container, newTopOffersFragment,
                    getString(R.string.hotdeals));
            adView.setVisibility(View.GONE);

        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            ft.remove(newTopOffersFragment);
            adView.setVisibility(View.VISIBLE);

        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }
}
