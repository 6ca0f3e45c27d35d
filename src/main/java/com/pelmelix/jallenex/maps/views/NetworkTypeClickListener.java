/*
 * Click handler for the network type toggle button. It does nothing while the selector is
 * disabled. In the other case it opens or closes the option panel. The selector's expanded flag is
 * true while the panel is closed. Opening sets up the option listeners, resolves themed icons and
 * colour, slides the button to the selected option, hides the carrier holder and grows the panel
 * in. Closing is handed to NetworkTypeSelector.collapse.
 */
package com.pelmelix.jallenex.maps.views;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import app.area.MapFragment;
import com.pelmelix.signaltracker.R;

public class NetworkTypeClickListener implements View.OnClickListener {
    public final NetworkTypeSelector networkSelector;

    public NetworkTypeClickListener(NetworkTypeSelector networkSelector) {
        this.networkSelector = networkSelector;
    }

    @Override
    public void onClick(View v) {
        if(!networkSelector.enabled)
        {
            return;
        }
        // True means the panel is closed, so this branch opens it; collapse sets the flag back to
        // true.
        if (networkSelector.expanded) {

            networkSelector.expanded = false;
            // Enable clicks on the network type options
            networkSelector.setClicksEnabled(true);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = networkSelector.context.getTheme();

            // One TypedValue is reused, so each resourceId must be read before the next
            // resolveAttribute overwrites it.
            theme.resolveAttribute(R.attr.network_type_all_selected, typedValue, true);


            networkSelector.selectedIconRes = typedValue.resourceId;


            theme.resolveAttribute(R.attr.network_type_pressed, typedValue, true);

            networkSelector.pressedIconRes = typedValue.resourceId;


            theme.resolveAttribute(R.attr.color_primary, typedValue, true);

            // This is a colour resource id, not a colour; it is turned into a colour by getColor
            // below.
            int textColor = typedValue.resourceId;

            // Selection 5 (all networks) shows the themed "all selected" icon, and every other
            // selection shows the pressed icon.
            networkSelector.networkTypeIcon.setImageDrawable(
                    networkSelector.context.getResources().getDrawable(
                            networkSelector.selectedType == 5
                                    ? networkSelector.selectedIconRes
                                    : networkSelector.pressedIconRes));

            networkSelector.titleText.setTextColor(networkSelector.context.getResources().getColor(textColor));

            // The clicked view slides from its resting place to the selected option's offset. For
            // example, with noServiceView at x=100 and fourGView at x=340, selection 3 moves it
            // 240 pixels.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "translationX",
                    0,
                    networkSelector.getTranslationFor(networkSelector.selectedType));
            objectAnimator.setDuration(330);
            objectAnimator.start();
            ((MapFragment) networkSelector.callback).carrierHolder.setVisibility(View.GONE);

            ScaleAnimation scaleAnimation;


            // X scales from 0 to 1 around the right edge, vertically centred, so the panel grows
            // leftward; fillAfter keeps it at full width.
            scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(300);


            networkSelector.contentLayout.setVisibility(View.VISIBLE);
            networkSelector.expandedLayout.setVisibility(View.VISIBLE);
            networkSelector.expandedLayout.startAnimation(scaleAnimation);
        } else {
            // Collapse everything
            networkSelector.collapse(v);
        }
    }
}
