package com.calretro.busquery.googledirection;

/**
 * One decoded polyline point of a QueryDirection result.
 */
public class LatLngPoint {
	public double lat;
	public double lng;

	public LatLngPoint(QueryDirection outer, double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
