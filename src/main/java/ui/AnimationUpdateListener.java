/*
 * Copies each frame's animated value into the alpha of the splash screen's acceptance container
 * and message, so both fade together.
 */
package ui;

import android.animation.ValueAnimator;

import com.pelmelix.signaltracker.activity.SplashActivity;

/**
 * Fades the terms acceptance views in with the animated value.
 */
public class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SplashActivity activity;

    public AnimationUpdateListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs an animator that yields Float values; an int animator would throw
        // ClassCastException here.
        float alpha = (float) animation.getAnimatedValue();
        activity.acceptanceContainer.setAlpha(alpha);
        activity.acceptanceMessage.setAlpha(alpha);
    }
}
