/*
 * Opens the carrier picker once the map utility holds both the carrier names and the
 * abbreviations, then posts a network toggle event with code 5; otherwise it shows a short loading
 * toast.
 */
package app.area;

import android.widget.Toast;

import com.pelmelix.signaltracker.R;

import org.greenrobot.eventbus.EventBus;

import events.NetworkToggleEvent;

// Shows the carrier picker once the carrier list is available
public class CarrierListRunnable implements Runnable {
    private final MapFragment fragment;

    public CarrierListRunnable(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Both lists must be non-null; a state where only the names have loaded still falls
        // through to the toast.
        if (fragment.mapUtility.carrierNames != null && fragment.mapUtility.carrierAbbreviation != null) {
            fragment.showCarrierPicker(fragment.mapUtility.carrierNames);
            EventBus.getDefault().post(new NetworkToggleEvent(5, true));
        } else {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.sh_carrier_list_loading), Toast.LENGTH_SHORT).show();
        }
    }
}
