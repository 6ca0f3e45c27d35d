/*
 * Bottom sheet callback that ignores slide progress and, on each state change, posts a sticky
 * BottomSheetStateEvent to the default EventBus. The event is built without the new state or the
 * sheet view.
 */
package com.pelmelix.jallenex.maps.views;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import events.BottomSheetStateEvent;

import org.greenrobot.eventbus.EventBus;

public class SignalBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

    public final SignalBottomExpandView expandView;

    public SignalBottomSheetCallback(SignalBottomExpandView expandView) {
        super();

        this.expandView = expandView;
    }

    /**
     * Intermediate positions produce no events; only settled state changes are reported.
     */
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {}

    /**
     * Posts the new BottomSheetStateEvent as sticky, so later subscribers receive the latest one.
     */
    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        EventBus.getDefault().postSticky(new BottomSheetStateEvent());
    }
}
