/*
 * Holds one route leg in public fields that only the constructor sets; QueryThread leaves a list
 * of these legs in QueryDirection.directionRouteInfoList.
 */
package com.calretro.busquery.googledirection;

import java.util.ArrayList;

/**
 * One route leg: its addresses, times, totals, the DirectionPathInfo steps and the whole
 * polyline as "lat,lng,lat,lng...".
 */
public class DirectionRouteInfo {
	public String startAddress;
	public String endAddress;
	public String arrivalTime;
	public String departureTime;
	public String distance;
	public String duration;
	/**
	 * Raw list whose elements are DirectionPathInfo steps, so readers must cast each one.
	 */
	public ArrayList pathInfoList;
	public String polyline;

	/**
	 * arrivalTime comes before departureTime in the argument list.
	 */
	public DirectionRouteInfo(String startAddress, String endAddress, String arrivalTime, String departureTime,
			String distance, String duration, ArrayList pathInfoList, String polyline) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.arrivalTime = arrivalTime;
		this.departureTime = departureTime;
		this.distance = distance;
		this.duration = duration;
		this.pathInfoList = pathInfoList;
		this.polyline = polyline;
	}
}
