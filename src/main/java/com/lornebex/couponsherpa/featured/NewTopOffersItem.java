/*
 * A card view for one top offer. Once its children are inflated, init must be called to bind the
 * title, image, message, the two expiry texts and the button to public fields, and to create a
 * BitmapListener. Until then every field is null. A caller can hand listener to a Volley image
 * request as both success and error callback.
 */
package com.lornebex.couponsherpa.featured;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.MyLog;

public class NewTopOffersItem extends RelativeLayout {
	
	public TextView title_view;
	public NetworkImageView image_view;
	public TextView message_view;
	public TextView expires_view_normal;
	public TextView expires_view_urgent;
	public Button   button;
	public BitmapListener listener;
	
	
	public NewTopOffersItem(Context context) {
	    super(context);
	}

	
	public NewTopOffersItem(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	
	public NewTopOffersItem(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	
	public void init(Context context) {
		title_view 			= (TextView) findViewById(R.id.title_view);
		image_view 			= (NetworkImageView) findViewById(R.id.image_view);
		message_view 		= (TextView) findViewById(R.id.message_view);
		expires_view_normal = (TextView) findViewById(R.id.expires_view_normal);
		expires_view_urgent = (TextView) findViewById(R.id.expires_view_urgent);
		button 				= (Button)   findViewById(R.id.button);
		
		listener = new BitmapListener();
	}
	
	
	/**
	 * The image view is shown only when a non-null bitmap arrives; a null response or an error
	 * hides it, so the card takes no space for the image.
	 */
	private class BitmapListener implements Response.Listener<Bitmap>, Response.ErrorListener {
		@Override
		public void onResponse(Bitmap response) {
			if (response != null) {
				MyLog.v(String.format("Found an image: %1$dx%2$d", response.getWidth(), response.getHeight()));
				image_view.setImageBitmap(response);					
				image_view.setVisibility(View.VISIBLE);
			
			} else {
				image_view.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			MyLog.e("Could not load image!");
			MyLog.e(error.getMessage());
		
			image_view.setVisibility(View.GONE);
		}
	}
}
