package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Arrival estimates of the cities served from GTFS feeds. The app names no feed host, so, as for
 * the other cities outside Taiwan, the own server answers (OtherCityDownloader): a per-stop key
 * "route&stopLocation&stop" is stored per stop, a route id replaces the route's estimates.
 */
public class GftsDownloader extends OtherCityDownloader {
	static String[] supportedCity = { "rom", "bar", "bru", "cra" };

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
	 * A key or an "@"-joined batch; type is 3 in every call. True when every key was fetched.
	 */
	public boolean download(String keyOrBatch, HashMap queue, Object syncKey, int type) {
		boolean ok = true;
		String[] keys = keyOrBatch.split("@");
		for(int i=0;i<keys.length;i++) {
			if(keys[i].contains("&")) {
				if(download(keys[i], queue, syncKey)==false)
					ok = false;
			}
			else if(downloadRoute(keys[i], "city="+keys[i].substring(0, 3)+"&routeid="+enc(keys[i]), queue, syncKey)==false)
				ok = false;
		}
		return ok;
	}
}
