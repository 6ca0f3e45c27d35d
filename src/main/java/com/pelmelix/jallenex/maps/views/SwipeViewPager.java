/*
 * ViewPager whose swiping can be switched off. While swipeable is false, both touch handlers
 * return false without calling the parent class, so the pager neither intercepts nor consumes
 * touches and cannot be paged by dragging.
 */
package com.pelmelix.jallenex.maps.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A simple extension of the traditional viewpager to include functionality for optionally disabling
 * the page swiping.
 */
public class SwipeViewPager extends ViewPager {

    public boolean swipeable = true;

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipeable) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeable) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
