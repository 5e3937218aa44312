package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * London (lon) arrivals. The countdown (URA) body is line-delimited JSON: a header array
 * [4, version, server time ms] and one array per prediction whose fields come in the URA order,
 * [1, StopID, StopPointIndicator, RegistrationNumber, LineID, DirectionID, (DestinationName,)
 * EstimatedTime ms]. A stop's key is city + StopID + "_" + (DirectionID - 1), the stop ids of the
 * London DB; the stop letter is kept as the platform and the registration as the plate.
 */
public class LondonArrivals {

	/**
	 * Replaces the route's estimates by the body's (the earliest bus per stop) and returns how
	 * many predictions it held.
	 */
	public int parseArrivalsJson(String city, String routeId, String body) {
		int count = 0;
		String[] lines = body.split("\r?\n");
		long now = serverTime(lines);
		EstimateTimeInfo.clear(routeId);
		for(int i=0;i<lines.length;i++) {
			try {
				JSONArray a = new JSONArray(lines[i].trim());
				if(a.getInt(0)!=1)
					continue;
				int seconds = (int) ((a.getLong(a.length()-1)-now)/1000);
				if(seconds<0)
					seconds = 0;
				String time = hhmm(a.getLong(a.length()-1));
				EstimateTimeInfo.insertLondonEstimateTime(routeId, city+a.getString(1)+"_"+(a.getInt(5)-1), a.getString(3), time,
						time, seconds, a.getString(2));
				count++;
			}
			catch(Exception e) {
			}
		}
		return count;
	}

	/**
	 * The late-night source (api.tfl.gov.uk/line/{id}/arrivals): a JSON array of predictions with
	 * naptanId, direction ("outbound" is DirectionID 1), vehicleId, platformName, timeToStation
	 * (seconds) and expectedArrival (UTC).
	 */
	public void storeArrivals(String city, String routeId, String body) {
		try {
			JSONArray root = new JSONArray(body);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			for(int i=0;i<root.length();i++) {
				JSONObject p = root.getJSONObject(i);
				String dir = p.optString("direction").equals("inbound") ? "1" : "0";
				String time = p.optString("expectedArrival");
				time = time.length()<16 ? "" : hhmm(utc.parse(time.substring(0, 16)).getTime());
				EstimateTimeInfo.insertLondonEstimateTime(routeId, city+p.getString("naptanId")+"_"+dir, p.optString("vehicleId"),
						time, time, p.getInt("timeToStation"), p.optString("platformName"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One stop's board (the body asked with DestinationName): every bus, soonest first.
	 */
	public ArrayList<StopArrivalTime> parseStopArrivals(String city, String body) {
		ArrayList<StopArrivalTime> list = new ArrayList<StopArrivalTime>();
		String[] lines = body.split("\r?\n");
		long now = serverTime(lines);
		for(int i=0;i<lines.length;i++) {
			try {
				JSONArray a = new JSONArray(lines[i].trim());
				if(a.getInt(0)!=1)
					continue;
				StopArrivalTime s = new StopArrivalTime();
				s.arrivalTime = (int) Math.max(0, (a.getLong(a.length()-1)-now)/1000);
				s.platform = a.getString(2);
				s.lineName = a.getString(4);
				s.destination = a.getString(a.length()-2);
				list.add(s);
			}
			catch(Exception e) {
			}
		}
		Collections.sort(list, new Comparator<StopArrivalTime>() {
			public int compare(StopArrivalTime a, StopArrivalTime b) {
				return a.arrivalTime - b.arrivalTime;
			}
		});
		return list;
	}

	/**
	 * The header's server time, or the clock's when the body has none.
	 */
	private long serverTime(String[] lines) {
		try {
			JSONArray a = new JSONArray(lines[0].trim());
			if(a.getInt(0)==4)
				return a.getLong(2);
		}
		catch(Exception e) {
		}
		return System.currentTimeMillis();
	}

	private String hhmm(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return f.format(new Date(millis));
	}
}
