/*
 * Serialises the inherited signal fields for the no-network case, either as a CSV row or as a
 * NoNetworkSignalInfoMessage built through its builder.
 */
package com.pelmelix.sdk.vo;

import com.pelmelix.sdk.messages.NoNetworkSignalInfoMessage;

public class NoNetworkSignalInfo extends MobileNetworkSignalInfo
{
    /**
     * Columns in order: id, transmitted, time stamp, zone, offset, phone type, location time,
     * provider, latitude, longitude, accuracy, operator, MCC, MNC. Non-empty strings are
     * double-quoted, and null or empty ones print as bare null. A transmitted value of 1 gives
     * true; anything else gives false.
     */
    public String toCsvString() {
        StringBuilder sb = new StringBuilder(String.valueOf(id));
        sb.append("," + (transmitted == 1 ? "true" : "false") + "," + timeStamp);
        sb.append("," + (timeZone != null && !timeZone.equalsIgnoreCase("") ? "\"" + timeZone + "\"" : null) + "," + timeZoneOffset);
        sb.append("," + ((phoneType == null || phoneType.equalsIgnoreCase("")) ? null : "\"" + phoneType + "\"") + "," + locationTimeStamp);
        sb.append("," + ((locationProvider == null || locationProvider.equalsIgnoreCase("")) ? null : "\"" + locationProvider + "\"") + "," + latitude);
        sb.append("," + longitude);
        sb.append("," + accuracy);
        sb.append("," + ((simOperatorName == null || simOperatorName.equalsIgnoreCase("")) ? null : "\"" + simOperatorName + "\"") + "," + simMcc + "," + simMnc);
        return sb.toString();
    }

    public NoNetworkSignalInfoMessage toNoSignalInfoMessage() {
        // Passes the same fields, except id and transmitted, through the builder setters.
        NoNetworkSignalInfoMessage.Builder no = new NoNetworkSignalInfoMessage.Builder();
        no.timeStamp(timeStamp);
        no.timeZone(timeZone);
        no.timeZoneOffset(timeZoneOffset);
        no.phoneType(phoneType);
        no.locationTimeStamp(locationTimeStamp);
        no.locationProvider(locationProvider);
        no.latitude(latitude);
        no.longitude(longitude);
        no.accuracy((double) accuracy);
        no.simOperatorName(simOperatorName);
        no.simMnc(simMnc);
        no.simMcc(simMcc);
        return no.build();
    }

    public String timeZoneId = "";

    public Long timeZoneOffset = null;

    public NoNetworkSignalInfo() {
    }
}
