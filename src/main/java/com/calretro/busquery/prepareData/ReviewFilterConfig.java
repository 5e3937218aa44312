package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

/**
 * clearRoute: the routes downloadArrivalTimeKernel marks done without downloading (tam/kmr MRT,
 * Hong Kong) keep no estimates. getConfig: the review filter of a place's detail page.
 */
public class ReviewFilterConfig {

	public static void clearRoute(String routeId) {
		EstimateTimeInfo.clear(routeId);
	}

	/**
	 * A JSON object with "minRating", or null to keep every review. Nothing in the app configures a
	 * filter, so it is null.
	 */
	public static String getConfig(String cityCode, String placeId, String detailApiKey) {
		return null;
	}
}
