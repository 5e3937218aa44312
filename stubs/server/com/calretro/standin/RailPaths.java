/*
 * Part of the stand-in server (see StandInServer): stands in for the rail data the train screens ask for,
 * the MOTC rail API (/Rail/TRA|THSR/... under ApiHelper.getBaseUrl: Station, TrainType, ODFare,
 * DailyTimetable Station/TrainDate/OD, LiveTrainDelay, TrainLiveBoard, AvailableSeatStatusList) and the own
 * server's train paths (cgi-bin/gettrainbasicinfo.pl, train/trainClassification*.json,
 * cgi-bin/getTwoStationFare.pl, cgi-bin/getnearesttrainstation.pl, train/traorderinfo<lang>.json).
 * Every answer is computed from stubs/server/data/rail.txt (stations, classes, train patterns), the
 * request's date and the time now (Asia/Taipei); fares from the distance between the two stations.
 */
package com.calretro.standin;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class RailPaths implements StandInServer.Paths {

	static final String DATA = "stubs/server/data/rail.txt";

	static class Station {
		String type, id, code, zh, en;
		double lat, lon;
	}

	static class Train {
		String type, no, classId, days;
		int dir, line;
		List<String> ids = new ArrayList<>();
		List<Integer> mins = new ArrayList<>(); // arrival, minutes after midnight of the train's date
	}

	private static List<Station> stations;
	private static List<String[]> classes;
	private static List<Train> trains;

	@Override
	public byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
		if (!path.matches(".*/(Rail/.*|cgi-bin/(gettrainbasicinfo|getTwoStationFare|getnearesttrainstation)\\.pl|train/[^/]*\\.json)"))
			return null;
		load();
		int rail = path.indexOf("/Rail/");
		if (rail >= 0)
			return StandInServer.utf8(motc(path.substring(rail + 6).split("/"), query));
		String type = query.getOrDefault("type", "tra").toUpperCase();
		if (path.endsWith("/cgi-bin/gettrainbasicinfo.pl"))
			return StandInServer.utf8(stationList(type).toString());
		if (path.matches(".*/train/trainClassification[^/]*\\.json"))
			return StandInServer.utf8(classList().toString());
		if (path.endsWith("/cgi-bin/getTwoStationFare.pl"))
			return StandInServer.utf8(fares(type, query.get("fromstation"), query.get("tostation"),
					"v3".equals(query.get("version"))).toString());
		if (path.endsWith("/cgi-bin/getnearesttrainstation.pl"))
			return StandInServer.utf8(nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))).toString());
		Matcher order = Pattern.compile(".*/train/traorderinfo([^/]*)\\.json").matcher(path);
		if (order.matches())
			return orderInfo(order.group(1)).toString().getBytes(Charset.forName("BIG5"));
		return null;
	}

	/** p: TRA|THSR, then the MOTC path after it */
	private String motc(String[] p, Map<String, String> query) throws Exception {
		String type = p[0];
		String filter = query.getOrDefault("$filter", "");
		switch (p[1]) {
		case "Station":
			return stationList(type).toString();
		case "TrainType":
			return classList().toString();
		case "ODFare":
			return fares(type, p[2], p[4], false).toString();
		case "DailyTimetable":
			if (p[2].equals("Station"))
				return stationDay(type, p[3], LocalDate.parse(p[4])).toString();
			if (p[2].equals("TrainDate"))
				return trainDay(type, LocalDate.parse(p[3]), match(filter, "TrainNo")).toString();
			if (p[2].equals("OD"))
				return od(type, p[3], p[5], LocalDate.parse(p[6])).toString();
			return null;
		case "LiveTrainDelay":
			return delays(type, match(filter, "TrainNo"), match(filter, "StationID")).toString();
		case "TrainLiveBoard":
			return new JSONObject().put("TrainLiveBoards", delays(type, match(filter, "TrainNo"), match(filter, "StationID"))).toString();
		case "AvailableSeatStatusList":
			return seats(type, p[2]).toString();
		default:
			return null;
		}
	}

	private static String match(String filter, String field) {
		Matcher m = Pattern.compile(field + " eq '([^']*)'").matcher(filter);
		return m.find() ? m.group(1) : null;
	}

	private static JSONArray stationList(String type) throws Exception {
		JSONArray out = new JSONArray();
		for (Station s : stations) {
			if (!s.type.equals(type))
				continue;
			out.put(new JSONObject().put("StationID", s.id).put("ReservationCode", s.code).put("StationName", name(s))
					.put("StationPosition", new JSONObject().put("PositionLat", s.lat).put("PositionLon", s.lon)));
		}
		return out;
	}

	private static JSONArray classList() throws Exception {
		JSONArray out = new JSONArray();
		for (String[] c : classes)
			out.put(new JSONObject().put("TrainTypeID", c[2]).put("TrainTypeName", new JSONObject().put("Zh_tw", c[3])));
		return out;
	}

	/** one OD entry: the fares by distance (straight line x 1.15); v3 names are "<class>成人", others "成<class initial>" */
	private static JSONArray fares(String type, String from, String to, boolean v3) throws Exception {
		JSONArray out = new JSONArray();
		Station a = station(type, from), b = station(type, to);
		if (a == null || b == null)
			return out;
		double km = 1.15 * distanceKm(a, b);
		JSONArray fares = new JSONArray();
		if (type.equals("THSR")) {
			fares.put(fare("標準座成人", km * 4.3)).put(fare("商務座成人", km * 6.6)).put(fare("自由座成人", km * 4.15));
		} else if (v3) {
			for (String[] c : classes)
				fares.put(fare(c[3] + "成人", km * rate(c[3]))).put(fare(c[3] + "孩童", km * rate(c[3]) / 2));
		} else {
			for (String c : new String[] { "自", "莒", "復" })
				fares.put(fare("成" + c, km * rate(c))).put(fare("孩" + c, km * rate(c) / 2));
		}
		return out.put(new JSONObject().put("OriginStationID", from).put("DestinationStationID", to).put("Fares", fares));
	}

	private static JSONObject fare(String ticketType, double price) throws Exception {
		return new JSONObject().put("TicketType", ticketType).put("Price", Math.max(15, Math.round(price)));
	}

	/** NT$ per km: 自強 (太魯閣, 普悠瑪) 2.27, 莒光 1.75, the rest 1.46 */
	private static double rate(String className) {
		if (className.startsWith("自") || className.startsWith("太") || className.startsWith("普悠"))
			return 2.27;
		return className.startsWith("莒") ? 1.75 : 1.46;
	}

	private static JSONObject nearest(double lat, double lon) throws Exception {
		JSONObject out = new JSONObject();
		for (String type : new String[] { "TRA", "THSR" }) {
			Station best = null;
			for (Station s : stations)
				if (s.type.equals(type) && (best == null || distanceKm(lat, lon, s.lat, s.lon) < distanceKm(lat, lon, best.lat, best.lon)))
					best = s;
			String info = type.toLowerCase() + "^" + best.id + "^" + best.zh + "^" + best.en + "^" + best.lat + "^" + best.lon;
			out.put(type.toLowerCase(), new JSONObject().put("info", info));
		}
		return out;
	}

	/** the trains leaving the station that day, in the flat form the station timetable reads */
	private static JSONArray stationDay(String type, String id, LocalDate date) throws Exception {
		JSONArray out = new JSONArray();
		for (Train t : running(type, date)) {
			int i = t.ids.indexOf(id);
			if (i < 0 || i == t.ids.size() - 1)
				continue;
			JSONObject row = new JSONObject().put("StartingStationName", station(type, t.ids.get(0)).zh)
					.put("EndingStationName", station(type, t.ids.get(t.ids.size() - 1)).zh).put("TrainNo", t.no)
					.put("Note", note(t, true)).put("NoteEng", note(t, false)).put("DepartureTime", hhmm(departure(t, i)))
					.put("Direction", t.dir).put("Line", t.line);
			if (!t.classId.isEmpty())
				row.put("TrainClassificationName", new JSONObject().put("Zh_tw", className(t)));
			out.put(row);
		}
		return out;
	}

	private static JSONArray trainDay(String type, LocalDate date, String trainNo) throws Exception {
		JSONArray out = new JSONArray();
		for (Train t : running(type, date)) {
			if (trainNo != null && !t.no.equals(trainNo))
				continue;
			JSONArray stops = new JSONArray();
			for (int i = 0; i < t.ids.size(); i++) {
				Station s = station(type, t.ids.get(i));
				stops.put(new JSONObject().put("StopSequence", i + 1).put("StationID", s.id).put("StationName", name(s))
						.put("ArrivalTime", hhmm(t.mins.get(i))).put("DepartureTime", hhmm(departure(t, i))));
			}
			out.put(new JSONObject().put("TrainDate", date.toString()).put("DailyTrainInfo", trainInfo(t)).put("StopTimes", stops));
		}
		return out;
	}

	private static JSONArray od(String type, String from, String to, LocalDate date) throws Exception {
		JSONArray out = new JSONArray();
		for (Train t : running(type, date)) {
			int i = t.ids.indexOf(from), j = t.ids.indexOf(to);
			if (i < 0 || j <= i)
				continue;
			Station a = station(type, from), b = station(type, to);
			out.put(new JSONObject().put("TrainDate", date.toString()).put("DailyTrainInfo", trainInfo(t))
					.put("OriginStopTime", new JSONObject().put("StationID", a.id).put("StationName", name(a)).put("DepartureTime", hhmm(departure(t, i))))
					.put("DestinationStopTime", new JSONObject().put("StationID", b.id).put("StationName", name(b)).put("ArrivalTime", hhmm(t.mins.get(j)))));
		}
		return out;
	}

	/**
	 * The trains running now (today, between their first departure and last arrival), each at the last
	 * station it reached; the delay is the train number mod 4 minutes.
	 */
	private static JSONArray delays(String type, String trainNo, String stationId) throws Exception {
		JSONArray out = new JSONArray();
		LocalDateTime now = LocalDateTime.now(SampleData.ZONE);
		int minute = now.getHour() * 60 + now.getMinute();
		for (Train t : running(type, now.toLocalDate())) {
			if (minute < t.mins.get(0) || minute > t.mins.get(t.mins.size() - 1))
				continue;
			int at = 0;
			while (at + 1 < t.mins.size() && t.mins.get(at + 1) <= minute)
				at++;
			String id = t.ids.get(at);
			if ((trainNo == null || t.no.equals(trainNo)) && (stationId == null || id.equals(stationId)))
				out.put(new JSONObject().put("TrainNo", t.no).put("StationID", id).put("DelayTime", Integer.parseInt(t.no) % 4));
		}
		return out;
	}

	/**
	 * Today's trains still to leave the station, with their seat status at each later stop: standard seats
	 * Full within 20 minutes of departure, Limited within an hour, else Available; business Limited within 20.
	 */
	private static JSONArray seats(String type, String id) throws Exception {
		JSONArray list = new JSONArray();
		LocalDateTime now = LocalDateTime.now(SampleData.ZONE);
		int minute = now.getHour() * 60 + now.getMinute();
		for (Train t : running(type, now.toLocalDate())) {
			int i = t.ids.indexOf(id);
			if (i < 0 || departure(t, i) < minute)
				continue;
			int left = departure(t, i) - minute;
			String standard = left < 20 ? "Full" : left < 60 ? "Limited" : "Available";
			String business = left < 20 ? "Limited" : "Available";
			JSONArray stops = new JSONArray();
			for (int j = i + 1; j < t.ids.size(); j++)
				stops.put(new JSONObject().put("StationID", t.ids.get(j)).put("StandardSeatStatus", standard).put("BusinessSeatStatus", business));
			list.put(new JSONObject().put("TrainNo", t.no).put("StopStations", stops));
		}
		return new JSONArray().put(new JSONObject().put("OriginStationID", id).put("AvailableSeats", list));
	}

	/** the TRA booking site's station list ("code-name") and pages, in the language asked for */
	private static JSONObject orderInfo(String lang) throws Exception {
		boolean zh = lang.equals("Zh_tw");
		StringBuilder list = new StringBuilder();
		for (Station s : stations) {
			if (!s.type.equals("TRA"))
				continue;
			if (list.length() > 0)
				list.append(",");
			list.append(s.code).append("-").append(zh ? s.zh : s.en);
		}
		String site = "http://railway.hinet.net/";
		return new JSONObject().put("station", list.toString())
				.put("order", site + (zh ? "ctno1.htm" : "etno1.htm"))
				.put("query", site + (zh ? "cfind.htm" : "Foreign/US/efind.html"))
				.put("refer", site);
	}

	private static JSONObject trainInfo(Train t) throws Exception {
		JSONObject o = new JSONObject().put("TrainNo", t.no).put("Direction", t.dir).put("Line", t.line)
				.put("Note", new JSONObject().put("Zh_tw", note(t, true)).put("En", note(t, false)));
		if (!t.classId.isEmpty())
			o.put("TrainClassificationID", t.classId);
		return o;
	}

	/** "每日行駛" / "Daily", or the weekdays the train runs */
	private static String note(Train t, boolean zh) {
		if (t.days.length() == 7)
			return zh ? "每日行駛" : "Daily";
		StringBuilder sb = new StringBuilder(zh ? "週" : "Runs on");
		for (char d : t.days.toCharArray())
			sb.append(zh ? "一二三四五六日".charAt(d - '1') : " " + "Mon Tue Wed Thu Fri Sat Sun".split(" ")[d - '1']);
		return zh ? sb + "行駛" : sb.toString();
	}

	private static String className(Train t) {
		for (String[] c : classes)
			if (c[1].equals(t.type) && c[2].equals(t.classId))
				return c[3];
		return "";
	}

	private static int departure(Train t, int i) {
		return i == 0 || i == t.ids.size() - 1 ? t.mins.get(i) : t.mins.get(i) + 1;
	}

	private static String hhmm(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	private static List<Train> running(String type, LocalDate date) {
		List<Train> out = new ArrayList<>();
		String day = String.valueOf(date.getDayOfWeek().getValue());
		for (Train t : trains)
			if (t.type.equals(type) && t.days.contains(day))
				out.add(t);
		return out;
	}

	private static JSONObject name(Station s) throws Exception {
		return new JSONObject().put("Zh_tw", s.zh).put("En", s.en);
	}

	private static Station station(String type, String id) {
		for (Station s : stations)
			if (s.type.equals(type) && s.id.equals(id))
				return s;
		return null;
	}

	private static double distanceKm(Station a, Station b) {
		return distanceKm(a.lat, a.lon, b.lat, b.lon);
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static synchronized void load() throws Exception {
		if (trains != null)
			return;
		List<Station> st = new ArrayList<>();
		List<String[]> cl = new ArrayList<>();
		List<Train> tr = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA).toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			if (f[0].equals("S")) {
				Station s = new Station();
				s.type = f[1];
				s.id = f[2];
				s.code = f[3];
				s.zh = f[4];
				s.en = f[5];
				s.lat = Double.parseDouble(f[6]);
				s.lon = Double.parseDouble(f[7]);
				st.add(s);
			} else if (f[0].equals("C")) {
				cl.add(f);
			} else if (f[0].equals("T")) {
				String[] first = f[7].split(":");
				int start = Integer.parseInt(first[0]) * 60 + Integer.parseInt(first[1]);
				for (int n = 0; n < Integer.parseInt(f[9]); n++) {
					Train t = new Train();
					t.type = f[1];
					t.classId = f[2];
					t.dir = Integer.parseInt(f[3]);
					t.line = Integer.parseInt(f[4]);
					t.no = String.valueOf(Integer.parseInt(f[5]) + n * Integer.parseInt(f[6]));
					t.days = f[10];
					for (String stop : f[11].split(" ")) {
						String[] p = stop.split(":");
						t.ids.add(p[0]);
						t.mins.add(start + n * Integer.parseInt(f[8]) + Integer.parseInt(p[1]));
					}
					tr.add(t);
				}
			}
		}
		stations = st;
		classes = cl;
		trains = tr;
	}
}
