package com.lornebex.couponsherpa.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MyLog;

/**
 * Screen with a submit button, whose action opens the camera.
 */
public class SubmitFragment extends SherlockFragment {

	private CouponSherpaApp app;
	Button submit_button;
	private static final String ScreenName = "Submit";

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public SubmitFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity() is available from onCreate, so the application context is fetched here.
		super.onCreate(savedInstanceState);
		// Set the App member for later use
		app = (CouponSherpaApp) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Log the onCreateView event
		MyLog.i("onCreateView");
		// Inflate the layout from XML
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.submit_fragment, container, false);
		// Initialize the button in the layout
		initViews(layout);
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Report the screen view
		app.sendScreenName(ScreenName);
		// Set the title to the default "Coupon Sherpa"
		getSherlockActivity().getSupportActionBar().setTitle(R.string.coupon_sherpa);
	}
	
	private void initViews(ViewGroup layout) {
		submit_button = (Button) layout.findViewById(R.id.submit_button);
	}
	
	/**
	 * Starts the camera without asking for a result, so any photo taken is never returned here. If
	 * no app handles ACTION_IMAGE_CAPTURE, startActivity throws ActivityNotFoundException.
	 */
	public void submitClick(View view) {
		MyLog.i("submit");
		// Invoke the camera activities
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivity(camera);
	}
}
