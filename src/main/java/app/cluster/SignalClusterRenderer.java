/*
 * Holds the loaded signal items, groups them with the map utility's clusterer for a given zoom and
 * passes the clusters to the manager to draw. setItems only stores the items; clusters are
 * computed on the next setZoom. Every setZoom ends the data load, even when drawing is disabled.
 */
package app.cluster;

import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.jallenex.maps.views.SignalBottomExpandView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import listener.PanelListener;
import markers.HistoryRecordWrapper;

/**
 * Turns the loaded "my signals" items into clusters for the current zoom and has the manager draw
 * them; while disabled (area drawing) nothing is drawn. Each render ends the load.
 */
public class SignalClusterRenderer {
    public final MapViewUtility mapUtility;
    public SignalClusterManager manager;
    public SignalBottomExpandView infoView;
    public SignalBottomExpandView expandView;
    public Collection<PanelListener> syncListener = new ArrayList<>();
    public boolean enabled = true;
    public boolean loading = false;
    public ArrayList<HistoryRecordWrapper> items = new ArrayList<>();
    public List<Cluster<HistoryRecordWrapper>> clusters = new ArrayList<>();

    public SignalClusterRenderer(MapViewUtility mapUtility, SignalClusterManager manager) {
        this.mapUtility = mapUtility;
        this.manager = manager;
        // Links the manager back to this renderer so openCluster can reach syncListener.
        manager.renderer = this;
    }

    public void reset() {
        // Fresh lists are assigned instead of clearing, so a list passed in earlier through
        // setItems is left intact.
        items = new ArrayList<>();
        clusters = new ArrayList<>();
        manager.clearMarkers();
    }

    public void setItems(ArrayList<HistoryRecordWrapper> items) {
        this.items = items;
    }

    public void setZoom(float zoom) {
        if (enabled) {
            clusters = mapUtility.clusterer.cluster(items, zoom);
            manager.drawClusters(clusters);
        }
        // Runs whether or not clustering happened, so a load is always marked finished even while
        // disabled.
        mapUtility.onDataLoadFinished();
    }
}
