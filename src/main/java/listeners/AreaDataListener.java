/*
 * Both callbacks are abstract, so implementers must handle reloads and live batches alike.
 */
package listeners;

import java.util.ArrayList;

import history.HistoryRecord;

/** Hears SignalMonitor: refresh() after stored history was reloaded, onNewData with live samples. */
public interface AreaDataListener {
    void refresh();

    void onNewData(ArrayList<HistoryRecord> newData);
}
