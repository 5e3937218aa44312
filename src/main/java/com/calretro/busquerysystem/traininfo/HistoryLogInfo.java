/*
 * Pairs a TrainStation row with a date string, both held as public fields.
 */
package com.calretro.busquerysystem.traininfo;

public class HistoryLogInfo {
	
	public TrainStation trainStation;
	public String date; 
	
	public HistoryLogInfo(TrainStation item,String today)
	{
		this.trainStation = item;
		this.date = today;
	}
}
