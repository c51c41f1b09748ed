/*
 * Shows one offer's coupon image full-screen, with a loading spinner, an error panel with a retry
 * button, and an optional print action. The offer and its type arrive as intent extras in
 * onCreate. Each onStart reports a screen view and calls loadImage, which uses the app-wide
 * drawable cache, falls back to a background DrawableTask when online, and otherwise shows the
 * error panel. The task reports progress through LoadingRunnable and its result through
 * ImageHandler, and onStop cancels it. The image view, spinner and error panel are toggled so that
 * exactly one of them is visible at a time.
 */
package com.lornebex.couponsherpa.offer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.view.OfferImageView;

import app.cache.Pair;
import app.network.DrawableTask;

import java.util.Locale;

public class ImageActivity extends AppCompatActivity {
    /**
     * Receives the task result as a Pair of image key and drawable; a null drawable means the load
     * failed and shows the error panel instead.
     */
    private class ImageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            Pair pair = (Pair) message.obj;
            final String image = (String) pair.getKey();
            final Drawable drawable = (Drawable) pair.getValue();

            if (null == drawable) {
                showErrorView();
                return;
            }

            Log.v(TAG, String.format("Found drawable for %1$s", image));
            // Caching under the image key lets later loadImage calls, such as after returning to
            // the screen, show the image without another network request.
            app.putDrawable(image, drawable);
            offerImageView.setImageDrawable(drawable);
            offerImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Passed to the task as its loading callback; it swaps the image and error panel for the
     * spinner.
     */
    private class LoadingRunnable implements Runnable {
        @Override
        public void run() {
            offerImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    private static final String TAG = "Offer";

    private CouponSherpaApp app;
    private Offer offer;
    private String offerType;

    private FrameLayout imageContainer;
    private OfferImageView offerImageView;
    private ProgressBar progressBar;
    private LinearLayout errorView;
    /**
     * Kept only so onStop can cancel an in-flight load; it is reset to null after cancelling.
     */
    DrawableTask loadTask;

    /**
     * Order matters: a cached drawable wins even when offline, and the connectivity check comes
     * before any task is created. The retry button calls this too, and each cache miss while
     * online starts a new task.
     */
    private void loadImage() {
        Drawable drawable = app.getDrawable(offer.getImage());
        if (null != drawable) {
            offerImageView.setImageDrawable(drawable);
            offerImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            return;
        }

        if (!app.isNetworkConnected()) {
            showErrorView();
            return;
        }

        loadTask = new DrawableTask(new ImageHandler(), new LoadingRunnable(), null);
        loadTask.execute(offer.getImage());
    }

    /**
     * Quietly does nothing when offline or before an image has loaded, since there is then no
     * drawable to print.
     */
    private void printOffer(Offer offer) {
        if (!app.isNetworkConnected()) {
            return;
        }

        Drawable drawable = offerImageView.getDrawable();

        if (null == drawable) {
            return;
        }

        // An offer named Pizza yields the job title "Coupon Sherpa - Pizza Coupon".
        String name = String.format(Locale.US, "Coupon Sherpa - %s Coupon", offer.getName());

        PrintHelper printHelper = new PrintHelper(this);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap(name, AdVisibility.toBitmap(drawable));
    }

    private void showErrorView() {
        offerImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The activity is not finished here; both the back key and the Up button lead to this
        // dialog.
        app.showDidItWorkDialog(this, offer);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.cs__offer__image_activity);

        app = (CouponSherpaApp)getApplicationContext();

        Intent intent = getIntent();

        offerType = intent.getStringExtra("type");
        // Assumes the caller always supplies an OfferParcel under "offer"; without it this line
        // throws.
        offer = ((OfferParcel)intent.getParcelableExtra("offer")).getOffer();

        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setTitle(offer.getName());
            ab.setDisplayHomeAsUpEnabled(true);
        }

        imageContainer = (FrameLayout)findViewById(R.id.layout);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        errorView = (LinearLayout)findViewById(R.id.error_view_container);

        Button refetch = (Button)findViewById(R.id.refetch_button);
        refetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });

        // The image view is built in code rather than inflated, and all three views start hidden
        // until onStart loads.
        offerImageView = new OfferImageView(this);
        imageContainer.addView(offerImageView);

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false shows no menu, so the print item can only be chosen where printing is
        // supported.
        if (!PrintHelper.systemSupportsPrint()) {
            return false;
        }

        getMenuInflater().inflate(R.menu.cs__offer__print_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.print_item:
            printOffer(offer);
            return true;
        default:
            Log.w(TAG, String.format("Unknown action bar item %1$s (%2$d)", item.getTitle(), itemId));
            // Returning false lets the framework handle items this screen does not know.
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to the foreground logs a new screen view and reloads
        // the image.
        app.sendScreenView("View Offer", offerType, null, offer.getName(), offer.getOffer_id());

        loadImage();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != loadTask) {
            // Cancelling here keeps a finished load from updating a stopped screen; onStart starts
            // a fresh load.
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
