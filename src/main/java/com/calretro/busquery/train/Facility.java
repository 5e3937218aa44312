package com.calretro.busquery.train;

/**
 * One station facility from the station JSON: a name and the URL of its plan image.
 */
public class Facility 
{
	public String name;
	public String url;
	
	public Facility(String name, String url)
	{
		this.name = name;
		this.url = url;
	}
}
