package helpers;

/**
 * Placeholder type of MapViewUtility's unused clusterHelper field.
 */
public class ClusterHelper {
}
