/*
 * Lets the user pick a category of a given type and returns it to the caller. onCreate reads the
 * type and current category from the launching intent and takes any cached list from the app.
 * onStart either shows that list or, when there is none and the network is up, starts a
 * CategoryTask. The task's start, cancel and finish runnables then drive the loading, error and
 * list states. Fetched lists are stored back in the app, and images arriving through the handler
 * go into the app's drawable cache before the list redraws.
 */
package com.lornebex.couponsherpa.category;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.Pair;
import app.network.CategoryTask;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Category;

import java.util.List;
import java.util.Locale;

public class CategoryListActivity extends AppCompatActivity {
    
    private CouponSherpaApp app;
    private ResultHandler handler;
    /**
     * The category the caller passed in. Tapping it again counts as no change.
     */
    private Category selectedCategory;
    private String type;
    private CategoryTask categoryTask;
    
    private List<Category> categories;
    /**
     * loading, categories and errorMessage together decide which of the three states refreshViews
     * shows.
     */
    private boolean loading;
    private String errorMessage;

    private CategoryArrayAdapter adapter;
    
    private ListView listView;
    private LinearLayout progressBarLayout;
    private TextView errorView;
    
    private void setupViews () {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar ();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled (true);
        }
        
        listView = findViewById (R.id.category_listview);
        listView.setOnItemClickListener (new ListView.OnItemClickListener () {
            
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                CategoryArrayAdapter parentAdapter;
                Intent newData;
                Category category;
                
                parentAdapter = (CategoryArrayAdapter) parent.getAdapter ();
                category = parentAdapter.getItem (position);
                
                // A null item or the current category yields RESULT_CANCELED. Any other category
                // is returned under the "category" extra.
                if (category == null || category.equals (selectedCategory)) {
                    setResult (Activity.RESULT_CANCELED);
                    
                } else {
                    newData = new Intent ();
                    newData.putExtra ("category", category);
                    setResult (Activity.RESULT_OK, newData);
                }
                
                // Every tap closes the screen, whatever the result.
                finish ();
            }
        });
        
        progressBarLayout = (LinearLayout) findViewById (R.id.progress_bar_layout);
        
        errorView = (TextView) findViewById (R.id.error_view);
    }
    
    /**
     * Loading wins over data, and data wins over the error state. Only the error branch leaves the
     * error view visible.
     */
    private void refreshViews () {
        Log.i ("CategoryList", "refreshing");

        if (loading) {
            listView.setVisibility (View.GONE);
            progressBarLayout.setVisibility (View.VISIBLE);
            
        } else if (categories != null) {
            listView.setVisibility (View.VISIBLE);
            
            // A new adapter is built on every refresh that has data, and the handler later
            // notifies this one.
            adapter = new CategoryArrayAdapter (this, 0, categories);
            adapter.setSelectedCategory (selectedCategory);
            
            listView.setAdapter (adapter);
            
            progressBarLayout.setVisibility (View.GONE);
            
        } else {
            listView.setVisibility (View.GONE);
            progressBarLayout.setVisibility (View.GONE);
            
            errorView.setText (errorMessage);
            errorView.setVisibility (View.VISIBLE);
            
            return; // stop early for error
        }
        
        errorView.setVisibility (View.GONE);

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.cs__category__category_list__layout);
        
        // fetch the top level reference.
        this.app = (CouponSherpaApp) getApplicationContext ();
        handler = new ResultHandler ();
        
        setupViews ();
        
        // Read the request, but don't make the task yet.
        Intent intent = getIntent ();
        type = intent.getStringExtra ("type");
        selectedCategory = intent.getParcelableExtra ("category");
        
        // Use cached categories if there are any.
        loading = false;
        // The default error text, which onStart replaces when there is no network.
        errorMessage = getString (R.string.category_list_error);
        // May be null when nothing is cached for this type, which makes onStart fetch.
        categories = app.getCategories (type);
        Log.d ("CategoryList", String.format (Locale.US, "Categories list is: %1$s", categories));
    }

    @SuppressLint({"InlinedApi", "NewApi"}) @Override
    public void onStart () {
        super.onStart ();
        
        // The event is sent on every start, not just the first.
        app.sendEvent ("Category List", type);
        
        // Start the task if we haven't already.
        if (categories == null) {
            // This block also runs on later starts while categories is still null, for example
            // after a cancelled fetch, so the fetch is retried.
            if (app.isNetworkConnected ()) {
                Runnable start = new StartRunnable ();
                Runnable cancel = new CancelRunnable ();
                Runnable finish = new FinishRunnable ();
                categoryTask = new CategoryTask (type, app.getVersionName (),
                        handler, start, cancel, finish);
                
                // The thread pool lets this task run alongside other AsyncTasks instead of queuing
                // behind them.
                categoryTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                // Returns without refreshing, because the start runnable switches the screen to
                // its loading state.
                return;

            } else {
                // No network.
                errorMessage = getString (R.string.error_no_network_message);
            }
        }

        // Reached with cached data, or with no data and no network, in which case the error view
        // shows the no-network message.
        refreshViews ();
    }
    
    /** The toolbar's Up arrow acts like Back (nothing changed). */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId () == android.R.id.home) {
            onBackPressed ();
            return true;
        }
        return super.onOptionsItemSelected (item);
    }
    
    private class ResultHandler extends Handler {
        
        @Override
        public void handleMessage (Message msg) {
            // Expects msg.obj to be a Pair of a String key and a Drawable.
            Pair pair = (Pair) msg.obj;
            app.setDrawableCache ((String) pair.getKey (), (Drawable) pair.getValue ());
            // Redraws the list so rows can pick up the new image.
            adapter.notifyDataSetChanged ();
            Log.d ("CategoryList", String.format (Locale.US, "Added %s.", pair.getKey ()));
        }
    }
    
    private class StartRunnable implements Runnable {
        
        @Override
        public void run () {
            Log.i ("CategoryList", "run");
            
            loading = true;
            refreshViews ();
        }
    }
    
    private class CancelRunnable implements Runnable {
        
        @Override
        public void run () {
            Log.i ("CategoryList", "cancel");
            
            loading = false;
            // Clearing categories forces the error state and lets a later onStart retry.
            categories = null;
            // Status -1 selects the no-network message, and any other status selects the generic
            // error.
            errorMessage = getString (categoryTask.getResultStatus () == -1
                    ? R.string.error_no_network_message
                    : R.string.category_list_error);
            refreshViews ();
        }
    }
    
    private class FinishRunnable implements Runnable {
        
        @SuppressLint({"InlinedApi", "NewApi"}) @Override
        public void run () {
            Log.i ("CategoryList", "finish");

            // Without a task there is no result to read, so the current state is just redrawn.
            if (categoryTask == null) {
                Log.e ("CategoryList", "Unexpected null fetch!");
                refreshViews ();
                return;
            }
            
            String localType = type;
            List<Category> localCategories = categoryTask.getCategories ();
            int status = categoryTask.getResultStatus ();
            
            loading = false;
            // The result is stored in the app under this type, where a later screen of the same
            // type reads it through getCategories. If the task returned no list, categories stays
            // null and the error state shows.
            app.setCategories (localType, localCategories);
            categories = localCategories;
            errorMessage = getString (status == -1
                    ? R.string.error_no_network_message
                    : R.string.category_list_error);

            refreshViews ();


            // Status 1 is the only one not logged as a warning.
            if (status != 1) {
                Log.w ("CategoryList", 
                        String.format ("Fetch categories status: %1$d", status));
            }
        }
    }
}
