/*
 * Checks the circular reveal. RevealStarter makes an invisible CircularRevealView visible at once
 * and, when finishOnEnd is set, finishes the hosting activity as the animation ends. A second test
 * checks that RevealCenterX and RevealCenterY compute centre coordinates from a RevealState.
 */
package app.reveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import throughput.RevealState;

@RunWith(RobolectricTestRunner.class)
public class RevealTest {
    @Test
    public void revealShowsTheViewAndFinishesTheActivityAtItsEnd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CircularRevealView view = new CircularRevealView(activity);
        view.setVisibility(View.INVISIBLE);
        view.revealState = new RevealState(10, 20);
        view.finishOnEnd = true;
        activity.setContentView(view);
        // run is called directly rather than posted, so the visibility change can be asserted
        // right away.
        new RevealStarter(view, activity).run();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Idling the main looper for one second lets the animation complete and run its end
        // action.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void centersComeFromTheRevealState() {
        RevealState state = new RevealState(2, 9);
        // With RevealState(2, 9), the x centre for arguments (7, 2) is 2 and the y centre for (2,
        // 10) is 6.
        assertEquals(2, RevealCenterX.computeCenterX(state, 7, 2));
        assertEquals(6, RevealCenterY.computeCenterY(state, 2, 10));
    }
}
