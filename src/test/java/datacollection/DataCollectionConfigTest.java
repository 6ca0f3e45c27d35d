/*
 * Checks that a per-app boolean in device-protected shared preferences overrides
 * DataCollectionConfig's default of enabled, and only for the app named in the preferences file.
 */
package datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionConfigTest {
    @Test
    public void storedSettingWinsOverTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new DataCollectionConfig(context, "app1", null).dataCollectionEnabled);
        // The file name ends in the app name, so this write for app1 must leave app2 at its
        // default, as the last assertion checks. commit() writes synchronously, so the value is
        // stored before the next constructor reads it.
        ContextCompat.createDeviceProtectedStorageContext(context)
                .getSharedPreferences("com.google.firebase.common.prefs:app1", 0).edit()
                .putBoolean("firebase_data_collection_default_enabled", false).commit();
        assertFalse(new DataCollectionConfig(context, "app1", null).dataCollectionEnabled);
        assertTrue(new DataCollectionConfig(context, "app2", null).dataCollectionEnabled);
    }
}
