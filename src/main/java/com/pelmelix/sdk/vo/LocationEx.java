/*
 * Extends the platform Location with a row id, a mock flag, the time zone at capture, a fix type,
 * an optional indoor/outdoor weight and three working fields. The copy constructor records the
 * default time zone at the fix time. toCsvString and toLogMessage export the core fields, either
 * as CSV text or as a built log message, and equals and hashCode compare the stored values.
 */
package com.pelmelix.sdk.vo;

import android.location.Location;

import com.pelmelix.sdk.messages.LocationLogMessage;

import java.util.Objects;
import java.util.TimeZone;

/**
 * LocationEx provides access to GPS data points.
 *
 */
public class LocationEx extends Location {

    /**
     * Row identifier, -1 until one is assigned.
     *
     */
    public long rowId = -1;

    /**
     * 1 if the location is a mock location.
     */
    public int isMockLocation;

    /**
     * The system default timezone ID when the location was created
     */
    public String timeZoneId;

    /**
     * The system default timezone offset at the time of the location
     */
    public int timeZoneOffset;

    /**
     * Note, the default value is -1
     */
    public int fixType = -1;

    /**
     * Note, the default value is null
     */
    public Float indoorOutdoorWeight = null;

    /**
     * None of the export or comparison methods below use this field; the copy constructor resets
     * it together with distanceMeters and elapsedOffset.
     */
    public boolean flagged = false;

    public double distanceMeters = 0;

    public long elapsedOffset = 0;

    public LocationEx(String provider) {
        super(provider);
    }

    /**
     * Only the platform fields are copied, so rowId stays -1, isMockLocation stays 0 and fixType
     * stays -1 even when the source is itself a LocationEx.
     */
    public LocationEx(Location location) {
        super(location);
		indoorOutdoorWeight = null;
        timeZoneId = TimeZone.getDefault().getID();
        // The offset is in milliseconds at the fix time and includes daylight saving, so a summer
        // fix in a zone at UTC-5 that moves forward an hour gives -14400000.
        timeZoneOffset = TimeZone.getDefault().getOffset(location.getTime());
        flagged = false;
        distanceMeters = 0;
        elapsedOffset = 0;
    }

	/**
	 * Convert the data into a string which can be placed in a CSV.
	 * @return String - Location data in a CSV format string
	 */
	public String toCsvString()
	{
		// Builds 13 columns in this order: row id, mock flag, time, zone id, zone offset,
		// provider, latitude, longitude, accuracy, altitude, bearing, speed, weight.
		StringBuilder sb = new StringBuilder();
		sb.append (rowId);
		sb.append( "," + (this.isMockLocation == 1 ? "true" : "false"));
		sb.append (","+getTime());
        // A null or empty zone id writes the bare word null, and a present id is written in double
        // quotes; the provider follows the same rule.
        sb.append( "," + ((timeZoneId != null && !timeZoneId.equalsIgnoreCase(""))? ("\""+timeZoneId+"\"") : null));
        sb.append( "," + timeZoneOffset);
        sb.append( "," + ((getProvider() != null && !getProvider().equalsIgnoreCase(""))? ("\""+getProvider()+"\"") : null));
        sb.append( "," + getLatitude());
		sb.append( "," + getLongitude());

        // Concatenating a null writes the literal word null, so a missing reading shows as null
        // rather than as 0.0.
        sb.append( "," + (hasAccuracy() ? getAccuracy() : null));
        sb.append( "," + (hasAltitude() ? getAltitude() : null));
        sb.append( "," + (hasBearing() ? getBearing() : null));
        sb.append( "," + (hasSpeed() ? getSpeed() : null));
        sb.append( "," + indoorOutdoorWeight);

		return sb.toString();
	}

    /**
     * Convert the Location to a LocationLogMessage.
     * Note, if a field has no value, do not write it into the message.
     *
     * @return The log message built from this location.
     */
    public LocationLogMessage toLogMessage() {
        // Unlike the CSV, this message does not carry rowId or the mock flag.
        LocationLogMessage.Builder builder = new LocationLogMessage.Builder();
        
        builder.time_stamp(getTime());
        builder.time_zone_id(timeZoneId);
        builder.time_zone_offset(timeZoneOffset);
        builder.provider(getProvider());
        builder.latitude(getLatitude());
        builder.longitude(getLongitude());
        // Each optional reading is set only when it is present, so an absent one stays unset
        // instead of being sent as 0.
        if (hasAccuracy()) {
            builder.accuracy(getAccuracy());
        }
        if (hasAltitude()) {
            builder.altitude(getAltitude());
        }
        if (hasBearing()) {
            builder.bearing(getBearing());
        }
        if (hasSpeed()) {
            builder.speed(getSpeed());
        }
        builder.indoorOutdoorWeight(indoorOutdoorWeight);

        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        // Readings are compared whatever their has flags say, and flagged, distanceMeters,
        // elapsedOffset and fixType play no part.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationEx that = (LocationEx) o;

        if (that.rowId != this.rowId) return false;
        if (that.isMockLocation != this.isMockLocation) return false;
        if (!Objects.equals(that.timeZoneId, this.timeZoneId)) return false;
        if (that.timeZoneOffset != this.timeZoneOffset) return false;
        if (that.getProvider().compareTo(getProvider()) != 0) return false;
        if (that.getTime() != this.getTime()) return false;
        if (that.getElapsedRealtimeNanos() != this.getElapsedRealtimeNanos()) return false;
        // Because these are primitive != tests on doubles, a NaN never matches, while 0.0 and -0.0
        // do match.
        if (that.getLatitude() != this.getLatitude()) return false;
        if (that.getLongitude() != this.getLongitude()) return false;
        if (that.getAltitude() != this.getAltitude()) return false;
        if (that.getSpeed() != this.getSpeed()) return false;
        if (that.getBearing() != this.getBearing()) return false;
        if (that.getAccuracy() != this.getAccuracy()) return false;
        if (!Objects.equals(that.indoorOutdoorWeight, this.indoorOutdoorWeight)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain over part of the equals fields; it leaves out rowId and elapsed
        // nanos, so equal objects still hash alike, and absent readings add 0.
        int result = 1;
        result = 31 * result + isMockLocation;
        result = 31 * result + (timeZoneId != null ? timeZoneId.hashCode() : 0);
        result = 31 * result + timeZoneOffset;
        result = 31 * result + getProvider().hashCode();
        result = 31 * result + Long.valueOf(getTime()).hashCode();
        result = 31 * result + Double.valueOf(getLatitude()).hashCode();
        result = 31 * result + Double.valueOf(getLongitude()).hashCode();
        result = 31 * result + (hasAltitude() ? Double.valueOf(getAltitude()).hashCode() : 0);
        result = 31 * result + (hasSpeed() ? Float.valueOf(getSpeed()).hashCode() : 0);
        result = 31 * result + (hasBearing() ? Float.valueOf(getBearing()).hashCode() : 0);
        result = 31 * result + (hasAccuracy() ? Float.valueOf(getAccuracy()).hashCode() : 0);
        result = 31 * result + (indoorOutdoorWeight != null ? Float.valueOf(indoorOutdoorWeight).hashCode() : 0);
        return result;
    }
}
