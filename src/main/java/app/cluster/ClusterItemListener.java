/*
 * Single-method callback that receives one item of the cluster type.
 */
package app.cluster;

public interface ClusterItemListener<T extends ClusterItem> {
    void onItemReady(T item);
}
