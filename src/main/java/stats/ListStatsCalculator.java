/*
 * Counts use only SHOWN_TYPES, so codes 1 and 2 never add to totals or win dominance, though
 * typeText still names code 2.
 */
package stats;

import android.content.Context;

import com.pelmelix.signaltracker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import markers.HistoryRecordWrapper;

/**
 * Labels and totals over signal records. Type codes: 0 no signal, 1 unknown, 2 iwlan, 3 2G, 4 3G,
 * 5 4G, 6 5G. Levels: -2 no data, -1 and 0 bad, 1 fair, 2 good, 3 excellent.
 */
public class ListStatsCalculator {
	/**
	 * Order matters: getDominantType breaks ties by position here.
	 */
	public static final int[] SHOWN_TYPES = {0, 3, 4, 5, 6};

	/**
	 * Axis label for the period starting at millis: weekday for days (0), day and month for weeks
	 * (1), month for months (2), and month and year for all (3).
	 */
	public static String formatPeriodLabel(int periodType, long millis) {
		// Any period type other than 0, 1 or 2 falls to the month-and-year pattern; a new
		// formatter is built on every call, in the default locale.
		String pattern = periodType == 0 ? "EEE" : periodType == 1 ? "dd/MM" : periodType == 2 ? "MMM" : "MMM yy";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * The shown type with the most samples; 5 (4G) when there are none. Ties go to the first in
	 * SHOWN_TYPES.
	 */
	public static int getDominantType(ArrayList<HistoryRecordWrapper> records) {
		int dominant = 5;
		int most = 0;
		for (int type : SHOWN_TYPES) {
			int count = 0;
			for (HistoryRecordWrapper wrapper : records)
				count += wrapper.record.countFor(type);
			// Strict greater-than keeps the earlier type on a tie: 3 with 10 and 5 with 10 gives
			// 3; empty records or all-zero counts keep 5.
			if (count > most) {
				most = count;
				dominant = type;
			}
		}
		return dominant;
	}

	/**
	 * Number of samples of the shown types in all records.
	 */
	public static int totalCount(ArrayList<HistoryRecordWrapper> records) {
		int total = 0;
		for (HistoryRecordWrapper wrapper : records)
			total += wrapper.record.countFor(SHOWN_TYPES);
		return total;
	}

	public static CharSequence ratingText(Context context, int level) {
		// -2 and any value outside -1 to 3 show no data.
		switch (level) {
			case -1:
			case 0:
				return context.getText(R.string.sh_rating_bad);
			case 1:
				return context.getText(R.string.sh_rating_fair);
			case 2:
				return context.getText(R.string.sh_rating_good);
			case 3:
				return context.getText(R.string.sh_rating_excellent);
			default:
				return context.getText(R.string.no_data);
		}
	}

	public static CharSequence typeText(Context context, int typeCode) {
		switch (typeCode) {
			case 0:
				return context.getText(R.string.sh_title_ns);
			case 2:
				return context.getText(R.string.sh_iwlan_type);
			case 3:
				return context.getText(R.string.sh_title_2g);
			case 4:
				return context.getText(R.string.sh_title_3g);
			case 5:
				return context.getText(R.string.sh_title_4g);
			case 6:
				return context.getText(R.string.sh_title_5g);
			// Code 1 and any unlisted code get an empty label.
			default:
				return "";
		}
	}
}
