package com.calretro.busquery.util;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs MOTC requests the way the API asks: an "x-date" header (RFC 1123, GMT) and, once an app id
 * and key have been handed in with setKey, an "Authorization: hmac ..." header whose signature is
 * the Base64 HMAC-SHA1 of "x-date: {date}" under the key. No key ships with the app; without one
 * the requests go out with the date only.
 */
public class HMAC_SHA1 {
	private static SimpleDateFormat dateFormat = null;
	private static String appId = null;
	private static String appKey = null;

	public static synchronized void init() {
		if(dateFormat==null) {
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	public static synchronized void setKey(String id, String key) {
		appId = id;
		appKey = key;
	}

	static synchronized void sign(HttpURLConnection conn) {
		init();
		String xdate = dateFormat.format(new Date());
		conn.setRequestProperty("x-date", xdate);
		if(appId==null || appKey==null)
			return;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(appKey.getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.encodeToString(mac.doFinal(("x-date: "+xdate).getBytes("UTF-8")), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "hmac username=\""+appId+"\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\""+signature+"\"");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
