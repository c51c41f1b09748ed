package com.lornebex.couponsherpa.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.LocalStore;
import com.lornebex.couponsherpa.model.LocalStoreParcel;
import com.lornebex.couponsherpa.offer.OfferListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DirectionsServer;
import testsupport.AppScreens;
import testsupport.Looping;

/** A local store's offer list: directions to it on a map, and a call to it. */
@RunWith(RobolectricTestRunner.class)
// a phone's screen: the map leaves 160 px around the store
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DirectionsTest {
    @Rule
    public AppScreens screens = new AppScreens();

    private static final LatLng HERE = new LatLng(40.7484, -73.9857);
    private static final LatLng BOLT = new LatLng(40.7527, -73.9772);

    private final Application app = RuntimeEnvironment.getApplication();
    private DirectionsServer directions;

    @Before
    public void startDirections() throws Exception {
        directions = new DirectionsServer();
        System.setProperty("cs.directions.host", directions.authority());
    }

    @After
    public void stopDirections() {
        directions.stop();
        System.clearProperty("cs.directions.host");
    }

    /** The offer list of Bolt Electronics, opened from the nearby map at the device's location. */
    private OfferListActivity offerList() {
        LocalStore bolt = new LocalStore("Bolt Electronics", "102", 1, null, BOLT.latitude, BOLT.longitude, "0.5 mi", "5003", true,
                "89 E 42nd St", "", "New York", "NY", "10017", "212-555-0103");
        Location here = new Location("gps");
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        Intent intent = new Intent(app, OfferListActivity.class).putExtra("localStore", new LocalStoreParcel(bolt)).putExtra("l", here);
        return Robolectric.buildActivity(OfferListActivity.class, intent).setup().get();
    }

    /** Whether the map's view shows all the points. */
    private static boolean fits(GoogleMap map, List<LatLng> points) {
        for (LatLng point : points) {
            if (!map.getProjection().getVisibleRegion().latLngBounds.contains(point)) {
                return false;
            }
        }
        return true;
    }

    private static GoogleMap map(LocalStoreDirectionsMapActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void directionsDrawTheRouteFromTheDeviceAndTheCallButtonDials() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        OfferListActivity offers = offerList();
        offers.findViewById(R.id.address_button).performClick();
        LocalStoreDirectionsMapActivity screen = Robolectric.buildActivity(LocalStoreDirectionsMapActivity.class,
                shadowOf(offers).getNextStartedActivity()).setup().get();
        GoogleMap map = map(screen);
        Looping.until(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(3, route.size());
        assertEquals(HERE.latitude, route.get(0).latitude, 1e-5);
        assertEquals(HERE.longitude, route.get(0).longitude, 1e-5);
        assertEquals(BOLT.latitude, route.get(2).latitude, 1e-5);
        assertEquals(BOLT.longitude, route.get(2).longitude, 1e-5);
        assertEquals("Bolt Electronics", screen.getSupportActionBar().getTitle());
        assertTrue(fits(map, route));
        // the Up arrow, like Back, returns to the offer list
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        offers.findViewById(R.id.phone_button).performClick();
        Intent dial = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: 212-555-0103", dial.getData().toString());
    }

    @Test
    public void aDirectionsErrorLeavesTheMapOnTheStoreAndTheDevice() {
        directions.setAvailable(false);
        OfferListActivity offers = offerList();
        offers.findViewById(R.id.address_button).performClick();
        LocalStoreDirectionsMapActivity screen = Robolectric.buildActivity(LocalStoreDirectionsMapActivity.class,
                shadowOf(offers).getNextStartedActivity()).setup().get();
        GoogleMap map = map(screen);
        Looping.until(() -> AppScreens.texts(screen.getWindow().getDecorView()).contains("No directions found to Bolt Electronics."));
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(1, map.getMarkers().size());
        assertTrue(fits(map, Arrays.asList(HERE, BOLT)));
    }
}
