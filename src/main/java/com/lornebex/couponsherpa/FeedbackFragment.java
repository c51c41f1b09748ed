/*
 * Shows the feedback screen, a scrolling layout with two buttons: one opens ShareActivity and the
 * other calls the application's reportIssue method. onCreate caches the application object and its
 * resources. onCreateView inflates the layout and attaches the button listeners. Each onStart
 * sends an analytics screen hit and sets the action bar title.
 */
package com.lornebex.couponsherpa;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

public class FeedbackFragment extends SherlockFragment {
    public final static String tag = "FeedbackFragment";
    public final static String analyticsTag = "Feedback";

	CouponSherpaApp app;
	Button rate_button;
	Button problem_button;
	Resources r;

	public static FeedbackFragment newInstance() {
		FeedbackFragment frag = new FeedbackFragment();
		
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// The problem button's listener needs the application object, so it is taken here before
    	// any view exists.
    	app = (CouponSherpaApp) getActivity().getApplicationContext();
    	r = app.getResources();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, 
							  ViewGroup container,
							  Bundle savedInstanceState) {
    	MyLog.i("onCreateView");
    	int layoutId = R.layout.feedback_fragment;
    	// The layout root must be a ScrollView or this cast fails; initViews then finds both
    	// buttons inside it.
    	ScrollView layout = (ScrollView) inflater.inflate(layoutId, container, false);
    	
    	initViews(layout);
    	
    	return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker tracker = EasyTracker.getInstance(getSherlockActivity());
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("&cd", analyticsTag);
		tracker.send(params);
		// Set on each start so the title is right whenever the fragment becomes visible again.
		getSherlockActivity().getSupportActionBar().setTitle(R.string.coupon_sherpa);
	}
	
	private void initViews(ViewGroup layout) {
		rate_button = (Button) layout.findViewById(R.id.rate_button);
		rate_button.setOnClickListener(new RateButtonListener());
		problem_button = (Button) layout.findViewById(R.id.problem_button);
		problem_button.setOnClickListener(new ProblemButtonListener());
	}

	private class RateButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			startActivity(intent);
		}
	}

	private class ProblemButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			app.reportIssue();
		}
	}
}
