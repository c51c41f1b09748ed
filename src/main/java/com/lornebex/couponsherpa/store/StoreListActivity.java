/*
 * Stores screen: a ViewPager with one StoreListFragment per app type, a navigation drawer and a
 * banner ad. The first page comes from the "type" intent extra. The toolbar title is set through
 * updateTitle, by page changes and by outside callers, from the category of the current page's
 * type. Choosing Home, Grocery or Nearby in the drawer ends the activity with that MainTab's
 * ordinal as the result code; other choices open screens through Navigator or the app. The ad
 * follows the lifecycle and also a visibility event listener registered in onCreate and
 * unregistered in onDestroy.
 */
package com.lornebex.couponsherpa.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdRequestFactory;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.Navigator;
import com.lornebex.couponsherpa.main.MainTab;
import com.lornebex.couponsherpa.model.Category;

public class StoreListActivity extends AppCompatActivity
				implements NavigationView.OnNavigationItemSelectedListener {
    private CouponSherpaApp app;
    
    private AdView adView;
    private Toolbar toolbar;
    private ViewPager pager;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Registration handle from KeyboardVisibilityEvent. It is unregistered in onDestroy so the
     * listener does not outlive the activity.
     */
    private net.yslibrary.android.keyboardvisibilityevent.Unregistrar connectivityMonitor;
    
    /**
     * Page 0 gives the app's mobile type and page 1 its online type. Any other index throws
     * IllegalArgumentException, so this assumes a two-page pager.
     */
    private String typeForPage(int itemPosition) {
	    String type = null;
	    if ( itemPosition == 0 ) {
		    type = app.getMobileType();
	    } else if ( itemPosition == 1 ) {
		    type = app.getOnlineType();
	    } else {
		    throw new IllegalArgumentException(String.format("Invalid pager item %d.", itemPosition));
	    }
	    return type;
    }
    
    private String titleForCategory(Category category) {
        String title;
        // A null category and the all-category both give the app name.
        if ( category == null || category.isAll() ) {
            title = getString(R.string.coupon_sherpa);
        } else {
            title = category.getName();
        }
        return title;
    }

    /**
     * An update is dropped unless its type belongs to the current page, so a page that is not
     * showing can't overwrite the title. For example, on page 0 an update for the online type is
     * ignored.
     */
    public void updateTitle(Category category, String type) {
	    int currentPage = pager.getCurrentItem();
	    String pageFragmentType = typeForPage(currentPage);
	    if ( !pageFragmentType.equals(type) ) { return; }
	
	    String title = titleForCategory(category);
	    toolbar.setTitle(title);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Log.e("Store List Pager","onCreate");
        setContentView(R.layout.cs__store__store_list_activity);
        app = (CouponSherpaApp) getApplicationContext();
	
	    AppBarLayout appBarLayout = findViewById(R.id.appBar);
	
	    toolbar = findViewById(R.id.toolbar);
	    TabLayout tabLayout = findViewById(R.id.tabLayout);
	    pager = findViewById(R.id.viewPager);
        adView = findViewById(R.id.adView);
	    
	    setSupportActionBar(toolbar);
	
	    drawerLayout = findViewById(R.id.drawer);
	    navigationView = findViewById(R.id.navigationView);
	    navigationView.setNavigationItemSelectedListener(this);
	    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					toolbar, R.string.cs__main__nav__open, R.string.cs__main__nav__close);
	    drawerLayout.addDrawerListener(drawerToggle);
	    drawerToggle.syncState();
	    
	    toolbar.setTitle(R.string.coupon_sherpa);
	    
	    StorePagerAdapter adapter = new StorePagerAdapter(this, getSupportFragmentManager());
	    pager.setAdapter(adapter);
	    // The listener is added before the initial setCurrentItem, so a jump to page 1 runs
	    // onPageSelected and sets that page's title.
	    pager.addOnPageChangeListener(new PageChangeListener());
	    pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
    
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // Only an exact match with the online type opens page 1. A missing or other extra opens
        // page 0, and false jumps without animation.
        int pageIndex = type != null && type.equals(app.getOnlineType()) ? 1 : 0;
        pager.setCurrentItem(pageIndex, false);
    
        connectivityMonitor = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.registerEventListener(this, new AdStateListener());
    }
	
	@Override
	public void onDestroy() {
		Log.e("Store List Pager","onDestroy");
		super.onDestroy();
		adView.destroy();
		connectivityMonitor.unregister();
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Stays null for every choice except the three MainTab ones, so the activity remains open.
		MainTab result = null;
		switch ( menuItem.getItemId() ) {
			case R.id.cs__main__nav__home:
				result = MainTab.Home;
				break;
			case R.id.cs__main__nav__stores:
				Log.w("Store List Pager", "Staying on stores page.");
				break;
			case R.id.cs__main__nav__grocery:
				result = MainTab.Grocery;
				break;
			case R.id.cs__main__nav__nearby:
				result = MainTab.Nearby;
				break;
			case R.id.cs__main__nav__newsletter:
				Navigator.openNewsletter(this);
				break;
			case R.id.cs__main__nav__notifications:
				Navigator.openNotifications(this);
				break;
			case R.id.cs__main__nav__share:
				Navigator.shareApp(this);
				break;
			case R.id.cs__main__nav__contact:
				app.sendFeedbackEmail();
				break;
			case R.id.cs__main__nav__privacy:
				Navigator.openPrivacy(this);
				break;
			case R.id.cs__main__nav__location_and_data:
				Navigator.openLocationAndData(this);
				break;
			case R.id.cs__main__nav__tutorial:
				Navigator.openTutorial(this);
				break;
			case R.id.cs__main__nav__terms:
				Navigator.openTerms(this);
				break;
			case R.id.cs__main__nav__legal:
				Navigator.openLicense(this);
				break;
		}
		if ( result != null ) {
			// The caller receives the ordinal as the result code and must map it back to MainTab.
			setResult(result.ordinal());
			finish();
		}
		drawerLayout.closeDrawer(Gravity.START);
		// The drawer closes after every choice. Returning false tells NavigationView not to show
		// the item as selected.
		return false;
	}
	
	@Override
    public void onPause() {
		Log.e("Store List Pager","onPause");
        super.onPause();
        adView.pause();
    }
    
    @Override
    public void onResume() {
		Log.e("Store List Pager","onResume");
        super.onResume();
        adView.resume();
    }
    
    @Override
    public void onStart() {
		Log.e("Store List Pager","onStart");
        super.onStart();
        // A new ad request is made each time the activity becomes visible.
        adView.loadAd(AdRequestFactory.buildAdRequest());
        // The app's resume and pause hooks are driven here by onStart and onStop, not by onResume
        // and onPause.
        CouponSherpaApp.onActivityResumed(this);
    }
    
    @Override
    public void onStop() {
        CouponSherpaApp.onActivityPaused(this);
        super.onStop();
    }
	
	/**
	 * Pages come from two parallel arrays: fragment types from app.getTypes() and titles from the
	 * cs__app__types resource. The count is taken from the titles, so storeIds needs at least that
	 * many entries in the same order.
	 */
	private static class StorePagerAdapter extends FragmentPagerAdapter {
		String[] storeIds;
		String[] typeNames;
		
		/**
		 * Note that this context is only used at the time of construction.
		 */
		StorePagerAdapter(Context context, FragmentManager fragmentManager) {
			super(fragmentManager);
			storeIds = ((CouponSherpaApp) context.getApplicationContext()).getTypes();
			typeNames = context.getResources().getStringArray(R.array.cs__app__types);
		}
		
		@Override
		public int getCount() {
			return typeNames.length;
		}
		
		@Override
		public Fragment getItem(int position) {
			return StoreListFragment.newInstance(storeIds[position]);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return typeNames[position];
		}
	}
	
	/**
	 * Looks up the type with app.getTypes(), the array the pager was built from, then passes it to
	 * updateTitle, which checks it against typeForPage for the current page.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			
			String type = app.getTypes()[position];
			Category category = app.getCategory(type);
			StoreListActivity.this.updateTitle(category, type);
		}
	}
	
	/**
	 * On each event, true pauses the ad and false resumes it. The same flag sets the ad's
	 * visibility through AdVisibility.visibilityFor.
	 */
	private class AdStateListener implements net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener {
		@Override
		public void onVisibilityChanged(boolean offline) {
			AdView adView = StoreListActivity.this.adView;
			if ( offline ) {
				adView.pause();
			} else {
				adView.resume();
			}
			adView.setVisibility(AdVisibility.visibilityFor(offline));
		}
	}
}
