package com.calretro.busquery.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Access to the MOTC transit API: the root of its Bus API and the base of its Rail API, the
 * headers every request gets, the timeouts and the retry count. The root is set from the own
 * server's config key "motcroot" (DownloadEstimateTime.setMOTCRoot); until then there is none and
 * MOTC requests fail as offline.
 */
public class ApiHelper {
	/**
	 * When false, requests ask for an answer from the server rather than from a cache.
	 */
	public static boolean cacheEnabled = true;
	/**
	 * Prints every request URL.
	 */
	public static boolean verbose = false;
	/**
	 * Version of the Rail API. "v3" moves the TRA base to the v3 API, whose live board GetTRAInfo
	 * then reads.
	 */
	public static String apiVersion = "v2";
	private static final int TIME_OUT = 10000;
	private static String rootUrl = "";
	private static int retryCount = 3;

	/**
	 * Root of the Rail API for a train type ("TRA", "THSR"): the Bus root, with its version
	 * replaced by v3 for TRA when apiVersion is "v3". For example "http://host/MOTC/v2" gives
	 * "http://host/MOTC/v3".
	 */
	public static String getBaseUrl(String trainType) {
		if(trainType.equals("TRA") && apiVersion.equals("v3") && rootUrl.endsWith("/v2"))
			return rootUrl.substring(0, rootUrl.length()-3)+"/v3";
		return rootUrl;
	}

	public static int getRetryCount() {
		return retryCount;
	}

	public static String getRootUrl() {
		return rootUrl;
	}

	/**
	 * Sets what every MOTC request needs. It must run before getResponseCode, because
	 * HttpURLConnection takes no request headers once connected.
	 */
	public static void prepareConnection(String url, HttpURLConnection conn) {
		if(verbose)
			System.out.println("[MOTC] "+url);
		conn.setUseCaches(cacheEnabled);
		if(cacheEnabled==false)
			conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Accept", "application/json");
		HMAC_SHA1.sign(conn);
	}

	/**
	 * A trailing "/" is dropped, since paths are appended starting with "/".
	 */
	public static void setRootUrl(String url) {
		if(url!=null && url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		rootUrl = url==null ? "" : url;
	}

	/**
	 * One GET with TIME_OUT for connecting and for each read, tried up to getRetryCount() times.
	 * Returns the UTF-8 body of a 200 reply, or null. getNewest asks for an uncached answer.
	 */
	public static String download(String url, boolean getNewest) {
		for(int nTry=0;nTry<getRetryCount();nTry++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				prepareConnection(url, conn);
				if(getNewest)
					conn.setRequestProperty("Cache-Control", "no-cache");
				if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						byte[] buffer = new byte[8192];
						int len;
						while((len = in.read(buffer))>0)
							baos.write(buffer, 0, len);
					}
					finally {
						in.close();
						conn.disconnect();
					}
					return new String(baos.toByteArray(), "UTF-8");
				}
				conn.disconnect();
			}
			catch(Exception e) {
				if(verbose)
					e.printStackTrace();
			}
		}
		return null;
	}
}
