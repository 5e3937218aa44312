package com.calretro.busquery.util;

/**
 * A point given by latitude and longitude in degrees.
 */
public class LocationInfo {
	public double latitude;
	public double longitude;

	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
