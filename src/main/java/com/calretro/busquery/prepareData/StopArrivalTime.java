package com.calretro.busquery.prepareData;

/**
 * One bus due at a stop, as a stop board lists it (London countdown). arrivalTime is in
 * seconds, for ShowDetailInfo.convertEstimateTime.
 */
public class StopArrivalTime {
	public int arrivalTime;
	public String platform;
	public String lineName;
	public String destination;
}
