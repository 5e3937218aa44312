/*
 * Holds one bus arrival record for a route at a stop: route, stop, direction flag, sequence,
 * seconds to arrival, platform and plate. Its bearing, position and name accessors each look the
 * stop up in ReadBusInfoDB.stopLocationIdMap by stopLocationId at call time, so that map must be
 * loaded before they are used. routeName asks ReadBusInfoDB by routeId in the same way.
 */
package com.calretro.busquery.dbinfo;

import java.io.Serializable;

public class StopInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
public String transferPlatform; //要轉乘的月台名稱
public String routeId;  //路線ID
public String stopId;   //站牌ID
public String stopLocationId; // for match StopLocation table
public String goBack; // 是否為去返程
public int sequenceNo;
public int estimateTime; //距離到站所需秒數
public String platform;  
public String plateNum;
public String nameEng;  //Stop英文名稱
/*
 * 以StopLocationId為主鍵下去找以及從route id 去找
 */
public StopInfo(String routeId,String stopId,String stopLocationId,String goBack,int sequenceNo,int estimateTime,String platform,String plateNum){
	this.routeId = routeId;
	this.stopId = stopId;
	this.stopLocationId = stopLocationId;
	this.goBack = goBack;
	this.sequenceNo = sequenceNo;
	this.estimateTime = estimateTime;
	this.platform = platform; 
	this.plateNum = plateNum;
}
/**
 * Returns an empty string, not null, when stopLocationId has no entry in the map; name and nameSrc
 * follow the same rule.
 */
public String bearing(){
	
		
	StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	if (sl == null) return "";
	return sl.bearing;
	
}	
/**
 * Falls back to 0.0 when the location is missing, so an unknown stop reads as coordinate 0 rather
 * than null; log does the same for the longitude.
 */
public Double lat(){
	
	StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	if (sl == null) return 0.0;
	return Double.valueOf(sl.lat);
	
} 
public Double log(){
	
	StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	if (sl == null) return 0.0;
	return Double.valueOf(sl.lon);
} 
public String name(){
	StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	if (sl == null) return "";
	return sl.name;
}
public String nameSrc(){
	StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
	if (sl == null) return "";
	return sl.nameSrc;
}	
public String routeName(){
	return ReadBusInfoDB.getRouteName(routeId);
}
	
}
