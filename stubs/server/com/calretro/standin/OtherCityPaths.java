/*
 * Part of the stand-in server (see StandInServer): stands in for the other cities' arrival feeds.
 * - TfL countdown (URA) /interfaces/ura/instant_V1, by lineId or by StopID + DirectionID: the app
 *   names the host countdown.api.tfl.gov.uk, so it reaches this path through the JVM's http proxy
 *   setting (http.proxyHost/http.proxyPort pointed at this server).
 * - Metlink's /api/v1/StopDepartures/{stop} (Wellington, GetWillingtonBusData): the services due at
 *   the stop, soonest first; the app names the host www.metlink.org.nz (https), so it reaches this
 *   path through the stand-in's https proxy.
 * - The own server's cgi-bin/getCityArrival.pl (the next buses per stop, for the downloaders of
 *   the cities outside Taiwan) and cgi-bin/getCityVehicle.pl (each running bus with its next stop).
 * Answers are computed from the small sample of each city in stubs/server/data/othercities (a bus
 * DB folder in the app's format plus a timetable, in each city's time zone) and the request time.
 */
package com.calretro.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OtherCityPaths implements StandInServer.Paths {

	static final String DIR = "stubs/server/data/othercities";
	/** the agency tags NorthAmericaDownloader passes, to the sample's city prefixes */
	static final Map<String, String> AGENCY = Map.of("ttc", "ttc", "sf-muni", "sfm", "lametro", "los", "actransit", "act",
			"lametro-rail", "lat", "sct", "sct", "septa", "sep");
	static final int HORIZON = 90 * 60, MAX_BUSES = 3;

	@Override
	public byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
		long now = System.currentTimeMillis();
		if (path.equals("/interfaces/ura/instant_V1"))
			return StandInServer.utf8(ura(query, now));
		if (path.equals("/cgi-bin/getCityArrival.pl"))
			return StandInServer.utf8(arrivals(query, now).toString());
		if (path.startsWith("/api/v1/StopDepartures/"))
			return StandInServer.utf8(departures(path.substring(path.lastIndexOf('/') + 1), now).toString());
		if (path.equals("/cgi-bin/getCityVehicle.pl"))
			return StandInServer.utf8(vehicles(query.get("routeid"), now).toString());
		return null;
	}

	/** one stop of a route in the sample, with its timetable */
	static class Stop {
		String routeId, stopId, locationId, dest, indicator;
		int goBack, seq, headway, gap, first, last;
		ZoneId zone;
	}

	/** one bus due at a stop */
	static class Bus {
		int seconds, index;
		long at;
	}

	static JSONArray arrivals(Map<String, String> q, long now) throws Exception {
		String routeId = q.get("routeid");
		if (q.containsKey("agency"))
			routeId = AGENCY.get(q.get("agency")) + q.get("route");
		JSONArray out = new JSONArray();
		for (Stop s : stops()) {
			if ((routeId != null && !s.routeId.equals(routeId)) || (q.containsKey("stopid") && !s.stopId.equals(q.get("stopid")))
					|| (q.containsKey("stoplocationid") && !s.locationId.equals(q.get("stoplocationid"))))
				continue;
			JSONArray buses = new JSONArray();
			for (Bus b : buses(s, now)) {
				buses.put(new JSONObject().put("seconds", b.seconds)
						.put("time", ZonedDateTime.ofInstant(Instant.ofEpochMilli(b.at), s.zone).toLocalTime().toString().substring(0, 5))
						.put("vehicle", vehicle(s, b.index)).put("dest", s.dest).put("load", String.valueOf(b.index % 3))
						.put("wheelchair", b.index % 2 == 0 ? "1" : "0"));
			}
			out.put(new JSONObject().put("routeid", s.routeId).put("stopid", s.stopId).put("stoplocationid", s.locationId)
					.put("arrivals", buses));
		}
		return out;
	}

	/** each bus of the route now between its first and last stop, at the stop it comes to next */
	static JSONArray vehicles(String routeId, long now) throws Exception {
		JSONArray out = new JSONArray();
		for (Stop s : stops()) {
			if (!s.routeId.equals(routeId))
				continue;
			for (Bus b : buses(s, now)) {
				// the bus is between the previous stop and this one
				if (s.seq > 1 && b.seconds < s.gap * 60)
					out.put(new JSONObject().put("vehicle", vehicle(s, b.index)).put("stopid", s.stopId)
							.put("stoplocationid", s.locationId));
			}
		}
		return out;
	}

	/** Metlink: each bus due at the stop (Wellington's stop number), soonest first, in the fields the app reads */
	static JSONObject departures(String stopNo, long now) throws Exception {
		List<JSONObject> due = new ArrayList<>();
		for (Stop s : stops()) {
			if (!s.locationId.equals("wil" + stopNo))
				continue;
			for (Bus b : buses(s, now))
				due.add(new JSONObject().put("ServiceID", s.routeId.substring(6)).put("Direction", s.goBack == 0 ? "Inbound" : "Outbound")
						.put("AimedArrival", ZonedDateTime.ofInstant(Instant.ofEpochMilli(b.at), s.zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
						.put("DisplayDepartureSeconds", b.seconds));
		}
		due.sort(Comparator.comparingInt(j -> j.optInt("DisplayDepartureSeconds")));
		return new JSONObject().put("Services", new JSONArray(due));
	}

	/** TfL URA: header [4,"1.0",now], then a prediction per bus in the URA field order */
	static String ura(Map<String, String> q, long now) throws Exception {
		String returnList = q.getOrDefault("ReturnList", "");
		StringBuilder sb = new StringBuilder("[4,\"1.0\"," + now + "]");
		for (Stop s : stops()) {
			if (!s.routeId.startsWith("lon"))
				continue;
			String stopNo = s.locationId.substring(3);
			if (q.containsKey("lineId") && !s.routeId.equals("lon" + q.get("lineId")))
				continue;
			if (q.containsKey("StopID") && (!stopNo.equals(q.get("StopID"))
					|| (q.containsKey("DirectionID") && Integer.parseInt(q.get("DirectionID")) != s.goBack + 1)))
				continue;
			for (Bus b : buses(s, now)) {
				if (b.seconds > 30 * 60)
					continue;
				JSONArray a = new JSONArray().put(1).put(stopNo).put(s.indicator).put(vehicle(s, b.index))
						.put(s.routeId.substring(3)).put(s.goBack + 1);
				if (returnList.contains("DestinationName"))
					a.put(s.dest);
				a.put(b.at);
				sb.append("\n").append(a);
			}
		}
		return sb.toString();
	}

	/** the next buses at the stop within the horizon, from yesterday's, today's and tomorrow's departures */
	static List<Bus> buses(Stop s, long now) {
		List<Bus> out = new ArrayList<>();
		LocalDate today = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), s.zone).toLocalDate();
		for (int day = -1; day <= 1 && out.size() < MAX_BUSES; day++) {
			long midnight = today.plusDays(day).atStartOfDay(s.zone).toInstant().toEpochMilli();
			int index = 0;
			for (int d = s.first; d <= s.last && out.size() < MAX_BUSES; d += s.headway, index++) {
				long at = midnight + (d + (long) (s.seq - 1) * s.gap) * 60000L;
				int seconds = (int) ((at - now) / 1000);
				if (seconds < 0 || seconds > HORIZON)
					continue;
				Bus b = new Bus();
				b.seconds = seconds;
				b.at = at;
				b.index = index;
				out.add(b);
			}
		}
		return out;
	}

	/** a fleet number that stays with one departure of the day */
	static String vehicle(Stop s, int index) {
		return s.routeId.substring(3).toUpperCase() + "-" + (100 + index % 50);
	}

	private static List<Stop> stops;

	static synchronized List<Stop> stops() throws IOException {
		if (stops != null)
			return stops;
		Map<String, String[]> timetable = new HashMap<>();
		for (String[] t : rows("timetable"))
			timetable.put(t[0] + "," + t[1], t);
		Map<String, String> dest = new HashMap<>();
		for (String[] r : rows("route"))
			dest.put(r[3], r[5]);
		Map<String, String> indicator = new HashMap<>();
		for (String[] l : rows("stoplocation"))
			indicator.put(l[0], l[4].substring(l[4].indexOf('@') + 1));
		List<Stop> list = new ArrayList<>();
		for (String[] r : rows("stop")) {
			String[] t = timetable.get(r[2] + "," + r[0]);
			if (t == null)
				continue;
			Stop s = new Stop();
			s.goBack = Integer.parseInt(r[0]);
			s.seq = Integer.parseInt(r[1]);
			s.routeId = r[2];
			s.stopId = r[3];
			s.locationId = r[4];
			s.dest = dest.get(r[2]);
			s.indicator = indicator.get(r[4]);
			s.first = minutes(t[2]);
			s.last = minutes(t[3]);
			s.headway = Integer.parseInt(t[4]);
			s.gap = Integer.parseInt(t[5]);
			s.zone = ZoneId.of(t[6]);
			list.add(s);
		}
		stops = list;
		return stops;
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DIR, file).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split(","));
		return rows;
	}
}
