package com.pelmelix.signaltracker.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * g, k and v pass straight to BottomSheetBehavior. l and t do nothing and r always returns false,
 * so those three overrides replace the superclass handling without calling it.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * This form is for attaching in code, and the two-argument form is used when inflating from a
     * layout.
     */
    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * Constructor for inflating BottomSheetBehaviors from layout.
     *
     * @param context The {@link Context}.
     * @param attrs   The {@link AttributeSet}.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean g(CoordinatorLayout parent, V child, MotionEvent event) {
        return super.g(parent, child, event);
    }

    @Override
    public boolean k(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.k(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public boolean v(CoordinatorLayout parent, V child, MotionEvent event) {
        return super.v(parent, child, event);
    }

    // Nested scrolling is ignored, so scrolling content does not move the sheet
    @Override
    public void l(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
    }

    @Override
    public boolean r(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // This returns false for every call, whatever nestedScrollAxes holds.
        return false;
    }

    @Override
    public void t(CoordinatorLayout coordinatorLayout, V child, View target) {
    }
}
