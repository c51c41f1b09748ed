/*
 * Shows categories as tappable text rows in a RecyclerView and tracks one selected row. A tap
 * moves the selection, rebinds the old and new rows so their selected state updates, and reports
 * the tapped category to an optional listener. The list is copied from the CategoryList at
 * construction and can drop its first entry.
 */
package com.lornebex.couponsherpa.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.CategoryList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter from a {@link CategoryList} to {@link RecyclerView}.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
        implements View.OnClickListener {


    /**
     * Starts at NO_POSITION, so no row shows as selected until the first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private ArrayList<Category> categories;
    private CategorySelectListener listener;

    /**
     * @param categories      The categories.
     * @param includeAllStores false to leave out the first category of the list.
     */
    public CategoryAdapter (CategoryList categories, boolean includeAllStores) {
        // Copy the categories into our own ArrayList, so we can conveniently remove
        //   the first one if needed.
        this.categories = new ArrayList<>(Arrays.asList(categories.getCategories()));
        // When includeAllStores is false the first entry is removed, so the source list must then
        // hold at least one category.
        if (! includeAllStores) {
            this.categories.remove(0);
        }
    }

    /**
     * Uses Category equality and returns -1 when the category is not in the list, which may have
     * been shortened.
     */
    public int positionOf(Category category) {
        return categories.indexOf(category);
    }

    @Override
    public void onBindViewHolder (CategoryViewHolder holder, int position) {
        holder.bind(categories.get(position), selectedPosition == position);
    }

    public void setListener (CategorySelectListener listener) {
        this.listener =  listener;
    }

    @Override
    public int getItemCount () {
        return categories.size();
    }

    /**
     * For example, with row 2 selected, tapping row 5 rebinds row 2 as unselected, stores 5, then
     * rebinds row 5 as selected.
     */
    @Override
    public void onClick (View v) {
        // The tag is the view holder stored by bind, so a row is only usable here once it has been
        // bound.
        CategoryViewHolder viewHolder = (CategoryViewHolder) v.getTag();
        notifyItemChanged(selectedPosition);
        selectedPosition = viewHolder.getAdapterPosition();
        notifyItemChanged(selectedPosition);
        if (listener != null) {
            listener.onCategorySelected(viewHolder.category);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cs__category__button, null);
        // One adapter instance serves as the click listener for every row.
        textView.setOnClickListener(this);
        return new CategoryViewHolder(textView);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private Category category;

        CategoryViewHolder (View itemView) {
            super(itemView);
        }

        public void bind (Category category, boolean selected) {
            this.category = category;
            ((TextView) itemView).setText(category.getName());
            // Storing the holder on the view lets onClick recover the category from the clicked
            // row.
            itemView.setTag(this);
            itemView.setSelected(selected);
        }
    }
}
