/*
 * Serializable record of one bus's reported position: plate number, latitude and longitude, a
 * direction code, and speed and azimuth kept as strings, with a comma and space text form.
 */
package com.calretro.busquery.prepareData;

import java.io.Serializable;

public class BusLocationInfo implements Serializable
{

	public BusLocationInfo(String PlateNum, double Lat, double Log, int Direction, String Speed,String Azimuth)
	{
		this.plateNum = PlateNum;
		this.lat = Lat;
		this.log = Log;
		this.direction = Direction;
		this.speed = Speed;
		this.azimuth = Azimuth;
	}
	public String plateNum; 
	public double lat;
	public double log;
	public int direction;
	public String speed;
	public String azimuth;
	private static final long serialVersionUID = 1L;
	@Override
	public String toString()
	{
		// Example: plate ABC at 25.0, 121.5, direction 1, speed 30, azimuth 90 gives
		// "ABC,25.0,121.5,1 30 90".
		return this.plateNum+","+this.lat+","+this.log+","+this.direction+" "+this.speed+" "+this.azimuth;
	}
	
}
