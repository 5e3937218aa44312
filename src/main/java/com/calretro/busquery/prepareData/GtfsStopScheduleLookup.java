package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the app's own server (address: ServerConfig): the start-up config and usage log,
 * the event text, frequencies, departures, schedules, car logs, fares, popular routes and types
 * and the route DB download. Cc is the same class under a second name. With no server set, every
 * call fails as offline: null (or false) comes back.
 */
public class GtfsStopScheduleLookup {

	static int svr = 0;
	static boolean writeLogFlag = true;
	static String cityCode = "";
	static String traVersion = "";
	static String svInfo = "";
	static String dnsTable = "";
	static HashMap<String, ArrayList<String>> extraKeys = new HashMap<String, ArrayList<String>>();

	static final int TIMEOUT = 15000;

	public static void setSvr(int index) {
		svr = index % ServerConfig.SERVER_COUNT;
		ServerConfig.selectServer(svr);
	}

	public static int getRandomSvr() {
		return new Random().nextInt(ServerConfig.SERVER_COUNT);
	}

	public static int getNextSvr() {
		return (svr + 1) % ServerConfig.SERVER_COUNT;
	}

	/**
	 * "http://host:port/", or null when no server is set.
	 */
	public static String getSvr() {
		String address = ServerConfig.getServerAddress();
		if (address == null)
			return null;
		return "http://" + address;
	}

	/**
	 * Hands the address on as it is: nothing is decoded here.
	 */
	public static String dec(String url) {
		return url;
	}

	public static void setTestingMode(boolean testing) {
		ServerConfig.setMode(testing ? 1 : 0);
	}

	public static void setWriteLogFlag(boolean flag) {
		writeLogFlag = flag;
	}

	public static void setMOTCTRAVersion(String version) {
		traVersion = version;
	}

	/**
	 * The TRA data version the server config names ("v3"), "" for the original one and for THSR.
	 */
	public static String getTRAVersion(String trailType) {
		if ("TRA".equals(trailType) && traVersion != null)
			return traVersion;
		return "";
	}

	public static void setSVInfo(String info) {
		svInfo = info;
	}

	public static void setDNSTable(String dns) {
		dnsTable = dns;
	}

	public static void appendKey(String keys) {
		addKeys("motc", keys);
	}

	public static void appendCTAKey(String keys) {
		addKeys("cta", keys);
	}

	public static void appendOCTKey(String keys) {
		addKeys("oct", keys);
	}

	public static void appendSYDKey(String keys) {
		addKeys("syd", keys);
	}

	public static void appendTOUKey(String keys) {
		addKeys("tou", keys);
	}

	static synchronized void addKeys(String source, String keys) {
		ArrayList<String> list = extraKeys.get(source);
		if (list == null) {
			list = new ArrayList<String>();
			extraKeys.put(source, list);
		}
		for (String key : keys.split(",")) {
			if (!key.trim().isEmpty() && !list.contains(key.trim()))
				list.add(key.trim());
		}
	}

	/**
	 * The body of a GET as UTF-8 text; null on any failure or a reply other than 200.
	 */
	public static String downloadHostMonsterInfo(String url) {
		byte[] bytes = downloadBytes(url);
		if (bytes == null)
			return null;
		try {
			String s = new String(bytes, "UTF-8");
			if (s.startsWith("\uFEFF"))
				s = s.substring(1);
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] downloadBytes(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * GET of a path on the own server; null when no server is set or the call fails.
	 */
	static String get(String path) {
		String server = getSvr();
		if (server == null)
			return null;
		if (ServerConfig.mode == 1)
			path += (path.contains("?") ? "&" : "?") + "testdb=1";
		return downloadHostMonsterInfo(server + path);
	}

	static JSONArray getJSONArray(String path) {
		try {
			String s = get(path);
			return s == null ? null : new JSONArray(s);
		} catch (Exception e) {
			return null;
		}
	}

	static JSONObject getJSONObject(String path) {
		try {
			String s = get(path);
			return s == null ? null : new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String join(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * The start-up config (flag 1), also written to the server's usage log; flag 0 is the log of
	 * the end of a session. Null when there is no server.
	 */
	public static JSONObject getConfigAndWriteLog(String city, String appVersion, String serialNo, int flag,
			ArrayList<String> dbMainFile, String sn, String pName, boolean testing, String fontType) {
		cityCode = city;
		String db = dbMainFile == null ? "" : join(dbMainFile.toArray(new String[0]));
		return getJSONObject("cgi-bin/getConfig.pl?city=" + enc(city) + "&version=" + enc(appVersion)
				+ "&serial=" + enc(serialNo) + "&flag=" + flag + "&db=" + enc(db) + "&sn=" + enc(sn)
				+ "&pname=" + enc(pName) + "&testing=" + (testing ? 1 : 0) + "&font=" + enc(fontType));
	}

	/**
	 * The server's event text for the banner; none without a config from the server.
	 */
	public static String getRealTimeEvent(JSONObject config, int appType, String language) {
		if (config == null)
			return null;
		return get("cgi-bin/getRealTimeEvent.pl?city=" + enc(cityCode) + "&apptype=" + appType + "&lang="
				+ enc(language));
	}

	/**
	 * Usage log of a screen (type 0 route, 1 arrivals, 2 stop, 3 nearby, 4 directions, 5 train),
	 * sent on its own thread since the screens call it on the UI thread.
	 */
	public static void writeRouteLog(int type, String city, String serialNo, String info1, String info2,
			double lat, double lon) {
		if (!writeLogFlag)
			return;
		final String path = "cgi-bin/writeRouteLog.pl?type=" + type + "&city=" + enc(city) + "&serial="
				+ enc(serialNo) + "&a=" + enc(info1) + "&b=" + enc(info2) + "&lat=" + lat + "&lon=" + lon;
		new Thread(new Runnable() {
			@Override
			public void run() {
				get(path);
			}
		}).start();
	}

	/**
	 * Stop times of the trip leaving at arrivalTime ("lastbus": the last trip) on date yyyyMMdd:
	 * [{"d","cm","em","s":[{"t","i"}]}].
	 */
	public static JSONArray getBusSchedule(String[] routeIds, String arrivalTime, String weekday, String date,
			String sn) {
		return getJSONArray("cgi-bin/getBusSchedule.pl?routeid=" + enc(join(routeIds)) + "&time="
				+ enc(arrivalTime) + "&weekday=" + enc(weekday) + "&date=" + enc(date) + "&sn=" + enc(sn));
	}

	/**
	 * Stop times of the trips named in timeStamp ("<direction>_<HH:mm>" per direction):
	 * [{"r","d","s":[{"i","t"}]}].
	 */
	public static JSONArray getBusSchedule2(String[] routeIds, String timeStamp) {
		return getJSONArray("cgi-bin/getBusSchedule2.pl?routeid=" + enc(join(routeIds)) + "&ts=" + enc(timeStamp));
	}

	/**
	 * Today's timetable of one stop as HTML (header "Timetables").
	 */
	public static String getStopSchedule(String routeId, String goBack, String stopId, int seq, int minD1Seq,
			String pName) {
		return get("cgi-bin/getStopSchedule.pl?routeid=" + enc(routeId) + "&goback=" + enc(goBack) + "&stopid="
				+ enc(stopId) + "&seq=" + seq + "&mind1seq=" + minD1Seq + "&pname=" + enc(pName));
	}

	public static String getGTFSStopSchedule(String routeId, String goBack, String stopLocationId, int seq) {
		return get("cgi-bin/getGTFSStopSchedule.pl?routeid=" + enc(routeId) + "&goback=" + enc(goBack)
				+ "&stoplocationid=" + enc(stopLocationId) + "&seq=" + seq);
	}

	public static String getHTPScheduleURL() {
		String url = get("cgi-bin/getHTPScheduleURL.pl");
		return url == null ? null : url.trim();
	}

	/**
	 * Driving log of one vehicle (null plate: the server picks one) today (0) or yesterday (1):
	 * {"p","car":[{"id","s","t","d"}],"l":[plates]}.
	 */
	public static JSONObject getCarInfo(String routeId, String plateNum, int dateIndex, String pName) {
		String path = "cgi-bin/getCarInfo.pl?routeid=" + enc(routeId) + "&date=" + dateIndex + "&pname="
				+ enc(pName);
		if (plateNum != null)
			path += "&plate=" + enc(plateNum);
		return getJSONObject(path);
	}

	/**
	 * Departure times per vehicle and direction on date "MM-dd"; the keys "0" and "1" mark the
	 * directions that have any.
	 */
	public static HashMap<String, HashMap<String, ArrayList<String>>> getCarLog(String routeId, String date) {
		JSONObject jObj = getJSONObject("cgi-bin/getCarLog.pl?routeid=" + enc(routeId) + "&date=" + enc(date));
		if (jObj == null)
			return null;
		HashMap<String, HashMap<String, ArrayList<String>>> carLog = new HashMap<String, HashMap<String, ArrayList<String>>>();
		try {
			Iterator<String> it = jObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				HashMap<String, ArrayList<String>> dirTimes = new HashMap<String, ArrayList<String>>();
				JSONObject jDir = jObj.optJSONObject(key);
				if (jDir != null) {
					Iterator<String> it2 = jDir.keys();
					while (it2.hasNext()) {
						String dir = it2.next();
						dirTimes.put(dir, toList(jDir.getJSONArray(dir)));
					}
				}
				carLog.put(key, dirTimes);
			}
		} catch (Exception e) {
			return null;
		}
		return carLog;
	}

	/**
	 * Fares from the stop named stopNameSrc: stop id -> ["f1_f2_f3_minutes"], plus "srclist".
	 */
	public static HashMap<String, ArrayList<String>> getMRTFare(String city, String stopNameSrc, String routeId) {
		JSONObject jObj = getJSONObject("cgi-bin/getMRTFare.pl?city=" + enc(city) + "&src=" + enc(stopNameSrc)
				+ "&routeid=" + enc(routeId));
		if (jObj == null)
			return null;
		HashMap<String, ArrayList<String>> fareInfo = new HashMap<String, ArrayList<String>>();
		try {
			Iterator<String> it = jObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				fareInfo.put(key, toList(jObj.getJSONArray(key)));
			}
		} catch (Exception e) {
			return null;
		}
		return fareInfo;
	}

	static ArrayList<String> toList(JSONArray jArr) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < jArr.length(); i++)
			list.add(jArr.getString(i));
		return list;
	}

	/**
	 * The popular-routes page (word cloud, WIDTH/HEIGHT placeholders) of a city.
	 */
	public static String downloadPopularRoute(String city) {
		return get("cgi-bin/getPopularRoute.pl?city=" + enc(city));
	}

	/**
	 * {"result":[{"data":[typeName,"count"]}]}: the place types searched most in the city. The
	 * page itself stays on the phone.
	 */
	public static String getPopularNearbyTypeJson(String htmlSrc, String language) {
		return get("cgi-bin/getPopularNearbyType.pl?city=" + enc(cityCode) + "&lang=" + enc(language));
	}

	/**
	 * Downloads the route DB dbName (a zip of dbName/route, stop, stoplocation, routecount.txt) and
	 * unpacks it into folder.
	 */
	public static boolean downloadDraviNia(String dbName, String folder) {
		String server = getSvr();
		if (server == null)
			return false;
		byte[] zip = downloadBytes(server + "db/" + enc(dbName) + ".zip");
		if (zip == null)
			return false;
		try {
			ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
			ZipEntry entry;
			int count = 0;
			String root = new File(folder).getCanonicalPath() + File.separator;
			while ((entry = in.getNextEntry()) != null) {
				File f = new File(folder, entry.getName());
				// entries whose names climb out of folder are skipped
				if (!f.getCanonicalPath().startsWith(root))
					continue;
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				count++;
			}
			in.close();
			return count > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
