package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * htp routes, route keys, from the own server, stored as OtherCityDownloader.downloadRoute stores
 * a route.
 */
public class HtpDownloader extends OtherCityDownloader {

	@Override
	public boolean download(String key, HashMap queue, Object syncKey) {
		return downloadRoute(key, "city=htp&routeid="+enc(key), queue, syncKey);
	}
}
