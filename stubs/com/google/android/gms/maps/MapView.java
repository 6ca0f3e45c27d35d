// Stand-in for Google Play services' map view (not served here): hands out its GoogleMap, turns a
// tap into a map click and a drag into a camera move, and draws what the map keeps as plain shapes
// on a light background (no base map).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.Map;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * The options are ignored here; the real view applies them to its new map.
     */
    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    /** Like the map surface inside a real MapView: as large as the parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    /**
     * This and the other lifecycle calls do nothing here, while the real view needs them forwarded
     * to create, show and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag pans and a tap clicks; the pinch and double-tap zoom of the real
        // view are not handled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * map.density;
                if (dragging) {
                    Point center = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)), Math.round(getHeight() / 2f - (event.getY() - lastY)));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(center), map.getCameraPosition().zoom));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.click(map.getProjection().fromScreenLocation(new Point(Math.round(event.getX()), Math.round(event.getY()))));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xE4));
        Projection projection = map.getProjection();
        CameraPosition camera = map.getCameraPosition();
        for (TileOverlay overlay : map.tileOverlays) {
            for (Map.Entry<String, Tile> entry : overlay.tiles.entrySet()) {
                String[] xyz = entry.getKey().split("/");
                int zoom = Integer.parseInt(xyz[2]);
                if (zoom != (int) camera.zoom || entry.getValue().data == null) {
                    continue;
                }
                double n = Math.pow(2, zoom);
                Point topLeft = projection.toScreenLocation(new LatLng(Projection.latitude(Integer.parseInt(xyz[1]) / n), Projection.longitude(Integer.parseInt(xyz[0]) / n)));
                Point bottomRight = projection.toScreenLocation(new LatLng(Projection.latitude((Integer.parseInt(xyz[1]) + 1) / n), Projection.longitude((Integer.parseInt(xyz[0]) + 1) / n)));
                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.getValue().data, 0, entry.getValue().data.length);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), null);
                }
            }
        }
        for (Polygon polygon : map.polygons) {
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.options.fillColor);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.options.strokeWidth);
            paint.setColor(polygon.options.strokeColor);
            canvas.drawPath(path, paint);
        }
        // Metres per pixel at the camera's latitude.
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(camera.target.latitude)) / Math.pow(2, camera.zoom) / map.density;
        for (Circle circle : map.circles) {
            Point p = projection.toScreenLocation(circle.getCenter());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.options.fillColor);
            // Only the fill is drawn here, while the real map also draws the circle's outline in
            // its stroke colour and width.
            canvas.drawCircle(p.x, p.y, (float) (circle.getRadius() / metresPerPixel), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            BitmapDescriptor icon = marker.options.getIcon();
            Bitmap bitmap = icon == null ? null
                    : icon.bitmap != null ? icon.bitmap : BitmapFactory.decodeResource(getResources(), icon.resourceId);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() * marker.options.anchorU, p.y - bitmap.getHeight() * marker.options.anchorV, null);
            } else {
                paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                canvas.drawCircle(p.x, p.y, 8 * map.density, paint);
            }
        }
        if (map.myLocation != null && map.isMyLocationEnabled()) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
            canvas.drawCircle(p.x, p.y, 7 * map.density, paint);
        }
    }
}
