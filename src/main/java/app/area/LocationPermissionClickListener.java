/*
 * Cancels the permission dialog, posts a request for the background location permission on the
 * event bus, and logs an analytics event.
 */
package app.area;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

import events.PermissionRequestEvent;

// Listener for user accepting location permission
public class LocationPermissionClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public LocationPermissionClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        // cancel() also fires the dialog's cancel listener, so if DialogCancelListener is
        // registered it clears the dialog and logs its own close event as well.
        fragment.permissionDialog.cancel();
        EventBus.getDefault().post(new PermissionRequestEvent("PERMISSION_ACCESS_LOCATION_BACKGROUND"));
        fragment.analytics.logEvent("csi_permission_map_update", null);
    }

}
