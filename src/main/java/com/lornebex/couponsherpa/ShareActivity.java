/*
 * Shows a title-less list from ShareListAdapter. Tapping row 0 asks the app to rate it, and
 * tapping any other row shares a plain-text message; the screen closes after either action.
 */
package com.lornebex.couponsherpa;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

public class ShareActivity extends Activity {
	
	CouponSherpaApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.share_layout);
		
		app = (CouponSherpaApp) getApplicationContext();
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ShareListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// rate the app
				if (position == 0) {
					app.rateApp();
					
					// Finishing right after the action means the list does not stay on screen
					// behind it.
					finish();
				} else { // share the app
					Resources r = getResources();
					String subject = r.getString(R.string.share_subject);
					String message = r.getString(R.string.share_message_plain);
					
					app.share(null, subject, message, null);
					
					finish();
				}
			}
			
		});
	}

}
