/*
 * Changes the draw button's image and opens the name dialog with the LatLngs collected by the last
 * finished stroke.
 */
package app.area;

import android.view.View;

public class ResetDrawClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public ResetDrawClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.drawButton.setImageResource(2131230981);
        fragment.showNameAreaDialog(fragment.selectedLatLngs);
    }
}
