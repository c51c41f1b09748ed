/*
 * Lets the user pick the search origin (current location or a five-digit zip) and a search radius,
 * then hands the choice back to the caller. Starting values come from intent extras and are copied
 * into working fields, which list taps and the zip dialog update. A SettingsAdapter mirrors the
 * working fields to draw checkmarks. The Done item and Back both end in onBackPressed. That method
 * may first warn that location is off, and otherwise returns RESULT_CANCELED or RESULT_OK with the
 * new values in extras.
 */
package com.lornebex.couponsherpa.local;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends SherlockActivity {

    private static final String ScreenName = "Settings";

    public static final int SETTINGS_RESULT_CODE = 24183;

    private CouponSherpaApp app;

    /**
     * Values the screen opened with; onBackPressed compares them with the selected values to
     * decide whether anything changed.
     */
    private LocationSearchType startLocationSearchType;
    private String startZip;
    private DistanceSearchType startDistanceSearchType;

    private SettingsAdapter adapter;
    private ListView list_view;

    /**
     * Working copies of the user's choices. The adapter fields are kept in step with these so the
     * list shows them.
     */
    private LocationSearchType selectedLocationType;
    private String selectedZip;
    private DistanceSearchType selectedDistanceType;

    String type = "local";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.cs__local_settings__layout);

        this.app = (CouponSherpaApp) getApplication();

        Intent intent = getIntent();
        // Both type extras must be enum constant names as produced by toString. A missing extra or
        // an unknown name makes valueOf throw, and the activity fails to start.
        String locationSearchType = intent.getStringExtra("locationSearchType");
        this.startLocationSearchType = LocationSearchType.valueOf(locationSearchType);
        this.startZip = intent.getStringExtra("zip");
        String distanceSearchType = intent.getStringExtra("distanceSearchType");
        this.startDistanceSearchType = DistanceSearchType.valueOf(distanceSearchType);

        this.selectedLocationType = this.startLocationSearchType;
        this.selectedZip = this.startZip;
        this.selectedDistanceType = this.startDistanceSearchType;
    }

    @Override
    public void onStart() {
        super.onStart();

        app.sendScreenView(ScreenName, type, null, null, null);

        // A fresh adapter is built on every start and seeded from the selected values, so choices
        // made before the activity was stopped reappear.
        this.adapter = new SettingsAdapter(this);

        this.adapter.locationSearchType = this.selectedLocationType;
        this.adapter.distanceSearchType = this.selectedDistanceType;
        this.adapter.zip = this.selectedZip;

        this.list_view = (ListView) findViewById(R.id.list_view);
        list_view.setAdapter(this.adapter);

        list_view.setOnItemClickListener(new SettingsListClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.local_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        boolean result;
        switch (item_id) {
            // Done goes through onBackPressed so that it performs the same location check and
            // returns the same result as the Back key.
            case R.id.done_item:
                onBackPressed();
                result = true;
                break;
            default:
                throw new IllegalStateException(
                        String.format("Unknown menu item id %1$d", item_id));
        }

        return result;
    }

    private class SettingsListClickListener
            implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingsAdapter adapter = (SettingsAdapter) parent.getAdapter();

            // Positions follow the adapter's row order: 0 and 3 are disabled headers, 1 and 2 are
            // the origin choices, and 4 onward are radius rows.
            switch (position) {
                case 1:
                    // Current location takes effect at once; whether a location provider is on is
                    // only checked when leaving.
                    selectedLocationType = LocationSearchType.Location;

                    adapter.locationSearchType = LocationSearchType.Location;
                    break;
                case 2:
                    // The zip row changes nothing here; the selection only switches to Zip once
                    // the dialog accepts a valid code.
                    showZipCodeDialog();

                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The row offset becomes the enum index. For example, position 6 gives i = 2,
                    // which selects _5.
                    int i = position - 4;
                    selectedDistanceType = DistanceSearchType.values()[i];

                    adapter.distanceSearchType = selectedDistanceType;
                    break;
                default:
                    throw new RuntimeException(String.format("invalid position %1$d", position));
            }

            // Redraws the rows so that the checkmarks move to the new selection.
            adapter.notifyDataSetChanged();
        }
    }

    public void showZipCodeDialog() {
        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        final FrameLayout v =
                (FrameLayout) inflater.inflate(R.layout.cs__local_settings__edit_zip__layout, null);
        final EditText zip_edit = (EditText) v.findViewById(R.id.zip_edit);
        // The dialog opens pre-filled with the zip the adapter is currently showing.
        zip_edit.setText(adapter.zip);

        AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
        b.setTitle(R.string.search_zip_code);
        b.setView(v);
        b.setNeutralButton(R.string.cancel, null);
        b.setPositiveButton(R.string.ok, null); // redefined later in an
                                                // OnShowListener

        final AlertDialog d = b.create();
        // The OK handler is attached only after the dialog is shown, because a listener passed to
        // the builder would always dismiss the dialog. This way an invalid entry keeps it open.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // matches() requires the whole text to be exactly five digits. "90210" is
                        // accepted, while "9021", "902101" or "9021a" are rejected.
                        Pattern p = Pattern.compile("\\d{5}");
                        String zip = zip_edit.getText().toString();
                        Matcher m = p.matcher(zip);

                        if (m.matches()) {
                            selectedLocationType = LocationSearchType.Zip;
                            selectedZip = zip;

                            adapter.locationSearchType = selectedLocationType;
                            adapter.zip = selectedZip;
                            adapter.notifyDataSetChanged();

                            d.dismiss();
                        }
                        else {
                            // A rejected entry shakes the field and leaves both the selection and
                            // the dialog unchanged.
                            zip_edit.startAnimation(AnimationUtils.loadAnimation(SettingsActivity.this,
                                    R.anim.shake));
                        }
                    }
                });
            }
        });

        d.show();
    }

    /**
     * Offered when the user leaves with current location selected but no provider enabled. The
     * user can either open the system location settings or switch to a zip search.
     */
    private void showLocationAlertDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);

        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        LinearLayout v =
                (LinearLayout) inflater.inflate(R.layout.cs__enable_location__dialog_layout, null);
        TextView message = (TextView) v.findViewById(R.id.message_text_view);
        message.setText(R.string.no_location_warning);
        CheckBox no_notice_check_box = (CheckBox) v.findViewById(R.id.checkbox);
        // The "don't show again" checkbox from the shared layout has no use here, so it is hidden.
        no_notice_check_box.setVisibility(View.GONE);

        b.setTitle(R.string.no_location_title);
        b.setView(v);
        b.setNeutralButton(R.string.enable_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });
        b.setPositiveButton(R.string.search_by_zip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the activity's selection switches to Zip here. The zip dialog that follows
                // sets the adapter and the zip once a valid code is entered.
                selectedLocationType = LocationSearchType.Zip;

                adapter.notifyDataSetChanged();

                showZipCodeDialog();
            }
        });

        AlertDialog d = b.create();
        d.show();
    }

    @Override
    public void onBackPressed() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Leaving is blocked while current location is selected and neither the GPS nor the
        // network provider is enabled; the warning dialog is shown instead.
        if ((selectedLocationType == LocationSearchType.Location)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationAlertDialog();
        }
        else {
            // Cancel is reported only when the screen started in Zip mode with a non-null zip and
            // ends with the same zip and radius. Starting in Location mode always returns
            // RESULT_OK, even if nothing was touched.
            boolean cancel = (startLocationSearchType == selectedLocationType)
                    && (startDistanceSearchType == selectedDistanceType)
                    && (startLocationSearchType == LocationSearchType.Zip)
                    && ((startZip != null) && startZip.equals(selectedZip));

            if (cancel) {
                setResult(RESULT_CANCELED);
                finish();
            }
            else {
                // The types are sent as enum names so that the caller can parse them with valueOf,
                // the same way onCreate reads them.
                Intent intent = new Intent();
                intent.putExtra("locationSearchType", selectedLocationType.toString());
                intent.putExtra("zip", selectedZip);
                intent.putExtra("distanceSearchType", selectedDistanceType.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
