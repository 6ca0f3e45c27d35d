/*
 * Builds the map for the fragment and wires it into the rest of the screen. It creates a
 * MapViewUtility in display mode 2 and a MapView that delivers its GoogleMap to that utility
 * asynchronously, and it loads the cluster settings. It then finds the map containers, attaches
 * the free-draw touch listener, and points the utility, cluster renderer and cluster manager at
 * the shared bottom sheet. Last, it starts the MapView lifecycle by hand, adds the view to the
 * layout, reveals the controls, and may start the tutorial. It needs rootView and the control
 * views already set on the fragment.
 */
package app.area;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.jallenex.maps.views.FreeDrawView;
import com.pelmelix.jallenex.maps.views.SignalBottomExpandView;
import com.pelmelix.signaltracker.R;

import app.cluster.SignalClusterManager;
import app.cluster.SignalClusterRenderer;

// Initializes the map view and the map controls
public class MapSetupRunnable implements Runnable {
    private final MapFragment fragment;

    public MapSetupRunnable(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mapUtility = new MapViewUtility(fragment.context, fragment.getViewLifecycleOwner());
        fragment.mapUtility.displayMode = 2;
        GoogleMapOptions options = new GoogleMapOptions();
        fragment.mapUtility.mapView = new MapView(fragment.mapUtility.context, options);
        // getMapAsync returns at once, so googleMap can still be null when the later lines run.
        // That is why it is checked before the click listener is set.
        fragment.mapUtility.mapView.getMapAsync(fragment.mapUtility);
        fragment.mapUtility.loadClusterRange();
        fragment.mapUtility.loadClusterType();

        try {
            // Initialization failures are printed and ignored so the remaining setup still runs.
            MapsInitializer.initialize(fragment.mapUtility.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.mapView = fragment.mapUtility.mapView;

        fragment.headerHolder = fragment.rootView.findViewById(R.id.map);
        fragment.frameHolder = fragment.rootView.findViewById(R.id.frame_map);
        // The network codes are given to the utility only when the last signal info has an MNC;
        // the MCC is passed as it is.
        if (fragment.lastSignalInfo != null && fragment.lastSignalInfo.networkMnc != null) {
            if (fragment.lastSignalInfo.networkMnc != null) {
                fragment.mapUtility.setNetworkCodes(fragment.lastSignalInfo.networkMnc, fragment.lastSignalInfo.networkMcc);
            }
        }

        FreeDrawView mapDrawView = fragment.rootView.findViewById(R.id.free_draw);
        // Touches go to the frame holding the map, and FreeDrawTouchListener decides from the
        // draw-mode flag whether to consume them.
        fragment.frameHolder.setOnTouchListener(new FreeDrawTouchListener(fragment, mapDrawView));

        SignalBottomExpandView bottomSheet = fragment.bottomSheetView;
        fragment.mapUtility.infoView = bottomSheet;
        SignalClusterRenderer renderer = fragment.mapUtility.clusterRenderer;
        // The renderer and its manager, cast to SignalClusterManager, receive the same bottom
        // sheet as the utility. When the renderer is null, both are left unset.
        if (renderer != null) {
            renderer.infoView = bottomSheet;
            ((SignalClusterManager) renderer.manager).infoView = bottomSheet;
        }
        fragment.mapUtility.expandView = bottomSheet;
        if (renderer != null) {
            renderer.expandView = bottomSheet;
            ((SignalClusterManager) renderer.manager).expandView = bottomSheet;
        }
        // The fragment becomes the map click listener on the utility, and is set directly on
        // googleMap only if the map has already loaded.
        fragment.mapUtility.mapClickListener = fragment;
        if (fragment.mapUtility.googleMap != null) {
            fragment.mapUtility.googleMap.setOnMapClickListener(fragment);
        }
        if (fragment.mapUtility.clusterRenderer != null) {
            // Registering the fragment in syncListener depends on the renderer existing at this
            // point; otherwise nothing is added.
            fragment.mapUtility.clusterRenderer.syncListener.add(fragment);
        }

        fragment.mapUtility.mapOverlay = fragment.bottomSheetView;
        if (fragment.mapUtility.clusterManager != null)
            fragment.mapUtility.clusterManager.sheetView = fragment.bottomSheetView;

        fragment.crowdSourceIndicator = fragment.rootView.findViewById(R.id.progress_bar);
        fragment.loadingHolder = fragment.rootView.findViewById(R.id.save_holder);
        fragment.loadingHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intercepts clicks so they do not pass through the overlay
            }
        });
        fragment.mapUtility.loadingView = fragment.crowdSourceIndicator;
        try {
            // The MapView lifecycle is driven here with a null saved state. Errors are printed and
            // setup continues, so the view is still added below.
            fragment.mapView.onCreate(null);
            fragment.mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map goes on screen at the same point where the intro progress bar is hidden and the
        // controls are shown.
        fragment.headerHolder.addView(fragment.mapView);
        fragment.progressBarIntro.setVisibility(View.GONE);
        fragment.dataTypeHolder.setVisibility(View.VISIBLE);
        fragment.carrierHolder.setVisibility(View.VISIBLE);
        fragment.signalButton.setVisibility(View.VISIBLE);
        fragment.myLocationButton.setVisibility(View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity());
        // When the "tutorial" preference has never been written, the fragment's
        // showSavedAreaPrompt value decides instead.
        boolean showTutorial = prefs.getBoolean("tutorial", fragment.showSavedAreaPrompt);
        if (showTutorial) {
            // Resetting the step to 0 makes runTutorial start from its first step.
            fragment.tutorialStep = 0;
            fragment.runTutorial();
        }
    }
}
