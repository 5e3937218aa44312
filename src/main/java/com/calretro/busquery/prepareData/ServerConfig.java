package com.calretro.busquery.prepareData;

/**
 * The address of the app's own server. One setting gives it: the Java system property
 * busquery.server (host:port). Unset, there is no server and every call to it fails as offline.
 */
public class ServerConfig {
	/** One setting names one server, so every server index picks it. */
	public static final int SERVER_COUNT = 1;

	static int mode = 0;
	static int server = 0;

	/**
	 * 1 marks testing mode: the own-server requests then ask for the testing database.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static void selectServer(int index) {
		server = index % SERVER_COUNT;
	}

	/**
	 * "host:port/", to be put after "http://"; null when no server is set.
	 */
	public static String getServerAddress() {
		String address = System.getProperty("busquery.server");
		if (address == null || address.isEmpty())
			return null;
		return address + "/";
	}
}
