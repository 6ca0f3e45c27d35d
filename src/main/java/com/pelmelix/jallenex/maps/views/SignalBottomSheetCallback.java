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

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {}

    /**
     * Stores the new event as the sticky BottomSheetStateEvent under the map's lock, then posts
     * it, the same sequence as EventBus.postSticky. Later subscribers then receive the latest one.
     */
    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        EventBus eventBus = EventBus.getDefault();
        BottomSheetStateEvent event = new BottomSheetStateEvent();
        // Keep the latest state event as sticky before posting it
        synchronized (eventBus.stickyEvents) {
            eventBus.stickyEvents.put(BottomSheetStateEvent.class, event);
        }
        eventBus.post(event);
    }
}
