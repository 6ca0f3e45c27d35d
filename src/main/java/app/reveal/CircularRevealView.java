/*
 * A frame layout that carries the settings for a circular reveal: an enabled flag, a duration, a
 * finish flag and a state object. Its static helpers act directly: showing a view only makes it
 * visible, and finishing after the reveal finishes the activity.
 */
package app.reveal;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that RevealStarter shows with a circular reveal from its reveal state's center. When the
 * reveal ends, finishOnEnd finishes the activity; otherwise the view stays shown.
 */
public class CircularRevealView extends FrameLayout {
    public boolean revealEnabled = true;
    public boolean finishOnEnd;
    public long revealDuration = 300;
    public Object revealState;

    public CircularRevealView(Context context) {
        super(context);
    }

    public static void showWithoutAnimation(CircularRevealView view, Activity activity) {
        view.setVisibility(VISIBLE);
    }

    public static void finishAfterReveal(CircularRevealView view, Activity activity) {
        // Finishes the activity at once and leaves the view unchanged.
        activity.finish();
    }

    public static void finishWithoutReveal(CircularRevealView view, Activity activity) {
        showWithoutAnimation(view, activity);
    }
}
