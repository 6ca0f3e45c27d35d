/*
 * Ends the home activity when the error dialog this listener is set on gets cancelled.
 */
package ui;

import android.content.DialogInterface;

import com.pelmelix.signaltracker.activity.HomeActivity;

/**
 * Without Google Play services the home screen cannot work: closing the error dialog closes it.
 */
public class Google_Play_Error_Dialog_Close_Listener implements DialogInterface.OnCancelListener {
    public final HomeActivity activity;

    public Google_Play_Error_Dialog_Close_Listener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancellation reaches here, by back press or a tap outside; a plain dismiss() does
        // not call onCancel.
        activity.finish();
    }
}
