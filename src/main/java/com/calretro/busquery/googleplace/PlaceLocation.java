package com.calretro.busquery.googleplace;

/**
 * The name and position of one place id.
 */
public class PlaceLocation
{
	public String placeId;
	public String name;
	public double lat;
	public double log;

	public PlaceLocation(String placeId, String name, double lat, double lng)
	{
		this.placeId = placeId;
		this.name = name;
		this.lat = lat;
		this.log = lng;
	}
}
