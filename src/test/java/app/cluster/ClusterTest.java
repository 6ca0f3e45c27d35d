/*
 * Checks that DistanceClusterer, given a threshold of 10, groups nearby wrapped history entries.
 * Two points about 0.002 degrees apart merge into one cluster positioned at their mean, and a
 * point a degree further north stays in a cluster of its own.
 */
package app.cluster;

import static org.junit.Assert.assertEquals;

import app.signals.model.HistoryEntry;

import cluster.DistanceClusterer;

import java.util.Arrays;
import java.util.List;

import markers.HistoryRecordWrapper;

import org.junit.Test;

public class ClusterTest {
    /**
     * Wraps a HistoryEntry that carries only a position, so it can be fed to the clusterer.
     */
    static HistoryRecordWrapper at(double latitude, double longitude) {
        HistoryEntry entry = new HistoryEntry();
        entry.latitude = latitude;
        entry.longitude = longitude;
        return new HistoryRecordWrapper(entry);
    }

    @Test
    public void nearbySignalItemsFormOneClusterAtTheirMeanPosition() {
        List<Cluster<HistoryRecordWrapper>> clusters = new DistanceClusterer<HistoryRecordWrapper>()
                .cluster(Arrays.asList(at(40.0, -74.0), at(40.002, -74.002), at(41.0, -74.0)), 10);
        assertEquals(2, clusters.size());
        assertEquals(2, clusters.get(0).getSize());
        // 40.001 is the mean of the latitudes 40.0 and 40.002.
        assertEquals(40.001, clusters.get(0).getPosition().latitude, 1e-9);
        assertEquals(-74.0, clusters.get(1).getItems().iterator().next().getPosition().longitude, 0);
    }
}
