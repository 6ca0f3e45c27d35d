/*
 * Map screen that, once the map is ready, adds a tile overlay. For each requested tile its
 * provider draws the tile's x and y, its zoom and two derived pixel figures over a shared bordered
 * template bitmap. The template is drawn once in the provider's constructor. Each getTile call
 * copies it, draws text on the copy and returns it as PNG bytes.
 */
package com.pelmelix.signaltracker.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.pelmelix.signaltracker.R;

import ui.BaseActivity;

import java.io.ByteArrayOutputStream;

public class TileCoordinateDemoActivity extends BaseActivity implements OnMapReadyCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tile_coordinate_demo);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady on this activity once the map is usable; the overlay is
        // added only then.
        mapFragment.getMapAsync(this);
    }

    /**
     * Adds the coordinate tile overlay once the map is available.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        TileProvider tileProvider = new GridTileProvider(getApplicationContext());
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);

        googleMap.addTileOverlay(tileOverlayOptions);

    }


    /**
     * A {@link TileProvider} that draws each tile with a border and labels showing its
     * coordinates and zoom level.
     */
    public static class GridTileProvider implements TileProvider {
        public final float scale;
        public final Bitmap tileBitmap;

        public GridTileProvider(Context context) {

            // Tiles are 256 units at 60 percent of display density. For example, density 2.0 gives
            // scale 1.2 and a 307 by 307 pixel bitmap, since 256 * 1.2 = 307.2 truncates.
            scale = context.getResources().getDisplayMetrics().density * .6f;

            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);

            tileBitmap = Bitmap.createBitmap((int) (256 * scale), (int) (256 *
                    scale), Bitmap.Config.ARGB_8888);

            Canvas tileCanvas = new Canvas(tileBitmap);

            tileCanvas.drawRect(
                    0,
                    0,
                    256 * scale,
                    256 * scale,
                    borderPaint);
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            double nTiles = Math.ceil(Math.pow(2, zoom) * 256.0 / 100.0);

            double numTilesX = Math.pow(zoom, 2);
            double numTilesY = Math.pow(zoom, 2);

            int scaleDenom = (21 - zoom);

            Bitmap copy;
            // The maps library can call getTile from several threads, so the shared template is
            // copied under its lock, and each call draws on its own mutable copy.
            synchronized (tileBitmap) {
                copy = tileBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(copy);

            // At zoom 21 the multiplier would be 0; clamping it to 1 keeps the pixel labels from
            // collapsing to zero.
            if (scaleDenom == 0) {
                scaleDenom = 1;
            }

            String label = "(" + x + ", " + y + ")";
            // With scale 1.2, zoom 10 and x 3, scaleDenom is 11 and the x figure is (int)(3 * 11 *
            // 256 * 1.2) = 10137.
            String pixelLabel = "(" + (int)((x * scaleDenom * 256) * scale) + "," + (int)((y * scaleDenom * 256) * scale) + ")";

            String subLabel = "" + (scaleDenom * 256 * scale);

            String zoomLabel = "zoom = " + zoom;

            // Draw the tile labels onto the bitmap
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setTextAlign(Paint.Align.CENTER);
            white.setTextSize(18 * scale);


            // Text baselines, from top to bottom, sit at 1/4, 1/3, 1/2 and 2/3 of the tile height:
            // pixel label, sub label, coordinates, then zoom.
            canvas.drawText(label, 256 * scale / 2, 256 * scale / 2, white);
            canvas.drawText(zoomLabel, 256 * scale / 2, 256 * scale * 2 / 3, white);

            canvas.drawText(pixelLabel, 256 * scale / 2, 256 * scale * 1 / 4, white);

            canvas.drawText(subLabel, 256 * scale / 2, 256 * scale * 1 / 3, white);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            copy.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] bitmapData = stream.toByteArray();

            // The size passed equals the bitmap's pixel size; the overlay scales it to fill the
            // on-screen tile.
            return new Tile((int) (256 * scale), (int) (256 * scale), bitmapData);
        }
    }
}
