package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.util.ApiHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arrival estimates from the MOTC Bus API for one route or an "@"-joined batch of one city's
 * routes, in one request: /Bus/EstimatedTimeOfArrival/InterCity for the InterCity group, else
 * /Bus/EstimatedTimeOfArrival/City/{group}. They are stored as parseEstimateJson stores them, so
 * Util.refreshArrivalTime finds them under the route id and the stop id.
 */
public class InterCityDownloader {
	public boolean debug = false;
	public String url = "";
	public String outStr = null;
	/**
	 * Newest UpdateTime seen per route key, for ScheduleDownloader.markUpdated.
	 */
	static HashMap newestUpdateTime = new HashMap();

	/**
	 * mode 1 is the MOTC source of the Taiwan cities and mode 3 the one of len; both read the same
	 * API. outputFile is only printed in debug mode.
	 */
	public boolean download(String keyOrBatch, String outputFile, HashMap queue, Object syncKey, int mode) {
		boolean ok = fetch(keyOrBatch, queue, syncKey, false);
		if(debug)
			System.out.println("[BUS] "+url+" -> "+outputFile+": "+ok);
		return ok;
	}

	/**
	 * Fetches, stores and marks every key of the batch done. Any reply that parses counts as
	 * success, an empty one too (no bus). A failure leaves the stored estimates and the queue as
	 * they were.
	 */
	boolean fetch(String keyOrBatch, HashMap queue, Object syncKey, boolean getNewest) {
		String[] keys = keyOrBatch.split("@");
		String city = keys[0].substring(0, 3);
		String group = CityCodes.getCityGroup(city);
		StringBuilder filter = new StringBuilder();
		for(int i=0;i<keys.length;i++) {
			if(i>0)
				filter.append(" or ");
			filter.append("RouteID eq '"+motcRouteId(keys[i])+"'");
		}
		url = ApiHelper.getRootUrl()+"/Bus/EstimatedTimeOfArrival/"+(group.equals("InterCity") ? "InterCity" : "City/"+group)+
				"?$filter="+URLEncoder.encode(filter.toString())+"&$top=100000&$format=JSON";
		outStr = ApiHelper.download(url, getNewest);
		if(outStr==null)
			return false;
		try {
			store(city, new JSONArray(outStr));
		}
		catch(JSONException e) {
			e.printStackTrace();
			return false;
		}
		markDone(keys, queue, syncKey);
		return true;
	}

	/**
	 * The RouteID the dispatch asks MOTC for: the id after the city, cut as
	 * downloadArrivalTimeKernel cuts it when RouteIdRules gives a SubRouteID length.
	 */
	static String motcRouteId(String key) {
		String subRouteId = key.substring(3);
		int subRouteIdLength = RouteIdRules.getSubRouteLength(key.substring(0, 3));
		if(subRouteIdLength != -1)
			subRouteId = subRouteId.substring(0, subRouteId.length()-(subRouteIdLength-4));
		return subRouteId;
	}

	/**
	 * Each route in the reply replaces what was stored for it. Route key: city + RouteID, or the
	 * cut SubRouteID; stop key: city + StopID + "_" + Direction, plus "_" + StopSequence for ntp,
	 * ksn and kin. No EstimateTime: StopStatus 1..4 stored as -1..-4, anything else -1.
	 */
	static void store(String city, JSONArray root) throws JSONException {
		// route key -> newest UpdateTime of its entries; a route is cleared when first seen
		HashMap newest = new HashMap();
		int seqLength = RouteIdRules.getSubRouteLength(city);
		for(int i=0;i<root.length();i++) {
			JSONObject routeData = root.getJSONObject(i);
			String routeKey;
			if(seqLength != -1) {
				String sequenceId = routeData.getString("SubRouteID");
				if(sequenceId.length()>seqLength)
					sequenceId = sequenceId.substring(0, seqLength);
				routeKey = city+sequenceId;
			}
			else
				routeKey = city+routeData.getString("RouteID");
			String stopKey = city+routeData.getString("StopID")+"_"+routeData.get("Direction");
			if(city.equals("ntp") || city.equals("ksn") || city.equals("kin"))
				stopKey += "_"+routeData.get("StopSequence");
			int estimateTime = -1;
			if(routeData.has("EstimateTime"))
				estimateTime = routeData.getInt("EstimateTime");
			else {
				int stopStatus = routeData.optInt("StopStatus", 0);
				if(stopStatus>=1 && stopStatus<=4)
					estimateTime = -stopStatus;
			}
			String updateTime = routeData.optString("UpdateTime", "");
			if(newest.containsKey(routeKey)==false) {
				EstimateTimeInfo.clear(routeKey);
				newest.put(routeKey, updateTime);
			}
			if(updateTime.compareTo((String) newest.get(routeKey))>0)
				newest.put(routeKey, updateTime);
			EstimateTimeInfo.insertEstimateTime(routeKey, stopKey, routeData.optString("PlateNumb", ""), hhmm(updateTime),
					hhmm(routeData.optString("NextBusTime", "")), estimateTime, null);
		}
		synchronized(newestUpdateTime) {
			newestUpdateTime.putAll(newest);
		}
	}

	/**
	 * "yyyy-MM-ddTHH:mm:ss+08:00" gives "HH:mm"; anything shorter gives "".
	 */
	static String hhmm(String time) {
		return time.length()<16 ? "" : time.substring(11, 16);
	}

	/**
	 * Marks each key of a batch done; a null queue (a direct download) has nothing to mark.
	 */
	static void markDone(String[] keys, HashMap queue, Object syncKey) {
		if(queue==null)
			return;
		synchronized(syncKey) {
			for(int i=0;i<keys.length;i++) {
				if(queue.get(keys[i])!=null)
					queue.put(keys[i], 1);
			}
		}
	}
}
