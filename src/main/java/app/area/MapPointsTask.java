/*
 * Runnable that loadGraphData posts to the fragment's main handler; it passes the latest history
 * wrappers to the AverageSignalView through updateSignals.
 */
package app.area;

import java.util.ArrayList;

public class MapPointsTask implements Runnable {
    public final HistoryFragment historyFragment;
    public final ArrayList points;

    public MapPointsTask(HistoryFragment historyFragment, ArrayList points) {
        this.historyFragment = historyFragment;
        this.points = points;
    }

    @Override
    public void run() {
        historyFragment.signalPointView.updateSignals(points);
    }
}
