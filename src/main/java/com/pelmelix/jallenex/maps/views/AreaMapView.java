/*
 * Lets a map be panned inside a scrolling parent.
 */
package com.pelmelix.jallenex.maps.views;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * A map view inside a scrolling screen: while a finger is on the map, the parent does not take
 * the gesture over, so the map can be panned.
 */
public class AreaMapView extends MapView {
    public AreaMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            // Every event except the final up or cancel asks all ancestors not to intercept. Up
            // and cancel pass false, which hands later gestures back to the scrolling parent.
            getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }
}
