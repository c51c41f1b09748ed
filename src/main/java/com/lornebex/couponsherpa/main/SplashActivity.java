/*
 * Shows a splash screen while three pieces of start-up work finish, then opens the tutorial on the
 * first launch or the main screen on any other. onStart counts the launch, starts a poller on a
 * main-thread handler, clears the Volley cache when the app reports it is due, and checks Google
 * Play services; when services are present, a loader registers for GCM and then starts a second
 * loader that fetches the user Type. Three flags mark cache cleared, services ready and user data
 * loaded, and the poller launches once all three are set or 15 seconds have passed, keeping the
 * splash visible for at least 4 seconds.
 */
package com.lornebex.couponsherpa.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ClearCacheRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Type;
import com.lornebex.couponsherpa.tutorial.TutorialActivity;

import app.network.GcmRegisterLoader;
import app.network.InitializeLoader;

public class SplashActivity extends FragmentActivity {
  /**
   * Run by the ClearCacheRequest once the disk cache is cleared; records the clear on the app and
   * sets one of the flags the poller waits on.
   */
  private class CacheClearedCallback implements Runnable {
    @Override
    public void run() {
      app.recordCacheClear();
      cacheCleared = true;
    }
  }

  /**
   * Builds the registration loader from the stored ID, the version it was registered for and the
   * current version. On finish the returned ID is stored; only a non-empty ID is marked registered
   * and passed to the beacon monitor. Either way services count as ready and the Type loader
   * starts afterwards, so its request carries the new ID.
   */
  private class GcmLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
    @Override
    public Loader<String> onCreateLoader(final int i, final Bundle bundle) {
      String senderID = app.getString(R.string.gcm_project_id);
      final String regId = app.getGcmRegistrationId();
      int regVersion = app.getGcmRegisteredVersion();
      int appVersion = app.getVersionCode();
      return new GcmRegisterLoader(app, senderID, regId, regVersion, appVersion);
    }

    @Override
    public void onLoadFinished(final Loader<String> loader, final String gcmId) {
      Log.d("Splash", "The GCM Registration ID is");
      Log.d("Splash", gcmId);
      app.setGcmRegistrationId(gcmId);
      if (!gcmId.isEmpty()) {
        app.setGcmRegisteredVersion();
        initBeacons(gcmId);
      }
      servicesReady = true;
      startTypeLoader();
    }

    @Override
    public void onLoaderReset(final Loader<String> loader) {
    }
  }

  private class LaunchMainRunnable implements Runnable {
    @Override
    public void run() {
      // onStart increments the launch count before this runs, so a count of 1 means the first
      // launch and routes to the tutorial; finish keeps the splash off the back stack.
      Class<?> next = app.getLaunchCount() == 1 ? TutorialActivity.class : MainActivity.class;
      Intent intent = new Intent(SplashActivity.this, next);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    }
  }

  private class ReadyPoller implements Runnable {
    @Override
    public void run() {
      // Times are in milliseconds from System.nanoTime. Example: all three ready at 1 500 ms posts
      // the launch 2 500 ms later; still waiting at 15 250 ms launches with no delay. Otherwise it
      // checks again every 250 ms.
      long now = System.nanoTime() / 1000000L;
      long duration = now - startTime;
      if ((userDataLoaded && cacheCleared && servicesReady) || duration > 15000) {
        // Finish! Keep the splash on screen for at least four seconds.
        long delay = Math.max(0, 4000 - duration);
        LaunchMainRunnable runnable = new LaunchMainRunnable();
        handler.postDelayed(runnable, delay);
      } else {
        handler.postDelayed(this, 250 /* milliseconds */);
      }
    }
  }

  private class TypeLoaderCallbacks implements LoaderManager.LoaderCallbacks<Type> {
    @Override
    public Loader<Type> onCreateLoader(final int id,
                                             final Bundle args) {
      // Sends the device ID, version name and whatever GCM ID is stored when the loader is
      // created; the result is kept on the app and marks user data loaded.
      return new InitializeLoader(SplashActivity.this, app.getAndroidId(),
          app.getVersionName(), app.getGcmRegistrationId());
    }

    @Override
    public void onLoaderReset(final Loader<Type> loader) {
    }

    @Override
    public void onLoadFinished(final Loader<Type> loader,
                               final Type type) {
      app.setType(type);
      userDataLoaded = true;
    }
  }

  private CouponSherpaApp app;
  private Handler handler;
  private long startTime;

  /**
   * Each flag is set true by one start-up path; the poller launches once all three are true.
   */
  private boolean userDataLoaded;
  private boolean cacheCleared;
  private boolean servicesReady;

  private void initBeacons(String gcmId) {
    M2MBeaconMonitor.b(this, gcmId);
  }

  /**
   * Returns true only when services are available. A recoverable error shows the Play services
   * dialog unless the app records it as already shown, with the answer coming back under 16807; if
   * it was shown before, nothing starts and the 15-second limit ends the wait. A non-recoverable
   * error skips GCM and starts the Type loader directly.
   */
  private boolean checkPlayServices() {
    Log.i("Splash", "Checking play services.");
    int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    Log.i("Splash", String.format("The result: %d", code));
    if (code != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
        if (!app.isGpsDialogPresented()) {
          GooglePlayServicesUtil.getErrorDialog(code, this, 16807).show();
          app.setGpsDialogPresented();
        }
      } else {
        showNoServicesMessage();
        servicesReady = true;
        startTypeLoader();
      }
      return false;
    }
    return true;
  }

  private void startTypeLoader() {
    LoaderManager manager = getSupportLoaderManager();
    TypeLoaderCallbacks callbacks = new TypeLoaderCallbacks();
    // Loader ids 1 and 2 keep the Type and GCM loaders apart; forceLoad begins the load right
    // away.
    manager.initLoader(1, null, callbacks).forceLoad();
  }

  private void startGcmLoader() {
    Log.i("Splash", "registerGCMServices");
    LoaderManager manager = getSupportLoaderManager();
    GcmLoaderCallbacks callbacks = new GcmLoaderCallbacks();
    manager.initLoader(2, null, callbacks).forceLoad();
  }

  private void showNoServicesMessage() {
    Toast.makeText(this, R.string.no_google_services, Toast.LENGTH_SHORT).show();
    Log.w("Splash", "Google Play Services are not present on this device.");
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // After the Play services dialog, availability is checked again: success starts GCM
    // registration, otherwise start-up continues without it.
    if (requestCode == 16807) {
      int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
      if (status == ConnectionResult.SUCCESS) {
        startGcmLoader();
      } else {
        showNoServicesMessage();
        servicesReady = true;
        startTypeLoader();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_screen);
    // The flags are reset only here; onStart does not clear them, so work that finished before a
    // stop still counts.
    userDataLoaded = false;
    cacheCleared = false;
    servicesReady = false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // startTime is taken before any work begins, so the poller's 4- and 15-second limits count
    // from this point.
    startTime = System.nanoTime() / 1000000;

    app = (CouponSherpaApp)getApplicationContext();
    app.incrementLaunchCount();
    app.sendScreenName("Splash");

    handler = new Handler();
    handler.post(new ReadyPoller());

    if (app.isCacheClearDue()) {
      Log.i("Splash", "Clearing the Volley cache.");
      app.getRequestQueue().add(new ClearCacheRequest(app.createDiskCache(),
          new CacheClearedCallback()));
    } else {
      cacheCleared = true;
    }
    if (checkPlayServices()) startGcmLoader();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Removing every callback stops the poller and any pending launch; the next onStart restarts
    // the poller and increments the launch count again.
    handler.removeCallbacksAndMessages(null);
    CouponSherpaApp.onActivityPaused(this);
  }
}
