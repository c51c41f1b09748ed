/*
 * Row view for the category list, holding public icon, title and checkmark fields. The fields stay
 * null until init runs after the layout is inflated, which the adapter does once per new row.
 */
package com.lornebex.couponsherpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CategoryListItem extends LinearLayout {

	public ImageView icon_view;
	public TextView title_view;
	public TextView checkmark_view;
	
	public CategoryListItem(Context context) {
		super(context);
	}
	
	public CategoryListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public void init() {
    	
    	icon_view = (ImageView) findViewById(R.id.icon_view);
    	title_view = (TextView) findViewById(R.id.title_view);
    	checkmark_view = (TextView) findViewById(R.id.checkmark_view);
    	
    }
}
