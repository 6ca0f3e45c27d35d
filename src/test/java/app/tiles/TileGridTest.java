/*
 * Tests TileGrid, built with 0. Zoom is rounded up to the next half step, and that fixes the tile
 * width in degrees of longitude; latitude rows follow Mercator y. getTileBounds snaps a point to
 * its tile. getNearestTileBounds returns the tile itself when the point lies inside the tile's
 * diamond, and a box around the nearest corner otherwise.
 */
package app.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

public class TileGridTest {
    private final TileGrid grid = new TileGrid(0);

    @Test
    public void tileBoundsContainThePointAndSnapToTheGrid() {
        // At zoom 3.2 tiles are 3.75 degrees wide, so -5 falls in the cell from -2 × 3.75 = -7.5
        // to -1 × 3.75 = -3.75.
        LatLngBounds west = grid.getTileBounds(new LatLng(10, -5), 3.2f);
        assertEquals(-7.5, west.southwest.longitude, 1e-9);
        assertEquals(-3.75, west.northeast.longitude, 1e-9);
        assertTrue(west.contains(new LatLng(10, -5)));
        // Points south of the equator snap into a containing tile as well.
        LatLngBounds south = grid.getTileBounds(new LatLng(-10, 5), 3.2f);
        assertTrue(south.contains(new LatLng(-10, 5)));
        // Beyond 86 degrees the point falls in the row touching 86.
        assertTrue(grid.getTileBounds(new LatLng(89, 5), 4).contains(new LatLng(86, 5)));
    }

    @Test
    public void nearestTileIsTheTileInsideTheDiamondAndACornerBoxOutside() {
        LatLngBounds tile = grid.getTileBounds(new LatLng(10, 5), 4);
        LatLng centre = tile.getCenter();
        // A tile's centre lies inside its diamond, so the nearest tile is the tile itself.
        assertEquals(tile.toString(), grid.getNearestTileBounds(centre, 4).toString());
        // A point just inside the north-east corner lies outside the diamond, so it gets a box
        // spanning that corner, which contains both the point and the corner.
        LatLng nearCorner = new LatLng(tile.northeast.latitude - 0.01, tile.northeast.longitude - 0.01);
        LatLngBounds corner = grid.getNearestTileBounds(nearCorner, 4);
        assertTrue(corner.contains(nearCorner));
        assertTrue(corner.contains(tile.northeast));
        // At zoom 0 the tile from 0 to 51.76 N splits at its Mercator mid-latitude 29.02, not at
        // the mean 25.88: a point at 27 by the west edge, outside the diamond, gets the south box.
        LatLng westEdge = new LatLng(27, 0.5);
        assertTrue(grid.getNearestTileBounds(westEdge, 0).contains(westEdge));
    }

    @Test
    public void zoomRoundsUpToHalvesAndMercatorRoundTrips() {
        // Zoom rounds up to the next multiple of 0.5: 3.2 becomes 3.5 and 3.7 becomes 4.
        assertEquals(3.5f, grid.roundUpToHalf(3.2f), 0f);
        assertEquals(4f, grid.roundUpToHalf(3.7f), 0f);
        assertEquals(3.75, grid.getTileWidth(3.2f), 1e-9);
        // The equator maps to y 0.5, the middle of the normalised Mercator range.
        assertEquals(0.5, grid.latitudeToY(0), 1e-12);
        // yToLatitude inverts latitudeToY, so 42 degrees survives the round trip.
        assertEquals(42.0, grid.yToLatitude(grid.latitudeToY(42.0)), 1e-9);
    }
}
