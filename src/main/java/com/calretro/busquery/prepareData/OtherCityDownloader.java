package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the downloaders of the cities outside Taiwan share. The app names no feed host for them, so
 * each asks the own server: cgi-bin/getCityArrival.pl with the city (or a North-America agency),
 * the route and the stop it wants. The reply is a JSON array with one entry per stop:
 * {routeid, stopid, stoplocationid, arrivals: [{seconds, time "HH:mm", vehicle, dest, load,
 * wheelchair}]}, the next buses first, in the app's own ids.
 *
 * download takes a per-stop key "routeId&stopLocationId&stopId" (or an "@"-joined batch of them)
 * and writes each stop's next bus over its old estimate: seconds, vehicle, arrival time and the
 * next buses as HTML lines in platform, which the per-stop rows show under "Realtime". A stop with
 * no bus left gets -1. Each key fetched is marked done in the queue.
 */
public class OtherCityDownloader {
	public boolean debug = false;
	public String url = "";
	public String outStr = null;

	public boolean download(String keyOrBatch, HashMap queue, Object syncKey) {
		boolean ok = true;
		String[] keys = keyOrBatch.split("@");
		for(int i=0;i<keys.length;i++) {
			String[] args = keys[i].split("&");
			if(args.length!=3 ||
				!downloadStops(keys[i], "city="+args[0].substring(0, 3)+"&routeid="+enc(args[0])+"&stopid="+enc(args[2]), queue, syncKey))
				ok = false;
		}
		return ok;
	}

	/**
	 * Stores every stop of the reply with storeStop and marks the key done.
	 */
	boolean downloadStops(String key, String query, HashMap queue, Object syncKey) {
		JSONArray stops = fetch(query);
		if(stops==null)
			return false;
		try {
			for(int i=0;i<stops.length();i++) {
				JSONObject stop = stops.getJSONObject(i);
				storeStop(stop.getString("routeid"), stop.getString("stopid"), stop.getJSONArray("arrivals"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		InterCityDownloader.markDone(new String[] { key }, queue, syncKey);
		return true;
	}

	/**
	 * One stop's next bus and platform's text; -1 and no text when none is left.
	 */
	void storeStop(String routeId, String stopId, JSONArray arrivals) throws Exception {
		if(arrivals.length()==0) {
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, null, null, null, -1, null);
			return;
		}
		JSONObject first = arrivals.getJSONObject(0);
		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, plate(first), first.getString("time"),
				first.getString("time"), first.getInt("seconds"), platform(routeId, arrivals));
	}

	/**
	 * What the rows show under "Realtime": the next buses' HTML lines.
	 */
	String platform(String routeId, JSONArray arrivals) throws Exception {
		return lines(arrivals);
	}

	/**
	 * What the rows show as the bus's plate.
	 */
	String plate(JSONObject arrival) throws Exception {
		return arrival.getString("vehicle");
	}

	/**
	 * "● 5 min → dest" per bus, joined with "<br>".
	 */
	static String lines(JSONArray arrivals) throws Exception {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<arrivals.length();i++) {
			JSONObject a = arrivals.getJSONObject(i);
			if(i>0)
				sb.append("<br>");
			sb.append("\u25cf <b><font color=\"#0000aa\">"+(a.getInt("seconds")/60)+" min</font></b> \u2192 "+a.getString("dest"));
		}
		return sb.toString();
	}

	/**
	 * Asks the own server; keeps the url and the body. Null when there is no server or no reply.
	 */
	JSONArray fetch(String query) {
		url = GtfsStopScheduleLookup.dec(GtfsStopScheduleLookup.getSvr()+"cgi-bin/getCityArrival.pl?"+query);
		outStr = GtfsStopScheduleLookup.downloadHostMonsterInfo(url);
		if(debug)
			System.out.println("[BUS] "+url+"\n"+outStr);
		if(outStr==null || outStr.isEmpty())
			return null;
		try {
			return new JSONArray(outStr);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For the route-keyed cities: the route's estimates are replaced by the reply's, one bus per
	 * stop (seconds, vehicle, update time, next bus's time) as the Taiwan cities store theirs.
	 */
	boolean downloadRoute(String key, String query, HashMap queue, Object syncKey) {
		JSONArray stops = fetch(query);
		if(stops==null)
			return false;
		try {
			String updateTime = new SimpleDateFormat("HH:mm").format(new Date());
			EstimateTimeInfo.clear(key);
			for(int i=0;i<stops.length();i++) {
				JSONObject stop = stops.getJSONObject(i);
				JSONArray arrivals = stop.getJSONArray("arrivals");
				if(arrivals.length()==0)
					continue;
				JSONObject first = arrivals.getJSONObject(0);
				String nextBus = arrivals.length()>1 ? arrivals.getJSONObject(1).getString("time") : "";
				EstimateTimeInfo.insertEstimateTime(stop.getString("routeid"), stop.getString("stopid"), plate(first), updateTime,
						nextBus, first.getInt("seconds"), null);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		InterCityDownloader.markDone(new String[] { key }, queue, syncKey);
		return true;
	}

	static String enc(String s) {
		return URLEncoder.encode(s);
	}
}
