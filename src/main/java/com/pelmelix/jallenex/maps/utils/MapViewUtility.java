/*
 * Connects a Google MapView to the app's recorded signal data and to a crowd-source tile server.
 * Once onMapReady supplies the map, viewport changes lead to loadClusters. It queries the database
 * around the visible region on backgroundHandler, merges in the monitor's in-memory history,
 * filters by the static selectedNetworkType and posts the result to the cluster renderer on
 * mainHandler; onDataLoadFinished then clears the loading flag and checks whether the camera moved
 * meanwhile. With the crowd view on, fetchCarriersForRegion pulls a carrier list for the visible
 * bounds, parseCarriers fills parallel name and code arrays with an all-carriers entry at index 0,
 * and the UrlTileProvider builds tile URLs from the selected carrier. An inner lifecycle observer
 * starts and stops location updates, saves the camera to shared preferences on pause, and on
 * destroy unregisters this object from the singletons it joined.
 */
package com.pelmelix.jallenex.maps.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signaltracker.R;
import com.pelmelix.utility.HttpUtility;

import app.signals.model.Area;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import app.cluster.ClusterMarker;
import app.cluster.ClusterRenderable;
import cluster.DistanceClusterer;
import events.CarrierSelectedEvent;
import events.CarrierUnavailableEvent;
import events.CrowdSourceStateEvent;
import helpers.ClusterHelper;
import history.HistoryRecord;
import markers.HistoryRecordWrapper;
import listeners.AreaDataListener;
import listeners.AreaListListener;
import listeners.CrowdSourceListener;
import listeners.ExpandableListener;
import listeners.ItemSelectedListener;
import listeners.LocationStore;
import app.cluster.SignalClusterManager;
import app.cluster.SignalClusterRenderer;
import app.signalmap.SignalSiteMap;
import com.pelmelix.jallenex.maps.views.SignalBottomExpandView;
import compat.PermissionChecker;
import app.area.MapFragment;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;
import app.signals.SignalDatabase;
import util.HandlerUtil;
import app.tiles.TileGrid;
import theme.ThemeContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MapViewUtility handles map setup, location tracking, crowd-sourced carrier tiles and signal clustering.
 */
public class MapViewUtility implements OnMapReadyCallback, ItemSelectedListener, AreaListListener, CrowdSourceListener, LocationListener, AreaDataListener {

    /**
     * Singleton store; loadClusters calls queryAreaPoints on it from the background handler only.
     */
    public SignalDatabase database;
    /**
     * Shared monitor: ON_CREATE adds this object to its refreshableListeners (which leads to
     * refresh), and loadClusters clones its historyList to include signals not yet in the
     * database.
     */
    public SignalMonitor signalMonitor;
    /**
     * Signal source whose observers list gets this object once in the constructor and loses it in
     * ON_DESTROY; updates arrive through onSignalInfoUpdated.
     */
    public SignalInfoCollector signalCollector;

    // signal info and location
    public MobileNetworkSignalInfo signalInfo;
    /**
     * Most recent fix, written both by the fused locationCallback and by the platform
     * onLocationChanged callback, and forwarded to signalSiteMap when one is attached.
     */
    public Location lastLocation;

    /**
     * Worker created in the constructor and released in ON_DESTROY; every network fetch and
     * database query runs here, and results are handed back through mainHandler because map
     * objects may only be changed on the main thread.
     */
    public Handler backgroundHandler;

    // Google Map
    public MapView mapView;
    public ClusterHelper clusterHelper;
    /**
     * Null until onMapReady. addPolygon, fetchCarriersForRegion and the camera animations use it
     * without a null check, so they need onMapReady to have run first.
     */
    public GoogleMap googleMap = null;
    /**
     * Built in ON_CREATE; it is installed on the map either there or in onMapReady, whichever of
     * the two runs while the other value already exists.
     */
    public com.google.android.gms.maps.LocationSource locationSource = null;
    /**
     * Receives location and signal changes; setLocationTracking does nothing while it is null.
     */
    public SignalSiteMap signalSiteMap;
    /**
     * Installed only by onMapReady, so it must be assigned before the map becomes ready to take
     * effect.
     */
    public GoogleMap.OnMapClickListener mapClickListener;
    /**
     * Made visible when loadClusters starts a load and hidden again in onDataLoadFinished.
     */
    public View loadingView = null;
    /**
     * Set to null in ON_DESTROY; afterwards addPolygon falls back to
     * MapFragment.activeThemeContext and loadClusterRange uses its default of 50.
     */
    public ThemeContext context;

    //Configuration
    public static int selectedNetworkType = Integer.MAX_VALUE;

    /**
     * onNewData forwards history records for clustering only while this is 2.
     */
    public int displayMode = 2;
    /**
     * Shared request with high-accuracy priority and a 5000 ms interval.
     */
    public static final LocationRequest highAccuracyRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(5_000);

    /**
     * Shared request with balanced-power priority and no explicit interval.
     */
    public static final LocationRequest balancedPowerRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    /**
     * Set by setNetworkCodes from the first entry of the server's carrier array; a failed fetch
     * leaves the previous value in place.
     */
    public String carrierAbbreviation = null;
    /**
     * -1 means no code has been given yet, which makes setNetworkCodes fetch even if the new value
     * matches nothing stored.
     */
    public int mobileNetworkCode = -1;
    public int mobileCountryCode = -1;
    /**
     * -1 means not loaded; getClusterRange reads the preference on first use and caches it.
     */
    public int clusterRange = -1;
    /**
     * -1 means not loaded; getClusterMarkerSize reads the "cluster_marker_size" preference once
     * and caches it.
     */
    public int clusterMarkerSize = -1;
    /**
     * Filled by loadClusterType from the "cluster_type" preference, default 0.
     */
    public int clusterType = -1;
    public LocationStore locationStore = new LocationStore();
    /**
     * Dropped in ON_DESTROY so the utility holds no reference to the overlay afterwards.
     */
    public ExpandableListener mapOverlay = null;

    //Connection helpers
    public GoogleApiClient apiClient = null;
    /**
     * Created in ON_CREATE and handed to the GoogleApiClient builder together with the failure
     * listener below.
     */
    public GoogleApiClient.ConnectionCallbacks connectionCallbacks = null;
    /**
     * Created in ON_CREATE with this utility and registered on the api client.
     */
    public GoogleApiClient.OnConnectionFailedListener connectionFailedListener = null;
    /**
     * Obtained in the constructor; ON_RESUME requests updates into locationCallback and ON_PAUSE
     * removes them, so each resume adds one fresh request.
     */
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Built in the constructor before the lifecycle observer is added, since a replayed ON_RESUME
     * passes it to requestLocationUpdates.
     */
    public LocationCallback locationCallback;
    public LocationSource.OnLocationChangedListener locationChangedListener;
    /**
     * Play-services listener created in ON_CREATE as a LocationListenerAdapter around this
     * utility.
     */
    public com.google.android.gms.location.LocationListener locationListener = null;
    public TileOverlayOptions tileOverlayOptions;

    // Lifecycle
    public LifecycleOwner lifecycleOwner;

    // Handler on the main thread
    public Handler mainHandler = new Handler();

    // cluster helpers
    public ArrayList<Area> areas;
    public DistanceClusterer clusterer = new DistanceClusterer<>();
    /**
     * Grid helper used to compare zooms through roundUpToHalf and to convert latitudes to and from
     * a y coordinate when loadClusters widens its query area.
     */
    public TileGrid tileGrid = new TileGrid(2);
    /**
     * -1 means unknown; isViewportChanged and updateViewport read the camera's zoom when they find
     * -1.
     */
    public float currentZoom = -1;
    /**
     * Zoom used by the last loadClusters pass that had no pending zoom; while it is -1 and
     * lastQueriedBounds is null, updateViewport treats the map as never loaded.
     */
    public float lastRequestedZoom = -1;
    /**
     * loadClusters returns at once while this is null, so nothing is clustered until a camera
     * position is known.
     */
    public LatLng cameraCenter;
    /**
     * visibleBounds is the region loadClusters widens; lastQueriedBounds is what visibleBounds was
     * at the last cluster load; queriedBounds is the region of the last carrier fetch.
     */
    public LatLngBounds visibleBounds, lastQueriedBounds, queriedBounds;
    /**
     * Zoom of the last carrier fetch; a failed fetch sets it back to -1 so the next check asks
     * again.
     */
    public float queriedZoom = -1;
    /**
     * Set only by updateTileOverlay; while false, isViewportChanged always reports no change, so
     * no carrier fetch starts from onDataLoadFinished.
     */
    public boolean clusteringEnabled = false;
    /**
     * When not -1, loadClusters clusters at this zoom instead of currentZoom and leaves
     * lastRequestedZoom alone, and updateViewport ignores zoom-only changes.
     */
    public float pendingZoom = -1;
    public boolean autoRefresh = true;
    /**
     * Every polygon drawn by addPolygon, kept so clearPolygons can remove them from the map before
     * redrawing.
     */
    public ArrayList<Polygon> polygons = new ArrayList<>();

    //clustering
    public ClusterRenderable<HistoryRecordWrapper> clusterDataStore;
    /**
     * Last filtered record list, written on the background thread and then read by the runnable
     * posted to the main thread.
     */
    public ArrayList<HistoryRecordWrapper> clusterItems;
    /**
     * Its loading flag keeps loads from overlapping: loadClusters sets it and skips while it is
     * set, and onDataLoadFinished clears it.
     */
    public SignalClusterRenderer clusterRenderer;
    /**
     * cancelClusterRender clears its markers and ON_DESTROY detaches its marker listener.
     */
    public SignalClusterManager clusterManager;
    public SignalBottomExpandView infoView;
    public SignalBottomExpandView expandView;
    public ClusterMarker<HistoryRecordWrapper> clusterDataCache;
    /**
     * Area source: the constructor registers for area callbacks and takes its zone list as areas;
     * ON_DESTROY unregisters.
     */
    public JalleNexManager areaManager;

    public boolean carriersLoaded = false;
    /**
     * Parallel to carrierCodes and rebuilt by parseCarriers: index 0 is the localized all-carriers
     * label, indexes 1 to n hold at most five names in alphabetical order.
     */
    public String[] carrierNames = null;
    public String[] carrierCodes = null;
    /**
     * Index into carrierCodes, -1 at start. After a successful carrier fetch it becomes 0 unless
     * the previously chosen code is still listed.
     */
    public int selectedCarrierIndex = -1;
    /**
     * Value sent as the tile URL's carriers parameter; for index 0 it is the comma-joined list of
     * all listed codes.
     */
    public String selectedCarrier = "";
    /**
     * The overlay currently on the map, or null when the crowd view is off or no overlay has been
     * added yet.
     */
    public TileOverlay tileOverlay = null;

    /**
     * Added to the owner's lifecycle in the constructor; it removes itself in ON_DESTROY so no
     * later events reach a torn-down utility.
     */
    public LifecycleObserver lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {

            // Registered here and removed in ON_DESTROY, so refresh calls only arrive between
            // create and destroy.
            signalMonitor.refreshableListeners.add(MapViewUtility.this);
            ThemeContext context = MapViewUtility.this.context;

            //Create location callbacks
            locationListener = new LocationListenerAdapter(MapViewUtility.this);
            // Connection callbacks get the theme context so they can act on connection results.
            connectionCallbacks = new ConnectionCallbacksImpl(MapViewUtility.this, context);
            connectionFailedListener = new ConnectionFailedHandler(MapViewUtility.this);
            // The map's location source is created before any map can use it.
            locationSource = new MapLocationSource(MapViewUtility.this);
            // If onMapReady already ran, install the source now; otherwise onMapReady installs it.
            if (googleMap != null) {
                googleMap.setLocationSource(locationSource);
            }

            // Create api client
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            // connect is asynchronous; results arrive through the callbacks registered on the
            // builder.
            if (apiClient != null) {
                apiClient.connect();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {

            // Updates stop before the client disconnects, undoing the request that resume makes.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            if (apiClient != null) {
                apiClient.disconnect();
            }
            if (googleMap != null) {

                // store the previous location
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // The camera is saved as "latitude,longitude,zoom", for example "52.37,4.89,14.0";
                // once the key exists, registerMapLayoutListener restores it instead of moving to
                // the current location.
                CameraPosition position = googleMap.getCameraPosition();
                prefsEditor.putString("camera", position.target.latitude + "," + position.target.longitude + "," + position.zoom);
                prefsEditor.apply();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume() {

            // The my-location layer is enabled only when both fine and coarse permissions are
            // granted.
            if (googleMap != null && !googleMap.isMyLocationEnabled()) {
                if ((PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    googleMap.setMyLocationEnabled(true);
            }
            if (apiClient != null) {
                apiClient.connect();
            }
            // Unlike the check above, either permission is enough here.
            boolean hasLocationPermission = PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // without a stored camera position, move to the current location
            if (hasLocationPermission && PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("camera", null) == null) {

                // Runs only while no camera has been saved; the first pause with a map stores one,
                // so later resumes skip this branch.
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                    registerMapLayoutListener();
                }
            }

            // A new request is made on each resume: 10 s normal and fastest interval, at least 5 m
            // movement between updates, balanced-power priority.
            LocationRequest request = new LocationRequest();

            //set the interval for receiving location updates
            request.setInterval(10000); // 10 seconds
            request.setFastestInterval(10000);
            request.setSmallestDisplacement(5);
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            //start requesting the location updates
            fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {

            // Undoes every registration made in the constructor and ON_CREATE, so the shared
            // singletons no longer call into this object.
            signalMonitor.refreshableListeners.remove(MapViewUtility.this);
            signalCollector.signalObservers.remove(MapViewUtility.this);
            areaManager.areaListeners.remove(MapViewUtility.this);
            // The background thread is released; work posted to backgroundHandler after this point
            // is not expected to run.
            HandlerUtil.releaseHandler(backgroundHandler);

            mapOverlay = null;
            if (clusterManager != null) {
                clusterManager.markerListener = null;
            }
            // The observer removes itself before context is cleared, so no later lifecycle event
            // runs against a null context.
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);

            // Cleared last because the removals above do not need it; later addPolygon calls use
            // the fragment's context instead.
            context = null;
        }
    };

    /**
     * Wires the utility to the shared database, area manager, signal monitor and signal collector,
     * prepares fused location updates, then joins the owner's lifecycle; the order matters because
     * addObserver can replay ON_CREATE and ON_RESUME at once.
     */
    public MapViewUtility(ThemeContext context, LifecycleOwner lifecycle) {
        this.context = context;

        // Initializing data access
        this.database = SignalDatabase.getInstance(context);
        // The worker thread must exist before anything posts to backgroundHandler.
        this.backgroundHandler = HandlerUtil.createHandler("MapViewThread");

        // initializing cluster store
        this.areaManager = JalleNexManager.getInstance(context);
        areaManager.areaListeners.add(this);
        // areas is read once here; redrawPolygons iterates this same list.
        this.areas = areaManager.getZones();

        this.signalMonitor = SignalMonitor.getInstance(context);

        //Store the signal info collector to listen to signal changes
        this.signalCollector = SignalInfoCollector.getInstance(context);
        // The contains check keeps this object from being registered twice with the shared
        // collector.
        if (!signalCollector.signalObservers.contains(this)) {
            signalCollector.signalObservers.add(this);
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Fused-location callback: it stores the newest fix and forwards it to the site map.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                lastLocation = locationResult.getLastLocation();
                MapViewUtility.this.lastLocation = locationResult.getLastLocation();
                // Forwarding happens only once a site map is attached; before that the fix is just
                // stored.
                if (MapViewUtility.this.signalSiteMap != null) {
                    MapViewUtility.this.signalSiteMap.onLocationChanged(lastLocation);
                }
            }
        };

        // addObserver replays the lifecycle events the owner has already passed, so ON_CREATE and
        // possibly ON_RESUME can run inside this call. The fields they use (context,
        // signalMonitor, fusedLocationClient and locationCallback) must be assigned above
        // this line.
        lifecycle.getLifecycle().addObserver(lifecycleObserver);
        this.lifecycleOwner = lifecycle;
        // apiKey is read from resources and appended to every crowd-source URL built afterwards.
        this.apiKey = this.context.getString(R.string.crowd_sourced_api_key);
    }

    /**
     * Always removes the current overlay first. When enabled, a viewport that differs from the
     * last carrier fetch starts a new fetch, which re-enters this method on the main thread once
     * carriers are parsed; otherwise the camera is clamped to zoom 12 to 16, where the tile
     * provider returns URLs, and a new overlay is added. Example: with currentZoom 10 the camera
     * jumps to 12 at the same target; with 18 it jumps to 16.
     */
    public void updateTileOverlay(boolean enableClusteringView) {

        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }

        this.clusteringEnabled = enableClusteringView;
        if (clusteringEnabled) {

            // Posts state 0 at the start of an overlay update; the tile provider posts state 1 for
            // each tile it is asked for.
            EventBus.getDefault().post(new CrowdSourceStateEvent(0));

            // fetch the carriers
            if (isViewportChanged()) {
                // No overlay is added on this path; fetchCarriersForRegion adds it later by
                // calling back here.
                fetchCarriersForRegion(currentZoom);
            } else {

                // keep the zoom within the range that has tiles
                if (googleMap != null) {
                    if (currentZoom < 12.0F) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 12.0F);
                        googleMap.moveCamera(cameraUpdate);
                    } else if (currentZoom > 16.0F) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 16.0F);
                        googleMap.moveCamera(cameraUpdate);
                    }
                    tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                }
            }
        }
    }

    /**
     * Wraps each record and keeps it when matchesTypeCode for the selected type is positive; for
     * Integer.MAX_VALUE any of types 0, 3, 4, 5 or 6 is enough. Any other selected value keeps
     * nothing, and a null list gives an empty result. Example: with type 5, a record whose
     * matchesTypeCode(5) returns 2 is kept and one returning 0 is dropped.
     */
    public static ArrayList<HistoryRecordWrapper> filterByNetworkType(MapViewUtility viewUtility, List<? extends HistoryRecord> records) {
        var results = new ArrayList<HistoryRecordWrapper>();
        if (records != null) {
            for (HistoryRecord record : records) {
                HistoryRecordWrapper r = new HistoryRecordWrapper(record);
                if (MapViewUtility.selectedNetworkType == 0 && record.matchesTypeCode(0) > 0) {
                    results.add(r);
                } else if (MapViewUtility.selectedNetworkType == 3 && r.record.matchesTypeCode(3) > 0) {
                    results.add(r);
                } else if (MapViewUtility.selectedNetworkType == 4 && r.record.matchesTypeCode(4) > 0) {
                    results.add(r);
                } else if (MapViewUtility.selectedNetworkType == 5 && r.record.matchesTypeCode(5) > 0) {
                    results.add(r);
                } else if (MapViewUtility.selectedNetworkType == 6 && r.record.matchesTypeCode(6) > 0) {
                    results.add(r);
                } else if (MapViewUtility.selectedNetworkType == Integer.MAX_VALUE && r.record.matchesTypeCode(0, 3, 4, 5, 6) > 0) {
                    results.add(r);
                }
            }
        }
        return results;
    }

    /**
     * Adds one polygon per area without removing existing ones, so callers that must avoid
     * duplicates remove first, as clearPolygons does. It changes map objects and must run on the
     * main thread.
     */
    public static void redrawPolygons(MapViewUtility viewUtility) {
        for (var area : viewUtility.areas) {
            viewUtility.addPolygon(area);
        }
    }

    /**
     * Clears the cluster markers only when a cluster manager exists.
     */
    public void cancelClusterRender() {
        if (clusterManager != null) {
            clusterManager.clearMarkers();
        }
    }

    /**
     * Runs when a cluster load has been drawn: clearing the loading flag lets loadClusters run
     * again, and updateViewport then starts another load if the camera moved while the last one
     * was running. The carrier check afterwards refreshes the crowd view for the new region.
     */
    public void onDataLoadFinished() {

        clusterRenderer.loading = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        updateViewport();

        // update the carriers
        if (isViewportChanged()) {
            fetchCarriersForRegion(currentZoom);
        }
    }

    /**
     * Stores the reading and forwards it to the site map when one is attached.
     */
    @Override
    public void onSignalInfoUpdated(MobileNetworkSignalInfo signalInfo) {
        this.signalInfo = signalInfo;
        this.signalInfo = signalInfo;

        if (signalSiteMap != null) {
            signalSiteMap.onSignalChanged(signalInfo);
        }
    }

    public void clearPolygons() {
        // Polygons are changed on the main thread. Every tracked polygon is removed, then every
        // area in areas is drawn again, leaving one fresh polygon per area.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (var p : polygons) {
                    p.remove();
                }
                polygons.clear();
                redrawPolygons(MapViewUtility.this);
            }
        });
    }

    /**
     * Only display mode 2 turns new history into cluster data; the task runs on the main thread.
     */
    @Override
    public void onNewData(ArrayList<HistoryRecord> historyRecords) {
        if (this.displayMode == 2) {
            historyRecords.size();
            mainHandler.post(new ClusterDataTask(MapViewUtility.this, historyRecords));
        }
    }

    /**
     * Area callbacks can come from any thread, so drawing is posted to the main thread where map
     * objects may be changed.
     */
    @Override
    public void onAreaAdded(Area polygon) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addPolygon(polygon);
            }
        });
    }

    /**
     * A monitor refresh simply reloads clusters; loadClusters itself drops the call while a load
     * is running.
     */
    @Override
    public void refresh() {
        loadClusters();
    }

    /**
     * Draws one area with a 7 px border and the resource colors, then tracks the polygon so
     * clearPolygons can remove it. Needs googleMap to be set and must run on the main thread.
     */
    public final void addPolygon(Area polygon) {
        if (context == null) {
            context = MapFragment.activeThemeContext;
        }
        PolygonOptions options = new PolygonOptions();
        options.strokeColor(context.getResources().getColor(R.color.border_color));
        options.strokeWidth(7);
        options.fillColor(context.getResources().getColor(R.color.fill_color));
        options.addAll(polygon.polygon);
        Polygon addedPolygon = googleMap.addPolygon(options);
        polygons.add(addedPolygon);
    }

    /**
     * Decides whether a new carrier fetch is needed. It returns false while the crowd view is off
     * or there is no map, and true when no fetch has happened yet. Otherwise it returns true when
     * the camera center lies outside the last fetched bounds or the zoom, after
     * tileGrid.roundUpToHalf, differs from the fetched zoom.
     */
    public final boolean isViewportChanged() {
        if (!clusteringEnabled || googleMap == null) {
            return false;
        }

        //We have not queried data for this view port
        if (queriedBounds == null && queriedZoom == -1) {
            return true;
        }

        // Missing camera values are filled from the map so the comparison below has something to
        // test.
        if (cameraCenter == null) {
            cameraCenter = googleMap.getCameraPosition().target;
        }
        if (currentZoom == -1) {
            currentZoom = googleMap.getCameraPosition().zoom;
        }

        if (queriedBounds.contains(cameraCenter) && tileGrid.roundUpToHalf(queriedZoom) == tileGrid.roundUpToHalf(currentZoom)) {
            //Do nothing
        } else {
            //Reload data
            return true;
        }
        return false;
    }

    /**
     * Decides whether clusters must be reloaded. Before the first load it fills any missing camera
     * center, bounds or zoom from the map and loads once all three are known. Afterwards it
     * reloads when the center has left lastQueriedBounds, or when the rounded zoom changed and no
     * zoom is pending; && binds tighter than ||, so pendingZoom only holds back the zoom case,
     * never the position case.
     */
    public final void updateViewport() {
        if (lastQueriedBounds == null && lastRequestedZoom == -1) { // No update has happened

            if (cameraCenter == null || currentZoom == -1 || visibleBounds == null) {
                if (googleMap != null) {
                    cameraCenter = googleMap.getCameraPosition().target;
                    visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    currentZoom = googleMap.getCameraPosition().zoom;
                }
            }

            if (cameraCenter != null && currentZoom != -1 && visibleBounds != null) {
                loadClusters();
            }
        } else { // Update has happened before

            //Reload markers when the camera left the queried area, or when the zoom level changed and no zoom is pending
            if (!lastQueriedBounds.contains(cameraCenter)
                    || tileGrid.roundUpToHalf(lastRequestedZoom) != tileGrid.roundUpToHalf(currentZoom) && pendingZoom == -1) {
                loadClusters();
            }
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate.
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    public final Location pickBetterLocation(Location location, Location currentBestLocation) {
        // A new location is always better than no location
        if (currentBestLocation == null) {
            return location;
        }

        if (location == null) {
            return currentBestLocation;
        }

        // Check whether the new location fix is newer or older
        final int TWO_MINUTES = 1000 * 60 * 2;
        // Times are in milliseconds, so TWO_MINUTES is 120000. Example: a new fix 150000 ms later
        // than the current one counts as significantly newer and wins without any accuracy check.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return location;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = location.getProvider() == null ? currentBestLocation.getProvider() == null : location.getProvider().equals(currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // Example: a fix one minute newer with accuracy 50 against 20 is less accurate by 30;
            // it wins only through the third branch, when both fixes share a provider, and
            // otherwise the current fix is kept.
            return location;
        } else if (isNewer && !isLessAccurate) {
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }

    // use the stored key to fetch stats
    public String apiKey;

    /** The crowd-source server's base URL: setting "crowdsource.api.root", by default the given one. */
    public static String crowdSourceRoot() {
        // Read on every call, so a change to the system property affects the next URL built.
        return System.getProperty("crowdsource.api.root", "https://api.signalstats.example/");
    }

    /**
     * A zoom of -1 means the current camera zoom. The queried bounds and zoom are stored before
     * the request is made. As a result, isViewportChanged reports no change for this view while
     * the request runs; a failed request clears the zoom, so the next call asks again.
     */
    public void fetchCarriersForRegion(final float zoom) {

        // Bounds are read from the projection only when none are stored; otherwise the stored
        // visibleBounds are used as they are.
        if (visibleBounds == null) {
            visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        }

        // -1 stands for the map's current camera zoom, as the method's own comment says.
        float dataZoom = zoom;
        if (zoom == -1) {
            dataZoom = googleMap.getCameraPosition().zoom;
        }

        queriedBounds = visibleBounds;
        queriedZoom = dataZoom;

        // topLeft is north latitude with west longitude, bottomRight is south latitude with east
        // longitude. Example: northeast 52.4,4.9 and southwest 52.3,4.8 give "52.4,4.8" and
        // "52.3,4.9".
        String topLeft = visibleBounds.northeast.latitude + "," + visibleBounds.southwest.longitude;
        String bottomRight = visibleBounds.southwest.latitude + "," + visibleBounds.northeast.longitude;

        // Locale.US keeps the format independent of the device language; the zoom is truncated, so
        // 13.7 is sent as 13.
        String fetchUrl = String.format(Locale.US,
                "%sgeostats/carriers/%s/%d/?kpi=strength&topLeft=%s&bottomRight=%s&&apiKey=%s",
                crowdSourceRoot(), getNetworkTypeParam(), (int) dataZoom, topLeft, bottomRight, apiKey);

        var carriersUrl = fetchUrl;
        this.backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    URL url;
                    try {
                        url = new URL(carriersUrl);
                    } catch (MalformedURLException e) {
                        // A malformed URL is turned into an AssertionError, which the IOException
                        // and JSONException handler below does not catch.
                        throw new AssertionError(e);
                    }

                    // The reply must be a JSON object holding a "carriers" array; anything else
                    // takes the failure path.
                    String response = HttpUtility.fetch(url);
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray carriers = responseJson.getJSONArray("carriers");
                    parseCarriers(carriers);

                } catch (IOException | JSONException e) {
                    // On failure the zoom is reset so the next check fetches again, listeners get
                    // CarrierUnavailableEvent, and the carrier arrays keep their previous
                    // contents.
                    e.printStackTrace();
                    queriedZoom = -1;
                    EventBus.getDefault().post(new CarrierUnavailableEvent());
                    return;
                }

                // check whether the selected carrier is still available
                boolean carrierFound = false;
                boolean reloadTiles = false;
                // A specific carrier is looked up by code, because alphabetical sorting can move
                // it to another index in the new list; if it is gone, selection falls back to
                // index 0 and tiles reload. Index 0 always reloads because its joined code list
                // depends on the region. At start the index is -1 and selectedCarrier is "", so
                // the lookup fails and the selection falls back to 0.
                if (selectedCarrierIndex != 0) {
                    // carrierCodes is set here because parseCarriers has just succeeded.
                    for (int carrierIndex = 0; carrierIndex < carrierCodes.length; carrierIndex++) {
                        if (selectedCarrier.equals(carrierCodes[carrierIndex])) {
                            carrierFound = true;
                            selectedCarrierIndex = carrierIndex;
                            selectedCarrier = carrierCodes[carrierIndex];
                            break;
                        }
                    }

                    if (!carrierFound) {
                        reloadTiles = true;
                        selectedCarrierIndex = 0;
                    }
                } else {
                    reloadTiles = true;
                }

                // Reloads on the main thread, or adds the first overlay: listeners learn the
                // selected index, then updateTileOverlay replaces the overlay, adding a new one
                // when isViewportChanged now reports no change.
                if (reloadTiles || tileOverlay == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new CarrierSelectedEvent(selectedCarrierIndex));
                            updateTileOverlay(clusteringEnabled);
                        }
                    });
                }
            }
        });
    }


    /**
     * Tiles are 256 by 256 pixels. getTileUrl is synchronized because the map can ask for tiles
     * from several background threads at once and each call rewrites selectedCarrier.
     */
    public TileProvider tileProvider = new UrlTileProvider(256, 256) {

        @Override
        public synchronized URL getTileUrl(int x, int y, int z) {

            // notify that tile data is being requested
            EventBus.getDefault().post(new CrowdSourceStateEvent(1));

            URL url = null;
            // Only zooms 12 to 16 get a URL; returning null tells the map there is no tile, which
            // is why updateTileOverlay clamps the camera to that range.
            if (z >= 12 && z <= 16) {

                // The index decides: selectedCarrier is rewritten from it for every tile. While the
                // carriers are still coming or being replaced, and the index is not yet looked up
                // in them, the carrier already chosen is kept. Index 0 requests all listed
                // carriers at once.
                String[] codes = carrierCodes;
                int index = selectedCarrierIndex;
                if (codes != null && index >= 0 && index < codes.length && codes[index] != null) {
                    selectedCarrier = codes[index];
                }
                // Example: with network type 5 and tile z 13, x 4200, y 2700, the path is
                // geostats/tile/4g/13/4200/2700 followed by the carriers, kpi, range and key
                // parameters.
                String tilesUrl = String.format(Locale.US,
                        "%sgeostats/tile/%s/%d/%d/%d?carriers=%s&kpi=strength&range=1,3,4&apikey=%s",
                        crowdSourceRoot(), getNetworkTypeParam(), z, x, y, selectedCarrier, apiKey);

                try {
                    url = new URL(tilesUrl);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
            return url;
        }
    };

    /**
     * Keeps at most the first five carriers in server order, sorts them by carrierName and writes
     * them to indexes 1 to n; index 0 gets the localized all-carriers label and the comma-joined
     * codes in sorted order. Example: entries Beta/bt and Alpha/al give names [all, Alpha, Beta]
     * and codes ["al,bt", "al", "bt"]; an empty array gives arrays holding only index 0. A missing
     * abbreviation or name throws JSONException to the caller.
     */
    public void parseCarriers(JSONArray jsonCarriersArr) throws JSONException {

        // parse carriers
        int arrSize = 5;
        if (jsonCarriersArr.length() < 5) {
            arrSize = jsonCarriersArr.length();
        }

        // The new arrays replace the fields before they are filled; the tile provider's null check
        // on codes[index] covers that window.
        carrierNames = new String[arrSize + 1];
        carrierCodes = new String[arrSize + 1];

        StringBuilder allCarrierCodes = new StringBuilder();
        ArrayList<JSONObject> carrierArrList = new ArrayList<>();

        // take at most the first 5 carriers
        for (int i = 0; i < arrSize; i++) {
            carrierArrList.add(jsonCarriersArr.getJSONObject(i));
        }

        // sort by alphabetical order
        Collections.sort(carrierArrList, new Comparator<JSONObject>() {
            // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones;
            // an entry without a name is logged and compares as equal.
            public int compare(JSONObject o1, JSONObject o2) {
                int diff = 0;
                try {
                    diff = o1.getString("carrierName").compareTo(o2.getString("carrierName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return diff;
            }
        });

        // prepare the array
        for (int i = 0; i < arrSize; i++) {
            JSONObject carrierJObj = carrierArrList.get(i);

            //prepare set of all carriers
            String carrierCode = carrierJObj.getString("carrierAbbreviation");
            if (allCarrierCodes.length() > 0) {
                allCarrierCodes.append(",");
            }
            allCarrierCodes.append(carrierCode);

            // prepare name table
            carrierNames[i + 1] = carrierJObj.getString("carrierName");

            // prepare codes table
            carrierCodes[i + 1] = carrierCode;
        }

        //all carriers
        carrierNames[0] = context.getString(R.string.sh_all_carriers);
        // Index 0 carries every listed code, so selecting it asks the tile server for all carriers
        // at once.
        carrierCodes[0] = allCarrierCodes.toString();
    }

    @Override
    public void onItemSelected(Area item) {
    }

    /**
     * Platform location callback: stores the fix and forwards it to the site map, like the fused
     * callback.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (signalSiteMap != null) {
            signalSiteMap.onLocationChanged(location);
        }
    }

    //Google Map Handling methods
    @Override
    public void onMapReady(GoogleMap googleMap) {

        //Configure map and location service
        this.googleMap = googleMap;
        // The built-in location button, rotation, tilt and toolbar are turned off.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // The source may still be null if ON_CREATE has not run; ON_CREATE then installs it.
        if (locationSource != null) {
            googleMap.setLocationSource(locationSource);
        }
        // As in resume, both permissions are needed for the my-location layer.
        if (PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        if (mapClickListener != null) {
            googleMap.setOnMapClickListener(mapClickListener);
        }
        // once we have the map, move to previous location
        registerMapLayoutListener();
        if (this.googleMap != null) {
            // Anything left on the map and on the view overlay is cleared before MapReadyTask runs
            // on the background handler, so the first drawing starts from an empty map.
            this.googleMap.clear();
            this.mapView.getOverlay().clear();
            this.backgroundHandler.post(new MapReadyTask(MapViewUtility.this));
        }
    }

    /**
     * Reads the "cluster_marker_size" preference, default 50, only on first use; later preference
     * changes are not seen while the cached value is set.
     */
    public int getClusterMarkerSize() {
        if (clusterMarkerSize == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            clusterMarkerSize = prefs.getInt("cluster_marker_size", 50);
        }
        return clusterMarkerSize;
    }

    /**
     * Same caching as the marker size, with the load done by loadClusterRange.
     */
    public int getClusterRange() {
        if (clusterRange == -1) {
            loadClusterRange();
        }
        return clusterRange;
    }

    /**
     * Fetches only when no codes are stored yet or the pair changed, so calling twice with the
     * same mnc and mcc fetches once. The runnable reads the fields when it runs, so a second
     * change made before then puts the newest values in both requests. CarrierSelectedEvent is
     * posted after the fetch even when it fails.
     */
    public void setNetworkCodes(int mnc, int mcc) {

        if (mobileNetworkCode == -1 || mobileCountryCode == -1
                || mobileNetworkCode != mnc || mobileCountryCode != mcc) {
            this.mobileNetworkCode = mnc;
            this.mobileCountryCode = mcc;

            this.backgroundHandler.post(new Runnable() {
                @Override
                public void run() {

                    String carriersUrl = String.format(Locale.US,
                            "%sgeostats/carriers/?mnc=%d&mcc=%d&&apikey=%s",
                            crowdSourceRoot(), mobileNetworkCode, mobileCountryCode, apiKey);
                    URL url;
                    try {
                        url = new URL(carriersUrl);
                    } catch (MalformedURLException e) {
                        throw new AssertionError(e);
                    }

                    try {
                        String jsonString = HttpUtility.fetch(url);
                        JSONArray carriers = new JSONArray(jsonString);

                        //Extract the first item from array
                        JSONObject carrier = carriers.getJSONObject(0);
                        // The result is discarded, but a missing "id" throws JSONException, which
                        // skips the abbreviation; an empty array also throws at getJSONObject(0)
                        // and is caught below.
                        carrier.getInt("id");
                        carrierAbbreviation = carrier.getString("abbreviation");
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }

                    EventBus.getDefault().post(new CarrierSelectedEvent(selectedCarrierIndex));
                }
            });
        }
    }


    //Finds the best most reliable location
    //This may not be the latest location
    public final Location getBestLastLocation(Context ctx) {

        // Asks the GPS, network and fused providers for their last fix; a denied permission or a
        // missing provider leaves that slot null, which pickBetterLocation handles. GPS is
        // compared with network first, then the winner with fused. Example: a GPS fix three
        // minutes newer than the network fix wins the first round on age alone.
        Location bestLocation = null;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);


        // Use GPS, network and fused providers for location determination
        Location net_loc = null, gps_loc = null, fus_loc = null;
        try {
            gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            //Permission is denied
        }
        try {
            net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            //Permission is denied
        }
        try {
            fus_loc = lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            //Permission is denied or the provider is not available
        }
        bestLocation = pickBetterLocation(gps_loc, net_loc);
        bestLocation = pickBetterLocation(bestLocation, fus_loc);
        return bestLocation;
    }


    /**
     * Falls back to 50 both when the preference is unset and when context has already been
     * cleared.
     */
    public final void loadClusterRange() {
        clusterRange = context != null
                ? PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("cluster_range", 50)
                : 50;
    }

    /**
     * Needs a non-null context; unlike loadClusterRange it has no fallback.
     */
    public final void loadClusterType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        clusterType = prefs.getInt("cluster_type", 0);
    }

    /**
     * Maps selectedNetworkType to the server's path segment: 0, 3, 4, 5 and 6 give a single type,
     * and Integer.MAX_VALUE or any other value gives the comma-joined list of all five.
     */
    public final String getNetworkTypeParam() {

        String networkType = "no_signal";
        switch (MapViewUtility.selectedNetworkType) {
            case 0:
                networkType = "no_signal";
                break;
            case 3:
                networkType = "2g";
                break;
            case 4:
                networkType = "3g";
                break;
            case 5:
                networkType = "4g";
                break;
            case 6:
                networkType = "5g";
                break;
            default:
                networkType = "2g,3g,4g,5g,no_signal";
                break;
        }

        return networkType;
    }

    /**
     * Returns early when neither location permission is granted (either one is enough) or there is
     * no map. With a last known fix it animates to zoom 17 on the main thread; without one it
     * shows the no-GPS toast instead.
     */
    public void moveToCurrentLocation() {

        if (PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (googleMap == null) {
            return;
        }

        Location location = getBestLastLocation(context);
        if (location != null) {
            final LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, 17);
                    googleMap.animateCamera(cameraUpdate);
                }
            });

        } else {

            Toast.makeText(context, context.getResources().getString(R.string.sh_no_gps), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Starts one load at a time: the renderer's loading flag is set before the background work is
     * posted, and calls made while it is set are dropped rather than queued. onDataLoadFinished
     * clears the flag and calls updateViewport, which catches up with any movement that was
     * skipped.
     */
    public void loadClusters() {

        // if the camera position is not initialized, return
        if (cameraCenter == null) {
            return;
        }

        //Loading has been completed or no data for the earlier view port
        if (clusterRenderer.loading != true) {

            clusterRenderer.loading = true;

            //Show the loading indicator
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                // The indicator is changed directly when already on the main thread and posted
                // there otherwise.
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {

                    //Calculate the bounds for the query
                    // 4 times as the size of the current view
                    LatLngBounds bounds = visibleBounds;
                    // The query area is the visible region grown by half its height above and
                    // below, in tileGrid's y space, and by half its width on each side, giving
                    // twice the width and height.
                    double y0 = tileGrid.latitudeToY(bounds.northeast.latitude);
                    double y1 = tileGrid.latitudeToY(bounds.southwest.latitude);
                    double x0 = bounds.northeast.longitude;
                    double x1 = bounds.southwest.longitude;
                    // The width handles the antimeridian: with west 170 and east -170, x1 > x0 and
                    // dx = 180 - 170 + (-170 + 180) = 20 degrees instead of a negative span.
                    double dx = x1 > x0 ? (180.0 - x1 + (x0 + 180.0)) : (x0 - x1);

                    // Example in y units: y0 100 and y1 200 become 50 and 250 before conversion
                    // back to latitude; the results are clamped to 88 and -88 degrees.
                    double newY0 = y0 - ((y1 - y0) / 2);
                    newY0 = tileGrid.yToLatitude(newY0);
                    newY0 = newY0 > 88.00 ? 88.00 : newY0;

                    double newY1 = y1 + ((y1 - y0) / 2);
                    newY1 = tileGrid.yToLatitude(newY1);
                    newY1 = newY1 < -88.00 ? -88.00 : newY1;

                    // Widened longitudes can pass ±180; LatLng wraps them back into the valid
                    // range.
                    LatLng southwestBounds = new LatLng(newY1, bounds.southwest.longitude - (dx / 2));
                    LatLng northeastBounds = new LatLng(newY0, bounds.northeast.longitude + (dx / 2));
                    LatLngBounds newBounds = new LatLngBounds(southwestBounds, northeastBounds);

                    LatLng querySouthwest = newBounds.southwest;
                    LatLng queryNortheast = newBounds.northeast;


                    // The visible bounds, not the widened query area, are recorded, so
                    // updateViewport reloads as soon as the center leaves the area that was
                    // visible at this load.
                    lastQueriedBounds = visibleBounds;
                    // A pending zoom is used as is and leaves lastRequestedZoom unchanged, so the
                    // next updateViewport still sees the zoom as changed once nothing is pending.
                    float zoom = pendingZoom;
                    if (zoom == -1) {
                        zoom = currentZoom;
                        lastRequestedZoom = zoom;
                    }

                    //Query from db and filter by network type
                    ArrayList<HistoryRecordWrapper> records = filterByNetworkType(MapViewUtility.this, database.queryAreaPoints
                            (querySouthwest.latitude, querySouthwest.longitude, queryNortheast.latitude,
                                    queryNortheast.longitude, (int) tileGrid.roundUpToHalf(zoom)));

                    //Add the signals held in memory
                    ArrayList<HistoryRecord> freshSignals = (ArrayList<HistoryRecord>) signalMonitor.historyList.clone();
                    // The clone is a shallow copy: iteration is unaffected by the monitor adding
                    // entries, but the entries are the monitor's own objects, so the value edits
                    // below apply to them too.
                    records.addAll(filterByNetworkType(MapViewUtility.this, freshSignals));

                    // The static type is read once so the whole pass uses one value even if it
                    // changes meanwhile.
                    int networkType = selectedNetworkType;
                    if (networkType == Integer.MAX_VALUE) {

                        Iterator<HistoryRecordWrapper> iterator = records.iterator();
                        while (iterator.hasNext()) {
                            HistoryRecordWrapper wrapper = iterator.next();

                            // drop records without data for any of the shown network types
                            if (wrapper.record.matchesTypeCode(0, 3, 4, 5, 6) <= 0) {
                                iterator.remove();
                                continue;
                            }

                            // clear the values of network types 1 and 2
                            if (wrapper.record.matchesTypeCode(1, 2) > 0) {
                                // Records matching type 1 or 2 must be HistoryEntry instances
                                // here; zeroing averages and counts at indexes 1 and 2 leaves only
                                // types 0, 3, 4, 5 and 6 in the clustered data.
                                HistoryEntry newEntry = (HistoryEntry) wrapper.record;
                                newEntry.signalAverages.set(1, 0.0f);
                                newEntry.signalAverages.set(2, 0.0f);
                                newEntry.signalCounts.set(1, 0);
                                newEntry.signalCounts.set(2, 0);
                            }
                        }
                    } else {

                        // For a single type, CellSignal records are kept only when their radio
                        // type equals it; HistoryEntry records are kept when they have a count for
                        // it, and every other type's average and count are zeroed and the summary
                        // cleared. Example: for type 5, an entry with count 3 at index 5 keeps
                        // only that index's values.
                        ArrayList<HistoryRecordWrapper> filteredRecords = new ArrayList<>();
                        // keep only data of the selected network type
                        for (HistoryRecordWrapper wrapper : records) {
                            HistoryRecord record = wrapper.record;
                            if (record instanceof CellSignal) {
                                CellSignal cellSignal = (CellSignal) record;
                                if (cellSignal.getRadioType() == networkType && cellSignal.matchesType(0, 3, 4, 5, 6)) {
                                    filteredRecords.add(wrapper);
                                }
                                continue;
                            }

                            // Every record that is not a CellSignal must be a HistoryEntry, and
                            // its lists are indexed by type code, so they need at least
                            // networkType + 1 elements.
                            HistoryEntry entry = (HistoryEntry) record;
                            if (entry.signalCounts.get(networkType) > 0) {
                                for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
                                    if (i != networkType) {
                                        entry.signalAverages.set(i, 0f);
                                    }
                                }

                                for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
                                    if (i != networkType) {
                                        entry.signalCounts.set(i, 0);
                                    }
                                }
                                entry.summary = null;
                                filteredRecords.add(wrapper);
                            }
                        }
                        records = filteredRecords;
                    }
                    // Written on the background thread and read only by the runnable posted below.
                    clusterItems = records;

                    // The zoom actually used is captured so the renderer clusters at the same zoom
                    // the query used.
                    final float clusterZoom = zoom;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reset, items and zoom are applied together on the main thread, in
                            // this order, so the renderer never mixes old and new items.
                            clusterRenderer.reset();
                            clusterRenderer.setItems(clusterItems);
                            clusterRenderer.setZoom(clusterZoom);
                        }
                    });
                }
            });
        }
    }

    /**
     * Requires at least one location permission. With a saved "camera" value a SavedCameraListener
     * restores it on the next layout of the map view; otherwise an InitialCameraListener is added
     * with 12.0F and 2000L. Called from onMapReady and from resume when no camera is saved.
     */
    public final void registerMapLayoutListener() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String camera = prefs.getString("camera", null);

        boolean hasLocationPermissions = PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermissions) {
            return;
        }

        if(camera != null){
            // Restore previous camera position data
            this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(new SavedCameraListener(this));
        } else {
            // Navigate to the default camera position if none was stored
            this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(new InitialCameraListener(this, 12.0F, 2000L));
        }
    }

    /**
     * Does nothing without a site map. Turning tracking on marks it started, refreshes it and,
     * when asked, animates to the best last fix at zoom 14. Turning it off acts only if tracking
     * was started: the range circle and all markers are removed and both marker lists are cleared.
     */
    public void setLocationTracking(boolean tracking, boolean cameraMove) {
        if (signalSiteMap == null) {
            return;
        }

        if (tracking) {
            signalSiteMap.started = true;
            this.signalSiteMap.refresh();

            // move the camera if needed
            if(cameraMove) {
                Location location = getBestLastLocation(context);
                if (location != null) {
                    final LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, 14);
                            googleMap.animateCamera(cameraUpdate);
                        }
                    });
                }
            }
        } else if (signalSiteMap.started){
            signalSiteMap.started = false;
            if (signalSiteMap.rangeCircle != null) {
                signalSiteMap.rangeCircle.remove();
                signalSiteMap.rangeCircle = null;
            }
            if (signalSiteMap.markers.size() > 0) {
                for (Marker marker : signalSiteMap.markers) {
                    marker.remove();
                }
                signalSiteMap.markers.clear();
                signalSiteMap.siteMarkers.clear();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
