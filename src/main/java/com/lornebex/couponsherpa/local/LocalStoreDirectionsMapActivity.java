/*
 * Shows a map route from the user's location to one store. onCreate reads the LocalStoreParcel
 * extra "localStore" and the Location extra "l", titles the toolbar, requests the map
 * asynchronously and loads a banner ad. onMapReady configures the map, frames the store or the US
 * bounds, and then starts a DirectionsLoader. onLoadFinished draws the route as a red polyline or
 * shows an error, then animates the camera to the loader's bounds. The loader starts only after
 * map is assigned, because the finish callback draws on it.
 */
package com.lornebex.couponsherpa.local;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.network.DirectionsLoader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;

import java.util.List;
import java.util.Locale;

public class LocalStoreDirectionsMapActivity extends AppCompatActivity
    implements OnMapReadyCallback, LoaderManager.LoaderCallbacks<List<LatLng>> {

    private SupportMapFragment mapFragment;
    private GoogleMap map;

    private LocalStore store;
    private Location userLocation;
    private AdView adView;

    private MarkerOptions createMarkerOptions(LocalStore store) {
        return new MarkerOptions()
                .position(store.getPosition())
                .title(store.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs__store__directions_map_activity);

        Intent intent = getIntent();
        LocalStoreParcel storeWrapper = intent.getParcelableExtra("localStore");
        // A missing parcel leaves store null. The toolbar then keeps its default title and the map
        // falls back to the US view.
        store = storeWrapper != null ? storeWrapper.getLocalStore() : null;
        userLocation = intent.getParcelableExtra("l");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (store != null) {
                actionBar.setTitle(store.getName());
            }
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // All map setup waits for onMapReady, which receives the map once it is available.
        mapFragment.getMapAsync(this);

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("AFD152D2B299504404E96D8D211D10D6")
                .build();
        // The ad is loaded here and released in onDestroy.
        adView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy().
        adView.destroy();
        super.onDestroy();
    }

    /** The toolbar's Up arrow acts like Back. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        try {
            // This throws SecurityException when location permission is missing. The exception is
            // caught, so the map still loads, just without the my-location layer.
            this.map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Log.w("Directions", e.getMessage());
        }
        UiSettings settings = this.map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // Every gesture is switched off first, and then scroll and zoom are switched back on
        // individually. Reversing this order would let the all-off call override them.
        settings.setAllGesturesEnabled(false);
        settings.setCompassEnabled(true);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Giving explicit width and height lets newLatLngBounds work before the map view has been
        // laid out.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        CameraUpdate cameraUpdate;
        LatLngBounds bounds;
        int padding;

        if (store != null) {
            map.addMarker(createMarkerOptions(store));
            // These bounds are a single point, the store, with 160 px padding.
            bounds = new LatLngBounds(store.getPosition(), store.getPosition());
            padding = 160;
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        } else {
            bounds = GeoUtils.usBounds();
            padding = 16;
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        }

        map.moveCamera(cameraUpdate);

        // The loader starts here rather than in onCreate so that map is already set when
        // onLoadFinished runs. forceLoad triggers the fetch immediately.
        getSupportLoaderManager().initLoader(53582, null, this).forceLoad();
    }

    @Override
    public Loader<List<LatLng>> onCreateLoader(int id, Bundle args) {
        // The route runs from the location extra to the store, with both converted through
        // GeoUtils.
        LatLng origin = GeoUtils.locationToLatLng(userLocation);
        LatLng destination = GeoUtils.storeToLatLng(store);
        return new DirectionsLoader(this, origin, destination);
    }

    @Override
    public void onLoaderReset(Loader<List<LatLng>> loader) {

    }

    private void showNoDirectionsError() {
        String fmt = getString(R.string.cs__local__no_directions__error__format);
        // The format string is filled with the store's name.
        String msg = String.format(Locale.US, fmt, store.getName());
        View mapView = mapFragment.getView();
        if (mapView != null) {
            // An indefinite Snackbar stays until dismissed. Nothing is shown if the map fragment
            // has no view.
            Snackbar.make(mapView, msg, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<LatLng>> loader, List<LatLng> directions) {
        Log.e("Directions", "Adding polyline.");

        // An empty route shows the error instead of a line. The camera still moves to the loader's
        // bounds below in both cases.
        if (directions.size() == 0) {
            showNoDirectionsError();
        } else {
            PolylineOptions options = new PolylineOptions()
                    .addAll(directions);
            options.color(ContextCompat.getColor(this, R.color.red_normal));
            map.addPolyline(options);
        }

        // The cast holds because onCreateLoader only ever creates a DirectionsLoader. The 16 px
        // padding keeps the route off the map's edges.
        DirectionsLoader asyncLoader = (DirectionsLoader) loader;
        LatLngBounds bounds = asyncLoader.getBounds();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 16);
        map.animateCamera(cameraUpdate);
    }

}
