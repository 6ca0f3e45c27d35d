/*
 * Cancel button handler of the home screen's enable-location dialog.
 */
package ui;

import android.view.View;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * Closes the enable-location dialog.
 */
public class Location_Popup_Cancel_Listener implements View.OnClickListener {
    public final HomeActivity activity;

    public Location_Popup_Cancel_Listener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Needs locationDialog set; the field is cleared after the dismiss.
        activity.locationDialog.dismiss();
        activity.locationDialog = null;
    }
}
