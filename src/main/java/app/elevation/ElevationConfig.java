package app.elevation;

import themes.HandlerUtil;

import attributes.AttributeUtil;

import android.content.Context;

import com.pelmelix.sdk.R;

/**
 * Caches theme values at construction, passing false and 0 as fallbacks; later theme changes are
 * not picked up.
 */
public class ElevationConfig {

    public final float density;
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayColor;
    public final int colorSurface;

    public ElevationConfig(Context context) {
        elevationOverlayEnabled = AttributeUtil.getBoolean(context, R.attr.elevationOverlayEnabled, false);
        elevationOverlayColor = HandlerUtil.getInt(context, R.attr.elevationOverlayColor, 0);
        colorSurface = HandlerUtil.getInt(context, R.attr.colorSurface, 0);
        density = context.getResources().getDisplayMetrics().density;
    }
}
