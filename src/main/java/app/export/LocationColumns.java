/*
 * Holds the column names that TelemetryDatabase.checkDatabase expects in location_tbl. Matching
 * ignores case, and the order here only sets the order in which missing names are reported.
 */
package app.export;

public class LocationColumns {
        public static final String[] columns = {
                "id",
                "transmitted",
                "timeStamp",
                "timeZoneId",
                "timeZoneOffset",
                "provider",
                "latitude",
                "longitude",
                "accuracy",
                "altitude",
                "bearing",
                "speed",
                "indoorOutdoorWeight"
        };
}
