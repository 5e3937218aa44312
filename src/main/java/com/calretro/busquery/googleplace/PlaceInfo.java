package com.calretro.busquery.googleplace;

/**
 * One place-search candidate. shortName, lat and log stay empty until setPlaceLocation is called
 * with the place's details.
 */
public class PlaceInfo
{
	public String placeName;
	public String shortName = "";
	public String placeId;
	public double lat;
	public double log;

	public PlaceInfo(String placeName, String placeId)
	{
		this.placeName = placeName;
		this.placeId = placeId;
	}

	public void setPlaceLocation(String name, double lat, double log)
	{
		this.shortName = name;
		this.lat = lat;
		this.log = log;
	}
}
