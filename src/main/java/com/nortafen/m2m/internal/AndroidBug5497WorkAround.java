package com.nortafen.m2m.internal;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A full-screen activity's content is not resized when the soft keyboard opens (Android issue
 * 5497); this keeps the content view as tall as the part of the window left visible.
 */
public final class AndroidBug5497WorkAround {
    private final View content;
    private int lastHeight;

    private AndroidBug5497WorkAround(View content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::fitToVisibleFrame);
    }

    public static void assistActivity(Activity activity) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root != null && root.getChildCount() > 0) {
            new AndroidBug5497WorkAround(root.getChildAt(0));
        }
    }

    private void fitToVisibleFrame() {
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        int height = frame.bottom - frame.top;
        if (height != lastHeight) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = height;
            content.requestLayout();
            lastHeight = height;
        }
    }
}
