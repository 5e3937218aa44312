package com.calretro.busquery.dbinfo;

/**
 * One arrival estimate of a stop, kept by EstimateTimeInfo. estimateTime is in seconds, or a
 * status code (-1..-5, -98 show dataTime, -99 none).
 */
public class EstimateTimeStructure {
	public String plateNum;
	public String dataTime;
	public String auxInfo;
	public int estimateTime;
	public String platformNum;

	public EstimateTimeStructure(String plateNum, String dataTime, String auxInfo, int estimateTime, String platformNum) {
		this.plateNum = plateNum;
		this.dataTime = dataTime;
		this.auxInfo = auxInfo;
		this.estimateTime = estimateTime;
		this.platformNum = platformNum;
	}
}
