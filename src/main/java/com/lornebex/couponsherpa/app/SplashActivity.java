/*
 * Shows the splash screen while three startup jobs finish: clearing the Volley cache when the app
 * asks for it, Google Play Services and GCM registration, and API initialization. onStart starts
 * the cache clear, checks Play Services and begins polling. Each job ends by setting one of three
 * boolean flags, which StatusRunnable polls on the shared Handler. API initialization runs only
 * after the GCM step resolves, so the loader receives whatever registration ID was stored. Once
 * all flags are set, or 15 seconds have passed, the next screen is launched, and the splash stays
 * up for at least 4 seconds.
 */
package com.lornebex.couponsherpa.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ClearCacheRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.feedback.EmailActivity;
import com.lornebex.couponsherpa.model.Type;
import com.lornebex.couponsherpa.task.InitializeApiLoader;
import com.lornebex.couponsherpa.task.RegisterGCMLoader;

public class SplashActivity extends FragmentActivity
{
	/**
	 * Request code passed to the Play Services error dialog; onActivityResult matches on it to
	 * learn the dialog's outcome.
	 */
	public final static int PLAY_SERVICES_ERROR_REQUEST = 16807;
	
	private int ______________Listeners_Etc______________;
	private int ________________Lifecycle________________;
	private int ________________Methods________________;
	
	private CouponSherpaApp app;
	private Handler handler;
	private final static String ScreenName = "Splash";

	/**
	 * These three flags are set from loader, Volley and activity callbacks and read by
	 * StatusRunnable; they are reset only in onCreate, so a restart through onStart keeps the
	 * flags already set.
	 */
	private boolean appIsInitialized;
	private boolean cacheIsCleared;
	private boolean gpsResolved;
	/**
	 * Milliseconds from System.nanoTime, a monotonic clock, so changes to the wall clock do not
	 * affect the elapsed time.
	 */
	private long startTime;
	private final long SPLASH_SCREEN_TIME = 4000L;
	
	private class StatusRunnable implements Runnable
	{
		private static final int interval = 250;

		@Override
		public void run()
		{
			// For example, if all flags are set at 1200 ms, the launch is delayed 2800 ms; at
			// 16000 ms, max(0, -12000) gives 0, so it launches at once.
			long current_time = System.nanoTime() / 1000 / 1000; //milliseconds
			long elapsed_time = current_time - startTime;
			
			if( (appIsInitialized && cacheIsCleared && gpsResolved) || elapsed_time > 15000L)
			{
				// Keep the splash screen up for at least SPLASH_SCREEN_TIME.
				long time_before_launch = Math.max(0, SPLASH_SCREEN_TIME - elapsed_time);
				LaunchMainActivityRunnable next = new LaunchMainActivityRunnable();
				handler.postDelayed(next, time_before_launch);
			}
			else
			{
				// Not ready yet, so poll again in 250 ms; polling stops once a launch is scheduled
				// or onStop clears the handler.
				handler.postDelayed(this, interval);
			}
		}
	}
	
	private class ClearCacheRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Runs as the ClearCacheRequest callback and records in the app that the clear has
			// been done.
			app.setCacheClear();
			cacheIsCleared = true;
		}
	}

	private class LaunchMainActivityRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// A launch count of zero sends the user to EmailActivity instead of MainActivity.
			boolean ftu = app.getLaunchCount() == 0;
			Class cls = ftu ? EmailActivity.class : MainActivity.class;
			
			Intent intent = new Intent(SplashActivity.this, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back does not return to it.
			SplashActivity.this.finish();
		}
	}
	
	private class InitializeAPICallbacks implements LoaderManager.LoaderCallbacks<Type>
	{
		@Override
		public Loader<Type> onCreateLoader(int id, Bundle args)
		{
			// Reads the GCM registration ID at creation, which is why initializeApi is called only
			// after the GCM step has set it.
			return new InitializeApiLoader(SplashActivity.this, app.getAndroidId(), app.getVersionName(), app.getGCMRegistrationId());
		}

		@Override
		public void onLoadFinished(Loader<Type> loader, Type type)
		{
			app.setType(type);
			appIsInitialized = true;
		}

		@Override
		public void onLoaderReset(Loader<Type> loader)
		{
		}
	}
	
	private class RegisterGCMCallbacks implements LoaderManager.LoaderCallbacks<String>
	{
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args)
		{
			String google_project_id = app.getString(R.string.gcm_project_id);
			String gcm_registration_id = app.getGCMRegistrationId();
			int registered_version = app.getGCMRegisteredVersion();
			int current_version = app.getVersionCode();
			
			return new RegisterGCMLoader(app, google_project_id, gcm_registration_id, registered_version, current_version);
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String gcm_registration_id)
		{
			MyLog.d("The GCM Registration ID is");
			MyLog.d(gcm_registration_id);
			app.setGCMRegistrationId(gcm_registration_id);
			
			// An empty ID means registration gave nothing, so the registered version is not
			// recorded and registration will be tried again on a later launch.
			if( ! gcm_registration_id.isEmpty())
			{
				app.setGCMRegisteredVersion();
			}
			
			gpsResolved = true;
			// Loader 1 is chained here so the API call starts after registration has finished.
			initializeApi();
		}

		@Override
		public void onLoaderReset(Loader<String> loader)
		{
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		appIsInitialized = false;
		cacheIsCleared = false;
		gpsResolved = false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Each onStart restarts the 4 s minimum and the 15 s limit from now.
		this.startTime = System.nanoTime() / 1000 / 1000;

		this.app = (CouponSherpaApp) this.getApplicationContext();
		this.app.report(ScreenName);

		handler = new Handler();
		handler.post(new StatusRunnable());
		
		if(app.shouldClearCache())
		{
			MyLog.i("Clearing the Volley cache.");
			RequestQueue queue = app.getRequestQueue();
			ClearCacheRequest request = new ClearCacheRequest(app.getVolleyCache(), new ClearCacheRunnable());
			queue.add(request);
		}
		else
		{
			// No clear is needed, so this flag is set immediately.
			cacheIsCleared = true;
		}
		
		// When this returns false, the error path has already either continued without Play
		// Services or shown the dialog, whose result arrives in onActivityResult.
		if(checkPlayServices())
		{
			registerGCMServices();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		if(handler != null)
		{
			// Removing everything keeps a pending poll or launch from starting an activity after
			// the splash has stopped; onStart posts a fresh poll.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == PLAY_SERVICES_ERROR_REQUEST)
		{
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(result == ConnectionResult.SUCCESS)
			{
				registerGCMServices();
			}
			else
			{
				//The error wasn't resolved, so continue without
				//Google Play Services.
				showGPSErrorToast();
				// Marking this resolved and starting the API call lets startup finish without GCM.
				gpsResolved = true;
				initializeApi();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initializeApi()
	{
		LoaderManager.LoaderCallbacks<Type> init_callback = new InitializeAPICallbacks();
		// initLoader reuses loader 1 if it already exists, and forceLoad makes it load now.
		getSupportLoaderManager().initLoader(1, null, init_callback).forceLoad();
	}
	
	private boolean checkPlayServices()
	{
		MyLog.i("Checking play services.");
		
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		MyLog.i(String.format("The result: %d", result));
		if(result == ConnectionResult.SUCCESS)
		{
			return true;
		}
		
		if(GooglePlayServicesUtil.isUserRecoverableError(result))
		{
			//Let the user resolve the error; the dialog is only
			//presented once.
			
			if(!app.getGPSDialogPresented())
			{
				Dialog error_dialog = 
						GooglePlayServicesUtil.getErrorDialog(
							result,
							this,
							PLAY_SERVICES_ERROR_REQUEST
						);
				
				error_dialog.show();
				app.setGPSDialogPresented();
			}
		}
		else
		{
			//The error can't be resolved, so continue without
			//Google Play Services.
			showGPSErrorToast();
			gpsResolved = true;
			initializeApi();
		}
		
		return false;
	}

	private void registerGCMServices()
	{
		MyLog.i("registerGCMServices");
		
		LoaderManager.LoaderCallbacks<String> callback = new RegisterGCMCallbacks();
		// Loader id 2 keeps this separate from the API loader's id 1.
		getSupportLoaderManager().initLoader(2, null, callback).forceLoad();
	}

	private void showGPSErrorToast()
	{
		int message_id = R.string.no_google_services;
		Toast.makeText(this, message_id, Toast.LENGTH_SHORT).show();
		MyLog.w("Google Play Services are not present on this device.");
	}

}
