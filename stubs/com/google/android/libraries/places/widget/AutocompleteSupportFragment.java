// Stand-in for Google Places' AutocompleteSupportFragment (part of the Play services host, not served):
// its search button asks for a place name and looks it up with the platform Geocoder.
package com.google.android.libraries.places.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.pelmelix.signaltracker.R;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    public AutocompleteSupportFragment setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        ImageButton searchButton = new ImageButton(inflater.getContext());
        searchButton.setId(R.id.places_autocomplete_search_button);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForPlace();
            }
        });
        layout.addView(searchButton);
        return layout;
    }

    private void askForPlace() {
        final EditText query = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setView(query)
                .setPositiveButton(android.R.string.search_go, (dialog, which) -> search(query.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Looks the name up and hands the first match, or an error status, to the listener. A query of
     * two numbers, "latitude,longitude", is a place at those coordinates.
     */
    public void search(String name) {
        if (listener == null) {
            return;
        }
        String[] coordinates = name.split(",");
        if (coordinates.length == 2 && coordinates[0].trim().matches("-?[0-9.]+") && coordinates[1].trim().matches("-?[0-9.]+")) {
            listener.onPlaceSelected(Place.builder().setName(name.trim())
                    .setLatLng(new LatLng(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim()))).build());
            return;
        }
        Context context = getContext();
        try {
            List<Address> found = new Geocoder(context).getFromLocationName(name, 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                listener.onPlaceSelected(Place.builder()
                        .setName(address.getFeatureName() != null ? address.getFeatureName() : name)
                        .setLatLng(new LatLng(address.getLatitude(), address.getLongitude()))
                        .build());
                return;
            }
        } catch (Exception e) {
            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
            return;
        }
        listener.onError(new Status(CommonStatusCodes.ERROR, "No place found"));
    }
}
