/*
 * Hosts the main screen: a navigation drawer whose items either swap among three lazily created
 * tab fragments in one container or start other screens, plus a Google API client that tracks
 * location. onCreate builds the client and restores the tab and fragment references from saved
 * state; onStart connects the client and adds the current tab's fragment, and onStop disconnects
 * it. Once connected, updateLocation either asks for fine location permission or starts 20-second
 * updates, and each fix is stored, handed to the app object and forwarded to the home and nearby
 * fragments. The store list is a separate activity whose result picks a tab, and that switch is
 * applied when fragments next resume.
 */
package com.lornebex.couponsherpa.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListenerInterface;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.Navigator;
import com.lornebex.couponsherpa.featured.FeaturedFragment;
import com.lornebex.couponsherpa.local.LocalStoreMapFragment;
import com.lornebex.couponsherpa.sense360.Sense360TestActivity;
import com.lornebex.couponsherpa.store.StoreListActivity;

import app.grocery.GroceryFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Gathers every callback from the API client and the location services into one object, so the
   * same instance goes to the client builder, the settings check and the update request. Its
   * handlers write locationEnabled and lastLocation on the enclosing activity.
   */
  private class LocationCallbacks implements GoogleApiClient.OnConnectionFailedListener,
      GoogleApiClient.ConnectionCallbacks, ResultCallback<LocationSettingsResult>,
      LocationListener {
    @Override
    public void onResult(LocationSettingsResult settingsResult) {
      Log.i("Google Services", "Received location settings result.");
      Log.i("Google Services", settingsResult.toString());
      final Status status = settingsResult.getStatus();
      settingsResult.getLocationSettingsStates();
      // SUCCESS marks location usable and starts updates; RESOLUTION_REQUIRED shows the system
      // settings dialog, whose answer comes back to onActivityResult under 20014;
      // SETTINGS_CHANGE_UNAVAILABLE only marks location off. Any other code leaves locationEnabled
      // unchanged.
      switch (status.getStatusCode()) {
        case LocationSettingsStatusCodes.SUCCESS:
          Log.i("Google Services", "Our location request succeeded.");
          locationEnabled = true;
          updateLocation();
          return;

        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
          Log.w("Google Services", "Our location request needs some resolution.");
          locationEnabled = false;
          try {
            // Show the dialog by calling startResolutionForResult(),
            // and check the result in onActivityResult().
            status.startResolutionForResult(MainActivity.this, 20014);
          } catch (IntentSender.SendIntentException e) {
            // Ignore the error.
            Log.e("Main Activity", String.format("Error requesting location services: %s",
                e.getMessage()));
          }
          return;

        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
          Log.w("Google Services", "Our location request was not satisfied, but" +
              " there is nothing we can do.");
          locationEnabled = false;
      }
    }

    // region GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(final Bundle bundle) {
      Log.i("Google Services", "Connected to Google services.");
      // Updates are requested only after the client connects; without permission, updateLocation
      // asks for it instead, and a later grant reruns checkLocation, which calls updateLocation
      // again on success.
      updateLocation();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
      Log.w("Google Services", String.format("Lost connection to Google services: %d.", cause));
      // The cause is only logged; nothing here reconnects, and the next connect happens in
      // onStart.
      switch (cause) {
        case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
          Log.w("Google Services", "The service was disconnected.");
          break;
        case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
          Log.w("Google Services", "The network connection was lost.");
          break;
        default:
          Log.w("Google Services", String.format("We don't know the cause! (%d)", cause));
          break;
      }
    }
    // endregion

    // region GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(final ConnectionResult result) {
      Log.e("Google Services", String
          .format("Connection to Google services failed: \"%s\".", result.getErrorMessage()));
      // A failure with no resolution is only logged.
      if (result.hasResolution()) {
        try {
          result.startResolutionForResult(MainActivity.this, 49271);
        } catch (IntentSender.SendIntentException e) {
          Log.e("Google Services", String
              .format("Error resolving failure of connection to Google Services: \"%s\"",
                      e.getMessage()));
        }
      }
    }
    // endregion

    // region Location listener
    @Override
    public void onLocationChanged(final Location location) {
      // The nearby fragment is told of the new fix only while visible; hidden, it can read
      // getLastLocation or the app's stored location when shown. The home fragment is told
      // whenever it is added: hidden, it records that a move makes a reload due when shown.
      lastLocation = location;
      app.setLocation(location);
      if (nearbyFragment != null && nearbyFragment.isVisible()) {
        nearbyFragment.onLocationChanged(location);
      }
      if (featuredFragment != null && featuredFragment.isAdded()) {
        featuredFragment.onLocationChanged(location);
      }
    }
    // endregion
  }

  /**
   * Application object cast in onCreate; receives every location fix and handles the contact item.
   */
  private CouponSherpaApp app;
  private DrawerLayout drawerLayout;
  /**
   * Most recent fix: set by onLocationChanged and by getLastLocation in updateLocation, where it
   * can become null, and cleared when the user cancels the settings dialog.
   */
  private Location lastLocation;
  private LocationCallbacks locationCallbacks;
  private GoogleApiClient googleClient;
  private FeaturedFragment featuredFragment;
  private LocalStoreMapFragment nearbyFragment;
  private GroceryFragment groceryFragment;
  /**
   * Tab whose fragment is shown in the container; set in onCreate from saved state or to Home, and
   * changed only by switchTab.
   */
  private MainTab currentTab;
  /**
   * Tab picked by the store list, held until onResumeFragments so the fragment transaction is
   * committed after fragments resume rather than straight from onActivityResult.
   */
  private MainTab pendingTab = null;
  private NavigationView navigationView;
  /**
   * Whether location is usable as far as this activity knows, fed by the settings check, the
   * resolution dialog and the permission result; starts false.
   */
  private boolean locationEnabled = false;

  /**
   * Returns the one fragment for a tab and creates it on first use; the default branch serves Home
   * and any tab not listed. Stores throws because it opens as an activity, so callers must filter
   * it out first.
   */
  private Fragment getFragmentForTab(final MainTab tab) {
    switch (tab) {
      default:
        if (featuredFragment == null) featuredFragment = FeaturedFragment.newInstance();
        return featuredFragment;

      case Grocery:
        if (groceryFragment == null) {
          groceryFragment = new GroceryFragment();
        }
        return groceryFragment;

      case Nearby:
        if (nearbyFragment == null) nearbyFragment = LocalStoreMapFragment.newInstance();
        return nearbyFragment;

      case Stores:
        throw new IllegalStateException("The Stores tab is no longer a Fragment.");
    }
  }

  /**
   * Hides the current fragment and adds or shows the next one in a single transaction. Choosing
   * the current tab does nothing, and Stores starts the store list without touching currentTab,
   * which also keeps getFragmentForTab from throwing.
   */
  private void switchTab(final MainTab nextTab) {
    if (currentTab == nextTab) return;
    if (nextTab == MainTab.Stores) {
      openStores();
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment currentFragment = getFragmentForTab(currentTab);
    Fragment nextFragment = getFragmentForTab(nextTab);
    // Example: the first move from Home to Grocery hides the featured fragment and adds the
    // grocery one; a later move back shows the featured fragment again instead of adding it a
    // second time.
    if (currentFragment.isAdded()) ft.hide(currentFragment);
    if (!nextFragment.isAdded()) {
      ft.add(R.id.container, nextFragment);
    } else {
      ft.show(nextFragment);
    }
    currentTab = nextTab;
    ft.commit();
  }

  /**
   * Interval and fastest interval are both 20 000 ms, so fixes arrive about every 20 seconds and
   * never faster, at balanced power accuracy.
   */
  private LocationRequest createLocationRequest() {
    LocationRequest request = new LocationRequest();
    request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    request.setFastestInterval(20 * 1000);
    request.setInterval(20 * 1000);
    return request;
  }

  /**
   * Skipped unless all three permissions are held; the answer arrives in
   * LocationCallbacks.onResult. onRequestPermissionsResult reruns it once permissions are granted.
   */
  private void checkLocation() {
    if (!hasLocationPermissions()) return;
    LocationSettingsRequest request = new LocationSettingsRequest.Builder()
        .addLocationRequest(createLocationRequest()).build();
    LocationServices.SettingsApi.checkLocationSettings(googleClient, request)
        .setResultCallback(locationCallbacks);
  }

  /**
   * Builds the client without connecting it; onStart connects and onStop disconnects.
   * locationCallbacks must exist before checkLocation and updateLocation pass it on.
   */
  private void startGoogleServices() {
    Log.i("Google Services", "Starting Google services");
    locationCallbacks = new LocationCallbacks();
    googleClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(locationCallbacks)
        .addOnConnectionFailedListener(locationCallbacks)
        .build();
  }

  private void openSense360Test() {
    startActivity(new Intent(this, Sense360TestActivity.class));
  }

  public DrawerLayout getDrawerLayout() {
    return drawerLayout;
  }

  /**
   * The store type goes in the "type" extra; request code 1963 is shared with openStores, so both
   * results choose a tab in onActivityResult.
   */
  public void openStoreList(String type) {
    Intent intent = new Intent(this, StoreListActivity.class);
    intent.putExtra("type", type);
    startActivityForResult(intent, 1963);
  }

  public Location getLastLocation() {
    return lastLocation;
  }

  public boolean isLocationEnabled() {
    return locationEnabled;
  }

  /**
   * True only when fine location, coarse location and internet are all granted; if any is missing,
   * checkLocation does nothing.
   */
  public boolean hasLocationPermissions() {
    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) ==
            PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Without fine location this asks for permissions, first showing an explanation dialog when the
   * system says a rationale should be shown; OK in that dialog asks, while No thanks only
   * dismisses it. With permission it needs a connected client.
   */
  public void updateLocation() {
    String permission = Manifest.permission.ACCESS_FINE_LOCATION;
    boolean granted = ContextCompat.checkSelfPermission(this, permission) ==
        PackageManager.PERMISSION_GRANTED;
    if (!granted) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_location);
        builder.setMessage(R.string.no_location_warning2);
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestLocationPermissions();
          }
        });
        builder.show();
      } else {
        requestLocationPermissions();
      }
      return;
    }
    // Fixes are delivered to locationCallbacks.onLocationChanged; getLastLocation supplies an
    // immediate fix, which replaces lastLocation even when it is null.
    LocationRequest locationRequest = createLocationRequest();
    LocationServices.FusedLocationApi
        .requestLocationUpdates(googleClient, locationRequest, locationCallbacks);
    lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
  }

  /**
   * Request code 1 is the one onRequestPermissionsResult handles itself; other codes go to the
   * base class.
   */
  public void requestLocationPermissions() {
    ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET},
        1);
  }

  public void openStores() {
    startActivityForResult(new Intent(this, StoreListActivity.class), 1963);
  }

  // region Lifecycle

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // 20014 is the settings resolution dialog: OK re-enables location and restarts updates, cancel
    // also drops the stored fix, and any other result code changes nothing.
    switch (requestCode) {
      case 20014:
        switch (resultCode) {
          case Activity.RESULT_OK:
            locationEnabled = true;
            updateLocation();
            break;

          case Activity.RESULT_CANCELED:
            locationEnabled = false;
            lastLocation = null;
            break;
        }
        break;

      case 1963:
        // The store list's result code is taken as a MainTab ordinal; the tab is only stored here
        // and applied in onResumeFragments.
        pendingTab = MainTab.values()[resultCode];
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Back is consumed in order: an open drawer closes; on the nearby map the fragment may handle
    // it, otherwise Home is shown; on grocery Home is shown; anywhere else a dialog asks before
    // leaving.
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
      return;
    }
    if (nearbyFragment != null && nearbyFragment.isVisible()) {
      // Do we want to leave the MapFragment?
      if (!nearbyFragment.handleBackPress()) switchTab(MainTab.Home);
      return;
    }
    if (groceryFragment != null && groceryFragment.isVisible()) {
      switchTab(MainTab.Home);
      return;
    }
    // The app wants to quit.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.icon);
    builder.setTitle(R.string.exit_app_dialog_title);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The real back press runs 200 ms after the dialog closes and calls the base class
        // directly, so the checks and dialog in this override are skipped.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            MainActivity.super.onBackPressed();
          }
        }, 200);
      }
    });
    builder.create().show();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cs__main__main_activity);
    app = (CouponSherpaApp)getApplicationContext();
    drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
    navigationView = (NavigationView)findViewById(R.id.navigationView);
    navigationView.setNavigationItemSelectedListener(this);
    // The client and callbacks must be built before checkLocation, which passes both to the
    // settings API.
    startGoogleServices();
    checkLocation();
    // The featured, nearby and grocery instances are reattached from saved state.
    if (savedInstanceState != null) {
      // The keys "t", "f", "l" and "g" must match those written in onSaveInstanceState.
      currentTab = (MainTab)savedInstanceState.getSerializable("t");
      FragmentManager fm = getSupportFragmentManager();
      featuredFragment = (FeaturedFragment)fm.getFragment(savedInstanceState, "f");
      nearbyFragment = (LocalStoreMapFragment)fm.getFragment(savedInstanceState, "l");
      groceryFragment = (GroceryFragment)fm.getFragment(savedInstanceState, "g");
    } else {
      // A fresh start opens on Home; its fragment is added in onStart.
      currentTab = MainTab.Home;
    }
  }

  @Override
  public boolean onNavigationItemSelected(final MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.cs__main__nav__home:
        switchTab(MainTab.Home);
        break;

      case R.id.cs__main__nav__grocery:
        switchTab(MainTab.Grocery);
        break;

      case R.id.cs__main__nav__stores:
        openStores();
        break;

      case R.id.cs__main__nav__nearby:
        //  Delay the switch when the map fragment has not been added yet.
        int delay = nearbyFragment == null || !nearbyFragment.isAdded() ? 300 : 0;
        // Even a zero delay defers the switch to a later message on the main thread's queue.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            switchTab(MainTab.Nearby);
          }
        }, delay);
        break;

      case R.id.cs__main__nav__newsletter:
        Navigator.openNewsletter(this);
        break;

      case R.id.cs__main__nav__tutorial:
        Navigator.openTutorial(this);
        break;

      case R.id.cs__main__nav__notifications:
        Navigator.openNotifications(this);
        break;

      case R.id.cs__main__nav__location_and_data:
        Navigator.openLocationAndData(this);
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

      case R.id.cs__main__nav__terms:
        Navigator.openTerms(this);
        break;

      case R.id.cs__main__nav__legal:
        Navigator.openLicense(this);
        break;

      case R.id.cs__main__sense360:
        openSense360Test();
        break;
    }
    // The drawer closes for every item, unknown ids included; returning false leaves the item
    // unmarked as selected.
    drawerLayout.closeDrawer(Gravity.START);
    return false;
  }

  @Override
  public void onRequestPermissionsResult(final int responseCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    // The M2MBeaconMonitor calls and the app's start call run on every permission result, before
    // the request code is checked.
    if (M2MBeaconMonitor.a()) {
      M2MBeaconMonitor.g();
      ((CouponSherpaApp)getApplication()).startSense360();
    }
    // When all three permissions are now held, the settings check reruns, and on success it leads
    // to updateLocation.
    if (hasLocationPermissions()) {
      checkLocation();
    }
    // For request code 1 only the first entry, fine location, decides locationEnabled; an empty
    // array means the request was cancelled and counts as denied.
    if (responseCode == 1) {
      if (grantResults.length == 0) {
        //  cancelled
        locationEnabled = false;
      } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        locationEnabled = false;
      } else if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        locationEnabled = true;
        M2MBeaconMonitor.a((M2MListenerInterface)null);
      }
    } else {
      super.onRequestPermissionsResult(responseCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Applies a tab chosen in the store list; pendingTab is cleared afterwards so each choice is
    // applied once.
    if (pendingTab != null) {
      switchTab(pendingTab);
      pendingTab = null;
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Fragments that were never created are not saved; onCreate then reads null for their keys and
    // creates them on demand.
    outState.putSerializable("t", currentTab);
    FragmentManager fm = getSupportFragmentManager();
    if (featuredFragment != null) fm.putFragment(outState, "f", featuredFragment);
    if (nearbyFragment != null) fm.putFragment(outState, "l", nearbyFragment);
    if (groceryFragment != null) fm.putFragment(outState, "g", groceryFragment);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Connecting leads to onConnected and so to updateLocation.
    googleClient.connect();

    FragmentManager fm = getSupportFragmentManager();
    Fragment fg = getFragmentForTab(currentTab);
    // When the current tab's fragment is already in the container, as after restoring it, nothing
    // is added.
    if (!fg.isAdded()) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.container, fg);
      ft.commit();
    }
    CouponSherpaApp.onActivityResumed(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // The client is disconnected here and connected again in onStart, so location work follows the
    // activity's visible lifetime.
    if (googleClient != null) {
      googleClient.disconnect();
    }
    CouponSherpaApp.onActivityPaused(this);
  }
  // endregion
}
