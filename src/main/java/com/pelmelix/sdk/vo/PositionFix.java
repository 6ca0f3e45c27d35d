/*
 * Plain value fields for one position fix; all default to zero.
 */
package com.pelmelix.sdk.vo;

public class PositionFix {
	public double latitude;
	public double longitude;
	public double altitude;

	public long time;
	public int fixType;
	public int fixStatus;

	public float accuracy;
	public int satellites;
}
