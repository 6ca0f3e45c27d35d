/*
 * Single-method callback that receives a Cluster of one item type.
 */
package app.cluster;

public interface ClusterCallback<T extends ClusterItem> {
    void onClusterReady(Cluster<T> cluster);
}
