/*
 * Shows the offers of one merchant, which is taken from whichever intent extra is present: a
 * store, a local store, a featured offer or a promotion. onCreate binds the views and reads those
 * extras. Each onStart registers a favorite receiver, starts a network task through loadData and
 * loads ads. The task listeners set loadFailed and offers and then call showOffersList, which
 * redraws the header and shows either the progress bar, an error or the list. Tapping an offer
 * opens a detail screen for a result, and when that screen returns a due interstitial ad may be
 * shown.
 */
package com.lornebex.couponsherpa.offer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdRequestFactory;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.FavoriteReceiver;
import com.lornebex.couponsherpa.local.LocalStoreDirectionsMapActivity;
import com.lornebex.couponsherpa.model.Factory;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.OfferParcel;
import com.lornebex.couponsherpa.model.Promotion;
import com.lornebex.couponsherpa.model.PromotionParcel;
import com.lornebex.couponsherpa.model.Store;
import com.lornebex.couponsherpa.model.StoreParcel;
import com.lornebex.couponsherpa.view.VerticalSpacingDecoration;

import app.network.LocalStoreOffersTask;
import app.network.OfferListTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows offers from this merchant. From here, we also can look at this in a map
 * view.
 * 
 */
public class OfferListActivity extends AppCompatActivity {
    /**
     * Set in onCreate by casting the application context; it is used for favorites, network and
     * telephony checks, version name, image loading and ad timing.
     */
    private CouponSherpaApp app;
    private Resources resources;
    private LocalBroadcastManager broadcastManager;
    private FavoriteReceiver receiver;
    /**
     * localStore, store, offer and promotion are filled only from intent extras, and any of them
     * may be null. The getters check them in the order store, localStore, offer, promotion, so the
     * first non-null one decides the merchant id, name and type.
     */
    private LocalStore localStore;
    private Store store;
    /** Information about a particular offer */
    private Offer offer;
    private Promotion promotion;
    /**
     * The "type" intent extra. getOfferType uses it only when a store is shown, because local
     * stores use "local" and offers and promotions carry their own type.
     */
    private String offerType;

    /** View objects */
    private ActionBar actionBar;
    private LinearLayout headerLayout;
    private NetworkImageView merchantImageView;
    /** Display the merchant name for non-local offers */
    private TextView distanceTextView;
    /** Display the street address */
    private TextView address1TextView;
    /** Display the phone number or the header text */
    private TextView cityStateZipTextView;
    /** Display a "directions" icon for local offers */
    private ImageButton addressButton;
    /** Display a "phone" icon for local offers */
    private ImageButton phoneButton;
    private RecyclerView offersView;
    private LinearLayout progressLayout;
    private LinearLayout errorLayout;
    private TextView errorTextView;

    /** Track network requests */
    private OfferListTask offersTask;
    private LocalStoreOffersTask localStoreTask;
    /**
     * Set to true when a task reports that it has started and set to false on result, error or
     * cancel. While it is true, showOffersList shows the progress layout.
     */
    private boolean loadFailed;
    /**
     * Null means no usable result (offline, error or cancelled) and leads to an error message. An
     * empty list leads to the no-offers message.
     */
    private List<Offer> offers;

    /** Inflated from the cs__view__progress_bar layout */
    private FrameLayout progressView;
    /**
     * Re-read from the menu each time onPrepareOptionsMenu runs.
     */
    MenuItem favoriteItem;
    /** Display a banner ad */
    private AdView adView;
    private InterstitialAd interstitialAd;

    /** Header text for in-store and online offers */
    private String inStoreHeaderText;
    private String onlineHeaderText;
    /**
     * Filled by String.format with the display name when a load returns no offers.
     */
    private String noOffersFormat;

    /** Whether the phone button and number are shown. */
    private boolean hasCallPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs__offer__offer_list__layout);

        app = (CouponSherpaApp)getApplicationContext();
        resources = app.getResources();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        inStoreHeaderText = resources.getString(R.string.instore_header_text);
        onlineHeaderText = resources.getString(
                R.string.online_header_text);
        noOffersFormat = resources.getString(R.string.no_offers_format);

        // The views must be bound before anything touches them, and the extras must be read before
        // onStart, which needs them for the merchant id.
        bindViews();
        readIntentExtras();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cs__offer__offer_list_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before unregistering so that the callback built in
        // onPrepareOptionsMenu is no longer reached.
        receiver.setListener(null);
        broadcastManager.unregisterReceiver(receiver);
        adView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.favorite_item) {
            String name = getDisplayName();
            String merchantId = getMerchantId();
            // The merchant id and name come from the same store, localStore, offer, promotion
            // precedence as the title.
            app.toggleFavorite(merchantId, name);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This expects the favorite action to be the first item of the inflated menu.
        favoriteItem = menu.getItem(0);

        // A new callback is built each time the menu is prepared, and it replaces the listener on
        // the receiver created in onStart.
        FavoriteMenuCallback menuCallback =
                new FavoriteMenuCallback(favoriteItem, progressView);
        receiver.setListener(menuCallback);

        boolean canFavorite = canFavorite();
        boolean isFavorite = app.isFavorite(getMerchantId());

        int icon;
        if (isFavorite) {
            icon = R.drawable.cs__offer__favorite_stroke_on;
        } else {
            icon = R.drawable.cs__offer__favorite_stroke_off;
        }

        // The item is hidden when canFavorite is false. Its checked state and icon follow the
        // app's favorite record for this merchant.
        favoriteItem.setVisible(canFavorite);
        favoriteItem.setChecked(isFavorite);
        favoriteItem.setIcon(icon);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 4 is the CALL_PHONE request made in checkCallPermission. An empty grantResults
            // array, as when the request is interrupted, counts as denied.
            case 4:
                if (grantResults.length > 0
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    hasCallPermission = true;
                } else {
                    hasCallPermission = false;
                }
                break;
        }

        // The list is redrawn for any request code, so the header's phone button and number follow
        // the new permission state.
        showOffersList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Invalidating the menu makes onPrepareOptionsMenu run again, so the favorite icon matches
        // any change made on another screen.
        if (canFavorite()) {
            supportInvalidateOptionsMenu();
        }

        adView.resume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 15 is the request code used by openOffer, so a due interstitial is offered only on
        // return from an offer detail screen.
        case 15:
            showInterstitialAd();
            break;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onStart() {
        super.onStart();

        String merchantId = getMerchantId();
        // A fresh receiver is registered on each start, filtered to this merchant, and onStop
        // unregisters it.
        IntentFilter filter = CouponSherpaApp.buildMerchantIntentFilter(
                merchantId);
        receiver = new FavoriteReceiver();
        broadcastManager.registerReceiver(receiver, filter);

        // Data is reloaded on every start, including each return from another activity.
        loadData();

        adView.loadAd(AdRequestFactory.buildAdRequest());
        
        loadInterstitialAd();

        CouponSherpaApp.onActivityResumed(this);
        app.sendScreenView("Offer List",
                getOfferType(), null, getDisplayName(), null);
    }

    @Override
    protected void onStop() {
        broadcastManager.unregisterReceiver(receiver);
        CouponSherpaApp.onActivityPaused(this);
        super.onStop();
    }

    private void showErrorResource(int resourceId) {
        showError(getString(resourceId));
    }

    private void showLocalStoreHeader(LocalStore localStore) {
        // The whole header is hidden when the local store has no addresses.
        headerLayout.setVisibility(
                localStore.hasAddresses() ? View.VISIBLE : View.GONE);

        merchantImageView.setVisibility(View.VISIBLE);
        merchantImageView.setImageUrl(localStore.getLogo(),
                app.getImageLoader());
        distanceTextView.setVisibility(View.GONE);

        // Directions are offered only when the caller passed a location under "l". Both the icon
        // and the address text open the map.
        Location location = getIntent().getParcelableExtra("l");
        if (location != null) {
            addressButton.setVisibility(View.VISIBLE);
            DirectionsClickListener directionsClickListener =
                    new DirectionsClickListener(offerType, this.localStore, location);
            addressButton.setOnClickListener(directionsClickListener);
            address1TextView.setOnClickListener(directionsClickListener);
        } else {
            addressButton.setVisibility(View.GONE);
        }

        address1TextView.setVisibility(View.VISIBLE);
        address1TextView.setText(localStore.getFormattedAddress());

        // The phone button and the number text both depend on hasCallPermission. Without
        // permission a null listener is set, which removes any listener set by an earlier redraw.
        int visibility = hasCallPermission ? View.VISIBLE : View.GONE;
        phoneButton.setVisibility(visibility);
        PhoneCallClickListener clickListener = hasCallPermission
                ? new PhoneCallClickListener(localStore) : null;
        phoneButton.setOnClickListener(clickListener);

        visibility = hasCallPermission ? View.VISIBLE : View.GONE;
        cityStateZipTextView.setVisibility(visibility);
        // The city/state/zip view is reused here to show the formatted phone number.
        cityStateZipTextView.setText(formatPhone(localStore));
        cityStateZipTextView.setOnClickListener(clickListener);
    }

    /**
     * Opens the dialer with the store's number. If starting it throws a SecurityException, the
     * phone controls are hidden by a redraw.
     */
    public class PhoneCallClickListener
            implements View.OnClickListener {
        private LocalStore localStore;

        PhoneCallClickListener(LocalStore localStore) {
            this.localStore = localStore;
        }

        @Override
        public void onClick(View unused) {
            if (TextUtils.isEmpty(localStore.getPhone())) {
                // Can't call a store we don't have a number for.
                return;
            }

            // For example, the phone "5551234567" becomes the URI "tel: 5551234567".
            String phone = String.format("tel: %1$s", localStore.getPhone());
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                // The phone permission might have been revoked.
                Log.e("Offer List", String.format(Locale.US,
                        "Could not call %s (at %s).", localStore.getName(),
                        localStore.getPhone()));
                Log.e("Offer List", e.getMessage());
                // Clearing the flag and redrawing hides the phone button and number via
                // showLocalStoreHeader.
                hasCallPermission = false;
                showOffersList();
            }
        }
    }

    /**
     * Starts the directions map for a local store, passing the offer type, the store as a parcel
     * and the user's location when one is known.
     */
    public class DirectionsClickListener
            implements View.OnClickListener {
        private String offerType;
        private LocalStore localStore;
        private Location location;

        DirectionsClickListener(String offerType, LocalStore localStore,
                Location location) {
            this.offerType = offerType;
            this.localStore = localStore;
            this.location = location;
        }

        @Override
        public void onClick(View view) {
            Log.e("Offer List", String.format("Presenting map for %1$s (%2$s)",
                localStore.getName(), localStore.getGeo_id()));

            Intent i = new Intent(OfferListActivity.this,
                    LocalStoreDirectionsMapActivity.class);
            i.putExtra("type", offerType);
    
            i.putExtra("localStore", new LocalStoreParcel(localStore));
            if (location != null) {
                i.putExtra("l", location);
            }
    
            startActivity(i);
        }
    }

    /**
     * Formats US-style numbers by length. "5551234567" becomes "(555) 123-4567" and "15551234567"
     * becomes "+1 (555) 123-4567". Any other length is returned unchanged, and null becomes "".
     */
    private String formatPhone(LocalStore localStore) {
        String phone = localStore.getPhone();
        if (phone == null) {
            return "";
        }

        if (phone.length() == 10) {
            String areaCode = phone.substring(0, 3);
            String prefix = phone.substring(3, 6);
            String line = phone.substring(6, 10);
            phone = String.format(Locale.US, "(%s) %s-%s",
                    areaCode, prefix, line);
        } else if (phone.length() == 11) {
            String countryCode = phone.substring(0, 1);
            String areaCode = phone.substring(1, 4);
            String prefix = phone.substring(4, 7);
            String line = phone.substring(7, 11);
            phone = String.format(Locale.US, "+%s (%s) %s-%s",
                    countryCode, areaCode, prefix, line);
        }

        return phone;
    }

    private void checkCallPermission() {
        // Below API 23 the permission is granted at install, so the phone controls depend only on
        // telephony hardware and a known phone number.
        if (Build.VERSION.SDK_INT < 23) {
            // No phone service, e.g. on a tablet.
            hasCallPermission = app.hasTelephony() && app.hasPhoneNumber();
            return;
        }

        int phonePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);

        hasCallPermission = phonePermission == PackageManager.PERMISSION_GRANTED;
        // When the permission is not granted, the explanation dialog is shown only if Android asks
        // for a rationale and app.isEnabled() holds. Otherwise the permission is requested
        // directly with code 4, and the answer arrives in onRequestPermissionsResult.
        if (phonePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE) && app.isEnabled()) {
                showPhonePermissionDialog();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.CALL_PHONE },
                        4);
            }
        }
    }

    private void showOfferHeader(Offer offer) {
        showHeader(offer.getMerchantName(), offer.getMerchantImage());
    }

    private void showPromotionHeader(Promotion promotion) {
        showHeader(promotion.getName(), promotion.getMerchantLogo());
    }

    private void showStoreHeader(Store store) {
        showHeader(store.getName(), store.getLogo());
    }

    /**
     * Each load method replaces offersTask and sends the results to a new OffersLoadListener. The
     * tasks run on the thread pool executor, so they do not wait on other AsyncTasks.
     */
    private void loadOffersForOffer(Offer offer) {
        offersTask = new OfferListTask(this, offer.getMerchantId(),
                offer.getType(), app.getVersionName());
        offersTask.setListener(new OffersLoadListener());
        offersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void loadOffersForPromotion(Promotion promotion) {
        offersTask = new OfferListTask(this, promotion.getMerchantId(),
                promotion.getType(), app.getVersionName());
        offersTask.setListener(new OffersLoadListener());
        offersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void loadOffersForStore(Store store) {
        offersTask = new OfferListTask(this, store.getMerchantId(),
                getOfferType(), app.getVersionName());
        offersTask.setListener(new OffersLoadListener());
        offersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void showError(String error) {
        Log.e("Offer List", "Showing error " + error);
        offersView.setVisibility(View.GONE);
        // Removing the adapter keeps stale offers from being shown behind the error.
        offersView.setAdapter(null);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setText(error);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void updateHeader() {
        // The name is parsed as HTML, so markup or entities in it render as text in the title.
        CharSequence displayName = Html.fromHtml(getDisplayName());
        actionBar.setTitle(displayName);

        // This checks localStore first, unlike the getters. When none of the first three is set,
        // store must be non-null.
        if (localStore != null) {
            showLocalStoreHeader(localStore);
        } else if (offer != null) {
            showOfferHeader(offer);
        } else if (promotion != null) {
            showPromotionHeader(promotion);
        } else {
            showStoreHeader(store);
        }
    }

    /* Shows the merchant header for stores, offers and promotions */
    private void showHeader(String merchantName, String imageUrl) {
        headerLayout.setVisibility(View.VISIBLE);
        merchantImageView.setVisibility(View.VISIBLE);
        merchantImageView.setImageUrl(imageUrl, app.getImageLoader());
        distanceTextView.setVisibility(View.VISIBLE);
        distanceTextView.setText(merchantName);
        addressButton.setVisibility(View.GONE);
        address1TextView.setVisibility(View.GONE);
        phoneButton.setVisibility(View.GONE);

        String text;
        // The in-store text is used when the type equals the app's mobile type; every other type
        // gets the online text.
        if (getOfferType().equals(app.getMobileType())) {
            text = inStoreHeaderText;
        } else {
            text = onlineHeaderText;
        }

        cityStateZipTextView.setText(text);
    }

    private void loadLocalStoreOffers(LocalStore localStore) {
        localStoreTask = new LocalStoreOffersTask(localStore.getMerchantId(),
                localStore.getGeo_id(), app.getVersionName());
        localStoreTask.loadNoOffersMessage(this);
        localStoreTask.setListener(new LocalStoreLoadListener());
        localStoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Returns true when a store is set, a local store allows favoriting, an offer is set or a
     * promotion is set. The empty branches fall through to true. It returns false, for example,
     * for a local store whose can_favorite is false when no offer or promotion is present.
     */
    private boolean canFavorite() {
        if (store != null
                || (localStore != null && localStore.getCan_favorite())) {
        } else if (offer != null) {
        } else if (promotion != null) {
        } else {
            return false;
        }

        return true;
    }

    /**
     * Picks the detail screen from the offer's own type, or the list's type when the offer has
     * none. A mobile offer goes to ImageActivity with an image, or to the web view with a source,
     * and with neither it throws. An online offer goes to OfferOnlineActivity when it has a code,
     * otherwise to the web view. A "local" offer always goes to the web view, and any other type
     * throws.
     */
    private void openOffer(Offer offer) {
        String offerType;
        if (offer.hasType()) {
            offerType = offer.getType();
        } else {
            offerType = getOfferType();
        }

        Class<?> offerActivity;
        if (offerType.equals(app.getMobileType())) {
            if (offer.hasImage()) {
                offerActivity = ImageActivity.class;
            } else if (offer.hasSource()) {
                offerActivity = OfferWebActivity.class;
            } else {
                String error = "Invalid application state: invalid type \"%1$s\""
                        + " and offer has no image() or source().";
                throw new IllegalStateException(String.format(error,
                        offerType));
            }
        } else if (offerType.equals(app.getOnlineType())) {
            if (offer.hasCode()) {
                offerActivity = OfferOnlineActivity.class;
            } else {
                offerActivity = OfferWebActivity.class;
            }
        } else if (offerType.equals("local")) {
            offerActivity = OfferWebActivity.class;
        } else {
            throw new IllegalStateException(String.format("Invalid application"
                    + " state: invalid type \"%1$s\".", offerType));
        }

        Intent intent = new Intent(this, offerActivity);
        intent.putExtra("type", offerType);
        intent.putExtra("offer", new OfferParcel(offer));
        if (localStore != null) {
            // can_favorite is sent only when this list belongs to a local store.
            intent.putExtra("can_favorite", localStore.getCan_favorite());
        }
        intent.putExtra("name", getDisplayName());
        intent.putExtra("doReportOffer", true);
        // Printing is offered only for offers that have a code.
        intent.putExtra("doShowPrint", offer.hasCode());
        // Request code 15 is matched in onActivityResult to show an interstitial.
        startActivityForResult(intent, 15);
    }

    private void loadData() {
        // When offline, loadFailed is false and offers is null, so showOffersList shows the
        // no-network message and no request is made.
        if (!app.isNetworkConnected()) {
            loadFailed = false;
            offers = null;
            showOffersList();
            return;
        }

        if (store != null) {
            loadOffersForStore(store);
        } else if (localStore != null) {
            loadLocalStoreOffers(localStore);
            // The call permission is checked only for local stores, after their request has
            // started.
            checkCallPermission();
        } else if (offer != null) {
            loadOffersForOffer(offer);
        } else if (promotion != null) {
            loadOffersForPromotion(promotion);
        } else {
            // With none of the four set, nothing is loaded or shown.
            Log.e("Offer List", "We should have a store, a local store, or a featured offer!");
        }
    }

    /**
     * When store, localStore and offer are all null, promotion must be set.
     */
    private String getMerchantId() {
        if (store != null) {
            return store.getMerchantId();
        } else if (localStore != null) {
            return localStore.getMerchantId();
        } else if (offer != null) {
            return offer.getMerchantId();
        } else {
            return promotion.getMerchantId();
        }
    }

    private String getDisplayName() {
        if (store != null) {
            return store.getName();
        } else if (localStore != null) {
            return localStore.getName();
        } else if (offer != null) {
            return offer.getMerchantName();
        } else {
            return promotion.getName();
        }
    }

    private String getOfferType() {
        if (store != null) {
            return offerType;
        } else if (localStore != null) {
            // Local stores always use the fixed type "local".
            return "local";
        } else if (offer != null) {
            return offer.getType();
        } else {
            return promotion.getType();
        }
    }

    /**
     * Each parcel is optional; a missing extra leaves its field null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        offerType = intent.getStringExtra("type");
        StoreParcel storeParcel = intent.getParcelableExtra("store");
        if (storeParcel != null) {
            store = storeParcel.getStore();
        }
        LocalStoreParcel localStoreParcel =
                intent.getParcelableExtra("localStore");
        if (localStoreParcel != null) {
            localStore = localStoreParcel.getLocalStore();
        }
        OfferParcel offerParcel = intent.getParcelableExtra("offer");
        if (offerParcel != null) {
            offer = offerParcel.getOffer();
        }
        PromotionParcel promotionParcel = intent.getParcelableExtra(
                "promotion");
        if (promotionParcel != null) {
            promotion = promotionParcel.getPromotion();
        }
    }
    
    private void loadInterstitialAd() {
        // An ad that has already loaded is kept until it is shown.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return;
        }

        // A new ad is requested only when the app reports that a full-screen ad is due.
        if (!app.isBigAdDue()) {
            return;
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_admob_id));
        interstitialAd.setAdListener(new FullScreenAdListener());

        AdRequest adRequest = AdRequestFactory.buildAdRequest();
        interstitialAd.loadAd(adRequest);
    }

    private class FullScreenAdListener
            extends AdListener {
        @Override
        public void onAdClosed() {}

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String message = "Could not load full-screen ad. Error: %d.";
            Log.e("Offer List", String.format(Locale.US, message, errorCode));

            // Each failure immediately starts another load, which continues while
            // isBigAdDue holds.
            loadInterstitialAd();
        }

        @Override
        public void onAdLeftApplication() {}

        @Override
        public void onAdLoaded() {
            Log.i("Offer List", "Full-screen ad finished loading.");
        }

        @Override
        public void onAdOpened() {
            // The time an ad is shown is recorded through the app.
            app.recordBigAdTime();
        }
    }

    private void bindViews() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        merchantImageView = (NetworkImageView) findViewById(
                R.id.merchant_image_view);
        // The logo stays hidden until a header method shows it.
        merchantImageView.setVisibility(View.GONE);
        distanceTextView = (TextView) findViewById(R.id.distance_text_view);
        address1TextView = (TextView) findViewById(R.id.address1_text_view);
        cityStateZipTextView = (TextView) findViewById(
                R.id.citystatezip_text_view);
        addressButton = (ImageButton) findViewById(R.id.address_button);
        phoneButton = (ImageButton) findViewById(R.id.phone_button);

        offersView = (RecyclerView) findViewById(R.id.offers_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        offersView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration =
                new VerticalSpacingDecoration(this,
                        R.dimen.activity_vertical_margin);
        offersView.addItemDecoration(itemDecoration);
        progressLayout = (LinearLayout) findViewById(
                R.id.progress_bar_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorTextView = (TextView) findViewById(R.id.error_view);
        Button retryButton = (Button)findViewById(R.id.refetch_button);
        // Retry runs the same loadData path as onStart.
        retryButton.setOnClickListener(new RefetchClickListener());

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
        // The progress view is inflated without being attached to the layout; it is handed to the
        // favorite menu callback.
        progressView = (FrameLayout) getLayoutInflater().inflate(
                R.layout.cs__view__progress_bar, layout, false);
        adView = (AdView) findViewById(R.id.adView);
    }

    /**
     * Every call redraws the header first. It then shows the progress layout while loadFailed is
     * true. If offers is null, it shows the no-offers text when online and the no-network text
     * when offline. An empty list shows noOffersFormat with the display name, and any other list
     * fills a new adapter.
     */
    private synchronized void showOffersList() {
        updateHeader();

        if (loadFailed) {
            showLoading();
            return;
        }

        if (offers == null) {
            int errorMessageResourceId =
                    app.isNetworkConnected()
                            ? R.string.offer_list_no_offers
                            : R.string.error_no_network_message;
            showErrorResource(errorMessageResourceId);
            return;
        }

        if (offers.size() == 0) {
            String name = getDisplayName();
            String message = String.format(noOffersFormat, name);
            showError(message);
        } else {
            OfferListAdapter adapter = new OfferListAdapter(this,
                    offers.toArray(new Offer[offers.size()]));
            adapter.setTouchListener(new OfferClickListener());
            offersView.setAdapter(adapter);
            offersView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        offersView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showInterstitialAd() {
        InterstitialAd ad = interstitialAd;
        // isBigAdDue is checked here as well as before loading.
        if (ad != null && ad.isLoaded() && app.isBigAdDue()) {
            Log.i("Offer List", "Showing full-screen ad.");
            interstitialAd.show();
        }
    }

    /**
     * Maps the local store task's events onto loadFailed and offers. A cancel is handled like an
     * error and shows the no-offers or no-network message.
     */
    private class LocalStoreLoadListener
            implements LocalStoreOffersTask.LocalStoreOffersListener {
        @Override
        public void onOffersCancelled(LocalStoreOffersTask task) {
            loadFailed = false;
            offers = null;
            showOffersList();
        }

        @Override
        public void onOffersLoaded(LocalStoreOffersTask task) {
            // Store details returned by the task are merged with the store from the intent, so
            // later header redraws use the merged store.
            localStore = Factory.mergeLocalStores(task.getLocalStore(),
                    localStore);

            offers = task.getOffers();
            loadFailed = false;
            showOffersList();
        }

        @Override
        public void onOffersStarted(LocalStoreOffersTask task) {
            loadFailed = true;
            offers = null;
            showOffersList();
        }
    }

    /**
     * onStart shows the progress layout, and onResult stores the list, which may be empty. The
     * messages passed to onError are not shown; the generic error path is used instead.
     */
    private class OffersLoadListener
            implements OfferListTask.Listener {
        @Override
        public void onStart() {
            loadFailed = true;
            offers = null;
            showOffersList();
        }

        @Override
        public void onResult(OfferListTask task, ArrayList<Offer> offers) {
            loadFailed = false;
            OfferListActivity.this.offers = offers;
            showOffersList();
        }

        @Override
        public void onError(ArrayList<String> messages) {
            loadFailed = false;
            offers = null;
            showOffersList();
        }
    }

    private class RefetchClickListener
            implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadData();
        }
    }

    private class OfferClickListener
            implements OfferTouchListener {
        @Override
        public void onOfferTouch(Offer offer) {
            // Header rows in the list are not offers to open.
            if (offer.isHeader()) {
                return;
            }

            Log.i("Offer List", String.format("Selected %1$s (%2$s)",
                    offer.getName(), offer.getOffer()));
            openOffer(offer);
        }
    }

    private void showPhonePermissionDialog() {
        // Disabling the app flag first keeps checkCallPermission from showing this dialog again,
        // so OK leads straight to the system request. "No thanks" does nothing, and the phone
        // controls stay hidden.
        app.setEnabled(false);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.cs__offer__phone_permission_title);
        builder.setMessage(R.string.cs__offer__phone_permission_explanation);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCallPermission();
                    }
                });
        builder.setNegativeButton(R.string.no_thanks, null);

        builder.show();
    }

}
