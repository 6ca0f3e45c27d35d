/*
 * Checks ViewScaler.scaleViewTree with factor 2 and id 7: the view with that id and everything
 * inside it keep their layout sizes, while its sibling outside doubles from 100 to 200.
 */
package location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewScalerTest {
    @Test
    public void aListedNestedViewAndItsSubtreeKeepTheirSize() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        FrameLayout listed = new FrameLayout(context);
        // This id matches the last argument of scaleViewTree. The child inside has no id, so it
        // keeps its size only because its parent has this one.
        listed.setId(7);
        View inside = new View(context);
        listed.addView(inside, new FrameLayout.LayoutParams(10, 10));
        View other = new View(context);
        root.addView(listed, new FrameLayout.LayoutParams(100, 100));
        root.addView(other, new FrameLayout.LayoutParams(100, 100));

        ViewScaler.scaleViewTree(root, 2f, 7);

        assertEquals(100, listed.getLayoutParams().width);
        assertEquals(10, inside.getLayoutParams().width);
        assertEquals(200, other.getLayoutParams().width);
    }
}
