/*
 * Part of the stand-in server (see StandInServer): stands in for the app's own server, the paths
 * GtfsStopScheduleLookup/Cc and MrtNearestStationLookup call (and the two the screens build,
 * cgi-binzz*getBusFrequency2.pl and cgi-binzz*getBusEstimatedDepart2.pl, answered as requested).
 * Every answer is computed from the sample city (SampleData) and the request time (Asia/Taipei):
 * config (with the route keypad's POI keys), event text, usage log, frequencies (with a route's
 * event), departures, schedules and timetable pages, vehicles (positions, car info and logs),
 * fares, popular routes and types, next-bus times, route maps, the route DB zip.
 */
package com.calretro.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request path to a builder that derives JSON, HTML, plain text or PNG bytes from
 * SampleData's routes, stops and departure minutes and the current minute of day, and returns null
 * for any other path. Departures are minutes after midnight, and a stop's time on a trip adds
 * minutesFromFirstStop for its sequence number. Trip k of direction d gets its plate from plate(),
 * so the schedules, bus positions, next-bus times, car info and car logs agree on which vehicle
 * runs which trip. LOG is the one shared state: config and writeRouteLog requests append their
 * query to it, and the popular-route and popular-type answers count its entries while holding its
 * lock. The DB count in the config answer and the zip served under /db/ are both built from
 * newerFiles, so the counts the config reports match the files in the zip.
 */
class OwnServerPaths implements StandInServer.Paths {

	/** The usage log: one entry (its query) per writeRouteLog and per config request. */
	static final List<Map<String, String>> LOG = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Override
	public byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
		LocalDateTime now = LocalDateTime.now(SampleData.ZONE);
		switch (path) {
		case "/cgi-bin/getConfig.pl":
			log("config", query);
			return StandInServer.utf8(config(query).toString());
		case "/cgi-bin/getRealTimeEvent.pl":
			return StandInServer.utf8(event(query.get("lang"), now));
		case "/cgi-bin/writeRouteLog.pl":
			log("route", query);
			return StandInServer.utf8("OK");
		case "/cgi-binzz*getBusFrequency2.pl":
			return StandInServer.utf8(frequency(query.get("routeid"), now).toString());
		case "/cgi-binzz*getBusEstimatedDepart2.pl":
			return StandInServer.utf8(estimatedDepart(query.get("routeid"), now).toString());
		case "/cgi-bin/getBusSchedule.pl":
			return StandInServer.utf8(busSchedule(first(query.get("routeid")), query.get("time")).toString());
		case "/cgi-bin/getBusSchedule2.pl":
			return StandInServer.utf8(busSchedule2(first(query.get("routeid")), query.get("ts")).toString());
		case "/cgi-bin/getStopSchedule.pl":
			return StandInServer.utf8(stopSchedule(query.get("routeid"), stopById(query.get("stopid"))));
		case "/cgi-bin/getGTFSStopSchedule.pl":
			return StandInServer.utf8(stopSchedule(query.get("routeid"),
					stopByLocation(query.get("routeid"), query.get("goback"), query.get("stoplocationid"))));
		case "/cgi-bin/getHTPScheduleURL.pl":
			return StandInServer.utf8("");
		case "/cgi-bin/getCarInfo.pl":
			return StandInServer.utf8(carInfo(query.get("routeid"), query.get("plate"), "1".equals(query.get("date")), now).toString());
		case "/cgi-bin/getCarLog.pl":
			return StandInServer.utf8(carLog(query.get("routeid"), query.get("date"), now).toString());
		case "/cgi-bin/getMRTFare.pl":
			return StandInServer.utf8(fare(query.get("routeid"), query.get("src")).toString());
		case "/cgi-bin/getPopularRoute.pl":
			return StandInServer.utf8(popularRoutes());
		case "/cgi-bin/getPopularNearbyType.pl":
			return StandInServer.utf8(popularTypes().toString());
		case "/cgi-bin/getBusLocation.pl":
			return StandInServer.utf8(busLocation(query.get("routeid"), now).toString());
		case "/cgi-bin/getNextBusTime.pl":
			return StandInServer.utf8(nextBus(query.get("routeid"), now).toString());
		case "/cgi-bin/getRouteSchedule.pl":
			return StandInServer.utf8(routeSchedule(query.get("routeid")).toString());
		case "/cgi-bin/getRouteTimetable.pl":
			return StandInServer.utf8(timetablePage(query.get("routeid"), Integer.parseInt(query.get("goback"))));
		case "/cgi-bin/getRouteMapUrl.pl":
			return StandInServer.utf8(stops(query.get("routeid"), 0).isEmpty() ? ""
					: "http://" + host() + "/routemap/" + query.get("routeid") + ".png");
		default:
			if (path.startsWith("/routemap/") && path.endsWith(".png"))
				return routeMap(path.substring("/routemap/".length(), path.length() - 4));
			if (path.equals("/db/" + SampleData.DB + ".zip"))
				return newerDB();
			return null;
		}
	}

	static void log(String kind, Map<String, String> query) {
		Map<String, String> entry = new LinkedHashMap<String, String>(query);
		entry.put("log", kind);
		LOG.add(entry);
	}

	static String host() {
		return System.getProperty("busquery.server");
	}

	// ---- config and event text

	static JSONObject config(Map<String, String> query) throws Exception {
		JSONObject c = new JSONObject();
		c.put("motcroot", "http://" + host());
		c.put("motctypetch", "0");
		c.put("motctypetchdeveloper", "0"); // read instead in testing mode
		c.put("writelog", "1");
		c.put("shownextbus", "1");
		c.put("smartguessnextbus", "1");
		c.put("fareroute", city());
		JSONArray dbInfo = new JSONArray();
		for (String db : String.valueOf(query.get("db")).split(","))
			dbInfo.put(db.equals(SampleData.DB) ? routeCount(newerFiles()) : "");
		c.put("dbinfo", dbInfo);
		c.put("routebuttontext", routeButtonText());
		StringBuilder staticRoutes = new StringBuilder();
		for (String[] r : SampleData.routes())
			if (SampleData.staticOnly(r[3]))
				staticRoutes.append(staticRoutes.length() > 0 ? "," : "").append(r[3]);
		c.put("showstaticschedule", "1");
		c.put("showstaticscheduleroutes", staticRoutes.toString());
		return c;
	}

	/**
	 * The route keypad's POI keys (data/places.txt): the spare keys 保留1, 保留2... take the key names, and
	 * "$" and a key's name list its places, each at the stop nearest to it: "stop@stop#place".
	 */
	static String routeButtonText() {
		Map<String, List<String>> keys = new LinkedHashMap<String, List<String>>();
		for (String[] p : SampleData.data("places.txt")) {
			String[] near = null;
			double best = Double.MAX_VALUE;
			for (String[] loc : SampleData.stopLocations()) {
				double m = metres(Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(loc[3]), Double.parseDouble(loc[1]));
				if (m < best) {
					best = m;
					near = loc;
				}
			}
			keys.computeIfAbsent(p[0] + " " + p[1], k -> new ArrayList<String>()).add(near[2] + "@" + near[2] + "#" + p[2]);
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Map.Entry<String, List<String>> k : keys.entrySet()) {
			String[] name = k.getKey().split(" ");
			String places = String.join(" ", k.getValue());
			sb.append("&保留").append(++i).append(' ').append(name[1]).append('@').append(name[0]);
			sb.append("&$").append(name[0]).append(' ').append(places).append("&$").append(name[1]).append(' ').append(places);
		}
		return sb.toString();
	}

	/** Per route: first bus, current headway or "done for today". */
	static String event(String lang, LocalDateTime now) {
		boolean en = lang != null && lang.toLowerCase().contains("en");
		int nowMin = minuteOfDay(now);
		StringBuilder sb = new StringBuilder();
		for (String[] r : SampleData.routes()) {
			List<Integer> deps = SampleData.departures(r[3], 0);
			if (deps.isEmpty())
				continue;
			String name = routeName(r);
			String text;
			if (nowMin < deps.get(0))
				text = en ? name + ": first bus " + hhmm(deps.get(0)) : name + " 首班車 " + hhmm(deps.get(0));
			else if (nowMin > deps.get(deps.size() - 1))
				text = en ? name + ": no more buses today" : name + " 今日已收班";
			else
				text = en ? name + ": every " + headway(deps, nowMin) + " min" : name + " 每 " + headway(deps, nowMin) + " 分一班";
			if (sb.length() > 0)
				sb.append("&nbsp;&nbsp;");
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * The route's event (data/events.txt: a stop not served from..to each day), worded by the request
	 * time; null: none.
	 */
	static String routeEvent(String routeId, LocalDateTime now) {
		for (String[] e : SampleData.data("events.txt")) {
			if (!e[0].equals(routeId))
				continue;
			String what = location(e[1])[2] + " 站因" + e[4] + "暫停停靠";
			int nowMin = minuteOfDay(now);
			if (nowMin < minutes(e[2]))
				return routeName(routeId) + " 今日 " + e[2] + "-" + e[3] + " " + what;
			if (nowMin <= minutes(e[3]))
				return routeName(routeId) + " " + what + "至 " + e[3];
			return routeName(routeId) + " 明日 " + e[2] + "-" + e[3] + " " + what;
		}
		return null;
	}

	// ---- frequency, departures, schedules

	static JSONArray frequency(String routeId, LocalDateTime now) throws Exception {
		JSONArray out = new JSONArray();
		int nowMin = minuteOfDay(now);
		for (int d = 0; d <= 1; d++) {
			List<Integer> deps = SampleData.departures(routeId, d);
			List<String[]> stops = stops(routeId, d);
			if (deps.isEmpty() || stops.isEmpty())
				continue;
			JSONObject o = new JSONObject();
			o.put("d", "" + d);
			o.put("s", hhmm(deps.get(0)));
			o.put("e", hhmm(deps.get(deps.size() - 1)));
			boolean running = nowMin >= deps.get(0) && nowMin <= deps.get(deps.size() - 1);
			o.put("n", running ? "" + headway(deps, nowMin) : "");
			o.put("m", running ? "" + headway(deps, nowMin) : "");
			Integer next = nextDeparture(deps, nowMin);
			o.put("nb", next == null ? "" : hhmm(next));
			JSONArray a = new JSONArray();
			for (int dep : deps)
				a.put(hhmm(dep));
			o.put("a", a);
			o.put("h", 1);
			o.put("hasstopschedule", 1);
			o.put("hasrouteschedule", "1");
			o.put("c", 1);
			o.put("r", routeId);
			o.put("nbs", tripStops(routeId, d, next == null ? deps.get(0) : next, "s", "i", "t"));
			o.put("tr", "" + SampleData.minutesFromFirstStop(routeId, d, stops.size()));
			String event = routeEvent(routeId, now);
			if (d == 0 && event != null)
				o.put("event", event);
			out.put(o);
		}
		return out;
	}

	static JSONObject estimatedDepart(String routeId, LocalDateTime now) throws Exception {
		JSONObject o = new JSONObject();
		int nowMin = minuteOfDay(now);
		List<Integer> deps = SampleData.departures(routeId, 0);
		Integer next = nextDeparture(deps, nowMin);
		if (next == null && SampleData.roundTheClock(routeId, 0))
			next = deps.get(0) + 1440;
		int wait = next == null ? -1 : next - nowMin;
		o.put("min", wait);
		o.put("max", wait);
		o.put("minwait", wait);
		int last = -1;
		for (int k = 0; k < deps.size() && deps.get(k) <= nowMin; k++)
			last = k;
		if (last >= 0) {
			o.put("p", plate(routeId, 0, last));
			o.put("last", hhmm(deps.get(last)));
			o.put("departsofar", nowMin - deps.get(last));
		}
		JSONArray s = new JSONArray();
		long millis = now.atZone(SampleData.ZONE).toInstant().toEpochMilli();
		for (int d = 0; d <= 1; d++) {
			for (String[] st : stops(routeId, d)) {
				int sec = SampleData.secondsToNextBus(routeId, d, seq(st), millis);
				if (sec >= 0)
					s.put(new JSONObject().put("s", shortId(st[3])).put("t", sec / 60));
			}
		}
		o.put("s", s);
		if (next == null && last >= 0) {
			o.put("msgtw", "本路線今日已無班次，末班車已於 " + hhmm(deps.get(last)) + " 發車");
			o.put("msgen", "No more buses today; the last bus left at " + hhmm(deps.get(last)));
		}
		return o;
	}

	/** The trip leaving at time ("lastbus": the last one) in each direction, with its stop times. */
	static JSONArray busSchedule(String routeId, String time) throws Exception {
		JSONArray out = new JSONArray();
		for (int d = 0; d <= 1; d++) {
			List<Integer> deps = SampleData.departures(routeId, d);
			if (deps.isEmpty())
				continue;
			int dep = deps.get(deps.size() - 1);
			if (time != null && !time.equals("lastbus")) {
				Integer next = nextDeparture(deps, minutes(time));
				if (next != null)
					dep = next;
			}
			JSONObject o = new JSONObject();
			o.put("d", "" + d);
			o.put("cm", "<attach>末班車 " + hhmm(deps.get(deps.size() - 1)));
			o.put("em", "<attach>Last bus " + hhmm(deps.get(deps.size() - 1)));
			o.put("s", tripStops(routeId, d, dep, null, "i", "t"));
			out.put(o);
		}
		return out;
	}

	/** ts: "<direction>_<HH:mm>" for each direction, run together. */
	static JSONArray busSchedule2(String routeId, String ts) throws Exception {
		JSONArray out = new JSONArray();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([01])_(\\d\\d:\\d\\d)").matcher(String.valueOf(ts));
		while (m.find()) {
			int d = Integer.parseInt(m.group(1));
			JSONObject o = new JSONObject();
			o.put("r", routeId);
			o.put("d", "" + d);
			o.put("s", tripStops(routeId, d, minutes(m.group(2)), null, "i", "t"));
			out.put(o);
		}
		return out;
	}

	/** Today's times at one stop, six a line. */
	static String stopSchedule(String routeId, String[] stop) {
		if (stop == null)
			return "";
		int d = Integer.parseInt(stop[0]);
		int offset = SampleData.minutesFromFirstStop(routeId, d, seq(stop));
		StringBuilder sb = new StringBuilder("<b>Timetables</b>");
		int i = 0;
		for (int dep : SampleData.departures(routeId, d)) {
			sb.append(i++ % 6 == 0 ? "<br>" : "&nbsp;&nbsp;");
			sb.append(hhmm(dep + offset));
		}
		return sb.toString();
	}

	static JSONArray routeSchedule(String routeId) throws Exception {
		JSONArray out = new JSONArray();
		for (int d = 0; d <= 1; d++) {
			JSONArray a = new JSONArray();
			for (int dep : SampleData.departures(routeId, d))
				a.put(hhmm(dep));
			JSONArray s = new JSONArray();
			for (String[] st : stops(routeId, d))
				s.put(new JSONObject().put("i", shortId(st[3])).put("m", SampleData.minutesFromFirstStop(routeId, d, seq(st))));
			out.put(new JSONObject().put("d", "" + d).put("a", a).put("s", s));
		}
		return out;
	}

	/** The route's timetable page of one direction: its departures, and the minutes from the first stop to each stop. */
	static String timetablePage(String routeId, int d) {
		List<String[]> stops = stops(routeId, d);
		if (stops.isEmpty())
			return null;
		String title = routeName(routeId) + " 往 " + location(stops.get(stops.size() - 1)[4])[2] + " 時刻表";
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h3>").append(title).append("</h3><p>");
		for (int dep : SampleData.departures(routeId, d))
			sb.append(hhmm(dep)).append(' ');
		sb.append("</p><table>");
		for (String[] st : stops)
			sb.append("<tr><td>").append(location(st[4])[2]).append("</td><td>+")
					.append(SampleData.minutesFromFirstStop(routeId, d, seq(st))).append(" 分</td></tr>");
		return sb.append("</table></body></html>").toString();
	}

	/** Stop times of the trip leaving the first stop at dep: {seqKey, idKey, timeKey} per stop. */
	static JSONArray tripStops(String routeId, int d, int dep, String seqKey, String idKey, String timeKey) throws Exception {
		JSONArray s = new JSONArray();
		for (String[] st : stops(routeId, d)) {
			JSONObject o = new JSONObject();
			if (seqKey != null)
				o.put(seqKey, "" + seq(st));
			o.put(idKey, shortId(st[3]));
			o.put(timeKey, hhmm(dep + SampleData.minutesFromFirstStop(routeId, d, seq(st))));
			s.put(o);
		}
		return s;
	}

	// ---- vehicles

	/**
	 * The sample vehicles: trip k of direction d of a route is run by plate(routeId, d, k). A
	 * route's fleet alternates between its directions and is large enough that no plate runs two
	 * trips at once.
	 */
	static String plate(String routeId, int d, int k) {
		return vehicle(routeId, (2 * k + d) % fleet(routeId));
	}

	/** Vehicle v of a route's fleet. */
	static String vehicle(String routeId, int v) {
		int index = 0;
		List<String[]> routes = SampleData.routes();
		for (int i = 0; i < routes.size(); i++)
			if (routes.get(i)[3].equals(routeId))
				index = i;
		return "KKA-" + (1201 + index * 10 + v);
	}

	static int fleet(String routeId) {
		List<Integer> deps = SampleData.departures(routeId, 0);
		int headway = deps.size() > 1 ? deps.get(1) - deps.get(0) : 60;
		int trip = SampleData.minutesFromFirstStop(routeId, 0, stops(routeId, 0).size());
		return 2 * (trip / headway + 1);
	}

	/** Buses on the road now, placed between the two stops they run between. */
	static JSONArray busLocation(String routeId, LocalDateTime now) throws Exception {
		JSONArray out = new JSONArray();
		double nowMin = minuteOfDay(now) + now.getSecond() / 60.0;
		for (int d = 0; d <= 1; d++) {
			List<String[]> stops = stops(routeId, d);
			List<Integer> deps = SampleData.departures(routeId, d);
			for (int k = 0; k < deps.size(); k++) {
				double elapsed = nowMin - deps.get(k);
				int trip = SampleData.minutesFromFirstStop(routeId, d, stops.size());
				if (elapsed < 0 || elapsed >= trip || stops.size() < 2)
					continue;
				int between = SampleData.minutesFromFirstStop(routeId, d, 2);
				int i = (int) (elapsed / between);
				double f = (elapsed - i * between) / between;
				double[] a = latLon(stops.get(i)[4]);
				double[] b = latLon(stops.get(i + 1)[4]);
				double metres = metres(a[0], a[1], b[0], b[1]);
				JSONObject o = new JSONObject();
				o.put("p", plate(routeId, d, k));
				o.put("lat", a[0] + (b[0] - a[0]) * f);
				o.put("lon", a[1] + (b[1] - a[1]) * f);
				o.put("d", d);
				o.put("s", "" + Math.round(metres / 1000 / (between / 60.0)));
				o.put("a", "" + Math.round((Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0])) + 360) % 360));
				out.put(o);
			}
		}
		return out;
	}

	/** Per stop: the two buses after the next one, "plate@minutes@@plate@minutes". */
	static JSONObject nextBus(String routeId, LocalDateTime now) throws Exception {
		JSONObject out = new JSONObject();
		int nowMin = minuteOfDay(now);
		int nowSec = nowMin * 60 + now.getSecond(); // the next bus as the estimates count it (SampleData)
		for (int d = 0; d <= 1; d++) {
			List<Integer> deps = SampleData.departures(routeId, d);
			for (String[] st : stops(routeId, d)) {
				int offset = SampleData.minutesFromFirstStop(routeId, d, seq(st));
				StringBuilder sb = new StringBuilder();
				int found = 0;
				for (int k = 0; k < deps.size() && found < 3; k++) {
					int at = deps.get(k) + offset;
					if (at * 60 < nowSec)
						continue;
					if (found++ == 0)
						continue;
					if (sb.length() > 0)
						sb.append("@@");
					sb.append(deps.get(k) <= nowMin ? plate(routeId, d, k) : "AtDepot").append("@").append(at - nowMin);
				}
				if (sb.length() > 0)
					out.put(st[3], sb.toString());
			}
		}
		return out;
	}

	/** One vehicle's stop times on the day (today: up to now), and the route's plates. */
	static JSONObject carInfo(String routeId, String plate, boolean yesterday, LocalDateTime now) throws Exception {
		int until = yesterday ? Integer.MAX_VALUE : minuteOfDay(now);
		if (plate == null) {
			plate = plate(routeId, 0, 0);
			int latest = -1;
			for (int d = 0; d <= 1; d++) {
				List<Integer> deps = SampleData.departures(routeId, d);
				for (int k = 0; k < deps.size(); k++)
					if (deps.get(k) <= until && deps.get(k) > latest) {
						latest = deps.get(k);
						plate = plate(routeId, d, k);
					}
			}
		}
		TreeMap<Integer, JSONObject> rows = new TreeMap<Integer, JSONObject>();
		for (int d = 0; d <= 1; d++) {
			List<Integer> deps = SampleData.departures(routeId, d);
			for (int k = 0; k < deps.size(); k++) {
				if (!plate(routeId, d, k).equals(plate))
					continue;
				for (String[] st : stops(routeId, d)) {
					int t = deps.get(k) + SampleData.minutesFromFirstStop(routeId, d, seq(st));
					if (t <= until)
						rows.put(t * 10 + d, new JSONObject().put("id", shortId(st[3])).put("s", "" + seq(st))
								.put("t", hhmm(t)).put("d", "" + d));
				}
			}
		}
		JSONArray l = new JSONArray();
		for (int v = 0; v < fleet(routeId); v++)
			l.put(vehicle(routeId, v));
		return new JSONObject().put("p", plate).put("car", new JSONArray(rows.values())).put("l", l);
	}

	/** date "MM-dd" of this year: departures per plate and direction (today: up to now). */
	static JSONObject carLog(String routeId, String date, LocalDateTime now) throws Exception {
		JSONObject out = new JSONObject();
		LocalDate day = LocalDate.parse(now.getYear() + "-" + date);
		if (day.isAfter(now.toLocalDate()))
			return out;
		int until = day.equals(now.toLocalDate()) ? minuteOfDay(now) : Integer.MAX_VALUE;
		for (int d = 0; d <= 1; d++) {
			List<Integer> deps = SampleData.departures(routeId, d);
			for (int k = 0; k < deps.size() && deps.get(k) <= until; k++) {
				String p = plate(routeId, d, k);
				JSONObject byDir = out.optJSONObject(p);
				if (byDir == null)
					out.put(p, byDir = new JSONObject());
				if (!byDir.has("" + d))
					byDir.put("" + d, new JSONArray());
				byDir.getJSONArray("" + d).put(hhmm(deps.get(k)));
				out.put("" + d, new JSONObject());
			}
		}
		return out;
	}

	// ---- fares

	/**
	 * Taichung-style bus fares from the stop named src to each later stop of its direction, in the order
	 * of MRTMapActivity's tch labels: cash, cash half fare, card, card half fare (cash 20 for 8 km then
	 * 2.43 a km, IC card free for 10 km then 2.43 a km).
	 */
	static JSONObject fare(String routeId, String src) throws Exception {
		JSONObject out = new JSONObject();
		JSONArray srcList = new JSONArray();
		for (int d = 0; d <= 1; d++) {
			List<String[]> stops = stops(routeId, d);
			double km = -1;
			for (int i = 0; i < stops.size(); i++) {
				String[] loc = location(stops.get(i)[4]);
				if (d == 0)
					srcList.put(loc[5]);
				if (km >= 0) {
					double[] a = latLon(stops.get(i - 1)[4]);
					double[] b = latLon(stops.get(i)[4]);
					km += metres(a[0], a[1], b[0], b[1]) / 1000;
					int cash = km <= 8 ? 20 : 20 + (int) Math.ceil((km - 8) * 2.43);
					int card = km <= 10 ? 0 : (int) Math.ceil((km - 10) * 2.43);
					out.put(stops.get(i)[3], new JSONArray().put(cash + "_" + (cash + 1) / 2 + "_" + card + "_" + (card + 1) / 2));
				} else if (loc[5].equals(src)) {
					km = 0;
				}
			}
		}
		out.put("srclist", srcList);
		return out;
	}

	// ---- popular routes and place types (from the usage log)

	static String popularRoutes() {
		StringBuilder sb = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
				+ "<body style=\"margin:0\"><div style=\"width:WIDTHpx;height:HEIGHTpx;text-align:center\">");
		for (String[] r : SampleData.routes()) {
			int views = 0;
			synchronized (LOG) {
				for (Map<String, String> e : LOG)
					if ("route".equals(e.get("log")) && "0".equals(e.get("type")) && r[3].equals(e.get("a")))
						views++;
			}
			sb.append("<a style=\"font-size:").append(Math.min(48, 16 + 4 * views)).append("px;margin:8px\" ")
					.append("onclick=\"JWordCloud.showPopularRoute('").append(r[3]).append("')\">")
					.append(routeName(r)).append("</a> ");
		}
		return sb.append("</div></body></html>").toString();
	}

	static JSONObject popularTypes() throws Exception {
		TreeMap<String, Integer> count = new TreeMap<String, Integer>();
		synchronized (LOG) {
			for (Map<String, String> e : LOG)
				if ("route".equals(e.get("log")) && "3".equals(e.get("type")) && e.get("a") != null && !e.get("a").isEmpty())
					count.merge(e.get("a"), 1, Integer::sum);
		}
		JSONArray result = new JSONArray();
		for (Map.Entry<String, Integer> c : count.entrySet())
			result.put(new JSONObject().put("data", new JSONArray().put(c.getKey()).put("" + c.getValue())));
		return new JSONObject().put("result", result);
	}

	// ---- route map image and the route DB

	static byte[] routeMap(String routeId) throws Exception {
		List<String[]> stops = stops(routeId, 0);
		if (stops.isEmpty())
			return null;
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (String[] st : stops) {
			double[] p = latLon(st[4]);
			minLat = Math.min(minLat, p[0]);
			maxLat = Math.max(maxLat, p[0]);
			minLon = Math.min(minLon, p[1]);
			maxLon = Math.max(maxLon, p[1]);
		}
		double span = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1e-6);
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 400);
		g.setStroke(new BasicStroke(4));
		int[] prev = null;
		for (String[] st : stops) {
			double[] p = latLon(st[4]);
			int[] xy = { 20 + (int) ((p[1] - minLon) / span * 360), 380 - (int) ((p[0] - minLat) / span * 360) };
			g.setColor(new Color(0x55aabb));
			if (prev != null)
				g.drawLine(prev[0], prev[1], xy[0], xy[1]);
			g.setColor(Color.DARK_GRAY);
			g.fillOval(xy[0] - 6, xy[1] - 6, 12, 12);
			prev = xy;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * The bundled route DB, one version newer: it adds the short-turn variant of the first route
	 * (route id + "A", name + "區"), which runs the first half of the route's stops.
	 */
	static Map<String, List<String>> newerFiles() {
		Map<String, List<String>> files = new LinkedHashMap<String, List<String>>();
		files.put("route", new ArrayList<String>());
		files.put("stop", new ArrayList<String>());
		files.put("stoplocation", new ArrayList<String>());
		for (String name : files.keySet())
			for (String[] row : (name.equals("route") ? SampleData.routes() : name.equals("stop") ? SampleData.stops() : SampleData.stopLocations()))
				files.get(name).add(String.join(",", row));
		String[] base = SampleData.routes().get(0);
		String id = base[3], name = routeName(base), newId = id + "A", newName = name + "區";
		List<String[]> half = stops(id, 0).subList(0, (stops(id, 0).size() + 1) / 2);
		String[] endLoc = location(half.get(half.size() - 1)[4]);
		String[] r = base.clone();
		for (int i = 0; i < r.length; i++) {
			if (r[i].equals(id))
				r[i] = newId;
			else if (r[i].equals(name) || r[i].startsWith(name + "@@") || r[i].startsWith(name + "##"))
				r[i] = newName + r[i].substring(name.length());
		}
		r[0] = endLoc[2] + "@@" + r[1] + "-" + endLoc[2];
		r[5] = endLoc[4].split("@")[0];
		files.get("route").add(String.join(",", r));
		for (int d = 0; d <= 1; d++) {
			List<String[]> all = stops(id, d);
			List<String[]> part = d == 0 ? half : all.subList(all.size() - half.size(), all.size());
			for (int i = 0; i < part.size(); i++)
				files.get("stop").add(d + "," + (i + 1) + "," + newId + "," + newId + String.format("%03d", i + 1 + 100 * d)
						+ "_" + d + "," + part.get(i)[4]);
		}
		return files;
	}

	static String routeCount(Map<String, List<String>> files) {
		return files.get("route").size() + "-" + files.get("stoplocation").size() + "-" + files.get("stop").size();
	}

	static byte[] newerDB() throws Exception {
		Map<String, List<String>> files = newerFiles();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, List<String>> f : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(SampleData.DB + "/" + f.getKey()));
				zip.write(String.join("\n", f.getValue()).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry(SampleData.DB + "/routecount.txt"));
			zip.write(routeCount(files).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	// ---- sample data helpers

	static String city() {
		return SampleData.routes().get(0)[3].substring(0, 3);
	}

	static String routeName(String[] route) {
		return route[route.length - 1];
	}

	static String routeName(String routeId) {
		for (String[] r : SampleData.routes())
			if (r[3].equals(routeId))
				return routeName(r);
		return routeId;
	}

	/** Stops of a route's direction in sequence order: goBack, seq, routeId, stopId, stopLocationId. */
	static List<String[]> stops(String routeId, int d) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] st : SampleData.stops())
			if (st[2].equals(routeId) && Integer.parseInt(st[0]) == d)
				out.add(st);
		out.sort((a, b) -> seq(a) - seq(b));
		return out;
	}

	static String[] stopById(String stopId) {
		for (String[] st : SampleData.stops())
			if (st[3].equals(stopId))
				return st;
		return null;
	}

	static String[] stopByLocation(String routeId, String goBack, String stopLocationId) {
		for (String[] st : SampleData.stops())
			if (st[2].equals(routeId) && st[0].equals(goBack) && st[4].equals(stopLocationId))
				return st;
		return null;
	}

	/** id, lon, name, lat, en, src */
	static String[] location(String stopLocationId) {
		for (String[] loc : SampleData.stopLocations())
			if (loc[0].equals(stopLocationId))
				return loc;
		return null;
	}

	static double[] latLon(String stopLocationId) {
		String[] loc = location(stopLocationId);
		return new double[] { Double.parseDouble(loc[3]), Double.parseDouble(loc[1]) };
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static int seq(String[] stop) {
		return Integer.parseInt(stop[1].trim());
	}

	static String shortId(String stopId) {
		return stopId.substring(3).split("_")[0];
	}

	static String first(String routeIds) {
		return String.valueOf(routeIds).split(",")[0];
	}

	static int minuteOfDay(LocalDateTime t) {
		return t.getHour() * 60 + t.getMinute();
	}

	static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String hhmm(int minutes) {
		return String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60);
	}

	static Integer nextDeparture(List<Integer> deps, int minute) {
		for (int dep : deps)
			if (dep >= minute)
				return dep;
		return null;
	}

	/** Minutes between the departures around minute. */
	static int headway(List<Integer> deps, int minute) {
		for (int k = 1; k < deps.size(); k++)
			if (deps.get(k) >= minute)
				return deps.get(k) - deps.get(k - 1);
		return deps.size() > 1 ? deps.get(deps.size() - 1) - deps.get(deps.size() - 2) : 0;
	}
}
