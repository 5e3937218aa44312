package com.calretro.busquery.prepareData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

/**
 * Bus positions, next-bus times and route maps of a route from the own server, the guess of the
 * buses after the next one, and the nearest MRT stations in the loaded DB.
 *
 * Next-bus info is kept per route as stop id -> "plate@minutes@@plate@minutes" (the buses after
 * the one the arrival estimate shows) and written into EstimateTimeInfo after each download.
 */
public class MrtNearestStationLookup {

	static HashMap<String, HashMap<String, String>> nextBusCache = new HashMap<String, HashMap<String, String>>();
	static String singaporeKey = "";

	public static void setSingaporeAPI(String key) {
		singaporeKey = key;
	}

	/**
	 * The buses of a route now on the road; null when the server can't be had.
	 */
	public static ArrayList<BusLocationInfo> getBusLocation(String routeId) {
		JSONArray jArr = GtfsStopScheduleLookup.getJSONArray("cgi-bin/getBusLocation.pl?routeid="
				+ GtfsStopScheduleLookup.enc(routeId));
		if (jArr == null)
			return null;
		ArrayList<BusLocationInfo> list = new ArrayList<BusLocationInfo>();
		try {
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				list.add(new BusLocationInfo(jObj.getString("p"), jObj.getDouble("lat"), jObj.getDouble("lon"),
						jObj.getInt("d"), jObj.optString("s"), jObj.optString("a")));
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	/**
	 * stop id -> plates of the buses nearest to that stop (each bus at the nearest stop of its
	 * direction); null when the positions can't be had.
	 */
	public static HashMap<String, HashSet<String>> getBusNearStop(String routeId) {
		ArrayList<BusLocationInfo> buses = getBusLocation(routeId);
		if (buses == null)
			return null;
		HashMap<String, HashSet<String>> nearStop = new HashMap<String, HashSet<String>>();
		ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (siList == null)
			return nearStop;
		for (BusLocationInfo bus : buses) {
			StopInfo nearest = null;
			double minDistance = Double.MAX_VALUE;
			for (StopInfo si : siList) {
				if (!si.goBack.equals("" + bus.direction))
					continue;
				double distance = GPSDistance.GetDistance(bus.lat, bus.log, si.lat(), si.log());
				if (distance < minDistance) {
					minDistance = distance;
					nearest = si;
				}
			}
			if (nearest != null)
				addPlate(nearStop, nearest.stopId, bus.plateNum);
		}
		return nearStop;
	}

	static void addPlate(HashMap<String, HashSet<String>> map, String stopId, String plateNum) {
		HashSet<String> plates = map.get(stopId);
		if (plates == null) {
			plates = new HashSet<String>();
			map.put(stopId, plates);
		}
		plates.add(plateNum);
	}

	/**
	 * URL of the route's map image; null when the server can't be had.
	 */
	public static String downloadRouteMapUrl(String routeId) {
		String url = GtfsStopScheduleLookup.get("cgi-bin/getRouteMapUrl.pl?routeid=" + GtfsStopScheduleLookup.enc(routeId));
		return url == null ? null : url.trim();
	}

	/**
	 * Today's departures per direction and the minutes from the first stop to each stop:
	 * [{"d","a":["HH:mm"],"s":[{"i","m"}]}].
	 */
	public static JSONArray downloadRouteSchedule(String routeId, String routeName) {
		return GtfsStopScheduleLookup.getJSONArray("cgi-bin/getRouteSchedule.pl?routeid="
				+ GtfsStopScheduleLookup.enc(routeId) + "&name=" + GtfsStopScheduleLookup.enc(routeName));
	}

	/**
	 * The next timetabled time ("HH:mm", "" when none is left today) at each stop of direction
	 * goBack, in stop order.
	 */
	public static ArrayList<String> parseBusSchedule(JSONArray jArr, String routeId, String goBack) {
		ArrayList<String> nextTimes = new ArrayList<String>();
		ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (jArr == null || siList == null)
			return nextTimes;
		try {
			int now = toMinutes(new SimpleDateFormat("HH:mm").format(new Date()));
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jDir = jArr.getJSONObject(i);
				if (!jDir.getString("d").equals(goBack))
					continue;
				JSONArray jDepart = jDir.getJSONArray("a");
				HashMap<String, Integer> offset = new HashMap<String, Integer>();
				JSONArray jStop = jDir.getJSONArray("s");
				for (int j = 0; j < jStop.length(); j++)
					offset.put(jStop.getJSONObject(j).getString("i"), jStop.getJSONObject(j).getInt("m"));
				for (StopInfo si : siList) {
					if (!si.goBack.equals(goBack))
						continue;
					String next = "";
					Integer m = offset.get(shortStopId(si.stopId));
					if (m != null) {
						for (int k = 0; k < jDepart.length(); k++) {
							int t = toMinutes(jDepart.getString(k)) + m;
							if (t >= now) {
								next = String.format("%02d:%02d", (t / 60) % 24, t % 60);
								break;
							}
						}
					}
					nextTimes.add(next);
				}
			}
		} catch (Exception e) {
		}
		return nextTimes;
	}

	/**
	 * Downloads the next-bus info of a route into the cache; fill writes it into
	 * EstimateTimeInfo at once.
	 */
	public static HashMap<String, String> getNextBusTime(String routeId, boolean fill) {
		JSONObject jObj = GtfsStopScheduleLookup.getJSONObject("cgi-bin/getNextBusTime.pl?routeid="
				+ GtfsStopScheduleLookup.enc(routeId));
		if (jObj == null)
			return null;
		HashMap<String, String> nextBus = new HashMap<String, String>();
		Iterator<String> it = jObj.keys();
		while (it.hasNext()) {
			String stopId = it.next();
			nextBus.put(stopId, jObj.optString(stopId));
		}
		synchronized (nextBusCache) {
			nextBusCache.put(routeId, nextBus);
		}
		if (fill)
			fillNextBusTimeFromCache(routeId);
		return nextBus;
	}

	/**
	 * Writes the route's last next-bus info into its arrival estimates (after each estimate
	 * download the plates come without it).
	 */
	public static void fillNextBusTimeFromCache(String routeId) {
		HashMap<String, String> nextBus;
		synchronized (nextBusCache) {
			nextBus = nextBusCache.get(routeId);
		}
		if (nextBus != null)
			EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
	}

	public static void fillNextBusTimeToEstimateTimeInfo(String routeId, JSONArray jArrRouteSchedule,
			HashMap<String, HashSet<String>> busNearStop) {
		fillNextBusTimeToEstimateTimeInfo(routeId, jArrRouteSchedule, busNearStop, 0);
	}

	/**
	 * Guesses the buses after the next one at each stop: a bus near stop A reaches a later stop B
	 * of its direction in the schedule's time from A to B (jArrRouteSchedule: [{"d","r","s":[{"s",
	 * "i","t"}]}]). The nearest bus is the one the estimate shows; the next two are kept, dropping
	 * one that comes less than minGap seconds after the bus before it.
	 */
	public static void fillNextBusTimeToEstimateTimeInfo(String routeId, JSONArray jArrRouteSchedule,
			HashMap<String, HashSet<String>> busNearStop, int minGap) {
		if (jArrRouteSchedule == null || busNearStop == null)
			return;
		ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (siList == null)
			return;
		HashMap<String, Integer> stopMinute = new HashMap<String, Integer>();
		try {
			for (int i = 0; i < jArrRouteSchedule.length(); i++) {
				JSONObject jDir = jArrRouteSchedule.getJSONObject(i);
				String dir = jDir.getString("d");
				JSONArray jStop = jDir.getJSONArray("s");
				for (int j = 0; j < jStop.length(); j++) {
					JSONObject jObj = jStop.getJSONObject(j);
					for (StopInfo si : siList) {
						if (si.goBack.equals(dir) && shortStopId(si.stopId).equals(jObj.getString("i"))) {
							stopMinute.put(si.stopId, toMinutes(jObj.getString("t")));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			return;
		}

		HashMap<String, String> nextBus = new HashMap<String, String>();
		for (StopInfo target : siList) {
			Integer targetMinute = stopMinute.get(target.stopId);
			if (targetMinute == null)
				continue;
			ArrayList<Object[]> coming = new ArrayList<Object[]>();
			for (String stopId : busNearStop.keySet()) {
				StopInfo at = findStop(siList, stopId);
				Integer atMinute = stopMinute.get(stopId);
				if (at == null || atMinute == null || !at.goBack.equals(target.goBack)
						|| at.sequenceNo > target.sequenceNo)
					continue;
				int minutes = targetMinute - atMinute;
				if (minutes < 0)
					minutes += 24 * 60; // the trip runs past midnight
				for (String plate : busNearStop.get(stopId))
					coming.add(new Object[] { minutes, plate });
			}
			Collections.sort(coming, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					return (Integer) a[0] - (Integer) b[0];
				}
			});
			StringBuilder sb = new StringBuilder();
			int kept = 0;
			int previous = -1;
			for (int i = 0; i < coming.size() && kept < 2; i++) {
				int minutes = (Integer) coming.get(i)[0];
				if (i > 0 && (minutes - previous) * 60 < minGap)
					continue;
				previous = minutes;
				if (i == 0)
					continue;
				if (sb.length() > 0)
					sb.append("@@");
				sb.append(coming.get(i)[1]).append("@").append(minutes);
				kept++;
			}
			if (sb.length() > 0)
				nextBus.put(target.stopId, sb.toString());
		}
		synchronized (nextBusCache) {
			nextBusCache.put(routeId, nextBus);
		}
		EstimateTimeInfo.fillNextBusTime(routeId, nextBus);
	}

	/**
	 * stop id -> plates, each bus at the stop it reaches first by the arrival estimates.
	 */
	public static HashMap<String, HashSet<String>> extractNearBusStopUseEstimateTime(String routeId) {
		HashMap<String, HashSet<String>> nearStop = new HashMap<String, HashSet<String>>();
		HashMap<String, String> plateStop = new HashMap<String, String>();
		HashMap<String, Integer> plateTime = new HashMap<String, Integer>();
		synchronized (EstimateTimeInfo.syncKey) {
			HashMap estimateTimeMap = (HashMap) EstimateTimeInfo.arrivalTime.get(routeId);
			if (estimateTimeMap == null)
				return nearStop;
			for (Object key : estimateTimeMap.keySet()) {
				EstimateTimeStructure ets = (EstimateTimeStructure) estimateTimeMap.get(key);
				if (ets == null || ets.estimateTime < 0 || ets.plateNum == null)
					continue;
				String plates = ets.plateNum;
				int index = plates.indexOf("<>");
				if (index >= 0)
					plates = plates.substring(0, index);
				for (String plate : plates.replace("@@", "").split("\n")) {
					if (plate.isEmpty() || plate.equals("null") || plate.equals("-1"))
						continue;
					Integer time = plateTime.get(plate);
					if (time == null || ets.estimateTime < time) {
						plateTime.put(plate, ets.estimateTime);
						plateStop.put(plate, (String) key);
					}
				}
			}
		}
		for (String plate : plateStop.keySet())
			addPlate(nearStop, plateStop.get(plate), plate);
		return nearStop;
	}

	/**
	 * Fills out with the nearest station of each MRT system ("tmr", "tam", "kmr") in the loaded
	 * DB within maxDistance metres: {"info":"type^stopId^name^nameEn^lat^lon","distance":metres}.
	 */
	public static void getMRTNearestStation(double lat, double lon, JSONObject out, double maxDistance) {
		String[] types = { "tmr", "tam", "kmr" };
		for (String type : types) {
			StopInfo best = null;
			double bestDistance = maxDistance;
			try {
				for (Object routeId : new ArrayList<Object>(ReadBusInfoDB.allRouteIdList)) {
					if (!((String) routeId).startsWith(type))
						continue;
					ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId((String) routeId);
					if (siList == null)
						continue;
					for (StopInfo si : siList) {
						double distance = GPSDistance.GetDistance(lat, lon, si.lat(), si.log());
						if (distance <= bestDistance) {
							bestDistance = distance;
							best = si;
						}
					}
				}
				if (best != null) {
					JSONObject jObj = new JSONObject();
					jObj.put("info", type + "^" + best.stopId + "^" + best.nameSrc() + "^" + best.name() + "^"
							+ best.lat() + "^" + best.log());
					jObj.put("distance", (int) bestDistance);
					out.put(type, jObj);
				}
			} catch (Exception e) {
			}
		}
	}

	static StopInfo findStop(ArrayList<StopInfo> siList, String stopId) {
		for (StopInfo si : siList) {
			if (si.stopId.equals(stopId))
				return si;
		}
		return null;
	}

	/**
	 * "tch300001_0" -> "300001": the id the server uses.
	 */
	static String shortStopId(String stopId) {
		return stopId.substring(3).split("_")[0];
	}

	static int toMinutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}
}
