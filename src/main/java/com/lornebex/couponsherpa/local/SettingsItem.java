/*
 * Row view for the settings list that exposes its title, detail and checkmark views as public
 * fields. SettingsAdapter inflates it, calls init once on creation, and then writes to the fields
 * on each bind.
 */
package com.lornebex.couponsherpa.local;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;

public class SettingsItem
        extends RelativeLayout {

    public TextView title_view;
    public TextView detail_view;
    public TextView checkmark_view;
    public EditText detail_edit;

    public SettingsItem(Context context) {
        super(context);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any child missing from the inflated layout leaves its field null. SettingsAdapter checks
     * detail_view and checkmark_view for null, so a row layout may omit them.
     */
    public void init()
    {
        title_view = (TextView) findViewById(R.id.title_view);
        detail_view = (TextView) findViewById(R.id.detail_view);
        checkmark_view = (TextView) findViewById(R.id.checkmark_view);
    }
}
