/*
 * Part of the stand-in server (see StandInServer): stands in for the MOTC transit API's Bus paths
 * under the root the config's "motcroot" hands the app (ApiHelper): EstimatedTimeOfArrival and
 * Schedule, for City/{City}, InterCity and TaiwanTrip, with the OData $filter on RouteID (and
 * Direction) and $select the app sends. Computed from the sample timetable (SampleData) and the
 * request time: an estimate is the seconds until the route's next timetabled bus reaches the stop,
 * run by the sample vehicle of that trip (OwnServerPaths.plate); while that bus has not left the
 * first stop, the stop has none (not departed, SampleData.estimate).
 */
package com.calretro.standin;

import com.calretro.busquery.prepareData.CityCodes;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class MotcPaths implements StandInServer.Paths {

	static final String ETA = "/Bus/EstimatedTimeOfArrival/";
	static final String SCHEDULE = "/Bus/Schedule/";
	static final Pattern ROUTE = Pattern.compile("RouteID eq '([^']*)'");
	static final Pattern DIRECTION = Pattern.compile("Direction eq (\\d)");
	/** UpdateTime carries its offset, which the app reads (DownloadEstimateTime.getNewestUpdateTime). */
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	@Override
	public byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
		long now = System.currentTimeMillis();
		int i = path.indexOf(ETA);
		if (i >= 0)
			return StandInServer.utf8(select(estimates(stops(path.substring(i + ETA.length()), query), now),
					query.get("$select")).toString());
		i = path.indexOf(SCHEDULE);
		if (i >= 0)
			return StandInServer.utf8(schedules(stops(path.substring(i + SCHEDULE.length()), query)).toString());
		return null;
	}

	/**
	 * The sample stops (goBack, seq, routeId, stopId, stopLocationId) of the routes that "City/{City}",
	 * "InterCity" or "TaiwanTrip" and the $filter name; no RouteID in the filter: all of them. A
	 * sample route's city is the MOTC City the app maps its prefix to (CityCodes).
	 */
	static List<String[]> stops(String area, Map<String, String> query) {
		String group = area.startsWith("City/") ? area.substring(5) : area;
		String filter = query.getOrDefault("$filter", "");
		HashSet<String> ids = new HashSet<>();
		Matcher m = ROUTE.matcher(filter);
		while (m.find())
			ids.add(m.group(1));
		Matcher d = DIRECTION.matcher(filter);
		String direction = d.find() ? d.group(1) : null;
		List<String[]> out = new ArrayList<>();
		for (String[] s : SampleData.stops()) {
			String city = s[2].substring(0, 3);
			if (CityCodes.getCityGroup(city).equals(group) && (ids.isEmpty() || ids.contains(s[2].substring(3)))
					&& (direction == null || direction.equals(s[0])))
				out.add(s);
		}
		return out;
	}

	/**
	 * One MOTC EstimatedTimeOfArrival entry per stop. The next bus here has not left the first stop
	 * yet: StopStatus 1 with no EstimateTime. No bus left today: StopStatus 3 (last bus gone), or 4
	 * (no service today) for a route with no trips.
	 */
	static JSONArray estimates(List<String[]> stops, long now) throws Exception {
		JSONArray out = new JSONArray();
		ZonedDateTime nowTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
		ZonedDateTime taipei = nowTime.withZoneSameInstant(SampleData.ZONE);
		int nowMin = taipei.getHour() * 60 + taipei.getMinute();
		for (String[] s : stops) {
			String routeId = s[2];
			int goBack = Integer.parseInt(s[0]);
			int seq = Integer.parseInt(s[1]);
			String stopId = s[3];
			JSONObject o = new JSONObject();
			o.put("RouteID", routeId.substring(3));
			o.put("SubRouteID", routeId.substring(3));
			o.put("StopID", stopId.substring(3, stopId.indexOf('_')));
			o.put("Direction", goBack);
			o.put("StopSequence", seq);
			int seconds = SampleData.secondsToNextBus(routeId, goBack, seq, now);
			List<Integer> deps = SampleData.departures(routeId, goBack);
			if (SampleData.estimate(routeId, goBack, seq, now) == -1) {
				o.put("StopStatus", 1);
				o.put("NextBusTime", nowTime.plusSeconds(seconds).format(ISO));
			} else if (seconds >= 0) {
				int departure = nowMin + (taipei.getSecond() + seconds) / 60
						- SampleData.minutesFromFirstStop(routeId, goBack, seq);
				o.put("EstimateTime", seconds);
				o.put("StopStatus", 0);
				o.put("PlateNumb", OwnServerPaths.plate(routeId, goBack, Math.max(0, deps.indexOf(departure))));
				o.put("NextBusTime", nowTime.plusSeconds(seconds).format(ISO));
			} else
				o.put("StopStatus", deps.isEmpty() ? 4 : 3);
			o.put("UpdateTime", nowTime.format(ISO));
			out.put(o);
		}
		return out;
	}

	/** MOTC Schedule: per route and direction, one timetable per trip with its stop times. */
	static JSONArray schedules(List<String[]> stops) throws Exception {
		JSONArray out = new JSONArray();
		HashSet<String> done = new HashSet<>();
		for (String[] first : stops) {
			String routeId = first[2];
			int goBack = Integer.parseInt(first[0]);
			if (!done.add(routeId + "_" + goBack))
				continue;
			JSONArray timetables = new JSONArray();
			List<Integer> deps = SampleData.departures(routeId, goBack);
			for (int k = 0; k < deps.size(); k++) {
				JSONArray stopTimes = new JSONArray();
				for (String[] s : stops) {
					if (!s[2].equals(routeId) || !s[0].equals(first[0]))
						continue;
					int at = deps.get(k) + SampleData.minutesFromFirstStop(routeId, goBack, Integer.parseInt(s[1]));
					String hhmm = String.format("%02d:%02d", at / 60 % 24, at % 60);
					stopTimes.put(new JSONObject().put("StopSequence", Integer.parseInt(s[1]))
							.put("StopID", s[3].substring(3, s[3].indexOf('_'))).put("ArrivalTime", hhmm).put("DepartureTime", hhmm));
				}
				timetables.put(new JSONObject().put("TripID", String.valueOf(k + 1)).put("StopTimes", stopTimes));
			}
			out.put(new JSONObject().put("RouteID", routeId.substring(3)).put("SubRouteID", routeId.substring(3))
					.put("Direction", goBack).put("Timetables", timetables));
		}
		return out;
	}

	/** OData $select: only the named fields. */
	static JSONArray select(JSONArray in, String fields) throws Exception {
		if (fields == null || fields.isEmpty())
			return in;
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject o = new JSONObject();
			for (String f : fields.split(","))
				if (in.getJSONObject(i).has(f.trim()))
					o.put(f.trim(), in.getJSONObject(i).get(f.trim()));
			out.put(o);
		}
		return out;
	}
}
