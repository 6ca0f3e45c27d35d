/*
 * Keeps a strong reference to the activity until the runnable itself is dropped; run just passes
 * the stored flag to setSearchMode.
 */
package tasks;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * Opens or closes the home screen's search mode.
 */
public class SearchModeRunnable implements Runnable {
    public final HomeActivity activity;
    public final boolean open;

    public SearchModeRunnable(HomeActivity activity, boolean open) {
        this.activity = activity;
        this.open = open;
    }

    @Override
    public void run() {
        activity.setSearchMode(open);
    }
}
