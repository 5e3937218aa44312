package com.calretro.busquery.googledirection;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one directions query for QueryDirection.queryDirectionRouteInfo and leaves the legs in
 * the static QueryDirection.directionRouteInfoList. While the API is switched off
 * (QueryDirection.apiEnableFlag false) nothing is sent and the list is empty, as it is when the
 * request fails.
 */
public class QueryThread extends Thread {
	private QueryDirection queryDirection;
	private String lang;
	private double originLat, originLng, destLat, destLng;
	private String mode;
	private boolean alternatives;
	private String vehicle;

	public QueryThread(QueryDirection queryDirection, String lang, double originLat, double originLng,
			double destLat, double destLng, String mode, boolean alternatives, String vehicle) {
		this.queryDirection = queryDirection;
		this.lang = lang;
		this.originLat = originLat;
		this.originLng = originLng;
		this.destLat = destLat;
		this.destLng = destLng;
		this.mode = mode;
		this.alternatives = alternatives;
		this.vehicle = vehicle;
	}

	public void run() {
		ArrayList list = new ArrayList();
		if (QueryDirection.apiEnableFlag) {
			try {
				list = queryDirection.parseJson(queryDirection.fetchContent(queryDirection.buildDirectionsUrl(lang,
						originLat, originLng, destLat, destLng, mode, alternatives, vehicle)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		QueryDirection.directionRouteInfoList = list;
	}
}
