/*
 * Groups cluster items under one map position, exposing their count and collection.
 */
package app.cluster;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
  LatLng getPosition();

  int getSize();

  Collection<T> getItems();
}
