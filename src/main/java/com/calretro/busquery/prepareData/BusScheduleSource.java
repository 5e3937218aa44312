package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A route's timetable for RouteStopActivity's schedule menu: the departures from the first stop in
 * the MOTC Bus API's Schedule of the route and direction.
 */
public class BusScheduleSource {

	/**
	 * Returns "" when there is none. The cities that RouteStopActivity shows inline (len, kin, ntp,
	 * tpe, kee, smr) get an HTML fragment, the others "url@@@fragment" (tch opens the url, its
	 * timetable page on the own server).
	 * "urlonly" in place of the route name leaves the heading out.
	 */
	public static String fetch(String routeId, String routeName, String direction) {
		String city = routeId.substring(0, 3);
		String group = CityCodes.getCityGroup(city);
		String filter = "RouteID eq '"+InterCityDownloader.motcRouteId(routeId)+"' and Direction eq "+direction;
		String url = ApiHelper.getRootUrl()+"/Bus/Schedule/"+(group.equals("InterCity") ? "InterCity" : "City/"+group)+
				"?$filter="+URLEncoder.encode(filter)+"&$format=JSON";
		String body = ApiHelper.download(url, false);
		if(body==null)
			return "";
		ArrayList times = new ArrayList();
		try {
			JSONArray routes = new JSONArray(body);
			for(int i=0;i<routes.length();i++) {
				JSONArray timetables = routes.getJSONObject(i).optJSONArray("Timetables");
				for(int j=0;timetables!=null && j<timetables.length();j++) {
					JSONArray stopTimes = timetables.getJSONObject(j).getJSONArray("StopTimes");
					for(int k=0;k<stopTimes.length();k++) {
						JSONObject stopTime = stopTimes.getJSONObject(k);
						if(stopTime.getInt("StopSequence")==1)
							times.add(stopTime.getString("DepartureTime"));
					}
				}
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
			return "";
		}
		if(times.isEmpty())
			return "";
		Collections.sort(times);
		StringBuilder sb = new StringBuilder();
		if(routeName.equals("urlonly")==false)
			sb.append("<h3>"+routeName+"</h3>");
		sb.append("<p>");
		for(int i=0;i<times.size();i++)
			sb.append(times.get(i)+" ");
		sb.append("</p>");
		if(city.equals("len") || city.equals("kin") || city.equals("ntp") || city.equals("tpe") || city.equals("kee") || city.equals("smr"))
			return sb.toString();
		// tch opens the url in the browser: the route's timetable page on the own server
		if(city.equals("tch"))
			url = GtfsStopScheduleLookup.getSvr()+"cgi-bin/getRouteTimetable.pl?routeid="+URLEncoder.encode(routeId)+"&goback="+direction;
		return url+"@@@"+sb.toString();
	}
}
