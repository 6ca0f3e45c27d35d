/*
 * Handles the network type button. It collapses the data type slider when it reports not expanded,
 * releases the zoom lock, toggles the bottom sheet, and cancels pending cluster rendering. It then
 * posts a toggle event with code 3 and the button's checked state, and logs analytics.
 */
package app.area;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

import events.NetworkToggleEvent;

public class NetworkTypeClickListener implements View.OnClickListener {
    private final MapFragment fragment;

    public NetworkTypeClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        if (!fragment.dataTypeSlider.expanded) {
            fragment.dataTypeSlider.collapse(fragment.dataTypeSlider.sliderLayout);
        }
        fragment.updateZoomLock(false);
        fragment.bottomSheetView.toggle();
        fragment.mapUtility.cancelClusterRender();
        EventBus.getDefault().post(new NetworkToggleEvent(3, fragment.signalButton.isChecked()));
        fragment.analytics.logEvent("button_network_type", null);
    }
}
