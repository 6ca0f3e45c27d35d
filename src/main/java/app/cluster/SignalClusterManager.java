/*
 * Draws "my signals" clusters on a Google map as round bitmap markers and keeps a map from marker
 * to cluster. drawClusters removes all old markers, then adds one marker per cluster, coloured by
 * the mean of its items' clamped rating levels. A marker tap goes through markerListener to
 * openCluster. It sends a copy of the cluster's signals to sheetView's handler and tells the
 * renderer's panel listeners to open. The renderer sets itself as renderer when it is built.
 */
package app.cluster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmelix.jallenex.maps.views.ExpandedListUpdater;
import com.pelmelix.jallenex.maps.views.SignalBottomExpandView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import listener.PanelListener;
import markers.HistoryRecordWrapper;

/**
 * Draws the "my signals" clusters as markers, one per cluster, sized by markerSize and coloured
 * by the cluster's mean rating. A tap on a marker hands its signals to the bottom sheet and opens
 * the panel.
 */
public class SignalClusterManager {
    /** Marker colours by rating level -1 (bad) .. 3 (excellent). */
    static final int[] LEVEL_COLORS = {0xFFE53935, 0xFFE53935, 0xFFF9A825, 0xFF7CB342, 0xFF2E7D32};

    public final GoogleMap map;
    public SignalClusterRenderer renderer;
    public SignalBottomExpandView infoView;
    public SignalBottomExpandView expandView;
    public SignalBottomExpandView sheetView;
    /**
     * When false, drawClusters only removes existing markers and draws nothing.
     */
    public boolean visible = true;
    /**
     * Side of the marker bitmap in pixels; drawClusters never uses less than 16.
     */
    public int markerSize = 50;
    /**
     * Cleared and refilled on every draw, so only markers currently on the map can be looked up on
     * tap.
     */
    public HashMap<Marker, Cluster<HistoryRecordWrapper>> markers = new HashMap<>();

    /** Hears marker taps; cleared when the map is destroyed. */
    public GoogleMap.OnMarkerClickListener markerListener = this::openCluster;

    public SignalClusterManager(GoogleMap map) {
        this.map = map;
        // Taps are routed through the field, so setting markerListener to null stops tap handling
        // without touching the map; returning false lets the map run its default marker behaviour.
        map.setOnMarkerClickListener(marker -> markerListener != null && markerListener.onMarkerClick(marker));
    }

    public void setMarkerSize(int size) {
        markerSize = size;
    }

    public void clearMarkers() {
        for (Marker marker : markers.keySet()) {
            // Each marker is removed from the map before the lookup table is cleared, so none
            // stays drawn without an entry.
            marker.remove();
        }
        markers.clear();
    }

    public void drawClusters(List<Cluster<HistoryRecordWrapper>> clusters) {
        clearMarkers();
        if (!visible) {
            return;
        }
        for (Cluster<HistoryRecordWrapper> cluster : clusters) {
            int levelSum = 0;
            for (HistoryRecordWrapper item : cluster.getItems()) {
                // Each level is clamped to -1..3, so level + 1 below always indexes LEVEL_COLORS
                // within 0..4.
                levelSum += Math.max(-1, Math.min(3, item.record.getLevelFor(0, 3, 4, 5, 6)));
            }
            // Mean level, rounded: levels 3, 2, 2 give 7/3 = 2.33, so 2 and LEVEL_COLORS[3]; an
            // empty cluster gives NaN, which Math.round turns into 0.
            int level = Math.round((float) levelSum / cluster.getSize());
            int size = Math.max(16, markerSize);
            Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(LEVEL_COLORS[level + 1]);
            // A radius of half the side fills the bitmap, and the 0.5 anchor centres the circle on
            // the cluster position.
            new Canvas(icon).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            Marker marker = map.addMarker(new MarkerOptions().position(cluster.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)).anchor(0.5f, 0.5f)
                    .title(String.valueOf(cluster.getSize())));
            markers.put(marker, cluster);
        }
    }

    public boolean openCluster(Marker marker) {
        // An unknown marker or a missing sheet returns false, leaving the tap to the map.
        Cluster<HistoryRecordWrapper> cluster = markers.get(marker);
        if (cluster == null || sheetView == null) {
            return false;
        }
        // A copy of the items is posted to the sheet's handler, so the list update runs on that
        // handler's thread and does not share the cluster's own list.
        sheetView.handler.post(new ExpandedListUpdater(sheetView, new ArrayList<>(cluster.getItems())));
        if (renderer != null) {
            // Every panel listener registered on the renderer is told to open; with no renderer,
            // only the sheet content changes.
            for (PanelListener listener : renderer.syncListener) {
                listener.onPanelToggle(true, true);
            }
        }
        // True consumes the tap, so the map's default marker behaviour does not also run.
        return true;
    }
}
