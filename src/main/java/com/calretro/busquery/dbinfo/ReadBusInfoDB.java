/*
 * Loads a location's route, stop and stop-location text files into shared static tables and
 * answers lookups against them. initialize(ArrayList, ...) clears the tables of this class and of
 * ReadStopInfo, loads the first listed location on the calling thread through loadDatabase, then
 * starts a RouteDataLoader with the whole list. loadDatabase reads the route, stop and
 * stop-location files in that order and stops at the first one that fails. Every table is static
 * and shared by all callers; loads only add entries, so clear() has to run before a reload or
 * entries from the earlier load remain.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.apiai.ApiAiId;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.LogFileWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ReadBusInfoDB {
	/**
	 * Within this class only clear() writes this flag, setting it to false; isInitialized reports
	 * whatever value is stored here.
	 */
	static public boolean bInitialized = false;
	/**
	 * When true, initialize(String, ...) first calls ApiAiId.prepareApiAiId and skips the database
	 * load if that call returns false.
	 */
	public static boolean bReadApiAiData = true;
	
	/**
	 * Every StopLocation kept by loadStopLocations, in file order; findPossibleStopNames scans it
	 * from start to end.
	 */
	static public ArrayList stopLocationList = new ArrayList();
	static public HashMap stopLocationIdMap = new HashMap();    // map stoplocationId -> StopLocation
	static public HashMap stopLocationNameMap = new HashMap();  // map stop name -> ArrayList of stop location id that has same name
	static public HashSet stopLocationNameList = new HashSet(); // stop location name list
	
	static public HashSet allRouteIdList = new HashSet();
	static public HashMap routeInfoMap = new HashMap();        // map routeId -> RouteInfo
	static public HashMap routeInfoMapByName = new HashMap();  // map route name -> ArrayList of RouteInfo which has same Name
	static public HashMap londonLaptIdStopId = new HashMap();    // map lapt id -> stop id
	static public HashMap londonStopIdLaptId = new HashMap();
	
	/**
	 * Names of routes skipped by the filter in loadRouteInfo; a name is removed again when a later
	 * kept line has the same name.
	 */
	static private HashSet noServiceRouteNames = new HashSet();
	/**
	 * Long name recorded for each skipped route, keyed by the same name as noServiceRouteNames.
	 */
	static private HashMap noServiceRouteLongNames = new HashMap();
	
	/**
	 * Distinct company names kept sorted; a company's index in this list picks its colour pair, so
	 * the sort order decides which colours it gets.
	 */
	static private ArrayList companyNames = new ArrayList();
	
	static public LogFileWriter logHelper = null;
	static public boolean enableLog = false;	
	static public String logFolder = "";
	
	/**
	 * Set to true at the start of initialize(ArrayList, ...); later calls to that method poll it
	 * before they clear and reload.
	 */
	public static boolean mIsReadingDB = false;
	
	/**
	 * Hex colour pairs without a leading '#': each even index is a company's background and the
	 * next odd index is its text colour. There are 36 pairs, so company index 37 reuses pair 1.
	 */
	private static String[] routeColors = {"009B3A","FFFFFF",
			                               "00A1DE","FFFFFF",
			                               "522398","FFFFFF",
			                               "62361B","FFFFFF",
			                               "C60C30","FFFFFF",
			                               "E27EA6","FFFFFF",
			                               "F9461C","FFFFFF",
			                               "F9E300","000000",
			                               "0078AD","FFFFFF",
			                               "00C8FF","FFFFFF",
			                               "0A3C0A","FFFFFF",
			                               "338C26","FFFFFF",
			                               "36578C","FFFFFF",
			                               "64D214","FFFFFF",
			                               "94C9FD","000000",
			                               "976A0E","FFFFFF",		                               
			                               "991F36","FFFFFF",
			                               "996308","FFFFFF",
			                               "9978B8","FFFFFF",
			                               "9EBFE3","000000",
			                               "B085B3","FFFFFF", 
			                               "B5BA05","000000",
			                               "C30C3E","FFFFFF",
			                               "C4008F","FFFFFF",
			                               "D2FF0A","000000",
			                               "DE3B21","FFFFFF",
			                               "E3BA12","000000",
			                               "E6B012","FFFFFF",
			                               "E87D0D","FFFFFF",
			                               "F25482","000000",
			                               "F57000","FFFFFF",
			                               "F7E017","000000",
			                               "FC8306","FFFFFF",
			                               "FF00FF","FFFFFF",
			                               "FF9EC2","000000",
			                               "FFF06E","000000"};
	                               
	private static HashSet findPossibleStopNames(String location, String stopName) {
		HashSet set = new HashSet();
		
		String stopNameLowerCase = stopName.toLowerCase();
		// The query gets the location code as a prefix, so 'syd' and '2000' give 'syd2000', which
		// is then compared with the start of locationId.
		String stopCode = location + stopNameLowerCase;
		
		for (int i = 0; i < ReadBusInfoDB.stopLocationList.size(); i++) {
			StopLocation sl = (StopLocation) ReadBusInfoDB.stopLocationList.get(i);
			
			if (location.equals("syd")) {
				// Id-prefix matching applies only to queries longer than three characters, so a
				// query such as '20' can match by name only.
				if (sl.locationId.startsWith(stopCode) && stopNameLowerCase.length()>3) {
					set.add(sl.name + " #" + sl.locationId.substring(3)+"@@"+location);
				}
				if (sl.name.toLowerCase().contains(stopNameLowerCase)) {
					set.add(sl.name + " #" + sl.locationId.substring(3)+"@@"+location);
				}
			} else if (location.equals("rom") 
					|| location.equals("wil") 
					|| location.equals("ire")
					|| location.equals("sin")
					|| DownloadEstimateTime.isCTAGroupCity(location)
					|| DownloadEstimateTime.isOCTGroupCity(location)
					|| location.equals("bar")
					|| location.equals("cra")
					|| location.equals("lot")
					|| location.equals("ptl")
					) {
				String london_id = sl.locationId.substring(3);

				// When one of these codes passes the outer test, the id is first translated
				// through the lapt-id map, and the query is matched against the mapped stop id,
				// which is also the id put in the result. Ids absent from the map give no id
				// match.
				if (location.equals("oct") || location.equals("dub") || location.equals("iri")) {
					// for oct/dub/iri, check london-laptid-stopid
					String london_stopid = (String) londonLaptIdStopId.get(london_id);
					if (london_stopid != null) {
						if (london_stopid.contains(stopNameLowerCase)) {
							set.add(sl.name+" #"+london_stopid+"@@"+location);
						}
					}					
				} else {
					// The query is looked for anywhere in the full locationId, prefix included.
					if (sl.locationId.contains(stopNameLowerCase)) {
						set.add(sl.name+" #"+london_id+"@@"+location);
					}
				}
				
				// for all cities
				if (sl.name.toLowerCase().contains(stopNameLowerCase)) {
					set.add(sl.name+" #"+london_id+"@@"+location);
				}
			} else {
				if (sl.name.toLowerCase().contains(stopNameLowerCase)) {
					set.add(sl.name);
				}
			}
		}
		
		return set;
	}
	
	static private boolean loadRouteInfo(String fileName, String language, String londonIdFileName, ArrayList filterIdArray) {
		boolean bRtv = true;
		boolean bReadLondonIdFile = false;
		boolean bFirstRoute = true;
		
		try {
			String[] strArray = FileUtil.readLine(fileName);

			for (int i = 0; i < strArray.length; i++) {
				String aLine = strArray[i];
				String[] curLine = aLine.split(",");
				
				String engName = "";
				String routeData = curLine[2];
				if (routeData.contains("##")) {
					engName = routeData.split("##")[1];
					routeData = routeData.split("##")[0];
				}
				
				String name = routeData;
				String routeId = curLine[3];
				String departure = curLine[1];
				String destination = curLine[0];
				String longName = null;
				
				// 'Foo@@Bar' gives destination 'Foo' and long name 'Bar'. 'Foo@@' splits into one
				// part, so the long name becomes empty rather than staying null.
				if (destination.contains("@@")) {
					String[] tmp = destination.split("@@");
					if (tmp.length == 2) {
						destination = tmp[0];
						longName = tmp[1];
					} else if (tmp.length == 1) {
						destination = tmp[0];
						longName = "";
					}
				}
				
				// A route whose id starts with any filter prefix is not stored; its name goes into
				// noServiceRouteNames, together with its long name when there is one.
				if (filterIdArray !=null && filterIdArray.size() > 0) {
					// filter the route by station
					boolean bExclude = false;
					for (Object id : filterIdArray) {
						String fId = (String)id;
						if (routeId.startsWith(fId)) {
							bExclude = true;
							break;
						}
					}
					
					if (bExclude) {
						noServiceRouteNames.add(name);
						
						if (longName != null) {
							noServiceRouteLongNames.put(name, longName);
						}
						continue;
					}
				}
				
				// A kept route clears the no-service mark for its name, so line order matters: a
				// name excluded after a kept line with the same name stays marked.
				if (noServiceRouteNames.contains(name)) {
					noServiceRouteNames.remove(name);
					noServiceRouteLongNames.remove(name);
				}
				
				String engNameSuffix = curLine[4];
				String engNameEndStr = "";
				if (engNameSuffix.contains("##")) {
					engNameEndStr = engNameSuffix.split("##")[1];
					engNameSuffix = engNameSuffix.split("##")[0];
				}
				
				String nameStr = "";
				String engNameStr = "";
				
				// Picks the company text. If only one of the two '##' texts (from fields 2 and 4)
				// is present, it serves both languages. If both are present, the field-2 text is
				// used outside En mode and the field-4 text in En mode: 'A' and 'B' give company
				// 'B' in En and 'A' otherwise.
				if (!engName.isEmpty() && engNameEndStr.isEmpty()) {
					nameStr = engName;
					engNameStr = engName;
				} else if(engName.isEmpty() && !engNameEndStr.isEmpty()) {
					nameStr = engNameEndStr;
					engNameStr = engNameEndStr;
				} else {
					nameStr = engName;
					engNameStr = engNameEndStr;
				}
				
				String departureEng = curLine[6];
				String destinationEng = curLine[5];
				String nameSrc = curLine[7];
				
				String contactNumnber = "";
				String[] tmp = nameSrc.split("@@");
				nameSrc = tmp[0];
				
				if (tmp.length>1) {
					contactNumnber = tmp[1];
				}
				
				// For these id prefixes the display name comes from field 7, but in En mode the
				// name is replaced by field 4 further down.
				if (routeId.startsWith("ntp") || routeId.startsWith("kin")
						|| routeId.startsWith("len")
						|| routeId.startsWith("pen")) {
					name = nameSrc;
				}

				String bufferInfo = null;
				if (departureEng.contains("@@")) {
					String[] tmp2 = departureEng.split("@@");
					if (tmp2.length == 2) {
						departureEng = tmp2[0];
						bufferInfo = tmp2[1];
					}
				}
				
				boolean bEnglish = false;
				if (language!= null && language.equals("En")) {
					bEnglish = true;
				} else {
                    bEnglish = false;
				}
				
				String nameEng;
				String companyName;
				
				// In En mode the English values move into the primary fields and the English slots
				// become null. Zh_tw keeps the local text and nulls the English slots.
				if (bEnglish) {
					name = engNameSuffix;
					departure = departureEng;
					destination = destinationEng;
					nameEng = null;
					departureEng = null;
					destinationEng = null;
					companyName = engNameStr;
				} else {
					nameEng = engNameSuffix;
					companyName = nameStr;
				}
				
				if (language != null && language.equals("Zh_tw")) {
					destinationEng = null;
					departureEng = null;
					nameEng = null;
				}
				
				// The first line for a routeId wins. Later lines with the same id are parsed but
				// dropped, and they affect neither the first-route test nor the company list.
				RouteInfo exist = (RouteInfo) routeInfoMap.get(routeId);
				
				if (exist == null) {
					String bgColor = null;
					
					// A name such as 'R1@@ABC123' splits into the name and a background colour. An
					// empty colour or a lone '#' means no colour.
					String nm[] = name.split("@@");
					if (nm.length == 2) {
						name = nm[0];
						bgColor = nm[1];
					}
					
					if (bgColor != null && (bgColor.isEmpty() || bgColor.equals("#"))) {
						bgColor = null;
					}
					
					// The text after '@@' in field 7 is passed as the extra-info argument, which
					// RouteInfo parses as a schedule when it is non-empty.
					RouteInfo info = new RouteInfo(routeId, name, departure, destination,
							  nameEng, departureEng, destinationEng, bufferInfo, longName, bgColor, contactNumnber, companyName);
					routeInfoMap.put(routeId, info);
					info.setNameSrc(nameSrc);
					
					// This index is keyed by the name after the colour split, so colour text never
					// appears in name lookups.
					ArrayList arry = (ArrayList) routeInfoMapByName.get(name);
					
					if (arry == null) {
						arry = new ArrayList();
						arry.add(info);
						routeInfoMapByName.put(name, arry);
					} else {
						arry.add(info);
					}
					
					allRouteIdList.add(routeId);
					
					// Only the first newly stored route decides, from its id prefix, whether the
					// idmap file is read; routes with other prefixes later in the file do not
					// change that.
					if (bFirstRoute) {
						if (routeId.startsWith("lon") || routeId.startsWith("ntp") 
								|| routeId.startsWith("oct") || routeId.startsWith("dub") || routeId.startsWith("iri")) {
							
							bReadLondonIdFile = true;
						} else {
							bReadLondonIdFile = false;
						}
						
						bFirstRoute = false;
					}
					
					if (!companyName.isEmpty() && !companyNames.contains(companyName)) {
						companyNames.add(companyName);
					}
				}
				
			}
			
			// The id map is read once, after all routes, and its entries merge into the shared
			// lapt-id maps.
			if (bReadLondonIdFile) {
				readLondonLaptIdStopId(londonIdFileName);
			}
			
			// The list is re-sorted after every route file, so loading another file can shift a
			// company's index and with it its colours.
			if (companyNames.size() > 0) {
				Collections.sort(companyNames, new CompanyNameComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRtv = false;
		}

		return bRtv;
	}
	
	static private boolean loadStopLocations(String fileName, String language, HashSet usedStopLocationId) {
		boolean bRtv = true;

		try {
			String[] strArray = FileUtil.readLine(fileName);
			
			boolean bEnglish = false;
			if (language!= null && language.equals("En")) {
				bEnglish = true;
			} else {
                bEnglish = false;
			}
			
			for (int i = 0; i < strArray.length; i++) {
				String aLine = strArray[i];
				String[] data = aLine.split(",");
				
				String nameEng = data[2];
				String locationId = data[5];
				String name = data[4];
				String engNameAppFix = "";
				
				try {								
					// 'Main St@North' splits into the name 'Main St' and the suffix 'North'. A
					// suffix of '_' means no suffix, and a name with more than one '@' stays
					// whole.
					if (name.contains("@")) {
						String[] ss = name.split("@");
						if (ss.length == 2) {
							name = ss[0];
							
							engNameAppFix = ss[1];
							
							if (engNameAppFix.equals("_")) {
								engNameAppFix = "";
							}
						}
					}
				} catch (Exception e) {
					
				}
				
				// In En mode the local name moves into the English slot and the local slot becomes
				// null; Zh_tw nulls the local name as well.
				if (bEnglish) {
					nameEng = name;
					name = null;
				}
				
				if (language != null && language.equals("Zh_tw")) {
					name = null;
				}
				
				String id = data[0];
				// A non-empty id set keeps only the listed ids; a null or empty set keeps every
				// line.
				if (usedStopLocationId != null && usedStopLocationId.size() > 0 && usedStopLocationId.contains(id) == false) {
	                continue;
	            }
				
				// Coordinates that cannot be parsed stay 0.
				double longitude = 0;
				double latitude = 0;
				
				try {
					longitude = Double.parseDouble(data[1]);
				} catch (Exception e) {
					
				}
				
				try {
					latitude = Double.parseDouble(data[3]);
				} catch (Exception e) {
					
				}
				
				StopLocation s = new StopLocation(id, nameEng, name, locationId, latitude, longitude, engNameAppFix);
				
				stopLocationList.add(s);
				stopLocationIdMap.put(id, s);
				
				// Stops are indexed by the English-slot name, which holds the local name in En
				// mode. Ids that share a name share one list, and an id loaded twice appears
				// twice.
				ArrayList arry = (ArrayList) stopLocationNameMap.get(nameEng);
				if (arry !=null) {
					arry.add(id);
				} else {
					arry = new ArrayList();
					arry.add(id);
					stopLocationNameMap.put(nameEng, arry);
				}
                
                stopLocationNameList.add(nameEng);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRtv = false;
		}

		return bRtv;
	}
	
	/**
	 * Expects a folder holding the route, idmap, stop and stoplocation files. If that folder does
	 * not exist, the last two characters of the path are dropped and the shorter path is used, so
	 * 'abcde' becomes 'abc'.
	 */
	static boolean loadDatabase(String locationName, String language, ArrayList filterIdArray) {
		boolean bRtv = false;
		
		File f = new File(locationName);
		if (!f.exists()) {
			locationName = locationName.substring(0, locationName.length()-2);
		}
		
		// && short-circuits, so the stop and stop-location files are read only if the earlier
		// reads succeed. With a non-empty filter, the stop-location read receives
		// ReadStopInfo.usedStopLocationId as it stands after readStopInfo, and loadStopLocations
		// treats an empty set as no restriction.
		if (loadRouteInfo(locationName+"/route", language, locationName+"/idmap", filterIdArray) 
				&& ReadStopInfo.readStopInfo(locationName+"/stop", language, filterIdArray) 
				&& readStopLocation(locationName+"/stoplocation", language, filterIdArray==null||filterIdArray.size()==0?null:ReadStopInfo.usedStopLocationId)) {
			bRtv = true;
		}
		
		return bRtv;
	}
	
	/**
	 * Empties every table of this class and resets bInitialized; ReadStopInfo's tables are emptied
	 * separately by ReadStopInfo.clear().
	 */
	public static void clear() {
		stopLocationList.clear();
		stopLocationIdMap.clear();
		
		allRouteIdList.clear();
		routeInfoMap.clear();
		routeInfoMapByName.clear();
		
		londonLaptIdStopId.clear();
		
		stopLocationNameMap.clear();
		stopLocationNameList.clear();
		
		noServiceRouteNames.clear();
		noServiceRouteLongNames.clear();
		
		londonStopIdLaptId.clear();
		companyNames.clear();
		bInitialized = false;
	}
	
	
	/**
	 * Finds the route's company, looks up its index in the sorted company list and wraps that
	 * index over the colour pairs; index 2 gives routeColors[4]. It returns an empty string for an
	 * unknown route, a missing company or a company not in the list.
	 */
	public static String getCompanyRouteColor(String routeId) {
		String k = "";
		
		try {
			RouteInfo ri = getRouteInfo(routeId);
			if (ri == null) {
				return k;
			}
			String companyName = ri.companyName;
			
			if (companyName == null || companyName.isEmpty()) {
				return k;
			}
			
			int idx = companyNames.indexOf(companyName);
			
			if (idx < 0) {
				return k;
			}
			
			idx = idx % (routeColors.length/2);
			k = routeColors[idx*2];
		} catch (Exception e) {
			return k;
		}

		return k;
	}
	
    /**
     * Same lookup as getCompanyRouteColor, but it returns the odd entry of the pair, the text
     * colour that goes with that background.
     */
    public static String getCompanyRouteTextColor(String routeId) {
    	String t = "";
		
		try {
			RouteInfo ri = getRouteInfo(routeId);
			if (ri == null) {
				return t;
			}
			String companyName = ri.companyName;
			
			if (companyName == null || companyName.isEmpty()) {
				return t;
			}
			
			int idx = companyNames.indexOf(companyName);
			
			if (idx < 0) {
				return t;
			}
			
			idx = idx % (routeColors.length/2);
			t = routeColors[idx*2+1];
		} catch (Exception e) {
			return t;
		}

		return t;
	}
	
	
	


	/**
	 * Returns the internal set itself, so changes made by callers affect later checks.
	 */
	public static HashSet getNoServiceRouteName() {
		return noServiceRouteNames;
	}
	
	public static String getNoServiceRouteNameLongName(String name) {
		return (String) noServiceRouteLongNames.get(name);
	}
	
	public static HashSet getPossibleStopName(String location, String stopName) {
		return findPossibleStopNames(location, stopName);
	}
	
	/**
	 * Returns a new list with the id of every route stored under that exact name, in load order,
	 * or null when the name is unknown.
	 */
	public static ArrayList getRouteId(String name) {
		ArrayList arry = (ArrayList) routeInfoMapByName.get(name);
		
		if (arry != null) {
			ArrayList idArry = new ArrayList();
			
			for (int i = 0; i < arry.size(); i++) {
				RouteInfo ri = (RouteInfo) arry.get(i);
				idArry.add(ri.routeId);
			}
			
			return idArry;
			
		}
		
		return null;
	}
	
	public static RouteInfo getRouteInfo(String routeId) {
		return (RouteInfo) routeInfoMap.get(routeId);
	}
	
	public static HashMap getRouteInfoMap() {
		return routeInfoMap;
	}
	
	public static String getRouteName(String routeId) {
		RouteInfo ri = (RouteInfo) routeInfoMap.get(routeId);
		
		if (ri != null) {
			return ri.name;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns an empty string for an unknown id.
	 */
	public static String getStopLocationIdName(String stopLocationId) {
		StopLocation sl = (StopLocation) stopLocationIdMap.get(stopLocationId);
		
		if (sl == null) {
			return "";
		} else {
			return sl.name;
		}
	}
	
	public static boolean initialize(String locationName, String language) {
		return initialize(locationName, language, null);
	}
	
	/**
	 * Returns false without loading when the ApiAi step fails, and otherwise returns
	 * loadDatabase's result. It does not clear the tables first, so repeated calls add to them.
	 */
	public static boolean initialize(String locationName, String language, ArrayList filterIdArray) {
		boolean bRtv = true;
		
		if (bReadApiAiData) {
			bRtv = ApiAiId.prepareApiAiId(locationName);
		}

		if (bRtv) {
			bRtv = loadDatabase(locationName, language, filterIdArray);
		}

		return bRtv;
	}
	
	public static boolean initialize(ArrayList argList, String language) {
		return initialize(argList, language, null);
	}
	
	/**
	 * Synchronized, so only one caller runs this setup at a time. argList must be non-empty, or
	 * get(0) throws. The result of the first location's load is not passed on: the method returns
	 * true once the loader thread starts.
	 */
	public static synchronized boolean initialize(ArrayList argList, String language, ArrayList filterIdArray) {
		int waitCount = 0;
		
		if (enableLog) {
			// With logging on, each call opens a new log file in logFolder named log_ followed by
			// the time in yyyyMMdd-HHmmss form.
			String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
			logHelper = new LogFileWriter(logFolder+"/log_"+timeStamp+".txt");
		}
		
		log("ReadBusInfoDB initial start!");
		
		// wait for a running load, giving up after about 100 polls
		while (mIsReadingDB) {
			// An interrupted sleep goes straight to the next poll without counting. After 101
			// completed sleeps, about ten seconds, the wait ends even if the flag is still set.
			try {
				Thread.sleep(100);
				if (++waitCount <= 100) {
					continue;
				}
			} catch (Exception e1) {
				continue;
			}
			break;
		}
		
		log("ReadBusInfoDB initial starting ( atfer mIsReadingDB)!");
		mIsReadingDB = true;
		
		// Both classes' tables are emptied before the first location loads, so it starts from
		// empty maps.
		clear();
		ReadStopInfo.clear();

		// load the first location synchronously
		initialize((String)argList.get(0), language, filterIdArray);
		log("ReadBusInfoDB initial finish "+(String)argList.get(0));
		
		// load the database on backend
		new RouteDataLoader(argList, language, filterIdArray).start();
		
		return true;
	}
	
	public static boolean isInitialized() {
		return bInitialized;
	}
	
	public static void log(String data) {
		if (logHelper !=null) {
			logHelper.write(false, true, data);
		}
	}
	
	/**
	 * Reads 'laptId,stopId' lines into both maps, one for each direction of lookup. Lines without
	 * exactly two non-empty fields are skipped, and a repeated key keeps the last value.
	 */
	public static boolean readLondonLaptIdStopId(String idFile) {
		boolean bRtv = true;

		try {
			String[] strArray = FileUtil.readLine(idFile);

			for (int i = 0; i < strArray.length; i++) {
				String[] data = strArray[i].split(",");

				if (data.length == 2 && !data[0].isEmpty() && !data[1].isEmpty()) {
					londonLaptIdStopId.put(data[0], data[1]);
					londonStopIdLaptId.put(data[1], data[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRtv = false;
		}

		return bRtv;
	}
	
	public static boolean readRouteInfo(String fileName, String language, String london_hash_file, ArrayList filterIdArray) {
		return loadRouteInfo(fileName, language, london_hash_file, filterIdArray);
	}

	public static boolean readStopLocation(String fileName, String language, HashSet usedStopLocationId) {
		return loadStopLocations(fileName, language, usedStopLocationId);
	}
}
