package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arrival estimates of the cities served from GTFS feeds. The app names no feed host; it asks the
 * own server (cgi-bin/getGTFSArrival.pl) for a key or an "@"-joined batch, route ids or
 * "route&stopLocation&stop" stop keys. The reply is a JSON array of {RouteID, StopID} in the app's
 * ids with EstimateTime seconds, or StopStatus 1..4 when there is none, and UpdateTime.
 */
public class GftsDownloader {
	static String[] supportedCity = { "rom", "bar", "bru", "cra" };
	public boolean debug = false;
	public String url = "";
	public String outStr = null;

	/**
	 * Tests the city prefix of a route id or a stop location id.
	 */
	public static boolean isSupportedCity(String routeId) {
		for(int i=0;i<supportedCity.length;i++) {
			if(routeId.startsWith(supportedCity[i]))
				return true;
		}
		return false;
	}

	/**
	 * The GTFS cities are also the ones whose stop schedules come from GTFS.
	 */
	public static boolean isSupportedScheduleCity(String routeId) {
		return isSupportedCity(routeId);
	}

	/**
	 * type is 3 in every call. Each reply entry overwrites its stop's estimate.
	 */
	public boolean download(String keyOrBatch, HashMap queue, Object syncKey, int type) {
		url = GtfsStopScheduleLookup.dec(GtfsStopScheduleLookup.getSvr()+"cgi-bin/getGTFSArrival.pl?key="+URLEncoder.encode(keyOrBatch));
		outStr = GtfsStopScheduleLookup.downloadHostMonsterInfo(url);
		if(debug)
			System.out.println("[BUS] "+url+"\n"+outStr);
		if(outStr==null || outStr.isEmpty())
			return false;
		try {
			JSONArray root = new JSONArray(outStr);
			for(int i=0;i<root.length();i++) {
				JSONObject stopData = root.getJSONObject(i);
				int estimateTime = -1;
				if(stopData.has("EstimateTime"))
					estimateTime = stopData.getInt("EstimateTime");
				else if(stopData.optInt("StopStatus", 0)>=1 && stopData.optInt("StopStatus", 0)<=4)
					estimateTime = -stopData.getInt("StopStatus");
				EstimateTimeInfo.insertSingaporeEstimateTime(stopData.getString("RouteID"), stopData.getString("StopID"), "",
						InterCityDownloader.hhmm(stopData.optString("UpdateTime", "")), "", estimateTime, null);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		InterCityDownloader.markDone(keyOrBatch.split("@"), queue, syncKey);
		return true;
	}
}
