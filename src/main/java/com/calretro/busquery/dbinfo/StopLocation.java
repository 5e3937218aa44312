package com.calretro.busquery.dbinfo;

import java.io.Serializable;

/**
 * One line of the stoplocation file: a physical stop shared by the routes that stop there.
 * name is the display name in the loaded language (also the key of stopLocationNameMap),
 * secondaryName the other language's name (null when not loaded), nameSrc the source name.
 */
public class StopLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public String locationId;
	public String name;
	public String secondaryName;
	public String nameSrc;
	public double lat;
	public double lon;
	public String bearing;

	public StopLocation(String locationId, String name, String secondaryName, String nameSrc, double lat, double lon, String bearing) {
		this.locationId = locationId;
		this.name = name;
		this.secondaryName = secondaryName;
		this.nameSrc = nameSrc;
		this.lat = lat;
		this.lon = lon;
		this.bearing = bearing;
	}
}
