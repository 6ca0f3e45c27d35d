/*
 * Logs a learn-more click and moves the fragment to its next step, like a skip but without
 * changing any requested flag.
 */
package permission.ui;

import android.view.View;

/**
 * Handles the click event of learn more button.
 */
public class LearnMoreClickListener implements View.OnClickListener {

    public final PermissionFragment fragment;

    public LearnMoreClickListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.permissionTracker.logEvent("permission_learn_more", null);
        fragment.advanceStep();
    }
}
