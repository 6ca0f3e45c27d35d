/*
 * Runnable that gives the expand view's LazyView content holder a new item list and refreshes it;
 * the list is stored by reference, so later changes to it show on the next refresh.
 */
package com.pelmelix.jallenex.maps.views;

import java.util.ArrayList;

import ui.LazyView;

public class ExpandedListUpdater implements Runnable {
    public final SignalBottomExpandView expandView;
    public final ArrayList signals;

    public ExpandedListUpdater(SignalBottomExpandView expandView, ArrayList signals) {
        this.expandView = expandView;
        this.signals = signals;
    }

    @Override
    public void run() {
        LazyView contentHolder = expandView.contentHolder;
        contentHolder.items = signals;
        contentHolder.refresh();
    }
}
