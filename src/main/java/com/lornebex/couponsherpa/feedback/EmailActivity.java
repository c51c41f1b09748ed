package com.lornebex.couponsherpa.feedback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.app.MainActivity;
import com.lornebex.couponsherpa.app.MyLog;

import java.util.regex.Pattern;

/**
 * Newsletter sign-up form. The K.negativeButtonText extra decides where both buttons lead. If it
 * is present, they return to the caller. If it is absent, they open MainActivity.
 */
public class EmailActivity extends SherlockFragmentActivity {

	private CouponSherpaApp app;
	private EditText emailView;
	private CheckedTextView codesTextView;
	private CheckedTextView cardsTextView;
	private CheckedTextView samplesTextView;
	private Button noButton;
	private String negativeButtonText;
	
	public static final String ScreenName = "Newsletter";

	/**
	 * Intent extra keys that this activity reads.
	 */
	public static class K {
		public static final String negativeButtonText = "negativeButtonText";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_form);
		// Set the App member for later use
		app = (CouponSherpaApp) getApplicationContext();
		// Set up the action bar
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setTitle(R.string.email_form_title);
		// Save the views
		initViews();
		// Get any extras passed in the Intent
		Intent intent = getIntent();
		// With no extra, negativeButtonText stays null. The layout's own button label is kept, and
		// both buttons go on to launchMainActivity.
		if (intent != null) {
			negativeButtonText = intent.getStringExtra(K.negativeButtonText);
		}
		// If we have text for the negative button,
		if (negativeButtonText != null) {
			// Set the text for the negative button
			noButton.setText(negativeButtonText);
		}
	}

	@Override
	public void onStart() {
		// This runs on every start, but the email field is filled from the accounts only while it
		// is empty, so anything typed is kept. A null result leaves the field empty.
		super.onStart();
		// Report the screen view
		app.report(ScreenName);
		// Set the email address found in the accounts
		if (emailView.getText().length() == 0) {
			emailView.setText(primaryEmailAddress());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void initViews() {
		emailView = (EditText) findViewById(R.id.email_form_email);
		codesTextView = (CheckedTextView) findViewById(R.id.email_codes_view);
		cardsTextView = (CheckedTextView) findViewById(R.id.email_cards_view);
		samplesTextView = (CheckedTextView) findViewById(R.id.email_samples_view);
		noButton = (Button) findViewById(R.id.no_button);
	}

	public void toggle(View view) {
		((CheckedTextView) view).toggle();
	}

	public void buttonYesClicked(View view) {
		String emailAddress = emailView.getText().toString();
		boolean codesRequested = codesTextView.isChecked();
		boolean cardsRequested = cardsTextView.isChecked();
		boolean samplesRequested = samplesTextView.isChecked();
		SubmitEmailAsyncTask submitEmailAsyncTask = new SubmitEmailAsyncTask(emailAddress, codesRequested,
				cardsRequested, samplesRequested);
		// The task holds only the string and flags read above, not the views, so finishing this
		// activity right away does not affect what gets sent.
		submitEmailAsyncTask.execute((Void[]) null);
		// If we have any text for the negative button,
		if (negativeButtonText != null) {
			// Return to the calling Activity
			finish();
			
		} else {
			// Launch the MainActivity
			launchMainActivity();
		}
	}

	public void buttonNoClicked(View view) {
		MyLog.i("No Thanks");
		// If we have text for the negative button,
		if (negativeButtonText != null) {
			// Return to the calling Activity
			finish();
		} else {
			// Launch the MainActivity
			launchMainActivity();
		}
	}
	
	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// The finish() below removes this form, so Back from MainActivity does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@SuppressLint("InlinedApi")
	private String primaryEmailAddress() {
		// Create a Pattern to test for valid email address
		Pattern emailPattern;
		// If we are using an API level less than 8,
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			// Use an explicit email address pattern
			emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
		} else {
			// Use the platform EMAIL_ADDRESS pattern
			emailPattern = Patterns.EMAIL_ADDRESS;
		}
		// Returns the first account name that matches, in the order AccountManager lists them.
		// Returns null when there are no accounts or none match.
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}
}
