/*
 * Holds one arrival estimate in public fields that only the constructor sets; nothing here checks
 * or formats them.
 */
package com.calretro.busquery.prepareData;

/**
 * One estimate as parseEstimateJson prints it in debug mode.
 */
public class ArrivalRecord {
	public String key;
	public int minutes;
	public String updateTime;
	public String plateNumber;
	public String platform;
	public int sequenceNo;

	public ArrivalRecord(String key, int minutes, String updateTime, String plateNumber, String platform, int sequenceNo) {
		this.key = key;
		this.minutes = minutes;
		this.updateTime = updateTime;
		this.plateNumber = plateNumber;
		this.platform = platform;
		this.sequenceNo = sequenceNo;
	}
}
