package com.pelmelix.sdk.utility;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneName {
    public static String getTimeZoneName() {
        String timeZoneName = "";
        // The short name of the form in force now, daylight-saving or standard. If the lookup
        // throws AssertionError, an empty string is returned.
        try {
            timeZoneName = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT);
        } catch (java.lang.AssertionError ae) {
        }

        return timeZoneName;
    }
}
