/*
 * Scrapes a transit site's route list, per-direction stop pages and map JSON into route,
 * route-stop and stop-location JSON arrays, fetches live departures for one route at one stop into
 * EstimateTimeInfo, and turns timetable HTML into schedule JSON. getWillingtonBusData drives the
 * build: it loads fallback stop coordinates, resets the instance arrays, maps route ids to page
 * paths with parseRouteTable, then downloadStopTimetables fetches both directions of each route
 * and parseStopsTable appends their stops. parseRouteTable builds ids as day code, type code and
 * number, such as "1BU52"; the live-departure and schedule methods expect a three-letter prefix in
 * front, as in "wil1BU52", and cut fields out by fixed offsets. Schedules and live departures are
 * held in static maps shared by every instance, while the build arrays and the download flag
 * belong to one instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWillingtonBusData {
	final static public String UTF8_BOM = "\uFEFF";
	private final static String USER_AGENT = "Mozilla/5.0";
	public static boolean DEBUG = false;
	public static int maxRecordPerRequest = 50;
	/**
	 * Keyed by stop id, this holds the time of the last successful live fetch; fetchEstimateTime
	 * reuses the matching servicesCache entry while it is under one minute old.
	 */
	static HashMap servicesFetchTime = new HashMap(); // stopId, fetchedTime
	static HashMap servicesCache = new HashMap(); // stopId, servicesCache
	
	/**
	 * Flat table of triples: a URL path fragment, a two-letter type code and a display name.
	 * getBusTypeCode matches on the first element of each triple and getBusTypeDesc on the second,
	 * so both step by 3.
	 */
	public static String[] busType = {
		"/bus", "BU", "Bus",
		"/school", "SC", "School",
		"/train", "TR", "Train",
		"/other", "OT", "Ferry/Cabel"
	};
	/**
	 * Captures the stop code from a timetable row's data-sms attribute.
	 */
	static Pattern smsRowPattern = Pattern.compile("<tr data-sms=\"(.*?)\".*?>");
	static Pattern cellPattern = Pattern.compile("<td.*?>(.*?)<\\/td>");
	/**
	 * The \s+ requires whitespace before am/pm, so "6:05 am" matches and "6:05am" does not;
	 * timeParsePattern uses the same rule and splits hour, minute and suffix.
	 */
	static Pattern timeAmPmPattern = Pattern.compile("(\\d+:\\d+\\s+(am|pm))");
	static Pattern timeParsePattern = Pattern.compile("(\\d+):(\\d+)\\s+(am|pm)");
	/**
	 * Keyed by route id concatenated with the date string, each value is goBack flag → column
	 * index → trip string. Entries live for the whole process.
	 */
	static HashMap scheduleCache = new HashMap();

    /**
     * fetchEstimateTime clears this on entry and sets it only after completing. The download
     * helpers read it after the download thread has joined, so it must be current at that point.
     */
    public boolean bHttpDownloadOk = false;
    
	/**
	 * The deprecated Date getters give local year minus 1900 and a 0-based month, hence the +1900
	 * and +1; the result is yyyy-MM-dd, 72 hours from now.
	 */
	private String getDateThreeDaysAhead() {
		long now = new Date().getTime();
		Date date = new Date(now + 3 * 24 * 3600 * 1000L);
		
		return String.format("%04d", date.getYear()+1900) + "-" + String.format("%02d", date.getMonth()+1) + "-" + String.format("%02d", date.getDate());
	}
	
	/**
	 * Returns the code of the first triple whose path fragment occurs anywhere in the text, or
	 * "XX" if none does; for example "/timetables/train/HVL" gives "TR". Table order decides which
	 * fragment wins when several occur.
	 */
	private String getBusTypeCode(String description) {
		String code = "XX";
		
		for (int i = 0; i < busType.length; i += 3) {
			if (description.contains(busType[i])) {
				code = busType[i+1];
				break;
			}
		}
    	
		return code;
	}
	
	/**
	 * getWillingtonBusData creates these arrays fresh for each build. parseRouteTable fills
	 * routeArray, parseStopsTable fills the route-stop and stop-location arrays, and
	 * downloadStopTimetables fills validRouteArray, so those methods need the reset to have run
	 * first.
	 */
	JSONArray routeStopArray, stopLocationArray, routeArray, validRouteArray;
	/**
	 * addedStopIds keeps each stop location to a single entry across all routes and directions of
	 * one build.
	 */
	HashSet routeIdSet, addedStopIds;
	/**
	 * downloadEstimateTime stores these; setDownloadStatus marks a job done while holding
	 * statusLock.
	 */
	HashMap downloadStatusMap;
	Object statusLock;
    String agencyPrefix = "wil";
	HashMap routeStopCache = new HashMap();
	HashMap stopLocationCache = new HashMap();
	HashMap routeCache = new HashMap();
	HashSet seenStopIds = new HashSet();
	/**
	 * Holds the last URL passed to downloadFile.
	 */
	public String mUrl="";

	/**
	 * Emits one object per direction key of the schedule map ("d" is that key parsed as an int).
	 * For each trip column it takes the first stop's time: the text before the first '@' is
	 * "seq*HH:MM*sms", so infos[1] is the time. For example, a column of
	 * "1*06:05*5000@2*06:12*5002" contributes "06:05". "s" and "e" hold the earliest and latest of
	 * these times by plain string comparison, which orders correctly because every time is a
	 * zero-padded HH:MM.
	 */
	private String buildDailyScheduleJson(String routeId, HashMap schedules) {
		JSONArray list = new JSONArray();
		try {
			Iterator it = schedules.keySet().iterator();
			while (it.hasNext()) {
				String day = (String) it.next();
				JSONObject jo = new JSONObject();
				jo.put("r", routeId);
				jo.put("d", Integer.parseInt(day));

				HashMap itemMap = (HashMap) schedules.get(day);
				// These start values are beaten by any real time, so the first entry replaces
				// both; they are written only when at least one time was collected.
				String strFirst="23:59", strLast="00:00";
				JSONArray arrayTimes = new JSONArray();
				ArrayList timeList = new ArrayList();
				Iterator it2 = itemMap.keySet().iterator();
				while(it2.hasNext()) {
					int sequenceNo = (Integer)it2.next();
					String strInfo = (String) itemMap.get(sequenceNo);
					if (strInfo == null) continue;
					
					strInfo = strInfo.split("@")[0];
					String infos[] = strInfo.split("\\*");
					strFirst = infos[1].compareTo(strFirst)<=0 ? infos[1] : strFirst;
					strLast = infos[1].compareTo(strLast)>=0 ? infos[1] : strLast;
					
					timeList.add(infos[1]);
				}
				
				// The list is sorted by TimeStringComparator because HashMap key order does not
				// follow time.
				Collections.sort(timeList, new TimeStringComparator(this));
				for (String tt : (ArrayList<String>) timeList) {
					arrayTimes.put(tt);
				}
				jo.put("a", arrayTimes);
				if (arrayTimes.length() > 0) {
					jo.put("s", strFirst);
					jo.put("e", strLast);
				}
				jo.put("n", "");
				jo.put("m", "");
				jo.put("nb", "");
				jo.put("h", 1);
				list.put(jo);
			}
		}catch(Exception e) { }
		
		return list.toString();
	}
	
	/**
	 * With no requested time, or with "lastbus", the current local HH:MM is used, and the first
	 * trip met in map iteration order whose first-stop time is at or after it is chosen. A given
	 * time instead requires an exact match. For example, with reqTime "08:00" and first-stop times
	 * 07:50 then 08:10, 07:50 becomes scheduleBefore and 08:10 is chosen.
	 */
	private String buildNextBusJson(String routeId, HashMap schedules, String reqTime) {
		JSONArray list = new JSONArray();
		String specificTime = null;
		try {
			if (reqTime == null || reqTime.isEmpty() || reqTime.equals("lastbus")) {
				Date date = new Date();
				reqTime = (String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes()));
			} else {
				// When specificTime is set, trips that do not match skip the scheduleBefore
				// update. With no exact match the fallback stays empty and that direction is left
				// out.
				specificTime = reqTime;
			}
				
			Iterator it = schedules.keySet().iterator();
			while (it.hasNext()) {
				String day = (String) it.next();
				JSONObject jo = new JSONObject();
				jo.put("r", routeId);
				jo.put("d", Integer.parseInt(day));

				HashMap itemMap = (HashMap) schedules.get(day);
				Iterator it2 = itemMap.keySet().iterator();
				String scheduleBefore = "", scheduleNext = "";
				while(it2.hasNext()) {
					int sequenceNo = (Integer)it2.next();
					String strInfo = (String) itemMap.get(sequenceNo);
					if (strInfo == null) continue;
					
					String infos[] = strInfo.split("@")[0].split("\\*");
					if (specificTime != null) {
						if (infos[1].compareTo(reqTime) == 0) {
							scheduleNext = strInfo;
							break;
						}
						continue;
					}else if (infos[1].compareTo(reqTime) >= 0) {
						scheduleNext = strInfo;
						break;
					}
					
					scheduleBefore = strInfo;
				}
				// no later trip found: fall back to the last one before the requested time
				if (scheduleNext.isEmpty()) {
					scheduleNext = scheduleBefore;
				}
				
				// Each '@'-separated stop of the chosen trip becomes {s: sequence, t: time, i:
				// stop code}. A direction with no trip gets an empty "s" but is not added to the
				// list.
				JSONArray arrayStops = new JSONArray();

				if (!scheduleNext.isEmpty()) {
					String stopInfos[] = scheduleNext.split("@");
					for (int i = 0 ; i < stopInfos.length; i++) {
						String fields[] = stopInfos[i].split("\\*");
						JSONObject jos = new JSONObject();
						jos.put("s", Integer.parseInt(fields[0]));
						jos.put("t", fields[1]);
						jos.put("i", fields[2]);
						arrayStops.put(jos);
					}

					jo.put("s", arrayStops);

					list.put(jo);
				}else {
					jo.put("s", arrayStops);
				}
			}
		}catch(Exception e) { }
		return list.toString();
	}
	
	/**
	 * Collects "operatorreference" from each element of "results". On a parse error it keeps the
	 * references read so far.
	 */
	private ArrayList parseOperatorRefs(JSONObject jo) {
		ArrayList routes = new ArrayList();
		if (jo == null) return routes;
		
		try {
			JSONArray results = jo.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject rec = results.getJSONObject(i);
				routes.add(rec.getString("operatorreference"));
			}
		}catch(Exception e) { e.printStackTrace(); }
		
		if (DEBUG) System.out.println(routes);
		return routes;
	}

	/**
	 * Cuts the page into segments from each routeNumber cell to the end of its row. Newlines are
	 * stripped because the pattern's '.' does not cross line breaks. Group 1 is the route link,
	 * group 2 the route code and group 3 the route name. Returns a map from the generated route id
	 * to the link path, and appends each route to routeArray.
	 */
	private HashMap parseRouteTable(String routeHtmlTable, Integer[] dateCodes) {
		HashMap hrefs = new HashMap();
		if (routeHtmlTable == null) return hrefs;
		String segmentBeginTag = "<td class=\"routeNumber\">";
		String segmentEndTag = "</td>\n</tr>";
		Pattern htmlPattern = Pattern.compile("<a class=\"js-route-code\" href=\"(.*?)\">(.*?)<\\/a>.*?<a class=\"js-route-name\".*?>(.*?)<\\/a>");
		int pos = 0;
		
		while (true) {
			int beginPos = routeHtmlTable.indexOf(segmentBeginTag, pos);
			if (beginPos < 0) break;
			
			int endPos = routeHtmlTable.indexOf(segmentEndTag, beginPos);
			if (endPos < 0) break;
			
			// A segment whose begin tag is found without a later end tag stops the scan, and a
			// segment the pattern cannot match is skipped.
			String segment = routeHtmlTable.substring(beginPos, endPos + segmentEndTag.length());
			segment = segment.replace("\n", "");
			
	    	Matcher m = htmlPattern.matcher(segment);
	    	if (m.find()) {
	    		String number = m.group(2);	// bus code
	    		String desc = m.group(3);	// route description
	    		String dest = m.group(1);	// route url
	    		
	    		String departure=""; 
	    		String destination="";
	    		String routeDesc;
	    		
	    		if (desc.contains("(")) {
	    			// The reluctant pattern replaces each "text(inner)" run with its inner text,
	    			// so "Churton Park (Khandallah Pk - Khandallah Rd)" becomes "Khandallah Pk -
	    			// Khandallah Rd".
	    			String subDesc = desc.replaceAll(".*?\\((.*?)\\).*?", "$1");
	    			if (subDesc.contains(" - ")) {	// 49e: Churton Park (Khandallah Pk - Khandallah Rd)
	    				String tmp[] = subDesc.split(" - ");
	    				departure = tmp[0];
	    				destination = tmp[tmp.length - 1];
	    				routeDesc = desc;
	    			}else {	// 54: Johnsonville (via Grenada Village)
	    				// Only the parenthesised part is removed, so "Johnsonville (via Grenada
	    				// Village)" leaves "Johnsonville " with its trailing space. The split
	    				// below then gives that same text for both departure and destination.
	    				routeDesc = desc.replace("(" + subDesc + ")", "");
	    			}
	    		}else {	// 1: Karori - Khandallah
	    			routeDesc = desc;
	    		}
	    		
	    		if (destination.isEmpty()) {
	    			String tmp[] = routeDesc.split(" - ");
	    			departure = tmp[0];
	    			destination = tmp[tmp.length - 1];
	    		}
	    		
	    		departure = departure.replace(",", "");
	    		desc = desc.replace(",", "");
	    		destination = destination.replace(",", "");
	    		// The type code comes from the link path, not from the visible name.
	    		String typeCode = getBusTypeCode(dest);
	    		
	    		// One route entry is made per day code, so number "52" with type "BU" yields
	    		// "0BU52", "6BU52" and "1BU52", all pointing to the same link. The destination
	    		// field packs the destination and the full name, joined by "@@".
	    		for (Integer dateCode : dateCodes) {
		    		JSONObject jo = new JSONObject();
	    			try {
	    			jo.put("routeId", "" + dateCode +  typeCode + number);
	    			jo.put("name", number);
	    			jo.put("departure", departure);
	    			jo.put("destination", destination + "@@" + desc);
	    			jo.put("english", number);
	    			jo.put("departureen", departure);
	    			jo.put("destinationen", destination);
	    			} catch (JSONException e) {
	    			}
	        		
	        		routeArray.put(jo);

	    			hrefs.put("" + dateCode + typeCode + number, dest);
	    		}
	    	}
			
			pos = endPos + segmentEndTag.length();
		}
		
		return hrefs;
	}

	/**
	 * goback is "0" for inbound and "1" for outbound. Coordinates come from the route's map JSON,
	 * matching a point whose "name" equals the row's stop code; failing that they come from
	 * basicStopLocation; failing both they stay "0","0" and an error line is printed. Rows inside
	 * the timetableDataStops table are numbered from 1 in page order. Any exception stops the
	 * remaining rows, but rows already appended stay.
	 */
	private void parseStopsTable(String routeId, String goback, String stopsTable, JSONObject geoMap) {
		try {
			HashMap geoInfo = new HashMap();
			
			// geomap
			if (geoMap != null) {
				JSONArray points = geoMap.getJSONArray("points");
				for (int i = 0 ; i < points.length(); i++) {
					JSONObject jo = points.getJSONObject(i);
					geoInfo.put(jo.getString("name"), jo.getString("latlng"));
				}
			}

			int tableBeginPos = stopsTable.indexOf("<table id=\"timetableDataStops\"");
			if (tableBeginPos < 0) {
				System.err.println("Not found info");
				return;
			}
			
			int tableEndPos = stopsTable.indexOf("</table>", tableBeginPos);
			if (tableEndPos < 0) {
				System.err.println("Not found info");
				return;
			}

			String segment = stopsTable.substring(tableBeginPos, tableEndPos);
			segment = segment.replace("\n", "");
			
			Pattern htmlPattern = Pattern.compile("<tr data-sms=\"(.*?)\".*?>.*?<a .*?>(.*?)<\\/a>");
			Matcher m = htmlPattern.matcher(segment);
			int seqNo = 1;
			while(m.find()) {
				String stopId = m.group(1);
				String stopName = m.group(2);
				stopName = stopName.replace(",", "");
				String loc = (String) geoInfo.get(stopId);
				if (loc == null) {
					loc = (String) basicStopLocation.get(stopId);
				}
				String lat="0", lon="0";
				if (loc != null) {
					// Both sources store "lat,lon" first ("lat,lon,0" in basicStopLocation), so
					// indices 0 and 1 work for either.
					String latlon[] = loc.split(",");
					lat = latlon[0];
					lon = latlon[1];
				}
				if (lat.equals("0")) {
					System.err.println("Can't find lat/log");
				}

				JSONObject joRS = new JSONObject();
				joRS.put("goBack", goback);
				joRS.put("seqNo", seqNo);
				joRS.put("routeId", routeId);
				joRS.put("stationNameZh", stopName);
				// The station id joins the stop code and direction, for example "5008_1", so one
				// physical stop yields a separate station per direction.
				joRS.put("stationId", stopId+"_"+goback);
				joRS.put("longitude", lon);
				joRS.put("latitude", lat);
				joRS.put("stopLocationId", stopId);
				joRS.put("stationEn", stopName);

				routeStopArray.put(joRS);
				
				if (!addedStopIds.contains(stopId)) {
					JSONObject joStopLocation = new JSONObject();
					joStopLocation.put("id", stopId);
					joStopLocation.put("lon", lon);
					joStopLocation.put("lat", lat);
					joStopLocation.put("name", stopName);
					joStopLocation.put("english", stopName);
					
					stopLocationArray.put(joStopLocation);
					
					addedStopIds.add(stopId);
				}
				
				seqNo++;
			}
		}catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * The day code is the route id's first character, and getProperDate turns it into the next
	 * matching date from tomorrow. School routes are skipped for codes 0 and 6, which
	 * getProperDate treats as Sunday and Saturday. For each direction the stop page and the map
	 * JSON are downloaded to the same file, each overwriting the last.
	 */
	private void downloadStopTimetables(HashMap routeHRef, String filename) {
		try {
			String busTypes[] = {"inbound", "outbound"};
			Iterator it = routeHRef.keySet().iterator();
			int totalProcessed = 0;
			int loopCount = 9999999;
			while (it.hasNext()) {
				String routeId = (String) it.next();
				int dateCode = Integer.parseInt(routeId.substring(0, 1));
				
				String dateStr = getProperDate(dateCode);
				String hrefStr = (String) routeHRef.get(routeId);
				
				if (hrefStr.contains("school") && (dateCode==0 || dateCode==6))
					continue;
				
				boolean bEverOneSuccess = false;
				for (String busType : busTypes) {
					String bson = "?date=" + dateStr;
					String tableUrl = "https://www.metlink.org.nz" + hrefStr + "/" + busType;
					String stopTable = downloadString(tableUrl + bson, filename);
					String mapUrl = tableUrl + "/mapdatajson";
					JSONObject geoMap = downloadJsonObject(mapUrl + bson, filename);
					
					// A direction whose map JSON fails to load is skipped entirely, even if its
					// stop page downloaded.
					if (geoMap != null) {
						bEverOneSuccess = true;
					}else {
						continue;
					}
					
					String inBoundFlag = "1";
					if (busType.equals("inbound")) {
						inBoundFlag = "0";
					}
					
					parseStopsTable(routeId, inBoundFlag, stopTable, geoMap);
				}
				
				// A route counts as valid when at least one direction's map JSON loaded.
				if (bEverOneSuccess) {
					validRouteArray.put("" + routeId);
				}
				
				loopCount--;
				if (loopCount<=0) {
					break;
				}
				
				totalProcessed++;
				
				System.out.println("************ Processed " + totalProcessed + "/" + routeHRef.size());
			}
		}catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * '+' is replaced by %20 before connecting. On HTTP 200 the body is streamed to the file and
	 * true is returned. Any other status or an IOException returns false.
	 */
	private boolean downloadHttpsFile(String url, String filename) {
		boolean bRet = false;
		url = url.replace("+", "%20");
        try {
        	if (DEBUG) System.out.println("[BUS] Downloading ...." + url);
     		HttpsURLConnection httpConn = (HttpsURLConnection) new URL(url).openConnection();

     		// optional default is GET
            httpConn.setRequestMethod("GET");

            //add request header
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
             
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
            	InputStream inputStream = httpConn.getInputStream();
                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(filename);
                 
                int bytesRead = -1;
                byte[] buffer = new byte[8192];
                try {
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                } finally {
                outputStream.close();
                inputStream.close();
                httpConn.disconnect();
                }
             
                bRet = true;
                if(DEBUG) System.out.println("File downloaded to " + filename);
            } else {
            	if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            httpConn.disconnect();
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return bRet;
	}
	
	/**
	 * strForJob must be "route&stop&stopArg", as in "wil1BU52&wil5008&wil5008_1"; any other shape
	 * returns false before the store is touched. Live services are taken from the one-minute
	 * per-stop cache or from up to three GET attempts. They are filtered to this route and
	 * direction, reduced to at most three distinct departures, and stored as an HTML message under
	 * strKey.
	 */
	private boolean fetchEstimateTime(String strForJob, String occupation, String strUrlForEstimateTime, String strKey) {
		bHttpDownloadOk = false;
		boolean bRet = false;
		
		try {
			String args[] = strForJob.split("&");
			if (args.length != 3) return bRet;
			
			String routeId = args[0];	// wil1BU52
			String stopId = args[1];		// wil5008
			
			String stopIdArg = args[2];	// wil5008_1
			
			// always clean before
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId,	// bus route
					stopIdArg, 	// bus stop
					null, // estimateTime
					null,
					null,
					-1,
					null
					);

			Pattern.compile("\\d+");
			
			//Loading info from cache
			boolean bCacheOk = false;
			JSONArray services = null;
			int nCurrentMessage = 3;
			Date previousFetchDate = (Date) servicesFetchTime.get(stopId);
			if (previousFetchDate != null && (new Date().getTime() - previousFetchDate.getTime()) < 1*60*1000) {
				// checking cache for 1 minute
				services = (JSONArray) servicesCache.get(stopId);
				bCacheOk = true;
			}
			
			boolean bWillDir = ReadStopInfo.isTwoDirectionRoute(routeId);
			if (!bCacheOk) {
				if (DEBUG) System.out.println("[BUS] Downloading ...." + strUrlForEstimateTime);
				int iCount = 3;
				// An attempt uses up one try when the status is not 200, the body is not JSON, or
				// it has no "Services" array. An IOException, including a 4-second timeout, leaves
				// the loop and is caught at the end, so the method returns false.
				while (iCount > 0) {
		            URL urlObj = new URL(strUrlForEstimateTime);
		            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
		            con.setRequestMethod("GET");
		            con.setConnectTimeout(4000);
		            con.setReadTimeout(4000);
		            con.setRequestProperty("accept", "application/json");
		            con.setRequestProperty("User-Agent", USER_AGENT);
		            int responseCode = con.getResponseCode();
	                if (responseCode != HttpURLConnection.HTTP_OK) {
	                	con.disconnect();
	                	iCount--;
	                	continue;
	                }

		            InputStream in = con.getInputStream();
		            InputStreamReader inr = new InputStreamReader(in);
		            BufferedReader bfr = new BufferedReader(inr);
		            String line = null;
		            StringBuilder resultBuf = new StringBuilder();
		            try {
		            while ((line = bfr.readLine()) != null) {
		            	resultBuf.append(line);
		            }
		            } finally {
		            bfr.close();
		            inr.close();
		            in.close();
		            con.disconnect();
		            }

		            JSONObject jo = null;
		            try {
		            	jo = new JSONObject(resultBuf.toString());
		            }catch(Exception e) {jo = null;}
		            if (jo == null) {
		            	iCount--;
		            	continue;
		            }
		            
		            services = null;
		            try {
		            	services = jo.getJSONArray("Services");
		            }catch(Exception e) {}
		            if (services == null) {
		            	iCount--;
		            	continue;
		            }
		            
		            // Only a successful parse refreshes the cache. The cache is per stop, so every
		            // route at that stop reuses the same services within the minute.
		            servicesFetchTime.put(stopId, new Date());
		            servicesCache.put(stopId, services);
		            
		            break;
				}
			}
			if (services == null) {
				return bRet;
			}

			if (DEBUG) System.out.println(services);
			ReadBusInfoDB.getRouteInfo(routeId);
			
			String thisDirGoBack = "";
			if (!stopIdArg.isEmpty()) {
				// Dropping the three-letter prefix and taking the part after '_' gives the
				// direction, for example "wil5008_1" gives "1".
				String tmp[] = stopIdArg.substring(3).split("_");
				thisDirGoBack = tmp[1];
			}

			// analyze service
			if (services != null) {
				StringBuilder sb = new StringBuilder();
				String estimateTime = null;
				String arrivalTime = "noPred";
				int minutes = -1;

				// parse message
				int messageCount = 0;
				HashSet seenSequences  = new HashSet();
				for (int i=0; i < services.length() && messageCount < nCurrentMessage; i++) {
					JSONObject service = services.getJSONObject(i);
					
					String currentRouteId = "";
					try{currentRouteId = service.getString("ServiceID");}catch(Exception e) {}
					// The feed's service id may carry leading zeros ("052"). It is compared with
					// routeId.substring(6), the number after the prefix, day code and type code
					// ("52" in "wil1BU52").
					currentRouteId = stripLeadingZeros(currentRouteId);
					
					// filter by route id
					if (!currentRouteId.equals(routeId.substring(6))) {
						continue;
					}
					
					String displayDepartureTime = "";
					// Characters 11 to 16 of a timestamp like "yyyy-MM-ddTHH:MM:SS" are the HH:MM
					// part. The aimed departure is used only when no arrival is given.
					try {displayDepartureTime = service.getString("AimedArrival").substring(11, 16);}catch(Exception e) {}
					if (displayDepartureTime.isEmpty()) {
						try {displayDepartureTime = service.getString("AimedDeparture").substring(11, 16);}catch(Exception e) {}
					}
					String displaySeconds = "";
					try {displaySeconds = service.get("DisplayDepartureSeconds").toString();}catch(Exception e) {}
					
					String direction = "";
					try {direction = service.getString("Direction");}catch(Exception e) {}
					
					// filter by direction
					if (bWillDir && !direction.isEmpty()) {
						// Only two-direction routes are filtered: an inbound service is kept just
						// for goBack "0", and an outbound one just for "1".
						if ((direction.toLowerCase().equals("inbound") && !thisDirGoBack.equals("0")) ||
								(direction.toLowerCase().equals("outbound") && !thisDirGoBack.equals("1"))) {
							continue;
						}
					}

					// A service whose departure-seconds value has already been seen is treated as
					// a duplicate and dropped.
					if (!displaySeconds.isEmpty() && seenSequences.contains(displaySeconds)) {
						continue;
					}
					seenSequences.add(displaySeconds);
					
					// ok, add to info
					int seconds = -1;
					String message = "";
					if (!displayDepartureTime.isEmpty()) {
						String shownTime = displayDepartureTime;
						
						if (isNumeric(displaySeconds)) {
							seconds = Integer.parseInt(displaySeconds);
							// Under an hour the wait replaces the clock time, for example 754 s →
							// 12 → "12min". 3700 s gives 61 minutes, so "HH:MM" is kept.
							int mMinutes = seconds/60;
							if (mMinutes < 60)
								shownTime = (mMinutes) +  "min";
						}
						
						if (messageCount==0)
							message = "\u25cf <b><font color=\"#0000aa\">" + shownTime + "</font></b>";
						else
							message = "\u25cf next" + (messageCount+1) + ": <b><font color=\"#0000aa\">" + shownTime + "</font></b>";
						
						String desc = "";
						if (!desc.isEmpty()) {
							message = message + "( " + desc + ")";
						}
						
						messageCount++;
						displayDepartureTime = shownTime;
					}

					// the first shown arrival is reported as the estimate
					if (messageCount == 1 && !displayDepartureTime.isEmpty()) {
						estimateTime = "";
						arrivalTime = displayDepartureTime;
						minutes = seconds;
					}

					if (!sb.toString().isEmpty()) {
						sb.append("<br>");
					}
					sb.append(message);
				}

				if (sb.toString().isEmpty()) {
					sb.append("\u25cf <b><font color=\"#0000aa\">no Current Prediction</font></b>");
				}
				
				// The stored message ends with "@@" and the first arrival, or "noPred" when
				// nothing was shown.
				sb.append("@@"+arrivalTime);
				
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId,	// bus route
						strKey, 	// bus stop
						estimateTime,
						arrivalTime,
						arrivalTime,
						minutes,
						sb.toString()
						);
				
				System.out.println(strForJob + "..." + sb);
			}
			
	        bRet = true;
	        bHttpDownloadOk = true;
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(JSONException ee) {
			ee.printStackTrace();
        }catch(Exception e) {
        	e.printStackTrace();
        }
		return bRet;
	}
	
	private ArrayList parseStopSearch(String html) {
		ArrayList list = new ArrayList();
		html = html.replace("\r\n", "");
		html = html.replace("\n", "");
		html = html.replace("\r", "");
		
		Pattern pattern = Pattern.compile("<div class=\"result\">.*?<span.*?StopNumber\">(.*?)<\\/span>.*?<span.*?StopName\">(.*?)<\\/span>");
		Matcher m = pattern.matcher(html);
		while(m.find()) {
			String stopId = m.group(1);
			String stopName = m.group(2);
			stopName = stopName.replace(",", "");
			
			list.add(stopId+"@@"+stopName);
		}
		
		return list;
	}
	
	public HashMap basicStopLocation = new HashMap();
	/**
	 * Reads the local stop file's "Stops" array into basicStopLocation as Sms → "lat,lon,0". It is
	 * the fallback source used by parseStopsTable. A read or parse error leaves whatever was
	 * loaded so far.
	 */
	private void loadBasicStopLocations() {
		String file = "NewZealand/wgtn_stops.json";
		try {
			String strContent = FileUtil.read(file, "UTF-8");
			JSONObject jContent = new JSONObject(strContent);
			JSONArray features = jContent.getJSONArray("Stops");
			for (int i = 0; i < features.length(); i++) {
				JSONObject jo = features.getJSONObject(i);
				String sms = jo.getString("Sms");
				
				String lat = jo.get("Lat").toString();
				String lon = jo.get("Long").toString();
				basicStopLocation.put(sms, lat+","+lon+","+0);
			}
		}catch(Exception e) {
		}
	}

	final boolean downloadFile(String mUrl,String filename) {
		boolean bRet = false;
		this.mUrl = mUrl;
		
		String url_str=mUrl.replace("+", "%20");
		// Any URL containing "https" goes to downloadHttpsFile with the unreplaced string, which
		// does its own '+' replacement.
		if ( mUrl.contains( "https" )) {
			return downloadHttpsFile(mUrl, filename);
		}
		
        try {
        	if (DEBUG) System.out.println("[BUS] Downloading ...." + url_str);
     		HttpURLConnection httpConn = (HttpURLConnection) new URL(url_str).openConnection();

     		// optional default is GET
            httpConn.setRequestMethod("GET");

            //add request header
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
             
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
            	InputStream inputStream = httpConn.getInputStream();
                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(filename);
                 
                int bytesRead = -1;
                byte[] buffer = new byte[8192];
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                                
                outputStream.close();
                inputStream.close();
             
             	bRet = true;
                if(DEBUG) System.out.println("File downloaded to " + filename);
            } else {
            	if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            httpConn.disconnect();
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return bRet;
	}
	
    /**
     * Removes only leading '0' characters: "0052" gives "52" and "000" gives "".
     */
    private String stripLeadingZeros(String input) 
    { 
        StringBuilder sb = new StringBuilder(); 
         
        int i = 0;
        while (  i < input.length() && '0' == input.charAt(i)) { 
            i++; 
        } 
         
        // Append all characters from position i to end 
        while (i < input.length()) { 
            sb.append(input.charAt(i)); 
            i++; 
        } 
         
        return sb.toString(); 
    }

	/**
	 * join waits for the thread, so the download runs synchronously. bRet is never changed, which
	 * is why the callers check bHttpDownloadOk instead of this return value.
	 */
	private boolean  downloadInThread(String strUrl, String filename) {
		boolean bRet = false;
		DownloadThread2 dt = new DownloadThread2(this, strUrl, filename);
		dt.start();
		try {
			dt.join();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * maxTimes is 1, so one attempt is made with 4-second timeouts. The body is decoded as UTF-8.
	 * Null is returned on a non-200 status or any exception.
	 */
	private static String downloadText(String urlToRead) {  
		String result = null;  
		int maxTimes = 1;
		while (maxTimes > 0) {
			try {
				if (DEBUG) System.out.println("[BUS] Downloading ...." + urlToRead);
				URL url = new URL(urlToRead);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(4000);
				httpConn.setReadTimeout(4000);
	
				// add request header
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
	
				int responseCode = httpConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = httpConn.getInputStream();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int bytesRead = -1;
					byte[] buffer = new byte[8192];
					try {
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}  
					} finally {
					inputStream.close();
					httpConn.disconnect();
					}
					byte[] data = outputStream.toByteArray();
	
					result = new String(data, "UTF-8"); 
					outputStream.close();
					inputStream.close();
	
					if (DEBUG) System.out.println("File downloaded ok");
				} else { 
					if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				httpConn.disconnect();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			
			if (result != null) break;
			maxTimes--;
		}

		return result;
    }
	
	/**
	 * Reads the downloaded file back and returns its "features" array, or null when the download
	 * flag is false or parsing fails.
	 */
	private JSONArray downloadFeatureArray(String strUrl, String filename) {
		boolean bRet = false;
		
		JSONArray features = null;
		
		bRet = downloadInThread(strUrl, filename);
		if (bHttpDownloadOk) {
			try {
				String strContent = FileUtil.read(filename, "UTF-8");
        		JSONObject jContent = new JSONObject(strContent);
        		features = jContent.getJSONArray("features");
        	}catch(Exception e) { e.printStackTrace();}
		}

        return features;
	}

	/**
	 * Converts 12-hour text to zero-padded 24-hour time. "1:05 pm" gives "13:05", "12:15 pm" gives
	 * "12:15" and "12:15 am" gives "00:15". Text with no match gives "".
	 */
	private String parseTime24(String timeStr) {
		String strReturn = "";
		try {
			Matcher m = timeParsePattern.matcher(timeStr);
			if (m.find()) {
				int hour = Integer.parseInt(m.group(1));
				int minute = Integer.parseInt(m.group(2));
				String am = m.group(3);
				if (am.toLowerCase().equals("pm") && hour < 12) {
					hour += 12;
				} else if (am.toLowerCase().equals("am") && hour == 12) {
					hour = 0;
				}
				strReturn = String.format("%02d", hour) + ":" + String.format("%02d", minute);
			}
		}catch(Exception e) {
		}
		
		return strReturn;
	}
	
	/**
	 * The JSON is parsed from the file the download wrote, not from memory, so concurrent callers
	 * sharing a filename would read each other's data.
	 */
	private JSONObject downloadJsonObject(String strUrl, String filename) {
		boolean bRet = false;
		
		JSONObject jContent = null;
		
		bRet = downloadInThread(strUrl, filename);
		if (bHttpDownloadOk) {
			try {
				String strContent = FileUtil.read(filename, "UTF-8");
				jContent = new JSONObject(strContent);
        	}catch(Exception e) { 
        		e.printStackTrace();
        		jContent = null;
        	}
		}

        return jContent;
	}
	
	private String downloadString(String strUrl, String filename) {
		boolean bRet = false;
		
		String result = null;
		
		bRet = downloadInThread(strUrl, filename);
		if (bHttpDownloadOk) {
			try {
				result = FileUtil.read(filename, "UTF-8");
        	}catch(Exception e) { e.printStackTrace(); }
		}

        return result;
	}
	
	/**
	 * Parses the Metlink-style NZ bus timetable HTML into a map of
	 * column index -> concatenated schedule entries (seqNo*HH:MM*sms).
	 */
	private HashMap parseScheduleRows(String tableHtml) {
  		// Each chunk runs from "<tr" through "</tr>"; 5 is that closing tag's length. Rows without
  		// data-sms, such as headers, are skipped and do not advance seqNo. The cell index counts
  		// every td, so one index is one trip column. For example, rows for stops 5000 and 5002 at
  		// 6:05 am and 6:12 am in column 1 give {1: "1*06:05*5000@2*06:12*5002"}.
  		ArrayList rows = new ArrayList();
  		
  		int pos = 0;
  		while (true) {
  			int beginPos = tableHtml.indexOf("<tr", pos);
  			if (beginPos < 0) break;
  			
  			int endPos = tableHtml.indexOf("</tr>", beginPos);
  			if (endPos < 0) break;
  			rows.add(tableHtml.substring(beginPos, endPos + 5));
  			pos = endPos + 5;
  		}
	    	
  		HashMap schedules = new HashMap();
  		int seqNo = 1;
  		for (String row : (ArrayList<String>) rows) {
  			Matcher smsM = smsRowPattern.matcher(row);
  			if (!smsM.find()) continue;
  			
  			String sms = smsM.group(1);
  			
  			Matcher cellsM = cellPattern.matcher(row);
  			int index = 1;
  			while (cellsM.find()) {
  				String value = cellsM.group(1);
  				String time24 = "";
  				Matcher timeM = timeAmPmPattern.matcher(value);
  				if (timeM.find()) {
  					time24 = parseTime24(timeM.group(1));
  				}

  				if (!time24.isEmpty()) {
  					String info = (String) schedules.get(index);
  					String item = "" + seqNo + "*" + time24 + "*" + sms;
  					if (info == null) {
  						info = item;
  					} else {
  						info += "@" + item;
  					}
  					schedules.put(index, info);
  				}
  				
  				index++;
  			}
  			
  			seqNo++;
  		}
  		
  		return schedules;
	}
	
	/**
	 * Returns goBack flag → parseScheduleRows result. In a route id like "wil1BU52", characters
	 * 4-5 give the link type and the rest give the route number. Null when a download fails; a
	 * direction whose page lacks the table is skipped.
	 */
	private HashMap fetchScheduleMap(String routeId, String specifiedDate) {
		HashMap schedules = new HashMap();
		try {
			// A one-direction route is fetched only in the goBack of its first stored stop, or in
			// both directions when no stops are stored.
			boolean bWillDir = ReadStopInfo.isTwoDirectionRoute(routeId);
			
			ArrayList goBackFlags = new ArrayList();
			if (!bWillDir) {
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				if (stopInfoList == null || stopInfoList.size()<=0) {
					goBackFlags.add("0");
					goBackFlags.add("1");
				}else {
					StopInfo si = (StopInfo) stopInfoList.get(0);
					goBackFlags.add(si.goBack);
				}
			} else {
				goBackFlags.add("0");
				goBackFlags.add("1");
			}
			
			for (String goBack : (ArrayList<String>) goBackFlags) {
				String direction = goBack.equals("1") ? "outbound" : "inbound";
				String dateJsonStr = (specifiedDate!=null && !specifiedDate.isEmpty()) ? ("?date="+specifiedDate) : "";
				// Characters 4 and 5 of a prefixed id give the type code, and any code other than
				// TR, SC or OT maps to the bus pages.
				String busTypeCode = routeId.substring(4, 6);
				
				String strLinkType = "bus";
				if (busTypeCode.equals("TR")) {
					strLinkType = "train";
				}else if (busTypeCode.equals("SC")) {
					strLinkType = "school";
				}else if (busTypeCode.equals("OT")) {
					strLinkType = "other";
				}
				
				String strUrl = "https://www.metlink.org.nz/timetables/" + strLinkType + "/" + routeId.substring(6) + "/" + direction + dateJsonStr;
				
				// downloadText makes one attempt and returns null on failure. A null here returns
				// null, so the failed fetch is not cached.
				String html = downloadText(strUrl);
				if (html == null) {
					return null;
				}

				String scheduleStart = "<table id=\"timetableData\"";
				int beginPos = html.indexOf(scheduleStart);
				// A page without the timetable table leaves that direction out of the map, and the
				// other direction is still tried.
				if (beginPos < 0) {
						continue;
				}
					
				int endPos = html.indexOf("</table>", beginPos);
				if (endPos < 0) {
						continue;
				}
					
				html = html.substring(beginPos, endPos);
					
				HashMap schedule = parseScheduleRows(html);
				schedules.put(goBack, schedule);
			}
		}catch(Exception e) { }
		return schedules;
	}

	/**
	 * Reverse lookup in busType: "TR" gives "Train", and an unknown code gives "".
	 */
	public static String getBusTypeDesc(String typeCode) {
		String desc = "";
		for (int i = 0; i < busType.length; i+=3) {
			if (typeCode.equals(busType[i+1])) {
				desc = busType[i+2];
				break;
			}
		}

		return desc;
	}
	
	// today one busId no exist, other are ok
	public static ArrayList getMaskedRouteIdToday() {
		ArrayList route = new ArrayList();

		try {
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfWeek = dayOfWeek - 1;

			int todayMaskDayOfWeek = 1;
			if (dayOfWeek == 0 || dayOfWeek == 6) {
				todayMaskDayOfWeek = dayOfWeek;
			}

			Integer dayOfWeekArray[] = {0, 6, 1};
			for (int day : dayOfWeekArray) {
				if (day == todayMaskDayOfWeek) {
					continue;
				}

				route.add("wil" + day);
			}
		}catch(Exception e) {}

		if (route.size() == 0) {
			route = null;
		}
		return route;
	}
	
	
	/**
	 * Accepts anything Double.parseDouble accepts, such as "754" or "12.5".
	 */
	public static boolean isNumeric(String s) {
	    boolean bNum = false;
	    try{
	    	Double.parseDouble(s);
	    	bNum = true;
	    }catch(NumberFormatException nfe) {};
	    
	    return bNum;
	}
	
	/**
	 * Runs the full build into "tmp", rewrites the stop files, then fetches live departures for
	 * one stop twice. The second fetch comes within a minute, so it reuses servicesCache. Finally
	 * it prints several schedules and the schedule cache.
	 */
	public static void main(String[] args) {
		GetWillingtonBusData gpd = new GetWillingtonBusData();
		DEBUG = true;
		
		// get proper date for 7 days
		for (int i = 0; i < 7; i++) {
			String strProperDate = gpd.getProperDate(i);
			System.out.println(i + ":" + strProperDate);
		}
		
		System.out.println("MaskedRoute:" + getMaskedRouteIdToday());

		JSONObject busStopInfo = new JSONObject();
		JSONObject busRouteStopInfo = new JSONObject();
		JSONObject busRouteInfo = new JSONObject();
		
		gpd.getWillingtonBusData("tmp", busStopInfo, busRouteStopInfo, busRouteInfo);
		
		gpd.refineRouteStop("citydb2/buswillington");

		ArrayList occupations = new ArrayList();
		occupations.add("wil0");
		occupations.add("wil6");
		ReadBusInfoDB.initialize("citydb/buswillington", "en", occupations);
		
		HashMap inOccupationAting = new HashMap();
		gpd.downloadEstimateTime("wil1BU52&wil5008&wil5008_1", inOccupationAting, new Object());
		EstimateTimeInfo.printEstimateTime();
		
		gpd.downloadEstimateTime("wil1BU52&wil5008&wil5008_1", inOccupationAting, new Object());
		EstimateTimeInfo.printEstimateTime();
		
		boolean findWgt1 = ReadStopInfo.isTwoDirectionRoute("wil1");
		System.out.println("Is two dir route: wil54 :" + findWgt1+"");

		String todaySchedule_1BU23 = gpd.downloadSchedule("wil1BU23", "", "", 0);
		System.out.println(todaySchedule_1BU23);
		
		String dateSchedule_1BU24 = gpd.downloadSchedule("wil1BU23", "2018-03-24", "", 1);
		System.out.println(dateSchedule_1BU24);
		
		gpd.printAllTrips();
		
		String todaySchedule_1BU160 = gpd.downloadSchedule("wil1BU160", "", "", 0);
		System.out.println(todaySchedule_1BU160);
		
		String todaySchedule_1BU54 = gpd.downloadSchedule("wil1BU54", "2018-03-24", null, 1);
		System.out.println(todaySchedule_1BU54);
	}

	/**
	 * The live URL uses the stop id after its three-letter prefix ("wil5008" gives
	 * ".../StopDepartures/5008"). The job's status is updated only when both a map and a lock were
	 * supplied.
	 */
	public boolean downloadEstimateTime(String strForJob, HashMap statusMap, Object lock) {
		boolean bRet = false;

		downloadStatusMap = statusMap;
		statusLock = lock;
		String args[] = strForJob.split("&");
		if (args.length == 3) {
			String routeId = args[0]; // wil1BU52
			String stopId = args[1]; // wil5008
			String stopIdArg = args[2]; // wil5008_1

			String url = "https://www.metlink.org.nz/api/v1/StopDepartures/" + stopId.substring(3);
			bRet = fetchEstimateTime(strForJob, routeId.substring(0, 3), url, stopIdArg);
			if (downloadStatusMap != null && statusLock != null) {
				setDownloadStatus(strForJob);
			}
		}

		return bRet;
	}

	/**
	 * arg1 defaults to today's local yyyy-MM-dd. Results are cached per route id + date for the
	 * life of the process, except when a download fails. nType 0 returns the
	 * next-bus trip; any other value returns the day's first-stop times.
	 */
	public String downloadSchedule(String code, String arg1, String arg2, int nType) {//route id, specifiedDate 2018-03-24, requested time, type:1
		if (arg1==null || arg1.isEmpty()) {
			Date date = new Date();
			arg1 = String.format("%04d", date.getYear()+1900) + "-" + String.format("%02d", date.getMonth()+1) + "-" + String.format("%02d", date.getDate());
		}

		// The cache key is the plain concatenation, for example "wil1BU232018-03-24".
		HashMap schedules = (HashMap) scheduleCache.get(code+arg1);
		if (schedules == null) {
			schedules = fetchScheduleMap(code, arg1);
			if (schedules != null) {
				scheduleCache.put(code+arg1, schedules);
			}
		}

		String output = "[]";
		if (schedules != null) {
			// arg2, the requested time, is used only by the next-bus form (nType 0).
			if (nType == 0)
				output = buildNextBusJson(code, schedules, arg2);
			else
				output = buildDailyScheduleJson(code, schedules);
		}

		return output;
	}

	/**
	 * Starts from tomorrow and steps one day at a time, checking at most 8 dates, until the
	 * weekday equals nIndex; today is never returned. Asked for 1 on a Monday, it gives the next
	 * Monday. An nIndex outside 0 to 6 gives "".
	 */
	public  String getProperDate(int nIndex) {
		String strDateResult = "";

		long now = new Date().getTime();
		Date date = new Date(now + 24 * 3600 * 1000L);
		int nMaxRetry = 8;
		while (true) {
			strDateResult = String.format("%04d", date.getYear() + 1900) + "-" + String.format("%02d", date.getMonth() + 1) + "-"
					+ String.format("%02d", date.getDate());

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// DAY_OF_WEEK 1-7 becomes 0 (Sunday) through 6 (Saturday) in every locale.
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfWeek = dayOfWeek - 1;

			if (dayOfWeek == nIndex)
				break;
			nMaxRetry--;
			if (nMaxRetry == 0) {
				strDateResult = "";
				break;
			}

			now = date.getTime();
			date = new Date(now + 24 * 3600 * 1000L);
		}

		return strDateResult;
	}

	public boolean getWillingtonBusData(String tempFolder, JSONObject jStops, JSONObject jRouteStop,
			JSONObject jAllRoute) {
		// DEBUG is switched on for every build. basicStopLocation must load before parseStopsTable
		// runs, because that method falls back to it.
		DEBUG = true;
		boolean bRet = false;
		loadBasicStopLocations();

		HashMap routeHRef = new HashMap();
		routeStopArray = new JSONArray();
		stopLocationArray = new JSONArray();
		routeArray = new JSONArray();
		validRouteArray = new JSONArray();
		addedStopIds = new HashSet();
		routeIdSet = new HashSet();

		// downloaded json string
		String agencyFile = tempFolder + "/Agency" + agencyPrefix + ".json";
		String routeFilename = tempFolder + "/AgencyRoute" + agencyPrefix + ".json";
		String routeStopFile = tempFolder + "/RouteStop" + agencyPrefix + ".json";

		String url = "https://www.metlink.org.nz/#timetables";
		String htmlTable = downloadString(url, agencyFile);
		
		// Each route is emitted once per day code, for Sunday, Saturday and weekdays.
		Integer[] allDateCodes = {0, 6, 1};
		routeHRef = parseRouteTable(htmlTable, allDateCodes); // bus code, url

		// prepare all stop info, routeHRef, routeStopFile
		downloadStopTimetables(routeHRef, routeStopFile);

		try {
			// The outputs are the stop locations, the route stops, the routes, and the ids that
			// had at least one direction load. bRet is set true unconditionally after these puts.
			jStops.put("result", stopLocationArray);
			jRouteStop.put("result", routeStopArray);
			jAllRoute.put("result", routeArray);
			jAllRoute.put("valid", validRouteArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		bRet = true;
		return bRet;
	}
	
	/**
	 * Prints every cached route+date key, direction, trip column and trip string.
	 */
	public void printAllTrips() {
		Iterator it = scheduleCache.keySet().iterator();
		while (it.hasNext()) {
			String routeId = (String) it.next();
			HashMap schedules = (HashMap) scheduleCache.get(routeId);
			Iterator it2 = schedules.keySet().iterator();
			while(it2.hasNext()) {
				String goback = (String) it2.next();
				HashMap plans = (HashMap) schedules.get(goback);
				Iterator it3 = plans.keySet().iterator();
				while (it3.hasNext()) {
					int nDay = (Integer) it3.next();
					String plan = (String) plans.get(nDay);
					
					System.out.println(routeId + " " + goback + " " + nDay + ":" + plan);
				}
			}
		}
	}

	/**
	 * Reloads the route database from extraTemp and, for each route, splits its stops by goBack
	 * and sorts each side. When both sides have the same length and the same names position by
	 * position, only the inbound side is kept. It then writes "stop" lines (goBack, sequence,
	 * route, stop, location) and "stoplocation" lines.
	 */
	public void refineRouteStop(String extraTemp) {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(extraTemp, "en");
		
		HashSet scArray = ReadBusInfoDB.allRouteIdList;
		ArrayList validStopArray = new ArrayList();
		
		Iterator it = scArray.iterator();
		while (it.hasNext()) {
			String routeId = (String) it.next();
			ArrayList<StopInfo> stopArray = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList <StopInfo>leftStopArray = new ArrayList();
			ArrayList <StopInfo>rightStopArray = new ArrayList();
			if (stopArray == null) {
				System.err.println("Empty routeList:" + routeId);
				continue;
			}
			
			for (StopInfo si : stopArray) {
				if ( si.goBack.equals("0")) {
					leftStopArray.add(si);
				}else {
					rightStopArray.add(si);
				}
			}
			Collections.sort(leftStopArray, new InboundStopComparator(this));
			Collections.sort(rightStopArray, new OutboundStopComparator(this));
		
			boolean bSameName = false;
			
			if ( leftStopArray.size() == rightStopArray.size()) {
				bSameName = true;
				for (int i = 0; i < leftStopArray.size(); i++) {
					StopInfo si1 = leftStopArray.get(i);
					StopInfo si2 = rightStopArray.get(i);
					
					if ( !si1.nameSrc().equals(si2.nameSrc())) {
						bSameName = false;
						break;
					}
				}
			}

			validStopArray.addAll(leftStopArray);
			// The outbound side is also kept when the inbound side is empty, even if the lengths
			// and names matched.
			if (!( bSameName==true && leftStopArray.size()!=0))
				validStopArray.addAll(rightStopArray);
		}
		
		StringBuilder sb = new StringBuilder();
		for (StopInfo si : (ArrayList<StopInfo>) validStopArray) {
			if (!sb.toString().isEmpty())
				sb.append("\n");
			
			sb.append(si.goBack + "," + si.sequenceNo + "," + si.routeId + "," + si.stopId + "," + si.stopLocationId);
		}
		FileUtil.writeFile(extraTemp+"/stop", sb.toString());

		for (StopLocation sl : (ArrayList<StopLocation>) ReadBusInfoDB.stopLocationList) {
			// This cleans the names in place on the database's own StopLocation objects, decoding
			// the HTML apostrophe entity and removing '#'.
			sl.nameSrc = sl.nameSrc.replace("&#039;", "'");
			sl.nameSrc = sl.nameSrc.replace("#", "");
		}
		
		StringBuilder sbLocation = new StringBuilder();
		for (StopLocation sl : (ArrayList<StopLocation>) ReadBusInfoDB.stopLocationList) {
			if (!sbLocation.toString().isEmpty())
				sbLocation.append("\n");
			
			// Fields are id, lon, name, lat, name, name in that order; the same source name fills
			// all three name slots.
			sbLocation.append(
					sl.locationId+","+sl.lon+","+sl.nameSrc+","+
					sl.lat+","+sl.nameSrc+","+sl.nameSrc
					);
		}
		FileUtil.writeFile(extraTemp+"/stoplocation", sbLocation.toString());
	}
	
	/**
	 * Holding statusLock, it sets the job's entry to 1, but only when the key is already present;
	 * unknown jobs are left out of the map.
	 */
	public void setDownloadStatus(String strFor) {
		synchronized (statusLock) {
	    	Object status = downloadStatusMap.get(strFor);
	    	if (status == null) {
	    		return;
	    	}

	    	downloadStatusMap.put(strFor, 1);
		}
	}

}
