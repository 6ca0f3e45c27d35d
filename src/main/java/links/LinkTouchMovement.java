/*
 * Holds the activity given at construction; the public static instance field is never assigned in
 * this class.
 */
package links;

import android.app.Activity;
import android.text.method.LinkMovementMethod;

/**
 * Movement method for the terms text: a tap on a link opens it.
 */
public class LinkTouchMovement extends LinkMovementMethod {
    public static LinkTouchMovement instance;

    public final Activity activity;

    public LinkTouchMovement(Activity activity) {
        this.activity = activity;
    }
}
