/*
 * Shows signal history for a chosen period (range buttons map to periods 0 to 3) and network type
 * as a combined chart, a list of buckets and an AverageSignalView. Each load reads bucketed
 * history from SignalDatabase and merges the monitor's current records into one bucket through
 * updateBuckets. loadGraphData then builds the chart entries, battery rate records, point wrappers
 * and list items, and posts the visible updates to mainHandler. The fragment registers with
 * SignalMonitor and EventBus in onCreate and removes itself from both in onDestroy. onNewData and
 * refresh do nothing until onCreateView has created graphController.
 */
package app.area;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.pelmelix.signaltracker.R;
import com.pelmelix.jallenex.maps.utils.HistoryMigrator;
import com.pelmelix.jallenex.maps.views.AverageSignalView;

import history.HistoryRecord;
import app.chart.SignalChart;
import app.export.DatabaseHelper;
import app.signals.BatteryRateTables;
import app.signals.SignalDatabase;
import app.signals.model.BatteryRateRecord;
import app.signals.model.ChartEntry;
import app.signals.model.HistoryEntry;
import analytics.AnalyticsTracker;
import events.HistoryTimeEvent;
import listeners.AreaDataListener;
import markers.HistoryRecordWrapper;
import theme.ThemeContext;
import location.ViewScaler;
import jallenex.SignalMonitor;
import util.ListUtils;
import stats.ListStatsCalculator;
import adapters.HistoryListAdapter;
import compat.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as click listener for both button groups and as the monitor's AreaDataListener.
 */
public class HistoryFragment extends Fragment implements OnClickListener, AreaDataListener {
    public View rootView;

    /**
     * Network type index from ListStatsCalculator.getDominantType, recomputed on every graph load;
     * onCreateView reads it to preselect a network button.
     */
    public int selectedTypeIndex;

    public SignalMonitor monitor;

    /**
     * Null until onCreateView, which is why onNewData and refresh check it before doing anything.
     */
    public SignalChart graphController;
    /**
     * Buckets from the last loadGraphData call; onNewData merges live records into them, relying
     * on onCreateView's first load having set them.
     */
    public ArrayList<HistoryEntry> buckets;
    public SignalDatabase database;
    public RecyclerView recyclerView;

    public ThemeContext themedContext;
    public TextView notEnoughDataText;
    public TextView notEnoughDataHintText;
    public TextView valueLabel;

    /**
     * loadGraphData posts its point view, adapter and chart updates here, so they run in post
     * order after the load returns.
     */
    public Handler mainHandler = new Handler();

    public boolean showActionBar;

    /**
     * Resource ids rather than color values, resolved from the theme in onCreateView and passed to
     * getColor when the value label is recolored.
     */
    public int barColorRes;
    public int lineColorRes;

    public AnalyticsTracker analytics;

    /**
     * Currently highlighted buttons; onClick compares against them to ignore repeat clicks and to
     * clear the old highlight. They start as 4G and days.
     */
    public LinearLayout selectedNetworkButton;
    public LinearLayout selectedRangeButton;
    public HistoryListAdapter historyAdapter;
    public LinearLayout chartHolder;
    public AverageSignalView signalPointView;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monitor = SignalMonitor.getInstance(getActivity());
        // From here until onDestroy the monitor can call onNewData and refresh on this fragment.
        monitor.refreshableListeners.add(this);

        int currentTheme = R.style.App_Theme_Default;

        Bundle args = getArguments();
        // -1 marks a missing theme id and keeps App_Theme_Default.
        int themeID = args.getInt("theme_id", -1);
        showActionBar = args.getBoolean("action_bar", true);

        if (themeID != -1) currentTheme = themeID;

        themedContext = new ThemeContext(getContext(), currentTheme);
        EventBus.getDefault().register(this);

        analytics = AnalyticsTracker.getSecondaryInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through the themed context applies the chosen theme to this layout only.
        LayoutInflater localInflater = inflater.cloneInContext(themedContext);

        rootView = localInflater.inflate(R.layout.sh_history_fragment, container, false);
        ViewScaler.scaleViewToDesign(getActivity(), rootView);

        // The database is set only here, so setNetworkFilter and loadRangeHistory depend on
        // onCreateView having run.
        database = SignalDatabase.getInstance(getActivity().getApplicationContext());

        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = themedContext.getTheme();
        // The same TypedValue is reused, so each resourceId is read right after its own resolve.
        theme.resolveAttribute(R.attr.color_secondary, typedValue, true);
        barColorRes = typedValue.resourceId;
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        lineColorRes = typedValue.resourceId;

        signalPointView = new AverageSignalView(themedContext);
        ((LinearLayout)rootView.findViewById(R.id.signal_point_view)).addView(signalPointView.getView());

        // Top padding is the action bar height plus 48dp, both in pixels: at density 2 with a
        // 112px bar, 96 + 112 gives 208px.
        if(showActionBar) {
            int[] attrs = new int[]{android.R.attr.actionBarSize};
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            float bar = ta.getDimension(0, 0);
            ta.recycle();
            int topPadding = (int)(margin+bar);

            View bg = rootView.findViewById(R.id.history_fragment_holder);
            bg.setPadding(0, topPadding, 0, 0);
        }

        rootView.findViewById(R.id.days_button).setOnClickListener(this);
        rootView.findViewById(R.id.weeks_button).setOnClickListener(this);
        rootView.findViewById(R.id.months_button).setOnClickListener(this);
        rootView.findViewById(R.id.all_button).setOnClickListener(this);
        selectedRangeButton = (LinearLayout)rootView.findViewById(R.id.days_button);

        rootView.findViewById(R.id.button_ns).setOnClickListener(this);
        rootView.findViewById(R.id.button_2g).setOnClickListener(this);
        rootView.findViewById(R.id.button_3g).setOnClickListener(this);
        rootView.findViewById(R.id.button_4g).setOnClickListener(this);
        rootView.findViewById(R.id.button_5g).setOnClickListener(this);
        selectedNetworkButton = (LinearLayout)rootView.findViewById(R.id.button_4g);

        notEnoughDataText = (TextView)rootView.findViewById(R.id.not_enough_data);
        notEnoughDataHintText = (TextView)rootView.findViewById(R.id.not_enough_data_check_back);

        valueLabel = (TextView)rootView.findViewById(R.id.valuelabel);

        chartHolder = (LinearLayout)rootView.findViewById(R.id.chartHolder);

        CombinedChart combinedChart = (CombinedChart)rootView.findViewById(R.id.history_graph_view);
        graphController = new SignalChart(themedContext, combinedChart);

        chartHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When showValues is true the line series shows its numbers, otherwise the bars
                // do; the unit label's text and color follow the same flag.
                graphController.showValues = !graphController.showValues;

                // In period 3 the line data's value flag is left as it was.
                if(graphController.periodType != 3) graphController.lineData.setDrawValues(graphController.showValues);
                graphController.barData.setDrawValues(!graphController.showValues);

                if(graphController.showValues)
                {
                    valueLabel.setText(getString(R.string.sh_line_unit));
                    valueLabel.setTextColor(getResources().getColor(lineColorRes));
                }
                else
                {
                    valueLabel.setText(getString(R.string.sh_bar_graph_unit));
                    valueLabel.setTextColor(getResources().getColor(barColorRes));
                }

                graphController.chart.invalidate();

                analytics.logEvent("history_graph", null);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        historyAdapter = new HistoryListAdapter(themedContext);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(llm);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(historyAdapter);

        // Runs synchronously, so the switch below sees the dominant type of the buckets just
        // loaded.
        loadRangeHistory(graphController.periodType);

        // Preselect the network button of the dominant network type
        switch(selectedTypeIndex)
        {
            // Indices match setNetworkFilter: 6 is 5G, 5 is 4G, 4 is 3G, 3 is 2G. Case 5 clicks
            // the already selected 4G button, which onClick ignores; any other index, 0 included,
            // keeps the 4G default without calling setNetworkFilter.
            case 6:
            {
                rootView.findViewById(R.id.button_5g).callOnClick();
                break;
            }
            case 5:
            {
                rootView.findViewById(R.id.button_4g).callOnClick();
                break;
            }
            case 4:
            {
                rootView.findViewById(R.id.button_3g).callOnClick();
                break;
            }
            case 3:
            {
                rootView.findViewById(R.id.button_2g).callOnClick();
                break;
            }
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeeplinkHistoryTime(HistoryTimeEvent event) {
        // Going through callOnClick reuses onClick's highlighting, analytics and loading. Any
        // period other than 1, 2 or 3 changes nothing, and a click on the current range is
        // ignored.
        switch(event.period)
        {
            case 1: {
                rootView.findViewById(R.id.weeks_button).callOnClick();
                break;
            }
            case 2: {
                rootView.findViewById(R.id.months_button).callOnClick();
                break;
            }
            case 3: {
                rootView.findViewById(R.id.all_button).callOnClick();
                break;
            }
        }
    }

    @Override
    public void onNewData(ArrayList<HistoryRecord> list) {
        if(graphController != null) {
            // Only the records in list are merged; unlike refresh, the database is not read again.
            updateBuckets(buckets, list, graphController.periodType);
            loadGraphData(buckets, graphController.periodType);
        }
    }

    @Override
    public void refresh() {
        if(graphController != null) {
            // Re-reads the current period from the database and merges the monitor's records
            // again.
            loadRangeHistory(graphController.periodType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate so neither the monitor nor EventBus keeps calling
        // this fragment after it is destroyed.
        monitor.refreshableListeners.remove(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with beginBatch in onResume, so each resume and pause opens and closes one batch.
        monitor.endBatch();
    }

    @Override
    public void onResume() {
        super.onResume();

        monitor.beginBatch();

        // Either location permission is enough; with neither, the empty-state text asks for
        // permission.
        if(PermissionChecker.check(themedContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || PermissionChecker.check(themedContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            notEnoughDataText.setText(R.string.sh_not_enough_data);
        }
        else {
            notEnoughDataText.setText(R.string.sh_not_enough_data_need_permission);
        }
    }

    /**
     * Merges list into the bucket returned by ListUtils.getFromEnd(bucketList, 1) and changes
     * bucketList in place. An empty list returns at once. An empty bucketList first gets a
     * placeholder bucket that runs from the start of the current period to now.
     */
    public void updateBuckets(ArrayList<HistoryEntry> bucketList, ArrayList<HistoryRecord> list, int periodType)
    {
        if(list.size() == 0)
        {
            return;
        }

        if(bucketList.size() == 0)
        {
            HistoryEntry placeholderBucket = new HistoryEntry();
            Calendar cal = Calendar.getInstance();

            // Periods 2 and 3 start on the first of the month. Period 1 starts on the Sunday on or
            // before today, whatever day the default locale starts its weeks on. Period 0 starts
            // today.
            if(periodType == 2 || periodType == 3)
            {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            else if(periodType == 1)
            {
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                // Example: on a Wednesday this moves back three days to Sunday; on a Sunday it
                // stays on the same day.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }

            // Round down to the start of the day
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            placeholderBucket.dateStart = cal.getTimeInMillis();
            // Ending at now means the placeholder covers only the part of the period that has
            // passed.
            placeholderBucket.dateEnd = System.currentTimeMillis();

            bucketList.add(placeholderBucket);
        }

        HistoryEntry bucket = (HistoryEntry) ListUtils.getFromEnd(bucketList, 1);

        ArrayList<HistoryEntry> addList = new ArrayList<>();
        for (HistoryRecord record : list) {
            // Each record must really be a HistoryEntry, or this cast throws ClassCastException.
            addList.add((HistoryEntry) record);
        }

        // The bucket's own start and end are passed as the range to aggregate within.
        HistoryMigrator.aggregateEntries(bucket, addList, bucket.dateStart, bucket.dateEnd);
        // The bucket's cached levels no longer match its sums.
        bucket.summary = null;
    }

    public void setNetworkFilter(int index)
    {
        // Records load lazily when no graph load has run yet. In that case the buckets come from
        // getHistory, not queryHistory, and without the live merge.
        if(graphController.records == null)
        {
            buckets = database.getHistory(graphController.periodType);
            graphController.records = toGraphEntries(buckets);
        }

        // Selects the series: 0 no signal, 3 2G, 4 3G, 5 4G, 6 5G, as onClick passes them.
        graphController.seriesIndex = index;

        // The same empty check that loadGraphData posts, but run synchronously here.
        if(graphController.records.size() <= 0)
        {
            notEnoughDataText.setVisibility(View.VISIBLE);
            notEnoughDataHintText.setVisibility(View.VISIBLE);

            graphController.updateChart();
        }
        else
        {
            notEnoughDataText.setVisibility(View.GONE);
            notEnoughDataHintText.setVisibility(View.GONE);

            graphController.refreshData();
        }
    }

    public void loadRangeHistory(int period) {
        ArrayList<HistoryEntry> newBuckets = database.queryHistory(period, true);

        // clone makes a shallow snapshot, so records the monitor adds later are not seen by this
        // merge, though the record objects themselves are shared.
        updateBuckets(newBuckets, (ArrayList<HistoryRecord>)monitor.historyList.clone(), period);

        loadGraphData(newBuckets, period);
    }

    public void loadGraphData(ArrayList<HistoryEntry> newBuckets, int period) {
        // Replacing both buckets and records makes onNewData and setNetworkFilter work on this
        // period's data.
        buckets = newBuckets;
        graphController.records = toGraphEntries(newBuckets);

        ArrayList<BatteryRateRecord> usageRecords = new ArrayList<>();
        // Battery rates are read only for periods 0 to 3; any other period leaves usageRecords
        // empty.
        if (period >= 0 && period <= 3) {
            // The rate tables are filled from the SDK's battery readings before they are read.
            BatteryRateTables.update(database.openWritable(), DatabaseHelper.getInstance(getActivity()).openDatabase());
            String query;
            if (period == 1) {
                query = "SELECT * FROM week_battery_rate_table ORDER BY dateStart ASC";
            } else if (period == 2) {
                // The inner query takes the six newest rows and the outer one restores ascending
                // date order. With nine monthly rows stored, rows four to nine come back, oldest
                // first.
                query = "SELECT * FROM (SELECT * FROM month_battery_rate_table ORDER BY dateStart DESC LIMIT 6) ORDER BY dateStart ASC";
            } else if (period == 3) {
                query = "SELECT * FROM month_battery_rate_table ORDER BY dateStart ASC";
            } else {
                // Within 0 to 3, only period 0 reaches the day table.
                query = "SELECT * FROM day_battery_rate_table ORDER BY dateStart ASC";
            }

            SQLiteDatabase db = database.openReadable();
            Cursor cursor = null;
            // The finally block closes the cursor even when a column read throws.
            try {
                cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        BatteryRateRecord rate = new BatteryRateRecord();
                        cursor.getInt(cursor.getColumnIndex("id"));
                        rate.dateStart = cursor.getLong(cursor.getColumnIndex("dateStart"));
                        rate.dateEnd = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                        rate.drainLevel = cursor.getInt(cursor.getColumnIndex("batteryDrainLevel"));
                        rate.drainTime = cursor.getLong(cursor.getColumnIndex("batteryDrainTime"));
                        rate.chargeLevel = cursor.getInt(cursor.getColumnIndex("batteryChargeLevel"));
                        rate.chargeTime = cursor.getLong(cursor.getColumnIndex("batteryChargeTime"));
                        usageRecords.add(rate);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Always replaced, with an empty list if nothing was read, so rates from an earlier period
        // are not kept.
        graphController.usageRecords = usageRecords;

        ArrayList<HistoryRecordWrapper> wrappers = new ArrayList<>();
        for(HistoryRecord rec : newBuckets)
        {
            wrappers.add(new HistoryRecordWrapper(rec));
        }

        // Set synchronously, before any posted task runs, so callers that read it right after
        // loadRangeHistory see this load's result.
        selectedTypeIndex = ListStatsCalculator.getDominantType(wrappers);
        // The point view gets the wrappers only when the main handler runs this task, after this
        // method returns.
        mainHandler.post(new MapPointsTask(this, wrappers));

        // Set only after records are built; the chart click handler, refresh and setNetworkFilter
        // read it as the current period.
        graphController.periodType = period;

        ArrayList<HistoryEntry> listEntries = new ArrayList<>();

        // Walks the buckets backwards, so the list shows them in reverse bucket order, and leaves
        // out buckets with no count for types 0, 3, 4, 5 or 6. Buckets [A, B, C], where B has no
        // counts, give the list [C, A].
        for(int i = newBuckets.size() - 1; i >= 0; i--)
        {
            HistoryEntry entry = newBuckets.get(i);
            if(entry.countFor(0, 3, 4, 5, 6) > 0) listEntries.add(entry);
        }

        // Replaced directly; the adapter learns of the change only when the posted
        // AdapterRefreshTask runs.
        historyAdapter.items = listEntries;

        mainHandler.post(new AdapterRefreshTask(this));
        // Posted after the adapter refresh, so the chart and empty-state text update after the
        // list. It reads graphController.records when it runs, not when it was posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                    if (graphController.records.size() <= 0) {
                        notEnoughDataText.setVisibility(View.VISIBLE);
                        notEnoughDataHintText.setVisibility(View.VISIBLE);
                        graphController.updateChart();
                    } else {
                        notEnoughDataText.setVisibility(View.GONE);
                        notEnoughDataHintText.setVisibility(View.GONE);
                        graphController.refreshData();
                    }
            }
        });
    }

    public ArrayList<ChartEntry> toGraphEntries(ArrayList<HistoryEntry> buckets)
    {
        ArrayList<ChartEntry> newRecords = new ArrayList<ChartEntry>();

        for (HistoryEntry entry : buckets) {
            // One chart entry per bucket, in bucket order. getSummary is read after updateBuckets
            // has cleared the merged bucket's summary.
            newRecords.add(new ChartEntry(entry.dateStart, entry.signalAverages, entry.signalCounts, entry.getSummary()));
        }

        return newRecords;
    }

    @Override
    public void onClick(View v) {
        // Range group: days, weeks, months and all load periods 0, 1, 2 and 3.
        if (v.getId() == R.id.days_button || v.getId() == R.id.weeks_button || v.getId() == R.id.months_button || v.getId() == R.id.all_button) {
            // A click on the current range returns from the whole method, so nothing reloads and
            // no event is logged.
            if (v.getId() == selectedRangeButton.getId()) return;

            LinearLayout button = (LinearLayout)v;
            // The first child of each toggle is the TextView that carries the highlight.
            TextView buttonText = (TextView)button.getChildAt(0);
            buttonText.setTextColor(getResources().getColor(R.color.colorPrimary));
            buttonText.setBackgroundResource(R.drawable.toggle_selected);

            TextView oldButtonText = (TextView)selectedRangeButton.getChildAt(0);
            oldButtonText.setTextColor(getResources().getColor(R.color.white));
            oldButtonText.setBackgroundColor(getResources().getColor(R.color.transparent));

            selectedRangeButton = button;

            if (v.getId() == R.id.days_button)
            {
                analytics.logEvent("history_days", null);
                loadRangeHistory(0);
            }
            else if (v.getId() == R.id.weeks_button)
            {
                analytics.logEvent("history_weeks", null);
                loadRangeHistory(1);
            }
            else if (v.getId() == R.id.months_button)
            {
                analytics.logEvent("history_months", null);
                loadRangeHistory(2);
            }
            else
            {
                analytics.logEvent("history_all", null);
                loadRangeHistory(3);
            }
        }

        // Not an else of the range block, but the two groups share no ids, so only one block acts
        // on a click.
        if (v.getId() == R.id.button_4g || v.getId() == R.id.button_5g || v.getId() == R.id.button_3g || v.getId() == R.id.button_2g || v.getId() == R.id.button_ns) {
            // Reselecting the current network returns before the filter is reapplied.
            if (v.getId() == selectedNetworkButton.getId()) return;

            LinearLayout button = (LinearLayout)v;
            TextView buttonText = (TextView)button.getChildAt(0);
            buttonText.setTextColor(getResources().getColor(R.color.colorPrimary));
            buttonText.setBackgroundResource(R.drawable.toggle_selected);

            TextView oldButtonText = (TextView)selectedNetworkButton.getChildAt(0);
            oldButtonText.setTextColor(getResources().getColor(R.color.white));
            oldButtonText.setBackgroundColor(getResources().getColor(R.color.transparent));

            selectedNetworkButton = button;

            if (v.getId() == R.id.button_5g) {
                analytics.logEvent("history_5G", null);
                setNetworkFilter(6);
            }
            else if (v.getId() == R.id.button_4g)
            {
                analytics.logEvent("history_4G", null);
                setNetworkFilter(5);
            }
            else if (v.getId() == R.id.button_3g)
            {
                analytics.logEvent("history_3G", null);
                setNetworkFilter(4);
            }
            else if (v.getId() == R.id.button_ns)
            {
                analytics.logEvent("history_no_signal", null);
                setNetworkFilter(0);
            }
            else
            {
                analytics.logEvent("history_2G", null);
                setNetworkFilter(3);
            }
        }
    }
}
