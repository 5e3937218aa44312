/*
 * Holds one train run between two stations (train number, class, times, direction, route line,
 * delay, note) as a Serializable value whose public fields are set by the constructor and read
 * directly, as the booking records do.
 */
package com.calretro.busquerysystem.traininfo;

import java.io.Serializable;

/**
 * 車次資訊
 */
public class TrainStation implements Serializable {
	private static final long serialVersionUID = 5L;

	public String startStation;//起站
	public String endStation;//終站
	public String trainId; //車次
	public String trainClassName; //車次種類
	public String departureTime;//出發時間
	public String arrivalTime="";//到達時間
    public String seat="";
    public String note="";
    public String price="";
    public int iDelay=0;//誤點
    public int direction;
    public int line; //路線
	public TrainStation(String vStartStation, String vEndStation, String vTrainId,
                        String vTrainClassName, int vDirection, int  vLine,String vDepartureTime, String vArrivalTime,String pNote,int ipDelay) {
		startStation = vStartStation;
		endStation = vEndStation;
		trainId = vTrainId;
		trainClassName=vTrainClassName;
		departureTime = vDepartureTime;
		arrivalTime = vArrivalTime;
		direction = vDirection;
		note=pNote;
		// seat is always reset to empty and price keeps its empty default, since the constructor
		// takes neither.
		seat="";
		line=vLine;
		iDelay=ipDelay;
	}
}
