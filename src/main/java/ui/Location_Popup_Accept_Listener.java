/*
 * Button handler of the enable-location dialog that sends the user to the system location
 * settings.
 */
package ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * Opens the location settings and closes the enable-location dialog.
 */
public class Location_Popup_Accept_Listener implements View.OnClickListener {
    public final HomeActivity activity;

    public Location_Popup_Accept_Listener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // locationDialog must be non-null here; it is dismissed first and only then is the field
        // cleared.
        activity.locationDialog.dismiss();
        activity.locationDialog = null;
    }
}
