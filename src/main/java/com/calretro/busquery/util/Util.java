package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queries over the loaded bus database (ReadBusInfoDB, ReadStopInfo) by position, name and id,
 * and the copy of downloaded arrival times (EstimateTimeInfo) into StopInfo rows. The StopInfo
 * objects returned are the database's own; the lists are new.
 */
public class Util {

	/**
	 * Runs task once, delay ms from now, on a Timer of its own. The Timer is cancelled when the
	 * task runs, so its thread ends.
	 */
	public static void scheduleOnce(final TimerTask task, long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				task.run();
			}
		}, delay);
	}

	/**
	 * Radius in metres of "near" for the nearest stops and arriving buses.
	 */
	public static double NearestThreshold = 500;

	/**
	 * Copies the current arrival estimate of each stop (key routeId, stop stopId) into it.
	 */
	public static void refreshArrivalTime(ArrayList<StopInfo> stopInfoList) {
		if (stopInfoList == null) {
			return;
		}
		for (StopInfo si : stopInfoList) {
			EstimateTimeInfo.getArrivalTime(si, si.routeId, si.stopId, "");
		}
	}

	/**
	 * Stops of a route in file order (direction, then sequence); empty when the route is unknown.
	 */
	public static ArrayList<StopInfo> getRouteStopById(String routeId) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stops != null) {
			list.addAll(stops);
		}
		return list;
	}

	/**
	 * Stops of the first route whose id or name is routeKey.
	 */
	public static ArrayList<StopInfo> getRouteStop(String routeKey) {
		for (String routeId : getRouteIds(routeKey)) {
			ArrayList<StopInfo> list = getRouteStopById(routeId);
			if (list.size() > 0) {
				return list;
			}
		}
		return new ArrayList<StopInfo>();
	}

	public static ArrayList<StopInfo> getStopInfoByStopName(String stopName) {
		return ReadStopInfo.getStopInfoByStopName(stopName);
	}

	/**
	 * Stops at the given stop locations, in the order of the ids; maxCount 0 means all.
	 */
	public static ArrayList<StopInfo> getStopInfoByStopLocationId(ArrayList<String> stopLocationIds, int maxCount) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		for (String id : stopLocationIds) {
			ArrayList stops = ReadStopInfo.getStopInfoByStopLocationId(id);
			if (stops != null) {
				list.addAll(stops);
			}
		}
		while (maxCount > 0 && list.size() > maxCount) {
			list.remove(list.size() - 1);
		}
		return list;
	}

	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double lon) {
		return getNearestStop(lat, lon, null, NearestThreshold);
	}

	/**
	 * Stops within radius metres, grouped by stop name (stops of the same name on both sides of
	 * a road share one entry), with their arrival times. routeIds, when not null, keeps only those
	 * routes.
	 */
	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double lon, ArrayList<String> routeIds, double radius) {
		HashMap<String, ArrayList<StopInfo>> nearStop = new HashMap<String, ArrayList<StopInfo>>();
		for (StopLocation sl : getStopLocationsWithin(lat, lon, radius)) {
			for (StopInfo si : getStopsAt(sl.locationId)) {
				if (routeIds != null && !routeIds.contains(si.routeId)) {
					continue;
				}
				ArrayList<StopInfo> list = nearStop.get(sl.name);
				if (list == null) {
					list = new ArrayList<StopInfo>();
					nearStop.put(sl.name, list);
				}
				list.add(si);
			}
		}
		for (ArrayList<StopInfo> list : nearStop.values()) {
			refreshArrivalTime(list);
		}
		return nearStop;
	}

	/**
	 * One stop per stop location within threshold metres, nearest first.
	 */
	public static ArrayList<StopInfo> getNearestStopInfo(double lat, double lon, double threshold) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		for (StopLocation sl : getStopLocationsWithin(lat, lon, threshold)) {
			ArrayList<StopInfo> stops = getStopsAt(sl.locationId);
			if (stops.size() > 0) {
				list.add(stops.get(0));
			}
		}
		return list;
	}

	/**
	 * Ids of the stop locations within threshold metres, nearest first.
	 */
	public static ArrayList<String> getNearestStopLocation(double lat, double lon, double threshold) {
		ArrayList<String> list = new ArrayList<String>();
		for (StopLocation sl : getStopLocationsWithin(lat, lon, threshold)) {
			list.add(sl.locationId);
		}
		return list;
	}

	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lon, double radius) {
		return getTransferStopInfo(lat, lon, radius, true);
	}

	/**
	 * Stops within radius metres, nearest first, with their arrival times. groupBusNumber keeps
	 * one stop (the nearest) per route and direction; otherwise every stop of every route is kept.
	 */
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lon, double radius, boolean groupBusNumber) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		HashSet<String> added = new HashSet<String>();
		for (StopLocation sl : getStopLocationsWithin(lat, lon, radius)) {
			for (StopInfo si : getStopsAt(sl.locationId)) {
				if (groupBusNumber && !added.add(si.routeId + "_" + si.goBack)) {
					continue;
				}
				list.add(si);
			}
		}
		refreshArrivalTime(list);
		return list;
	}

	/**
	 * Stop locations whose name contains the text or is contained in it (case and spaces
	 * ignored), exact names first. Empty when nothing matches.
	 */
	public static ArrayList<StopLocation> matchStopName(String text) {
		ArrayList<StopLocation> exact = new ArrayList<StopLocation>();
		ArrayList<StopLocation> similar = new ArrayList<StopLocation>();
		String key = text.replace(" ", "").toLowerCase();
		if (key.isEmpty()) {
			return exact;
		}
		for (Object o : ReadBusInfoDB.stopLocationList) {
			StopLocation sl = (StopLocation) o;
			String name = sl.name.replace(" ", "").toLowerCase();
			if (name.equals(key)) {
				exact.add(sl);
			} else if (!name.isEmpty() && (name.contains(key) || key.contains(name))) {
				similar.add(sl);
			}
		}
		exact.addAll(similar);
		return exact;
	}

	/**
	 * The buses that stop near the position: for each route and direction the nearest stop within
	 * NearestThreshold, soonest arrival first. routeKey (route id or name), when not null, keeps
	 * only that route.
	 */
	public static ArrayList<StopInfo> getNearestArrivalBus(double lat, double lon, String routeKey) {
		return getNearestArrivalBusToSomewhere(lat, lon, null, routeKey);
	}

	/**
	 * As getNearestArrivalBus, keeping only the buses that go on to a stop named toStation.
	 */
	public static ArrayList<StopInfo> getNearestArrivalBusToSomewhere(double lat, double lon, String toStation, String routeKey) {
		ArrayList<StopInfo> candidates = new ArrayList<StopInfo>();
		for (StopLocation sl : getStopLocationsWithin(lat, lon, NearestThreshold)) {
			candidates.addAll(getStopsAt(sl.locationId));
		}
		return selectBuses(candidates, toStation, routeKey);
	}

	/**
	 * The buses at the stops named fromStation (the one nearest the position per route and
	 * direction) that go on to a stop named toStation, soonest arrival first.
	 */
	public static ArrayList<StopInfo> getNearestArrivalBusFromToSomewhere(double lat, double lon, String fromStation, String toStation, String routeKey) {
		ArrayList<StopInfo> candidates = getStopsNamed(fromStation);
		sortByDistance(candidates, lat, lon);
		return selectBuses(candidates, toStation, routeKey);
	}

	/**
	 * The routes from a stop named fromStation to a stop named toStation: their stop at
	 * fromStation, one per route and direction.
	 */
	public static ArrayList getRouteInfoFromTo(String fromStation, String toStation) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		HashSet<String> added = new HashSet<String>();
		for (StopInfo si : getStopsNamed(fromStation)) {
			if (goesTo(si, toStation) && added.add(si.routeId + "_" + si.goBack)) {
				list.add(si);
			}
		}
		return list;
	}

	/**
	 * The number in a route name ("300" -> 300, "紅1" -> 1); names without one sort last.
	 */
	public static int getNumberOfRouteNameString(String routeName) {
		if (routeName == null) {
			return Integer.MAX_VALUE;
		}
		int start = 0;
		while (start < routeName.length() && !Character.isDigit(routeName.charAt(start))) {
			start++;
		}
		int end = start;
		while (end < routeName.length() && end - start < 9 && Character.isDigit(routeName.charAt(end))) {
			end++;
		}
		if (start == end) {
			return Integer.MAX_VALUE;
		}
		return Integer.parseInt(routeName.substring(start, end));
	}

	public static void printStopInfoList(ArrayList stopInfoList, boolean bDetail) {
		for (Object o : stopInfoList) {
			StopInfo si = (StopInfo) o;
			String line = si.routeName() + " " + si.goBack + " " + si.sequenceNo + " " + si.name() + " " + si.estimateTime;
			if (bDetail) {
				line += " " + si.routeId + " " + si.stopId + " " + si.stopLocationId + " " + si.lat() + "," + si.log();
			}
			System.out.println(line);
		}
	}

	private static ArrayList<StopLocation> getStopLocationsWithin(final double lat, final double lon, double radius) {
		ArrayList<StopLocation> list = new ArrayList<StopLocation>();
		final HashMap<StopLocation, Double> distance = new HashMap<StopLocation, Double>();
		for (Object o : ReadBusInfoDB.stopLocationList) {
			StopLocation sl = (StopLocation) o;
			double d = GPSDistance.GetDistance(lat, lon, sl.lat, sl.lon);
			if (d <= radius) {
				list.add(sl);
				distance.put(sl, d);
			}
		}
		Collections.sort(list, new Comparator<StopLocation>() {
			@Override
			public int compare(StopLocation s1, StopLocation s2) {
				return Double.compare(distance.get(s1), distance.get(s2));
			}
		});
		return list;
	}

	private static ArrayList<StopInfo> getStopsAt(String stopLocationId) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		ArrayList stops = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
		if (stops != null) {
			list.addAll(stops);
		}
		return list;
	}

	private static ArrayList<StopInfo> getStopsNamed(String stopName) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		if (stopName == null) {
			return list;
		}
		for (Object o : ReadBusInfoDB.stopLocationList) {
			StopLocation sl = (StopLocation) o;
			if (isSameStopName(sl, stopName)) {
				list.addAll(getStopsAt(sl.locationId));
			}
		}
		return list;
	}

	private static boolean isSameStopName(StopLocation sl, String stopName) {
		String key = stopName.replace(" ", "");
		return sl.name.replace(" ", "").equalsIgnoreCase(key) || (sl.nameSrc != null && sl.nameSrc.replace(" ", "").equalsIgnoreCase(key));
	}

	/**
	 * Whether the bus at si goes on (same direction, later in sequence) to a stop named toStation.
	 */
	private static boolean goesTo(StopInfo si, String toStation) {
		for (StopInfo next : getRouteStopById(si.routeId)) {
			if (next.goBack.equals(si.goBack) && next.sequenceNo > si.sequenceNo) {
				StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(next.stopLocationId);
				if (sl != null && isSameStopName(sl, toStation)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * From candidates ordered nearest first: the first per route and direction, of the wanted
	 * route, going to toStation (null: anywhere); with arrival times, soonest first.
	 */
	private static ArrayList<StopInfo> selectBuses(ArrayList<StopInfo> candidates, String toStation, String routeKey) {
		HashSet<String> routeIds = routeKey == null ? null : getRouteIds(routeKey);
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		HashSet<String> added = new HashSet<String>();
		for (StopInfo si : candidates) {
			if (routeIds != null && !routeIds.contains(si.routeId)) {
				continue;
			}
			if (added.contains(si.routeId + "_" + si.goBack)) {
				continue;
			}
			if (toStation != null && !goesTo(si, toStation)) {
				continue;
			}
			added.add(si.routeId + "_" + si.goBack);
			list.add(si);
		}
		refreshArrivalTime(list);
		// Buses with a time come first, soonest first; the rest keep their distance order.
		Collections.sort(list, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo s1, StopInfo s2) {
				boolean t1 = s1.estimateTime >= 0;
				boolean t2 = s2.estimateTime >= 0;
				if (t1 && t2) {
					return Integer.compare(s1.estimateTime, s2.estimateTime);
				}
				return t1 == t2 ? 0 : (t1 ? -1 : 1);
			}
		});
		return list;
	}

	private static void sortByDistance(ArrayList<StopInfo> list, final double lat, final double lon) {
		Collections.sort(list, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo s1, StopInfo s2) {
				return Double.compare(GPSDistance.GetDistance(lat, lon, s1.lat(), s1.log()),
						GPSDistance.GetDistance(lat, lon, s2.lat(), s2.log()));
			}
		});
	}

	/**
	 * Route ids for a route id or a route name (display or source name).
	 */
	private static HashSet<String> getRouteIds(String routeKey) {
		HashSet<String> ids = new HashSet<String>();
		if (ReadBusInfoDB.getRouteInfo(routeKey) != null) {
			ids.add(routeKey);
			return ids;
		}
		for (Object o : ReadBusInfoDB.getRouteInfoMap().values()) {
			RouteInfo ri = (RouteInfo) o;
			if (routeKey.equals(ri.name) || routeKey.equals(ri.nameSrc)) {
				ids.add(ri.routeId);
			}
		}
		return ids;
	}
}
