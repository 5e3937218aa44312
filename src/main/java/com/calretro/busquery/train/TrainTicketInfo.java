package com.calretro.busquery.train;

import java.util.HashMap;

/**
 * The TRA booking-site info: the booking form's station list and the order, query and referer
 * URLs. Each station entry is "code-name" (e.g. "100-臺北"); stationList maps the code, the value
 * the booking form takes, to the whole entry, which TrainMapActivity.getValue searches by name.
 */
public class TrainTicketInfo 
{
	public HashMap<String, String> stationList = new HashMap<String, String>();
	public String referUrl;
	public String orderTicketUrl;
	public String queryTicketUrl;
	
	public TrainTicketInfo(String[] stations, String refer, String order, String query)
	{
		for ( String s : stations ) {
			int dash = s.indexOf('-');
			stationList.put(dash > 0 ? s.substring(0, dash) : s, s);
		}
		referUrl = refer;
		orderTicketUrl = order;
		queryTicketUrl = query;
	}
}
