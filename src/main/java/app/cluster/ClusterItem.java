/*
 * Any item placed on the map at a single position.
 */
package app.cluster;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
  LatLng getPosition();
}
