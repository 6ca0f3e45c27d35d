/*
 * Holds one batch of history records and, when run, merges it into the live cluster renderer.
 */
package com.pelmelix.jallenex.maps.utils;

import java.util.ArrayList;

import history.HistoryRecord;

/**
 * Runs on the main thread with signals just recorded: those of the selected network type join the
 * shown items and the clusters are drawn again. Skipped while a load is running, whose query
 * includes them.
 */
public class ClusterDataTask implements Runnable {
    public final MapViewUtility mapUtility;
    public final ArrayList<HistoryRecord> records;

    public ClusterDataTask(MapViewUtility mapUtility, ArrayList<HistoryRecord> records) {
        this.mapUtility = mapUtility;
        this.records = records;
    }

    @Override
    public void run() {
        // With no renderer yet, a load in progress, or currentZoom still -1, the batch is dropped
        // and not queued for later.
        if (mapUtility.clusterRenderer == null || mapUtility.clusterRenderer.loading || mapUtility.currentZoom == -1) {
            return;
        }
        mapUtility.clusterRenderer.items.addAll(MapViewUtility.filterByNetworkType(mapUtility, records));
        // Reapplying the current zoom is what redraws the clusters with the added items.
        mapUtility.clusterRenderer.setZoom(mapUtility.currentZoom);
    }
}
