/*
 * Stops any cluster render in progress, then calls onPanelVisibilityChanged(false) on the
 * fragment.
 */
package app.area;

import android.view.View;

public class RefreshMapClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public RefreshMapClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mapUtility.cancelClusterRender();
        fragment.onPanelVisibilityChanged(false);
    }
}
