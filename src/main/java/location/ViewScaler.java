/*
 * Scales a view hierarchy laid out for a 720x1280 design to fit the device's portrait screen size.
 * One factor, the smaller of the width and height ratios, is applied recursively. It covers fixed
 * layout sizes, margins, padding, minimum sizes and text size.
 */
package location;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler {
    /**
     * The minimum keeps the design inside both axes. For example, 1080x1920 gives min(1.5, 1.5) =
     * 1.5, and 1080x2340 gives min(1.5, 1.83) = 1.5.
     */
    public static float computeScale(Point screenSize, Point designSize) {
        return Math.min((float) screenSize.x / designSize.x, (float) screenSize.y / designSize.y);
    }

    public static void scaleViewToDesign(Context context, View view) {
        if (view == null)
            return;
        // An empty skip list means no subtree is left out.
        scaleViewTree(view, computeScale(ScreenSizeHelper.getScreenSize(context),
                new Point(720, 1280)), new int[0]);
    }

    /**
     * Changes the views in place, so running it twice on the same tree applies the factor twice.
     */
    public static void scaleViewTree(View view, float scale, int... skip) {
        // A view whose id is listed is skipped together with its whole subtree, at any depth.
        for (int id : skip) {
            if (view.getId() == id)
                return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT are flags, not sizes, and must not be
            // multiplied.
            if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT)
                params.width = (int)(params.width * scale);
            // Every scaled value is truncated by the int cast, so 15 * 1.5 = 22.5 becomes 22.
            if (params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
                params.height = (int)(params.height * scale);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
                marginParams.leftMargin = (int)(marginParams.leftMargin * scale);
                marginParams.rightMargin = (int)(marginParams.rightMargin * scale);
                marginParams.topMargin = (int)(marginParams.topMargin * scale);
                marginParams.bottomMargin = (int)(marginParams.bottomMargin * scale);
            }
            // The params are set back so that the view is laid out again with the changed values.
            view.setLayoutParams(params);
        }
        view.setPadding(
                (int)(view.getPaddingLeft() * scale),
                (int)(view.getPaddingTop() * scale),
                (int)(view.getPaddingRight() * scale),
                (int)(view.getPaddingBottom() * scale)
        );
        view.setMinimumHeight((int)(view.getMinimumHeight() * scale));
        view.setMinimumWidth((int)(view.getMinimumWidth() * scale));
        // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to keep density
        // from being applied a second time.
        if (view instanceof TextView)
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView)view).getTextSize() * scale);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                scaleViewTree(viewGroup.getChildAt(i), scale, skip);
        }
    }
}
