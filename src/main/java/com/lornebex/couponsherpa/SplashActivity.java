/*
 * Shows a portrait splash screen while a background InitializeApiTask runs, then opens
 * EmailActivity or MainActivity. Two paths lead to the launch: a timer posted in onStart fires
 * after SPLASH_SCREEN_TIME, and FinishRunnable stores the task's Type in the app, cancels that
 * timer and posts an immediate launch. Every LaunchMainActivityRunnable shares the launchAllowed
 * flag, so the first one to run clears it and any later one returns. onStop cancels the pending
 * timer and clears the flag, so no activity is started once the splash is stopped.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.ExecutionException;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds for handler.postDelayed: the fallback launch fires 4000 ms after
     * onStart if the task has not finished first.
     */
    private final Integer SPLASH_SCREEN_TIME = 4000;

    private Handler handler;
    private InitializeApiTask initTask;
    private LaunchMainActivityRunnable launchRunnable;
    /**
     * True from onStart until the first launch runs or onStop is called; checked by every
     * LaunchMainActivityRunnable instance.
     */
    private boolean launchAllowed;

    private CouponSherpaApp app;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start splash screen
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash_screen);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

        app = (CouponSherpaApp) getApplicationContext();
        this.handler = new Handler();

        // Now we call the webservice
        FinishRunnable finish = new FinishRunnable();
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The device's ANDROID_ID and the app version go to the task, and the same FinishRunnable
        // fills both runnable parameters.
        initTask = new InitializeApiTask(android_id, app.getVersion(), handler, finish, finish);
        initTask.execute(null);

        // We Set the timer for the launch after the duration of the SPLASH_SCREEN_TIME
        LaunchMainActivityRunnable launchMainActivityRunnable = new LaunchMainActivityRunnable();
        // Kept in a field so that onStop and FinishRunnable can remove this exact callback from
        // the handler.
        launchRunnable = launchMainActivityRunnable;
        launchAllowed = true;
        handler.postDelayed(launchMainActivityRunnable, SPLASH_SCREEN_TIME);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Removing the timer alone is not enough, because FinishRunnable may already have posted
        // its own launch runnable; clearing the flag makes that one return too.
        handler.removeCallbacks(launchRunnable);
        launchAllowed = false;
    }

    private class FinishRunnable implements Runnable {
        public void run() {
            Type type = null;
            try {
                // get() waits for the task result; an interruption or a failure inside the task is
                // logged and leaves type null.
                type = initTask.get();
            } catch (InterruptedException e) {
                MyLog.e(e.getMessage());
            } catch (ExecutionException e) {
                MyLog.e(e.getMessage());
            }

            // If we get a null type value, set it to default
            if (type == null) {
                MyLog.e("No type values was received. Using defaults.");
                // Without this fallback the app would be given a null type.
                type = new Type("online","mobile");
            }
            app.setType(type);

            LaunchMainActivityRunnable launchMainActivityRunnable =
              new LaunchMainActivityRunnable();
            // A new runnable instance is posted, but it reads the same outer launchAllowed flag,
            // so it still cannot launch twice.
            handler.removeCallbacks(launchRunnable);
            handler.post(launchMainActivityRunnable);
        }
    }

    /*
     * Worker thread completion timer class that launches the MainActivity.
     */
    private class LaunchMainActivityRunnable implements Runnable {
        public void run() {
            if (!launchAllowed) {
                return;
            }
            // Cleared before starting the activity so a second queued runnable returns at the
            // check above.
            launchAllowed = false;
            CouponSherpaApp app = SplashActivity.this.app;

            Class<?> newClass;
            // A launch count of 0, such as on a first run, routes to EmailActivity; any other
            // count goes to MainActivity.
            if ( app.getLaunchCount() == 0 ) {
                newClass = EmailActivity.class;
            } else {
                newClass = MainActivity.class;
            }

            Intent intent = new Intent(SplashActivity.this, newClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SplashActivity.this.startActivity(intent);
            // Finishing removes the splash so Back does not return to it.
            SplashActivity.this.finish();
        }
    }
}
