/*
 * Empty interface parameterized by item type; it declares no methods.
 */
package app.cluster;

public interface ClusterMarker<T extends ClusterItem> {
}
