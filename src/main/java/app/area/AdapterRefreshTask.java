/*
 * Runnable that loadGraphData posts to the fragment's main handler; it tells the history adapter
 * its items were replaced.
 */
package app.area;

public class AdapterRefreshTask implements Runnable {
    public final HistoryFragment historyFragment;

    public AdapterRefreshTask(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
    }

    @Override
    public void run() {
        historyFragment.historyAdapter.notifyDataSetChanged();
    }
}
