/*
 * Lists the area manager's zones in a RecyclerView through an AreaAdapter and redraws it when
 * areas are added, removed or updated and when the signal monitor calls back. It registers with
 * the signal monitor in onCreate and with the area manager's listeners in onCreateView, and
 * removes both in onDestroy. Every callback posts its adapter notification to the main-thread
 * handler. onNewData and refresh first check that the adapter exists, since they can arrive before
 * onCreateView creates it.
 */
package app.area;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.signaltracker.R;

import app.signals.model.Area;
import history.HistoryRecord;
import listeners.AreaDataListener;
import listeners.AreaListListener;
import location.ViewScaler;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;
import adapters.AreaAdapter;

import java.util.ArrayList;

/**
 * Shows the saved areas in a list and keeps it in sync with area and signal data changes.
 */

public class AreaListFragment extends Fragment
        implements AreaListListener, AreaDataListener {

    public JalleNexManager areaManager;
    public View rootView;
    public SignalMonitor signalManager;
    public AreaAdapter adapter;
    public RecyclerView areaRecyclerView;
    /**
     * Bound to the main looper explicitly, so adapter notifications run on the UI thread whichever
     * thread the callback came from.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Removes the area from the adapter's list at once, on the calling thread, and posts only the
     * change notification.
     */
    @Override
    public void onAreaRemoved(Area area) {
        adapter.areas.remove(area);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AreaListFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the adapter's list with a fresh getZones result instead of editing it, then
     * redraws; the null check covers calls between onCreate and onCreateView.
     */
    @Override
    public void onNewData(ArrayList<HistoryRecord> events) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.areas = areaManager.getZones();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * An added area is shown through a plain redraw; the adapter's list is not replaced here.
     */
    @Override
    public void onAreaAdded(Area area) {
        onRefresh();
    }

    @Override
    public void onAreaUpdated(Area area) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.areas = areaManager.getZones();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the AreaManager
        areaManager = JalleNexManager.getInstance(getActivity());
        signalManager = SignalMonitor.getInstance(getActivity());
        signalManager.refreshableListeners.add(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // SET THE LAYOUT
        rootView = inflater.inflate(R.layout.sh_custom_area_list_fragment, container, false);
        ViewScaler.scaleViewToDesign(getActivity(), rootView);


        // Sets up the RecyclerView with the saved areas.
        areaRecyclerView = rootView.findViewById(R.id.custom_area_recycler_view);
        // The adapter starts with the list getZones returns; onNewData and refresh later swap in a
        // fresh result.
        adapter = new AreaAdapter(areaManager.getZones(), getActivity());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        areaRecyclerView.setLayoutManager(llm);
        areaRecyclerView.setItemAnimator(new DefaultItemAnimator());
        areaRecyclerView.setAdapter(adapter);

        // Listen for changes to the area list.
        areaManager.areaListeners.add(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        areaManager.areaListeners.remove(this);
        signalManager.refreshableListeners.remove(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // endBatch on pause pairs with beginBatch in onResume, so the two calls bracket the
        // resumed period.
        signalManager.endBatch();
    }


    @Override
    public void onResume() {
        super.onResume();
        signalManager.beginBatch();
    }

}
