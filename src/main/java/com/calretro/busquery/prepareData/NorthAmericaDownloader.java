package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * The LOS group (Toronto, San Francisco, Los Angeles bus and rail, AC Transit, Santa Cruz,
 * SEPTA), route keys, from the own server, which is asked by the agency tag the dispatch passes
 * ("ttc", "sf-muni", "lametro", "lametro-rail", "actransit", "sct", "septa") and the route tag
 * after the city prefix. Stored as OtherCityDownloader.downloadRoute stores a route; outStr keeps
 * the reply.
 */
public class NorthAmericaDownloader extends OtherCityDownloader {

	public boolean download(String key, HashMap queue, Object syncKey, String agency) {
		return downloadRoute(key, "agency="+enc(agency)+"&route="+enc(key.substring(3)), queue, syncKey);
	}
}
