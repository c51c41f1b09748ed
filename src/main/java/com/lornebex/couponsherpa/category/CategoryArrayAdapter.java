/*
 * Feeds CategoryListItem rows to a ListView. Each row shows the category's logo through the app's
 * shared image loader, its name, and a checkmark when it is the selected category.
 */
package com.lornebex.couponsherpa.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Category;

import java.util.List;

class CategoryArrayAdapter extends ArrayAdapter<Category> {
    
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private Category selectedCategory;
    
    public CategoryArrayAdapter (Context context, int resourceId, List<Category> categoryList) {
        super (context, resourceId, categoryList);
        
        imageLoader = ((CouponSherpaApp) context.getApplicationContext ()).getImageLoader ();
        inflater = LayoutInflater.from (context);

        selectedCategory = null;  // public method provided below to change this from null.
    }
    
    public void setSelectedCategory (Category category) {
        this.selectedCategory = category;
    }
    
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        Category category;
        CategoryListItem view;
        boolean isSelected;  // is this category the selected one?

        category = getItem (position);

        // Recycled rows are reused as they are. Only freshly inflated rows need bindViews, which
        // caches their child views.
        view = (CategoryListItem) convertView;
        
        if (view == null) {
            view = (CategoryListItem) inflater.inflate (R.layout.cs__category__category_list__item,
                                                        null);
            view.bindViews ();
        }


        view.iconView.setImageUrl (category.getLogo (), imageLoader);
        view.titleView.setText (category.getName ());
        
        // Set the checkmark.
        if ((selectedCategory == null && position == 0) ||
                (selectedCategory != null && selectedCategory.equals (category))) {
            // Show the checkmark
            isSelected = true;
        } else {
            isSelected = false;
        }

        // INVISIBLE keeps the checkmark's space, so titles stay aligned whether or not a row is
        // checked.
        view.checkmarkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
