/*
 * Holds one Wi-Fi sample and turns it into a CSV line; boxed fields let a missing value stay null
 * instead of a false zero.
 */
package com.pelmelix.sdk.vo;

/**
 * One Wi-Fi sample: a row of wifi_info_tbl.
 */
public class WifiNetworkInfo {
    public long id;
    public long timestamp;
    public String ssid;
    public String ipAddress;
    public Integer linkSpeed;
    public Integer frequency;
    public Integer rssi;
    public Long locationTime;
    public String provider;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
    public Long rxBytes;
    public Long txBytes;
    public int transmitted;

    /** One CSV row in the order of wifi_info_tbl's columns. */
    public static String toCsvString(WifiNetworkInfo info) {
        // Boxed nulls print as the word null, and transmitted is not written, so a line has 14
        // values; for example ssid Home with a null ipAddress gives ...,"Home",null,... in those
        // two places.
        return info.id + "," + info.timestamp + "," + quote(info.ssid) + "," + quote(info.ipAddress) + ","
                + info.linkSpeed + "," + info.frequency + "," + info.rssi + "," + info.locationTime + ","
                + quote(info.provider) + "," + info.latitude + "," + info.longitude + "," + info.accuracy + ","
                + info.rxBytes + "," + info.txBytes;
    }

    /**
     * Null or empty text gives null, which the caller's concatenation writes as null; any other
     * text gets one double quote on each side.
     */
    private static String quote(String text) {
        return text == null || text.isEmpty() ? null : "\"" + text + "\"";
    }
}
