/*
 * Click handler set on a spotlight overlay view; tapping it dismisses the overlay and restores the
 * home screen's normal open-search behaviour.
 */
package ui;

import android.view.View;
import android.view.ViewGroup;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * Closes a spotlight on tap and gives the open-search button its listener back.
 */
public class SpotlightCompleteListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final int step;

    public SpotlightCompleteListener(HomeActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public void onClick(View spotlight) {
        ((ViewGroup) spotlight.getParent()).removeView(spotlight);
        // The clicked view is the spotlight itself, already detached from its parent at this
        // point; the open-search listener is then set back.
        activity.openSearchButton.setOnClickListener(activity.openSearchClickListener);
    }
}
