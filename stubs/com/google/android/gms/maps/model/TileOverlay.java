// Stand-in for Google Play services' maps model (not served here): a tile layer on the map, with
// the tiles the map has loaded into it ("x/y/zoom" to tile).
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay extends MapObject {
    public final TileOverlayOptions options;
    public final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }
}
