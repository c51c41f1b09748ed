/*
 * Test screen for the Sense360 library. The start button starts the library and keeps the session
 * id it returns. The other two buttons run the library's data-collection check and its
 * survey-notification trigger for that session. When the screen is created, the session id is read
 * from app.getSenseStatus(), and if it is zero or more the data check runs at once. While the id
 * is negative, both test buttons show a toast and do nothing else.
 */
package com.lornebex.couponsherpa.sense360;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.testing.Sense360Testing;

public class Sense360TestActivity extends AppCompatActivity {
	/**
	 * -1 means no session yet; any negative value makes the data and notification buttons refuse.
	 */
	private int sessionId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs__sense360__test_activity);
		
		final CouponSherpaApp app = (CouponSherpaApp) getApplicationContext();
		
		Button startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("Sense360 Test Activity", "---- Starting Sense360 ----");
				// The returned id replaces whatever getSenseStatus gave, and it is also shown on
				// the button.
				sessionId = Sense360.start(app, false);
				((Button) view).setText("Start Sense360 -> " + sessionId);
			}
		});
		
		// This overwrites the -1 default before any click, so a non-negative status from the app
		// enables the test buttons without pressing start.
		sessionId = app.getSenseStatus();
		if ( sessionId >= 0 ) {
			Sense360Testing.verifyDataCollection(this, sessionId);
		}
		
		Button dataButton = findViewById(R.id.dataButton);
		dataButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( sessionId < 0 ) {
					Toast.makeText(Sense360TestActivity.this, "Start Sense360 first.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Log.i("Sense360 Test Activity", "---- Testing Data ----");
				Sense360Testing.verifyDataCollection(Sense360TestActivity.this, sessionId);
			}
		});
		
		Button notificationButton = findViewById(R.id.notificationButton);
		notificationButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( sessionId < 0 ) {
					Toast.makeText(Sense360TestActivity.this, "Start Sense360 first.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Log.i("Sense360 Test Activity", "---- Testing Notifications ----");
				Sense360Testing.triggerSurveyNotification(app);
			}
		});
	}
	
}
