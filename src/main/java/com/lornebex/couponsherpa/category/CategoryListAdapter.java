/*
 * Adapts a list of Category objects into recycled CategoryListItem rows, each showing the
 * category's icon, its name and a checkmark. The checkmark marks the selected category; when
 * nothing is selected, the first row is shown as checked.
 */
package com.lornebex.couponsherpa.category;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Category;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category>
{
	/*
	 * See R.layout.cs__category__category_list__item
	*/ 
	
	private CouponSherpaApp app;
	private LayoutInflater inflater;
	private Category selectedCategory;

	public CategoryListAdapter(Context context, int resource, List<Category> objects)
	{
		super(context, resource, objects);
		this.app = (CouponSherpaApp)context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		this.selectedCategory = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Category category = this.getItem(position);
		CategoryListItem view = (CategoryListItem) convertView;
		
		if(view == null)
		{
			int layout_id = R.layout.cs__category__category_list__item;
			view = (CategoryListItem) inflater.inflate(layout_id, null);
			// init runs only for newly inflated rows; recycled rows keep the views it already set
			// up.
			view.init();
		}
		
		Drawable category_icon = app.getDrawable(category.getLogo());

		view.icon_view.setImageDrawable(category_icon);
		view.title_view.setText(category.getName());
		
		// For example, with no selection, row 0 is checked and every other row is unchecked; with
		// a selection, rows whose category equals it are checked.
		boolean is_selected = 
				(position == 0 && this.selectedCategory == null)
				|| (this.selectedCategory != null && this.selectedCategory.equals(category));
		
		// INVISIBLE rather than GONE keeps the checkmark's space, so titles line up whether or not
		// a row is checked.
		int visibility = is_selected ? View.VISIBLE : View.INVISIBLE;
		view.checkmark_view.setVisibility(visibility);
		
		return view;
	}
	
	public void setSelectedCategory(Category category)
	{
		// This is read only in getView, so rows already on screen change only when they are
		// redrawn; null returns to the first-row default.
		selectedCategory = category;
	}

}
