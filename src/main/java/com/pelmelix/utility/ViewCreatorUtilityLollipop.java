package com.pelmelix.utility;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * Builds RippleDrawable backgrounds, which exist only from API 21; NewApi lint is suppressed, so
 * callers must check the version themselves.
 */
public class ViewCreatorUtilityLollipop {

    /**
     * Creates a material design interactive drawable
     * @param resources to grab a color from
     * @param mainColor Colors for the center of the drawable
     * @param rippleColor Colors to be used when pressing or long pressing the drawable
     * @param mask mask
     * @param radii corner radii of the drawable
     * @return the drawable
     */
    @SuppressLint("NewApi")
    public static Drawable createRippleDrawable(Resources resources, int mainColor, int rippleColor, int mask, float[] radii) {

        // Pressed state color
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        resources.getColor(rippleColor)
                }
        );

        // Content layer drawn under the ripple; the color list above has a single empty state set,
        // which matches every state, so the ripple always uses rippleColor.
        GradientDrawable gradientDrawableWhite = new GradientDrawable();

        // mainColor is a resource ID resolved here without a theme, not a color value.
        gradientDrawableWhite.setColor(resources.getColor(mainColor));
        // radii is expected to hold at least 8 values, an x/y pair per corner starting top-left
        // and going clockwise.
        gradientDrawableWhite.setCornerRadii(radii);

        // The mask only limits where the ripple draws; its own colors are never shown.
        Drawable maskDrawable = resources.getDrawable(mask);

        // Create a ripple drawable
        return new RippleDrawable(colorStateList, gradientDrawableWhite, maskDrawable);
    }

    /**
     * Creates a material design interactive drawable
     * @param resources to grab a color from
     * @param mainColor Colors for the center of the drawable
     * @param rippleColor Colors to be used when pressing or long pressing the drawable
     * @param mask mask
     * @param radii corner radii of the drawable
     * @param strokeWidth width of the border stroke
     * @param color color resource of the border stroke
     * @return the drawable
     */
    @SuppressLint("NewApi")
    public static Drawable createRippleDrawable(Resources resources, int mainColor, int rippleColor, int mask, float[] radii, int strokeWidth, int color) {

        // Pressed state color
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        resources.getColor(rippleColor)
                }
        );

        GradientDrawable gradientDrawableWhite = new GradientDrawable();

        gradientDrawableWhite.setColor(resources.getColor(mainColor));
        gradientDrawableWhite.setCornerRadii(radii);
        // strokeWidth is in pixels; color is a resource ID resolved here, not a color value.
        gradientDrawableWhite.setStroke(strokeWidth, resources.getColor(color));

        Drawable maskDrawable = resources.getDrawable(mask);

        // Create a ripple drawable
        return new RippleDrawable(colorStateList, gradientDrawableWhite, maskDrawable);
    }
}
