package com.lornebex.couponsherpa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row layout that holds a favorite icon and a text label; init() must be called after
 * inflation and before either field is used, since it looks both up by id.
 */
public class StoreItem extends LinearLayout {
    public ImageView favorite_image;
    public TextView item_text;

    public StoreItem(Context context) {
        super(context);
    }

    public StoreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        this.favorite_image =
          (ImageView) this.findViewById(R.id.favorite_image);
        this.item_text =
          (TextView) this.findViewById(R.id.item_text);
    }
}
