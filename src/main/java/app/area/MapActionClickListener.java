/*
 * Hands each click straight to the fragment's resetDrawButton with no other work.
 */
package app.area;

import android.view.View;

public class MapActionClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public MapActionClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetDrawButton();
    }
}
