/*
 * When run, hands the renderer's current clusters back to the cluster manager.
 */
package com.pelmelix.jallenex.maps.utils;

/**
 * Draws the current clusters again, which clears them while the cluster layer is hidden.
 */
public class ClusterRenderRunnable implements Runnable {
    public final MapViewUtility mapUtility;

    public ClusterRenderRunnable(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void run() {
        // Before the map is ready there is no renderer, and the call does nothing.
        if (mapUtility.clusterRenderer != null) {
            mapUtility.clusterManager.drawClusters(mapUtility.clusterRenderer.clusters);
        }
    }
}
