/*
 * Layout for a store marker that exposes its merchant image and its name and count labels as
 * public fields. A caller inflates the layout, calls init once, and then fills the fields
 * directly.
 */
package com.lornebex.couponsherpa.local;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;

public class LocalStoreMarker
        extends RelativeLayout {

    public ImageView merchant_image_view;

    public TextView name_text_view;
    public TextView count_text_view;

    public LocalStoreMarker(Context context) {
        super(context);
    }

    public LocalStoreMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalStoreMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This must run after the children exist, because before it every field is null. A child whose
     * id is missing from the layout also leaves its field null.
     */
    public void init()
    {
        merchant_image_view = (ImageView) findViewById(R.id.merchant_image_view);

        name_text_view = (TextView) findViewById(R.id.name_text_view);
        count_text_view = (TextView) findViewById(R.id.count_text_view);
    }
}
