package app.reveal;

import throughput.RevealState;

public final class RevealCenterX {
    /**
     * Integer division truncates: i 7, getX() 2, j 2 gives 2.
     */
    public static int computeCenterX(RevealState delegate, int i, int j) {
        int center = (i - delegate.getX()) / j;

        return center;
    }
}
