/*
 * Hosts the newsletter sign-up screen. On creation it asks for the accounts permission when needed
 * and reads the boolean extra "f" from the launching intent. On a fresh start only, it places a
 * NewsletterFragment built with that flag into the container. The permission result only logs a
 * grant, so the screen behaves the same whether the user allows or denies.
 */
package com.lornebex.couponsherpa.feedback;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.lornebex.couponsherpa.R;

public class NewsletterActivity extends AppCompatActivity {

  /**
   * Below API 23 (M) there are no runtime prompts, because permissions are granted at install, so
   * this returns at once. Request code 14 is the same value onRequestPermissionsResult matches.
   */
  void requestAccountsPermission() {
    int sdkVersion = android.os.Build.VERSION.SDK_INT;

    if (sdkVersion < Build.VERSION_CODES.M) {
      return;
    }
    // Check the permission.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Ask user for permission.  Results are handled in onRequestPermissionsResult(...)
      // callback but we don't strictly need them.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 14);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cs__feedback__newsletter__activity);

    requestAccountsPermission();

    // Stays false when there is no intent or no "f" extra. The value becomes the fragment's
    // finishOnDone argument.
    boolean fromMore = false;

    Intent intent = getIntent();
    if (intent != null) {
      fromMore = intent.getBooleanExtra("f",false);
    }

    // After recreation the fragment manager restores the existing fragment. Adding one again would
    // stack a second form in the container.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.container, NewsletterFragment.newInstance(fromMore));
      transaction.commit();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only a single granted result for code 14 is logged. A denial, or any other request code,
    // changes nothing.
    if (requestCode == 14) {
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.i("Newsletter Activity", "Granted permission to access accounts...");
      }
    }
  }
}
