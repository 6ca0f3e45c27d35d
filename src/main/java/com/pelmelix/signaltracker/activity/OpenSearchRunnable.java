/*
 * Reads listener.activity only when run, so the activity held at that moment is used; only the
 * listener is kept from construction.
 */
package com.pelmelix.signaltracker.activity;

/**
 * Turns search mode on, through setSearchModeDelayed, for the activity held as listener.activity.
 */
public class OpenSearchRunnable implements Runnable {

    public final DeepLinkSuccessListener listener;

    public OpenSearchRunnable(final DeepLinkSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        HomeActivity.setSearchModeDelayed(listener.activity, true);
    }
}
