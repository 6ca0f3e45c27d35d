/*
 * Reacts to home tab changes by asking the home activity about its map spotlight.
 */
package ui;

import androidx.viewpager.widget.ViewPager;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * On the home tabs, a change of page offers the map spotlight (shown only on the map page).
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final HomeActivity activity;

    public PageChangeListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // The position is ignored: every page change makes the same call, with false.
        activity.showMapSpotlight(false);
    }
}
