package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.io.File;

/**
 * api.ai intent and entity ids. They default to the intent and entity names; a database folder
 * may hold "intentid" and "entityid" files ("name,id" lines, written by ApiAiInfoToDB) that
 * replace them with the ids, and an "accesstoken" file whose developer token entity uploads send.
 */
public class ApiAiId {
	public static String IntentNearestBus = "NearestBus";
	public static String IntentNearestBusTo = "NearestBusTo";
	public static String IntentNearestBusRoute = "NearestBusRoute";
	public static String IntentNearestBusFromTo = "NearestBusFromTo";
	public static String IntentNearestBusRouteFromTo = "NearestBusRouteFromTo";
	public static String IntentNearestBusRouteTo = "NearestBusRouteTo";
	public static String IntentBusFromTo = "BusFromTo";
	public static String IntentBusTo = "BusTo";
	public static String IntentBusStop = "BusStop";
	public static String IntentNearStop = "NearStop";

	public static String stationEntityId = "station";
	public static String routeIdEntityId = "routeid";
	public static String developerAccessToken = null;

	/**
	 * Reads the id files of the folder when they are there. Absent files keep the names, so the
	 * database still loads; false only when a file is there but cannot be read.
	 */
	public static boolean prepareApiAiId(String dbFolder) {
		return readIds(dbFolder + "/intentid") && readIds(dbFolder + "/entityid") && readIds(dbFolder + "/accesstoken");
	}

	private static boolean readIds(String fileName) {
		if (!new File(fileName).exists()) {
			return true;
		}
		String[] lines = FileUtil.readLine(fileName);
		if (lines == null) {
			return false;
		}
		for (String line : lines) {
			String[] data = line.split(",");
			if (data.length != 2) {
				continue;
			}
			String name = data[0].trim();
			String id = data[1].trim();
			if (name.equals("NearestBus")) IntentNearestBus = id;
			else if (name.equals("NearestBusTo")) IntentNearestBusTo = id;
			else if (name.equals("NearestBusRoute")) IntentNearestBusRoute = id;
			else if (name.equals("NearestBusFromTo")) IntentNearestBusFromTo = id;
			else if (name.equals("NearestBusRouteFromTo")) IntentNearestBusRouteFromTo = id;
			else if (name.equals("NearestBusRouteTo")) IntentNearestBusRouteTo = id;
			else if (name.equals("BusFromTo")) IntentBusFromTo = id;
			else if (name.equals("BusTo")) IntentBusTo = id;
			else if (name.equals("BusStop")) IntentBusStop = id;
			else if (name.equals("NearStop")) IntentNearStop = id;
			else if (name.equals("station")) stationEntityId = id;
			else if (name.equals("routeid")) routeIdEntityId = id;
			else if (name.equals("developeraccesstoken")) developerAccessToken = id;
		}
		return true;
	}
}
