// Stand-in for Google Places' AutocompleteSupportFragment (part of the Play services host, not served):
// its search button asks for a place name and looks it up at the places server (setting
// places.api.root, which the stub server sets), answering on the main thread.
package com.google.android.libraries.places.widget;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutocompleteSupportFragment extends Fragment {
    private static final ExecutorService SEARCH = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PlacesSearch");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Stored but never read: a found place always has a name and coordinates and never an id,
     * while the library fills just the fields asked for.
     */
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
     * Looks the name up at the places server and hands the first match, or an error status, to the
     * listener. A query of two numbers, "latitude,longitude", is a place at those coordinates.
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
        final PlaceSelectionListener answer = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        // The lookup goes to the places.api.root server, not to Google; one daemon thread runs
        // searches in turn, and every result or error reaches the listener on the main thread.
        SEARCH.execute(() -> {
            try (InputStream in = new URL(System.getProperty("places.api.root") + "search?query="
                    + URLEncoder.encode(name.trim(), "UTF-8")).openStream()) {
                JSONArray found = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("places");
                if (found.length() == 0) {
                    main.post(() -> answer.onError(new Status(CommonStatusCodes.ERROR, "No place found")));
                    return;
                }
                JSONObject place = found.getJSONObject(0);
                main.post(() -> answer.onPlaceSelected(Place.builder().setName(place.optString("name"))
                        .setLatLng(new LatLng(place.optDouble("lat"), place.optDouble("lon"))).build()));
            } catch (Exception e) {
                main.post(() -> answer.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
            }
        });
    }
}
