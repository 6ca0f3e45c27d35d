/*
 * Holds the views and state of a sliding network type filter on the map screen.
 * NetworkTypeClickListener opens the panel and calls setClicksEnabled(true). Each option listener
 * from createTypeClickListener slides the slider and updates the title and icon. It also makes the
 * MapFragment callback reload clusters when the filter code changes, and at the end of the slide
 * it calls collapse. Collapse closes the panel and removes the option listeners. All offsets come
 * from getTranslationFor, measured on screen against noServiceView. The constructor assigns no
 * view field, so every view must be set and laid out before these methods run.
 */
package com.pelmelix.jallenex.maps.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.area.MapFragment;
import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.signaltracker.R;
import listener.PanelListener;
import theme.ThemeContext;
import location.ScreenSizeHelper;
import location.ViewScaler;

public class NetworkTypeSelector {

    public ThemeContext context;
    // 5 = all networks, 4..1 = 5G..2G, 0 = no service
    public int selectedType = 5;


    public View rootView;
    public LinearLayout clickableLayout;
    public RelativeLayout expandedLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout sliderLayout;

    public View allNetworksView;
    public View noServiceView;
    public View twoGView;
    public View threeGView;
    public View fourGView;
    public View fiveGView;
    public TextView titleText;

    /**
     * Starts true, meaning the panel is closed; it is false only while the options are showing.
     */
    public boolean expanded = true;
    /**
     * When false, toggle clicks are ignored, and collapse ends with the disabled icon and a hidden
     * title.
     */
    public boolean enabled = true;

    public View allView;
    public ImageView networkTypeIcon;

    /**
     * These drawable ids are resolved from the theme each time the panel opens, and stay 0 until
     * the first open.
     */
    public int selectedIconRes;
    public int pressedIconRes;

    /**
     * collapse and the option listeners cast this to MapFragment, and collapse reads it without a
     * null check, so it must be set to a MapFragment before collapsing.
     */
    public PanelListener callback = null;

    public NetworkTypeSelector(ThemeContext context) {

        this.context = context;

        // Computes a scale from the device screen size against a 720x1280 reference size.
        Point screenSize = ScreenSizeHelper.getScreenSize(context);
        Point standardSize = new Point(720, 1280);

        ViewScaler.computeScale(screenSize, standardSize);

    }

    /**
     * Closes the panel: it marks the selector closed and removes the option listeners. It then
     * hides the expanded layout at once and slides the given view from the selected offset back to
     * 0. Icon, title colour and carrier holder are restored only when the scale animation ends.
     */
    public void collapse(View view) {
        expanded = true;

        // Disable Clicks
        setClicksEnabled(false);

        // Collapse everything
        expandedLayout.setVisibility(View.GONE);

        // Make the movement
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationX", getTranslationFor(selectedType), 0);
        objectAnimator.setDuration(320);
        objectAnimator.start();

        ScaleAnimation scaleAnimation;


        scaleAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 1.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F);

        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(300);
        expandedLayout.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the content's layout space, unlike GONE used for the expanded
                // layout.
                contentLayout.setVisibility(View.INVISIBLE);
                if(!enabled)
                {
                    titleText.setVisibility(View.INVISIBLE);
                    networkTypeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.button_networktype_disabled));
                }
                else
                {
                    // Here fixed drawables are used, not the themed ids resolved when the panel
                    // opened.
                    networkTypeIcon.setImageDrawable(context.getResources().getDrawable(selectedType == 5 ? R.drawable.button_networktype_all : R.drawable.button_networktype_pressed));
                    titleText.setTextColor(context.getResources().getColor(R.color.colorAccent));
                }
                ((MapFragment)callback).carrierHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Returns the horizontal screen offset of an option relative to noServiceView. Type 0
     * therefore always gives 0. Type 1 and any value not listed fall through to twoGView.
     */
    public final int getTranslationFor(int networkType) {
        int[] noServiceLoc = new int[2];
        noServiceView.getLocationOnScreen(noServiceLoc);

        int[] targetLocation = new int[2];
        if (networkType == 5) {
            allNetworksView.getLocationOnScreen(targetLocation);
        } else if (networkType == 4) {
            fiveGView.getLocationOnScreen(targetLocation);
        } else if (networkType == 3) {
            fourGView.getLocationOnScreen(targetLocation);
        } else if (networkType == 2) {
            threeGView.getLocationOnScreen(targetLocation);
        } else if (networkType == 0) {
            noServiceView.getLocationOnScreen(targetLocation);
        } else {
            twoGView.getLocationOnScreen(targetLocation);
        }

        // For example, with noServiceView at x=100 and fiveGView at x=420, type 4 gives 320.
        return targetLocation[0] - noServiceLoc[0];
    }

    /**
     * Offsets are measured once here and captured in each listener, so they reflect the layout at
     * the time of opening.
     */
    public void setClicksEnabled(boolean enable) {
        if (enable) {
            // The "all" option has no title (-1), and Integer.MAX_VALUE becomes its filter code.
            allView.setOnClickListener(createTypeClickListener(5, getTranslationFor(5), -1, Integer.MAX_VALUE));

            // Selection indexes 4..1 map to filter codes 6..3, while no service keeps 0 for both.
            fiveGView.setOnClickListener(createTypeClickListener(4, getTranslationFor(4), R.string.sh_title_5g, 6));
            fourGView.setOnClickListener(createTypeClickListener(3, getTranslationFor(3), R.string.sh_title_4g, 5));
            threeGView.setOnClickListener(createTypeClickListener(2, getTranslationFor(2), R.string.sh_title_3g, 4));
            twoGView.setOnClickListener(createTypeClickListener(1, getTranslationFor(1), R.string.sh_title_2g, 3));
            noServiceView.setOnClickListener(createTypeClickListener(0, getTranslationFor(0), R.string.sh_title_ns, 0));

            // An empty listener makes clickableLayout clickable, so taps on it are consumed while
            // the panel is open.
            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            // Clearing the listeners stops option taps while the panel is closed or animating
            // shut.
            allView.setOnClickListener(null);


            fiveGView.setOnClickListener(null);
            fourGView.setOnClickListener(null);
            threeGView.setOnClickListener(null);
            twoGView.setOnClickListener(null);
            noServiceView.setOnClickListener(null);

            clickableLayout.setOnClickListener(null);
        }
    }

    /**
     * Builds the listener for one option. newType is the selection index (0..5) and newTranslation
     * its offset measured at setup. titleResId is -1 for no title, and networkType is the code
     * stored in MapViewUtility.selectedNetworkType.
     */
    public final View.OnClickListener createTypeClickListener(int newType, int newTranslation, int titleResId, int networkType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected option does nothing and leaves the panel open.
                if (NetworkTypeSelector.this.selectedType != newType) {

                    // Moves the slider from the old option's current offset to the new option's
                    // offset measured when the listeners were set.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sliderLayout, "translationX", getTranslationFor(selectedType), newTranslation);
                    // Assigned only after the start offset was read from the old selection; the
                    // icon choice below already sees the new type.
                    NetworkTypeSelector.this.selectedType = newType;
                    objectAnimator.setDuration(300);
                    objectAnimator.start();
                    // When the slide ends, collapse moves the slider from the new offset back to 0
                    // and closes the panel.
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            collapse(sliderLayout);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // The all-networks option passes -1, which hides the title rather than looking
                    // up a string.
                    if (titleResId != -1) {
                        titleText.setText(context.getResources().getText(titleResId));
                        titleText.setVisibility(View.VISIBLE);
                    } else {
                        titleText.setVisibility(View.GONE);
                    }

                    // The icon follows the same rule as on opening: the themed selected icon for
                    // 5, the pressed icon otherwise.
                    networkTypeIcon.setImageDrawable(
                            context.getResources().getDrawable(
                                    selectedType == 5
                                            ? selectedIconRes
                                            : pressedIconRes));

                    // Without a callback, only the slider, title and icon change; no map data is
                    // reloaded.
                    PanelListener listener = callback;
                    if (listener != null) {
                        MapFragment mapFragment = (MapFragment) listener;
                        // Any pending cluster render is cancelled first; an open bottom sheet is
                        // refreshed with false.
                        mapFragment.mapUtility.cancelClusterRender();
                        if (mapFragment.bottomSheetView.isExpanded()) {
                            mapFragment.updateBottomSheet(false);
                        }
                        MapViewUtility utility = mapFragment.mapUtility;
                        // Reload only when the network type filter actually changes
                        if (networkType != MapViewUtility.selectedNetworkType) {
                            // The code is a static field, so the new filter is shared by every
                            // MapViewUtility.
                            MapViewUtility.selectedNetworkType = networkType;
                            utility.loadClusters();
                            // The tile overlay is refreshed only when clustering is on, and then
                            // always with true.
                            boolean overlayVisible = utility.clusteringEnabled;
                            if (overlayVisible) {
                                utility.updateTileOverlay(overlayVisible);
                            }
                        }
                    }
                }
            }
        };
    }


}
