/*
 * Replaces the content of the expand view's container with the current signal view, then after
 * delayMillis expands the bottom sheet. It reads and changes fields of the shared
 * SignalBottomExpandView, so that view must already have its container, signal view, handler and
 * behavior set.
 */
package com.pelmelix.jallenex.maps.views;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ExpandViewRefresher implements Runnable {

    public final SignalBottomExpandView expandView;
    public final long delayMillis;

    public ExpandViewRefresher(SignalBottomExpandView expandView, long delayMillis) {
        this.expandView = expandView;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        expandView.container.removeAllViews();
        expandView.container.addView(expandView.currentSignalView.getView(expandView.lifecycleOwner));
        // contentAdded is cleared after the freshly built view is attached.
        expandView.contentAdded = false;

        // The sheet changes run later on expandView.handler, not in this run; with peek height 0
        // and hideable true, the expanded sheet can later be hidden completely.
        expandView.handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        expandView.behavior.setPeekHeight(0);
                        expandView.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        expandView.behavior.setHideable(true);
                    }
                }, delayMillis);
    }
}
