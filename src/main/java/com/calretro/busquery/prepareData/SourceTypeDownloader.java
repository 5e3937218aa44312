package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * The batch source of the source types starting with "2": the "@"-joined routes of one city in one
 * MOTC request, as InterCityDownloader makes it (stored, keys marked done, true on success). The
 * app names no other host for it.
 */
public class SourceTypeDownloader {
	static public boolean debug = false;
	public String url = "";
	public String outStr = null;

	/**
	 * group is 2 in every call; sourceType is the city's switch (2, 21, ...).
	 */
	public boolean download(String keyOrBatch, HashMap queue, Object syncKey, int group, int sourceType) {
		InterCityDownloader download = new InterCityDownloader();
		download.debug = debug;
		boolean ok = download.fetch(keyOrBatch, queue, syncKey, false);
		url = download.url;
		outStr = download.outStr;
		if(debug)
			System.out.println("[BUS] source type "+sourceType+": "+url+" "+ok);
		return ok;
	}
}
