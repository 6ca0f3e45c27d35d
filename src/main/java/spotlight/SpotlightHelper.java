/*
 * Adds one full-size TextView to the root, which must be a ViewGroup or the cast fails, and writes
 * the target's preference in the same call.
 */
package spotlight;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmelix.signaltracker.R;

import ui.SpotlightCompleteListener;

public class SpotlightHelper {
    /**
     * Lays the target's explanation over the root view and records the spotlight as seen. A tap on
     * it goes to the complete listener.
     */
    public static void showSpotlight(Activity activity, SpotlightTarget target, View root, boolean dim, SpotlightCompleteListener listener) {
        TextView overlay = new TextView(activity);
        overlay.setText(target.messageId);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextSize(20);
        overlay.setTextColor(activity.getResources().getColor(R.color.screen_text));
        if (dim) {
            // Without dim the overlay has no background, so the screen stays visible behind the
            // text.
            overlay.setBackgroundColor(activity.getResources().getColor(R.color.spotlight_dim));
        }
        overlay.setOnClickListener(listener);
        ((ViewGroup) root).addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Marked seen when shown, not when tapped; apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(target.preferenceKey, true).apply();
    }
}
