package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.util.ApiHelper;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * The timetable source GetTRAInfo falls back on (and the only one while
 * DownloadEstimateTime.downloadSourceTypeTrain is 1): the MOTC daily timetables under
 * ApiHelper.getBaseUrl, asked for the rail type given rather than GetTRAInfo.TrailType, with up
 * to 4 tries. The suffixes tie the own server's fare query and the class and cache files to the
 * TRA data version (GtfsStopScheduleLookup.getTRAVersion), since fares, classes and station ids
 * differ between versions.
 */
public class TrainFallbackSource 
{
	/** "&version=<v>" for the own server's fare query, "" when there is no version. */
	public static String urlSuffix(String trainType)
	{
		String version = GtfsStopScheduleLookup.getTRAVersion(trainType);
		return version.isEmpty() ? "" : "&version=" + version;
	}
	
	/** The version as a file-name suffix, e.g. "trainClassification" + "v3" + ".json". */
	public static String fileSuffix(String trailType)
	{
		return GtfsStopScheduleLookup.getTRAVersion(trailType);
	}
	
	private static String timetableUrl(String trailType, String path)
	{
		return ApiHelper.getBaseUrl(trailType) + "/Rail/" + trailType + "/DailyTimetable/" + path;
	}
	
	/** One station's trains of the day: [{StartingStationName, EndingStationName, TrainNo, ...}]. */
	public JSONArray fallbackStationDate(String stationId, String date, String trailType)
	{
		return GetTRAInfo.downloadJsonArray(timetableUrl(trailType, "Station/" + stationId + "/" + date + "?$top=10000&$format=JSON"), 0);
	}
	
	/** One train's stops of the day: [{StopTimes:[...]}]. */
	public JSONArray fallbackTrainIdDate(String trainNo, String date, String trailType)
	{
		String filter = URLEncoder.encode("TrainNo eq '" + trainNo + "'");
		return GetTRAInfo.downloadJsonArray(timetableUrl(trailType, "TrainDate/" + date + "?$filter=" + filter + "&$top=10000&$format=JSON"), 0);
	}
	
	/** The trains of the day from one station to another: [{DailyTrainInfo, OriginStopTime, DestinationStopTime}]. */
	public JSONArray fallbackTwoStationDate(String fromId, String toId, String date, String trailType)
	{
		return GetTRAInfo.downloadJsonArray(timetableUrl(trailType, "OD/" + fromId + "/to/" + toId + "/" + date + "?$top=10000&$format=JSON"), 0);
	}
	
	/**
	 * TRA seats by reservation codes, [{l: trainNo, s: seats}]. No service answers this query (the
	 * MOTC API has seat lists for THSR only), so the list is empty and the trains show no seats.
	 * GetTRAInfo.getAvailableTRASeat, its only caller, is not reached from the screens.
	 */
	public JSONArray fallbackSeats(String date, String fromReservationCode, String toReservationCode)
	{
		return new JSONArray();
	}
}
