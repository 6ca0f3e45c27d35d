/*
 * When the permission dialog is cancelled, dismisses it, clears the fragment's reference to it,
 * and logs a close event to analytics with no parameters.
 */
package app.area;

import android.content.DialogInterface;

// Listener for the location permission dialog being closed
public class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final MapFragment fragment;

    public DialogCancelListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onCancel(DialogInterface dialog) {
        fragment.permissionDialog.dismiss();
        fragment.permissionDialog = null;
        fragment.analytics.logEvent("csi_permission_map_close", null);
    }
}
