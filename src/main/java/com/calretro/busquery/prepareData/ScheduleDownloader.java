package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The per-city sources that the source-type switches of downloadArrivalTimeKernel try before the
 * InterCity one. The app names no host of their own for them, so each reads the route's (or
 * batch's) estimates from the MOTC Bus API as InterCityDownloader does: stored, keys marked done,
 * true on success. getNewest asks for an uncached answer; outputFile is only printed in debug mode.
 */
public class ScheduleDownloader extends InterCityDownloader {

	private boolean fetch(String key, String outputFile, HashMap queue, Object syncKey, boolean getNewest) {
		boolean ok = fetch(key, queue, syncKey, getNewest);
		if(debug)
			System.out.println("[BUS] "+url+" -> "+outputFile+": "+ok);
		return ok;
	}

	public boolean downloadAlternate(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	public boolean downloadByRoute(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	/**
	 * source is 1 or 3 (tan's two sources), read alike.
	 */
	public boolean downloadBySource(String key, String outputFile, HashMap queue, Object syncKey, int source, boolean getNewest) {
		return fetch(key, outputFile, queue, syncKey, getNewest);
	}

	public boolean downloadDirect(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	public boolean downloadDirectFlagged(String key, String outputFile, HashMap queue, Object syncKey, boolean getNewest) {
		return fetch(key, outputFile, queue, syncKey, getNewest);
	}

	public boolean downloadFallback(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	public boolean downloadOnly(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	public boolean downloadOnlyFlagged(String key, String outputFile, HashMap queue, Object syncKey, boolean getNewest) {
		return fetch(key, outputFile, queue, syncKey, getNewest);
	}

	public boolean downloadTaoPrimary(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	public boolean downloadTaoSecondary(String key, String outputFile, HashMap queue, Object syncKey) {
		return fetch(key, outputFile, queue, syncKey, false);
	}

	/**
	 * Each fetch already makes ApiHelper.getRetryCount() attempts; unless once is set, a failed
	 * fetch is repeated one more time.
	 */
	public boolean downloadWithRetry(String key, String outputFile, HashMap queue, Object syncKey, boolean getNewest, boolean once) {
		if(fetch(key, outputFile, queue, syncKey, getNewest))
			return true;
		return once==false && fetch(key, outputFile, queue, syncKey, getNewest);
	}

	/**
	 * The reply as a JSONArray once stored, or null when the fetch failed.
	 */
	public Object fetchTimetableJson(String key, String outputFile, HashMap queue, Object syncKey, boolean getNewest) {
		if(fetch(key, outputFile, queue, syncKey, getNewest)==false)
			return null;
		try {
			return new JSONArray(outStr);
		}
		catch(JSONException e) {
			return null;
		}
	}

	/**
	 * Records the newest UpdateTime last downloaded for the route as its update time, so that the
	 * generic MOTC fetch rejects older data (DownloadEstimateTime.getNewestUpdateTime).
	 */
	public static void markUpdated(String routeId) {
		String updateTime;
		synchronized(newestUpdateTime) {
			updateTime = (String) newestUpdateTime.get(routeId);
		}
		if(updateTime!=null && updateTime.isEmpty()==false)
			EstimateTimeInfo.setRouteUpdateTime(routeId, updateTime);
	}
}
