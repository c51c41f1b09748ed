/*
 * Shows one online offer taken from the launching intent. Tapping the code copies it to the
 * clipboard and, after a confirmation dialog, opens the offer in OfferWebActivity. In onStart a
 * FavoriteReceiver is registered with a filter built from the offer's merchant id.
 * onPrepareOptionsMenu gives that receiver a FavoriteMenuCallback bound to the first menu item and
 * sets the item's icon from the app's favorite state. The ad view is paused, resumed and destroyed
 * along with the activity.
 */
package com.lornebex.couponsherpa.offer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdRequestFactory;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.FavoriteReceiver;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;

import java.util.Locale;

public class OfferOnlineActivity extends AppCompatActivity {
    /**
     * Created and registered in onStart and unregistered in onDestroy; onPrepareOptionsMenu and
     * onDestroy dereference it, so they depend on onStart having run first.
     */
    private FavoriteReceiver favoriteReceiver;
    private LocalBroadcastManager broadcastManager;
    private CouponSherpaApp app;
    private Resources resources;

    private String offerType;   // Passed along to the web offer screen
    private Offer offer;

    private Toolbar toolbar;

    private NetworkImageView merchantImageView;
    private TextView titleView;
    private TextView offerView;
    private TextView endDateView;

    private AdView adView;
    /**
     * Inflated in bindViews but never added to the toolbar here; FavoriteMenuCallback sets it as
     * the favorite item's action view while a change is running.
     */
    private FrameLayout progressBarContainer;

    private void bindViews() {
        merchantImageView = (NetworkImageView) findViewById(R.id.merchant_image_view);
        titleView = (TextView) findViewById(R.id.title_view);
        offerView = (TextView) findViewById(R.id.offer_view);
        endDateView = (TextView) findViewById(R.id.end_date_view);
        adView = (AdView) findViewById(R.id.adView);

        // The toolbar only supplies layout parameters here, so bindViews must run after onCreate
        // has looked it up; with attachToRoot false the view stays detached.
        progressBarContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.cs__view__progress_bar, toolbar, false);
    }

    /**
     * Besides the type, the parcel and the name if present, it sets doReportOffer true and
     * doShowPrint false, so OfferWebActivity shows its did-it-work dialog on back and hides its
     * print menu.
     */
    private void openWebOffer(Offer offer) {
        Intent intent = new Intent(this, OfferWebActivity.class);
        intent.putExtra("type", offerType);
        intent.putExtra("offer", new OfferParcel(offer));
        if (offer.hasName()) {
            intent.putExtra("name", offer.getName());
        }
        intent.putExtra("doReportOffer", true);
        intent.putExtra("doShowPrint", false);
        startActivity(intent);
    }

    private void showOffer() {
        merchantImageView.setVisibility(View.VISIBLE);
        merchantImageView.setImageUrl(offer.getLogo(), app.getImageLoader());
        // The title text is set but its view is hidden, so the logo heads the screen.
        titleView.setVisibility(View.GONE);
        titleView.setText(offer.getName());
        offerView.setText(offer.getOffer());

        String expiresFormatted;
        String dateEnd = offer.getDate_end();
        // The end date is formatted in even when the offer has none; the visibility set below
        // hides the line in that case.
        expiresFormatted = String.format(resources.getString(R.string.expires_format), dateEnd);
        Log.e("Offer", "The date end is \"" + offer.getDate_end() + "\"");

        int dateEndVisibility = !offer.hasDateEnd() ? View.GONE : View.VISIBLE;
        endDateView.setText(expiresFormatted);
        endDateView.setVisibility(dateEndVisibility);
    }

    private void showShopNowDialog() {
        // Build the dialog text from the offer code and name
        String titleFormat = getString(R.string.cs__offer__shop_now__title_format);
        String messageFormat = getString(R.string.cs__offer__shop_now__message_format);
        String negative = getString(R.string.cs__offer__shop_now__negative);
        String positive = getString(R.string.cs__offer__shop_now__positive);
        // Both strings use Locale.US: the title carries the offer code and the message carries the
        // offer name.
        final String title = String.format(Locale.US, titleFormat, offer.getCode());
        final String message = String.format(Locale.US, messageFormat, offer.getName());

        // Set up the builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Wait 200ms before loading the offer and closing the dialog
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Uses the activity's offer field, which the anonymous listener and
                        // Runnable capture, and opens the web screen before the dialog is
                        // dismissed.
                        openWebOffer(offer);
                        dialog.dismiss();
                    }
                }, 200);
            }
        });
        builder.show();
    }

    /** Click handler declared in the offer layout; copies the code and shows the shop now dialog */
    public void codeClick(View v) {
        Log.d("Offer", "codeClick");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is labelled "code" and holds the raw offer code; it is copied before the dialog
        // opens, so it is on the clipboard whichever button is pressed.
        ClipData clip = ClipData.newPlainText("code", offer.getCode());
        clipboard.setPrimaryClip(clip);
        showShopNowDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs__offer__offer_online_layout);

        // The cast requires the application object to be a CouponSherpaApp.
        app = (CouponSherpaApp) getApplicationContext();
        resources = app.getResources();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the toolbar before adding any content
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must follow the toolbar lookup because bindViews inflates the progress container against
        // the toolbar.
        bindViews();

        Intent intent = getIntent();
        offerType = intent.getStringExtra("type");
        OfferParcel offerParcel = intent.getParcelableExtra("offer");
        // Requires an "offer" parcel in the launching intent.
        offer = offerParcel.getOffer();

        if (offer.hasName()) {
            // The name is parsed as HTML, so entities and simple tags in it are rendered in the
            // title.
            actionBar.setTitle(Html.fromHtml(offer.getName()));
        }

        // A missing type or any type other than the app's online type is logged and replaced, so
        // openWebOffer passes the online type on.
        if (offerType == null || !offerType.equals(app.getOnlineType())) {
            Log.e("Offer", "Offer must be online_type (\"" + app.getOnlineType() + "\").");
            offerType = app.getOnlineType();
        }
        showOffer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cs__offer__offer_list_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before unregistering, so the receiver no longer refers to the
        // callback and its menu item.
        favoriteReceiver.setListener(null);
        broadcastManager.unregisterReceiver(favoriteReceiver);

        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Offer", "favorite");
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            // Only the app is told about the change; this method does not touch the item's icon or
            // checked state.
            case R.id.favorite_item:
                String merchantId = offer.getMerchantId();
                String name = offer.getName();
                app.toggleFavorite(merchantId, name);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Takes menu item 0 as the favorite item, so the favorite entry must stay first in
        // cs__offer__offer_list_menu.
        MenuItem item = menu.getItem(0);

        // Each menu preparation replaces the receiver's listener, keeping it bound to the menu
        // item that is currently shown.
        FavoriteMenuCallback menuCallback = new FavoriteMenuCallback(item, progressBarContainer);
        favoriteReceiver.setListener(menuCallback);

        String merchantId = offer.getMerchantId();
        boolean isFavorite = app.isFavorite(merchantId);

        // Example: a merchant the app reports as a favorite gets checked true and the "on" icon,
        // the same pair FavoriteMenuCallback sets after a change to favorite.
        int iconId = isFavorite ? R.drawable.cs__offer__favorite_stroke_on : R.drawable.cs__offer__favorite_stroke_off;
        item.setChecked(isFavorite);
        item.setIcon(iconId);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created and registered on the first start, filtered to this offer's
        // merchant.
        IntentFilter intentFilter = CouponSherpaApp.buildMerchantIntentFilter(offer.getMerchantId());

        // The null check stops a restart from registering a second receiver; the filter is built
        // on every start but is used only the first time.
        if (favoriteReceiver == null) {
            favoriteReceiver = new FavoriteReceiver();
            broadcastManager.registerReceiver(favoriteReceiver, intentFilter);
        }

        // Sent on every start, so each return to this screen reports another view.
        app.sendScreenView("View Offer", this.offerType, null, offer.getName(), offer.getOffer_id());

        // Load the ad
        AdRequest adRequest = AdRequestFactory.buildAdRequest();
        adView.loadAd(adRequest);

        // The app is told resumed here and paused in onStop, tied to start and stop rather than to
        // onResume and onPause.
        CouponSherpaApp.onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        CouponSherpaApp.onActivityPaused(this);
        super.onStop();
    }
}
