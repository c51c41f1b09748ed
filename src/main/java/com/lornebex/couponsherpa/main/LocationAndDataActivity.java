/*
 * Shows a screen of location and data text under a toolbar whose up arrow acts as back, and makes
 * four phrases in the description tappable: two open the privacy page and two open the location
 * settings, both through Navigator.
 */
package com.lornebex.couponsherpa.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.LinkSpan;
import com.lornebex.couponsherpa.app.Navigator;

public class LocationAndDataActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cs__main__location_and_data_layout);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar can return null, so the up arrow is enabled only when an action bar is
    // present.
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

    TextView description = (TextView)findViewById(R.id.description_text_view);
    // Each link is added to the same TextView in turn; "Privacy Policy" and "third party partners"
    // lead to the same privacy page.
    LinkSpan.linkify(description, "Privacy Policy", new LinkSpan.OnClickCallback() {
      @Override
      public void onClick() {
        Navigator.openPrivacy(LocationAndDataActivity.this);
      }
    });
    LinkSpan.linkify(description, "third party partners", new LinkSpan.OnClickCallback() {
      @Override
      public void onClick() {
        Navigator.openPrivacy(LocationAndDataActivity.this);
      }
    });
    LinkSpan.linkify(description, "app settings", new LinkSpan.OnClickCallback() {
      @Override
      public void onClick() {
        Navigator.openLocationSettings(LocationAndDataActivity.this);
      }
    });
    // "update" leads to the same location settings screen as "app settings".
    LinkSpan.linkify(description, "update", new LinkSpan.OnClickCallback() {
      @Override
      public void onClick() {
        Navigator.openLocationSettings(LocationAndDataActivity.this);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow reports android.R.id.home and is routed to onBackPressed, so up
    // behaves like the back key; every other item goes to the base class.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
