/*
 * Empty interface parameterized by item type; it declares no methods.
 */
package app.cluster;

public interface ClusterRenderable<T extends ClusterItem> {
}
