/*
 * Wires the map's cluster, polygon and signal-site layers together once GoogleMap is available.
 * All the work is posted to mainHandler, so run may be called from any thread and the setup still
 * happens on the map's thread. The renderer, the manager and the flags are stored on the shared
 * MapViewUtility. ClusterDataTask, ClusterRenderRunnable and the camera-idle listener read them
 * from there afterwards.
 */
package com.pelmelix.jallenex.maps.utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.greenrobot.eventbus.EventBus;

import app.cluster.SignalClusterManager;
import app.cluster.SignalClusterRenderer;
import app.signalmap.SignalSiteMap;
import events.CrowdSourceZoomEvent;
import events.MapReadyEvent;
import listener.PanelListener;

/**
 * Posted once the map is ready. On the main thread it creates the cluster manager and renderer,
 * links them to the bottom sheet, draws the saved areas, creates the best-signal sites layer,
 * and follows the camera: each time it
 * stops, the viewport is recorded, the zoom hint posted, and clusters and carriers are reloaded
 * when the view needs it (a zoom held by the open panel is kept, see updateViewport).
 */
public class MapReadyTask implements Runnable {
    public final MapViewUtility mapUtility;

    public MapReadyTask(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void run() {
        mapUtility.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final GoogleMap googleMap = mapUtility.googleMap;
                // The map or context may have been released between the post and its execution. In
                // that case nothing is set up and carriersLoaded keeps its old value.
                if (googleMap == null || mapUtility.context == null) {
                    return;
                }
                SignalClusterManager manager = new SignalClusterManager(googleMap);
                // The manager shares the utility's info and expand views with the renderer, and
                // sheetView points at the same view as infoView.
                manager.setMarkerSize(mapUtility.getClusterMarkerSize());
                manager.infoView = mapUtility.infoView;
                manager.expandView = mapUtility.expandView;
                manager.sheetView = mapUtility.infoView;
                SignalClusterRenderer renderer = new SignalClusterRenderer(mapUtility, manager);
                renderer.infoView = mapUtility.infoView;
                renderer.expandView = mapUtility.expandView;
                // Only a click listener that is also a PanelListener is kept in sync with the
                // renderer. Any other listener is left out.
                if (mapUtility.mapClickListener instanceof PanelListener) {
                    renderer.syncListener.add((PanelListener) mapUtility.mapClickListener);
                }
                mapUtility.clusterer.range = mapUtility.getClusterRange();
                // The manager and renderer are published to the utility before the camera listener
                // below is installed, because its callbacks reach code that reads them.
                mapUtility.clusterManager = manager;
                mapUtility.clusterRenderer = renderer;
                // From here on the map's layers can be switched (MapFragment checks this flag).
                mapUtility.carriersLoaded = true;

                MapViewUtility.redrawPolygons(mapUtility);

                // The best-signal sites layer, fed with what the utility already knows.
                if (mapUtility.signalSiteMap == null) {
                    // The sites layer is built only once, and a second ready task keeps the
                    // existing one. It is seeded with the last signal and location so it has data
                    // before the next update.
                    SignalSiteMap siteMap = new SignalSiteMap(googleMap, mapUtility.context, mapUtility.displayMode);
                    mapUtility.signalSiteMap = siteMap;
                    if (mapUtility.signalInfo != null) {
                        siteMap.onSignalChanged(mapUtility.signalInfo);
                    }
                    if (mapUtility.lastLocation != null) {
                        siteMap.onLocationChanged(mapUtility.lastLocation);
                    }
                }

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Centre and visible bounds are stored before updateViewport runs.
                        // currentZoom is set before fetchCarriersForRegion receives it, so each
                        // idle works with the camera it just settled on.
                        CameraPosition camera = googleMap.getCameraPosition();
                        mapUtility.cameraCenter = camera.target;
                        mapUtility.visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                        EventBus.getDefault().post(new CrowdSourceZoomEvent(camera.zoom));
                        mapUtility.currentZoom = camera.zoom;
                        mapUtility.updateViewport();
                        // Carriers are fetched only when isViewportChanged reports a change.
                        // Otherwise the loaded carriers stay.
                        if (mapUtility.isViewportChanged()) {
                            mapUtility.fetchCarriersForRegion(mapUtility.currentZoom);
                        }
                    }
                });
                // The viewport is computed once for the starting camera, since no idle event has
                // fired yet. MapReadyEvent is posted last, so subscribers find the renderer and
                // flags already set.
                mapUtility.updateViewport();
                EventBus.getDefault().post(new MapReadyEvent());
            }
        });
    }
}
