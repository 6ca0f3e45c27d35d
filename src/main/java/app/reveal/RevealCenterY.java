package app.reveal;

import throughput.RevealState;

public final class RevealCenterY {
    public static int computeCenterY(RevealState delegate, int param1, int param2) {
        // Only getY() is divided: getY() 9, param1 2, param2 10 gives 6.
        int center = param2 - (delegate.getY() / param1);

        return center;
    }
}
