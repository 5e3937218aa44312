/*
 * Loads and queries train data for the rail type held in the static TrailType: station lists,
 * train classes, fares, daily timetables, live delays, seat availability and the nearest station.
 * URLs built here point either to the project's own server through buildHttpUrl or to the
 * ApiHelper base URL, chosen by DownloadEstimateTime.downloadSourceTypeTrain, and the timetable
 * queries fall back to TrainFallbackSource when the API gives nothing. Parsed stations and classes
 * live in shared static maps that loadBasicTrainInfo clears and refills. TrailType and
 * setBasicInfoVersion should be set before getBasicTrainInfo, and the lookup getters only return
 * data after it has run. Basic info is cached on disk as version, station and class files under a
 * caller-given path prefix.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.ServerConfig;
import com.calretro.busquery.util.ApiHelper;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTRAInfo {
	public static final String UTF8_BOM = "\uFEFF";

	/**
	 * Sent as the User-Agent header on every request made by downloadJsonArray and
	 * downloadJsonObject.
	 */
	private final static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";	
	/**
	 * Holds the station keys of the last load: Chinese names when the language is "Zh_tw",
	 * otherwise English names.
	 */
	public static ArrayList allStation = new ArrayList();
	public static HashMap stationIdNameMap = new HashMap();
	public static HashMap stationIdReservationCodeMap = new HashMap();
	public static HashMap ReservationCodeStationIdMap = new HashMap();
	public static HashMap stationTranslation = new HashMap();
	public static HashMap trainClassInfo = new HashMap();
	public static ArrayList trainClassName = new ArrayList(Arrays.asList("莒光","自強","復興","區間","電車","電聯","太魯閣","普快","普通","普悠瑪"));
	public static HashMap trainStationInfo = new HashMap();
    public static String SystemSqlDBFile = "tradb";
    public static String tmpFolder = "tmp/";
    /**
     * Selects the rail type used in API paths, in cache file names and in the version checks; the
     * shown branches handle "TRA", "THSR" and "IND".
     */
    public static String TrailType = "TRA";
    public static boolean DEBUG = false;
    public static boolean bHttpDownloadOk = false;
    public static String cityCode = "tra";
    /**
     * Once set, getSeatStatus skips the network and returns an empty map; nothing in this class
     * resets it.
     */
    public static boolean badSeatStatus = false;
    /**
     * Once set, downloadDelayInfo returns an empty array without a request; nothing in this class
     * resets it.
     */
    public static boolean badDelayStatus = false;       
    /**
     * An empty version turns off the disk cache for that type: needsRefresh then reports true, and
     * saveBasicInfoCache writes nothing.
     */
    public static String traVersion = "";
	public static String thsrVersion = "";
    
    /**
     * A label's position becomes its numeric seat code: Available 0, Limited 1, Full 2, and -1 for
     * any other text.
     */
    private static ArrayList seatStatusLabels = new ArrayList(Arrays.asList("Available", "Limited", "Full"));
    
    private static String buildHttpUrl(String apiUrl) {
    	String result = "ht" + "tp" + "://";
    	result += apiUrl;
    	result = result.replace("xx*", ".");
    	result = result.replace("yy*", "/");
   		result = result.replace("aa+", ".");
   		result = result.replace("bb-", ".");
   		result = result.replace("zz*", "/");
	   		
    	return result;
    }
    
    /**
     * Uses the own-server CGI when the source type is 1; otherwise it calls the TRA fare endpoint
     * for "TRA" and the THSR endpoint for any other type. Only the "Fares" array of the first
     * result is returned, and an empty array is returned when the reply is empty or lacks that
     * field.
     */
    private static JSONArray fetchFares(String trainType, String fromStationID, String toStationID) {
		JSONArray fares = new JSONArray();
		String webUrl = null;
		if ( DownloadEstimateTime.downloadSourceTypeTrain == 1 ) {
		    webUrl = buildHttpUrl(ServerConfig.getServerAddress()) + "cgi-bin/getTwoStationFare.pl?fromstation=" + fromStationID + "&tostation=" + toStationID + "&type=" + trainType.toLowerCase() + TrainFallbackSource.urlSuffix(trainType);
		}
		else if ( trainType.equals("TRA") ) 
			webUrl = ApiHelper.getBaseUrl(trainType) + "/Rail/TRA/ODFare/"+fromStationID+"/to/"+toStationID + "?$top=30&$format=JSON";
		else
			webUrl = ApiHelper.getBaseUrl(trainType) + "/Rail/THSR/ODFare/"+fromStationID+"/to/"+toStationID + "?$top=30&$format=JSON";		    	
		JSONArray ticketInfo = fetchJsonArray(webUrl);
		if ( ticketInfo != null && ticketInfo.length() > 0 ) {
			try {
				fares = ticketInfo.getJSONObject(0).getJSONArray("Fares");				    				    		
			}
			catch ( Exception e ) {					    			
			}
		}
		return fares;
    }
    
    /**
     * Always asks the own server, whatever the source type, and returns null only if building or
     * fetching the URL throws.
     */
    private static JSONObject fetchNearestStation(double lat, double lon) {
    	JSONObject rt = null;
    	String webUrl;    	
    	try {
            webUrl = buildHttpUrl(ServerConfig.getServerAddress()) + "cgi-bin/getnearesttrainstation.pl?lat=" + lat + "&lon=" + lon;
    	    rt = downloadObjectAsync(webUrl, 1);
    	}
    	catch ( Exception e ) {    		
    	}
    	return rt;
    }
    
    /**
     * With a null basicInfoDir the cache is never read or written, because needsRefresh returns
     * true and saveBasicInfoCache checks for null.
     */
    private static void loadBasicTrainInfo(String lang, String basicInfoDir) {
    	// use the cached files when their version matches the current one
		if ( !needsRefresh(basicInfoDir) ) {
			boolean bLoadDone = false;
			try {
				String buffer = FileUtil.read(basicInfoDir + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".station", "UTF-8");
				if ( buffer != null && !buffer.isEmpty() ) {
					parseStations(new JSONArray(buffer), lang);
				}
				buffer = FileUtil.read(basicInfoDir + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".class", "UTF-8");
				if ( buffer != null && !buffer.isEmpty() ) {
					parseTrainClassJSONToHashMap(new JSONArray(buffer));
				}
				// Reached only when neither read nor parse threw; a missing or empty cache file
				// leaves its maps as they were and still counts as done.
				bLoadDone = true;
			}
			catch ( Exception e ) {
			}
			// On any cache failure control falls through to a full download, so a corrupt cache
			// costs only one extra load.
			if ( bLoadDone )
				return;
		}

		JSONArray station = null;
		JSONArray trainClass = null;
		String webUrl = null;
		String apiUrl = null;
						
		if ( TrailType.equals("IND") ) {
			loadStationsFromCsv(lang); 
		}
		else {
			apiUrl = ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType + "/Station?$top=10000&$format=JSON";																	
   		    // Source type 1 asks the own server for the station list; any other value uses the
   		    // public API.
   		    webUrl = DownloadEstimateTime.downloadSourceTypeTrain == 1 ? buildHttpUrl(ServerConfig.getServerAddress()) + "cgi-bin/gettrainbasicinfo.pl?type=" + TrailType.toLowerCase() : apiUrl;				   		    	
		    station = fetchJsonArray(webUrl);
			parseStations(station, lang);				    
		    
   		    apiUrl = ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType + "/TrainType?$top=10000&$format=JSON";
   		    webUrl = DownloadEstimateTime.downloadSourceTypeTrain == 1 ? (TrailType.equals("TRA")? buildHttpUrl(ServerConfig.getServerAddress()) + "train/trainClassification"+TrainFallbackSource.fileSuffix(TrailType)+".json" : buildHttpUrl(ServerConfig.getServerAddress()) + "train/trainClassification"+TrainFallbackSource.fileSuffix(TrailType)+".json" ) : apiUrl;
		    trainClass = fetchJsonArray(webUrl);
            parseTrainClassJSONToHashMap(trainClass);
            // The cache is written only when both lists came back non-empty, so a failed download
            // never overwrites good cached files.
            if ( station != null && station.length() > 0 && trainClass != null && trainClass.length() > 0 )
                saveBasicInfoCache(basicInfoDir, station, trainClass);
		}				
	}
    
    /**
     * The version file is the key needsRefresh compares against, so the station and class files
     * are written only after a non-empty version for the current type has been saved.
     */
    private static void saveBasicInfoCache(String tmpFolder, JSONArray station, JSONArray trainClass) {
    	boolean bSaved = false;
		try {					
			if ( tmpFolder != null ) {
				String version = tmpFolder + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".version";			
				String stationJsonFile = tmpFolder + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".station";
				String classFile = tmpFolder + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".class";
				
				//cache version
				if ( TrailType.equals("TRA") && !traVersion.isEmpty() ) {
					FileUtil.writeFile(version, traVersion); 
					bSaved = true;
				}
				
				if ( TrailType.equals("THSR") && !thsrVersion.isEmpty() ) {
					FileUtil.writeFile(version, thsrVersion); 
					bSaved = true;
				}
				
				if ( bSaved ) {
					FileUtil.writeFile(stationJsonFile, station.toString()); 
					FileUtil.writeFile(classFile, trainClass.toString()); 
				}
			}
		}
		catch ( Exception e ) {			
		}
    }
    
    
    /**
     * Rebuilds trainClassInfo from TrainTypeID to its Zh_tw name with commas removed. If any entry
     * lacks a field, the entries read before it stay in the map and false is returned.
     */
    private static boolean parseTrainClasses(JSONArray data) {
    	boolean bSuccess = false;
		try {
			trainClassInfo.clear();
			JSONArray classNameValues = new JSONArray();
			
			//Parsing trainClassJSON;
			for ( int i = 0 ; i < data.length(); ++i ) {
				JSONObject d =  data.getJSONObject(i);
				String classCode = d.getString("TrainTypeID");				
				JSONObject dd = d.getJSONObject("TrainTypeName");
				String className = dd.getString("Zh_tw");
				className = className.replace(",", "");		
				trainClassInfo.put(classCode, className);
			}		
			bSuccess = true;
		} catch (Exception jsonErr) {
			bSuccess = false;
			jsonErr.printStackTrace( );
		}
		return bSuccess;
    }
        
    /**
     * Clears all six station tables and then refills them, so a failure part way leaves a partial
     * set and returns false. ReservationCode, the English name, the coordinates (which default to
     * 0) and the facilities are optional for each station.
     */
    private static boolean parseStations(JSONArray data, String lang) {    	
    	boolean ok  = false;
		try {
			trainStationInfo.clear();
			allStation.clear();
			stationTranslation.clear();
			stationIdNameMap.clear();
			stationIdReservationCodeMap.clear();
			ReservationCodeStationIdMap.clear();

			JSONArray stationNameValues = new JSONArray();
			int suffix = 0;
			for ( int i = 0 ; i < data.length(); ++i ) {   				
				JSONObject d = null;				
				d =  data.getJSONObject(i);
					
				String stationID = d.getString("StationID");				    				
				String reservationCode = null;
				try {
					reservationCode = d.getString("ReservationCode");
				}
				catch ( Exception e ) {
				}
				
				if ( reservationCode != null ) {
					stationIdReservationCodeMap.put(stationID, reservationCode);
					ReservationCodeStationIdMap.put(reservationCode, stationID);				    				
				}
					
				JSONObject sn = d.getJSONObject("StationName");
				String chineseName = sn.getString("Zh_tw");
				chineseName = chineseName.replace(",", " ");
				String engName = "";
				try {					
					engName = sn.getString("En");						
				}
				catch ( Exception e ) {					
				}
					
				// English names are made unique against allStation with one counter shared by the
				// whole load: the first clash gets "0" appended, the next "1".
				if ( !engName.isEmpty()) {
					engName = engName.replace(",", "");
					if ( engName.equals("Banciao") ) 
						engName = "Banqiao";
					if ( allStation.contains(engName) ) {
						engName += suffix;
						++suffix;
					}							
					stationTranslation.put(chineseName, engName);						
				}																					
					
				JSONObject p = d.getJSONObject("StationPosition");
				double posLat = 0, posLon = 0 ;
				try {
					posLat = p.getDouble("PositionLat");
				}
				catch ( Exception e ) {
				}
				
				try {
					posLon = p.getDouble("PositionLon");
				}
				catch ( Exception e ) {
				}
				
				ArrayList facilityList = new ArrayList();
				try {
					if ( d.has("facility") ) {
						JSONArray facilities = d.getJSONArray("facility");
						// Blank facility names are numbered per station from 1 and labelled in
						// English when lang contains "en" in any case. A bad entry stops the loop
						// but keeps the facilities already added.
						int facilityIndex = 1;					
						for ( int j = 0 ; j < facilities.length(); ++j ) {
							JSONObject facility = facilities.getJSONObject(j);
							String name = facility.getString("name");
							if ( name.isEmpty() ) {
								if ( lang.toLowerCase().contains("en") ) 
									name = "StationFacility " + facilityIndex++;
								else
									name = "車站設施 " + facilityIndex++;
							}							
							String url = facility.getString("url"); 						
							facilityList.add(new Facility(name, url));
						}						
					}
				}
				catch ( Exception e ) {
				}
				
				TrainStationInfo stationInfo = new TrainStationInfo(chineseName, engName, stationID, posLat, posLon, facilityList);
				// Only an exact "Zh_tw" keys the tables by Chinese name; any other language keys
				// them by English name and leaves out stations that have none.
				if ( lang.equals("Zh_tw") ) {
					trainStationInfo.put(chineseName, stationInfo);
					allStation.add(chineseName);
					stationIdNameMap.put(stationID, chineseName);
				}
				else if ( !engName.isEmpty() ) {
					trainStationInfo.put(engName, stationInfo);
					allStation.add(engName);
					stationIdNameMap.put(stationID, engName);
				}				
			}
			ok = true;
		} catch (Exception jsonErr) {
			ok = false;
			jsonErr.printStackTrace( );
		}    	
		return ok;    	
    }

    /**
     * Maps each train number to "standard@business" seat codes for the given station; for example,
     * Limited and Full give "1@2". Trains that do not stop there, or whose labels are both
     * unknown, are left out. A null download sets badSeatStatus, so later calls return empty at
     * once.
     */
    private static HashMap fetchSeatStatusMap(String date, String stationID) {    	
    	HashMap ans = new HashMap();
    	String apiUrl;
    	if ( !badSeatStatus ) {
    		apiUrl = ApiHelper.getBaseUrl("THSR") + "/Rail/THSR/AvailableSeatStatusList/"+date+"?$top=10000&$format=JSON";
    	    JSONArray seatStatus = downloadArrayAsync(apiUrl, 1);
    	    if ( seatStatus == null ) {
    	    	badSeatStatus = true;
    	    }
    	    else {
    	    	try {
    	    		JSONArray seatList = seatStatus.getJSONObject(0).getJSONArray("AvailableSeats");
    	    		for ( int trainIndex = 0; trainIndex < seatList.length(); ++trainIndex) {
    	    			JSONObject trainSeat = seatList.getJSONObject(trainIndex);
    	    			String trainNumber = trainSeat.getString("TrainNo");
    	    			JSONArray stopStations = trainSeat.getJSONArray("StopStations");
    	    			String standardSeatStatus = "", businessSeatStatus = "";
    	    			for ( int i = 0; i < stopStations.length(); ++i ) {
    	    				JSONObject station = stopStations.getJSONObject(i);
    	    				if ( station.getString("StationID").equals(stationID)) {
    	    					try {
    	    						standardSeatStatus = station.getString("StandardSeatStatus");
    	    					}
    	    					catch ( Exception e ) {
    	    					}
    	    					
    	    					try {
    	    						businessSeatStatus = station.getString("BusinessSeatStatus");
    	    					}
    	    					catch ( Exception e ) {
    	    					}
    	    					break;
    	    				}
    	    			}
    	    			
    	    			int s = seatStatusLabels.indexOf(standardSeatStatus);
    	    			int b = seatStatusLabels.indexOf(businessSeatStatus);
    	    			if ( s != -1 || b != -1 ) {    	    			
    	    				ans.put(trainNumber, String.valueOf(s)+"@"+String.valueOf(b));
    	    			}    	
    	    		}
    	    	}
    	    	catch ( Exception e ) {
    	    		e.printStackTrace();
    	    	}
    	    }
    	}
	    return ans;
    }
    
    private static JSONArray fetchJsonArray(String webUrl) {
    	return downloadArrayAsync(webUrl, 0);
    }
   
    /**
     * A count of zero or less means four attempts. A non-200 reply or an I/O error uses up one
     * attempt and retries; unparsable JSON returns an empty array at once without retrying. After
     * the last failed attempt an empty array is returned, so the result is never null.
     */
    static JSONArray  downloadJsonArray(String http_url, int nTry) {
	    JSONArray ans = null;
	    if ( nTry <= 0 ) 
	    	nTry = 4;
	    while ( nTry > 0 ) {
	        try {
	        	if ( DEBUG ) {
	                System.out.println("[BUS] Downloading ...." + http_url);	        		
	        	}
	            URL url = new URL(http_url);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("GET");
	    		conn.setConnectTimeout(3000);
	    		conn.setReadTimeout(3000);
	    		conn.setRequestProperty("User-Agent", userAgent);
	            ApiHelper.prepareConnection(http_url, conn);
	    		
	    	    int responseCode = conn.getResponseCode();
	    	    
	    	    if (responseCode == HttpURLConnection.HTTP_OK) {                
	    	        InputStream input = conn.getInputStream();
	    		    // Lines are joined without their line breaks, which does not change how the
	    		    // JSON parses.
	    		    InputStreamReader isr = new InputStreamReader(input, "UTF-8");
	    		    BufferedReader in = new BufferedReader(isr);
	    			StringBuilder responseStrBuilder = new StringBuilder();
	    			
	    			String inputStr;
	    			try {
	    			    while ((inputStr = in.readLine()) != null)
	    			        responseStrBuilder.append(inputStr);
	    	
	    			} finally {
	    			    in.close();
	    			    isr.close();
	    			    input.close();
	    			    conn.disconnect();
	    			}
	    			ans = new JSONArray(responseStrBuilder.toString());
	    	    } 
	    	    else {
	    	    	if ( DEBUG ) {
	    	            System.out.println("No file to download. Server replied HTTP code: " + responseCode);	    	    		
	    	    	}
	    	    }
	    	    conn.disconnect();
	    	} catch (MalformedURLException e) {
	    		e.printStackTrace();
	        } catch ( IOException e ) {
	        	e.printStackTrace();
	        }  catch (JSONException e) {
	    		ans = new JSONArray();
	    	}
	        if ( ans != null )
	        	break;
	        --nTry;
	        if ( DEBUG ) {
	            System.err.println("Retry downloading http, nTry="+nTry);	        	
	        }
	    }
	    if ( ans == null )
	    	ans = new JSONArray();
	    return ans;
	}

    /**
     * Reads one station per line as "id,name" and uses the name as Chinese name, English name,
     * translation and key, with zero coordinates. A line with fewer than two fields throws and
     * ends the load, keeping the stations before it.
     */
    private static void  loadStationsFromCsv(String content) {
    	try {
			trainStationInfo.clear();
			allStation.clear();
			stationTranslation.clear();
			stationIdNameMap.clear();
			
			String lines[] = content.split("\n");
			for ( int i = 0 ; i < lines.length; ++i ) {
				String parts[] = lines[i].split(",");
				String StationName = parts[1];
				String StationId = parts[0];
				TrainStationInfo s = new TrainStationInfo(StationName, StationName, StationId, 0, 0, new ArrayList());
				trainStationInfo.put(StationName, s);
				allStation.add(StationName);
				stationIdNameMap.put(StationId, StationName);
				stationTranslation.put(StationName, StationName );				
			}
    	} 
    	catch ( Exception e ) {    		
    	}
    }
    
    /**
     * Returns false for every input.
     */
    public static boolean checkDateDataExist(String sqlDB, String date, boolean bForceUpdate) {
    	return false;
    }
    
    /**
     * Follows the same retry and error rules as downloadJsonArray but parses a JSON object; an
     * empty object replaces a parse failure or exhausted attempts.
     */
    static JSONObject  downloadJsonObject(String http_url, int nTry) {
	    JSONObject ans = null;
	    if ( nTry <= 0 ) 
	    	nTry = 4;
	    while ( nTry > 0 ) {
	        try {
	        	if ( DEBUG ) {
	                System.out.println("[BUS] Downloading ...." + http_url);	        		
	        	}
	            URL url = new URL(http_url);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("GET");
	    		conn.setConnectTimeout(3000);
	    		conn.setReadTimeout(3000);
	    		conn.setRequestProperty("User-Agent", userAgent);
	            ApiHelper.prepareConnection(http_url, conn);
	    		
	    	    int responseCode = conn.getResponseCode();
	    	    
	    	    if (responseCode == HttpURLConnection.HTTP_OK) {                
	    	        InputStream input = conn.getInputStream();
	    		    InputStreamReader isr = new InputStreamReader(input, "UTF-8");
	    		    BufferedReader in = new BufferedReader(isr);
	    			StringBuilder responseStrBuilder = new StringBuilder();
	    			
	    			String inputStr;
	    			try {
	    			    while ((inputStr = in.readLine()) != null)
	    			        responseStrBuilder.append(inputStr);
	    	
	    			} finally {
	    			    in.close();
	    			    isr.close();
	    			    input.close();
	    			    conn.disconnect();
	    			}
	    			ans = new JSONObject(responseStrBuilder.toString());
	    	    } 
	    	    else {
	    	    	if ( DEBUG ) {
	    	            System.out.println("No file to download. Server replied HTTP code: " + responseCode);	    	    		
	    	    	}
	    	    }
	    	    conn.disconnect();
	    	} catch (MalformedURLException e) {
	    		e.printStackTrace();
	        } catch ( IOException e ) {
	        	e.printStackTrace();
	        }  catch (JSONException e) {
	    		ans = new JSONObject();
	    	}
	        if ( ans != null )
	        	break;
	        --nTry;
	        if ( DEBUG ) {
	            System.err.println("Retry downloading http, nTry="+nTry);	        	
	        }
	    }
	    if ( ans == null )
	    	ans = new JSONObject();
	    return ans;
	}

    /**
     * Returns false only when the first line of the version file equals the non-empty in-memory
     * version for the current TrailType; a missing file, a null prefix or a read error all mean
     * refresh.
     */
    private static boolean needsRefresh(String basicInfoDir) {
    	boolean ans = true;
		try {
			if ( basicInfoDir != null ) {
				String version_file = basicInfoDir + "_" + TrailType + TrainFallbackSource.fileSuffix(TrailType)+".version";
				String version[] = FileUtil.readLine(version_file);
				if ( version != null && version.length >= 1 ) {
					if ( TrailType.equals("TRA") && !traVersion.isEmpty() && version[0].equals(traVersion) ) {
						ans = false;						
					}					
					
					if ( TrailType.equals("THSR") && !thsrVersion.isEmpty() && version[0].equals(thsrVersion) ) {
						ans = false;						
					}					
				}
			}
		}
		catch ( Exception e1 ) {
		}
		return ans;		
	}


	/**
	 * Builds an OData filter from whichever ids are given: train "117" alone gives "TrainNo eq
	 * '117'", and both ids are joined with " and ". The v3 API wraps results in an object under
	 * "TrainLiveBoards", while other versions return the array directly. A null result sets
	 * badDelayStatus.
	 */
	public static JSONArray downloadDelayInfo(String trainID, String stationID) {
		JSONArray answer;
		if ( badDelayStatus ) {
			answer = new JSONArray();
		}
		else {
			String filter = "";
			String trainIDFilter = "TrainNo eq '" + trainID + "'";
			String stationIDFilter = "StationID eq '" + stationID + "'";
			String filterParam;
			if ( trainID != null ) {
				filter += trainIDFilter;
			}
			
			if ( stationID != null ) {
				if ( !filter.isEmpty() )
					filter += " and ";
				filter += stationIDFilter;
			}
			
			filterParam = URLEncoder.encode(filter);			

			JSONObject dService = null;
			answer = new JSONArray(); 			
			if ( ApiHelper.apiVersion.equals("v3") ) {			
				try {
					String webUrl = ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType+"/TrainLiveBoard/?$filter=" + filterParam + "&$top=10000&$format=JSON";
		    		dService = downloadObjectAsync(webUrl, 1);
		    		if ( dService != null ) {
		    			try {
		    				answer = dService.getJSONArray("TrainLiveBoards");		    				
		    			}
		    			catch ( Exception e ) {
		    				
		    			}
		    		}
		    		if ( answer == null )
		    			answer = new JSONArray();	
				}
				catch ( Exception e ) {
					
				}
			}
			else {
				String webUrl = ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType+"/LiveTrainDelay/?$filter=" + filterParam + "&$top=10000&$format=JSON";				
	    		answer = downloadArrayAsync(webUrl, 1);
			}
			if ( answer == null )
				badDelayStatus = true;
		}
		return answer;
	}


	public static JSONArray downloadStationDateTraInfo(String stationID, String date) {
		String apiUrl =  ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType + "/DailyTimetable/Station/"+stationID+"/"+date+"?$top=10000&$format=JSON";				
	    return fetchJsonArray(apiUrl);
	}


	/**
	 * Source type 1 uses only the fallback; otherwise the API is tried first, and the fallback is
	 * used when the API gives null or an empty array.
	 */
	public static JSONArray downloadStationDateTraInfo(String stationID, String date, String cacheZipFoldername,	String TwoStationDateDbFolder, String dbFolder, boolean bForceUpdate) {
		JSONArray answer = new JSONArray();
		if ( DownloadEstimateTime.downloadSourceTypeTrain == 1  ) {
			answer = new TrainFallbackSource().fallbackStationDate(stationID, date, TrailType);
		}
		else {
	    	if ( answer.length() == 0 ) {
	    		answer = downloadStationDateTraInfo(stationID, date);
		    	if ( answer == null || answer.length() == 0 ) {
					answer = new TrainFallbackSource().fallbackStationDate(stationID, date, TrailType);		    		
		    	}
	    	}
		}
	    
	    return answer;
	}


	public static JSONArray downloadTicketInfo(String trainType, String fromStationID, String toStationID) {
		return fetchFares(trainType, fromStationID, toStationID);
	}


	/**
	 * The train number goes into an OData filter on the whole day's timetable, URL-encoded, for
	 * example "TrainNo eq '117'".
	 */
	public static JSONArray downloadTrainIdDateTraInfo(String TrainID, String date) {
		String TrainFilterParam = URLEncoder.encode("TrainNo eq '" + TrainID + "'");
		String apiUrl =  ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType+"/DailyTimetable/TrainDate/" + date + "?$filter=" + TrainFilterParam + "&$top=10000&$format=JSON";		
	    return fetchJsonArray(apiUrl);
	}


	/**
	 * Uses the same source choice and fallback order as the station-date overload.
	 */
	public static JSONArray downloadTrainIdDateTraInfo(String TrainID, String date,	String cacheZipFoldername, String TwoStationDateDbFolder, String dbFolder, boolean bForceUpdate) {
		JSONArray answer = new JSONArray();
		//download from daily timetable
		if ( DownloadEstimateTime.downloadSourceTypeTrain == 1 ) {
			answer = new TrainFallbackSource().fallbackTrainIdDate(TrainID, date, TrailType);
		}
		else {
	    	if ( answer.length() == 0 ) {
		    	answer = downloadTrainIdDateTraInfo(TrainID, date);
		    	if ( answer == null || answer.length() == 0 ) {
					answer = new TrainFallbackSource().fallbackTrainIdDate(TrainID, date, TrailType);		    		
		    	}
	    	}
		}
		return answer;
	}


	public static JSONArray downloadTwoStationDateTraInfo(String fromStationID, String toStationID, String date) {
	    String apiUrl =  ApiHelper.getBaseUrl(TrailType) + "/Rail/" + TrailType + "/DailyTimetable/OD/"+fromStationID+"/to/"+toStationID+"/"+date+"?$top=10000&$format=JSON";				
	    return fetchJsonArray(apiUrl);
	}


	/**
	 * Uses the same source choice and fallback order as the station-date overload.
	 */
	public static JSONArray downloadTwoStationDateTraInfo(String fromStationID, String toStationID, String date, String cacheZipFoldername, String TwoStationDateDbFolder,	String dbFolder, boolean bForceUpdate) {
		JSONArray answer = new JSONArray();
		//download from daily timetable
		if (  DownloadEstimateTime.downloadSourceTypeTrain == 1 ) {
			answer = new TrainFallbackSource().fallbackTwoStationDate(fromStationID, toStationID, date, TrailType);
		}					
		else {
	    	if ( answer.length() == 0 ) {
		    	answer = downloadTwoStationDateTraInfo(fromStationID, toStationID, date);
		    	if ( answer == null || answer.length() == 0 ) {
					answer = new TrainFallbackSource().fallbackTwoStationDate(fromStationID, toStationID, date, TrailType);		    		
		    	}
	    	}
		}
	    return answer;
	}
	
	/**
	 * Runs the download on a new one-thread executor and blocks on get, so the call is
	 * synchronous. If the task throws, the empty array set up first is returned.
	 */
	private static JSONArray downloadArrayAsync(String apiUrl, int count) {
		JSONArray buffer = new JSONArray();
		ExecutorService executor = Executors.newFixedThreadPool(1);
    	ArrayDownloadTask drObj = new ArrayDownloadTask(apiUrl, count);
    	Future f = executor.submit(drObj);
    	try {
    		buffer=(JSONArray) f.get();
    	}
    	catch ( Exception e ) {    	
    		e.printStackTrace();
    	}
    	executor.shutdown();
    	return buffer;
	}

		
	/**
	 * Follows the same blocking pattern as downloadArrayAsync; a failing task leaves the empty
	 * object as the result.
	 */
	private static JSONObject downloadObjectAsync(String apiUrl, int count) {
		JSONObject buffer = new JSONObject();
		ExecutorService executor = Executors.newFixedThreadPool(1);
    	ObjectDownloadTask drObj = new ObjectDownloadTask(apiUrl, count);
    	Future f = executor.submit(drObj);
    	try {
    		buffer=(JSONObject) f.get();
    	}
    	catch ( Exception e ) {    	
    		e.printStackTrace();
    	}
    	
    	executor.shutdown();
    	return buffer;
	}

     
    
	public static ArrayList getAllTrainStation() {
    	// Returns the shared list itself, which the next load clears and refills.
    	return allStation;
    }

    /**
     * Converts both station ids to reservation codes and returns an empty map if either has none.
     * Each entry's "l" string becomes a key with its "s" value as text, and entries missing either
     * field are skipped.
     */
    public static HashMap getAvailableTRASeat(String date, String fromStation, String toStation) {
    	HashMap ans = new HashMap();
    	try {
    		JSONArray availableSeat = new JSONArray();    	
    		TrainFallbackSource tf = new TrainFallbackSource();
    		
    		fromStation = (String) stationIdReservationCodeMap.get(fromStation);
    		if ( fromStation != null ) {
	    		toStation = (String) stationIdReservationCodeMap.get(toStation);
	    		if ( toStation != null ) {
	    			availableSeat = tf.fallbackSeats(date, fromStation, toStation);	    			
	    		}
	    		else {
	    			return ans;
	    		}	    		
	    		if ( availableSeat != null ) {
	    			for ( int i = 0 ; i < availableSeat.length(); ++i ) {
	    				try {
		    				JSONObject s = availableSeat.getJSONObject(i);
		    				String trainId = s.getString("l");
		    				String seatStatus = availableSeat.getJSONObject(i).get("s").toString();
		    				ans.put(trainId, seatStatus);
	    				}
	    				catch ( Exception e1 ) {	    				
	    				}
	    			}

	    		}	    		
    		}
    	}
    	catch ( Exception e ) {
    		e.printStackTrace();
    	}
		return ans;
    }
    
    
	public static void getBasicTrainInfo(String lang) {
		loadBasicTrainInfo(lang, null);
	}


	public static void getBasicTrainInfo(String lang, String basicInfoDir) {
		loadBasicTrainInfo(lang, basicInfoDir);
	}
	
	public static JSONObject getNearestStation(double lat, double lon) {
		return fetchNearestStation(lat, lon);
	}
	
	public static HashMap getSeatStatus(String date, String stationID) {
		return fetchSeatStatusMap(date, stationID);		
	}
    
	public static String getStationIdName(String stationID) {
		// An unknown id gives an empty string rather than null.
		String ans = (String) stationIdNameMap.get(stationID);
		if ( ans == null )
			ans = "";
		return ans;
	}

	public static String getStationTranslation(String stationName) {
		String ans = (String) stationTranslation.get(stationName);
		// Falls back to the given name when no translation exists, so the caller always gets a
		// usable label.
		if ( ans == null)
			ans = stationName;
		return ans;
	}


	public static String getTrainClassName(String classID){
    	// Returns null for unknown class ids or before any classes have been loaded.
    	return (String) trainClassInfo.get(classID);
    }

    
    public static String getTrainStationId(String stationName) {
		TrainStationInfo s = (TrainStationInfo) trainStationInfo.get(stationName);
		// Returns the stored station id for a name key, or null when the name is not in the
		// current language's table.
		return s == null ? null : s.code;
    }

	
    public static TrainStationInfo getTrainStationInfo(String stationName){
		return (TrainStationInfo) trainStationInfo.get(stationName);
    }

	
	public static void main(String args[]) {
	   	// A server must be selected first, since the own-server URLs are built from
	   	// ServerConfig.getServerAddress().
	   	ServerConfig.selectServer(0);		

		JSONObject nearestStation = getNearestStation(25.00254, 121.49801);
		System.out.println(nearestStation.toString());
		
		JSONArray delayInfo = downloadDelayInfo(null, "3430");
		System.out.println(delayInfo.toString());
		
		delayInfo = downloadDelayInfo("117", null);
		System.out.println(delayInfo.toString());
		delayInfo = downloadDelayInfo(null, "1003");
		System.out.println(delayInfo.toString());
		
		getBasicTrainInfo("Zh_tw", "tmp/traininfo");
		
		getAllTrainStation();
		System.out.println(allStation);
		TrainStationInfo t = getTrainStationInfo("臺北");
		System.out.println(t.facility);
		
		JSONArray ticketInfo = downloadTicketInfo("TRA", "0900", "0910");
		System.out.println(ticketInfo.toString());

		TrailType = "TRA";
		JSONArray stationDateTraInfo =  downloadTwoStationDateTraInfo(getTrainStationId("花蓮"), getTrainStationId("臺北"), "2019-05-14", "tmp.zip", "tmp", "test10.db", false);
		System.out.println(stationDateTraInfo.toString());	
		// With no version set this call downloads but saves no cache. After setBasicInfoVersion
		// the next call finds no matching version file and downloads again, this time saving all
		// three files if both lists came back. The last call then finds a matching version and
		// reads from the cache.
		getBasicTrainInfo("Zh_tw", "tmp/traininfo");
		setBasicInfoVersion(TrailType, "02-26");
		getBasicTrainInfo("Zh_tw", "tmp/traininfo");
		getBasicTrainInfo("Zh_tw", "tmp/traininfo");
		
		DEBUG = true;
		HashMap avai = getAvailableTRASeat("20180713", getTrainStationId("臺北"), getTrainStationId("桃園"));
		System.out.println(avai);

		
		File tmpFolder = new File(GetTRAInfo.tmpFolder);
		if ( !tmpFolder.exists() )
			tmpFolder.mkdirs();
		
		File SysSqlDB = new File(GetTRAInfo.SystemSqlDBFile);
		if ( !SysSqlDB.exists() ) {
			SysSqlDB.mkdirs();
		}
		
		try {
			String content = FileUtil.read("IndiaTrain/indiatrainstationlist.csv", "UTF-8");
			loadStationsFromCsv(content);
		}
		catch ( Exception e1 ) {
			
		}
		
		HashMap seatStatus = getSeatStatus("1000", "0990");
		System.out.println(seatStatus);
		
		// Switches to own-server loading for one basic-info load, then restores the API source at
		// 849.
		DownloadEstimateTime.downloadSourceTypeTrain = 1;
		TrailType = "TRA";
		getBasicTrainInfo("Zh_tw", "tmp/traininfo");
		ArrayList allStation = getAllTrainStation();
		System.out.println(allStation);
		System.out.println(stationTranslation);
		DownloadEstimateTime.downloadSourceTypeTrain = 0;
		
		delayInfo = downloadDelayInfo("3188", null);
		System.out.println(delayInfo.toString());
		
		
		
		
		DownloadEstimateTime.downloadSourceTypeTrain = 0;		
		System.out.println(checkDateDataExist("test11.db", "2017-12-27", false));
		
		JSONArray trainDateTraInfo =  downloadTrainIdDateTraInfo("117", "2017-12-27", "tmp.zip", "tmp", "test10.db", false);
		System.out.println(trainDateTraInfo.toString());
		
		stationDateTraInfo =  downloadStationDateTraInfo(getTrainStationId("臺北"), "2017-12-27", "tmp.zip", "tmp", "test10.db", false);
		System.out.println(stationDateTraInfo.toString());
		
		stationDateTraInfo =  downloadTwoStationDateTraInfo(getTrainStationId("花蓮"), getTrainStationId("臺北"), "2018-01-14", "tmp.zip", "tmp", "test10.db", false);
		System.out.println(stationDateTraInfo.toString());
		
		
		JSONArray stationDateAPITraTest = downloadStationDateTraInfo(getTrainStationId("臺北"), "2017-12-27");
		System.out.println(stationDateAPITraTest.toString());

		JSONArray trainDateAPITraTest = downloadTrainIdDateTraInfo("448", "2017-12-27");
		System.out.println(trainDateAPITraTest.toString());
		
		JSONArray twoStationdateAPITraTest = downloadTwoStationDateTraInfo(getTrainStationId("新竹"), getTrainStationId("高雄"), "2017-12-27");
		System.out.println(twoStationdateAPITraTest.toString());
		
		delayInfo = downloadDelayInfo("448", null);
		System.out.println(delayInfo.toString());
		
		ticketInfo = downloadTicketInfo("TRA", "0900", "0910");
		System.out.println(ticketInfo.toString());
		ticketInfo = downloadTicketInfo("THSR", "0990", "1040");
		System.out.println(ticketInfo.toString());
	}
	
    public static boolean parseTrainClassJSONToHashMap(JSONArray trainClassJSON ) {
		// A public entry point to parseTrainClasses that returns its success flag.
		return parseTrainClasses(trainClassJSON);
	}


	/**
	 * The type is matched in any case; types other than tra and thsr are ignored. Call this before
	 * getBasicTrainInfo so that the cache check and the cache save see the version.
	 */
	public static void setBasicInfoVersion(String trainType, String date) {
	    if ( trainType.toLowerCase().equals("tra") ) {
	    	traVersion = date;
	    }
	    else if ( trainType.toLowerCase().equals("thsr") ) {
	    	thsrVersion = date;
	    }
	}
}
