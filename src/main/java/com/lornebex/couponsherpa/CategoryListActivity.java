/*
 * Shows the category list for the type named by the "type" intent extra, marks the category passed
 * in the "category" extra, and hands the tapped category back to the caller as a CategoryParcel
 * result. The list is taken from the app cache. If it is not cached and the device is online,
 * onStart runs a FetchCategoriesTask whose three runnables set the downloading flag and call
 * refresh. refresh picks one of three views: progress bar, list or error text. After a fetch with
 * status 1, logos missing from the app's drawable cache are downloaded, and CategoryHandler caches
 * each one and redraws the rows.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.List;

public class CategoryListActivity extends Activity {

	public static final int CATEGORY_RESULT_CODE = 3239;
	/**
	 * Key under which cacheState stores this list's scroll position in the app.
	 */
	public static final String tag = "CategoryList";
	
	private CouponSherpaApp app;
	private CategoryHandler handler;
	private FetchCategoriesTask fetchTask;
	private Category category;	//the preferred category
	private List<Category> categories;
	/**
	 * Rebuilt on every refresh that has data, so it always holds the current list and selection.
	 */
	private CategoryListAdapter categoryListAdapter;
	/**
	 * refresh reads this flag first. PreFetchRunnable sets it, and CancelRunnable and
	 * FinishRunnable clear it.
	 */
	private boolean categoryListIsDownloading;
	/**
	 * Text shown in error_view when there is no list. It starts as the generic list error and
	 * becomes the no-network message when the device is offline or the task status is -1.
	 */
	private String errorMessage;
	/**
	 * Used as the key for the app's category cache, as the fetch argument and as the analytics
	 * "&t" value.
	 */
	private String type;
	
	/* views */
	private ListView categoryListView;
	private LinearLayout progress_bar_layout;
	private TextView error_view;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    setContentView(R.layout.category_list_layout);
	    app = (CouponSherpaApp) getApplicationContext();
	    // Created on the main thread in onCreate, so it binds to the main looper and handleMessage
	    // can touch views.
	    handler = new CategoryHandler();
	    
	    // Must follow setContentView, because initViews looks the views up in the inflated layout.
	    initViews();
	    
	    Intent intent = this.getIntent();
	    type = intent.getStringExtra("type");
	    
	    // Absent when the caller preselects nothing; category then stays null and the adapter
	    // checks the first row.
	    CategoryParcel parcel = intent.getParcelableExtra("category");
	    
	    if (parcel != null) {
	    	category = parcel.getCategory();
	    }

	    categoryListIsDownloading = false;
	    errorMessage = getString(R.string.category_list_error);
	    
	    // Null when this type is not cached yet, which makes onStart decide between fetching and
	    // showing an error.
	    categories = app.getCategories(type);


	}
	
	@Override
	public void onStart() {
		super.onStart();

		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("&t", type);
		tracker.send(params);
		
		// Cached data is shown at once, a fetch starts only when online, and otherwise the
		// no-network error is shown.
		if (categories != null) {
			refresh();
		} else if (app.isOnline()){
			
			Runnable preFetch = new PreFetchRunnable();
			CancelRunnable cancel = new CancelRunnable();
			FinishRunnable done = new FinishRunnable();
			
			fetchTask = new FetchCategoriesTask(type, app.getVersion(), handler, preFetch, cancel, done);
			// The task takes the runnables in its constructor, so it is set on them afterwards.
			// Both read its status or categories when they run.
			cancel.task = fetchTask;
			done.task = fetchTask;
	        // Passes no arguments; the task already holds its type and version from the
	        // constructor.
	        fetchTask.execute((String[]) null);
	        
        } else {
        	
        	// categories is null and nothing is downloading here, so refresh falls through to the
        	// error view.
        	errorMessage = getString(R.string.error_no_network_message);
        	refresh();
        }
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		cacheState();
	}
	
	private void initViews() {

		categoryListView = (ListView) findViewById(R.id.category_listview);
		categoryListView.setOnItemClickListener(new CategoryItemClickListener());
		
		progress_bar_layout = (LinearLayout) findViewById(R.id.progress_bar_layout);
		error_view = (TextView) findViewById(R.id.error_view);
		
	}
	
	private void refresh() {
    	
		MyLog.i("refreshing");
    
        // Order matters: downloading wins over data, and data wins over the error view.
        if (categoryListIsDownloading) {
        	
        	categoryListView.setVisibility(View.GONE);
        	progress_bar_layout.setVisibility(View.VISIBLE);
        	error_view.setVisibility(View.GONE);
        	
        } else if (categories != null) {
        	
        	categoryListView.setVisibility(View.VISIBLE);
        	// Resource id 0 is unused, because the adapter's getView inflates its own row layout.
        	categoryListAdapter = new CategoryListAdapter(this, 0, categories);
        	categoryListAdapter.setSelectedCategory(category);
        	categoryListView.setAdapter(categoryListAdapter);

        	progress_bar_layout.setVisibility(View.GONE);
        	error_view.setVisibility(View.GONE);
        	
        } else {
         	
        	categoryListView.setVisibility(View.GONE);
        	progress_bar_layout.setVisibility(View.GONE);
        	
        	error_view.setText(errorMessage);
        	error_view.setVisibility(View.VISIBLE);
        	
        }
        
    }
	
	private void cacheState() {
		
		//find out the current scrolled state
		int index = categoryListView.getFirstVisiblePosition();
		// With no visible child, top is 0. If row 5 is first visible and scrolled 12px above the
		// top, the state is index 5, top -12.
		View v = categoryListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		//cache data
		ListViewState state = new ListViewState(top, index);
		app.putListViewState(CategoryListActivity.tag, state);
		
	}
	
	//private class to handle clicks on a list item
	private class CategoryItemClickListener implements OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    
			// The clicked Category goes back in a CategoryParcel under "category" with RESULT_OK,
			// and the activity closes.
			CategoryListAdapter adapter = (CategoryListAdapter) parent.getAdapter();
			Category category = adapter.getItem(position);
			
			CategoryParcel parcel = new CategoryParcel(category);
			Intent intent = new Intent();
			intent.putExtra("category", parcel);
			setResult(Activity.RESULT_OK, intent);

			finish();
		
    	}
		
	}
    
	/**********************************
	 * RUNNABLES - these do the work for our handler
	 */
	
	//a runnable to handle cancelling our tasks on a timeout or cancel
    private class CancelRunnable implements Runnable {
		private FetchCategoriesTask task;

		@Override
		public void run() {
			MyLog.i("cancel");
			
			categoryListIsDownloading = false;
			// Clearing the list makes refresh show the error instead of stale rows.
			categories = null;
			// Status -1 selects the no-network message; any other status selects the generic
			// error.
			errorMessage = task.status() == -1 ? getString(R.string.error_no_network_message) : getString(R.string.category_list_error);
			refresh();
			
		}
    	
    }
    
    //a runnable to handle a pre-fetch action - gives me a chance to update the list
    private class PreFetchRunnable implements Runnable {
    	
    	@Override
    	public void run() {
    		
    		MyLog.i("run");
    		
    		// Set before refresh so that the progress bar replaces the list.
    		categoryListIsDownloading = true;
    		refresh();
    	}
    	
    }
    
    //a runnable to handle a post-fetch action. this should add the categories to the category list item,
    //and also launch the fetch drawable tasks. 
    private class FinishRunnable implements Runnable {
    	private FetchCategoriesTask task;
    	
    	@Override
    	public void run() {
    		 
    		MyLog.i("finish");
    		
    		final String category_type = type;
    		final List<Category> categories = task.getCategories();
    		final int status = task.status();
    		
    		categoryListIsDownloading = false;
    		
    		// The fetched list is stored under this type before its status is checked.
    		app.setCategories(category_type, categories);
    			
    		CategoryListActivity.this.categories = categories;
    		// Set in case the list is null, so that refresh shows the matching error.
    		errorMessage = status == -1 ? getString(R.string.error_no_network_message) : getString(R.string.category_list_error);
    		refresh();
    	
    		int status_code = status;
			
			// Only status 1 goes on to fetch logos; any other status is just logged.
			if (status_code != 1) {
				//something went wrong. we need to figure out how to handle this better.
				String information = String.format("Fetch categories status: %1$d", status_code);
				MyLog.w(information);
			} else {
				
				final int length = categories.size();
				
	    		for (int i = 0; i < length; ++i) {
	    			
	    			final Category category = categories.get(i);
	    			final String url = category.getLogo();
	    			
	    			// Logos already in the app cache are not downloaded again.
	    			if (app.getDrawable(url) == null) {
	        			// Passing the handler routes each downloaded drawable to CategoryHandler;
	        			// no pre- or post-fetch runnables are given.
	        			FetchDrawableTask fetch = new FetchDrawableTask(handler, null, null);
	        	        fetch.execute(new String[] {url});
	        		}
	    		} //for
			} //else
	    	
    	} //finish
    
    } //finishRunnable
    
    /**
     * Handles responses from the downloader thread
     * we use it to add drawables to our category objects
     * We get back a pair containing the drawable download (Drawable, String url)
     * 
     */
    private class CategoryHandler extends Handler {
    	
    	/**
    	 * message.obj is expected to hold the logo URL as key and the Drawable as value. The cast
    	 * is unchecked because the generic types are erased.
    	 */
    	@SuppressWarnings("unchecked")
		@Override 
    	public void handleMessage(Message message) {
    		
    		// type casted 
            SimpleImmutableEntry<String, Drawable> entry = (SimpleImmutableEntry<String, Drawable>) message.obj; 
            
            //cache the drawable so we don't have to futz with it later
            app.putDrawable(entry.getKey(), entry.getValue());
            
            //refresh - gets the latest data. 
            categoryListAdapter.notifyDataSetChanged();
            // notifyDataSetChanged makes getView run again, and it now finds the drawable in the
            // app cache.
            MyLog.d("Added " + entry.getKey());
            
    	}
    	
    }
    
    
	
}
