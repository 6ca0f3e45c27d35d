/*
 * Checks that ElevationConfig reads the elevation-overlay flag and the surface colour from a
 * Material Components theme.
 */
package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import com.pelmelix.signaltracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElevationConfigTest {
    @Test
    public void readsTheThemesOverlaySettings() {
        ElevationConfig config = new ElevationConfig(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents));
        assertTrue(config.elevationOverlayEnabled);
        // Colours compare as ARGB ints, so the expected value includes the FF alpha byte.
        assertEquals(0xFF121212, config.colorSurface);
    }
}
