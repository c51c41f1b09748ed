/*
 * Shows one local store on a map. The store arrives as a LocalStoreParcel in the launching intent,
 * and the activity hosts a LocalStoreMapFragment in a single frame layout. The action bar's home
 * button navigates up to the parent activity.
 */
package com.lornebex.couponsherpa.local;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MyLog;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;

public class LocalStoreMapActivity
        extends SherlockFragmentActivity {

    public static final int LOCAL_STORE_RESULT = 28759;

    CouponSherpaApp app;

    LocalStore store;
    LocalStoreMapFragment fragment;
    FrameLayout frame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame);

        this.app = (CouponSherpaApp) getApplication();

        frame = (FrameLayout) findViewById(R.id.frame);

        // The launching intent must carry a "localStore" parcel; without it lsp is null and the
        // next line fails.
        LocalStoreParcel lsp = getIntent().getParcelableExtra("localStore");
        this.store = lsp.getLocalStore();

        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment it already
        // holds. A new one is added only when the frame is empty, so the map is never stacked
        // twice.
        fragment = (LocalStoreMapFragment) manager.findFragmentById(R.id.frame);
        if (fragment == null) {
            fragment = LocalStoreMapFragment.newInstance(store);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.frame, fragment);
            transaction.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.i("favorite");
        int item_id = item.getItemId();

        boolean result;
        switch (item_id) {
            // Up navigation returns to the parent activity declared for this activity, instead of
            // simply finishing.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
