/*
 * Shows the top promotions as a carousel: a ViewPager whose adapter repeats them without end, a
 * row of dots marking the current one, and a timer that moves one page ahead every scrollPeriod
 * seconds. bind installs a new adapter and rebuilds the dots; startAutoScroll and stopAutoScroll
 * control the timer, and PageChangeListener restarts it after a swipe. scrollPeriod is read from
 * resources at inflation, and a value of 0 or less turns automatic scrolling off.
 */
package com.lornebex.couponsherpa.featured;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.FeaturedSection;
import com.lornebex.couponsherpa.model.Promotion;

public class PromotionsLayout extends LinearLayout {
    private ViewPager viewPager;
    private FeaturedSection section;
    private LinearLayout dotsLayout;
    private ImageLoader imageLoader;
    /**
     * In seconds, from the integer resource read in onFinishInflate.
     */
    private int scrollPeriod;
    private AutoScroller autoScroller;

    private class PromotionPagerAdapter extends PagerAdapter {
        private FeaturedSection section;
        private PromotionItem.OnPromotionClickListener listener;

        public PromotionPagerAdapter(FeaturedSection section) {
            this.section = section;
        }

        @Override
        public int getCount() {
            int count = section.getTopPromotionCount();
            // With at least one promotion the pager reports Integer.MAX_VALUE pages so the user
            // and the timer can keep moving forward; with none it reports 0 and shows nothing.
            return count == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Wraps page positions onto the promotions; with 3 promotions, position 7 gives 7 % 3
            // = 1, the second promotion.
            int index = position % section.getTopPromotionCount();
            Promotion promotion = section.getPromotion(index);
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Each page gets its own view, added to the container and returned as the page key, so
            // isViewFromObject compares by identity.
            PromotionItem item = (PromotionItem)inflater.inflate(R.layout.cs__featured__promotion_item, null, false);
            item.setOnPromotionClickListener(listener);
            item.bind(promotion, imageLoader);
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        public void setPromotionClickListener(PromotionItem.OnPromotionClickListener listener) {
            this.listener = listener;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts when bind creates this listener, so the first page change is measured from bind
         * time.
         */
        long lastPageChangeNanos = System.nanoTime();

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateDotSelection();

            // The multiply is done in long, so a period in seconds fits; 5 s gives 5,000,000,000
            // ns.
            long scrollPeriodNanos = scrollPeriod * 1000000000L;
            long currentNanos = System.nanoTime();
            // A page change sooner than one period after the previous one, or after the pages were
            // bound, counts as a user swipe. The timer then restarts, so the next automatic advance
            // waits a full period.
            boolean swiped = currentNanos - lastPageChangeNanos < scrollPeriodNanos;

            if (swiped) {
                restartAutoScroll();
            }

            lastPageChangeNanos = currentNanos;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Advances the pager one page per delay, reposting itself after each step until stop removes
     * it.
     */
    private class AutoScroller implements Runnable {
        private int delayMillis;
        private Handler handler;

        public AutoScroller(int delaySeconds) {
            // Seconds to milliseconds, so 5 becomes 5000; a delay of 0 or less is never posted.
            this.delayMillis = delaySeconds * 1000;
            this.handler = new Handler();
        }

        public void start() {
            if (delayMillis > 0) {
                handler.postDelayed(this, delayMillis);
            }
        }

        public void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            int currentPosition = viewPager.getCurrentItem();
            int nextPosition = currentPosition + 1;
            // Moves to the next page with animation; a page change this causes shows up in
            // onPageSelected.
            viewPager.setCurrentItem(nextPosition, true);

            if (delayMillis > 0) {
                handler.postDelayed(this, delayMillis);
            }
        }
    }

    public PromotionsLayout(Context context) {
        super(context);
    }

    public PromotionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PromotionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PromotionsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void updateDots() {
        // Rebuilds the dots from scratch for the current section; with no section the row is
        // hidden.
        dotsLayout.removeAllViews();

        if (section == null) {
            dotsLayout.setVisibility(GONE);
            return;
        }

        dotsLayout.setVisibility(VISIBLE);
        int count = section.getTopPromotionCount();

        for (int i = 0; i < count; i += 1) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout dot = new FrameLayout(getContext());
            dot.setLayoutParams(layoutParams);
            dot.setBackgroundResource(R.drawable.cs__dot__drawable);
            // Only the first dot starts enabled, matching page 0 of a newly set adapter.
            dot.setEnabled(i == 0);

            dotsLayout.addView(dot);
        }
    }

    private void updateDotSelection() {
        int count = dotsLayout.getChildCount();
        // Uses the same modulo as the adapter, so with 3 promotions page 7 enables dot 1.
        int index = viewPager.getCurrentItem() % section.getTopPromotionCount();

        for (int i = 0; i < count; i += 1) {
            View dot = dotsLayout.getChildAt(i);
            dot.setEnabled(i == index);
        }
    }

    /**
     * Does nothing while stopped; otherwise drops the pending step and waits a full period again.
     */
    public void restartAutoScroll() {
        if (autoScroller == null) {
            return;
        }

        autoScroller.stop();
        autoScroller.start();
    }

    public void bind(FeaturedSection section, PromotionItem.OnPromotionClickListener listener) {
        CouponSherpaApp app = (CouponSherpaApp)getContext().getApplicationContext();
        imageLoader = app.getImageLoader();

        this.section = section;

        PromotionPagerAdapter pagerAdapter = new PromotionPagerAdapter(section);
        pagerAdapter.setPromotionClickListener(listener);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        updateDots();
    }

    public void startAutoScroll() {
        // Any running scroller is stopped and dropped first, so only one timer posts steps.
        if (autoScroller != null) {
            autoScroller.stop();
            autoScroller = null;
        }

        // A period of 0 or less leaves the carousel with no scroller.
        if (scrollPeriod <= 0) {
            return;
        }

        autoScroller = new AutoScroller(scrollPeriod);
        autoScroller.start();
    }

    /**
     * After this, restartAutoScroll does nothing until startAutoScroll runs again.
     */
    public void stopAutoScroll() {
        if (autoScroller == null) {
            return;
        }

        autoScroller.stop();
        autoScroller = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = (ViewPager)findViewById(R.id.promotions_view_pager);
        dotsLayout = (LinearLayout)findViewById(R.id.dots_layout);

        // Read once at inflation and used for both the timer and the swipe check.
        scrollPeriod = getContext().getResources().getInteger(R.integer.cs__featured__promotion__scroll_period);
    }
}
