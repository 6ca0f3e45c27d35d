/*
 * Shows one saved area's history: a map with the area's outline, a summary of its average signal,
 * network type and reading count, and a chart built from its daily, weekly or monthly aggregate
 * buckets. onCreate binds the shared area and signal managers, onCreateView inflates the layout,
 * and onActivityCreated picks the selected area, starts the map and chart and wires the period and
 * network toggles. Toggle clicks call setPeriod or setNetworkFilter, which turn the area's bucket
 * maps into chart entries through buildChartEntries and hand them to the chart controller.
 * Listener callbacks post updateSummary through the handler when the area's total count changes,
 * and the lifecycle methods forward to the map view and pair the signal monitor's batch calls.
 */
package app.area;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pelmelix.jallenex.maps.views.AreaMapView;
import com.pelmelix.signaltracker.R;

import theme.ThemeContext;
import history.HistoryRecord;
import analytics.AnalyticsTracker;
import app.chart.SignalChart;
import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.ChartEntry;
import app.signals.SignalDatabase;
import listeners.AreaDataListener;
import listeners.AreaListListener;
import location.ViewScaler;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;
import util.ListUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class AreaHistoryFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, AreaDataListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Area shown by this screen, taken from the manager's zones at selectedZoneIndex in
     * onActivityCreated; nearly every method reads it, so that step must run first.
     */
    public Area currentArea;

    public MapView mapView;
    public GoogleMap googleMap;

    public View rootView;
    public JalleNexManager areaManager;

    public SignalMonitor signalManager;

    public SignalChart chartController;
    public ThemeContext themedContext;

    public TextView dbmValue;
    public ImageView signalRatingIcon;
    public TextView networkTypeText;
    public TextView dataPointsText;
    public TextView noPointsText;
    public TextView dbmLabel;
    public LinearLayout mapHolder;
    /**
     * Currently highlighted period and network toggles; onClick compares a tapped view's id with
     * these to ignore a repeat tap and restyles the old one when another is chosen.
     */
    public LinearLayout selectedPeriodButton;
    public LinearLayout selectedNetworkButton;

    public TextView notEnoughDataText;
    public ImageView dbmIcon;

    public LinearLayout chartHolder;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the listener callbacks use it to run updateSummary there.
     */
    public Handler handler = new Handler();

    public Dialog dialog;

    /**
     * Total count recorded in onActivityCreated; onNewData and refresh compare it with the area's
     * current total to decide whether the summary needs redrawing.
     */
    public int dataCount = 0;

    public AnalyticsTracker analytics;

    /**
     * Ignores the records passed in and only checks whether the area's total differs from
     * dataCount; when it does, the summary is redrawn through the handler rather than on the
     * calling thread.
     */
    @Override
    public void onNewData(ArrayList<HistoryRecord> historyRecord) {
        if (dataCount != currentArea.getTotalCount()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSummary();
                }
            });
        }
    }

    /**
     * Same count check and posted redraw as onNewData.
     */
    @Override
    public void refresh() {
        if (dataCount != currentArea.getTotalCount()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSummary();
                }
            });
        }
    }

    /**
     * Chooses the chart series by network type code (0, 3, 4, 5 or 6 from onClick) and keeps any
     * records already built; records are built here only when none exist yet, from the current
     * periodType with the same mapping as setPeriod.
     */
    public void setNetworkFilter(int networkType) {
        chartController.seriesIndex = networkType;
        // With no readings the placeholder is shown and the chart redrawn, but the method carries
        // on, so the size check below decides the final state of the placeholder.
        if (currentArea.getTotalCount() <= 0) {
            notEnoughDataText.setVisibility(View.VISIBLE);
            chartController.updateChart();
        }

        if (chartController.records == null) {
            if (chartController.periodType == 2) {
                chartController.records = buildChartEntries(currentArea.monthlyBuckets);
            } else if (chartController.periodType == 1) {
                chartController.records = buildChartEntries(currentArea.weeklyBuckets);
            } else if (chartController.periodType == 0) {
                chartController.records = buildChartEntries(currentArea.dailyBuckets);
            } else {
                chartController.records = buildChartEntries(currentArea.monthlyBuckets);
            }
        }

        if (chartController.records.size() <= 0) {
            notEnoughDataText.setVisibility(View.VISIBLE);
            chartController.updateChart();
        } else {
            notEnoughDataText.setVisibility(View.GONE);
            chartController.refreshData();
        }
    }

    /**
     * Stores the period before building entries because buildChartEntries reads
     * chartController.periodType to pick its span window and gap step; setting it afterwards would
     * trim and pad for the old period. Codes 0, 1 and 2 pick daily, weekly and monthly buckets;
     * any other code, such as 3 from the all toggle, uses monthly buckets with no span limit.
     */
    public void setPeriod(int period) {
        chartController.periodType = period;
        if (currentArea.getTotalCount() <= 0) {
            notEnoughDataText.setVisibility(View.VISIBLE);
            chartController.updateChart();
        }
        if (period == 2) {
            chartController.records = buildChartEntries(currentArea.monthlyBuckets);
        } else if (period == 1) {
            chartController.records = buildChartEntries(currentArea.weeklyBuckets);
        } else if (period == 0) {
            chartController.records = buildChartEntries(currentArea.dailyBuckets);
        } else {
            chartController.records = buildChartEntries(currentArea.monthlyBuckets);
        }

        if (chartController.records.size() <= 0) {
            notEnoughDataText.setVisibility(View.VISIBLE);
            chartController.updateChart();
        } else {
            notEnoughDataText.setVisibility(View.GONE);
            chartController.refreshData();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the summary views' layout space while hidden, and the
     * no-points text is shown exactly when the others are hidden.
     */
    public final void setDataVisible(boolean visible) {
        dbmValue.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        signalRatingIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        networkTypeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        dataPointsText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        dbmLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        noPointsText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Turns buckets into chart entries in ascending time order: it sorts them by dateStart, keeps
     * only those inside the current period's window before the newest one, inserts empty filler
     * entries across gaps wider than one period step, and fills in any bucket's missing levels.
     * The map keys are not read, and an empty map yields an empty list.
     */
    public ArrayList<ChartEntry> buildChartEntries(HashMap<Long, AggregateBucket> buckets) {
        long last;
        ArrayList<ChartEntry> ret = new ArrayList<>();
        ArrayList<AggregateBucket> sortedBuckets = new ArrayList<>(buckets.values());
        Collections.sort(sortedBuckets, (a, b) -> Long.compare(a.dateStart, b.dateStart));
        // -1 marks that no bucket has been emitted yet, so the first kept bucket gets no fillers
        // before it.
        last = -1;
        ArrayList<AggregateBucket> clean = sortedBuckets;
        ArrayList<AggregateBucket> spanBuckets = new ArrayList<>();

        // Keep only the buckets that lie within the chosen span before the newest one
        if (sortedBuckets.size() != 0) {
            // Monthly view: keeps buckets starting no more than 13392000000 ms (five 2678400000 ms
            // gap steps) before the newest, and at most seven of them, so at most eight entries
            // survive.
            if (chartController.periodType == 2) {
                spanBuckets.add((AggregateBucket) ListUtils.getFromEnd(sortedBuckets, 1));
                int i = 0;
                // Older buckets are inserted at index 0, so the end of spanBuckets stays the bucket
                // taken first, and every span is measured from it. The loop does not stop at the
                // first bucket out of range.
                for (int j = sortedBuckets.size() - 2; j >= 0; j--) {
                    if ((((AggregateBucket) ListUtils.getFromEnd(spanBuckets, 1)).dateStart - sortedBuckets.get(j).dateStart) <= 13392000000L && i <= 6) {
                        spanBuckets.add(0, sortedBuckets.get(j));
                        i++;
                    }
                }
                clean = spanBuckets;
            } else if (chartController.periodType == 1) {
                spanBuckets.add((AggregateBucket) ListUtils.getFromEnd(sortedBuckets, 1));
                for (int j = sortedBuckets.size() - 2; j >= 0; j--) {
                    if (((AggregateBucket) ListUtils.getFromEnd(spanBuckets, 1)).dateStart - sortedBuckets.get(j).dateStart <= 4838400000L) {
                        spanBuckets.add(0, sortedBuckets.get(j));
                    }
                }
                clean = spanBuckets;
            } else if (chartController.periodType == 0) {
                spanBuckets.add((AggregateBucket) ListUtils.getFromEnd(sortedBuckets, 1));
                for (int j = sortedBuckets.size() - 2; j >= 0; j--) {
                    if (((AggregateBucket) ListUtils.getFromEnd(spanBuckets, 1)).dateStart - sortedBuckets.get(j).dateStart <= 604800000L) {
                        spanBuckets.add(0, sortedBuckets.get(j));
                    }
                }
                clean = spanBuckets;
            }
        }
        for (AggregateBucket aggregateBucket : clean) {
            if (last != -1) {
                long thisBucketTime = aggregateBucket.dateStart;

                long minTimeBetweenData;
                // The step follows the period; the 2678400000 ms monthly step also serves the all
                // view, so a gap there is padded only when it exceeds that step.
                if (chartController.periodType == 0) {
                    minTimeBetweenData = 86400000L;
                } else if (1 == chartController.periodType) {
                    minTimeBetweenData = 604800000L;
                } else {
                    minTimeBetweenData = 2678400000L;
                }

                // Fill gaps with empty entries
                while (thisBucketTime - last > minTimeBetweenData) {
                    // Example: day buckets at t and t+3 days add fillers at t+1 and t+2 days. The
                    // loop stops once the remaining gap is no more than one step. Fillers have
                    // zero sums and counts and level -1 in all seven slots.
                    last += minTimeBetweenData;
                    ArrayList<Float> chartSums = new ArrayList<>(Arrays.asList(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
                    ArrayList<Integer> chartCounts = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0));
                    ret.add(new ChartEntry(last, chartSums, chartCounts, new int[]{-1, -1, -1, -1, -1, -1, -1}));
                }
            }
            // last moves to each real bucket's start, so fillers are counted from the latest kept
            // bucket rather than drifting from earlier fillers.
            last = aggregateBucket.dateStart;
            // signalAverages holds per-type sums here, as the level code below divides it by
            // signalCounts to get a mean.
            ArrayList<Float> bucketSums = aggregateBucket.signalAverages;
            ArrayList<Integer> bucketCounts = aggregateBucket.signalCounts;
            int[] bucketLevels = aggregateBucket.levels;
            // Levels are computed once and stored on the bucket, so later calls reuse them. Each
            // tracked type gets 3 down to 0 when its mean is above thresholds[0] through
            // thresholds[3], -1 when it is at or below thresholds[3], and -2 when it has no
            // readings. For example, a sum of -450 over 5 readings gives a mean of -90, which is
            // tested against the thresholds from the highest level down.
            if (bucketLevels == null) {
                aggregateBucket.levels = new int[HistoryRecord.signalTypes.length];
                for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
                    int idx = HistoryRecord.signalTypes[i];
                    if (aggregateBucket.signalCounts.get(idx) > 0) {
                        double value = aggregateBucket.signalAverages.get(idx) / aggregateBucket.signalCounts.get(idx);

                        final int[] thresholds = HistoryRecord.SIGNAL_THRESHOLDS[idx];
                        if (value > thresholds[0])
                            aggregateBucket.levels[idx] = 3;
                        else if (value > thresholds[1])
                            aggregateBucket.levels[idx] = 2;
                        else if (value > thresholds[2])
                            aggregateBucket.levels[idx] = 1;
                        else if (value > thresholds[3])
                            aggregateBucket.levels[idx] = 0;
                        else
                            aggregateBucket.levels[idx] = -1;
                    } else
                        aggregateBucket.levels[idx] = -2;
                }
                bucketLevels = aggregateBucket.levels;
            }
            ret.add(new ChartEntry(last, bucketSums, bucketCounts, bucketLevels));
        }
        return ret;
    }


    /**
     * Fills the summary from currentArea and does nothing when the area has no readings. For a
     * network type other than 0 it shows the count-weighted mean of the per-type averages over
     * types that have readings, otherwise the no-data text. For example, averages of -80 over 10
     * readings and -100 over 30 give (-800 - 3000) / 40 = -95, shown as "-95".
     */
    public final void updateSummary() {
        if (currentArea.getTotalCount() > 0) {
            if (dbmValue.getVisibility() == View.INVISIBLE) {
                setDataVisible(true);
            }
            DecimalFormat decimalFormat = new DecimalFormat("#");
            if (currentArea.getNetworkType() != 0) {
                Area area = currentArea;
                area.computeAverages();
                float weightedSum = 0.0F;
                int totalCount = 0;
                for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
                    int idx = HistoryRecord.signalTypes[i];
                    // The second and third tracked entries are left out of the average
                    if (area.levels[idx] != -2 && i != 1 && i != 2) {
                        totalCount += area.signalCounts.get(idx);
                        weightedSum = area.averages.get(idx) * area.signalCounts.get(idx) + weightedSum;
                    }
                }
                dbmValue.setText(decimalFormat.format(Math.round(weightedSum / totalCount)));
            } else {
                dbmValue.setText(getActivity().getText(R.string.no_data));
            }
            // Levels outside 0 to 3 leave the rating icon as it was.
            int level = currentArea.getSignalLevel();

            if (level == 3) {
                signalRatingIcon.setImageResource(R.drawable.ic_dbm_excellent);
            } else if (level == 2) {
                signalRatingIcon.setImageResource(R.drawable.ic_dbm_good);
            } else if (level == 1) {
                signalRatingIcon.setImageResource(R.drawable.ic_dbm_good_bad);
            } else if (level == 0) {
                signalRatingIcon.setImageResource(R.drawable.ic_dbm_bad);
            }
            // Type codes 0, 3, 4, 5 and 6 match those onClick passes to setNetworkFilter; any
            // other code leaves the badge unchanged.
            if (currentArea.getNetworkType() == 0) {
                networkTypeText.setText(getActivity().getResources().getString(R.string.sh_title_ns));
                networkTypeText.setBackgroundResource(R.drawable.ic_tray_circle_ns_24);
            } else if (currentArea.getNetworkType() == 3) {
                networkTypeText.setText(getActivity().getResources().getString(R.string.sh_title_2g));
                networkTypeText.setBackgroundResource(R.drawable.ic_tray_circle_2g_24);
            } else if (currentArea.getNetworkType() == 4) {
                networkTypeText.setText(getActivity().getResources().getString(R.string.sh_title_3g));
                networkTypeText.setBackgroundResource(R.drawable.ic_tray_circle_3g_24);
            } else if (currentArea.getNetworkType() == 5) {
                networkTypeText.setText(getActivity().getResources().getString(R.string.sh_title_4g));
                networkTypeText.setBackgroundResource(R.drawable.ic_tray_circle_4g_24);
            } else if (currentArea.getNetworkType() == 6) {
                networkTypeText.setText(getActivity().getResources().getString(R.string.sh_title_5g));
                networkTypeText.setBackgroundResource(R.drawable.ic_tray_circle_5g_24);
            }
            dataPointsText.setText(Html.fromHtml(String.format(getActivity().getResources().getString(R.string.sh_based_on_data_points), String.valueOf(currentArea.getTotalCount()))));
            // Needed because onActivityCreated calls updateSummary before it creates
            // chartController.
            if (chartController != null) {
                chartController.chart.invalidate();
            }
        }
    }

    /**
     * Needs rootView from onCreateView and areaManager from onCreate. It binds views, starts the
     * map, shows or hides the summary, wires the buttons, builds the chart and loads entries for
     * the starting period.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentArea = areaManager.getZones().get(areaManager.selectedZoneIndex);

        dataCount = currentArea.getTotalCount();

        ((TextView) rootView.findViewById(R.id.title)).setText(currentArea.name);

        dbmValue = rootView.findViewById(R.id.dbm_value);
        signalRatingIcon = rootView.findViewById(R.id.signal_rating);
        networkTypeText = rootView.findViewById(R.id.network_type);
        dataPointsText = rootView.findViewById(R.id.data_points);
        noPointsText = rootView.findViewById(R.id.no_points_tv);
        dbmLabel = rootView.findViewById(R.id.dbm_tv);

        mapHolder = rootView.findViewById(R.id.map);

        GoogleMapOptions gmo = new GoogleMapOptions();
        // The map view is added in code; getMapAsync calls onMapReady once the map is ready, so
        // polygon and camera setup wait until then.
        mapView = new AreaMapView(getActivity(), gmo);
        mapHolder.addView(mapView);
        mapView.getMapAsync(this);


        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The map view's lifecycle is forwarded by hand: created and resumed here, then
            // paused, resumed, destroyed and given low-memory calls by the matching fragment
            // methods.
            mapView.onCreate(null);
            mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (dataCount > 0)
            updateSummary();
        else
            setDataVisible(false);

        // Remove deletes the area's rows, drops it from the zones, tells the area listeners and
        // closes the screen.
        rootView.findViewById(R.id.remove).setOnClickListener(view -> {
            String[] id = {String.valueOf(currentArea.id)};
            SQLiteDatabase db = SignalDatabase.getInstance(getActivity()).openWritable();
            db.delete(SignalDatabase.CUSTOM_AREA_TABLE, "id = ?", id);
            db.delete(SignalDatabase.CUSTOM_AGG_TABLE, "id = ?", id);
            areaManager.getZones().remove(currentArea);
            // Iterates a copy, so a listener that adds or removes listeners during onAreaRemoved
            // does not disturb the loop.
            for (AreaListListener listener : new ArrayList<>(areaManager.areaListeners)) {
                listener.onAreaRemoved(currentArea);
            }
            getActivity().finish();
        });


        rootView.findViewById(R.id.days_button).setOnClickListener(this);
        rootView.findViewById(R.id.weeks_button).setOnClickListener(this);
        rootView.findViewById(R.id.months_button).setOnClickListener(this);
        rootView.findViewById(R.id.all_button).setOnClickListener(this);
        // These start as the days and 4G toggles, so a first tap on either is ignored by onClick.
        selectedPeriodButton = rootView.findViewById(R.id.days_button);

        rootView.findViewById(R.id.button_ns).setOnClickListener(this);
        rootView.findViewById(R.id.button_2g).setOnClickListener(this);
        rootView.findViewById(R.id.button_3g).setOnClickListener(this);
        rootView.findViewById(R.id.button_4g).setOnClickListener(this);
        rootView.findViewById(R.id.button_5g).setOnClickListener(this);
        selectedNetworkButton = rootView.findViewById(R.id.button_4g);

        notEnoughDataText = rootView.findViewById(R.id.not_enough_data);

        dbmIcon = rootView.findViewById(R.id.dbm);

        chartHolder = rootView.findViewById(R.id.chartHolder);
        chartController = new SignalChart(themedContext, (CombinedChart) rootView.findViewById(R.id.history_graph_view));

        // An empty click listener makes the chart holder clickable, so taps on it are consumed
        // there instead of reaching views beneath.
        chartHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Loads entries for the chart's starting periodType, which also sets the not-enough-data
        // text.
        setPeriod(chartController.periodType);

        // Selects the toggle for the area's network type by simulating a click, which runs
        // setNetworkFilter and logs the event. For type 5 the 4G toggle is already selected, so
        // onClick returns early and no filter call is made; type 0 or any unlisted type leaves 4G
        // selected.
        if (dataCount > 0) {
            int network = currentArea.getNetworkType();
            if (network == 3) { // 2g
                rootView.findViewById(R.id.button_2g).callOnClick();
            } else if (network == 4) { // 3g
                rootView.findViewById(R.id.button_3g).callOnClick();
            } else if (network == 5) { // 4g
                rootView.findViewById(R.id.button_4g).callOnClick();
            } else if (network == 6) { // 5g
                rootView.findViewById(R.id.button_5g).callOnClick();
            }
        }
    }

    /**
     * Handles two toggle groups by view id: days, weeks, months and all map to periods 0, 1, 2 and
     * 3, and NS, 2G, 3G, 4G and 5G map to network codes 0, 3, 4, 5 and 6. For a new choice the
     * tapped button's first child is highlighted, the previous one reset and the selection field
     * updated before the period or filter is applied and the analytics event logged.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.days_button || v.getId() == R.id.weeks_button ||
                v.getId() == R.id.months_button || v.getId() == R.id.all_button) {
            if (v.getId() == selectedPeriodButton.getId()) {
                return;
            } else {
                // Each toggle must be a LinearLayout whose first child is the TextView carrying
                // the styling, or these casts throw.
                LinearLayout candidate = (LinearLayout) v;

                TextView candidateTextView = (TextView) candidate.getChildAt(0);
                candidateTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                candidateTextView.setBackgroundResource(R.drawable.toggle_selected);
                TextView prevTextView = (TextView) selectedPeriodButton.getChildAt(0);
                prevTextView.setTextColor(getResources().getColor(R.color.white));
                prevTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                selectedPeriodButton = candidate;

                if (v.getId() == R.id.days_button) {
                    setPeriod(0);
                    analytics.logEvent("saved_location_days", null);

                } else if (v.getId() == R.id.weeks_button) {
                    setPeriod(1);
                    analytics.logEvent("saved_location_weeks", null);

                } else if (v.getId() == R.id.months_button) {
                    setPeriod(2);
                    analytics.logEvent("saved_location_months", null);

                } else {
                    setPeriod(3);
                    analytics.logEvent("saved_location_all", null);
                }
            }
        }

        if (v.getId() == R.id.button_4g || v.getId() == R.id.button_5g || v.getId() == R.id.button_3g
                || v.getId() == R.id.button_2g || v.getId() == R.id.button_ns) {
            if (v.getId() == selectedNetworkButton.getId()) {
                return;
            } else {
                LinearLayout candidate = (LinearLayout) v;
                TextView candidateTextView = (TextView) candidate.getChildAt(0);
                candidateTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                candidateTextView.setBackgroundResource(R.drawable.toggle_selected);
                TextView prevTextView = (TextView) selectedNetworkButton.getChildAt(0);
                prevTextView.setTextColor(getResources().getColor(R.color.white));
                prevTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                selectedNetworkButton = candidate;
                if (v.getId() == R.id.button_5g) {
                    setNetworkFilter(6);
                    analytics.logEvent("saved_location_5G", null);

                } else if (v.getId() == R.id.button_4g) {
                    setNetworkFilter(5);
                    analytics.logEvent("saved_location_4G", null);

                } else if (v.getId() == R.id.button_3g) {
                    setNetworkFilter(4);
                    analytics.logEvent("saved_location_3G", null);

                } else if (v.getId() == R.id.button_ns) {
                    setNetworkFilter(0);
                    analytics.logEvent("saved_location_no_signal", null);

                } else {
                    // Only the 2G button reaches this branch, since the enclosing check limits ids
                    // to the five network buttons.
                    setNetworkFilter(3);
                    analytics.logEvent("saved_location_2G", null);
                }
            }
        }
    }

    /**
     * Registers with the signal monitor here and unregisters in onDestroy. getArguments() is read
     * without a null check, so arguments must be set; a missing theme_id falls back to the default
     * theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the AreaManager
        areaManager = JalleNexManager.getInstance(getActivity());
        signalManager = SignalMonitor.getInstance(getActivity());
        signalManager.refreshableListeners.add(this);

        int themeId = getArguments().getInt("theme_id", -1);
        if (themeId == -1) themeId = R.style.App_Theme_Default;

        themedContext = new ThemeContext(getContext(), themeId);
        analytics = AnalyticsTracker.getSecondaryInstance(getContext());
        analytics.logEvent("saved_location_opened", null);
    }

    /**
     * Keeps the inflated, scaled layout in rootView, which onActivityCreated and the click
     * handlers search for views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // SET THE LAYOUT

        rootView = inflater.inflate(R.layout.sh_custom_area_item_fragment_layout, container, false);
        ViewScaler.scaleViewToDesign(getActivity(), rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        signalManager.refreshableListeners.remove(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * Draws the area's polygon and moves the camera to its bounds padded on every side: latOffset
     * is a third of the height and lngOffset is minus half the width. Example: a polygon spanning
     * latitude 10 to 13 and longitude 20 to 24 gives latOffset 1 and lngOffset -2, so the camera
     * bounds run from (9, 18) to (14, 26).
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        PolygonOptions polygon = new PolygonOptions().addAll(currentArea.polygon);
        polygon.strokeColor(getResources().getColor(R.color.border_color));
        polygon.strokeWidth(7);
        polygon.fillColor(getResources().getColor(R.color.fill_color));
        this.googleMap.addPolygon(polygon);

        LatLngBounds.Builder rawBoundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : currentArea.polygon) {
            rawBoundsBuilder.include(latLng);
        }

        LatLngBounds rawBounds = rawBoundsBuilder.build();
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        double latOffset = (rawBounds.northeast.latitude - rawBounds.southwest.latitude) / 3.0;
        double lngOffset = (rawBounds.southwest.longitude - rawBounds.northeast.longitude) / 2.0;
        boundsBuilder.include(new LatLng(rawBounds.northeast.latitude + latOffset, rawBounds.northeast.longitude - lngOffset));
        boundsBuilder.include(new LatLng(rawBounds.southwest.latitude - latOffset, rawBounds.southwest.longitude + lngOffset));
        // newLatLngBounds with an explicit size needs the holder's measured dimensions, so an
        // unmeasured holder defers the move to the next layout pass; the listener removes itself
        // first so it runs once.
        if (mapHolder.getWidth() == 0 && mapHolder.getHeight() == 0) {
            mapHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    AreaHistoryFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapHolder.getWidth(), mapHolder.getHeight(), 0));
                }
            });
        } else {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapHolder.getWidth(), mapHolder.getHeight(), 0));

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pause the map
        if (mapView != null) {
            mapView.onPause();
        }
        // endBatch here pairs with beginBatch in onResume, so the two calls bracket the time the
        // screen is resumed.
        signalManager.endBatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume the map
        if (mapView != null) {
            mapView.onResume();
        }
        signalManager.beginBatch();
    }
}
