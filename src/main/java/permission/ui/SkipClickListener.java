/*
 * Handles the skip link by logging the skip and advancing. When skipping the location step, it
 * also clears backgroundLocationRequested, so advanceStep passes over the background-location step
 * too.
 */
package permission.ui;

import android.view.View;

/**
 * Handles the click event of the skip button.
 */
public class SkipClickListener implements View.OnClickListener {

    public final PermissionFragment fragment;

    public SkipClickListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.permissionTracker.logEvent("permission_skip", null);
        if (fragment.permissionStep == PermissionFragment.STEP_LOCATION){
            fragment.backgroundLocationRequested = false;
        }
        fragment.advanceStep();
    }
}
