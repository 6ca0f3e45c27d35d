/*
 * Keeps the process-wide list of custom areas and feeds signal history entries into them. getZones
 * loads the zones lazily from the database. loadZones then replays SignalMonitor's historyList
 * through processMeasurement, so each area receives the entries that lie inside its polygon. One
 * instance is held in a static field, and getInstance creates it on first use.
 */
package jallenex;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import history.HistoryRecord;

import listeners.AreaListListener;

import app.signals.model.Area;
import app.signals.model.HistoryEntry;

import app.signals.SignalDatabase;

import util.HandlerUtil;

import java.util.ArrayList;

public class JalleNexManager {
    public static JalleNexManager instance = null;
    public SignalDatabase database;
    public Context context;
    public ArrayList<Area> zones = null;
    public int selectedZoneIndex = 0;
    public ArrayList<AreaListListener> areaListeners = new ArrayList<>();

    /**
     * Throws if an instance already exists.  This is a singleton; use getInstance.
     */
    public JalleNexManager(Context context) throws Exception {
        // getInstance checks the field first, so this throw is reached only by calling the
        // constructor directly a second time.
        if (instance != null)
            throw new Exception("This is a singleton.  Only one instance should be created.");
        this.context = context;
        database = SignalDatabase.getInstance(context);
        instance = this;
    }

    public static JalleNexManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new JalleNexManager(context);
            } catch (Exception ex) {
                // instance is assigned only at the end of the constructor, so a failure here
                // leaves it null and null is returned.
                ex.printStackTrace();
            }
        }
        return instance;
    }

    public void processMeasurement(HistoryEntry signal) {
        // Entries arriving before zones are loaded are skipped here; loadZones later catches up by
        // replaying SignalMonitor's history.
        if (zones == null) return;
        for (Area area : zones) {
            notifyZoneIfInside(signal, area);
        }
    }

    public void notifyZoneIfInside(HistoryEntry signal, Area area) {
        if
                (HandlerUtil.containsLocation(new LatLng(signal.latitude, signal.longitude), area.polygon, true)) {
            area.add(signal);
            area.addEntry(signal, -1, -1);
        }
    }

    public ArrayList<Area> getZones() {
        if (zones == null) {
            loadZones();
        }
        return zones;
    }

    public synchronized void loadZones() {
        // The list is replaced as a whole, then history is replayed into the new list.
        zones = SignalDatabase.getInstance(this.context).getCustomAreas();

        // If this call creates the monitor, its constructor's JalleNexManager.getInstance returns
        // this object. A new monitor's historyList is empty, so the loop then does nothing.
        SignalMonitor monitor = SignalMonitor.getInstance(this.context);
        for (HistoryRecord sample : monitor.historyList) {
            processMeasurement((HistoryEntry) sample);
        }
    }
}
