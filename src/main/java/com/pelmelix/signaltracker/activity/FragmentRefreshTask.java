/*
 * A Runnable that, when run, calls refresh on the first page of the owner's activity pager adapter
 * if that page is a MapFragment; other page types are left alone.
 */
package com.pelmelix.signaltracker.activity;

import app.area.MapFragment;

public class FragmentRefreshTask implements Runnable {
    public final DeepLinkSuccessListener owner;

    public FragmentRefreshTask(DeepLinkSuccessListener deepLinkSuccessListener) {
        owner = deepLinkSuccessListener;
    }

    @Override
    public void run() {
        if (owner.activity.pagerAdapter.getItem(0) instanceof MapFragment) {
            ((MapFragment) owner.activity.pagerAdapter.getItem(0)).refresh();
        }
    }
}
