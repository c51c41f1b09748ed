/*
 * Shows a title-less list of sharing options from ShareListAdapter and acts on a tap, then
 * finishes. Row 0 asks the application to open the rating flow; every other row shares a
 * plain-text subject and message taken from string resources.
 */
package com.lornebex.couponsherpa.feedback;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;

public class ShareActivity extends Activity {

	CouponSherpaApp app;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_layout);
        app = (CouponSherpaApp) getApplicationContext();
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ShareListAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the position is checked, so the order of the options array decides which
				// row rates and which rows share.
				if (position == 0) {
					app.rateApp();
					finish();
				} else {
					Resources resources = getResources();
					String subject = resources.getString(R.string.share_subject);
					String text = resources.getString(R.string.share_message_plain);
					app.share(null, subject, text, null);
					finish();
				}
			}
        });
    }

}
