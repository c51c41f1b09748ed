package com.lornebex.couponsherpa.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.category.CategoryListActivity;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import testsupport.AppScreens;
import testsupport.Looping;

/** The main screen's nearby tab: location, the stores on the map and in the list, filters, paging. */
@RunWith(RobolectricTestRunner.class)
// a phone's screen, which the list of six stores fits
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearbyTest {
    /** By the stand-in's stores: Apex Pizza at 350 Fifth Ave (5001). */
    private static final LatLng MIDTOWN = new LatLng(40.7484, -73.9857);

    /** The map looks for a search to make each second: the main looper's clock runs on while a test waits. */
    private static final Duration STEP = Duration.ofMillis(250);

    @Rule
    public AppScreens screens = new AppScreens();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen, its nearby tab chosen in the drawer; location permitted or not. */
    private MainActivity nearby(boolean located) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AppScreens.choose(main, R.id.cs__main__nav__nearby);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return main;
    }

    private static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Where the map's markers are, sorted. */
    private static List<String> markers(GoogleMap map) {
        List<String> at = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            at.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        at.sort(null);
        return at;
    }

    /** Chooses an item of the search bar's overflow menu, as a tap on it does. */
    private static void menu(MainActivity main, int id) {
        for (MenuItemImpl item : ((FloatingSearchView) main.findViewById(R.id.searchView)).getCurrentMenuItems()) {
            if (item.getItemId() == id) {
                item.invoke();
            }
        }
    }

    @Test
    public void asksForLocationAndGetsFixesOnceGranted() {
        MainActivity main = nearby(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted, granted, granted});
        assertTrue(main.isLocationEnabled());
        AppScreens.fix(MIDTOWN.latitude, MIDTOWN.longitude);
        Looping.until(STEP, () -> main.getLastLocation() != null);
        assertEquals(MIDTOWN.longitude, main.getLastLocation().getLongitude(), 0);
    }

    @Test
    public void storesNearTheDeviceOnTheMapThenInTheListPageByPage() {
        AppScreens.fix(MIDTOWN.latitude, MIDTOWN.longitude);
        MainActivity main = nearby(true);
        GoogleMap map = map(main);
        // the four nearest within two miles: the first page
        Looping.until(STEP, () -> map.getMarkers().size() == 4);
        assertEquals("[40.741,-73.9897, 40.7484,-73.9857, 40.7527,-73.9772, 40.758,-73.9855]", markers(map).toString());

        menu(main, R.id.cs__local__list_item);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // the list asks for the next page as its end shows; that page is the last, so no row waits for more
        Looping.until(STEP, () -> list.getAdapter().getItemCount() == 6 && list.getChildCount() == 6);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += ((TextView) list.getChildAt(i).findViewById(R.id.primary_text_view)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.secondary_text_view)).getText() + "; ";
        }
        assertEquals("Apex Pizza 0.0 mi; Bolt Electronics 0.5 mi; Dapper Cleaners 0.6 mi; Ember Coffee 0.7 mi; "
                + "Ember Coffee 1.2 mi; 7th Street Deli 1.5 mi; ", rows);

        list.getChildAt(1).performClick();
        Intent offers = shadowOf(main).getNextStartedActivity();
        assertEquals(OfferListActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("5003", ((LocalStoreParcel) offers.getParcelableExtra("localStore")).getLocalStore().getGeo_id());
        assertEquals(MIDTOWN.latitude, ((Location) offers.getParcelableExtra("l")).getLatitude(), 0);

        // back: from the list to the map, with both pages' stores, then from the map to home
        main.onBackPressed();
        Looping.until(STEP, () -> map.getMarkers().size() == 6);
        // zoomed out, the six are one cluster
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MIDTOWN, 10));
        Looping.until(STEP, () -> map.getMarkers().size() == 1);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.map_view).isShown());
        assertTrue(main.findViewById(R.id.featured_section_container).isShown());
    }

    @Test
    public void theCategoryAndTheQueryNarrowTheStores() {
        AppScreens.fix(MIDTOWN.latitude, MIDTOWN.longitude);
        MainActivity main = nearby(true);
        GoogleMap map = map(main);
        Looping.until(STEP, () -> map.getMarkers().size() == 4);

        menu(main, R.id.cs__local__category_item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("local", pick.intent.getStringExtra("type"));
        CategoryListActivity picker = Robolectric.buildActivity(CategoryListActivity.class, pick.intent).setup().get();
        ListView categories = picker.findViewById(R.id.category_listview);
        Looping.until(STEP, () -> categories.getCount() == 3);
        assertEquals("Food", ((TextView) categories.getChildAt(1).findViewById(R.id.title_view)).getText().toString());
        shadowOf(categories).performItemClick(1);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // food within the mile the map shows: Apex Pizza and Ember Coffee at Times Square
        Looping.until(STEP, () -> markers(map).toString().equals("[40.7484,-73.9857, 40.758,-73.9855]"));

        FloatingSearchView search = main.findViewById(R.id.searchView);
        search.setSearchFocused(true);
        search.setSearchText(" ember ");
        search.clearSearchFocus();
        Looping.until(STEP, () -> markers(map).toString().equals("[40.758,-73.9855]"));
        // a query of two words reaches the server as typed
        search.setSearchFocused(true);
        search.setSearchText("apex pizza");
        search.clearSearchFocus();
        Looping.until(STEP, () -> markers(map).toString().equals("[40.7484,-73.9857]"));

        // the picker again; its Up arrow, like Back: nothing changes
        picker = Robolectric.buildActivity(CategoryListActivity.class, pick.intent).setup().get();
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[40.7484,-73.9857]", markers(map).toString());
    }

    @Test
    public void withoutALocationTheMapWaitsForTheUserToZoomIn() {
        MainActivity main = nearby(false);
        GoogleMap map = map(main);
        Looping.until(STEP, () -> AppScreens.texts(main.findViewById(R.id.coordinator)).contains("Zoom in to see stores."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(map.getMarkers().isEmpty());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MIDTOWN, 15));
        Looping.until(STEP, () -> map.getMarkers().size() == 4);
    }

    @Test
    public void withNoStoreNearTheMapShowsTheAreaSearchedAndNoList() {
        LatLng chicago = new LatLng(41.8781, -87.6298);
        AppScreens.fix(chicago.latitude, chicago.longitude);
        MainActivity main = nearby(true);
        GoogleMap map = map(main);
        // first at the device, close in; then out to the two miles searched around it
        Looping.until(STEP, () -> map.getCameraPosition().zoom < 16);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(chicago.latitude, map.getCameraPosition().target.latitude, 0.001);
        LatLng twoMilesNorth = new LatLng(chicago.latitude + 2 / 69.0, chicago.longitude);
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(twoMilesNorth));
        // and no list of none
        menu(main, R.id.cs__local__list_item);
        assertNull(((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter());
    }
}
