/*
 * A FrameLayout row that shows a sentinel store's name as a section title. The title view is found
 * in onFinishInflate, so bindStore needs a view inflated from a layout that has item_text.
 */
package com.lornebex.couponsherpa.store;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Store;

public class StoreHeader extends FrameLayout {
	public StoreHeader(Context context) {
		super(context);
	}
	
	public StoreHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * The four-argument FrameLayout constructor is only available from Lollipop, as the annotation
	 * marks.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StoreHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Null until onFinishInflate runs.
	 */
	private TextView titleView;
	
	public void bindStore(Store store) {
		titleView.setText(store.getName());
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = findViewById(R.id.item_text);
	}
}
