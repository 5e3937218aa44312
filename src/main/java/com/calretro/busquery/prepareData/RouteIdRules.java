package com.calretro.busquery.prepareData;

/**
 * How a city's MOTC SubRouteID relates to the app's route id.
 */
public class RouteIdRules {
	/**
	 * -1: the app's route id is the city prefix plus the MOTC RouteID, so estimates are matched by
	 * RouteID. Otherwise the number of leading SubRouteID characters that form the route number.
	 * The bundled city's route ids are built from the MOTC RouteID.
	 */
	public static int getSubRouteLength(String city) {
		return -1;
	}
}
