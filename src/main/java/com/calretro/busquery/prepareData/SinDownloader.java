package com.calretro.busquery.prepareData;

import org.json.JSONObject;

/**
 * Singapore (sin) arrivals of per-stop keys from the own server, as OtherCityDownloader writes
 * them, but the plate is the bus's load and access code the rows colour their badge by: first
 * character "0" seats, "1" standing, other full; a trailing "1" is wheelchair accessible.
 */
public class SinDownloader extends OtherCityDownloader {

	@Override
	String plate(JSONObject arrival) throws Exception {
		return arrival.getString("load")+arrival.getString("wheelchair");
	}
}
