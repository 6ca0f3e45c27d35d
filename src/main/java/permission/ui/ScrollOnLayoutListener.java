/*
 * Runs once after the fragment's first layout pass and gives both cards the width of the center
 * view, then hides the second card. On API 30 and above, when the current step is location or
 * background location, it shows the second card after half a second. It then animates the
 * horizontal scroll by one center-view width over one second, sliding from the first card to the
 * second.
 */
package permission.ui;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final PermissionFragment fragment;

    public ScrollOnLayoutListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first stops this from running again on every later layout pass.
        fragment.centerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        fragment.cardView.getLayoutParams().width = fragment.centerView.getWidth();
        fragment.cardView2.getLayoutParams().width = fragment.centerView.getWidth();
        fragment.cardView2.setVisibility(View.GONE);
        // step 3 is the background location step
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (fragment.permissionStep == PermissionFragment.STEP_LOCATION || fragment.permissionStep == 3)) {
            fragment.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.cardView2.setVisibility(View.VISIBLE);
                    // Example: with scrollX 0 and a center width of 1080 px, the animator runs
                    // from 0 to 1080, exactly one card over.
                    ValueAnimator animator = ValueAnimator.ofInt(new int[]{fragment.scrollView.getScrollX(), fragment.scrollView.getScrollX() + fragment.centerView.getWidth()});
                    animator.setDuration(1000L);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                          @Override
                          public void onAnimationUpdate(ValueAnimator valueAnimator) {
                              int scrollX = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                              fragment.scrollView.scrollTo(scrollX, 0);
                          }
                      });
                    animator.start();
                }
            }, 500L);
        }
    }
}
