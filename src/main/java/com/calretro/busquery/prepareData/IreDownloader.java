package com.calretro.busquery.prepareData;

import org.json.JSONArray;

/**
 * Ireland: dub and iri (of the OCT group) and ire, per-stop keys, from the own server. dub and iri
 * are written as OtherCityDownloader writes them; ire as Wellington is: platform holds the HTML
 * lines, "@@" and the first bus's arrival time, which the ire rows show.
 */
public class IreDownloader extends OtherCityDownloader {
	/**
	 * The Irish source the own server's config names ("ireserver"); asked for with each request.
	 */
	static String serverFlag = "";

	@Override
	JSONArray fetch(String query) {
		if(serverFlag!=null && !serverFlag.isEmpty())
			query += "&source="+enc(serverFlag);
		return super.fetch(query);
	}

	@Override
	String platform(String routeId, JSONArray arrivals) throws Exception {
		if(routeId.startsWith("ire"))
			return lines(arrivals)+"@@"+arrivals.getJSONObject(0).getString("time");
		return lines(arrivals);
	}
}
