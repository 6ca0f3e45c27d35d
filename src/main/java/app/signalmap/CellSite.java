/*
 * Holds one cell site parsed from a JSON object of the nearby-sites response: identity, carrier
 * name, position, strongest recorded reading and a day-resolution date. It defines no equals or
 * hashCode, so lists and maps holding sites compare them by identity.
 */
package app.signalmap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CellSite {

    public String cellId;
    public double latitude;
    public double longitude;
    public double maxStrength;
    public Calendar timestamp;
    public String carrierName;

    /**
     * A missing field or an unparsable date throws IllegalArgumentException, so no half-filled
     * site (a missing max_strength would leave 0.0, ranked above every reading) is built.
     */
    public CellSite(JSONObject json_site) {
        try {
            this.cellId = json_site.getString("cell_id");
            // The values of mnc, mcc, carrier_abbr, carrier_id and network_type are discarded;
            // they are read only so that a missing or mistyped field throws.
            json_site.getInt("mnc");
            json_site.getInt("mcc");
            json_site.getString("carrier_abbr");
            json_site.getInt("carrier_id");
            this.carrierName = json_site.getString("carrier_name");
            JSONObject json_loc = json_site.getJSONObject("location");
            this.latitude = json_loc.getDouble("lat");
            this.longitude = json_loc.getDouble("lon");
            this.maxStrength = json_site.getDouble("max_strength");
            json_site.getString("network_type");
            this.timestamp = Calendar.getInstance();
            // Parsed in the default time zone, so the calendar lands at midnight of that day.
            this.timestamp.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(json_site.getString("date")));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
