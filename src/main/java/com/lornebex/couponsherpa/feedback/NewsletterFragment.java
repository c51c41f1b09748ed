/*
 * Runs the newsletter sign-up form. onViewCreated binds the views and reads the finish flag, and
 * onResume pre-fills the email from the account address. Submit checks for a non-blank email and a
 * network connection, then starts a NewsletterSubscribeTask with this fragment as its listener.
 * The task's callbacks show progress and then leave the screen through closeOrGoHome with a toast.
 * Cancel leaves the same way, without a toast.
 */
package com.lornebex.couponsherpa.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.network.NewsletterSubscribeTask;

import com.google.android.material.snackbar.Snackbar;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.main.MainActivity;

public class NewsletterFragment extends Fragment implements NewsletterSubscribeTask.Listener {

  private static final String ARG_FINISH = "f";

  public static NewsletterFragment newInstance(boolean finishOnDone) {
    Bundle args = new Bundle();
    args.putBoolean(ARG_FINISH, finishOnDone);
    NewsletterFragment fragment = new NewsletterFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private EditText emailField;
  private SwitchCompat instoreSwitch;
  private SwitchCompat onlineSwitch;
  private SwitchCompat grocerySwitch;
  private Button noButton;
  private Button yesButton;
  /**
   * When true, every exit just finishes the host activity; when false, it opens MainActivity
   * first. The value is set in onViewCreated from the arguments.
   */
  private boolean finishOnDone = false;

  private LinearLayout progressLayout;

  /**
   * Locks every input while a subscribe request runs. The shown code never re-enables them,
   * because success and failure both leave the screen.
   */
  private void setFormEnabled(boolean val) {
    emailField.setEnabled(val);
    instoreSwitch.setEnabled(val);
    onlineSwitch.setEnabled(val);
    grocerySwitch.setEnabled(val);
    noButton.setEnabled(val);
    yesButton.setEnabled(val);
  }

  private void closeOrGoHome() {
    if (finishOnDone) {
      getActivity().finish();
    } else {
      goToMain();
    }
  }

  /**
   * Finishing the host after starting MainActivity keeps Back from returning to the form.
   */
  private void goToMain() {
    Intent mainIntent = new Intent(getActivity(), MainActivity.class);
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(mainIntent);
    getActivity().finish();
  }

  @Override
  public void onSubscribeStarted() {
    progressLayout.setVisibility(View.VISIBLE);
    setFormEnabled(false);
  }

  @Override
  public void onSuccess() {
    // The callback can arrive after the fragment has been detached. getActivity() is then null, so
    // it returns without navigating or showing a toast.
    if (getActivity() == null) {
      return;
    }
    // Only close the activity if asked to, otherwise go to main activity.
    closeOrGoHome();
    // finish() only schedules destruction, so the activity still serves as the toast's context
    // after closeOrGoHome.
    Toast.makeText(getActivity(), R.string.email_thank_you, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onFailure() {
    if (getActivity() == null) {
      return;
    }
    // A failure leaves the screen the same way a success does; only the toast text differs.
    closeOrGoHome();
    Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_LONG).show();
  }

  private class CancelClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      closeOrGoHome();
    }

  }

  private class SubmitClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      String emailAddress = emailField.getText().toString();
      // isEmpty catches "", and the trim check catches whitespace-only input such as "   ". This
      // check runs before the network check, so a blank field reports email_required even when
      // offline.
      if (TextUtils.isEmpty(emailAddress) || emailAddress.trim().length() == 0) {
        // The Snackbar anchors to parent_layout in the activity's hierarchy, which this code
        // expects to be a LinearLayout.
        LinearLayout parentLayout = (LinearLayout) getActivity().findViewById(R.id.parent_layout);
        Snackbar.make(parentLayout, R.string.email_required, Snackbar.LENGTH_LONG).show();
        return;
      }

      boolean instore = instoreSwitch.isChecked();
      boolean online = onlineSwitch.isChecked();
      boolean grocery = grocerySwitch.isChecked();

      CouponSherpaApp app = (CouponSherpaApp)getActivity().getApplicationContext();
      if (!app.isNetworkConnected()) {
        LinearLayout parentLayout = (LinearLayout) getActivity().findViewById(R.id.parent_layout);
        Snackbar.make(parentLayout, R.string.error_no_network_message, Snackbar.LENGTH_LONG).show();
        return;
      }

      NewsletterSubscribeTask task = new NewsletterSubscribeTask(emailAddress, instore, online, grocery);
      // The listener is attached before execute, so onSubscribeStarted and the result callbacks
      // reach this fragment.
      task.setListener(NewsletterFragment.this);
      task.execute((Void) null);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.cs__feedback__newsletter__layout, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, but the field is filled with the account email only while it is
    // empty, so anything the user typed is kept.
    String account = AdVisibility.getAccountEmail(getActivity());
    if (emailField.getText().length() == 0) {
      emailField.setText(account);
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    CouponSherpaApp app = (CouponSherpaApp) getActivity().getApplicationContext();
    app.sendScreenName("Newsletter");
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    progressLayout = (LinearLayout) view.findViewById(R.id.progress_bar_layout);

    emailField = (EditText) view.findViewById(R.id.email_form_email);
    instoreSwitch = (SwitchCompat) view.findViewById(R.id.email_instore_view);
    onlineSwitch = (SwitchCompat) view.findViewById(R.id.email_online_view);
    grocerySwitch = (SwitchCompat) view.findViewById(R.id.email_grocery_view);
    noButton = (Button) view.findViewById(R.id.no_button);
    noButton.setOnClickListener(new CancelClickListener());
    yesButton = (Button) view.findViewById(R.id.yes_button);
    yesButton.setOnClickListener(new SubmitClickListener());

    Bundle bundle = getArguments();
    // Missing arguments fall back to false, which means going to MainActivity.
    finishOnDone = bundle != null ? bundle.getBoolean(ARG_FINISH) : false;

  }
}
