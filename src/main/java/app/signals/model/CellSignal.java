/*
 * Holds one cell-network signal sample with position, time and per-technology readings, and
 * exposes it through HistoryRecord. getRadioType derives a type code from signalType, and from
 * endcAvailable for LTE, then caches it. getLevelFor filters by that type and grades
 * signalStrength against the threshold row for the type, caching the grade too. Nothing here
 * clears either cache, so the fields they depend on should be set before the first call.
 */
package app.signals.model;

import history.HistoryRecord;

public class CellSignal implements HistoryRecord {

    @Override
    public int getId() {
        return 0;
    }

    /**
     * Memo for getRadioType; once it is set, later changes to signalType or endcAvailable no
     * longer affect the result.
     */
    public Integer cachedRadioType = null;
    /**
     * Memo for getLevelFor, filled on the first call whose types match, whichever types that call
     * named.
     */
    public Integer cachedLevel = null;

    public double latitude = 0;
    public double longitude = 0;
    public float accuracy = -1;

    public float signalQuality = 0;
    public float signalStrength = 0;

    public long timestamp = -1;
    public String provider = "";
    public String signalType = "";
    public String timeZone = "";

    public int ecio = 0;
    public int rsrp = 0;
    public int rsrq = 0;
    public int snr = 0;
    public int bitErrorRate = 0;
    public int networkMcc = 0;
    public int networkMnc = 0;
    public int roaming = 0;
    public Boolean endcAvailable;
    public Boolean carrierAggregation;
    public Integer nrSsRsrq;
    public Integer nrAsuLevel;
    public Integer nrCsiRsrp;
    public Integer nrCsiRsrq;
    public Integer nrCsiSinr;
    public Integer nrDbm;
    public Integer nrSsSinr;
    public Integer nrSsRsrp;
    public Integer nrLevel;

    @Override
    public int getLevel() {
        // Reports the radio type code (0 to 6) from getRadioType as the level, not a threshold
        // grade.
        return getRadioType();
    }
    /**
     * Returns -2 when the radio type is not one of the given types or has no thresholds.
     */
    @Override
    public int getLevelFor(int ...type) {
        // The type filter runs before the cache, so a request for other types returns -2 even when
        // a level is already cached.
        if (!matchesType(type)) {
            return -2;
        }
        if (null != cachedLevel) {
            return cachedLevel;
        }
        // Types 1 and 2 have no branch and fall through to -2; for example, "lte" without EN-DC is
        // type 5 and is graded against row 5.
        if (getRadioType() == 0) {
            cachedLevel = thresholdLevel(signalStrength, SIGNAL_THRESHOLDS[0]);
        }
        else if (getRadioType() == 3) {
            cachedLevel = thresholdLevel(signalStrength, SIGNAL_THRESHOLDS[3]);
        }
        else if (getRadioType() == 4) {
            cachedLevel = thresholdLevel(signalStrength, SIGNAL_THRESHOLDS[4]);
        } else if (getRadioType() == 5) {
            cachedLevel = thresholdLevel(signalStrength, SIGNAL_THRESHOLDS[5]);
        } else if (getRadioType() == 6) {
            cachedLevel = thresholdLevel(signalStrength, SIGNAL_THRESHOLDS[6]);
        } else {
            // The -2 is cached as well, so later calls for these types skip the type checks.
            cachedLevel = -2;
        }
        return cachedLevel;
    }
    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * An empty argument list matches nothing and returns false.
     */
    public final boolean matchesType(int ...type) {
        int t = getRadioType();
        for (int t1 : type) {
            if (t == t1) {
                return true;
            }
        }
        return false;
    }
    @Override
    public int matchesTypeCode(int ...type) {
        // Same test as matchesType, encoded as 1 for a match and 0 otherwise.
        return matchesType(type) ? 1 : 0;
    }

    /**
     * 0 = no signal, 1 = unknown, 2 = iwlan, 3 = 2G, 4 = 3G, 5 = 4G, 6 = 5G (or LTE with EN-DC).
     */
    
    public int getRadioType() {
        if (null != cachedRadioType) {
            return cachedRadioType;
        }
        // A null signalType yields 1 without caching, so the string is checked again on the next
        // call.
        if (null == signalType) {
            return 1;
        }
        if (    signalType.equalsIgnoreCase("hspa")
                || signalType.equalsIgnoreCase("hspap")
                || signalType.equalsIgnoreCase("ehrpd")
                || signalType.equalsIgnoreCase("evdo_a")
                || signalType.equalsIgnoreCase("evdo_b")
                || signalType.equalsIgnoreCase("evdo_o")
                || signalType.equalsIgnoreCase("hsupa")
                || signalType.equalsIgnoreCase("hsdpa")
                || signalType.equalsIgnoreCase("umts")
                || signalType.equalsIgnoreCase("td_scdma")
                || signalType.equalsIgnoreCase("wcdma")) {
            cachedRadioType = 4;
        } else if (    signalType.equalsIgnoreCase("cdma")
                || signalType.equalsIgnoreCase("edge")
                || signalType.equalsIgnoreCase("iden")
                || signalType.equalsIgnoreCase("gprs")
                || signalType.equalsIgnoreCase("1xrtt")
                || signalType.equalsIgnoreCase("gsm")) {
            cachedRadioType = 3;
        } else if (signalType.equalsIgnoreCase("nr")) {
            cachedRadioType = 6;
        } else if (signalType.equalsIgnoreCase("lte")) {
            // A null endcAvailable counts as false, so plain LTE stays 5.
            if (null != endcAvailable && endcAvailable) {
                cachedRadioType = 6;
            } else {
                cachedRadioType = 5;
            }
        } else if (signalType.equalsIgnoreCase("no_signal")) {
            cachedRadioType = 0;
        } else if (signalType.equalsIgnoreCase("iwlan")) {
            cachedRadioType = 2;
        } else {
            // Any string not listed above, including an empty one, maps to 1 and is cached.
            cachedRadioType = 1;
        }
        return cachedRadioType;
    }
    /**
     * Expects a descending row of at least four values and uses strict comparisons; with a row of
     * {-70,-85,-100,-110}, -90 fails the first two tests and passes the third, giving 1, while
     * -110 or lower gives -1.
     */
    public final int thresholdLevel(double signalStrength, int[] t) {
        if (signalStrength > t[0]) return 3;
        if (signalStrength > t[1]) return 2;
        if (signalStrength > t[2]) return 1;
        if (signalStrength > t[3]) return 0;
        return -1;
    }

    @Override
    public String toString() {
        // Leaves out the cached values, the NR readings and the EN-DC and carrier-aggregation
        // flags.
        return "lat="
                + latitude +
                " lng=" + longitude +
                " accuracy=" + accuracy +
                " signalQuality=" + signalQuality +
                " signalStrength=" + signalStrength +
                " date=" + timestamp +
                " provider=" + provider +
                " signalType=" + signalType +
                " timeZone " + timeZone +
                " ecio=" + ecio +
                " rsrp " + rsrp +
                " rsrq " + rsrq +
                " snr=" + snr +
                " bitErrorRate=" + bitErrorRate +
                " networkMcc=" + networkMcc +
                " networkMnc=" + networkMnc +
                " roaming=" + roaming;
    }
}
