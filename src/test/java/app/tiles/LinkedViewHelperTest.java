/*
 * Checks that LinkedViewHelper, a ConstraintLayout helper, passes its own visibility and elevation
 * on to the views it references. The gone visibility from its attributes reaches the linked view
 * once the layout is attached. Later setVisibility and setElevation calls on the helper pass
 * through as the linked view's visibility and translationZ.
 */
package app.tiles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkedViewHelperTest {
    @Test
    public void linkedViewsFollowTheHelpersVisibilityAndElevation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConstraintLayout layout = new ConstraintLayout(activity);
        View linked = new View(activity);
        linked.setId(View.generateViewId());
        layout.addView(linked);
        // The helper is instantiated through an empty anonymous subclass, with visibility gone
        // given as an attribute.
        LinkedViewHelper helper = new LinkedViewHelper(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.visibility, "gone").build()) {
        };
        helper.setReferencedIds(new int[] {linked.getId()});
        layout.addView(helper);
        // Attaching the layout applies the helper's GONE to the linked view.
        activity.setContentView(layout);
        assertEquals(View.GONE, linked.getVisibility());
        helper.setVisibility(View.VISIBLE);
        helper.setElevation(4f);
        assertEquals(View.VISIBLE, linked.getVisibility());
        // The helper's elevation shows up as the linked view's translationZ.
        assertEquals(4f, linked.getTranslationZ(), 0);
    }
}
