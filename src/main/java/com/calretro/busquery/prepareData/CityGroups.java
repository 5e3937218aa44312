package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other cities' members the screens call. The group tests are DownloadEstimateTime's; each per-city download is one direct
 * download of a per-stop key "routeId&stopLocationId&stopId" into EstimateTimeInfo, with no queue
 * to mark, by the downloader DownloadEstimateTime dispatches that city to.
 */
public class CityGroups {

	public static boolean isLOSGroupCity(String routeId) {
		return DownloadEstimateTime.isLOSGroupCity(routeId);
	}

	public static boolean isNYCGroupCity(String routeId) {
		return DownloadEstimateTime.isNYCGroupCity(routeId);
	}

	/**
	 * The transit directions URL of maps, from ends already URI-encoded; an empty end is left out.
	 */
	public static String getMap(String origin, String destination) {
		String url = "https://www.google.com/maps/dir/?api=1&travelmode=transit&dir_action=navigate";
		if(!origin.isEmpty())
			url += "&origin="+origin;
		if(!destination.isEmpty())
			url += "&destination="+destination;
		return url;
	}

	public static void downloadEstimateTimeNYCRouteId(String key) {
		new NycDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeWDCRouteId(String key) {
		new WdcDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeWDTRouteId(String key) {
		new WdtDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeCTALTrainRouteId(String key) {
		new CtaLineDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeSydRouteId(String key) {
		new SydDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeCTARouteId(String key) {
		new CtaDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeOCTRouteId(String key) {
		new OctDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeDUBRouteId(String key) {
		new IreDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeTOURouteId(String key) {
		new TouDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeBarRouteId(String key) {
		new BarDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeBruRouteId(String key) {
		new BruDownloader().download(key, null, null);
	}

	public static void downloadEstimateTimeIRERouteId(String key) {
		new IreDownloader().download(key, null, null);
	}

	public static void getLondonTubeData(String key) {
		new LotDownloader().download(key, null, null);
	}

	/**
	 * The server config's "ireserver": the Irish source IreDownloader asks for.
	 */
	public static void setIREServerFlag(String flag) {
		IreDownloader.serverFlag = flag;
	}

	public static HashMap<String, HashSet<String>> downloadWDCRouteVehicle(String routeId) {
		return downloadRouteVehicle(routeId, false);
	}

	/**
	 * New York's rows look their buses up by stop location id, the others' by stop id.
	 */
	public static HashMap<String, HashSet<String>> downloadNYCRouteVehicle(String routeId) {
		return downloadRouteVehicle(routeId, true);
	}

	public static HashMap<String, HashSet<String>> downloadPortlandRouteVehicle(String routeId) {
		return downloadRouteVehicle(routeId, false);
	}

	/**
	 * The route's vehicles from the own server (cgi-bin/getCityVehicle.pl: a JSON array of
	 * {vehicle, stopid, stoplocationid}, each bus with the stop it comes to next), as stop -> the
	 * vehicles coming to it. Empty when there is no reply.
	 */
	static HashMap<String, HashSet<String>> downloadRouteVehicle(String routeId, boolean byStopLocation) {
		HashMap<String, HashSet<String>> map = new HashMap<String, HashSet<String>>();
		String url = GtfsStopScheduleLookup.dec(GtfsStopScheduleLookup.getSvr()+"cgi-bin/getCityVehicle.pl?routeid="+OtherCityDownloader.enc(routeId));
		String body = GtfsStopScheduleLookup.downloadHostMonsterInfo(url);
		if(body==null || body.isEmpty())
			return map;
		try {
			JSONArray root = new JSONArray(body);
			for(int i=0;i<root.length();i++) {
				JSONObject v = root.getJSONObject(i);
				String stop = v.getString(byStopLocation ? "stoplocationid" : "stopid");
				HashSet<String> set = map.get(stop);
				if(set==null) {
					set = new HashSet<String>();
					map.put(stop, set);
				}
				set.add(v.getString("vehicle"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
