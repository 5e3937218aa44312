package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Rome bus and tram from the own server. The key is a stop location id (addStopLocationIdToQueue)
 * and brings every route at that stop, or a route id and brings its stops. Each stop gets its next
 * bus's seconds and vehicle, which the rows show with the car badge; no platform text.
 */
public class RomBusDownloader extends OtherCityDownloader {

	@Override
	public boolean download(String key, HashMap queue, Object syncKey) {
		String query = "city=rom&"+(ReadBusInfoDB.getRouteInfo(key)==null ? "stoplocationid=" : "routeid=")+enc(key);
		return downloadStops(key, query, queue, syncKey);
	}

	@Override
	String platform(String routeId, JSONArray arrivals) {
		return null;
	}
}
