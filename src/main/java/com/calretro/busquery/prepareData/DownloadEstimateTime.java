/*
 * Downloads real-time bus arrival estimates per route or stop key and stores them through
 * EstimateTimeInfo. Callers queue keys with addRouteIdToQueue, which records status 0 in
 * downloadQueue under syncKey and starts a QueueThread; downloadRouteGroup runs RouteDownloadTask
 * jobs on a thread pool. downloadArrivalTimeKernel picks a downloader from the key's first three
 * characters, or falls back to a generic JSON request that parseEstimateJson checks with
 * getNewestUpdateTime and then stores. A finished key is flipped to 1 by setDownloadStatus, and
 * the getDownloadStatus overloads read that state. The static downloadSourceType* fields pick
 * among alternative sources and are shared by every instance, while syncKeyMap gives each key one
 * lock so the kernel never runs twice at once for the same key.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiHelper;
import com.calretro.busquery.util.MRTRoute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEstimateTime {
	public static final String UTF8_BOM = "\uFEFF";
	/**
	 * Sent as the User-Agent header by both downloadHttpText and downloadHttpsText.
	 */
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Source selector for InterCity routes and for the twelve prefixes listed in the kernel's
	 * shared branch. 0 tries InterCityDownloader first, any value whose decimal text starts with
	 * "2" tries SourceTypeDownloader, and other values go to ScheduleDownloader.downloadDirect. In
	 * groupRouteIds, 0 or 2 also makes those prefixes download in "@"-joined groups.
	 */
	static public int downloadSourceType = 1;
	/**
	 * Per-prefix selectors, read like downloadSourceType in downloadArrivalTimeKernel. For
	 * example, downloadSourceTypeTpe = 12 takes the branch calling
	 * ScheduleDownloader.downloadOnly, 11 calls fetchTimetableJson, and 0 tries
	 * InterCityDownloader first. The "2" test compares text, so 2, 20 and 21 all select
	 * SourceTypeDownloader. These fields are static, so a change in one place (as main does)
	 * affects every instance and thread.
	 */
	static public int	downloadSourceTypeTao = 0;
	static public int	downloadSourceTypeKs = 1;
	static public int	downloadSourceTypeTch = 3;
	static public int	downloadSourceTypeKee = 1;
	static public int	downloadSourceTypeTpe = 12;
	static public int	downloadSourceTypeNtp = 12;
	static public int	downloadSourceTypeTan = 1;
	static public int	downloadSourceTypeKin = 1;
	static public int downloadSourceTypeTrain = 1;
	static public int downloadSourceTypeSchedule = 1;
	static public int	downloadSourceTypePen = 0;
	static public int downloadBusPosFromMOTCTpeNtp = 1;
	/**
	 * When it equals "1", the kin, ksn, tch and tao fallback paths call
	 * EstimateTimeInfo.adjustPlateNum after InterCityDownloader. The kin branch does so even when
	 * that download fails; the other three do it only on success.
	 */
	static public String AdjustPlateNum = "1";
	static public String SupportTimedEstimateTime = "1";
	/**
	 * The is*GroupCity checks compare a key's first three characters against these lists.
	 * CTAGroupCity starts empty, so isCTAGroupCity returns false for every key until the array is
	 * replaced.
	 */
	static public String[] NYCGroupCity = { "nyc", "wdc", "wdt" };
	static public String[] LOSGroupCity = { "los", "lat", "sfm", "act", "ttc", "sct", "sep" };
	static public String[] OCTGroupCity = { "oct", "syd", "tou", "cta", "dub", "iri" };
	static public String[] CTAGroupCity = { };
	/**
	 * Set true by pauseDownload and false by either resumeDownload overload; other code in this
	 * class does not read it.
	 */
	public boolean pauseFlag = false;
	/**
	 * Raised by terminateScheduledDownloadThread; this class only writes it.
	 */
	public boolean exitFlag = false;
	public boolean DEBUG = false;
	/**
	 * Set by scheduleDownloadArrivalInfo. addRouteIdToQueue passes downloadFile + ".imd" to each
	 * QueueThread, so while it is still empty the thread receives just ".imd".
	 */
	public String downloadFile = "";
	/**
	 * Maps each queue key (a route id, stop location id, "@"-joined group or downloadQueueId
	 * string) to an Integer: 0 means queued and 1 means downloaded. Every access in this class
	 * holds syncKey, and the map and lock are both handed to the per-city downloaders.
	 */
	public HashMap downloadQueue = new HashMap();
	/**
	 * Maps each queue key to a Boolean paused flag. It is written under syncKey by
	 * addRouteIdToQueue, pauseDownload and both resumeDownload overloads.
	 */
	public HashMap pauseQueue = new HashMap();
	/**
	 * The single lock guarding downloadQueue and pauseQueue for this instance; it is also passed
	 * to downloaders so they can update downloadQueue under the same lock.
	 */
	public Object syncKey = new Object();
	/**
	 * Last URL used by this instance, set by downloadHttpText and copied from many downloaders;
	 * '<MRT ROUTE>' marks keys that need no request. It is written without a lock, so it shows
	 * whichever call wrote it last.
	 */
	public String mUrl = "";
	/**
	 * Last response text, copied from some downloaders and, in DEBUG, from the generic request.
	 */
	public String mOutStr = "";

	/**
	 * Set true by downloadRouteGroup only when DEBUG is on; multiThreadTest and testPortland poll
	 * it to know a batch finished.
	 */
	static public boolean ThreadDone = false;
	/**
	 * Maps a key string to its lock object for downloadArrivalTimeKernel. An entry is added for
	 * each distinct key, and nothing in this class removes entries.
	 */
	static public HashMap syncKeyMap = new HashMap();
	/**
	 * When true, each source-0 branch returns false right after InterCityDownloader fails,
	 * skipping the schedule fallback and the second InterCity try.
	 */
	static public boolean DontRetry = false;

	/**
	 * Returns characters 11 to 15 of a timestamp: for 'YYYY-MM-DDTHH:mm:ss' that is 'HH:mm'. An
	 * empty input returns ''. A non-empty input shorter than 16 characters throws, and in
	 * parseEstimateJson that jumps to the outer catch and stops processing the remaining entries.
	 */
	private String formatTime(String timeStr) {
		String str = "";
		if(timeStr.isEmpty() == false)
			str = timeStr.substring(11, 16);
		return str;
	}

	/**
	 * Makes one HTTPS GET with timeOut milliseconds for both connect and read. It returns the body
	 * decoded as UTF-8 on HTTP 200, and null on any other status or exception, since exceptions
	 * are printed and swallowed. outputFile only appears in the debug message; nothing is written
	 * to disk here.
	 */
	private String downloadHttpsText(String strURL, String outputFile, int timeOut) {
		URL url;
		HttpsURLConnection connection;
		String outStr = null;
		
		try {
			if(DEBUG)
				System.out.println("[BUS] Downloading ...." + strURL);
			url = new URL(strURL);
		    connection = (HttpsURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
			connection.setConnectTimeout(timeOut);
			connection.setReadTimeout(timeOut);

		    connection.setRequestProperty("User-Agent", USER_AGENT);

			// getResponseCode sends the request and waits for the status line, so the timeouts
			// above must be set before this call.
			int responseCode = connection.getResponseCode();
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		        InputStream in = connection.getInputStream();
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] buffer = new byte[8192];
			    int len;
	
			    // read returns -1 at end of stream, which ends the loop; the chunks collect in
			    // memory until the whole body is read.
			    while ((len = in.read(buffer))>0){
			            baos.write(buffer, 0, len);
			    }
		    
		        byte[] z = baos.toByteArray();
		        // The body is decoded once from the full byte array, so a multi-byte UTF-8
		        // character split across two reads still decodes correctly.
		        outStr = new String(z,"UTF-8");
		    
		        baos.close();
		        in.close();
				
				if(DEBUG)
			        System.out.println("File downloaded to " + outputFile);
		    } 
		    else {
				if(DEBUG)
		        	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		    }
		    // Reached only when no exception was thrown; on the error paths the connection is left
		    // for the runtime to release.
		    connection.disconnect();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outStr;
	}
	
	/**
	 * Makes up to four plain-HTTP GET attempts, each on a new connection, and stops at the first
	 * non-null body; an empty body also counts as success. A non-200 status or any exception gives
	 * null for that attempt and costs one try. With the 10000 ms timeouts used by the kernel, four
	 * connect timeouts alone take about 40 seconds.
	 */
	private String downloadHttpText(String sUrl, String outputFile, int timeOut)
	{
		URL url;
		HttpURLConnection connection;

		// mUrl is recorded before the https branch, so it also reflects HTTPS requests.
		mUrl = sUrl;
		// Matches "https" anywhere in the lowercased URL, not only in the scheme. That path makes
		// a single attempt with the same timeouts.
		if(sUrl.toLowerCase().contains("https"))
			return downloadHttpsText(sUrl, outputFile, timeOut);
		String outStr = null;
		int nTry=4;
		while(nTry>0)
		{
			try
			{
				if(DEBUG)
					System.out.println("[BUS] Downloading ...." + sUrl);
				url = new URL(sUrl);
			    connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("GET");
				connection.setConnectTimeout(timeOut); 
				connection.setReadTimeout(timeOut);

			    connection.setRequestProperty("User-Agent", USER_AGENT);
				// prepareConnection receives the URL and connection before getResponseCode sends
				// the request, so whatever it configures applies to this attempt. The HTTPS path
				// does not call it.
				ApiHelper.prepareConnection(sUrl, connection);
				int responseCode = connection.getResponseCode();
			    if (responseCode == HttpURLConnection.HTTP_OK) {
			        InputStream in = connection.getInputStream();
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        byte[] buffer = new byte[8192];
				    int len;
		
				    while ((len = in.read(buffer))>0){
				            baos.write(buffer, 0, len);
				    }
			    
			        byte[] z = baos.toByteArray();
			        outStr = new String(z,"UTF-8");
			    
			        baos.close();
			        in.close();
					
					if(DEBUG)
				        System.out.println("File downloaded to " + outputFile);
			    } 
			    else {
					if(DEBUG)
			        	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			    }
			    connection.disconnect();
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a null result counts as failure here; an empty string ends the loop as a
			// success.
			if(outStr!=null)
				break;

			nTry--;
			if(DEBUG)
				System.err.println("Retry downloading http, nTry="+nTry);
		}

		return outStr;
	}
	
	/**
	 * Linear scan that returns the stopId of the first StopInfo matching both the direction tag
	 * and the sequence number, or null when none matches or the list is empty.
	 */
	private String findStopId(ArrayList stopInfoList, String goBack, int sequenceNo)
	{
		for(int i=0;i<stopInfoList.size();i++)
		{
			StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
			if(stopInfo.goBack.equals(goBack)==true && stopInfo.sequenceNo==sequenceNo)
				return stopInfo.stopId;
		}
		return null;
	}

	/**
	 * Splits route ids into keys that are downloaded one by one and keys that are downloaded in
	 * groups. An id qualifies for grouping when its prefix's selector is 0 or 2, when it starts
	 * with "len", when downloadSourceType is 0 or 2 for the listed prefixes, or when it is a GFTS
	 * city or "ptl" (but not "bar", "bru" or "rom"); && binds tighter than ||, so each of those is
	 * one alternative. Qualifying ids are bucketed by prefix and joined with "@". Other ids pass
	 * through unchanged.
	 */
	private HashSet groupRouteIds(HashSet routeGroup) {
		HashSet queueList = new HashSet();
		HashMap routeMap = new HashMap();
		for(Object routeTag : routeGroup) {
			String routeId = (String) routeTag;

			// routes of these sources are downloaded in groups joined by "@"
			if((routeId.startsWith("tpe") && (downloadSourceTypeTpe == 0 || downloadSourceTypeTpe == 2)) ||
			   (routeId.startsWith("ntp") && (downloadSourceTypeNtp == 0 || downloadSourceTypeNtp == 2)) ||
				  (routeId.startsWith("kee") && (downloadSourceTypeKee == 0 || downloadSourceTypeKee == 2)) ||
				  (routeId.startsWith("tao") && (downloadSourceTypeTao == 0 || downloadSourceTypeTao == 2)) ||
				  (routeId.startsWith("tch") && (downloadSourceTypeTch == 0 || downloadSourceTypeTch == 2)) ||
				  (routeId.startsWith("ksn") && (downloadSourceTypeKs == 0 || downloadSourceTypeKs == 2)) ||
				  (routeId.startsWith("tan") && (downloadSourceTypeTan == 0 || downloadSourceTypeTan == 2)) ||
				  (routeId.startsWith("kin") && (downloadSourceTypeKin == 0 || downloadSourceTypeKin == 2)) ||
				  (routeId.startsWith("pen") && (downloadSourceTypePen == 0 || downloadSourceTypePen == 2)) ||
				  routeId.startsWith("len") ||
				  (downloadSourceType==0 || downloadSourceType==2) &&
					  (routeId.startsWith("tch") || 
						  routeId.startsWith("hsn") || 
						  routeId.startsWith("chc") || 
						  routeId.startsWith("yil") || 
						  routeId.startsWith("hua") || 
						  routeId.startsWith("cyi") || 
						  routeId.startsWith("int") || 
						  routeId.startsWith("tai") || 
						  routeId.startsWith("pin") || 
						  routeId.startsWith("mia") ||
						  routeId.startsWith("nan") || 
						  routeId.startsWith("yun") || 
						  routeId.startsWith("cyc") || 
						  routeId.startsWith("kin") || 
						  routeId.startsWith("hsc")) ||
				  !routeId.startsWith("bar") && !routeId.startsWith("bru") && !routeId.startsWith("rom") &&
					  (isSupportedGFTSCity(routeId) || routeId.startsWith("ptl"))
				  ) {
				// The bucket key is the three-character prefix, so ids from different prefixes
				// never share a group string.
				String cityName = routeId.substring(0, 3);
				HashSet routeGroupList = (HashSet) routeMap.get(cityName);
				if(routeGroupList==null) {
					routeGroupList = new HashSet();
					routeMap.put(cityName, routeGroupList);
				}
				routeGroupList.add(routeId);
				continue;
			}

			queueList.add(routeId);
		}

		for(Object keyTag : routeMap.keySet()) {
			String cityTag = (String) keyTag;
			HashSet routeQueue = (HashSet) routeMap.get(cityTag);
			StringBuilder sb = new StringBuilder();

			int nCount = 0;
			for(Object tag : routeQueue) {
				String routeId = (String) tag;
				if(sb.toString().isEmpty()==false)
					sb.append("@");
				sb.append(routeId);
				nCount++;
				// A group holds at most 50 ids, or 10 for "ptl". For example, 120 "tpe" ids become
				// groups of 50, 50 and 20. HashSet order decides which ids share a group.
				int maxRouteGroup = 50;
				if(cityTag.equals("ptl"))
					maxRouteGroup = 10;
				// When a group is full it is emitted and a new builder started, so the next id
				// begins a new group without a leading "@".
				if(nCount==maxRouteGroup) {
					queueList.add(sb.toString());
					sb = new StringBuilder();
					nCount = 0;
				}
			}

			// Emits the last partial group; a bucket whose size is an exact multiple of the limit
			// has nothing left here.
			if(sb.toString().isEmpty()==false)
				queueList.add(sb.toString());
		}

		return queueList;
	}
	
	/**
	 * Debug output only: prints the key, minutes, update time and plate number of each record
	 * collected by parseEstimateJson when DEBUG is on.
	 */
	private void printRecords(ArrayList recArray)
	{
		for(int i=0;i<recArray.size();i++)
		{
			ArrivalRecord rec = (ArrivalRecord) recArray.get(i);
			System.out.println(rec.key+" "+rec.minutes+" "+rec.updateTime+" "+rec.plateNumber);
		}
	}

	/**
	 * Formats the current time in the Europe/London zone as zero-padded "HH:mm". Zero-padding
	 * makes text comparison match time order, so the check is true from 23:00 to 23:59 and from
	 * 00:00 to 05:00 inclusive. For example, "04:30" is true and "05:01" is false. Seconds are
	 * dropped, so 23:59:40 still counts.
	 */
	private boolean isLateNight()
	{
		String strTime;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			Date currentDate = new Date();
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			strTime = dateFormat.format(currentDate);
			if((strTime.compareTo("23:00")>=0 && strTime.compareTo("23:59")<=0) ||
			   (strTime.compareTo("00:00")>=0 && strTime.compareTo("05:00")<=0))
				return true;
		}
		catch(Exception exp) {
		}
		
		return false;
	}
	
	// returns false when the newest update time of the data is stale
	private boolean parseEstimateJson(String cityName, String routeId, String outStr) {
		// recArray collects ArrivalRecords only in DEBUG mode for printRecords; otherwise it stays
		// null and is never touched.
		ArrayList recArray = null;
		if(DEBUG)
			recArray = new ArrayList();
		try {
			// A body that is not a JSON array throws here and lands in the outer catch, which
			// still returns true. The kernel then treats the key as done instead of retrying.
			JSONArray root = new JSONArray(outStr);
			if(DEBUG)
				System.out.println(root);
			
			ReadBusInfoDB.log(routeId);
			// The route key is split into a three-character city prefix and the rest; the rest is
			// compared with each entry's truncated SubRouteID.
			String subRouteIdNumeric = routeId.substring(3);
			// The freshness check runs before anything is cleared, so stale data never wipes the
			// estimates already stored; returning false makes the kernel try the download again.
			boolean dataFresh = getNewestUpdateTime(cityName, subRouteIdNumeric, root);
			if(dataFresh == false)
				return false;
			// The route is cleared only when the array has entries, so an empty response keeps the
			// previous estimates.
			if(root.length()>0)
				EstimateTimeInfo.clear(routeId);

			for(int i=0;i<root.length();i++) {
				JSONObject routeData = root.getJSONObject(i);
				// For cities with a sub-route length, SubRouteID is cut to that length and entries
				// for other sub-routes are skipped. For example, with length 5, "1234501" becomes
				// "12345" and is kept only if subRouteIdNumeric is "12345". A length of -1 means
				// RouteID is used as is, with no filtering.
				int seqLength = RouteIdRules.getSubRouteLength(cityName);
				String sequenceId = null;
				if(seqLength != -1) {
					sequenceId = routeData.getString("SubRouteID");
					if(sequenceId.length()>seqLength)
						sequenceId = sequenceId.substring(0, seqLength);
					if(sequenceId.equals(subRouteIdNumeric)==false)
						continue;
				}
				else
					sequenceId = routeData.getString("RouteID");
				String stopId = routeData.getString("StopID");
				String dirTag = routeData.get("Direction").toString();
				String seqStr = routeData.get("StopSequence").toString();
				String key;
				// For these three prefixes the key also includes StopSequence, so one stop served
				// twice in the same direction gets two separate entries instead of one overwriting
				// the other.
				if(cityName.equals("ntp") || cityName.equals("ksn") || cityName.equals("kin")) {
					key = stopId+"_"+dirTag+"_"+seqStr;
				}
				else
					key = stopId+"_"+dirTag;
				String estimateTime = null;
				try {
					estimateTime = routeData.get("EstimateTime").toString();
				}
				catch(Exception exp) {
					
				}
				// When EstimateTime is missing or empty, StopStatus is negated. Statuses 1 to 4
				// become -1 to -4, and anything else, including 0 or a missing status, becomes -1.
				// For example, StopStatus "3" is stored as -3 minutes. A non-numeric StopStatus
				// throws and ends the loop through the outer catch.
				if(estimateTime==null || estimateTime.isEmpty())
				{
					String stopStatus = "";
					try {
						stopStatus = routeData.get("StopStatus").toString();
					}
					catch(Exception exp) {
						
					}
					if(stopStatus.isEmpty()==false ) {
						int minutes = Integer.parseInt(stopStatus);
						minutes *= -1;
						if(minutes<=-1 && minutes>=-4)
							estimateTime = minutes+"";
						else
							estimateTime = "-1";
					}
					else
						estimateTime = "-1";
				}
				String updateTime = "";
				try {
					updateTime = routeData.getString("UpdateTime");
				}
				catch(Exception exp) {
					
				}
				String nextBusTime = "";
				try {
					nextBusTime = routeData.getString("NextBusTime");
				}
				catch(Exception exp) {
					
				}
				String plateNumb = "";
				try {
					plateNumb = routeData.getString("PlateNumb");
				}
				catch(Exception exp) {
					
				}

				// keep the HH:mm part of the timestamps
				updateTime = this.formatTime(updateTime);
				nextBusTime = this.formatTime(nextBusTime);

				// The entry is stored under cityName+sequenceId for the route and cityName+key for
				// the stop. Integer.parseInt on a non-integer EstimateTime throws, which skips the
				// remaining entries and the clearPlateNum step.
				EstimateTimeInfo.insertEstimateTime(cityName+sequenceId, cityName+key, plateNumb, updateTime,
						nextBusTime, Integer.parseInt(estimateTime), null);
				if(DEBUG) {
					ArrivalRecord rec = new ArrivalRecord(cityName+key, Integer.parseInt(estimateTime), updateTime, plateNumb, null, -1);
					recArray.add(rec);
				}
			}

			// Runs once after every entry is inserted, for the route key built from the prefix and
			// the numeric part.
			EstimateTimeInfo.clearPlateNum(cityName+subRouteIdNumeric);
			if(DEBUG) {
				printRecords(recArray);
			}
			if(ReadBusInfoDB.enableLog) {
				EstimateTimeInfo.printEstimateTime(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * Regroups the route ids with groupRouteIds and submits one RouteDownloadTask per resulting
	 * key to a pool of 5 threads, with a task id of groupKey + "_" + key (for example
	 * "g1_tpe1@tpe2"). It waits for the futures in submission order and returns false if any task
	 * returned false. A task that throws is printed and does not change the result.
	 */
	boolean downloadRouteGroup(HashSet groupRouteIdList, String groupKey, boolean getNewestEstimateTime) {
		boolean retVal = true;

		try {
			long startTime = System.currentTimeMillis();
		
			HashSet routeIdList = groupRouteIds(groupRouteIdList);
			
			ReadBusInfoDB.log("RouteGroup: "+groupRouteIdList);
		
			ExecutorService executor = Executors.newFixedThreadPool(5);
			List <Future<Boolean>> futures = new ArrayList <Future<Boolean>> ();
			
			for(Object routeIdTag : routeIdList) {
				String routeId = (String) routeIdTag;
				Callable callable = new RouteDownloadTask(this, routeId, groupKey+"_"+routeId, getNewestEstimateTime);
				Future <Boolean> future = executor.submit(callable);
				futures.add(future);
			}
			
			ListIterator<Future<Boolean>> futuresIterator = futures.listIterator();
			while (futuresIterator.hasNext()) {
			    Future <Boolean> future = futuresIterator.next();
			    try {
			        // get blocks until that task ends, so the loop returns only after every
			        // submitted task has finished or failed.
			        boolean b = future.get();

		            if (b==false) {
		            	retVal = false;
		            }
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    } catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
			// The pool is shut down only after all futures have resolved, so no task is cut off;
			// each call builds its own pool.
			executor.shutdown();
			
			long stopTime = System.currentTimeMillis();
			if(DEBUG)
				System.out.println("MultiThread download takes " +(stopTime - startTime)+" ms");
			
			// ThreadDone is raised only in DEBUG mode, which the test harnesses turn on before
			// polling it.
			if(DEBUG)
				ThreadDone = true;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		catch(Throwable e)
		{
			e.printStackTrace();			
		}

		return retVal;
	}
	
	/**
	 * Wraps downloadHttpText with 3000 ms timeouts, so over plain HTTP it still makes up to four
	 * attempts.
	 */
	private String downloadWithTimeout(String sUrl, String outputFile) {		
		return downloadHttpText(sUrl, outputFile, 3000);
	}
	
	/**
	 * Builds the per-stop queue key routeId&stopLocationId&stopId, as in
	 * "bru045b-&bru3126&bru3126_0" used by main. Prefixes that are queued per stop must use this
	 * exact format in addRouteIdToQueue, removeFromRouteIdDownloadQueue and
	 * getDownloadStatus(ArrayList).
	 */
	static public String downloadQueueId(StopInfo stopInfo) {
		return stopInfo.routeId+"&"+stopInfo.stopLocationId+"&"+stopInfo.stopId;
	}
	
	static public String getBusSchedule(String routeIdFilter, String stopId, String stopIdFilter)
	{
		return BusScheduleSource.fetch(routeIdFilter, stopId, stopIdFilter);
	}

	/**
	 * Returns the API root that the kernel's generic URLs are built on.
	 */
	static public String getMOTCRoot() {
		return ApiHelper.getRootUrl();
	}
	
	/**
	 * A null key or one shorter than three characters throws inside the try and is reported as
	 * false. The same holds for the three checks below.
	 */
	static public boolean isCTAGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for(int i=0;i<CTAGroupCity.length;i++) {
				if(cityName.equals(CTAGroupCity[i]))
					return true;
			}
		}
		catch(Exception exp) {
			
		}
		return false;
	}
	
	static public boolean isLOSGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for(int i=0;i<LOSGroupCity.length;i++) {
				if(cityName.equals(LOSGroupCity[i]))
					return true;
			}
		}
		catch(Exception exp) {
			
		}
		return false;
	}

	static public boolean isNYCGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for(int i=0;i<NYCGroupCity.length;i++) {
				if(cityName.equals(NYCGroupCity[i]))
					return true;
			}
		}
		catch(Exception exp) {
			
		}
		return false;
	}

	static public boolean isOCTGroupCity(String routeId) {
		try {
			String cityName = routeId.substring(0, 3);
			for(int i=0;i<OCTGroupCity.length;i++) {
				if(cityName.equals(OCTGroupCity[i]))
					return true;
			}
		}
		catch(Exception exp) {
			
		}
		return false;
	}
	
	/**
	 * Also decides, in downloadArrivalTimeKernel, which cities reach GftsDownloader, and in
	 * groupRouteIds, which routes are grouped.
	 */
	static public boolean isSupportedGFTSCity(String routeId) {
		return GftsDownloader.isSupportedCity(routeId);
	}
	
	static public boolean isSupportedGFTSScheduleCity(String routeId) {
		return GftsDownloader.isSupportedScheduleCity(routeId);
	}
	
	/**
	 * Manual harness. It loads one city database and waits for initialization, then runs
	 * testRouteSeq, sets the static source selectors, and downloads one per-stop key up to 10000
	 * times at 5-second intervals with DEBUG on. The final call after the loop uses
	 * getNewestEstimateTime = true.
	 */
	public static void main(String[] args) {
		System.out.println(2+"");
		System.out.println(20+"");
		File f = new File("tmp");
		if(f.exists()==false) {
			f.mkdirs();
		}
		ArrayList allCityList = new ArrayList();
		allCityList.add("citydb/busbrussel");
		ReadBusInfoDB.initialize(allCityList, "Zh_tw", new ArrayList(Arrays.asList(new String[] { "ireIREL" })));
		// Read DB until Initialization is Done
		while(true)
		{
			try {
				if(ReadBusInfoDB.bInitialized==true)
					break;
				Thread.sleep(100);
			}
			catch(Exception exp) {
				continue;
			}
		}
		testRouteSeq();
		// The set starts empty, so this route and stop check loop does nothing unless ids are
		// added to it.
		HashSet subRouteIdList = new HashSet();
		Iterator itr = subRouteIdList.iterator();
		while(itr.hasNext()) {
			String subRouteId = (String) itr.next();
			ArrayList stopInfoList_active = ReadStopInfo.getStopInfoByRouteId(subRouteId);
			for(int i=0;i<stopInfoList_active.size();i++) {
				StopInfo stopInfo = (StopInfo) stopInfoList_active.get(i);
				if(stopInfo.routeName()==null)
					System.out.println(stopInfo.name()+" "+stopInfo.routeId);
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
				if(routeInfo==null)
					System.err.println(stopInfo.routeId);
			}
		}
		String tempDownloadPath = "tmp";
		String action = ApiAiId.IntentNearestBus;
		System.out.println(action);
		System.out.println("N StopLocation: "+ReadBusInfoDB.stopLocationNameList.size());
		DownloadEstimateTime download = new DownloadEstimateTime();
		downloadSourceTypeTao = 1;
		downloadSourceTypeTch = 1;
		downloadSourceTypeKs = 1;
		downloadSourceTypeSchedule = 1;
		downloadSourceType = 1;
		downloadSourceTypeTpe = 12;
		downloadSourceTypeNtp = 12;
		downloadSourceTypeKee = 1;
		downloadSourceTypeTan = 1;
		download.DEBUG = true;
		ServerConfig.setMode(0);

		for(int i=0;i<10000;i++)
		{
			download.downloadArrivalTimeKernel("bru045b-&bru3126&bru3126_0", tempDownloadPath+"/estimateTimeNTP.json", false);
			EstimateTimeInfo.printEstimateTime();
		    try {
				Thread.sleep(5000);
			}
			catch(Exception e) {
			}
		}
		downloadSourceTypeTao = 0;
		download.downloadArrivalTimeKernel("bru045b-&bru3126&bru3126_0", tempDownloadPath+"/estimateTimeNTP.json", true);
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Queues up to 500 route ids from the loaded database, then sleeps in one-second steps until
	 * ThreadDone is set. With DEBUG on, ThreadDone is set at the end of downloadRouteGroup.
	 */
	public static void multiThreadTest() {
		ReadBusInfoDB.enableLog = true;
		File f = new File("tmp");
		if(f.exists()==false) {
			f.mkdirs();
		}
		
		downloadSourceTypeTpe = 2;
		ArrayList allCityList = new ArrayList();
		allCityList.add("citydb/dravinia");
		ThreadDone = false;
		ArrayList stopListener = new ArrayList();
		ReadBusInfoDB.initialize(allCityList, "Zh_tw");
		DownloadEstimateTime download = new DownloadEstimateTime();
		download.DEBUG = true;

		HashSet stopInfoRoute = new HashSet();
		int nCount = 0;
		for(Object routeTag : ReadBusInfoDB.allRouteIdList) {
			String routeId = (String) routeTag;
			stopInfoRoute.add(routeId);
			nCount++;
			// The break comes after the 500th id is added, so exactly 500 are queued when at least
			// that many exist.
			if(nCount>=500)
				break;
		}
		download.addRouteIdToQueue(stopInfoRoute);
		while(true) {
		    try {
				Thread.sleep(1000);
				if(ThreadDone)
					break;
			}
		    catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	static public void setMOTCRoot(String newRoot) {
		ApiHelper.setRootUrl(newRoot);
	}
	
	/**
	 * Loads several city databases, waits in 10 ms steps for initialization, then prints sequence,
	 * name and stop id for each stop of one route.
	 */
	static public void test() {
		ArrayList allCityList = new ArrayList();
		allCityList.add("citydb/bustaoyuandb");
		allCityList.add("citydb/interbustaoyuandb");
		allCityList.add("citydb/mrttaipei");
		allCityList.add("citydb/mrttaoyuan");
		allCityList.add("citydb/mrtkaohsung");
		allCityList.add("citydb/bustaoyuanintercity");
		ReadBusInfoDB.initialize(allCityList, "Zh_tw", null);
		
		while(true) {
			if(ReadBusInfoDB.bInitialized)
				break;
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId("ntp17541");
		for(int i=0;i<stopInfoList.size();i++) {
			StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
			System.out.println(stopInfo.sequenceNo+" "+stopInfo.name()+" "+stopInfo.stopId);
		}
		System.out.println(stopInfoList);
	}
	
	/**
	 * Turns off ApiHelper's cache, then fetches one fixed query as many times as
	 * ApiHelper.getRetryCount() returns. It prints each response and its timing and counts null or
	 * empty results as errors.
	 */
	public static void testDownload() {
		ApiHelper.cacheEnabled = false;
		String url = ApiHelper.getRootUrl()+"/Bus/EstimatedTimeOfArrival/City/Taoyuan?$top=30&$format=JSON";
		url += "&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
		DownloadEstimateTime down = new DownloadEstimateTime();
		down.DEBUG = true;
		int nError = 0;
		ApiHelper.verbose = true;
		for(int i=0;i<ApiHelper.getRetryCount();i++) {
			long a = System.currentTimeMillis();
			String sResp = down.downloadWithTimeout(url, "tmp");
			System.out.println(sResp);
			long b = System.currentTimeMillis();			
			System.out.println("Taking time: "+ (b-a));
			if(sResp==null || sResp.isEmpty())
				nError++;
		}
		System.out.println("NError : "+nError);
	}
	
	/**
	 * For each stop location id it compares every pair of stops once (j starts at i+1) and prints
	 * pairs whose names differ; a group of 4 stops makes 6 comparisons.
	 */
	public static void testDuplicateLocationId() {
		ReadBusInfoDB.initialize("citydb/bustaoyuandb", "Zh_tw");
		Iterator itr = ReadStopInfo.stopInfoByStopLocationId.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			ArrayList stopInfoList = (ArrayList) ReadStopInfo.stopInfoByStopLocationId.get(key);
			for(int i=0;i<stopInfoList.size();i++) {
				for(int j=i+1;j<stopInfoList.size();j++) {
					if(((StopInfo)stopInfoList.get(i)).name().equals(((StopInfo)stopInfoList.get(j)).name())==false)
						System.out.println(key+" "+((StopInfo)stopInfoList.get(i)).name()+"<->"+((StopInfo)stopInfoList.get(j)).name());
				}
			}
		}
	}
	
	/**
	 * Uses a new instance per route with DEBUG on and getNewestEstimateTime = true. It prints the
	 * stored estimates and then clears them, so each route's output stands alone. Routes with no
	 * stops are listed as invalid at the end.
	 */
	public static void testEstimateTime() {
		File f = new File("tmp");
		String outputFile = "tmp";
		if(f.exists()==false) {
			f.mkdirs();
		}
		downloadSourceTypeNtp = 0;
		ArrayList allCityList = new ArrayList();
		allCityList.add("citydb/busnewtpedb");
		ArrayList invalidRoute = new ArrayList();
		ReadBusInfoDB.initialize(allCityList, "Zh_tw");
		try {
			Thread.sleep(1000);
		}
		catch(Exception exp) {
		}
		int nStops = 0;
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while(itr.hasNext()) {
			String routeId = (String) itr.next();
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(routeInfo.name+" "+routeId);
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			if(stopInfoList.size()==0)
				invalidRoute.add(routeId);
			nStops += stopInfoList.size();
			DownloadEstimateTime download = new DownloadEstimateTime();
			download.DEBUG = true;
			download.downloadArrivalTimeKernel(routeId, outputFile+"/estimateTimelon.json", true);
			boolean status = download.getDownloadStatus(routeId);
			System.out.println(status);
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(routeId);
		}
		System.out.println("Invalid Route: "+invalidRoute);
		System.out.println("Total Route:"+ReadBusInfoDB.allRouteIdList.size());
		System.out.println("Total Stops: "+nStops);
	}

	/**
	 * Downloads every loaded route once, each with its own instance and without waiting on the
	 * result.
	 */
	public static void testLondon() {
		DownloadEstimateTime download = new DownloadEstimateTime();
		boolean lateNight = download.isLateNight();
		ReadBusInfoDB.initialize("citydb/buslondon", "Eb");
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while(itr.hasNext()) {
			String routeId = (String) itr.next();
			DownloadEstimateTime downloadTime = new DownloadEstimateTime();
			downloadTime.downloadArrivalTimeKernel(routeId, "tmp/estimateTimeNTP.json", false);
		}
	}
	
	/**
	 * Queues the stops of one route twice, waits on ThreadDone after each, and prints the stored
	 * estimates each time.
	 */
	public static boolean testPortland() {
		ThreadDone = false;
		ReadBusInfoDB.initialize("citydb/busportland", "En");
		
		ArrayList stopInfoArray = ReadStopInfo.getStopInfoByRouteId("ptl18");
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo("ptl18");
		System.out.println(routeInfo.name);

		DownloadEstimateTime download = new DownloadEstimateTime();
		download.DEBUG = true;
		download.addRouteIdToQueue(stopInfoArray);

		while(true) {
		    try {
				Thread.sleep(1000);
				if(ThreadDone)
					break;
			}
		    catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		EstimateTimeInfo.printEstimateTime();

		download.addRouteIdToQueue(stopInfoArray);

		while(true) {
		    try {
				Thread.sleep(1000);
				if(ThreadDone)
					break;
			}
		    catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		EstimateTimeInfo.printEstimateTime();
		
		return true;
	}
	
	/**
	 * Prints each route's company text colour and route colour.
	 */
	public static void testRouteColor() {
		Iterator itr = ReadBusInfoDB.allRouteIdList.iterator();
		while(itr.hasNext()) {
			String routeId = (String) itr.next();
			String routeTextColor = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
			String routeColor = ReadBusInfoDB.getCompanyRouteColor(routeId);
			System.out.println(routeId+" "+routeTextColor+" "+routeColor);
		}
	}
	
	/**
	 * Sorts all route ids with RouteSeqComparator and reports routes whose first stop does not
	 * have sequence number 1. Every route must have at least one stop, because get(0) on an empty
	 * list throws.
	 */
	public static void testRouteSeq() {
		HashSet routeIdList = ReadBusInfoDB.allRouteIdList;
		ArrayList sortRouteSeq = new ArrayList();
		sortRouteSeq.addAll(routeIdList);
		Collections.sort(sortRouteSeq, new RouteSeqComparator());
		int err = 0;
		for(int i=0;i<sortRouteSeq.size();i++) {
			String routeId = (String) sortRouteSeq.get(i);
			ArrayList stopArray = ReadStopInfo.getStopInfoByRouteId(routeId);
			StopInfo stopInfo = (StopInfo) stopArray.get(0);
			if(stopInfo.sequenceNo!=1) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				System.err.println(routeInfo.name+" "+routeInfo.routeId+" "+stopInfo.name()+" "+stopInfo.sequenceNo);
				err++;
			}
		}
		System.out.println("Err: "+err+"/"+routeIdList.size());
	}
	
	/**
	 * Turns stops into queue keys. The listed prefixes are queued per stop with downloadQueueId,
	 * and all others by route id, so the HashSet turns many stops on one route into a single key.
	 * This prefix list must stay identical to the one in removeFromRouteIdDownloadQueue, or
	 * removals will miss their keys. A null list queues nothing.
	 */
	public void addRouteIdToQueue(ArrayList stopInfoList)
	{
		if(stopInfoList==null)
			return ;
		HashSet routeList = new HashSet();
		StopInfo stopInfo;
		for(int i=0;i<stopInfoList.size();i++) {
			stopInfo = (StopInfo) stopInfoList.get(i);
			if(stopInfo.routeId.startsWith("bar") ||
				stopInfo.routeId.startsWith("bru") ||
				stopInfo.routeId.startsWith("wil") ||
				stopInfo.routeId.startsWith("ire") ||
				stopInfo.routeId.startsWith("sin") ||
				isNYCGroupCity(stopInfo.routeId) ||
				isCTAGroupCity(stopInfo.routeId) ||
				isOCTGroupCity(stopInfo.routeId) ||
				stopInfo.routeId.startsWith("cra") ||
				stopInfo.routeId.startsWith("lot") ||
				stopInfo.routeId.startsWith("ptl")
			) {
				String routeTag = downloadQueueId(stopInfo);
				routeList.add(routeTag);
				continue;
			}

			routeList.add(stopInfo.routeId);
		}
		addRouteIdToQueue(routeList);
	}
	/**
	 * Under syncKey, new keys get status 0 while existing keys keep their status, so a key already
	 * marked 1 stays done, and every key is unpaused. A new QueueThread is then started for each
	 * call, outside the lock.
	 */
	public void addRouteIdToQueue(HashSet routeList)
	{
		if(routeList==null)
			return;
		synchronized(syncKey) {
			Iterator itr = routeList.iterator();
			while(itr.hasNext()) {
				String routeId = (String) itr.next();
				Integer status = (Integer) downloadQueue.get(routeId);
				if(status==null)
					downloadQueue.put(routeId, 0);
				pauseQueue.put(routeId, false);
			}
		}
		QueueThread queueThread = new QueueThread(this, routeList, downloadFile+".imd");
		queueThread.start();		
	}
	
	/**
	 * A "rom" route whose company name contains neither "bus" nor "tram" (ignoring case) is queued
	 * by route id. This is the same rule by which the kernel sends such routes to GftsDownloader.
	 * Every other stop is queued by its stop location id.
	 */
	public void addStopLocationIdToQueue(ArrayList stopInfoList)
	{
		if(stopInfoList==null)
			return;
		HashSet routeList = new HashSet();
		for(int i=0;i<stopInfoList.size();i++) {
			StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
			String routeId = stopInfo.routeId;
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			if(routeInfo!=null && routeId.startsWith("rom") && routeInfo.getCompanyName().toLowerCase().contains("bus")==false &&
				routeInfo.getCompanyName().toLowerCase().contains("tram")==false) {
				routeList.add(stopInfo.routeId);
				continue;
			}
			routeList.add(stopInfo.stopLocationId);
		}
		addRouteIdToQueue(routeList);
	}

	/**
	 * Only downloadQueue is emptied; pauseQueue entries stay until overwritten.
	 */
	public void clearDownloadQueue()
	{
		synchronized(syncKey) {			
			downloadQueue.clear();
		}
	}
	
	/**
	 * Downloads arrivals for one key and stores them. For per-city downloaders it returns
	 * flagSuccess; the source-selection branches return true or false directly. On the generic
	 * path it returns false only when the request yields null (outside London) and true once the
	 * retry loop ends.
	 */
	public boolean downloadArrivalTimeKernel(String subRouteIdList, String outputFile, boolean getNewestEstimateTime) {

		String groupCityName = "";
		String urlStr = "";
		String subRouteId = "";
		String routeId = subRouteIdList;
		// Attempt budget for the generic path; it is spent only when parseEstimateJson reports
		// stale data.
		int nCount = 3;
		boolean flagSuccess = true;

		Object syncObject;
		// The lock object for a key is created under syncKeyMap, so two threads asking for the
		// same new key get the same object.
		synchronized(syncKeyMap) {
			syncObject = syncKeyMap.get(subRouteIdList);
			if(syncObject==null) {
				syncObject = new Object();
				syncKeyMap.put(subRouteIdList, syncObject);
			}
		}
		
		// The per-key lock is held for the whole download, including every early return, while
		// different keys can download in parallel.
		synchronized(syncObject) {

			ReadBusInfoDB.log("Downloading ** "+subRouteIdList);
			long timeNow = System.currentTimeMillis();

			// The first three characters pick the branch and the rest is the sub-route id; a key
			// shorter than three characters throws here without being caught.
			String cityName = subRouteIdList.substring(0,3);
			subRouteId = subRouteIdList.substring(3);
			groupCityName = CityCodes.getCityGroup(cityName);

			// MRT routes make no request: the key is only marked done, after clearing the
			// ReviewFilterConfig entry for "tam" and "kmr".
			if(MRTRoute.isMRTRoute(subRouteIdList)) {
				if(cityName.equals("tam") || cityName.equals("kmr"))
					ReviewFilterConfig.clearRoute(subRouteIdList);
				setDownloadStatus(subRouteIdList);
				mUrl = "<MRT ROUTE>";
			}
			else if(cityName.equals("sin")) {
				SinDownloader download = new SinDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("rom")) {
				// A missing RouteInfo or a company name containing "bus" or "tram" selects
				// RomBusDownloader; everything else uses GftsDownloader with 3, matching
				// addStopLocationIdToQueue.
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(subRouteIdList);
				boolean useBusData = false;
				if(routeInfo==null || (routeInfo.getCompanyName().toLowerCase().contains("bus") ||
					routeInfo.getCompanyName().toLowerCase().contains("tram")))
					useBusData = true;
				if(useBusData) {
					RomBusDownloader download = new RomBusDownloader();
					download.debug = DEBUG;
					if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
						flagSuccess = false;
					mUrl = download.url;
				}
				else {
					GftsDownloader download = new GftsDownloader();
					download.debug = DEBUG;
					if(download.download(subRouteIdList, downloadQueue, syncKey, 3)==false)
						flagSuccess = false;
				}
			}
			else if(cityName.equals("bru")==true) {
				BruDownloader download = new BruDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("bar")) {
				BarDownloader download = new BarDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("tou")) {
				TouDownloader download = new TouDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("oct")) {
				OctDownloader download = new OctDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("dub") || cityName.equals("iri")) {
				IreDownloader download = new IreDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("syd")) {
				SydDownloader download = new SydDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(isSupportedGFTSCity(subRouteIdList)) {
				GftsDownloader download = new GftsDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey, 3)==false)
					flagSuccess = false;
			}
			else if(cityName.equals("ptl")) {
				PtlDownloader download = new PtlDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("lot")) {
				LotDownloader download = new LotDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("nyc")) {
				NycDownloader download = new NycDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("wdc")) {
				WdcDownloader download = new WdcDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("wdt")) {
				WdtDownloader download = new WdtDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("ttc") || cityName.equals("act") || cityName.equals("sfm") || cityName.equals("sct") || 
					cityName.equals("los") || cityName.equals("lat") || cityName.equals("sep")) {
				// Maps the prefix to the feed name passed to the downloader; "ttc" and "sct" pass
				// their own prefix, and any other prefix reaching this branch would pass ''.
				NorthAmericaDownloader download = new NorthAmericaDownloader();
				download.debug = DEBUG;
				String city = "";
				if(cityName.equals("ttc"))
					city = "ttc";
				else if(cityName.equals("sfm"))
					city = "sf-muni";
				else if(cityName.equals("los"))
					city = "lametro";
				else if(cityName.equals("act"))
					city = "actransit";
				else if(cityName.equals("lat"))
					city = "lametro-rail";
				else if(cityName.equals("sct"))
					city = "sct";
				else if(cityName.equals("sep"))
					city = "septa";
				if(download.download(subRouteIdList, downloadQueue, syncKey, city)==false)
					flagSuccess = false;
				mUrl = download.url;
				mOutStr = download.outStr;
			}
			else if(cityName.equals("htp")) {
				HtpDownloader download = new HtpDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
			}
			else if(cityName.equals("cta")) {
				// routes starting with "ctaL" use their own downloader
				if(routeId.startsWith("ctaL")) {
					CtaLineDownloader download = new CtaLineDownloader();
					download.debug = DEBUG;
					if(download.download(routeId, downloadQueue, syncKey)==false)
						flagSuccess = false;
					mUrl = download.url;
				}
				else {
					CtaDownloader download = new CtaDownloader();
					download.debug = DEBUG;
					if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
						flagSuccess = false;
					mUrl = download.url;
				}
			}
			else if(cityName.equals("ire")) {
				IreDownloader download = new IreDownloader();
				download.debug = DEBUG;
				if(download.download(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.url;
			}
			else if(cityName.equals("wil")) {
				GetWillingtonBusData download = new GetWillingtonBusData();
				GetWillingtonBusData.DEBUG = DEBUG;
				if(download.downloadEstimateTime(subRouteIdList, downloadQueue, syncKey)==false)
					flagSuccess = false;
				mUrl = download.mUrl;
			}
			else if(cityName.equals("hkb") || cityName.equals("hkg") || cityName.equals("hkt") || cityName.equals("hkf")) {
				ReviewFilterConfig.clearRoute(subRouteIdList);
				setDownloadStatus(subRouteIdList);
				mUrl = "<MRT ROUTE>";
			}
			else {
				// For cities with a sub-route length, the sub-route id is cut to its length minus
				// (subRouteIdLength - 4) characters. For example, with length 7 and "1234567" that
				// keeps 7 - 3 = 4 characters, "1234".
				int subRouteIdLength = RouteIdRules.getSubRouteLength(cityName);
				if(subRouteIdLength != -1) {
					int nEmpty = subRouteId.length();
					nEmpty -= (subRouteIdLength-4);
					subRouteId = subRouteId.substring(0, nEmpty);
				}
				// Each pass rebuilds the URL. A city branch that neither returns nor throws falls
				// through to the generic request below the branches.
				while(nCount>0) {
					String encodeStr = "RouteID eq '"+subRouteId+"'";
					// URLEncoder.encode turns spaces into '+' and quotes into %27, so RouteID eq
					// '1234' becomes RouteID+eq+%271234%27 in the query.
					encodeStr = URLEncoder.encode(encodeStr);
					// Default per-city endpoint; the InterCity, TaiwanTrip and London branches
					// replace it.
					urlStr =
							ApiHelper.getRootUrl()+
							"/Bus/EstimatedTimeOfArrival/City/"+groupCityName+
							"?$filter="+encodeStr+"&$top=100000&$format=JSON";
					urlStr += "&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
					if(groupCityName.equals("InterCity")) {
						if(downloadSourceType==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						}
						else {
							// The text test matches 2, 20, 21 and so on. If SourceTypeDownloader
							// fails, the InterCityDownloader result is returned directly.
							if((""+downloadSourceType).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceType)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
							InterCityDownloader download = new InterCityDownloader();
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
						}
						// Reached only when the schedule and InterCity downloaders both fail for a
						// source other than 0 or "2..."; the generic request then goes to the
						// InterCity endpoint.
						urlStr = ApiHelper.getRootUrl()+"/Bus/EstimatedTimeOfArrival/InterCity?$filter="+encodeStr+"&$top=100000&$format=JSON";
						urlStr += "&$select=RouteID,SubRouteID,StopID,Direction,EstimateTime,StopStatus,UpdateTime,PlateNumb,StopSequence";
					}
					else if(groupCityName.equals("TaiwanTrip")) {
						urlStr = ApiHelper.getRootUrl()+"/Bus/EstimatedTimeOfArrival/TaiwanTrip?$filter="+encodeStr+"&$top=100000&$format=JSON";
					}
					else if(groupCityName.equals("London")) {
						// A plain-HTTP URL, so downloadHttpText makes up to four attempts; the
						// London result is parsed by LondonArrivals instead of parseEstimateJson.
						urlStr = "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?lineId="+subRouteId+
								"&ReturnList=LineID,EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator";
					}
					else if(cityName.equals("ntp")) {
						if(downloadSourceTypeNtp==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.fetchTimetableJson(subRouteIdList, outputFile, downloadQueue, syncKey, false)!=null) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeNtp).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeNtp)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							// fetchTimetableJson counts as success whenever it returns any
							// non-null value.
							if(downloadSourceTypeNtp==11) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.fetchTimetableJson(subRouteIdList, outputFile, downloadQueue, syncKey, false)!=null) {
									return true;
								}
							}
							else if(downloadSourceTypeNtp==12) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadOnly(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadByRoute(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
						}
					}
					else if(cityName.equals("kee")) {
						// kee follows the same source-0 and "2..." pattern; other values try
						// downloadByRoute, then InterCity, then the generic request.
						if(downloadSourceTypeKee==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadByRoute(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
								
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeKee).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeKee)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadByRoute(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
							
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								return true;
							}
						}
					}
					else if(cityName.equals("tpe")) {
						// For tpe, value 12 tries only downloadOnly, with no InterCity step,
						// before falling through to the generic request.
						if(downloadSourceTypeTpe==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.fetchTimetableJson(subRouteIdList, outputFile, downloadQueue, syncKey, false)!=null) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeTpe).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeTpe)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							if(downloadSourceTypeTpe==11) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.fetchTimetableJson(subRouteIdList, outputFile, downloadQueue, syncKey, false)!=null) {
									return true;
								}
							}
							else if(downloadSourceTypeTpe==12) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadOnly(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadByRoute(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
						}
					}
					else if(cityName.equals("kin")) {
						// For kin, a non-zero, non-"2..." source returns true after the InterCity
						// step whether or not it succeeded, so these keys never reach the generic
						// request.
						if(downloadSourceTypeKin==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadOnlyFlagged(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeKin).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeKin)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
								return true;
							}

							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								ScheduleDownloader.markUpdated(subRouteIdList);
							}
							if(AdjustPlateNum!=null && AdjustPlateNum.equals("1"))
								EstimateTimeInfo.adjustPlateNum(subRouteIdList);
							return true;
						}
					}
					else if(cityName.equals("tan")) {
						// tan passes 1 or 3 to downloadBySource; with 3 there is no InterCity
						// fallback before the generic request.
						if(downloadSourceTypeTan==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadBySource(subRouteIdList, outputFile, downloadQueue, syncKey, 1, getNewestEstimateTime)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeTan).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeTan)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							if(downloadSourceTypeTan == 3) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadBySource(subRouteIdList, outputFile, downloadQueue, syncKey, 3, getNewestEstimateTime)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadBySource(subRouteIdList, outputFile, downloadQueue, syncKey, 1, getNewestEstimateTime)==true) {
									return true;
								}
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									return true;
								}
							}
						}
					}
					else if(cityName.equals("ksn")) {
						// With ksn source 3, downloadAlternate is the only try before the generic
						// request.
						if(downloadSourceTypeKs==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
								return true;
							}
								
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} 
						else {
							if((""+downloadSourceTypeKs).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeKs)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							if(downloadSourceTypeKs == 3) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadAlternate(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
									return true;
								}
		
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									ScheduleDownloader.markUpdated(subRouteIdList);
									if(AdjustPlateNum!=null && AdjustPlateNum.equals("1"))
										EstimateTimeInfo.adjustPlateNum(subRouteIdList);
									return true;
								}
							}
						}
					}
					else if(cityName.equals("tch")) {
						// tch source 3 uses downloadDirectFlagged and then InterCity; source 4
						// uses only downloadFallback; other values use downloadWithRetry and then
						// InterCity.
						if(downloadSourceTypeTch==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} else {
							if((""+downloadSourceTypeTch).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeTch)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							if(downloadSourceTypeTch == 3) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadDirectFlagged(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime)==true) {
									return true;
								}
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									return true;
								}
							}
							else if(downloadSourceTypeTch == 4) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadFallback(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
									return true;
								}

								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									ScheduleDownloader.markUpdated(subRouteIdList);
									if(AdjustPlateNum!=null && AdjustPlateNum.equals("1"))
										EstimateTimeInfo.adjustPlateNum(subRouteIdList);
									return true;
								}
							}
						}
					}
					else if(cityName.equals("tao")) {
						// tao sources 3 and 4 each use a single ScheduleDownloader method; other
						// values use downloadWithRetry and then InterCity, which on success marks
						// the route updated and may adjust plate numbers.
						if(downloadSourceTypeTao==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						} else {
							if((""+downloadSourceTypeTao).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypeTao)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							if(downloadSourceTypeTao == 3) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadTaoPrimary(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
							else if(downloadSourceTypeTao == 4) {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadTaoSecondary(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
									return true;
								}
							}
							else {
								ScheduleDownloader download2 = new ScheduleDownloader();
								download2.debug = DEBUG;
								if(download2.downloadWithRetry(subRouteIdList, outputFile, downloadQueue, syncKey, getNewestEstimateTime, false)==true) {
									return true;
								}

								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
									ScheduleDownloader.markUpdated(subRouteIdList);
									if(AdjustPlateNum!=null && AdjustPlateNum.equals("1"))
										EstimateTimeInfo.adjustPlateNum(subRouteIdList);
									return true;
								}
							}
						}
					}
					else if(cityName.equals("tai") || cityName.equals("hua") || cityName.equals("yil") || cityName.equals("nan") || 
							cityName.equals("chc") || cityName.equals("cyc") || cityName.equals("cyi") || cityName.equals("yun") || 
							cityName.equals("mia") || cityName.equals("hsn") || cityName.equals("hsc") || cityName.equals("pin")) {
						// This group of prefixes shares downloadSourceType; outside source 0 and
						// "2...", only downloadDirect is tried before the generic request.
						if(downloadSourceType==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						}
						else {
							if((""+downloadSourceType).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceType)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}

							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
						}
					}
					else if(cityName.equals("pen")) {
						// pen mirrors the shared group above but uses its own selector.
						if(downloadSourceTypePen==0) {
							InterCityDownloader download = new InterCityDownloader();
							download.debug = DEBUG;
							if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1)==true) {
								mUrl = download.url;
								mOutStr = download.outStr;
								return true;
							}
							if(DontRetry)
								return false;
							mUrl = download.url;
							mOutStr = download.outStr;
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
							return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
						}
						else {
							if((""+downloadSourceTypePen).startsWith("2")) {
								SourceTypeDownloader down2 = new SourceTypeDownloader();
								SourceTypeDownloader.debug = DEBUG;
								if(down2.download(subRouteIdList, downloadQueue, syncKey, 2, downloadSourceTypePen)==true)
									return true;
								InterCityDownloader download = new InterCityDownloader();
								download.debug = DEBUG;
								return download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 1);
							}
							ScheduleDownloader download2 = new ScheduleDownloader();
							download2.debug = DEBUG;
							if(download2.downloadDirect(subRouteIdList, outputFile, downloadQueue, syncKey)==true) {
								return true;
							}
						}
					}
					else if(cityName.equals("len")) {
						// len only uses InterCityDownloader with mode 3 and returns false on
						// failure, so it never reaches the generic request.
						InterCityDownloader download = new InterCityDownloader();
						download.debug = DEBUG;
						if(download.download(subRouteIdList, outputFile, downloadQueue, syncKey, 3)==true) {
							mUrl = download.url;
							mOutStr = download.outStr;
							return true;
						}
						if(DontRetry)
							return false;
						mUrl = download.url;
						mOutStr = download.outStr;
						return false;
					}
					// The generic request uses 10-second timeouts. A null result returns false
					// without marking the key done, except for London, which goes on with no data.
					String exceptionMsg = downloadHttpText(urlStr, outputFile, 10000);
					if(exceptionMsg == null && groupCityName.equals("London")==false)
						return false;
					// The raw response is kept for inspection only in DEBUG mode.
					if(DEBUG)
						mOutStr = exceptionMsg;
					// With no arrivals parsed and London time inside the late-night window, the
					// output file is deleted and a second endpoint is fetched with 3-second
					// timeouts. If that also returns null the key is still marked done, and London
					// never loops for a retry.
					if(groupCityName.equals("London")) {
						int totalArrivals = 0;
						LondonArrivals la = new LondonArrivals();
						if(exceptionMsg != null)
							totalArrivals = la.parseArrivalsJson(cityName, routeId, exceptionMsg);
						// use the alternate source late at night when no arrival is returned
						if(totalArrivals == 0 && isLateNight()) {
							File f = new File(outputFile);
							if(f.exists())
								f.delete();
							exceptionMsg = downloadWithTimeout("https://api.tfl.gov.uk/line/"+subRouteId+"/arrivals", outputFile);
							if(exceptionMsg==null) {
								setDownloadStatus(subRouteIdList);
								return true;
							}
							la.storeArrivals(cityName, routeId, exceptionMsg);
						}
						break;
					}
					// True ends the loop; false means stale data, so another attempt is made until
					// nCount reaches 0.
					if(parseEstimateJson(cityName, routeId, exceptionMsg))
						break;

					nCount--;
					ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId="+routeId+", tryCount="+nCount);
				} //while
				// The key is marked done after the loop, even when every attempt returned stale
				// data.
				setDownloadStatus(subRouteIdList);
			}
		} // synchronized(syncObject)

		// Only the per-city downloader branches change flagSuccess; generic paths that reach here
		// return true.
		return flagSuccess;
	}
	
	/**
	 * Expects "<3-char city><stop id>_<direction>" and sends the direction plus one. For example,
	 * "abc123_1" queries StopID 123 with DirectionID 2. Any other shape, a failed download or a
	 * parse error returns null.
	 */
	public ArrayList downloadLondonStopArrivalTime(String stopId, String outputFile) {
		ArrayList arrivalArray = null;
		try {
			String[] strArray = stopId.split("_");
			if(strArray.length==2) {
				String cityName = strArray[0].substring(0, 3);
				String newStopId = strArray[0].substring(3);
				String directionId = ""+(Integer.parseInt(strArray[1])+1);
				String exceptionMsg = downloadWithTimeout(
						"http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1?StopID="+newStopId+"&DirectionID="+directionId+
						"&VisitNumber=1&ReturnList=LineID,EstimatedTime,StopID,DirectionId,RegistrationNumber,StopPointIndicator,DestinationName", outputFile);
				if(exceptionMsg != null) {
					LondonArrivals lon = new LondonArrivals();
					arrivalArray = lon.parseStopArrivals(cityName, exceptionMsg);
				}
			}
		}
		catch(Exception exp) {
			
		}
		return arrivalArray;
	}

	/**
	 * True only when every queued key has status 1; an empty queue returns true.
	 */
	public boolean getDownloadStatus() {
		synchronized(syncKey) {
			Iterator itr = downloadQueue.keySet().iterator();
			while(itr.hasNext()) {
				String routeId = (String) itr.next();
				if(((Integer)downloadQueue.get(routeId)).intValue()==0)
					return false;
			}
	
			return true;
		}
	}
	
	/**
	 * An unqueued key counts as not downloaded, the same as status 0.
	 */
	public boolean getDownloadStatus(String subRouteIdList) {
		synchronized(syncKey) {
			Integer status = (Integer) downloadQueue.get(subRouteIdList);
			if(status==null || status.intValue()==0)
				return false;
			return true;
		}
	}

	/**
	 * Looks up only the per-stop keys from downloadQueueId, so it returns true only when those
	 * keys are queued and marked done.
	 */
	public boolean getDownloadStatus(ArrayList stopInfoList)
	{
		synchronized(syncKey) {
			for(int i=0;i<stopInfoList.size();i++) {
				StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
				String routeId = downloadQueueId(stopInfo);
				Integer status = (Integer) downloadQueue.get(routeId);
				if(status==null || status.intValue()==0)
					return false;
			}
	
			return true;
		}
	}
	
	// returns false when the newest update time is out of date or older than the last one
	public boolean getNewestUpdateTime(String cityName, String subRouteIdNumeric, JSONArray root) {
		// Picks the greatest UpdateTime by text comparison among entries that pass the same
		// SubRouteID filter as parseEstimateJson, and remembers that entry's route key. Text order
		// matches time order only for a fixed-width timestamp format with a shared offset. With no
		// timestamps at all it returns true and stores nothing.
		boolean result = false;
		String newestUpdateTime = "";
		String newestKey = "";
		
		for(int i=0;i<root.length();i++) {
			JSONObject routeData;
			try {
				routeData = root.getJSONObject(i);
				int seqLength = RouteIdRules.getSubRouteLength(cityName);
				String sequenceId = null;
				if(seqLength != -1) {
					sequenceId = routeData.getString("SubRouteID");
					if(sequenceId.length()>seqLength)
						sequenceId = sequenceId.substring(0, seqLength);
					if(sequenceId.equals(subRouteIdNumeric)==false)
						continue;
				}
				else
					sequenceId = routeData.getString("RouteID");
				String updateTime = "";
				try {
					updateTime = routeData.getString("UpdateTime");
				}
				catch(Exception exp) {
					
				}
				if(updateTime.isEmpty()==false) {
					if(updateTime.compareTo(newestUpdateTime)>0) {
						newestUpdateTime = updateTime;
						newestKey = cityName+sequenceId;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(newestUpdateTime.isEmpty()==false) {
			ReadBusInfoDB.log("**** newestUpdateTime: "+newestUpdateTime);
			Date currentTime = new Date();
			// The first 19 characters are parsed, with "T" replaced by a space, in the zone offset
			// that follows them (e.g. "+08:00"), or in the JVM's default time zone when there is
			// none. A timestamp of 18 characters or fewer skips the age check entirely.
			if(newestUpdateTime.length()>18) {
				String dateStr = newestUpdateTime.substring(0, 19);
				dateStr = dateStr.replace("T", " ");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(newestUpdateTime.length()>19)
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + newestUpdateTime.substring(19)));
				try {
					Date d = dateFormat.parse(dateStr);
					long diffInMillis = currentTime.getTime() - d.getTime();
					int diff = (int) diffInMillis/1000;
					if(diff<0)
						diff *= -1;
					if(diff>60*5) {
						ReadBusInfoDB.log("**** newestUpdateTime is out-of-date from now!");
						return result;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// The time stored by the previous accepted download of the same route key. An older
			// newest time is rejected, while an equal one is accepted and stored again.
			String lastUpdateTime = EstimateTimeInfo.getRouteUpdateTime(newestKey);
			if(lastUpdateTime!=null) {
				ReadBusInfoDB.log("**** lastUpdateTime: "+lastUpdateTime);
				if(newestUpdateTime.compareTo(lastUpdateTime)<0) {
					ReadBusInfoDB.log("**** newestUpdateTime < lastupdatetime");
					return result;
				}
			}

			// The time is stored only after both checks pass, so rejected data never moves the
			// stored time.
			EstimateTimeInfo.setRouteUpdateTime(newestKey, newestUpdateTime);
		}

		result = true;
		return result;
	}

	/**
	 * The flag is raised first, then every key currently in downloadQueue is marked paused;
	 * entries that are only in pauseQueue are left as they were.
	 */
	public void pauseDownload() {
		pauseFlag = true;
		ReadBusInfoDB.log("PauseDownload");
		synchronized(syncKey) {			
			Iterator itr = downloadQueue.keySet().iterator();
			while(itr.hasNext()) {
				String routeId = (String) itr.next();
				pauseQueue.put(routeId, true);
			}
		}
	}
	
	/**
	 * Chooses the key the same way as addRouteIdToQueue(ArrayList), so the prefix lists must
	 * match. Only downloadQueue is changed; the pauseQueue entry remains.
	 */
	public void removeFromRouteIdDownloadQueue(StopInfo stopInfo)
	{
		synchronized(syncKey) {
			if(stopInfo.routeId.startsWith("bar") ||
				stopInfo.routeId.startsWith("bru") ||
				stopInfo.routeId.startsWith("wil") ||
				stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("sin") ||
				isNYCGroupCity(stopInfo.routeId) ||
				isCTAGroupCity(stopInfo.routeId) ||
				isOCTGroupCity(stopInfo.routeId) ||
				stopInfo.routeId.startsWith("cra") ||
				stopInfo.routeId.startsWith("lot") || stopInfo.routeId.startsWith("ptl")
			)
				downloadQueue.remove(downloadQueueId(stopInfo));
			else				
				downloadQueue.remove(stopInfo.routeId);
		}
	}
	
	/**
	 * put on an existing key only replaces its value and makes no structural change, so updating
	 * while iterating keySet does not throw ConcurrentModificationException.
	 */
	public void resumeDownload() {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload");
		synchronized(syncKey) {			
			Iterator itr = pauseQueue.keySet().iterator();
			while(itr.hasNext()) {
				String routeId = (String) itr.next();
				pauseQueue.put(routeId, false);
			}
		}
	}
	
	/**
	 * A null key skips the map update, but pauseFlag is still cleared for the whole instance.
	 */
	public void resumeDownload(String subRouteIdList) {
		pauseFlag = false;
		ReadBusInfoDB.log("ResumeDownload - "+subRouteIdList);
		synchronized(syncKey) {			
			if(subRouteIdList!=null)
				pauseQueue.put(subRouteIdList, false);
		}
	}

	/**
	 * downloadFile is set before the ScheduleThread starts, so the thread and later
	 * addRouteIdToQueue calls see the new path.
	 */
	public void scheduleDownloadArrivalInfo(String outputFile, int scheduleDelay) {
		downloadFile = outputFile;
		ScheduleThread thread = new ScheduleThread(this, outputFile, scheduleDelay);
		thread.start();
	}
	
	/**
	 * Only keys already in downloadQueue are set to 1, so a kernel call for a key that was never
	 * queued leaves no status behind.
	 */
	public void setDownloadStatus(String subRouteIdList) {
		synchronized(syncKey) {
			if(downloadQueue.get(subRouteIdList)!=null)
				downloadQueue.put(subRouteIdList, 1);
		}
	}
	
	/**
	 * Only raises exitFlag; it does not wait for any thread to stop.
	 */
	public void terminateScheduledDownloadThread() {
		try {
			exitFlag = true;
		}
		catch(Exception exp) {
		}
	}
}
