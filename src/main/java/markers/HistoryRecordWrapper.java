/*
 * Adapts a HistoryRecord to the clustering ClusterItem interface; getPosition builds a new LatLng
 * from the record's coordinates on every call.
 */
package markers;

import com.google.android.gms.maps.model.LatLng;

import app.cluster.ClusterItem;
import history.HistoryRecord;

/**
 * Puts a signal record on the map at its own position.
 */
public class HistoryRecordWrapper implements ClusterItem {
	public final HistoryRecord record;

	public HistoryRecordWrapper(HistoryRecord record) {
		this.record = record;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(record.getLatitude(), record.getLongitude());
	}
}
