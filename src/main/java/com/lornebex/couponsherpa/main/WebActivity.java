/*
 * Hosts one web fragment under a toolbar whose Up arrow acts like the back button. onCreate sets
 * the layout and installs the toolbar as the action bar. onStart reads the URL from the "u" intent
 * extra and adds a WebFragment into the frame container, but only when the frame is still empty.
 * Because of that check, later starts and recreated activities keep the fragment already there.
 */
package com.lornebex.couponsherpa.main;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornebex.couponsherpa.R;

public class WebActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs__main__web_activity);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: { // back icon in action bar
				onBackPressed(); // causes Up button behavior
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Null when the intent carries no "u" extra; the fragment then gets a null URL argument.
		final String defaultUrl = getIntent().getStringExtra("u");

		// Add the web fragment only once; each later start would stack another over it.
		if (getSupportFragmentManager().findFragmentById(R.id.frame) != null) {
			return;
		}

		final WebFragment webFragment = WebFragment.newInstance(defaultUrl);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.frame, webFragment)
				.commit();
	}
}
