/*
 * Runnable that looks at the first page of the home activity's pager and, if it is a map page,
 * switches that page's crowd-source layer on or off.
 */
package com.pelmelix.signaltracker.activity;

import app.area.MapFragment;

public class ToggleCrowdSourceRunnable implements Runnable {

    /**
     * Only its activity field is read, and only when run.
     */
    public final DeepLinkSuccessListener listener;

    public ToggleCrowdSourceRunnable(final DeepLinkSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Nothing happens unless pagerAdapter.getItem(0) currently returns a MapFragment.
        if (listener.activity.pagerAdapter.getItem(0) instanceof MapFragment) {
            ((MapFragment) listener.activity.pagerAdapter.getItem(0)).toggleCrowdSource();
        }
    }
}
