/*
 * Row view for the category list that holds direct references to its icon, title and checkmark
 * children. bindViews must run after the row's layout is inflated and before the fields are read.
 * CategoryArrayAdapter calls it once per newly inflated row.
 */
package com.lornebex.couponsherpa.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;

public class CategoryListItem extends LinearLayout {

    public NetworkImageView iconView;
    public TextView titleView;
    public TextView checkmarkView;
    
    public CategoryListItem (Context context) {
        super (context);
    }
    
    public CategoryListItem (Context context, AttributeSet attrs) {
        super (context, attrs);
    }
    
    public void bindViews () {
        iconView = findViewById (R.id.icon_view);
        titleView = findViewById (R.id.title_view);
        checkmarkView = findViewById (R.id.checkmark_view);
    }

}
