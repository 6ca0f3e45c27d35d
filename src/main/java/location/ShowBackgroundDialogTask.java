/*
 * A Runnable that shows the background location dialog on a BaseActivity under the fragment tag
 * "reask" and logs background_location_dialog_show. It does nothing when the activity is
 * finishing.
 */
package location;

import androidx.fragment.app.FragmentManager;

import analytics.AnalyticsTracker;
import ui.BaseActivity;

public class ShowBackgroundDialogTask implements Runnable {
    public final AnalyticsTracker analytics;
    public final BaseActivity activity;
    public final int fontColor;
    /**
     * The permission name shown inside the dialog text.
     */
    public final String permissionName;

    public ShowBackgroundDialogTask(BaseActivity activity, String permissionName, int fontColor, AnalyticsTracker analytics) {
        this.activity = activity;
        this.permissionName = permissionName;
        this.fontColor = fontColor;
        this.analytics = analytics;
    }

    @Override
    public void run() {
        BackgroundLocationDialog.BackgroundLocationDialogFragment fragment = new BackgroundLocationDialog.BackgroundLocationDialogFragment(this.activity, this.permissionName, this.fontColor);
        // The fragment is built before this check, but a finishing activity gets no dialog and no
        // event.
        if (this.activity.isFinishing()) {
            return;
        }
        FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
        fragment.show(supportFragmentManager, "reask");
        // Logged right after show is requested; the fragment transaction commits later, so the
        // event records the request rather than the moment the dialog appears.
        this.analytics.logEvent("background_location_dialog_show", null);
    }
}
