/*
 * Checks how CellSite is built from a site JSON object. The date string becomes a Calendar
 * timestamp, and max_strength becomes maxStrength. An object without max_strength is refused with
 * IllegalArgumentException instead of being built with a default.
 */
package app.signalmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;



import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class SignalSiteMapTest {
    @Test
    public void siteDateIsReadAsDayOfMonth() throws Exception {
        // The date is read as month and day of month. Calendar months are zero-based, hence the
        // comparison with Calendar.MARCH.
        CellSite site = new CellSite(new JSONObject("{\"cell_id\":\"c\",\"mnc\":1,\"mcc\":262,\"carrier_abbr\":\"A\","
                + "\"carrier_id\":1,\"carrier_name\":\"A\",\"location\":{\"lat\":1,\"lon\":2},\"max_strength\":-60,"
                + "\"network_type\":\"4G\",\"date\":\"2026-03-05\"}"));
        assertEquals(Calendar.MARCH, site.timestamp.get(Calendar.MONTH));
        assertEquals(5, site.timestamp.get(Calendar.DAY_OF_MONTH));
        assertEquals(-60, site.maxStrength, 0);
    }

    @Test
    public void aSiteWithoutItsStrengthIsRefused() {
        // Built anyway, it would rank first with 0.0 dB.
        assertThrows(IllegalArgumentException.class, () -> new CellSite(new JSONObject("{\"cell_id\":\"c\",\"mnc\":1,\"mcc\":262,"
                + "\"carrier_abbr\":\"A\",\"carrier_id\":1,\"carrier_name\":\"A\",\"location\":{\"lat\":1,\"lon\":2},"
                + "\"network_type\":\"4G\",\"date\":\"2026-03-05\"}")));
    }
}
