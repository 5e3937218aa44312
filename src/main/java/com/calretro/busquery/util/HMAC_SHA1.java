package com.calretro.busquery.util;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates MOTC requests the way the API asks: an "x-date" header (RFC 1123, GMT), the string an HMAC-SHA1
 * signature is made over. No app id or key ships with the app, so the requests go out with the date only.
 */
public class HMAC_SHA1 {
	private static SimpleDateFormat dateFormat = null;

	public static synchronized void init() {
		if(dateFormat==null) {
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	static synchronized void sign(HttpURLConnection conn) {
		init();
		conn.setRequestProperty("x-date", dateFormat.format(new Date()));
	}
}
