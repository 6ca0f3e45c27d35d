package com.pelmelix.signaltracker.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

/**
 * This builds up a projected fling from positive-dy nested scrolls, and t clears it.
 */
public final class FlingBehavior extends AppBarLayout.Behavior {

    public int accumulatedFling;

    public int lastDy;

    /**
     * The reference is weak so the behavior does not keep a detached AppBarLayout alive.
     */
    public WeakReference<AppBarLayout> appBarLayoutRef;

    @Override
    public void l(CoordinatorLayout coordinatorLayout, View child,
                                                                 View target, int dx, int dy, int[] consumed) {
        AppBarLayout abl =(AppBarLayout) child;
        // A negative dy drops whatever has accumulated.
        if (dy < 0) accumulatedFling = 0;
        // Accumulates a projected fling when the scroll speed changes noticeably
        if (dy > 0 && consumed[1] == dy &&
                4 < Math.abs(lastDy - dy)){
            appBarLayoutRef =new WeakReference<>(abl);
            // For example, dy 10 adds 200. The amount only counts when the whole dy was consumed
            // and differs from the last dy by more than 4.
            accumulatedFling += (dy * 20);
        }

        lastDy = dy;
    }

    @Override
    public boolean r(CoordinatorLayout coordinatorLayout,
                                                                   View child, View directTargetChild, View target, int nestedScrollAxes) {
        AppBarLayout abl =(AppBarLayout) child;
        return false;
    }

    @Override
    public void t(CoordinatorLayout coordinatorLayout, View child,
                                                                  View target) {
        AppBarLayout abl =(AppBarLayout) child;
        // State resets only when something has accumulated and the AppBarLayout is still
        // reachable. Otherwise the counters carry over.
        if (accumulatedFling > 0 && appBarLayoutRef != null && appBarLayoutRef.get()!=null) {
            accumulatedFling = 0;
            lastDy = 0;

            appBarLayoutRef = null;
        }
    }
}
