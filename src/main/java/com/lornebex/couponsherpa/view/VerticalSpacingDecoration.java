package com.lornebex.couponsherpa.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given dimension above every item of a vertical list and below the last one, so the
 * items sit apart and off the list's edges by the same space.
 */
public class VerticalSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public VerticalSpacingDecoration(Context context, int dimenId) {
        space = context.getResources().getDimensionPixelSize(dimenId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = space;
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = space;
        }
    }
}
