/*
 * Tracks a projected fling distance for an AppBarLayout from nested pre-scroll steps.
 * onNestedPreScroll adds to accumulatedFling and keeps lastDy and a weak reference to the app bar;
 * onStopNestedScroll resets all three together. onStartNestedScroll returns false for every nested
 * scroll.
 */
package com.pelmelix.signaltracker.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

/**
 * This builds up a projected fling from positive-dy nested scrolls, and onStopNestedScroll clears it.
 */
public final class FlingBehavior extends AppBarLayout.Behavior {

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sum of dy * 20 over qualifying steps; negative dy resets it to 0.
     */
    public int accumulatedFling;

    /**
     * Previous dy, compared with the current one to detect a speed change.
     */
    public int lastDy;

    /**
     * Weak, so the behavior does not keep the app bar alive.
     */
    public WeakReference<AppBarLayout> appBarLayoutRef;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                                                 View target, int dx, int dy, int[] consumed, int type) {
        if (dy < 0) accumulatedFling = 0;
        // Accumulates a projected fling when the scroll speed changes noticeably
        if (dy > 0 && consumed[1] == dy &&
                4 < Math.abs(lastDy - dy)){
            appBarLayoutRef =new WeakReference<>(child);
            // With lastDy 3 and dy 10 fully consumed, the change 7 exceeds 4, so 200 is added.
            accumulatedFling += (dy * 20);
        }

        lastDy = dy;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                                                   AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                                                  View target, int type) {
        // Resets only when a positive total exists and the app bar is still reachable; otherwise
        // the state is left as is.
        if (accumulatedFling > 0 && appBarLayoutRef != null && appBarLayoutRef.get()!=null) {
            accumulatedFling = 0;
            lastDy = 0;

            appBarLayoutRef = null;
        }
    }
}
