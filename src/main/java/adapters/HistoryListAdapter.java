/*
 * Shows history buckets as rows of start date, dominant network type and mean dBm. For each row,
 * the bound code picks the type with the most samples among ListStatsCalculator.SHOWN_TYPES and
 * reads that type's average and rating level from the entry. It then colours the value by that
 * level.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.signaltracker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.signals.model.HistoryEntry;
import stats.ListStatsCalculator;

/**
 * One row per history bucket: its start date, its most used network type and that type's mean
 * dBm, coloured by rating.
 */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.Row> {
	public final Context context;
	/**
	 * Starts empty; callers fill or replace it and notify the adapter.
	 */
	public ArrayList<HistoryEntry> items = new ArrayList<>();

	public HistoryListAdapter(Context context) {
		this.context = context;
	}

	public static class Row extends RecyclerView.ViewHolder {
		public final TextView date;
		public final TextView type;
		public final TextView value;

		public Row(View view) {
			super(view);
			date = view.findViewById(R.id.history_item_date);
			type = view.findViewById(R.id.history_item_type);
			value = view.findViewById(R.id.history_item_value);
		}
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		HistoryEntry entry = items.get(position);
		// The search starts at type 0, so a shown type wins only with strictly more samples than
		// the best so far; ties keep the type listed first, and if none beats type 0, type 0 is
		// shown.
		int type = 0;
		for (int t : ListStatsCalculator.SHOWN_TYPES) {
			if (entry.countFor(t) > entry.countFor(type))
				type = t;
		}
		row.date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(entry.dateStart)));
		row.type.setText(ListStatsCalculator.typeText(context, type));
		// The mean is rounded to the nearest whole dBm, e.g. -87.6 becomes -88.
		row.value.setText(Math.round(entry.averageFor(type)) + " " + context.getString(R.string.sh_line_unit));
		// Levels 3 and above are excellent, 2 is good, 1 is fair, and 0 or any negative level is
		// bad.
		int level = entry.getLevelFor(type);
		row.value.setTextColor(context.getResources().getColor(level >= 3 ? R.color.signal_excellent
				: level == 2 ? R.color.signal_good : level == 1 ? R.color.signal_fair : R.color.signal_bad));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
