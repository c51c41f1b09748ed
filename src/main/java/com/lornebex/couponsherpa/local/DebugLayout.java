/*
 * Shows a panel of diagnostic readouts. Its child views are looked up in onFinishInflate, so it
 * must be inflated from XML with those ids before any setter runs. clearValues puts "X" in each
 * numeric readout. setValues and setTimeValue write US-locale numbers, and setMessage sets free
 * text. The two fade methods briefly tint the distance or time row and animate the tint back to
 * transparent.
 */
package com.lornebex.couponsherpa.local;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornebex.couponsherpa.R;

import java.util.Locale;

public class DebugLayout extends LinearLayout {

  private TextView moreView;
  private TextView freshnessView;
  private LinearLayout timeLayout;
  private TextView timeView;
  private LinearLayout distanceLayout;
  private TextView distanceView;
  private TextView overView;
  private TextView radiusView;
  private TextView outerOverView;
  private TextView userView;
  private TextView messageTextView;

  public DebugLayout(Context context) {
    super(context);
  }

  public DebugLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DebugLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public DebugLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Leaves the message text untouched.
   */
  public void clearValues() {
    timeView.setText("X");
    distanceView.setText("X");
    radiusView.setText("X");
    overView.setText("X");
    outerOverView.setText("X");
    moreView.setText("X");
    freshnessView.setText("X");
    userView.setText("X");
  }

  /**
   * Floats show two decimals, so 3.14159 becomes "3.14". Booleans show as 1 or 0. Locale.US keeps
   * "." as the decimal separator on every device. The time and user readouts are not written here.
   */
  public void setValues(float value, float rad, float over, float outerOver, boolean more, boolean fresh) {
    distanceView.setText(String.format(Locale.US, "%.2f", value));
    radiusView.setText(String.format(Locale.US, "%.2f", rad));
    overView.setText(String.format(Locale.US, "%.2f", over));
    outerOverView.setText(String.format(Locale.US, "%.2f", outerOver));
    moreView.setText(String.format(Locale.US, "%d", more ? 1 : 0));
    freshnessView.setText(String.format(Locale.US, "%d", fresh ? 1 : 0));
  }

  public void setTimeValue(int value) {
    timeView.setText(String.format(Locale.US, "%d", value));
  }

  public void setMessage(String message) {
    messageTextView.setText(message);
  }

  /**
   * ArgbEvaluator interpolates each color channel separately rather than the packed int.
   * AccelerateInterpolator makes the fade slow at first and fast at the end, over 500 ms. Each
   * call creates a new animator.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void fadeDistanceHighlight() {
    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0x6000FF00, 0x00000000);
    colorAnimation.setInterpolator(new AccelerateInterpolator());
    colorAnimation.setDuration(500);
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        distanceLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
      }

    });
    colorAnimation.start();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void fadeTimeHighlight() {
    // Works like fadeDistanceHighlight, but on the time row with a different starting color and
    // over 1000 ms.
    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0x77FF0000, 0x00000000);
    colorAnimation.setInterpolator(new AccelerateInterpolator());
    colorAnimation.setDuration(1000);
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        timeLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
      }

    });
    colorAnimation.start();
  }

  @Override
  protected void onFinishInflate() {
    // These lookups only succeed once the children are inflated, and the setters above rely on the
    // fields they assign.
    super.onFinishInflate();

    timeLayout = (LinearLayout) findViewById(R.id.timel);
    timeView = (TextView) findViewById(R.id.timev);
    distanceLayout = (LinearLayout) findViewById(R.id.dposl);
    distanceView = (TextView) findViewById(R.id.dposv);
    radiusView = (TextView) findViewById(R.id.radv);
    overView = (TextView) findViewById(R.id.ov);
    outerOverView = (TextView) findViewById(R.id.oov);
    moreView = (TextView) findViewById(R.id.morev);
    freshnessView = (TextView) findViewById(R.id.freshv);
    LinearLayout userLayout = (LinearLayout) findViewById(R.id.userl);
    userView = (TextView) findViewById(R.id.userv);
    messageTextView = (TextView) findViewById(R.id.message_text_view);
  }

}
