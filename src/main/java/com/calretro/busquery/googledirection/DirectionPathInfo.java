/*
 * Holds one directions step in public fields that only the constructor sets; DirectionRouteInfo
 * keeps these in its pathInfoList.
 */
package com.calretro.busquery.googledirection;

/**
 * One step of a route leg. The stop, vehicle and line fields are empty for non-transit steps.
 */
public class DirectionPathInfo {
	public String distance;
	public String duration;
	public String htmlInstructions;
	public String travelMode;
	public String arrivalStopName;
	public String departureStopName;
	public String vehicleType;
	public String lineName;
	public String vehicleName;
	/**
	 * Where the step begins and ends, as latitude and longitude pairs.
	 */
	public double beginLat;
	public double beginLng;
	public double endLat;
	public double endLng;

	/**
	 * The arrival stop name comes before the departure stop name in the argument list, so a caller
	 * that swaps them gets no error, only swapped fields.
	 */
	public DirectionPathInfo(String distance, String duration, String htmlInstructions, String travelMode,
			String arrivalStopName, String departureStopName, String vehicleType, String lineName, String vehicleName,
			double beginLat, double beginLng, double endLat, double endLng) {
		this.distance = distance;
		this.duration = duration;
		this.htmlInstructions = htmlInstructions;
		this.travelMode = travelMode;
		this.arrivalStopName = arrivalStopName;
		this.departureStopName = departureStopName;
		this.vehicleType = vehicleType;
		this.lineName = lineName;
		this.vehicleName = vehicleName;
		this.beginLat = beginLat;
		this.beginLng = beginLng;
		this.endLat = endLat;
		this.endLng = endLng;
	}
}
