package com.pelmelix.signaltracker.activity;

/**
 * Turns search mode on, through setSearchModeDelayed, for the activity held as listener.this$0.
 */
public class HomeActivityRunnable implements Runnable {

    public final HomeActivity.DeepLinkSuccessListener listener;

    public HomeActivityRunnable(final HomeActivity.DeepLinkSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        HomeActivity.setSearchModeDelayed(listener.this$0, true);
    }
}
