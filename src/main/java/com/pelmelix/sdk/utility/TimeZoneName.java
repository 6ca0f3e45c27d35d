package com.pelmelix.sdk.utility;

import java.util.TimeZone;

public class TimeZoneName {
    public static String getTimeZoneName() {
        String timeZoneName = "";
        // true asks for the daylight-saving form of the short name. If the lookup throws
        // AssertionError, an empty string is returned.
        try {
            timeZoneName = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
        } catch (java.lang.AssertionError ae) {
        }

        return timeZoneName;
    }
}
