/*
 * Runs a bottom sheet that shows detail content for selected signals. It swaps lazily inflated
 * content into a container and drives a BottomSheetBehavior. The contentAdded flag is set once
 * content is placed, and getSheetState combines it with the behavior's state into the codes that
 * toggle dispatches on. container, contentHolder and behavior are not assigned here and must be
 * set before showWithDelay or toggle runs. On the owner's destroy event, the observer removes
 * itself and clears context.
 */
package com.pelmelix.jallenex.maps.views;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelmelix.signaltracker.R;

import app.cluster.ClusterMarker;
import app.cluster.ClusterRenderable;
import ui.LazyView;
import listeners.ExpandableListener;
import markers.HistoryRecordWrapper;
import theme.ThemeContext;

/**
 * Provides view rendering and update logic for the expandable bottom element for viewing detailed
 * information about all of the selected signal or signals.
 */
public class SignalBottomExpandView implements ClusterMarker<HistoryRecordWrapper>, ClusterRenderable<HistoryRecordWrapper>, ExpandableListener {

    public View view = null;
    public FrameLayout container;
    public ThemeContext context;

    public LazyView contentHolder;

    public BottomSheetBehavior behavior;

    /**
     * Becomes true only after showWithDelay places content; nothing in this class resets it.
     */
    public boolean contentAdded = false;
    public LifecycleOwner lifecycleOwner;

    public CurrentSignalView currentSignalView;
    public Handler handler = new Handler();

    @SuppressWarnings("unused")
    public LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void resume(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause(){
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(){
            // Handle cleaning up the view's references
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            context = null;
        }
    };

    public SignalBottomExpandView(ThemeContext context) {
        this.context = context;
    }

    /**
     * Runs two delays back to back. After delayMS, the content is inflated if needed and added;
     * after another delayMS, the peek height is read from the R.id.peek child and the sheet
     * expands. The second wait lets the new content be laid out before its height is read. For
     * example, delayMS 150 expands the sheet about 300 ms after the call.
     */
    public void showWithDelay(final long delayMS) {
        // Swap in the content after the given delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                if (contentHolder.content == null) {
                    contentHolder.inflate();
                }
                container.addView((View) contentHolder.content);

                contentAdded = true;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Size the peek height to the peek view before expanding
                        behavior.setPeekHeight(container.findViewById(R.id.peek).getHeight());
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        // Once expanded, the sheet cannot be swiped away until collapse or toggle
                        // makes it hideable again.
                        behavior.setHideable(false);
                    }
                }, delayMS);
            }
        }, delayMS);
    }

    /**
     * Dispatches on getSheetState. With no content and not expanded (3), it expands the sheet;
     * with no content but expanded (4), it hides it. With content showing (1 or 2), it hides the
     * sheet and posts an ExpandViewRefresher after 200 ms. When hidden with content (0), it posts
     * one at once.
     */
    public void toggle() {
        int state = getSheetState();

        if (state == 3) {
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (state == 4) {
            collapse();
        } else if (state == 2 || state == 1) {
            collapse();
            handler.postDelayed(new ExpandViewRefresher(this, 200L), 200L);
        } else if (state == 0) {
            handler.postDelayed(new ExpandViewRefresher(this, 0L), 0L);
        }
    }

    // Returns a code for the sheet's state that also reflects whether content has been added:
    // 0 hidden, 1 collapsed, 2 expanded with content; 4 expanded and 3 otherwise without it
    public int getSheetState() {
        if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            return contentAdded ? 1 : 3;
        } else if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return contentAdded ? 0 : 3;
        } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            return contentAdded ? 2 : 4;
        }

        return 3;
    }

    /**
     * Hideable is turned on first, because the sheet is left non-hideable after expanding and the
     * behavior does not accept STATE_HIDDEN otherwise.
     */
    public void collapse() {
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Collapsed or expanded with content counts as expanded; every content-less state and the
     * hidden state do not.
     */
    public boolean isExpanded() {
        return getSheetState() == 2 || getSheetState() == 1;
    }
}
