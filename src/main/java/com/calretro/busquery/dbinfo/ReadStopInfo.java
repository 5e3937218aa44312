/*
 * Loads a route-stop file into static indexes by stop location and by route, and records which
 * routes have stops in direction '0' and in direction '1'. A name search goes from
 * ReadBusInfoDB.stopLocationNameMap to stop-location ids and then into this class's index, so stop
 * locations must also be loaded before name searches can find anything. Reading again without
 * clear() appends to the existing tables.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ReadStopInfo {
	/**
	 * locationId -> list of StopInfo at that location across all routes, in file order.
	 */
	public static HashMap stopInfoByStopLocationId = new HashMap();
	/**
	 * routeId -> list of StopInfo in file order; the sequence number is stored in each entry but
	 * does not affect the order here.
	 */
	public static HashMap stopInfoByRouteId = new HashMap();
	public static HashSet usedStopLocationId = new HashSet();
	public static HashSet routeHasDirection0 = new HashSet();
	public static HashSet routeHasDirection1 = new HashSet();
	
	public static void clear() {
		stopInfoByStopLocationId.clear();
		stopInfoByRouteId.clear();
		usedStopLocationId.clear();
		routeHasDirection0.clear();
		routeHasDirection1.clear();
	}
	
	public static ArrayList getStopInfoByRouteId(String routeId) {
		return (ArrayList) stopInfoByRouteId.get(routeId);
	}
	
	public static ArrayList getStopInfoByStopLocationId(String stopLocationId) {
		return (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
	}
	
	/**
	 * Looks up the exact name as indexed by loadStopLocations. It returns an empty list, never
	 * null, for an unknown name, and ids that have no stop info add nothing.
	 */
	public static ArrayList getStopInfoByStopName(String stopName) {
		ArrayList stopNameSearchResult = new ArrayList();
		
		ArrayList arry = (ArrayList) ReadBusInfoDB.stopLocationNameMap.get(stopName);
		if (arry != null) {
			for (int i = 0; i < arry.size(); i++) {
				String id = (String) arry.get(i);
				ArrayList arry2 = (ArrayList) stopInfoByStopLocationId.get(id);
				if (arry2 != null) {
					stopNameSearchResult.addAll(arry2);
				}
			}
			
			return stopNameSearchResult;
		} else {
			return stopNameSearchResult; 
		}
	}

    public static HashSet getStopNameList() {
        return ReadBusInfoDB.stopLocationNameList;
    }
	
	/**
	 * True only when the route has at least one stop in direction '0' and at least one in
	 * direction '1'.
	 */
	public static boolean isTwoDirectionRoute(String routeId) {
		return routeHasDirection0.contains(routeId)&&routeHasDirection1.contains(routeId);
	}
	
	public static boolean readStopInfo(String fileName, String language) {
		return readStopInfo(fileName, language, null);
	}
	
	/**
	 * Fields: 0 direction, 1 sequence, 2 routeId, 3 name, 4 locationId with an optional '@@'
	 * estimate. A line with fewer than five fields ends the read with false, and lines added
	 * before it stay. A null filter keeps every route; otherwise routes whose id starts with any
	 * prefix are dropped.
	 */
	public static boolean readStopInfo(String fileName, String language, ArrayList filterIdArray) {
		boolean bRtv = true;

		try {
			String[] strArray = FileUtil.readLine(fileName);

			for (int i = 0; i < strArray.length; i++) {
				String aLine = strArray[i];
				String curLine[] = aLine.split(",");
				
				String routeId = curLine[2];
				
				if (filterIdArray != null) {
					// filter the route by station
					boolean bExclude = false;
					for (Object id : filterIdArray) {
						String fId = (String)id;
						if (routeId.startsWith(fId)) {
							bExclude = true;
							break;
						}
					}
					
					if (bExclude) {
						continue;
					}
				}
				
				String name = curLine[3];
				String locationId = curLine[4];
				int sequence = 0;
				
				// A sequence that cannot be parsed is stored as 0.
				try {
					sequence = Integer.parseInt(curLine[1]);
				} catch (Exception e) {
					
				}
				
				String direction = curLine[0];
				String nameEng = null;
				String westernNorthernName = null;
				String estimateString = null;
				
				// 'L12@@5' gives location 'L12' and an estimate of 5. A non-numeric estimate
				// leaves estimateTime as the constructor set it.
				if (locationId.contains("@@")) {
	                String[] loc = locationId.split("@@");
					
	                if (loc.length == 2) {
	                	locationId = loc[0];
	                	estimateString = loc[1];
	                }
				}
				
				StopInfo stopInfo = new StopInfo(routeId, name, locationId, direction,
												sequence, -99, nameEng, westernNorthernName);

				if (estimateString !=null) {
					try {
						stopInfo.estimateTime = Integer.parseInt(estimateString);
					} catch (NumberFormatException e) {
						
					}
				}

				ArrayList arry = (ArrayList) stopInfoByStopLocationId.get(locationId);
				if (arry != null) {
					arry.add(stopInfo);
				} else {
					arry = new ArrayList();
					arry.add(stopInfo);
					stopInfoByStopLocationId.put(locationId, arry);
				}

				ArrayList arry2 = (ArrayList) stopInfoByRouteId.get(routeId);
				if (arry2 != null) {
					arry2.add(stopInfo);
				} else {
					arry2 = new ArrayList();
					arry2.add(stopInfo);
					stopInfoByRouteId.put(routeId, arry2);
				}
				
				// Directions other than '0' and '1' are stored, but they count toward neither set.
				if (direction.equals("0")) {
					if (!routeHasDirection0.contains(routeId)) {
						routeHasDirection0.add(routeId);
					}
				}
				
				if (direction.equals("1")) {
					if (!routeHasDirection1.contains(routeId)) {
						routeHasDirection1.add(routeId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRtv = false;
		}

		return bRtv;
	}
	
	public static void reset() {
		stopInfoByStopLocationId = null;
		stopInfoByRouteId = null;
	}
}
