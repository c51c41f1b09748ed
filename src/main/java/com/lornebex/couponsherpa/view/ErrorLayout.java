package com.lornebex.couponsherpa.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

/**
 * An error message with a green button under it (for example "Try again"), centred.
 */
public class ErrorLayout extends LinearLayout {
    private final TextView errorView;
    private final Button greenButton;

    public ErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        errorView = new TextView(context);
        errorView.setGravity(Gravity.CENTER);
        addView(errorView);
        greenButton = new Button(context);
        ViewCompat.setBackgroundTintList(greenButton, ColorStateList.valueOf(0xff2e7d32));
        greenButton.setTextColor(0xffffffff);
        addView(greenButton);
    }

    public void setError(String message) {
        errorView.setText(message);
    }

    public void setGreenButtonText(String text) {
        greenButton.setText(text);
    }

    public void setGreenButtonOnClickListener(View.OnClickListener listener) {
        greenButton.setOnClickListener(listener);
    }
}
