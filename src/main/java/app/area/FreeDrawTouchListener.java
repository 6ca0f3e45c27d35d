/*
 * Turns finger strokes on the map frame into an area polygon while draw mode is on. A down event
 * starts a fresh stroke, and move events record screen points and extend a smoothed preview path
 * on the FreeDrawView. An up event clears the preview, trims the point list, projects each point
 * to a LatLng, and adds a filled polygon to the map. The fragment's points and selectedLatLngs
 * lists are shared state that ResetDrawClickListener later hands to the name dialog. Finishing a
 * stroke turns draw mode off.
 */
package app.area;

import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pelmelix.jallenex.maps.views.FreeDrawView;
import com.pelmelix.signaltracker.R;

import util.HandlerUtil;

import java.util.ListIterator;

// Handles the touch interactions with the map view for custom areas
public class FreeDrawTouchListener implements View.OnTouchListener {
    private final MapFragment fragment;
    private final FreeDrawView view;

    public FreeDrawTouchListener(MapFragment fragment, FreeDrawView view) {
        this.fragment = fragment;
        this.view = view;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so other handlers such as the map can still
        // receive it.
        if (!MapFragment.drawModeActive)
            return false;

        // Raw float coordinates are rounded to whole pixels, so (10.6, 3.4) becomes (11, 3).
        Point currentPoint = new Point(Math.round(event.getX()), Math.round(event.getY()));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both lists are cleared so a new stroke never mixes with points from the previous
                // one.
                fragment.points.clear();
                fragment.selectedLatLngs.clear();
                fragment.points.add(currentPoint);

                view.path.reset();
                view.path.moveTo(currentPoint.x, currentPoint.y);
                view.lastX = currentPoint.x;
                view.lastY = currentPoint.y;
                view.invalidate();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Every move point is recorded for the polygon even when the preview is not
                // extended, so the 5 pixel threshold below only affects the drawn path.
                fragment.points.add(currentPoint);
                float x = currentPoint.x;
                float y = currentPoint.y;
                // Only extend the drawn path once the finger moved far enough
                if (Math.abs(x - view.lastX) >= 5f || Math.abs(y - view.lastY) >= 5f) {
                    Path path = view.path;
                    float lastX = view.lastX;
                    float lastY = view.lastY;
                    // The curve uses the last kept point as its control point and ends at the
                    // midpoint to the current point. From (0,0) to (10,4), the segment ends at
                    // (5,2).
                    path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    view.lastX = x;
                    view.lastY = y;
                }
                view.invalidate();
                break;
            }

            case MotionEvent.ACTION_UP:

                view.path.reset();
                view.invalidate();

                // The iterator starts past the last element, so previous() walks the list backward
                // from the end.
                ListIterator<Point> itPath = fragment.points.listIterator(fragment.points.size());

                // Drop trailing points while the path check fails
                if (HandlerUtil.isPathInvalid(fragment.points)) {
                    while (itPath.hasPrevious()) {
                        itPath.previous();
                        // remove() deletes the element just returned by previous(), shrinking
                        // fragment.points in place. The loop stops at the first length that passes
                        // the check, or when the list is empty.
                        itPath.remove();
                        if (!HandlerUtil.isPathInvalid(fragment.points)) break;
                    }
                }

                PolygonOptions opts = new PolygonOptions();

                for (Point pt : fragment.points) {
                    // Screen pixels are converted through the map's current projection, so the
                    // polygon matches what was visible when the finger lifted.
                    LatLng latLng = fragment.mapUtility.googleMap.getProjection().fromScreenLocation(pt);
                    fragment.selectedLatLngs.add(latLng);
                }

                opts.addAll(fragment.selectedLatLngs);
                opts.strokeColor(fragment.getResources().getColor(R.color.border_color));
                opts.strokeWidth(7f);
                opts.fillColor(fragment.getResources().getColor(R.color.fill_color));
                // The polygon reference is kept so that ClearPolygonClickListener can remove it
                // later.
                fragment.areaPolygon = fragment.mapUtility.googleMap.addPolygon(opts);

                // Draw mode ends here, so later touches return false at the top until draw mode is
                // switched on again.
                MapFragment.drawModeActive = false;
                fragment.redoButton.setVisibility(View.VISIBLE);
                fragment.drawButton.setVisibility(View.GONE);
                // Show the check button
                fragment.slideInView(fragment.checkButton);
                fragment.runTutorial();
                break;
        }
        return true;
    }
}
