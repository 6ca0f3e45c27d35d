/*
 * Lets an app bar react to flings in a RecyclerView inside a CoordinatorLayout. onNestedFling
 * hands each fling to attachScrollListener, which gives each RecyclerView one ScrollListener, kept
 * in a map, and stores the fling's vertical velocity on it. The listener keeps a running sum of
 * the list's vertical scroll. Once that sum is zero or less and no drag is in progress, it calls
 * attachScrollListener again with the stored velocity.
 */
package com.pelmelix.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class RecyclerViewAppBarBehavior extends AppBarLayout.Behavior {
    /**
     * Keyed by RecyclerView, so a list that flings many times has its listener added only once.
     */
    public Map<RecyclerView, ScrollListener> scrollListeners = new HashMap<>();

    public RecyclerViewAppBarBehavior() {}

    public RecyclerViewAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean attachScrollListener(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout,
                                          View target, float velocityX, float velocityY,
                                          boolean consumed) {
        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;
            if (scrollListeners.get(recyclerView) == null) {
                ScrollListener scrollListener =
                        new ScrollListener(coordinatorLayout, appBarLayout, this);
                scrollListeners.put(recyclerView, scrollListener);
                recyclerView.addOnScrollListener(scrollListener);
            }
            scrollListeners.get(recyclerView).flingVelocityY = velocityY;
        }
        // Always false, so onNestedFling reports every fling as not consumed.
        return false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
                                 float velocityX, float velocityY, boolean consumed) {
        return attachScrollListener(coordinatorLayout, child, target, velocityX,
                velocityY, consumed);
    }

    /**
     * Scroll listener.
     */
    public static class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Running sum of dy since the listener was added, starting at 0. It gets back to 0 or
         * below only once the list has scrolled up at least as far as it went down; for example,
         * +300 then -300 gives 0.
         */
        public int totalDy;
        public boolean isDragging;

        public WeakReference<CoordinatorLayout> coordinatorRef;
        public WeakReference<AppBarLayout> appBarRef;
        public WeakReference<RecyclerViewAppBarBehavior> behaviorRef;
        public float flingVelocityY;

        public ScrollListener(CoordinatorLayout coordinator, AppBarLayout appBar,
                       RecyclerViewAppBarBehavior behavior) {
            this.coordinatorRef = new WeakReference<>(coordinator);
            this.appBarRef = new WeakReference<>(appBar);
            this.behaviorRef = new WeakReference<>(behavior);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the dragging state sets the flag, so idle and settling both clear it and a
            // fling's settling scroll can pass the check in onScrolled.
            this.isDragging = (newState == RecyclerView.SCROLL_STATE_DRAGGING);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            totalDy += dy;
            // The weak references are cleared once their targets are collected, and the check then
            // skips the call. Because flingVelocityY is passed back in, the call leaves the stored
            // velocity as it was.
            if (totalDy <= 0 && !isDragging && appBarRef.get() != null
                    && coordinatorRef.get() != null
                    && behaviorRef.get() != null) {
                behaviorRef.get().attachScrollListener(coordinatorRef.get(), appBarRef.get(),
                        recyclerView, 0, flingVelocityY, false);
            }
        }
    }
}
