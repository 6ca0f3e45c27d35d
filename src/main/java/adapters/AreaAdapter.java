/*
 * Binds a list of saved areas to RecyclerView rows that show each area's name and a data-point
 * count. A tap finds the area by id among the shared manager's zones, stores that index in
 * selectedZoneIndex, then opens FragmentHolderActivity. The detail screen is told only the
 * fragment key, so the index must be set before the activity starts.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.FragmentHolderActivity;

import java.util.List;

import app.signals.model.Area;
import jallenex.JalleNexManager;

/**
 * One row per saved area: its name and its number of data points. A tap opens the area's
 * detail screen.
 */
public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.Row> {
	/**
	 * Held by reference, not copied; after replacing or changing it, the adapter must be notified
	 * before the RecyclerView shows the change.
	 */
	public List<Area> areas;
	public final Activity activity;

	public AreaAdapter(List<Area> areas, Activity activity) {
		this.areas = areas;
		this.activity = activity;
	}

	public static class Row extends RecyclerView.ViewHolder {
		public final TextView name;
		public final TextView points;

		public Row(View view) {
			super(view);
			name = view.findViewById(R.id.area_item_name);
			points = view.findViewById(R.id.area_item_points);
		}
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(LayoutInflater.from(activity).inflate(R.layout.area_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		final Area area = areas.get(position);
		row.name.setText(area.name);
		// The count is formatted into the string resource and then parsed as HTML, so markup in
		// that resource is rendered rather than shown as text.
		row.points.setText(Html.fromHtml(activity.getString(R.string.sh_based_on_data_points, String.valueOf(area.getTotalCount()))));
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail screen shows the zone at selectedZoneIndex; the zones may have been reloaded
				// since this row was bound, so the tapped area is found there by its id.
				JalleNexManager manager = JalleNexManager.getInstance(activity);
				List<Area> zones = manager.getZones();
				// The loop has no break, so if several zones share the id the last one wins; if
				// none matches, selectedZoneIndex keeps its earlier value and a different zone may
				// open.
				for (int i = 0; i < zones.size(); i++) {
					if (zones.get(i).id == area.id) {
						manager.selectedZoneIndex = i;
					}
				}
				// The intent carries only the fragment key; which area to show travels through
				// selectedZoneIndex on the shared manager, so the loop above must run first.
				Intent intent = new Intent(activity, FragmentHolderActivity.class);
				intent.putExtra("whichFragment", "Custom Area Item");
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return areas.size();
	}
}
