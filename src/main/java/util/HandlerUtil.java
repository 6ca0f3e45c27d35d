/*
 * Static helpers of two kinds: the lifecycle of background Handler threads, and geometry for
 * custom areas, which tests points against polygons, encodes and decodes polylines and rejects
 * self-crossing drawn outlines. A thread from createHandler is reachable only through its
 * handler's looper.
 */
package util;

import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

/** Background handler threads, and the polygon helpers of custom areas. */
public final class HandlerUtil {

    /** Starts a HandlerThread of that name and returns a Handler on its looper. */
    public static Handler createHandler(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Drops the pending tasks and quits the handler's thread. */
    public static void releaseHandler(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Pending messages are removed first, so quitSafely finds nothing left to run and the
            // thread ends.
            handler.getLooper().quitSafely();
        }
    }

    /** Drops the pending tasks; the thread keeps running. */
    public static void clearHandler(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * geodesic true uses great-circle edges; false uses rhumb-line edges, as PolyUtil defines
     * them.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        return PolyUtil.containsLocation(point, polygon, geodesic);
    }

    /** Appends one value in the encoded polyline format. */
    public static void encodeValue(long value, StringBuffer result) {
        // Folds the sign into the lowest bit: 1 becomes 2, and -1 becomes ~(-2) = 1.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Emits 5-bit groups lowest first, with 0x20 flagging more to follow and 63 added for
        // printable characters: 40 becomes 80, giving 'o' (0x20|16 + 63 = 111) then 'A' (2 + 63).
        while (value >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (value & 0x1f)) + 63)));
            value >>= 5;
        }
        result.append(Character.toChars((int) (value + 63)));
    }

    /** Decodes an encoded polyline, as custom_area.poly stores it. */
    public static List<LatLng> decodePath(String encodedPath) {
        return PolyUtil.decode(encodedPath);
    }

    /** A drawn outline is invalid with fewer than 3 points or when two of its edges cross. */
    public static boolean isPathInvalid(List<Point> points) {
        int n = points.size();
        if (n < 3) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 2; j < n; j++) {
                // Only non-adjacent edges are compared: j starts at i + 2, and edge 0 is skipped
                // against the closing edge n-1 to 0, since both share point 0.
                if (i == 0 && j == n - 1) {
                    continue;
                }
                if (crosses(points.get(i), points.get(i + 1), points.get(j), points.get((j + 1) % n))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean crosses(Point a, Point b, Point c, Point d) {
        long d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static long side(Point from, Point to, Point p) {
        // Cross product of to - from and p - from: its sign tells which side p lies on, and zero
        // means collinear, so touching edges never count as crossing. The long casts keep the
        // products from overflowing.
        return (long) (to.x - from.x) * (p.y - from.y) - (long) (to.y - from.y) * (p.x - from.x);
    }
}
