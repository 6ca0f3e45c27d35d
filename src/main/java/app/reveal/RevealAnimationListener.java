/*
 * Finishes the reveal of a view-based animation through the CircularRevealView static helpers. The
 * view's finishOnEnd flag, read when the animation ends rather than at construction, picks which
 * helper runs. Start and repeat do nothing.
 */
package app.reveal;

import android.app.Activity;
import android.view.animation.Animation;

public class RevealAnimationListener implements Animation.AnimationListener {
    public final CircularRevealView view;
    public final Activity activity;

    public RevealAnimationListener(CircularRevealView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        CircularRevealView view = this.view;
        if(view.finishOnEnd) {
            CircularRevealView.finishAfterReveal(view, this.activity);
        } else {
            CircularRevealView.finishWithoutReveal(view, this.activity);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
