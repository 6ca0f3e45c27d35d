package app.reveal;

import throughput.RevealState;

public final class RevealCenterY {
    public static int computeCenterY(RevealState delegate, int divisor, int offset) {
        // Only getY() is divided: getY() 9, divisor 2, offset 10 gives 6.
        int center = offset - (delegate.getY() / divisor);

        return center;
    }
}
