/*
 * The Point is built once; getCenter returns that same mutable Point, so a caller changing it
 * moves this state's center.
 */
package throughput;

import android.graphics.Point;

/**
 * A reveal's state: the point its circle grows from.
 */
public class RevealState {
    public final Point center;

    public RevealState(int x, int y) {
        this.center = new Point(x, y);
    }

    public int getX() {
        return center.x;
    }

    public int getY() {
        return center.y;
    }

    public Point getCenter() {
        return center;
    }
}
