/*
 * Builds a panel that sums up the signal quality of a set of selected map records. It shows a pie
 * chart of sample counts per network generation and a rating line each for no-service, 2G, 3G, 4G
 * and 5G. getView must run before updateSignals, since it inflates the layout, resolves theme
 * colors into resource ids and binds the chart and text views that updateSignals writes into.
 * updateSignals walks the records twice. The first pass builds a count-weighted average level per
 * radio type for the rating texts. The second tallies counts per type for the chart, reading the
 * whole list as history summaries or as single cell readings depending on its first element.
 */
package com.pelmelix.jallenex.maps.views;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.pelmelix.signaltracker.R;

import java.util.ArrayList;

import app.chart.ChartHelper;
import markers.HistoryRecordWrapper;
import history.HistoryRecord;
import location.ViewScaler;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import stats.ListStatsCalculator;
import theme.ThemeContext;

/**
 * Provides view rendering and data updating for displaying the average signal details of all the
 * selected signals from the map.
 */
public class AverageSignalView {

    public ThemeContext context;
    public View view;
    /**
     * Holds the list most recently passed to updateSignals.
     */
    public ArrayList<HistoryRecordWrapper> signals;

    public PieChart pieChart;
    public TextView valueNs;
    public TextView value2g;
    public TextView value3g;
    public TextView value4g;
    public TextView value5g;

    /**
     * These hold color resource ids, not color values, resolved from theme attributes in getView;
     * each use passes them through getResources().getColor.
     */
    public int badColor, fairColor, goodColor, excellentColor;
    /**
     * Tray colors tint the legend circles; they are applied once in getView and do not change on
     * update.
     */
    public int nsTrayColor, tray2gColor, tray3gColor, tray4gColor, tray5gColor;

    public AverageSignalView(ThemeContext context) {
        this.context = context;
    }

    public View getView() {
        // Inflating and binding happen only on the first call, so every view field below stays
        // null until getView has run once.
        if (view == null) {
            view = View.inflate(context, R.layout.sh_average_signal_view, null);
            ViewScaler.scaleViewToDesign(context, view);

            // A single TypedValue is reused for every lookup, and only its resourceId is read
            // afterwards, so each attribute must resolve to a color resource.
            TypedValue value = new TypedValue();
            Resources.Theme theme = context.getTheme();

            theme.resolveAttribute(R.attr.signal_color_excellent, value, true);
            excellentColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_good, value, true);
            goodColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_fair, value, true);
            fairColor = value.resourceId;
            theme.resolveAttribute(R.attr.signal_color_bad, value, true);
            badColor = value.resourceId;

            theme.resolveAttribute(R.attr.network_type_tray_ns, value, true);
            nsTrayColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_2g, value, true);
            tray2gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_3g, value, true);
            tray3gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_4g, value, true);
            tray4gColor = value.resourceId;
            theme.resolveAttribute(R.attr.network_type_tray_5g, value, true);
            tray5gColor = value.resourceId;

            pieChart = view.findViewById(R.id.chart1);
            ChartHelper.setupPieChart(context, pieChart, 1);

            valueNs = view.findViewById(R.id.value_ns);
            value2g = view.findViewById(R.id.value_2g);
            value3g = view.findViewById(R.id.value_3g);
            value4g = view.findViewById(R.id.value_4g);
            value5g = view.findViewById(R.id.value_5g);

            // Each legend circle is tinted with its network type's tray color from the ids
            // resolved just above.
            ImageView circleNs = view.findViewById(R.id.circle_ns);
            circleNs.setColorFilter(context.getResources().getColor(nsTrayColor));
            ImageView circle2g = view.findViewById(R.id.circle_2g);
            circle2g.setColorFilter(context.getResources().getColor(tray2gColor));
            ImageView circle3g = view.findViewById(R.id.circle_3g);
            circle3g.setColorFilter(context.getResources().getColor(tray3gColor));
            ImageView circle4g = view.findViewById(R.id.circle_4g);
            circle4g.setColorFilter(context.getResources().getColor(tray4gColor));
            ImageView circle5g = view.findViewById(R.id.circle_5g);
            circle5g.setColorFilter(context.getResources().getColor(tray5gColor));
        }

        return view;
    }

    /**
     * Maps a rating level to a color resource: 0 and -1 to bad, 1 to fair, 2 to good, 3 to
     * excellent. Anything else, such as the -2 that updateSignals uses for a type with no data,
     * maps to light gray.
     */
    public int colorFor(int type) {
        return type == 0 || type == -1 ? badColor :
                type == 1 ? fairColor :
                        type == 2 ? goodColor :
                                type == 3 ? excellentColor :
                                        R.color.light_gray;
    }

    public void updateSignals(ArrayList<HistoryRecordWrapper> signals) {
        this.signals = signals;

        ThemeContext context = this.context;

        // There is one slot per entry in HistoryRecord.signalTypes; radio types and summary
        // positions index these arrays directly, so they must stay below this length.
        int max_categories = HistoryRecord.signalTypes.length;

        float[] results = new float[max_categories];
        int[] totals = new int[max_categories];

        // results collects count×level and totals collects count for each type, so the average
        // below is weighted by how many samples each record holds.
        for (HistoryRecordWrapper signal : signals) {
            // A single cell reading adds only to the slot of its own radio type.
            if (signal.record instanceof CellSignal) {
                CellSignal cell = (CellSignal) signal.record;
                totals[cell.getRadioType()] += signal.record.countFor(cell.getRadioType());
                results[cell.getRadioType()] += signal.record.countFor(cell.getRadioType())
                        * signal.record.getLevelFor(cell.getRadioType());
            } else {
                // Every record that is not a CellSignal is cast to HistoryEntry, so any other
                // record type throws ClassCastException here.
                HistoryEntry entry = (HistoryEntry) signal.record;

                // The summary's length drives the loop, so it must not exceed max_categories.
                int[] values = entry.getSummary();
                for (int i = 0; i < values.length; i++) {
                    totals[i] += signal.record.countFor(i);
                    results[i] += signal.record.countFor(i)
                            * values[i];
                }
            }
        }

        int[] levels = new int[max_categories];

        for (int i = 0; i < max_categories; i++) {
            // Example: counts 2 and 3 at levels 1 and 3 give results 11 and totals 5, and 11/5 =
            // 2.2 rounds to 2 (good). A type with no samples gets -2.
            levels[i] = totals[i] > 0 ? Math.round(results[i] / totals[i]) : -2;
        }

        // Only slots 0, 3, 4, 5 and 6 have rows (no-service, 2G, 3G, 4G, 5G); slots 1 and 2 are
        // computed but not shown.
        valueNs.setText(ListStatsCalculator.ratingText(context, levels[0]));
        value2g.setText(ListStatsCalculator.ratingText(context, levels[3]));
        value3g.setText(ListStatsCalculator.ratingText(context, levels[4]));
        value4g.setText(ListStatsCalculator.ratingText(context, levels[5]));
        value5g.setText(ListStatsCalculator.ratingText(context, levels[6]));

        valueNs.setTextColor(context.getResources().getColor(colorFor(levels[0])));
        value2g.setTextColor(context.getResources().getColor(colorFor(levels[3])));
        value3g.setTextColor(context.getResources().getColor(colorFor(levels[4])));
        value4g.setTextColor(context.getResources().getColor(colorFor(levels[5])));
        value5g.setTextColor(context.getResources().getColor(colorFor(levels[6])));

        int ns = 0;
        int g2 = 0;
        int g3 = 0;
        int g4 = 0;
        int g5 = 0;
        int total = 0;

        int ns_total = 0;
        int g2_total = 0;
        int g3_total = 0;
        int g4_total = 0;
        int g5_total = 0;

        // The second pass tallies sample counts per type for the pie chart; an empty list leaves
        // every count at zero.
        if (signals.size() > 0) {
            // The first record decides how the whole list is read, so a list mixing HistoryEntry
            // and CellSignal records would fail one of the casts below.
            if (signals.get(0).record instanceof HistoryEntry) {
                for (HistoryRecordWrapper signal_temp : signals) {
                    HistoryEntry entry = (HistoryEntry) signal_temp.record;

                    ns += entry.countFor(0);
                    g2 += entry.countFor(3);
                    g3 += entry.countFor(4);
                    g4 += entry.countFor(5);
                    g5 += entry.countFor(6);

                    int[] values = entry.getSummary();

                    // Each call adds count × summary level to its running total; for example, a
                    // count of 4 at level 2 adds 8.
                    ns_total = ArrayIndexHelper.computeIndex(entry, new int[]{0}, values[0], ns_total);
                    g2_total = ArrayIndexHelper.computeIndex(entry, new int[]{3}, values[3], g2_total);
                    g3_total = ArrayIndexHelper.computeIndex(entry, new int[]{4}, values[4], g3_total);
                    g4_total = ArrayIndexHelper.computeIndex(entry, new int[]{5}, values[5], g4_total);
                    g5_total = ArrayIndexHelper.computeIndex(entry, new int[]{6}, values[6], g5_total);
                }
            } else {
                for (HistoryRecordWrapper signal_temp : signals) {
                    CellSignal signal = (CellSignal) signal_temp.record;

                    // A cell reading adds one to its radio type's count only if matchesType also
                    // accepts that type; BooleanIndexHelper adds its level to the total under the
                    // same test.
                    if (signal.getRadioType() == 0) {
                        ns = ns + (!signal.matchesType(0) ? 0 : 1);
                        ns_total = BooleanIndexHelper.computeIndex(signal, new int[]{0}, signal.getLevelFor(0), ns_total);
                    } else if (signal.getRadioType() == 3) {
                        g2 = g2 + (!signal.matchesType(3) ? 0 : 1);
                        g2_total = BooleanIndexHelper.computeIndex(signal, new int[]{3}, signal.getLevelFor(3), g2_total);
                    } else if (signal.getRadioType() == 4) {
                        g3 = g3 + (!signal.matchesType(4) ? 0 : 1);
                        g3_total = BooleanIndexHelper.computeIndex(signal, new int[]{4}, signal.getLevelFor(4), g3_total);
                    } else if (signal.getRadioType() == 5) {
                        g4 = g4 + (!signal.matchesType(5) ? 0 : 1);
                        g4_total = BooleanIndexHelper.computeIndex(signal, new int[]{5}, signal.getLevelFor(5), g4_total);
                    } else if (signal.getRadioType() == 6) {
                        g5 = g5 + (!signal.matchesType(6) ? 0 : 1);
                        g5_total = BooleanIndexHelper.computeIndex(signal, new int[]{6}, signal.getLevelFor(6), g5_total);
                    }
                }
            }
        }

        // The overall total comes from ListStatsCalculator rather than from summing the per-type
        // counts above.
        total = ListStatsCalculator.totalCount(signals);

        int average_ns_signal = 0;
        int average_g2_signal = 0;
        int average_g3_signal = 0;
        int average_g4_signal = 0;
        int average_g5_signal = 0;


        if (g2 > 0) {
            average_g2_signal = Math.round(g2_total / g2);
        }
        if (g3 > 0) {
            average_g3_signal = Math.round(g3_total / g3);
        }
        if (g4 > 0) {
            average_g4_signal = Math.round(g4_total / g4);
        }
        if (g5 > 0) {
            average_g5_signal = Math.round(g5_total / g5);
        }
        if (ns > 0) {
            average_ns_signal = Math.round(ns_total / ns);
        }

        // The chart receives the counts in the order 5G, 4G, 3G, 2G, no-service, then the overall
        // total.
        ChartHelper.updatePieChart(context, pieChart, g5, g4, g3,
                g2, ns, total);
    }
}
