/*
 * Holds one station's name, English name, code, lat and log values and facility list; the
 * constructor assigns each argument to its field, keeping the given list reference.
 */
package com.calretro.busquery.train;

import java.util.ArrayList;

public class TrainStationInfo 
{
	public String name;
	public String nameEng;	
	String code;
	public double lat;
	public double log;
	public ArrayList facility;
	
	public TrainStationInfo(String name, String nameEng, String code, 
			double lat, double log, ArrayList facility)
	{
		this.name = name;
		this.nameEng = nameEng;
		this.code = code;
		this.lat = lat;
		this.log = log;
		this.facility = facility;
	}
}
