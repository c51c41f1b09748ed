/*
 * Draws each Category as a CategoryListItem row with its cached logo, its name and a checkmark.
 * Recycled rows are reused, and only newly inflated rows get init. The logo comes from the app
 * drawable cache, so it may be null until CategoryListActivity's handler stores it.
 */
package com.lornebex.couponsherpa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	
	private LayoutInflater inflater;
	private Category selectedCategory;
	private CouponSherpaApp app;
	
	public CategoryListAdapter(Context context, int textViewResourceId, List<Category> objects) {
		super(context, textViewResourceId, objects);
		
		app = (CouponSherpaApp) context.getApplicationContext();
		
		inflater = LayoutInflater.from(context);
		selectedCategory = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Category category = this.getItem(position);
		// Rows come only from this adapter's own layout, so a recycled view is always a
		// CategoryListItem.
		CategoryListItem item = (CategoryListItem) convertView;
		
		if (item == null) {
		
			item = (CategoryListItem) inflater.inflate(R.layout.category_list_item, null);
			// Binds the child view fields once per new row; recycled rows keep their bindings.
			item.init();
		
		}
		
		Drawable category_icon = app.getDrawable(category.getLogo());
		
		item.icon_view.setImageDrawable(category_icon);
		item.title_view.setText(category.getName());
		
		// With no selection, only position 0 is checked. Otherwise rows are compared by
		// category_id: a selected id of "7" checks only the row whose id is "7". INVISIBLE keeps
		// the checkmark's space so that titles stay aligned.
		boolean show_checkmark = selectedCategory == null && position == 0 || selectedCategory != null && selectedCategory.equals(category);
		int checkmark_visibility = show_checkmark ? View.VISIBLE : View.INVISIBLE; 
		
		item.checkmark_view.setVisibility(checkmark_visibility);
		
		return item;
	}
	
	public void setSelectedCategory(Category category) {
		
		selectedCategory = category;
		
	}

}
