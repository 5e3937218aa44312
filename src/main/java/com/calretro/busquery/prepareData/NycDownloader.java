package com.calretro.busquery.prepareData;

import org.json.JSONObject;

/**
 * New York (nyc) arrivals of per-stop keys from the own server, as OtherCityDownloader writes
 * them, but the plate is "vehicle@minutes": the route list keeps the vehicle part and shows each
 * bus once, at the first stop it comes to.
 */
public class NycDownloader extends OtherCityDownloader {

	@Override
	String plate(JSONObject arrival) throws Exception {
		return arrival.getString("vehicle")+"@"+(arrival.getInt("seconds")/60);
	}
}
