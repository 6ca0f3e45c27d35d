/*
 * Expects HeartBeatStorage.recordIfNewDay to return true only for the first time stamp of a key on
 * each calendar day.
 */
package heartbeat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatStorageTest {
    @Test
    public void recordsOncePerCalendarDay() {
        HeartBeatStorage storage = new HeartBeatStorage(RuntimeEnvironment.getApplication());
        long day = 1_700_000_000_000L;
        assertTrue(storage.recordIfNewDay("key", day));
        assertFalse(storage.recordIfNewDay("key", day + 1000));
        // One second later is still the same day and gives false. Adding exactly 24 hours reaches
        // the next day and gives true again.
        assertTrue(storage.recordIfNewDay("key", day + 24 * 3600_000L));
    }
}
