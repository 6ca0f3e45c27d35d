// Stand-in for Google Play services' maps (not served here): keeps what the code adds (markers,
// polygons, circles, tile overlays, camera), calls its listeners, and loads the visible tiles of
// its tile overlays from their providers. Its MapView draws them as plain shapes.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public Location myLocation;

    final MapView view;
    final float density;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MapTileLoader");
        thread.setDaemon(true);
        return thread;
    });
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(this);
        camera = new CameraPosition(moved.target, Math.max(2f, Math.min(21f, moved.zoom)));
        view.invalidate();
        loadTiles();
        // As on a device, the idle callback comes after the move, from the main looper.
        mainHandler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the new camera with no animation here, while the real map animates the
        // move over time.
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap: on a marker (within 24 dp of it) the marker listener hears it, else the map's. */
    void click(LatLng latLng) {
        Projection projection = getProjection();
        android.graphics.Point tap = projection.toScreenLocation(latLng);
        // Here a marker counts as hit within 24 dp of its point, and when the marker listener is
        // unset or returns false the tap falls through to other markers and then to the map click
        // listener; on the real map a tapped marker keeps the tap from the map listener, and
        // returning false runs the default centring and info window.
        for (int i = markers.size() - 1; i >= 0 && markerClickListener != null; i--) {
            android.graphics.Point p = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(p.x - tap.x, p.y - tap.y) <= 24 * density && markerClickListener.onMarkerClick(markers.get(i))) {
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.deactivate();
        }
        locationSource = source;
        activateLocation();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * No permission check here, where the real map throws SecurityException without location
     * permission; and with no source set nothing is drawn, where the real map falls back to its
     * own location provider.
     */
    public void setMyLocationEnabled(boolean enabled) {
        boolean was = myLocationEnabled;
        myLocationEnabled = enabled;
        if (!was && enabled) {
            activateLocation();
        } else if (was && !enabled && locationSource != null) {
            locationSource.deactivate();
        }
    }

    private void activateLocation() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(location -> {
                myLocation = location;
                view.invalidate();
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marker.attach(markers);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygon.attach(polygons);
        view.invalidate();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circle.attach(circles);
        view.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        overlay.attach(tileOverlays);
        loadTiles();
        return overlay;
    }

    public void clear() {
        for (List<?> objects : List.of(markers, polygons, circles, tileOverlays)) {
            for (Object object : new ArrayList<>(objects)) {
                ((com.google.android.gms.maps.model.MapObject) object).remove();
            }
        }
        view.invalidate();
    }

    /** Asks each overlay's provider, off the main thread, for the tiles the camera shows. */
    private void loadTiles() {
        int zoom = (int) camera.zoom;
        double worldTiles = Math.pow(2, zoom);
        double tilePx = 256 * density * Math.pow(2, camera.zoom - zoom);
        double centerX = Projection.x(camera.target.longitude) * worldTiles;
        double centerY = Projection.y(camera.target.latitude) * worldTiles;
        double halfW = view.getWidth() / 2.0 / tilePx;
        double halfH = view.getHeight() / 2.0 / tilePx;
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            for (int x = (int) Math.floor(centerX - halfW); x <= (int) Math.floor(centerX + halfW); x++) {
                for (int y = (int) Math.max(0, Math.floor(centerY - halfH)); y <= Math.min(worldTiles - 1, Math.floor(centerY + halfH)); y++) {
                    final int tileX = (int) (((x % worldTiles) + worldTiles) % worldTiles);
                    final int tileY = y;
                    String key = tileX + "/" + tileY + "/" + zoom;
                    if (overlay.tiles.containsKey(key)) {
                        continue;
                    }
                    tileLoader.execute(() -> {
                        Tile tile = overlay.options.getTileProvider().getTile(tileX, tileY, zoom);
                        if (tile != null && !overlay.isRemoved()) {
                            overlay.tiles.put(key, tile);
                            view.postInvalidate();
                        }
                    });
                }
            }
        }
    }
}
