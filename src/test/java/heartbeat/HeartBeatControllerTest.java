/*
 * Walks HeartBeatController through one day and expects codes that say what is new today: 1 for
 * nothing, 2 for only the key, 3 for only the global beat, and 4 for both.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    @Test
    public void codesTellWhetherTheKeyAndTheGlobalBeatAreNewToday() {
        Context context = RuntimeEnvironment.getApplication();
        // The calls share stored state in order. The first call records both fire-core and the
        // global beat, so the same key then gives 1 and a new key gives 2.
        HeartBeatController controller = new HeartBeatController(context, Collections.emptySet());
        assertEquals(4, controller.getHeartBeatCode("fire-core"));
        assertEquals(1, controller.getHeartBeatCode("fire-core"));
        assertEquals(2, controller.getHeartBeatCode("fire-iid"));
        // A global beat from an earlier day, with the key already seen today.
        context.getSharedPreferences("FirebaseAppHeartBeat", 0).edit().putLong("fire-global", 0).commit();
        assertEquals(3, controller.getHeartBeatCode("fire-core"));
    }
}
