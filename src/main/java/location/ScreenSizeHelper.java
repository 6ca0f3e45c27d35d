/*
 * Caches the display size as a portrait Point, with the shorter side in x, measured once from the
 * display metrics.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenSizeHelper {
    public static Point screenSize = new Point(0, 0);

    @SuppressLint({"NewApi"})
    public static Point getScreenSize(Context context) {
        // A zero side means the size was not measured yet. For example, metrics of 1920x1080 are
        // stored as x 1080 and y 1920.
        if (screenSize.x == 0 || screenSize.y == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Point size = new Point(metrics.widthPixels, metrics.heightPixels);
            if (size.y < size.x) {
                screenSize.y = size.x;
                screenSize.x = size.y;
            } else {
                screenSize.x = size.x;
                screenSize.y = size.y;
            }
        }
        return screenSize;
    }
}
