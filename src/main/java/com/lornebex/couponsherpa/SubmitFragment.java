/*
 * Screen fragment that inflates the submit layout and keeps a reference to its button. On each
 * start it sends a Google Analytics screen-view hit and resets the action bar title. submitClick
 * opens the device camera.
 */
package com.lornebex.couponsherpa;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

public class SubmitFragment extends SherlockFragment {
	private CouponSherpaApp app;
	private static final String analyticsTag = "Submit";
	
	Button submit_button;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the application object is not a CouponSherpaApp.
		app = (CouponSherpaApp) getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.i("onCreateView");
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.submit_fragment, container, false);
		initViews(layout);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Because this runs on every start, returning to the screen sends another hit.
		EasyTracker tracker = EasyTracker.getInstance(getSherlockActivity());
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// "&cd" is the screen name parameter
		hitParameters.put("&cd", analyticsTag);
		tracker.send(hitParameters);
		
		getSherlockActivity().getSupportActionBar().setTitle(R.string.coupon_sherpa);
	}
	
	/**
	 * Only finds the button; no click listener is attached here.
	 */
	private void initViews(ViewGroup container) {
		submit_button = (Button) container.findViewById(R.id.submit_button);
	}
	
	/**
	 * Uses startActivity rather than startActivityForResult, so the captured image never comes
	 * back to this fragment.
	 */
	public void submitClick(View v) {
		MyLog.i("submit");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	startActivity(camera);
	}

}
