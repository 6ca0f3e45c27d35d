package com.pelmelix.signaltracker.activity;

import app.area.MapFragment;

public class FragmentRefreshRunnable implements Runnable {

    public final HomeActivity.DeepLinkSuccessListener listener;

    public FragmentRefreshRunnable(final HomeActivity.DeepLinkSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Nothing happens unless pagerAdapter.k(0) currently returns a MapFragment.
        if (listener.this$0.pagerAdapter.k(0) instanceof MapFragment) {
            ((MapFragment) listener.this$0.pagerAdapter.k(0)).toggleCrowdSource();
        }
    }
}
