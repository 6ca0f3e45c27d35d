package app.reveal;

import throughput.RevealState;

public final class RevealCenterX {
    /**
     * Integer division truncates: offset 7, getX() 2, divisor 2 gives 2.
     */
    public static int computeCenterX(RevealState delegate, int offset, int divisor) {
        int center = (offset - delegate.getX()) / divisor;

        return center;
    }
}
