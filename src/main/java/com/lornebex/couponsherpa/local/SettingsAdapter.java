/*
 * Feeds the settings ListView with fixed rows: a "find near" header, current location, zip code, a
 * "search area" header, then radius rows taken from string arrays. Headers and items use two view
 * types, and headers are disabled. The public locationSearchType, distanceSearchType and zip
 * fields are set by the owning activity. getView reads them to place the checkmarks and to show
 * the zip. Callers must call notifyDataSetChanged after changing them.
 */
package com.lornebex.couponsherpa.local;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lornebex.couponsherpa.R;

public class SettingsAdapter
        extends BaseAdapter {

    /**
     * View type ids. They must stay below getViewTypeCount, so the list recycles header and item
     * rows separately.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private LayoutInflater inflater;

    private String find_near;
    private String current_location;
    private String zip_code;
    private String search_area;
    private String[] titles;
    private String[] details;

    /**
     * Defaults set in the constructor; the activity overwrites them right after construction.
     */
    public LocationSearchType locationSearchType;
    public DistanceSearchType distanceSearchType;

    public String zip;

    public SettingsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);

        Resources resources = context.getResources();
        this.find_near = resources.getString(R.string.find_near);
        this.current_location = resources.getString(R.string.current_location);
        this.zip_code = resources.getString(R.string.zip_code);
        this.search_area = resources.getString(R.string.search_area);
        this.titles = resources.getStringArray(R.array.near_me_settings_titles);
        this.details = resources.getStringArray(R.array.near_me_settings_details);

        this.locationSearchType = LocationSearchType.Location;
        this.distanceSearchType = DistanceSearchType._5;
        this.zip = null;
    }

    @Override
    public int getCount() {
        return 9;
    }

    @Override
    public String getItem(int position) {
        switch (position) {
            case 0:
                return find_near;
            case 1:
                return current_location;
            case 2:
                return zip_code;
            case 3:
                return search_area;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Radius rows index the titles array from 0, so position 4 reads titles[0].
                return titles[position - 4];
            default:
                throw new RuntimeException(String.format("invalid position %1$d", position));
        }
    }

    /**
     * Returns null for non-radius rows, which leaves their detail text empty.
     */
    public String getDetail(int position) {
        return ((position >= 4) && (position <= 9)) ? details[position - 4] : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return ((position == 0) || (position == 3)) ? HEADER : ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return ((position != 0) && (position != 3));
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view always comes from a row of the same view type, so a header is never
        // reused as an item.
        SettingsItem view = (SettingsItem) convertView;

        int type = getItemViewType(position);
        String title = getItem(position);
        String detail = getDetail(position);

        if (view == null) {
            if (type == HEADER) {
                view = (SettingsItem) this.inflater.inflate(R.layout.cs__local_settings__header, null);
            }
            else {
                view = (SettingsItem) this.inflater.inflate(R.layout.cs__local_settings__item, null);
            }
            view.init();
        }

        view.title_view.setText(title);

        if (view.detail_view != null) {
            // The zip row shows the stored zip instead of a detail string; a null zip leaves the
            // text empty.
            if (position == 2) { // zip code entry
                view.detail_view.setText(this.zip);
            }
            else {
                view.detail_view.setText(detail);
            }
        }

        if (view.detail_edit != null) {
            int visibility = (position == 2) ? View.VISIBLE : View.INVISIBLE;
            // The edit field is enabled only on the zip row, and only while Zip is the selected
            // origin.
            boolean enabled = ((position == 2) && positionIsChecked(position)) ? true : false;
            view.detail_edit.setText(zip);
            view.detail_edit.setVisibility(visibility);
            view.detail_edit.setEnabled(enabled);
        }

        if (view.checkmark_view != null) {
            int visibility = positionIsChecked(position)
                             ? View.VISIBLE
                             : View.INVISIBLE;
            view.checkmark_view.setVisibility(visibility);
        }

        return view;
    }

    /**
     * Rows map to the selection by enum ordinal. Location (0) checks row 1 and Zip (1) checks row
     * 2, while distances check row 4 + ordinal, so _10 (ordinal 3) checks row 7.
     */
    public boolean positionIsChecked(int position) {
        boolean result = false;

        switch (position) {
            case 0:    
            case 3:    
                break; // unselectable header positions
            case 1:    
            case 2:
                Log.e("Settings", String.format("IsChecked? %1$s", this.locationSearchType.toString()));
                result = (position == (1 + this.locationSearchType.ordinal()));
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                result = (position == (4 + this.distanceSearchType.ordinal()));
                break;
            default:
                throw new RuntimeException(String.format("invalid position %1$d", position));
        }

        return result;
    }
}
