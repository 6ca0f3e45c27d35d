/*
 * Greedy single-pass clustering. Each item is projected to pixel coordinates at the zoom and
 * compared with the anchors, which are the positions of each cluster's first item. It joins the
 * first anchor within range or starts a new cluster. Results depend on input order, and anchors
 * never move as items join. The work grows with items times clusters.
 */
package cluster;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.cluster.Cluster;
import app.cluster.ClusterItem;
import app.tiles.TileGrid;

/**
 * Groups map items that lie within range pixels of each other at a zoom level (256-pixel tiles,
 * Web Mercator). Each item joins the first group whose first item is near enough.
 */
public class DistanceClusterer<T extends ClusterItem> {
    public int range = 50;

    public List<Cluster<T>> cluster(Collection<T> items, float zoom) {
        TileGrid grid = new TileGrid(2);
        // Width of the world in pixels at this zoom. Example: 256 * 2^3 = 2048 at zoom 3.
        double worldSize = 256 * Math.pow(2, zoom);
        List<Cluster<T>> clusters = new ArrayList<>();
        List<double[]> anchors = new ArrayList<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            // Maps longitude -180..180 linearly onto 0..worldSize, so 0 degrees lands at worldSize
            // / 2.
            double x = (position.longitude + 180) / 360 * worldSize;
            double y = grid.latitudeToY(position.latitude) * worldSize;
            int found = -1;
            for (int i = 0; i < anchors.size() && found < 0; i++) {
                // range is in pixels, so the same items group more at low zoom, where they lie
                // closer together on screen.
                if (Math.hypot(anchors.get(i)[0] - x, anchors.get(i)[1] - y) <= range) {
                    found = i;
                }
            }
            if (found < 0) {
                anchors.add(new double[]{x, y});
                clusters.add(new ItemCluster<>());
                found = clusters.size() - 1;
            }
            ((ItemCluster<T>) clusters.get(found)).items.add(item);
        }
        return clusters;
    }

    /** A group of items, placed at their mean position. */
    public static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        public final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            // Plain average of the latitudes and longitudes. cluster only creates a group together
            // with its first item, so its groups always have at least one item to divide by.
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }
    }
}
