/*
 * Single entry point for screen setup, whose only step is ViewScaler's design scaling of the given
 * root.
 */
package views;

import android.app.Activity;
import android.view.View;

import location.ViewScaler;

public class ViewHelper {
    /**
     * Scales the screen's view tree from the design size to the display.
     */
    public static void setUp(Activity activity, View root) {
        ViewScaler.scaleViewToDesign(activity, root);
    }
}
