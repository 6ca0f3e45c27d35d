/*
 * Starts a circular reveal on the view when revealEnabled is set and otherwise shows the view
 * without animation. The reveal grows from the RevealState center to the view's diagonal, using
 * fast-out-linear-in timing and view.revealDuration. RevealAnimatorListener handles the end.
 */
package app.reveal;

import throughput.RevealState;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnimationUtils;

public class RevealStarter implements Runnable {
    public final CircularRevealView view;
    public final Activity activity;

    public RevealStarter(CircularRevealView circularRevealView, Activity activity) {
        this.view = circularRevealView;
        this.activity = activity;
    }

    @Override
    public void run() {
        CircularRevealView view = this.view;
        if(view.revealEnabled) {
            final Activity activity = this.activity;
            // The diagonal is long enough to reach every corner from any center inside the view; a
            // 300 by 400 view gives 500.
            float finalRadius = (float)Math.hypot(view.getWidth(), view.getHeight());
            // revealState must be a RevealState, or this cast throws.
            Animator animator = ViewAnimationUtils.createCircularReveal(view, ((RevealState)view.revealState)
                    .getCenter().x, ((RevealState)view.revealState).getCenter().y, 0.0f, finalRadius);
            animator.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.interpolator.fast_out_linear_in));
            animator.setDuration(view.revealDuration);
            animator.addListener(new RevealAnimatorListener(view, activity));
            // The view is shown just before start, so the reveal grows from radius 0.
            view.setVisibility(View.VISIBLE);
            animator.start();
        } else {
            // Used when revealEnabled is false, so no animator or listener is created.
            CircularRevealView.showWithoutAnimation(view, this.activity);
        }
    }
}
