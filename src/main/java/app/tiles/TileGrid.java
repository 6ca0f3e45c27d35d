/*
 * Splits the map into a grid of tiles whose width in longitude halves at each whole zoom step,
 * starting from 60° at zoom 0, and whose rows have equal height in normalized Mercator y, counted
 * outwards from the equator. getTileBounds finds the tile holding a point, using the latitude/y
 * conversions and the width and height helpers. getNearestTileBounds calls it and keeps that tile
 * when the point lies inside the diamond joining the midpoints of the tile's sides. Otherwise it
 * returns a tile-sized box centred on the nearest corner. The class keeps no state.
 */
package app.tiles;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileGrid {

    /**
     * The argument is not stored or used.
     */
    public TileGrid(int i) {
    }

    // Inverse of latitudeToY: normalized Mercator y back to latitude in degrees.
    public double yToLatitude(double y) {
        // Worked value: y = 0.5 gives exp(0) = 1, atan gives π/4, doubled π/2, so 90 − 90 = 0°.
        double normalizedY = (0.5 - y);
        double latRadians = 2.0 * (Math.PI * normalizedY);
        latRadians = Math.exp(-latRadians);
        latRadians = Math.atan(latRadians);
        latRadians = 2.0 * latRadians;
        return 90.0 - Math.toDegrees(latRadians);
    }

    // Latitude in degrees to normalized Mercator y (0.5 at the equator, growing southwards).
    public double latitudeToY(double latitude) {
        // Worked value: 15° gives sin ≈ 0.2588, ratio ≈ 1.698, log ≈ 0.530, so y ≈ 0.5 − 0.0422 ≈
        // 0.458.
        double latRadians = Math.toRadians(latitude);
        double sinLat = Math.sin(latRadians);

        double mercatorInput = (1.0 + sinLat) / (1.0 - sinLat);
        double logValue = Math.log(mercatorInput);
        double y = 0.5 * logValue / (-2.0 * Math.PI) + 0.5;

        return y;
    }

    public LatLngBounds getNearestTileBounds(LatLng latLng, float zoom) {
        int section = 0;

        LatLngBounds tileBounds = getTileBounds(latLng, zoom);
        LatLng bBoxNE = tileBounds.northeast;
        LatLng bBoxSW = tileBounds.southwest;
        double bBoxCLat = (bBoxSW.latitude + bBoxNE.latitude) / 2.0d;
        // When the tile crosses the antimeridian its west longitude exceeds its east one; adding
        // 360 to the east keeps the midpoint between them.
        double crossLon = bBoxSW.longitude <= bBoxNE.longitude ? bBoxNE.longitude : bBoxNE.longitude + 360.0d;
        LatLng binBoxSouth = new LatLng(bBoxCLat, (bBoxSW.longitude + crossLon) / 2.0d);

        double tileHeight = getTileHeight(zoom);
        // The row's south edge moved half a row north in Mercator y, i.e. the mid-latitude of the
        // row in Mercator terms.
        double binBoxNorth = yToLatitude(latitudeToY(bBoxSW.latitude) - (tileHeight / 2.0d));

        // The four edges run west-mid→top-mid→east-mid and back via bottom-mid, with longitude as
        // x and latitude as y. The signs demand the point be on the inner side of each, so points
        // on the boundary also count as inside.
        boolean insideTile = (edgeSide(new LatLng(binBoxNorth, bBoxSW.longitude), new LatLng(bBoxNE.latitude, binBoxSouth.longitude), latLng) <= 0.0d) && (edgeSide(new LatLng(bBoxNE.latitude, binBoxSouth.longitude), new LatLng(binBoxNorth, bBoxNE.longitude), latLng) <= 0.0d) && (edgeSide(new LatLng(bBoxSW.latitude, binBoxSouth.longitude), new LatLng(binBoxNorth, bBoxNE.longitude), latLng) >= 0.0d) && (edgeSide(new LatLng(binBoxNorth, bBoxSW.longitude), new LatLng(bBoxSW.latitude, binBoxSouth.longitude), latLng) >= 0.0d);
        if (insideTile) {
            return tileBounds;
        }

        LatLng northeastCorner;
        LatLng southwestCorner;
        double tileWidth = getTileWidth(zoom);
        tileHeight = getTileHeight(zoom);

        // Quadrant of the tile the point falls in, split at the Mercator mid-latitude where the
        // boxes below have their edges.
        if (latLng.latitude >= binBoxNorth) {
            if (latLng.longitude >= tileBounds.getCenter().longitude) {
                section = 0x0;
            } else {
                section = 0x1;
            }
        } else {
            if (latLng.longitude >= tileBounds.getCenter().longitude) {
                section = 0x2;
            } else {
                section = 0x3;
            }
        }

        // Each branch centres a box one tile wide and one row high on the quadrant's corner.
        if (section == 3) {
            northeastCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.southwest.latitude) - (tileHeight / 2.0d)), tileBounds.southwest.longitude + (tileWidth / 2.0d));
            southwestCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.southwest.latitude) + (tileHeight / 2.0d)), tileBounds.southwest.longitude - (tileWidth / 2.0d));

        } else if (section == 2) {
            northeastCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.southwest.latitude) - (tileHeight / 2.0d)), tileBounds.northeast.longitude + (tileWidth / 2.0d));
            southwestCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.southwest.latitude) + (tileHeight / 2.0d)), tileBounds.northeast.longitude - (tileWidth / 2.0d));

        } else if (section == 1) {
            northeastCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.northeast.latitude) - (tileHeight / 2.0d)), tileBounds.southwest.longitude + (tileWidth / 2.0d));
            southwestCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.northeast.latitude) + (tileHeight / 2.0d)), tileBounds.southwest.longitude - (tileWidth / 2.0d));
        } else {
            northeastCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.northeast.latitude) - (tileHeight / 2.0d)), tileBounds.northeast.longitude + (tileWidth / 2.0d));
            southwestCorner = new LatLng(yToLatitude(latitudeToY(tileBounds.northeast.latitude) + (tileHeight / 2.0d)), tileBounds.northeast.longitude - (tileWidth / 2.0d));
        }
        // Example at zoom 2: tile −30..−15° and a point at −29° just above the mid-latitude give
        // section 1, a box spanning −37.5..−22.5° around the north-west corner.
        LatLngBounds nearest = new LatLngBounds(southwestCorner, northeastCorner);

        return nearest;
    }

    public LatLngBounds getTileBounds(LatLng position, float zoom) {
        double hTileSide;
        double north;
        double south;
        double east;
        double west;

        // Latitudes beyond ±86° are clamped, so polar points land in the outermost row.
        double minLatitude = 86.0d;
        if (position.latitude > minLatitude) {
            position = new LatLng(minLatitude, position.longitude);
        } else if (position.latitude < -minLatitude) {
            position = new LatLng(-minLatitude, position.longitude);
        }

        hTileSide = getTileWidth(zoom);
        double equatorY = latitudeToY(0.0d);
        double tileHeight = getTileHeight(zoom);
        // Truncation goes towards zero in both hemispheres. At zoom 2, 20° gives about 0.0567 /
        // 0.0422 ≈ 1.34, so row 1; −20° gives −1.34, so row −1.
        int nGridPos = (int) ((equatorY - latitudeToY(position.latitude)) / tileHeight);

        // In both branches the value named north ends up as the row's southern edge and south as
        // its northern edge, which is why they go into southwest and northeast below in that
        // order.
        if (position.latitude < 0.0d) {
            north = (equatorY - (nGridPos * tileHeight)) + tileHeight;
            south = equatorY - (nGridPos * tileHeight);
            north = yToLatitude(north);
            south = yToLatitude(south);
        } else {
            north = equatorY - (nGridPos * tileHeight);
            south = (equatorY - (nGridPos * tileHeight)) - tileHeight;
            north = yToLatitude(north);
            south = yToLatitude(south);
        }

        // Example with width 15: longitude −20 truncates to −15, then shifts to −30, giving
        // −30..−15. An exact −15 also lands in −30..−15, on that tile's east edge.
        double boxPos = ((int) (position.longitude / hTileSide)) * hTileSide;
        if (position.longitude < 0.0d) {
            boxPos -= hTileSide;
        }
        west = boxPos;
        east = west + hTileSide;

        // LatLng stores longitudes in [−180, 180), so an east edge of exactly 180 would wrap to
        // −180.
        if (east == 180.0d) {
            east = 179.99999999d;
        }
        LatLng southwest = new LatLng(north, west);
        LatLng northeast = new LatLng(south, east);
        return new LatLngBounds(southwest, northeast);
    }

    public double getTileWidth(float zoom) {
        // Fractional zooms round up, e.g. 2.3 gives 60 / 8 = 7.5°, and zoom 0 gives 60°.
        double divisor = Math.pow(2.0d, Math.ceil(zoom));
        return 60.0d / divisor;
    }

    public double getTileHeight(float zoom) {
        // The y distance from 0° to 15° (≈0.0422) is scaled by width / 15. Zoom 2 rows are ≈0.0422
        // high, and zoom 3 rows half that.
        double tileHeight = latitudeToY(0.0d) - latitudeToY(60.0d / 4.0d);
        return (tileHeight * getTileWidth(zoom)) / (60.0d / 4.0d);
    }

    // Sign of the cross product tells on which side of the edge A->B the point lies.
    public double edgeSide(LatLng edgeA, LatLng edgeB, LatLng point) {
        double x1 = edgeA.longitude;
        double y1 = edgeA.latitude;
        double x2 = edgeB.longitude;
        double y2 = edgeB.latitude;
        double x3 = point.longitude;
        double y3 = point.latitude;
        // Positive when the point lies left of A→B, negative when it lies right, zero when it is
        // on the line.
        return ((x2 - x1) * (y3 - y1)) - ((y2 - y1) * (x3 - x1));
    }

    public float roundUpToHalf(float zoom) {
        float n = (float) Math.ceil(zoom);
        float nMinusHalf = n - 0.5f;
        // Rounds up to the next multiple of 0.5: 2.3 gives 2.5, 2.7 gives 3, and 2.0 stays 2.
        zoom = nMinusHalf > zoom ? nMinusHalf : n;
        return zoom;
    }
}
