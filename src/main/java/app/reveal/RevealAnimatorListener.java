/*
 * Animator-based counterpart of RevealAnimationListener. When the reveal animator ends, it calls
 * finishAfterReveal or finishWithoutReveal, depending on the view's finishOnEnd flag at that
 * moment.
 */
package app.reveal;

import android.animation.Animator;
import android.app.Activity;

public class RevealAnimatorListener implements Animator.AnimatorListener {

    public final CircularRevealView view;
    public final Activity activity;

    public RevealAnimatorListener(CircularRevealView circularRevealView, Activity activity) {
        this.view = circularRevealView;
        this.activity = activity;
    }

    /**
     * Empty, because Animator calls onAnimationEnd after a cancel, so the finish step still runs.
     */
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CircularRevealView view = this.view;
        if(view.finishOnEnd) {
            CircularRevealView.finishAfterReveal(view, this.activity);
        } else {
            CircularRevealView.finishWithoutReveal(view, this.activity);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

}
