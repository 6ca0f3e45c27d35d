/*
 * Flips the static draw-mode flag on each click and swaps the draw button icon to match: cancel
 * while drawing is active, draw otherwise.
 */
package app.area;

import android.view.View;

import com.pelmelix.signaltracker.R;

public class DrawToggleClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    public DrawToggleClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // The flag is static, so it is shared by every MapFragment instance and read directly by
        // FreeDrawTouchListener.
        MapFragment.drawModeActive = !MapFragment.drawModeActive;
        fragment.drawButton.setImageResource(MapFragment.drawModeActive ? R.drawable.button_cancel : R.drawable.button_draw);
    }
}
