/*
 * Checks that getTimeZoneName names a zone that never observes daylight saving by the zone's short
 * standard-time display name.
 */
package com.pelmelix.sdk.utility;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class TimeZoneNameTest {

    @Test
    public void aZoneOnStandardTimeIsNamedByItsStandardName() {
        // The JVM-wide default time zone would leak into later tests, so it is saved here and
        // restored in finally.
        TimeZone saved = TimeZone.getDefault();
        // Arizona keeps standard time all year, while its zone has a daylight-saving name.
        TimeZone phoenix = TimeZone.getTimeZone("America/Phoenix");
        TimeZone.setDefault(phoenix);
        try {
            assertEquals(phoenix.getDisplayName(false, TimeZone.SHORT), TimeZoneName.getTimeZoneName());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
