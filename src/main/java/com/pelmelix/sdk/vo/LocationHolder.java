/*
 * Holds either a Location or an int; the field that was not set stays null or 0.
 */
package com.pelmelix.sdk.vo;

import android.location.Location;

public class LocationHolder {
	public Location location;
	public int intValue;
	
	public LocationHolder(Location l) {
		location = l;
	}
	
	public LocationHolder(int i) {
		intValue = i;
	}
}
