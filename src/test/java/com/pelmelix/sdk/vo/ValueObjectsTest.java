/*
 * Checks that LocationEx and SignalState have value equality whose hashCode agrees with equals, so
 * a HashSet keeps only one of two equal objects.
 */
package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueObjectsTest {

    /**
     * Builds two fixes with the same time, provider and position, so they differ only in time zone
     * and mock flag.
     */
    private static LocationEx fix(String zone, int mock) {
        LocationEx fix = new LocationEx(LocationManager.GPS_PROVIDER);
        fix.setTime(1_000L);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.timeZoneId = zone;
        fix.isMockLocation = mock;
        return fix;
    }

    @Test
    public void equalValuesHashAlikeSoHashSetsKeepOne() {
        // Two equal fixes collapse to one set entry only if they also hash alike.
        assertEquals(1, new HashSet<>(Arrays.asList(fix("Europe/Berlin", 0), fix("Europe/Berlin", 0))).size());
        // The time zone and the mock flag both take part in equality.
        assertNotEquals(fix("Europe/Berlin", 0), fix("America/Phoenix", 0));
        assertNotEquals(fix("Europe/Berlin", 0), fix("Europe/Berlin", 1));

        SignalState state = new SignalState();
        state.cellId = 42;
        SignalState same = new SignalState();
        same.cellId = 42;
        // Two states that set only the same cellId, with every other field at its default, are
        // equal and hash alike.
        assertEquals(1, new HashSet<>(Arrays.asList(state, same)).size());
    }
}
