/*
 * Hosts four tabbed screens (hot deals, in-store stores, online stores, feedback), each a fragment
 * swapped into one container by a shared tab listener that also records the selected fragment in
 * currentFragment. On a fresh launch it counts the launch and may show an ad; on recreation it
 * restores the selected tab instead. A store list fragment starts category selection through
 * selectCategory, and onActivityResult hands the picked category back to the current fragment and
 * logs an analytics event.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdConfig;
import com.pontiflex.mobile.webview.sdk.IAdManager;

import java.io.PrintWriter;
import java.util.HashMap;

public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Fragment of the selected tab, set in onCreate and again by onTabSelected; onActivityResult
	 * casts it to StoreListFragment.
	 */
	SherlockFragment currentFragment;

	
	CouponSherpaApp app;
	
	protected Dialog splashDialog;
	
	private FeaturedListFragment featuredListFragment;
	private StoreListFragment mobileStoresFragment;
	private StoreListFragment onlineStoresFragment;
	private FeedbackFragment feedbackFragment;
	
	ActionBar bar;
	
	/**
	 * Tab index 0 to 3 in the order tabs are created below; it stays 0 on a fresh launch, so Hot
	 * Deals is selected.
	 */
	private int selected_tab;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CouponSherpaApp)getApplicationContext();
		
        // restore our state
        if (savedInstanceState != null) {
            // A recreated activity skips the branch below, so it is not counted as a new launch
            // and does not show the ad again.
            selected_tab = savedInstanceState.getInt("selected_tab");
        }
        else {

	        app.incrementLaunchCount();
	
	        // Both branches show the ad; valid registration data only adds turning off
	        // single-offer mode first.
	        if (app.doDisplayLaunchAd()) {
                IAdManager adManager = AdManagerFactory.createInstance(getApplication());
                IAdConfig config = adManager.getAdConfig();
    			if (adManager.hasValidRegistrationData()) {
    				config.setWithSingleOffer(false);
    				adManager.showAd(config);
    			} else {
    				adManager.showAd(config);
    			}
	        }
        }


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.main_layout);
		

		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);

		
		// hot deals
		featuredListFragment = FeaturedListFragment.newInstance();
		// Only the tab whose index matches selected_tab is passed true, e.g. a restored value of 2
		// selects just the online tab.
		createTab( featuredListFragment, "Hot Deals", (selected_tab == 0));
		if (selected_tab == 0) {
			currentFragment = featuredListFragment;
		}

		// mobile shopping
		mobileStoresFragment = StoreListFragment.newInstance(app.getMobileType());
		createTab( mobileStoresFragment, getString(R.string.instore), (selected_tab == 1));
		if (selected_tab == 1) {
			currentFragment = mobileStoresFragment;
		}
		

		// online shopping
		onlineStoresFragment = StoreListFragment.newInstance(app.getOnlineType());
		createTab( onlineStoresFragment, getString(R.string.online), (selected_tab == 2));
		if (selected_tab == 2) {
			currentFragment = onlineStoresFragment;
		}

		// feedback
		feedbackFragment = FeedbackFragment.newInstance();
		createTab( feedbackFragment, "Feedback", (selected_tab == 3));
		if (selected_tab == 3) {
			currentFragment = feedbackFragment;
		}
		
		// Writes the fragment manager's state to standard output.
		getSupportFragmentManager().dump("", null, new PrintWriter(System.out, true), null);

		
		
	}
    
    
    @Override
	public void onStart() {
	    super.onStart();
	    // Starts the analytics activity tracking that onStop ends.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
    
    


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3239 is the request code used by selectCategory
		if (requestCode == 3239) {
			
			// Precondition: the selected tab holds a StoreListFragment, otherwise this cast throws
			// ClassCastException.
			StoreListFragment slf = (StoreListFragment)currentFragment;
			
			if (resultCode == Activity.RESULT_OK) {
				CategoryParcel category_parcel = (CategoryParcel)data.getParcelableExtra("category");
				Category category = category_parcel.getCategory();
				MyLog.i("Received category: " + category.getName());
				// The chosen category is stored per list type, so the in-store and online lists
				// keep separate selections.
				app.setSelectedCategory( slf.getType() , category);
				
				
				// fetch the list for the selected category
				slf.fetchStoreListForCategory(category);
				
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				HashMap<String,String> eventData = new HashMap<String,String>();
				// Sends the event with label "category_id" and the chosen category's id as its
				// value.
				eventData.put("&el", "category_id");
				eventData.put("&ev", category.getCategory_id());
				easyTracker.send(eventData);
			}
			else {
				// Reached when the category screen finishes without RESULT_OK, e.g. the user backs
				// out.
				MyLog.w("Unexpected result code " + resultCode);
			}
		}
		else {
			MyLog.w("Unexpected request code " + requestCode);
		}
	}

	/**
	 * Called before the activity is killed so that state can be saved
	 * and then recreated.
	 */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live tab index rather than the field, so a tab the user switched to is the one
        // restored.
        outState.putInt("selected_tab", bar.getSelectedNavigationIndex());
    }
    

	/**
	 * The listener is bound to this fragment and uses tabName as its fragment tag; atStart selects
	 * the tab as it is added.
	 */
	private void createTab(SherlockFragment fragment, String tabName, boolean atStart) {
		ActionBar.Tab tab = bar.newTab();
		MainTabListener l = new MainTabListener( fragment, tabName);
		tab.setText( tabName );
		// Set the TabListener for when it's clicked
		tab.setTabListener(l);
		
		// Add the tab to the ActionBar
		bar.addTab(tab, atStart);
	}

	
	private class MainTabListener implements ActionBar.TabListener {
		private Fragment mFragment;
		private String title;

		public MainTabListener(Fragment fragment, String title) {
			mFragment = fragment;
			this.title = title;
		}

		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// After recreation the fragment manager can still hold an older fragment under this
			// tag that is not the newly built instance; removing it keeps the container from
			// showing two copies.
			Fragment restored = getSupportFragmentManager().findFragmentByTag(title);
			if (restored != null && restored != mFragment) {
				ft.remove(restored);
			}
			ft.add(R.id.fragment_container, mFragment, title);
			currentFragment = (SherlockFragment)mFragment;
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			// Store list fragments cancel their pending work before they leave the screen.
			if (mFragment instanceof StoreListFragment) {
				((StoreListFragment)mFragment).cancelAll();
			}
			
			ft.remove(mFragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
	}




	/**
	 * Opens the category list with the list type and, when present, the current category; the
	 * answer comes back to onActivityResult under request code 3239.
	 */
	public void selectCategory(String type, Category category) {
		
		Intent intent = new Intent().setClass(this, CategoryListActivity.class);
		// get the list type
		intent.putExtra("type", type);
		
		// if there is a category selected
		// add the category to the intent
		if (category != null) {
			CategoryParcel parcel = new CategoryParcel(category);
			intent.putExtra("category", parcel);
		}
		startActivityForResult(intent, 3239);
	}  
}
