/*
 * Keeps a process-wide, in-memory store of arrival estimates: arrivalTime maps a route key to a
 * map of stop id to EstimateTimeStructure, beside per-key update-time and event strings. The three
 * insert methods merge incoming rows by different rules: a newer dataTime wins, the shortest
 * estimate wins, or the last write wins. A plate string may carry next-bus data after a "<>"
 * separator. fillNextBusTime appends it, adjustPlateNum and modifyStopPlateNum use it to add
 * closely following buses, and extractPlateNum and setPlateNum move plates out and back per stop.
 * The maps are guarded by syncKey, except routeEvent, whose accessors lock the class monitor.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.MRTRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EstimateTimeInfo {
	/**
	 * Route key to update-time string; it is read and written only inside syncKey blocks.
	 */
	public static HashMap routeUpdateTime = new HashMap<String, String>();
	/**
	 * Route key to a HashMap of stop id to EstimateTimeStructure. The inner maps are created
	 * lazily by the insert methods and dropped by clear, so an absent key means no data for that
	 * route.
	 */
	public static HashMap arrivalTime = new HashMap<String, HashMap>();
	/**
	 * Accessed through static synchronized methods, so its lock is EstimateTimeInfo.class rather
	 * than syncKey.
	 */
	public static HashMap routeEvent = new HashMap<String, String>();
	/**
	 * The one monitor shared by arrivalTime and routeUpdateTime across all the locked methods
	 * below.
	 */
	public static Object syncKey = new Object();

	// Walks the stops in order and appends following buses' plates to each stop's plate number
	public static void adjustPlateNum(String key){
		synchronized(syncKey){
			try{
				HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
				if(estimateTimeMap == null){
					return;
				}

				//sort stops of the estimate time map
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(key);
				// Keeps only stops found in both the route's stop list and the estimate map;
				// estimate entries without stop info are dropped from the pass.
				ArrayList sortStopInfoList = new ArrayList();
				Iterator<String> estimateTime_it = estimateTimeMap.keySet().iterator();
				while(estimateTime_it.hasNext()){
					String stopId = estimateTime_it.next();
					StopInfo info = findStopInfoByStopId(stopInfoList,stopId);
					if(info != null){
						sortStopInfoList.add(info);
					}
				}
				Collections.sort(sortStopInfoList,new Comparator() { //從小到大
					 public int compare(Object o1, Object o2) {
						 StopInfo p1 = (StopInfo) o1; 
						 StopInfo p2 = (StopInfo) o2;
						 return p1.sequenceNo - p2.sequenceNo;
					 }
				 });
				
				// Shared across the whole ordered walk, so a plate appended at an earlier stop is
				// not appended again at any later stop.
				HashSet addedPlate = new HashSet();

				Iterator<StopInfo> stopInfoIterator = sortStopInfoList.iterator();
				while(stopInfoIterator.hasNext()){
					StopInfo nowInfo = stopInfoIterator.next();
					
					EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(nowInfo.stopId);
					String plateNum = timeStructure.plateNum;
					if(plateNum != null){
						// Plates without "<>" have had no next-bus data filled in and are left as
						// they are; the "null" placeholder written by fillNextBusTime is skipped
						// too.
						int index = plateNum.indexOf("<>");
						if(index >= 0){
							String nextInfo = plateNum.substring(index+2);
							plateNum = plateNum.substring(0,index);
							if(!plateNum.isEmpty() && !plateNum.equals("null")){
								addedPlate.add(plateNum);
								// The estimate is divided by 60 to match the minute values in
								// nextInfo, e.g. 150 becomes 2. Only the part before "<>" is
								// rewritten, so nextInfo stays available for later calls.
								plateNum = modifyStopPlateNum(addedPlate,plateNum,nextInfo,timeStructure.estimateTime/60);
								timeStructure.plateNum = plateNum+"<>"+nextInfo;
							}
						}
					}
				}
			}catch(Exception e){
	
			}
		}
	}
	
	/**
	 * Returns true as soon as any stop of the key has an estimate other than -1; a missing key or
	 * all -1 values gives false.
	 */
	public static boolean checkEstimateTime(String key){
		HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
		if(estimateTimeMap != null){
			Iterator<String> stopId_it = estimateTimeMap.keySet().iterator();
			while(stopId_it.hasNext()){
				String stopId = stopId_it.next();
				EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if(timeStructure.estimateTime != -1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * After removal, getArrivalTime on a StopInfo reports -99 for every stop of this key.
	 */
	public static void clear(String key){
		synchronized(syncKey){
			arrivalTime.remove(key);
		}
	}
	
	/**
	 * Also drops any "<>" next-bus suffix, because the whole string is nulled. For a missing key
	 * the null map throws inside the try, so nothing changes.
	 */
	public static void clearPlateNum(String key){
		synchronized(syncKey){
			
			try{
				HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
				Iterator<String> stopId_it = estimateTimeMap.keySet().iterator();
				while(stopId_it.hasNext()){
					String stopId = stopId_it.next();
					EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
					if(timeStructure != null){
						timeStructure.plateNum = null;
					}
				}
			}catch(Exception e){
	
			}
		}
	}
	
	/**
	 * Returns null when either the stop list or the estimate map is missing. Otherwise it returns
	 * stop id to a set of plates, visiting stops in stop-list order.
	 */
	public static HashMap extractPlateNum(String key){
		synchronized(syncKey){
			HashMap plateInfoMap = new HashMap();
			try{
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(key);
				if(stopInfoList == null){
					return null;
				}
				
				HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
				if(estimateTimeMap == null){
					return null;
				}
				
				Iterator<StopInfo> stopInfoIterator = stopInfoList.iterator();
				while(stopInfoIterator.hasNext()){
					StopInfo nowInfo = stopInfoIterator.next();
					
					EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(nowInfo.stopId);
					if(timeStructure != null){
						String plateNum = timeStructure.plateNum;
						if(plateNum != null && !plateNum.isEmpty()){
									// Only the text before "<>" counts; an empty or "null" plate
									// means no bus at this stop, and the stop is skipped. A plate
									// without "<>" is used whole.
									int index = plateNum.indexOf("<>");
									if(index >= 0){
										plateNum = plateNum.substring(0,index);
										if(plateNum.isEmpty() || plateNum.equals("null")){
											continue;
										}

									}
									// Each stop id has one estimate entry, so a set grows past one
									// plate only when the stop list names the same stop twice.
									HashSet set = (HashSet)plateInfoMap.get(nowInfo.stopId);
									if(set == null){
										set = new HashSet();
										plateInfoMap.put(nowInfo.stopId, set);
									}
									// Strips every "@@", e.g. "AB@@12" becomes "AB12".
									plateNum = plateNum.replace("@@","");
									set.add(plateNum);
						}
					}
				}
			}catch(Exception e){
	
			}
			return plateInfoMap;
		}
	}

	/**
	 * nextBusMap goes from stop id to a next-bus string. The suffix is appended at most once,
	 * because the contains check stops repeated calls from stacking it. A stop with no plate gets
	 * the literal "null" placeholder, so the separator is still there for adjustPlateNum and
	 * extractPlateNum.
	 */
	public static void fillNextBusTime(String key,HashMap nextBusMap){
		synchronized(syncKey){
			
			try{
				if(nextBusMap == null){
					return;
				}
				HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
				if(estimateTimeMap == null){
					return;
				}

				Iterator<String> stopId_it = nextBusMap.keySet().iterator();
				while(stopId_it.hasNext()){
					String stopId = stopId_it.next();
					EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
					if(timeStructure != null){
						String nextBusInfo = (String) nextBusMap.get(stopId);
						if(nextBusInfo != null && !nextBusInfo.isEmpty()){
							if(timeStructure.plateNum != null && !timeStructure.plateNum.isEmpty()){
								if(!timeStructure.plateNum.contains("<>")){
									timeStructure.plateNum = timeStructure.plateNum+"<>"+nextBusInfo;
								}
							}
							else{
								timeStructure.plateNum = "null"+"<>"+nextBusInfo;
							}
						}
					}
				}
			}catch(Exception e){
	
			}
		}
	}
	
	
	/**
	 * Linear scan that returns the first StopInfo with an equal stopId, or null.
	 */
	public static StopInfo findStopInfoByStopId(ArrayList list,String stopId){
		Iterator<StopInfo> it = list.iterator();
		while(it.hasNext()){
			StopInfo info = it.next();
			if(info.stopId.equals(stopId)){
				return info;
			}
		}
		return null;
	}
	
	/**
	 * A null list or no match gives the empty string, not null.
	 */
	public static String findStopName(ArrayList list,String stopId){
		if(list != null){
			Iterator<StopInfo> it = list.iterator();
			while(it.hasNext()){
				StopInfo info = it.next();
				if(info.stopId.equals(stopId)){
					return info.name();
				}
			}
		}
		return "";
	}
	
	/**
	 * Returns the raw estimate as a decimal string, e.g. 120 gives "120" and a code such as -1
	 * gives "-1"; it returns null when the route or stop is absent.
	 */
	public static String getArrivalTime(String key, String stopId) {
		synchronized(syncKey){
			HashMap estimateTimeMap =(HashMap)arrivalTime.get(key);
			if (estimateTimeMap == null)
			{
				return null;
			}
			else
			{
				EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if (timeStructure == null)
				{
					return null;
				}
				else
				{
					return ((new StringBuilder(String.valueOf(timeStructure.estimateTime))).toString());
				}
			}
		}
	}	
	
	/**
	 * Copies the stop's estimate, platform and plate into info in place, and uses -99 to mark a
	 * route or stop with no data.
	 */
	public static void getArrivalTime(StopInfo info, String key, String stopId, String app) {
		// MRT routes other than tam and kmr are left untouched
	    if(MRTRoute.isMRTRoute(info.routeId) && !info.routeId.startsWith("tam") && !info.routeId.startsWith("kmr")){
	    	return;
	    }
		synchronized(syncKey){
			HashMap estimateTimeMap =(HashMap)arrivalTime.get(key);
			if (estimateTimeMap == null)
			{
				info.estimateTime = -99;
				info.platform = "";
				info.plateNum = null;
			}
			else
			{
				EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if (timeStructure == null)
				{
					info.estimateTime = -99;
					info.platform = "";
					info.plateNum = null;
				}
				else
				{
					info.platform = timeStructure.platformNum;
					info.estimateTime = timeStructure.estimateTime;
					info.plateNum = timeStructure.plateNum;

					// For -98 the platform field carries dataTime. For the three city groups,
					// dataTime and platformNum are joined, e.g. "d" and "p" give "d@@p", and a
					// null platformNum gives "d@@null".
					if(timeStructure.estimateTime == -98){
						if(DownloadEstimateTime.isSupportedGFTSCity(info.routeId) ||
								DownloadEstimateTime.isCTAGroupCity(info.routeId)||
					    		DownloadEstimateTime.isOCTGroupCity(info.routeId)){
							info.platform = timeStructure.dataTime+"@@"+timeStructure.platformNum;
						}
						else{
							info.platform = timeStructure.dataTime;
						}
					}

				}
			}
		}
	}
	
	
	/**
	 * Returns the stored object itself, so changes a caller makes to its fields alter the shared
	 * store without holding syncKey.
	 */
	public static EstimateTimeStructure getEstimateTimeStructure(String key, String stopId)
	{
		synchronized(syncKey){
			
			EstimateTimeStructure timeStructure = null;
			HashMap estimateTimeMap =(HashMap)arrivalTime.get(key);
			if (estimateTimeMap == null)
			{
				return null;
			}
			else
			{
				timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				return timeStructure;
			}
		}
	}
	
	/**
	 * Locks EstimateTimeInfo.class, which is a different monitor from syncKey.
	 */
	public static synchronized String getRouteEvent(String key)
	{
		return (String)routeEvent.get(key);
	}
	
	public static String getRouteUpdateTime(String key){
		synchronized(syncKey){
			return (String)routeUpdateTime.get(key);
		}
	}
	
	/**
	 * dataTime strings are compared with String.compareTo, so ordering is lexicographic: "2"
	 * counts as newer than "10".
	 */
	public static void insertEstimateTime(String key, String stopId, String plateNum, String dataTime, String auxInfo, int estimateTime, String platformNum)
	{
		synchronized(syncKey){
			
			HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
			if(estimateTimeMap == null){
				HashMap stopTimeMap = new HashMap();
				stopTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				arrivalTime.put(key, stopTimeMap);   
			}
			else
			{
				EstimateTimeStructure oldTimeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if(oldTimeStructure == null){
					estimateTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				}
				else if(dataTime.compareTo(oldTimeStructure.dataTime)>0){//需要記住上次更新的時間，並與此次比較
					oldTimeStructure.dataTime = dataTime;
					oldTimeStructure.estimateTime = estimateTime;
					// "null" and empty platforms are stored as real null.
					if(platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())){
						platformNum = null;
					}
					oldTimeStructure.platformNum = platformNum;
				}
				else if(dataTime.compareTo(oldTimeStructure.dataTime) ==0 && !plateNum.equals("-1") && !plateNum.isEmpty()){
					if((oldTimeStructure.plateNum == null || oldTimeStructure.plateNum.equals("-1")) || (!oldTimeStructure.plateNum.equals("-1") && estimateTime < oldTimeStructure.estimateTime)){
						oldTimeStructure.dataTime = dataTime;
						oldTimeStructure.estimateTime = estimateTime;
						oldTimeStructure.plateNum = plateNum;
						if(platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())){
							platformNum = null;
						}
						oldTimeStructure.platformNum = platformNum;
					}
				}
			}
		}
	}
	
	/**
	 * Takes auxInfo before dataTime, the reverse of insertEstimateTime's order, but passes both to
	 * the constructor in the same order. It keeps the soonest arrival whatever dataTime is: an
	 * existing 300 is replaced by 240 and kept against 360.
	 */
	public static void insertLondonEstimateTime(String key, String stopId, String plateNum, String auxInfo, String dataTime, int estimateTime, String platformNum)
	{
		synchronized(syncKey){
			
			HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
			if(estimateTimeMap == null){
				HashMap stopTimeMap = new HashMap();
				stopTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				arrivalTime.put(key, stopTimeMap);   
			}
			else
			{
				EstimateTimeStructure oldTimeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if(oldTimeStructure == null){
					estimateTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				}
				else if(estimateTime < oldTimeStructure.estimateTime){
					oldTimeStructure.dataTime = dataTime;
					oldTimeStructure.estimateTime = estimateTime;
					oldTimeStructure.plateNum = plateNum;
					if(platformNum != null && (platformNum.equals("null") || platformNum.isEmpty())){
						platformNum = null;
					}
					oldTimeStructure.platformNum = platformNum;
				}
			}
		}
	}
	
	/**
	 * Last write wins for every field except auxInfo, and "null" or empty platforms are stored
	 * unchanged.
	 */
	public static void insertSingaporeEstimateTime(String key, String stopId, String plateNum, String dataTime, String auxInfo, int estimateTime, String platformNum)
	{
		synchronized(syncKey){
			HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
			if(estimateTimeMap == null){
				HashMap stopTimeMap = new HashMap();
				stopTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				arrivalTime.put(key, stopTimeMap);   
			}
			else
			{
				EstimateTimeStructure oldTimeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if(oldTimeStructure == null){
					estimateTimeMap.put(stopId, new EstimateTimeStructure(plateNum,dataTime,auxInfo,estimateTime,platformNum));
				}
				else{
					oldTimeStructure.dataTime = dataTime;
					oldTimeStructure.estimateTime = estimateTime;
					oldTimeStructure.plateNum = plateNum;
					oldTimeStructure.platformNum = platformNum;
				}
			}
		}
	}
	
	/**
	 * True whenever the key is present, even if its stop map is empty.
	 */
	public static boolean isExistRouteArrivalTime(String routeId){
		HashMap estimateTimmeMap = (HashMap)arrivalTime.get(routeId);
        if(estimateTimmeMap == null)
        	return false;
        else
        	return true;
	
	}
	
	public static String modifyStopPlateNum(HashSet addedPlate,String mpPlate,String arrivalTimeInfo,int estimateTime){
		try{
			if(estimateTime < 0 || arrivalTimeInfo == null || arrivalTimeInfo.isEmpty() || mpPlate == null || mpPlate.isEmpty()){
				return mpPlate;
			}
			// entries are "plate@minutes" separated by "@@"
			String allAfterBusString[] = arrivalTimeInfo.split("@@");
			for(int i = 0;i < allAfterBusString.length;i++){
				String plateInfo[] = allAfterBusString[i].split("@");
				if(plateInfo.length == 2){
					int nextEstimateTime = -1;
					try{
						// A non-numeric minute value leaves -1, so the entry fails the check below
						// and is skipped.
						nextEstimateTime =  Integer.parseInt(plateInfo[1]);
					}catch(Exception e){
						
					}
					if(nextEstimateTime >= 0 && estimateTime <= nextEstimateTime && nextEstimateTime-estimateTime <= 2 && !plateInfo[0].equals(mpPlate) && !addedPlate.contains(plateInfo[0])){
						addedPlate.add(plateInfo[0]);
						mpPlate += "\n"+plateInfo[0];
					}
				}
			}
		}catch(Exception e){
			
		}
		return mpPlate;
	}
	
	static public void printEstimateTime()
	{
		// Delegates with false.
		printEstimateTime(false);
	}
	
	/**
	 * Prints each route's event line, then the stops in stop-list order, with estimates of 0 or
	 * more in whole minutes (150 gives 2) and negative codes as they are. Listed stops without an
	 * estimate get a "not found" line, and estimate entries missing from the stop list are not
	 * printed.
	 */
	static public void printEstimateTime(boolean full)
	{
		synchronized(syncKey){
			
			System.out.println("EstimateTime Info----------");
			Iterator itRoute = arrivalTime.keySet().iterator();
			while(itRoute.hasNext()){
				String key = (String)itRoute.next();
				String temp = "RouteEvent: "+getRouteEvent(key);
				System.out.println(temp);
				ArrayList list = ReadStopInfo.getStopInfoByRouteId(key);
				if(list == null){
					continue;
				}
				for(int i=0;i<list.size();i++){
					StopInfo info = (StopInfo)list.get(i);
					HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
					boolean found = false;
					Iterator it = estimateTimeMap.keySet().iterator();
					while(it.hasNext()){
						String stopId = (String)it.next();
						EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
						if(stopId.equals(info.stopId)){
							found = true;
							int estTime = timeStructure.estimateTime;
							if(estTime>=0){
								estTime = estTime/60;
							}
							temp = "" + info.sequenceNo+" "+key+" "+stopId+" "+ estTime
									+"\t"+info.name()+" "+timeStructure.dataTime
									+" "+timeStructure.plateNum+" "+
								(timeStructure.platformNum==null?"<>":timeStructure.platformNum);
							System.out.println(temp);	
						}
					}
					if(!found){
						temp = "*********"+" not found "+info.sequenceNo+" "+info.name()+" "+
								info.stopId;
						System.out.println(temp);
					}
				}
			}
		}
	}

	/**
	 * Writes HashSet.toString output, e.g. "[A, B]" in hash order, which replaces any "<>" suffix.
	 * Stops with no estimate entry are ignored.
	 */
	public static void setPlateNum(String key,HashMap allPlateInfoHM){
		synchronized(syncKey){
			
			HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
			if(estimateTimeMap == null){
				return;
			}
			Iterator<String> estimateTime_it = allPlateInfoHM.keySet().iterator();
			while(estimateTime_it.hasNext()){
				String stopId = estimateTime_it.next();
				EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
				if(timeStructure != null){
					HashSet set = (HashSet)allPlateInfoHM.get(stopId);
					String plateInfo = set.toString();
					timeStructure.plateNum = plateInfo;
				}
			}
		}
	}

	
	/**
	 * Same class-monitor lock as getRouteEvent.
	 */
	public static synchronized void setRouteEvent(String key,String dataTime)
	{
		routeEvent.put(key, dataTime);
	}
	
	public static void setRouteUpdateTime(String key,String dataTime){
		synchronized(syncKey){
			routeUpdateTime.put(key, dataTime);
		}
	}
	
	/**
	 * Builds a comma-terminated list of minute values in stop-list order for every route, e.g. 120
	 * and -1 give "2,-1,". Route order follows HashMap iteration.
	 */
	public static String toPrintString(){
		StringBuilder sb = new StringBuilder();
		synchronized(syncKey){
		Iterator itRoute = arrivalTime.keySet().iterator();
		while(itRoute.hasNext()){
			String key = (String)itRoute.next();
			ArrayList list = ReadStopInfo.getStopInfoByRouteId(key);
			if(list == null){
				continue;
			}
			for(int i=0;i<list.size();i++){
				StopInfo info = (StopInfo)list.get(i);
				HashMap estimateTimeMap = (HashMap)arrivalTime.get(key);
				Iterator it = estimateTimeMap.keySet().iterator();
				while(it.hasNext()){
					String stopId = (String)it.next();
					EstimateTimeStructure timeStructure = (EstimateTimeStructure)estimateTimeMap.get(stopId);
					if(stopId.equals(info.stopId)){
						int estTime = timeStructure.estimateTime;
						if(estTime>=0){
							estTime = estTime/60;
						}
						String temp = estTime +",";
						sb.append(temp);
					}
				}
			}
		}
		}
        return sb.toString();
	}
}
