/*
 * Runs once after the first global layout, when view widths are known. It unregisters itself, then
 * either slides the carrier holder off to the left when crowd sourcing is off or fades it in at
 * its normal position, and finally zeroes two paddings.
 */
package app.area;

import android.view.View;
import android.view.ViewTreeObserver;

// Positions the carrier holder and resets paddings after the first layout
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final MapFragment fragment;

    public LayoutListener(MapFragment fragment) {
        this.fragment = fragment;
    }
    public void onGlobalLayout() {
        // The listener must be registered on signalButton's tree observer for this removal to
        // match. Removing it first stops later layout passes from repeating the work.
        fragment.signalButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!fragment.crowdSourceEnabled) {
            // The offset is minus the measured width, so a 300 pixel holder is moved by -300.
            fragment.slideOutHorizontal(fragment.carrierHolder, -fragment.carrierHolder.getWidth());
        } else {
            fragment.carrierHolder.setVisibility(View.VISIBLE);
            fragment.carrierHolder.animate().translationX(0).alpha(1);
        }

        fragment.dataTypeHolder.setPadding(0, 0, 0, 0);
        fragment.signalButton.setPadding(0, 0, 0, 0);
    }
}
