/*
 * Presents the feedback screen: onCreateView inflates a scrolling layout and attaches one listener
 * per button, and each listener hands off to another screen or to the application object. The rate
 * button opens ShareActivity, the newsletter button opens EmailActivity, and the problem button
 * calls reportIssue on the application. The application reference is cached in onCreate, which
 * runs before onStart, where it is used to report the screen view and reset the action bar title.
 */
package com.lornebex.couponsherpa.feedback;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MyLog;

public class FeedbackFragment extends SherlockFragment {

	CouponSherpaApp app;
	Resources resources;
	Button rate_button;
	Button newsletter_button;
	Button problem_button;
	public static final String tag = "FeedbackFragment";
	public static final String ScreenName = "Feedback";

	/**
	 * Reads no arguments from a Bundle, so this builds the same fragment as the public no-argument
	 * constructor the framework uses when it re-creates fragments.
	 */
	public static FeedbackFragment newInstance() {
		FeedbackFragment fragmentDemo = new FeedbackFragment();
		return fragmentDemo;
	}

    public FeedbackFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the App and Resources members for later use
		app = (CouponSherpaApp) getActivity().getApplicationContext();
		resources = app.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Log the onCreateView event
		MyLog.i("onCreateView");
		// Inflate the layout from XML
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.feedback_fragment, container, false);
		// Initialize the buttons in the layout
		initViews(layout);
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Report the screen view
		app.report(ScreenName);
		// Set the title to the default "Coupon Sherpa"
		getSherlockActivity().getSupportActionBar().setTitle(R.string.coupon_sherpa);
	}
	
	/**
	 * Buttons are looked up inside the inflated layout rather than through the activity, because
	 * onCreateView calls this before the layout is attached to the container.
	 */
	private void initViews(ViewGroup layout) {
		rate_button = (Button) layout.findViewById(R.id.rate_button);
		rate_button.setOnClickListener(new RateButtonListener());
		newsletter_button = (Button) layout.findViewById(R.id.newsletter_button);
		newsletter_button.setOnClickListener(new NewsletterButtonListener());
		problem_button = (Button) layout.findViewById(R.id.problem_button);
		problem_button.setOnClickListener(new ProblemButtonListener());
	}
	
	private class RateButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			startActivity(intent);
		}
		
	}

	private class NewsletterButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), EmailActivity.class);
			// Passing the cancel text as the negative-button extra makes EmailActivity finish back
			// to this screen on either button, instead of launching MainActivity.
			intent.putExtra(EmailActivity.K.negativeButtonText, getString(R.string.cancel));
			startActivity(intent);
		}
	}
	
	private class ProblemButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Report the problem
			app.reportIssue();
		}
		
	}
}
