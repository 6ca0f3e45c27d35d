/*
 * Discards the drawn area polygon and puts the map back into draw mode. The redo button is hidden,
 * the draw button reappears with the cancel icon, and the check button slides out.
 */
package app.area;

import android.view.View;

import com.pelmelix.signaltracker.R;

public class ClearPolygonClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public ClearPolygonClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View v) {
        // The polygon stays null until a stroke has been finished, so removal is skipped before
        // the first drawing.
        if (fragment.areaPolygon != null) {
            fragment.areaPolygon.remove();
        }
        fragment.redoButton.setVisibility(View.GONE);
        fragment.drawButton.setImageResource(R.drawable.button_cancel);
        fragment.drawButton.setVisibility(View.VISIBLE);

        // Hide the check button
        fragment.slideOutVertical(fragment.checkButton, fragment.checkButton.getHeight());
        // Setting the static flag makes FreeDrawTouchListener start consuming touches for the next
        // stroke.
        MapFragment.drawModeActive = true;
    }
}
