/*
 * Callback through which CategoryAdapter reports each category the user taps.
 */
package com.lornebex.couponsherpa.category;

import com.lornebex.couponsherpa.model.Category;

public interface CategorySelectListener {

    public void onCategorySelected (Category category);

}
