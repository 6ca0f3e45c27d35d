/*
 * Reads Material theme attributes from a Context once, at construction, and keeps them in final
 * fields with the display density, so elevation overlays can be computed later without resolving
 * the theme again.
 */
package app.elevation;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.pelmelix.signaltracker.R;

public class ElevationConfig {

    public final float density;
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayColor;
    public final int colorSurface;

    public ElevationConfig(Context context) {
        // An attribute that does not resolve falls back to false or 0 instead of throwing.
        elevationOverlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        elevationOverlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        colorSurface = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        density = context.getResources().getDisplayMetrics().density;
    }
}
