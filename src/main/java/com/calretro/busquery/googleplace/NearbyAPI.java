/*
 * Finds places around a coordinate and builds their detail records, either from web place-search
 * responses or from locally supplied CSV text. A public query starts a NearbyQueryThread and joins
 * it at once, so the caller blocks. The thread picks a local parser or builds a search URL,
 * fetches it and parses the JSON, then leaves its result in the instance field nearbyQueryInfo,
 * which the caller returns. Detail lookups follow the same start-and-join pattern through
 * PlaceDetailThread and the placeDetail field, and buildDetailInfo turns that JSON into a
 * NearbyDetailInfo. Local parsers fill static caches shared by every instance, which the detail
 * and nearest-point lookups search by place id or by distance.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiKeyDecoder;
import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.ReviewFilterConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker threads write their results into the instance fields nearbyQueryInfo and placeDetail, so
 * two queries running at once on one instance share those fields; the key array,
 * specificApiKeyIndex and the caches are static and shared by all instances.
 */
@SuppressWarnings("unchecked")
public class NearbyAPI {
	public static final String SPECIALTOKENPREFIX="SPTOKEN:";
	/**
	 * Prefix for the type argument of a radar search: "KEYWORD:cafe" sends keyword=cafe instead of
	 * a types parameter.
	 */
	public static final String KEYWORDPREFIX="KEYWORD:";
	/**
	 * Type names matched against the type argument of queryNearbyInfo; they also begin the local
	 * place ids, as in "toilet:3".
	 */
	public static final String TOILET = "toilet";
	public static final String BIKE="bike";
	public static final String PARKINGLOT="parkinglot";
	public static final String SPEEDCAMERA="speedcamera";
	public static final String HIGHWAYCAMERA="highwaycamera";
	public static final String TRAFFICCAMERA="trafficcamera";
	/**
	 * -1 lets each URL build pick a key at random, and any other value pins that index; setAPI
	 * resets it to -1 when the new key list is too short for it.
	 */
	public static int specificApiKeyIndex = -1;
	
	/**
	 * Keys are kept in encoded form and each goes through dec when a URL is built; setAPI replaces
	 * the whole array.
	 */
	private static String apiKeys[] = {
		"AnIezgaqSzywAbptqbyznfJa2dlzMsntFxDiSzTkxbLrRdBxnkUvobYenpDv2klgNlLsmt-l2h2y0r",
		"ArImzmajSjywDp4vAtFtBqxxqkNrte1oKuCceztsFqJgxlru2hdd3zVbEl7lzwwhizSmfm2gZrkiwh",
		"AuIzzaawSqydCz4bAbuvTt6rYaXc8hutbs-ydpfp-mvmbhixFazftkvdMsSaea4tnrRlRywmKi5vEs",
	};
	
	/**
	 * The speed camera, toilet and parking lot caches are set only by the first successful parse
	 * while they are still null, and later parses do not overwrite them; the bike cache is
	 * replaced on every bike parse, with bikeCacheTime stamped at that moment.
	 */
	public static ArrayList speedCameraCache = null;
	public static ArrayList toiletCache = null;
	public static ArrayList parkingLotCache = null;
	public static ArrayList bikeCache = null;
	public static Date bikeCacheTime = null;
	
	/**
	 * Replaces the key list from a comma-separated string, passing each entry through
	 * ApiKeyDecoder.decode when sendKey is true. For "k1,k2" the array becomes two entries, and a
	 * pinned index of 2 falls back to -1. String.split returns at least one element for any
	 * non-null input, so the length check holds for every non-null list; a null list throws before
	 * any assignment and the catch leaves the keys unchanged.
	 */
	public static void setAPI(String keyList, boolean sendKey)
	{
		try {
			String[] keyArr = keyList.split(",");
			if(keyArr.length > 0)
			{
				apiKeys = new String[keyArr.length];
				for(int i =0;i<keyArr.length;i++) 
				{
					if(!sendKey) {
						apiKeys[i] = keyArr[i];
					}else {
						apiKeys[i] = ApiKeyDecoder.decode(keyArr[i]);
					}
				}
				if(specificApiKeyIndex >= keyArr.length) specificApiKeyIndex=-1;
			}
		} catch (Exception e) {}
	}
	public static boolean apiEnableFlag=true;
	
	public boolean DEBUG=false;
	
	/**
	 * Written by NearbyQueryThread and read by queryNearbyInThread after the join; placeDetail
	 * plays the same role for PlaceDetailThread.
	 */
	public NearbyQueryInfo nearbyQueryInfo;
	public JSONObject placeDetail;

	public String mLanguage;

	/**
	 * Only "tpe" changes behavior here, by routing parking lot CSV data to the local parser.
	 */
	public String cityCode = null;
	
	/**
	 * Maps the app language codes "En" and "Zh_tw" to the web codes "en" and "zh-TW"; any other
	 * value passes through unchanged, and a null language throws NullPointerException.
	 */
	public NearbyAPI(String language, String cityCode) {
		this.cityCode = cityCode;
		
		if(language.equals("En")) language="en";
		if(language.equals("Zh_tw")) language="zh-TW";
		
		mLanguage = language;
	}
	/**
	 * Same language mapping, but cityCode stays null, so a parking lot query from this instance
	 * goes to the web search unless cityCode is set afterwards.
	 */
	public NearbyAPI(String language) {
		if(language.equals("En")) language="en";
		if(language.equals("Zh_tw")) language="zh-TW";
		
		mLanguage = language;
	}

	public static void enableAPI(boolean enable) {
		apiEnableFlag=enable;
	}
	
	/**
	 * Reads the open-data response: success must be true, then each record in result.records
	 * becomes a place whose name is the record's Address field and whose address line combines the
	 * direction and the speed limit. The loop starts at index 1, so the first record is not
	 * included. Ids are "speedcamera:" plus the record index, which findSpeedCameraDetail later
	 * matches against the cache.
	 */
	private NearbyQueryInfo parseSpeedCameraJson(String jsonStr) {
		ArrayList nearbyInfoList =new ArrayList();
		NearbyQueryInfo nearbyQueryInfo = null;
		try {
			JSONObject responseObj = new JSONObject(jsonStr);
			
			Boolean success = responseObj.getBoolean("success");
			if(success == null || success.booleanValue() == false) return null;
			JSONArray array = responseObj.getJSONObject("result").getJSONArray("records");

			for (int i = 1; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				String city = jo.getString("CityName")+jo.getString("RegionName");
				String org = jo.getString("DeptNm")+jo.getString("BranchNm");
				String address = jo.getString("Address");
				String limit = jo.getString("limit");
				String direct = jo.getString("direct");
				double latFloat = Double.parseDouble(jo.getString("Latitude"));
				double lngFloat = Double.parseDouble(jo.getString("Longitude"));
				String placeId = SPEEDCAMERA+":"+i;
				
				// An empty direction is replaced by a fixed label before the speed limit text is
				// appended.
				if(direct.isEmpty()) direct="雙向";
				String addressStr = direct+" 速限:"+limit;
				
				NearbyInfo nearbyInfo = new NearbyInfo(latFloat, lngFloat, address, "",  placeId, 0, addressStr);
				nearbyInfoList.add(nearbyInfo);
			}
			nearbyQueryInfo = new NearbyQueryInfo(null, nearbyInfoList);
			
		} catch (JSONException e) {
			// A JSON error leaves nearbyQueryInfo null, so null is returned and the cache is not
			// touched.
			e.printStackTrace();
		}
		// The cache holds a shallow clone, so adding to or removing from the returned list leaves
		// the cache alone, though both share the same NearbyInfo objects.
		if(speedCameraCache == null && nearbyQueryInfo != null) {
			speedCameraCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
		}
		return nearbyQueryInfo;
	}
	
	final NearbyQueryInfo parseSpeedCameraCsv(String cvsStr) {
		ArrayList nearbyInfoList =new ArrayList();
		NearbyQueryInfo nearbyQueryInfo = null;
		try {
			String[] lines = cvsStr.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fieldArr = lines[i].split(",");
					
				if(fieldArr.length!=4) continue;
				
				double latFloat = Double.parseDouble(fieldArr[2]);
				double lngFloat = Double.parseDouble(fieldArr[3]);

				String placeId = SPEEDCAMERA+":"+i;
				String address = fieldArr[1];
				String title = fieldArr[0];
				
				NearbyInfo nearbyInfo = new NearbyInfo(latFloat, lngFloat, title, "",  placeId, 0, address);
				nearbyInfoList.add(nearbyInfo);
			}
			nearbyQueryInfo = new NearbyQueryInfo(null, nearbyInfoList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(speedCameraCache == null && nearbyQueryInfo != null) {
			speedCameraCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
		}
		return nearbyQueryInfo;
	}
	
	/**
	 * Parses the same four-field layout, with "@@" in the address turned into line breaks. With no
	 * field count check, a blank or short line throws when field 1 is read, the catch leaves
	 * nearbyQueryInfo null, and null is returned with the cache unchanged.
	 */
	final NearbyQueryInfo parseToiletCsv(String cvsStr) {
		ArrayList nearbyInfoList =new ArrayList();
		NearbyQueryInfo nearbyQueryInfo = null;
		try {
			String[] lines = cvsStr.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fieldArr = lines[i].split(",");

				String title = fieldArr[0];
				String address = fieldArr[1].replace("@@", "\n");
				double latFloat = Double.parseDouble(fieldArr[2]);
				double lngFloat = Double.parseDouble(fieldArr[3]);
				String placeId = TOILET+":"+i;

				NearbyInfo nearbyInfo = new NearbyInfo(latFloat, lngFloat, title, "",  placeId, 0, address);
				nearbyInfoList.add(nearbyInfo);
			}
			nearbyQueryInfo = new NearbyQueryInfo(null, nearbyInfoList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(toiletCache == null && nearbyQueryInfo != null) {
			toiletCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
		}
		return nearbyQueryInfo;
	}

	/**
	 * Lines "name,address@@total@@bikes@@spaces@@service,lat,lng"; ids follow the line index. The
	 * latest parse is kept in bikeCache for the detail lookup.
	 */
	final NearbyQueryInfo parseBikeCsv(String cvsStr) {
		ArrayList nearbyInfoList =new ArrayList();
		try {
			String[] lines = cvsStr.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] fieldArr = lines[i].split(",");
				// Address parts are joined by "@@", not commas, so a well-formed line has exactly
				// four fields; other lines are skipped.
				if(fieldArr.length!=4) continue;
				nearbyInfoList.add(new NearbyInfo(Double.parseDouble(fieldArr[2]), Double.parseDouble(fieldArr[3]), fieldArr[0], "", BIKE+":"+i, 0, fieldArr[1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is built after the catch, so stations parsed before a bad line are kept and
		// the cache is still replaced.
		bikeCache = (ArrayList) nearbyInfoList.clone();
		bikeCacheTime = new Date();
		return new NearbyQueryInfo(null, nearbyInfoList);
	}

	/**
	 * Parses a place search response, and any status other than "OK" gives null. The
	 * next_page_token, when present, is returned for paging and later passed back as the token
	 * argument. Each result needs geometry and place_id; if one lacks them, the JSONException
	 * makes the whole method return null.
	 */
	final NearbyQueryInfo parseNearbyJson(String jsonStr) {
		ArrayList nearbyInfoList =new ArrayList();
		try {
			JSONObject responseObj = new JSONObject(jsonStr);
			String statusStr = responseObj.getString("status");
			if(!statusStr.equals("OK")) return null;
			
			String nextToken = null;
			try { nextToken = responseObj.getString("next_page_token");	} catch(Exception e) {}
			
			JSONArray array = responseObj.getJSONArray("results");

			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				String title = "";
				try { title = jo.getString("name"); } catch(Exception e) {}
				
				double latFloat = jo.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double lngFloat = jo.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				String placeId = jo.getString("place_id");
				double rating = 0;
				try { rating = jo.getDouble("rating"); } catch(Exception e) {}
				JSONArray photoObjArr = null;
				try{ photoObjArr = jo.getJSONArray("photos"); } catch(Exception e) {}
				
				String photoReference="";
				if(photoObjArr != null)
					for(int t =0;t<photoObjArr.length()&&t<1;t++) {
						// The t<1 bound means only the first photo reference is read.
						photoReference = photoObjArr.getJSONObject(t).getString("photo_reference");
					}
				
				String addr = "";
				try { addr = jo.getString("vicinity"); } catch(Exception e) {}
				// The address comes from vicinity, and formatted_address is tried only when
				// vicinity is missing or empty.
				if(addr.isEmpty())try { addr = jo.getString("formatted_address"); } catch(Exception e) {}

				NearbyInfo nearbyInfo = new NearbyInfo(latFloat, lngFloat, title, photoReference,  placeId, rating, addr);
				nearbyInfoList.add(nearbyInfo);

			}
			return new NearbyQueryInfo(nextToken, nearbyInfoList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Fetches the place detail JSON for one id and stores it in the outer placeDetail field. The
	 * fetch runs while holding the outer instance's lock, so two detail fetches on one instance
	 * run one after the other.
	 */
	class PlaceDetailThread extends Thread {
		private String placeIdStr;
		private String language;

		public PlaceDetailThread(String language, String placeIdStr) {
			this.language =language;
			this.placeIdStr = placeIdStr;
		}
		
		public void run(){
			String jsonStr = null;
			
			synchronized (NearbyAPI.this) {
				try {
					String getUrlStr = buildPlaceDetailUrl(language, placeIdStr);
					// placeDetail is set to an empty object first, so a failed fetch or parse
					// leaves {} rather than the previous place's data; buildDetailInfo then finds
					// no status and returns null.
					placeDetail = new JSONObject();
					
					jsonStr = fetchUrlContent(getUrlStr);
					
					placeDetail = new JSONObject(jsonStr);
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Starts PlaceDetailThread and joins it, so the call blocks until the fetch ends and then
	 * returns placeDetail.
	 */
	private JSONObject fetchPlaceDetailJson(String placeIdStr) {
		PlaceDetailThread queryThread;
		queryThread = new PlaceDetailThread(mLanguage, placeIdStr);
		queryThread.start();
		try {
			queryThread.join();
		}catch(InterruptedException e) { e.printStackTrace(); }
		return placeDetail;
		
	}
	
	/**
	 * Runs one query: it uses a local parser when csvData is given for a type that has one, and
	 * otherwise builds a search URL, fetches it and parses the reply into the outer
	 * nearbyQueryInfo field.
	 */
	class NearbyQueryThread extends Thread {
		private String language;
		private double latitude;
		private double longitude;
		private String type;
		private double radius;
		private String token;
		private int API;
		private String csvData;
		
		public NearbyQueryThread(String language, double latitude, double longitude, String type, double radius, String token, int API, String csvData) {
			this.language=language;
			this.latitude=latitude;
			this.longitude=longitude;
			this.type=type;
			this.radius=radius;
			this.token=token;
			this.API=API;
			this.csvData=csvData;
		}

		public void run(){
			try {
				// locally supplied data replaces the web query for the local types (toilets, speed cameras, parking lots,
				// traffic and highway cameras, bikes)
				if(csvData != null) {
					if(type.equals(TOILET)) {
						nearbyQueryInfo = parseToiletCsv(csvData);
						return;
					}
					if(type.equals(SPEEDCAMERA)) {
						nearbyQueryInfo = parseSpeedCameraCsv(csvData);
						return;
					}
					// parking lot data is prepared for tpe only; other cities keep the web query
					if(type.equals(PARKINGLOT) && "tpe".equals(cityCode)) {
						nearbyQueryInfo = new GetParkingLot().parseParkingLotTpe(csvData);
						// Like the other caches, this one is set only from the first non-null
						// result.
						if(parkingLotCache == null && nearbyQueryInfo != null) parkingLotCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
						return;
					}
					if(type.equals(TRAFFICCAMERA)) {
						nearbyQueryInfo = new GetTpeNtpTrafficImageData().parseTrafficImage(csvData);
						return;
					}
					if(type.equals(HIGHWAYCAMERA)) {
						nearbyQueryInfo = new GetTpeNtpTrafficImageData().parseHighwayImage(csvData);
						return;
					}
					// the bundled bike stations ("" for sin keeps the web query)
					if(type.equals(BIKE) && !csvData.isEmpty()) {
						nearbyQueryInfo = parseBikeCsv(csvData);
						return;
					}
				}
				
				// Reached when csvData is null, when the type has no local parser, when a parking
				// lot query is not for "tpe", or when the bike data is empty.
				String url = buildNearbySearchUrl(language, latitude, longitude, type, radius, token, API);
				String jsonStr = fetchUrlContent(url);
				
				// Speed camera replies come from the open-data source in its own format; every
				// other type uses the place search format.
				nearbyQueryInfo = type.equalsIgnoreCase(SPEEDCAMERA) ? parseSpeedCameraJson(jsonStr) : parseNearbyJson(jsonStr);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the whole response body with BufferedReader.readLine, joining lines with no separator.
	 * Any exception, including an error status that makes getInputStream throw, is printed and ""
	 * is returned, which new JSONObject then rejects with a JSONException in the parsers.
	 */
	private String fetchUrlContent(String url) throws IOException {
		InputStream is = null;
		HttpURLConnection conn = null;
		String jsonStr="";

		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.connect();
			is = conn.getInputStream();
			if (is != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String s;
				while ((s = in.readLine()) != null) {
					sb.append(s);
				}
				jsonStr=sb.toString();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream and connection are released on both the success and the failure path;
			// only a failure in close itself reaches the caller as IOException.
			if(is!=null) {
				is.close();
			}
			if(conn!=null) {
				conn.disconnect();
			}
		}
		return jsonStr;
	}
	
	/**
	 * Picks a key index in 0..length-1 by scaling Math.random; with three keys, 0.7 gives
	 * (int)2.1, which is 2. Speed cameras use the open-data endpoint with no key in the URL. API 2
	 * builds a radar search with either a keyword or types. Otherwise a null token starts a fresh
	 * search, while a non-null token asks for the next page.
	 */
	private String buildNearbySearchUrl(String language, double latitude, double longitude, String type, double radius, String token, int API) {
		int keyIndx = (int) (apiKeys.length * (Math.random()));
		
		if (NearbyAPI.specificApiKeyIndex != -1) keyIndx = NearbyAPI.specificApiKeyIndex;
		
		String keyStr=dec(apiKeys[keyIndx]);
		
		String getUrlStr = null;
		
		if(type.equalsIgnoreCase(SPEEDCAMERA)) {//USE open data , not need place API
			getUrlStr = "http://od.moi.gov.tw/api/v1/rest/datastore/A01010000C-000674-011";
		}else {
	
			// Radar search ignores the token, so it never pages.
			if(API==2) {//use rader Search API
				String paramStr;
				
				if(type.startsWith(KEYWORDPREFIX)) {
					paramStr = "location="+latitude+","+longitude+"&radius="+radius+"&keyword="+URLEncoder.encode(type.substring(KEYWORDPREFIX.length()))+"&language="+language+"&key="+keyStr;
				}else {
					paramStr = "location="+latitude+","+longitude+"&radius="+radius+"&types="+type+"&language="+language+"&key="+keyStr;
				}
				getUrlStr = "https://maps.googleapis.com/maps/api/place/radarsearch/json?" + paramStr;
				
			}else if(token == null) {
				String paramStr;
				// API 0 searches by place type; any other value except 2 sends the type as a
				// free-text query to text search.
				if(API==0) {
					paramStr = "location="+latitude+","+longitude+"&radius="+radius+"&types="+type+"&language="+language+"&key="+keyStr;
					getUrlStr = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" + paramStr;
				}else {
					paramStr = "location="+latitude+","+longitude+"&radius="+radius+"&query="+URLEncoder.encode(type)+"&language="+language+"&key="+keyStr;
					getUrlStr = "https://maps.googleapis.com/maps/api/place/textsearch/json?" + paramStr;
				}
			}else {
				String paramStr;
				// A page request sends only the token, language and key, to the same endpoint that
				// API selects for a first page.
				if(API==0) {
					paramStr = "pagetoken="+URLEncoder.encode(token)+"&language="+language+"&key="+keyStr;
					getUrlStr = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" + paramStr;
				}else {
					paramStr = "pagetoken="+URLEncoder.encode(token)+"&language="+language+"&key="+keyStr;
					getUrlStr = "https://maps.googleapis.com/maps/api/place/textsearch/json?" + paramStr;
				}
			}
		}
		return getUrlStr;
	}
	
	/**
	 * Builds the detail URL with a key chosen the same way as in buildNearbySearchUrl.
	 */
	private String buildPlaceDetailUrl(String language, String placeIdStr) {
		int keyIndx = (int) (apiKeys.length * (Math.random()));
		
		if (NearbyAPI.specificApiKeyIndex != -1) keyIndx = NearbyAPI.specificApiKeyIndex;
		
		String paramStr = "placeid="+placeIdStr+"&language="+language+"&key="+dec(apiKeys[keyIndx]);
		return "https://maps.googleapis.com/maps/api/place/details/json?" + paramStr;
	}
	
	/**
	 * Starts NearbyQueryThread and joins it so the caller blocks; the result is read from the
	 * shared nearbyQueryInfo field, which the thread has written by then unless the join was
	 * interrupted.
	 */
	private NearbyQueryInfo queryNearbyInThread(String language, double latitude, double longitude, String type, double radius, String token, int API, String csvData) {
		NearbyQueryThread queryThread;
		queryThread = new NearbyQueryThread(language, latitude, longitude, type, radius, token, API, csvData);
		queryThread.start();
		try {
			queryThread.join();
		}catch(InterruptedException e) { e.printStackTrace(); }
		return nearbyQueryInfo;
		
	}
	
	/**
	 * Scans the speed camera cache for the smallest GetDistance result. The start value is far
	 * above any real distance, the strict comparison keeps the first of equal candidates, and an
	 * empty or unset cache gives null.
	 */
	private NearbyInfo findNearestCachedSpeedCamera(double lat, double lng) {
		double distance=9.999999999E09;
		NearbyInfo nearest=null;
		
		if(speedCameraCache != null) {
			Iterator it= speedCameraCache.iterator();
			while(it.hasNext()) {
				NearbyInfo nb = (NearbyInfo)it.next();
				double dis = GPSDistance.GetDistance(lat, lng, nb.lat, nb.log);
				if(dis < distance) {
					distance=dis;
					nearest = nb;
				}
			}
		}
		return nearest;
	}


	
	/**
	 * Turns a detail response into a NearbyDetailInfo; any status other than "OK" gives null, and
	 * place_id, name and geometry are required. Reviews are added only when ReviewFilterConfig
	 * returns a non-empty config for this city and place, filtered by that config's minRating.
	 * Each kept review is numbered from 1, its author is linked when the URL is http or https, and
	 * its author and text are HTML-escaped.
	 */
	private NearbyDetailInfo buildDetailInfo(String cityCode, JSONObject detailObj, String detailApiKey) {
		try {
			String status = detailObj.getString("status");
			if(!status.equals("OK")) return null;
			
			JSONObject jo = detailObj.getJSONObject("result");
			
			String placeId = jo.getString("place_id");
			String title = jo.getString("name");
			String address ="";
			try {address = jo.getString("formatted_address");} catch (Exception e){}
			
			String phone ="";
			try {phone = jo.getString("formatted_phone_number");} catch (Exception e){}
			
			double rating=0;
			try {rating = jo.getDouble("rating");	} catch(Exception e) {}

			JSONArray photoObjArr = null;
			try{ photoObjArr = jo.getJSONArray("photos"); } catch(Exception e) {}
			// Every photo reference is kept here, in response order, while the search parser keeps
			// only the first.
			ArrayList photoReference = new ArrayList();
			if(photoObjArr!=null)
			for(int i=0;i<photoObjArr.length();i++) {
				JSONObject obj = photoObjArr.getJSONObject(i);
				photoReference.add(obj.getString("photo_reference"));
			}
			
			JSONArray openHourArray = null;
			try {openHourArray = jo.getJSONObject("opening_hours").getJSONArray("weekday_text");}catch (Exception e) {}
			ArrayList openHour = new ArrayList();
			if(openHourArray!=null)
			for(int i=0;i<openHourArray.length();i++) {
				openHour.add(openHourArray.getString(i));
			}

			JSONArray reviewsArray = null;
			try{ reviewsArray = jo.getJSONArray("reviews"); } catch(Exception e) {}
			ArrayList reviews = new ArrayList();
			
			int minRating = -1;
			int reviewCnt=0;
			
			// The config is JSON with an int minRating; a config without that key throws and the
			// whole method returns null.
			String reviewFilterConfig = ReviewFilterConfig.getConfig(cityCode, placeId, detailApiKey);
			if(reviewFilterConfig != null && !reviewFilterConfig.isEmpty()) {
				JSONObject obj = new JSONObject(reviewFilterConfig);
				minRating=obj.getInt("minRating");
				
				if(reviewsArray!=null)
				for(int i=0;i<reviewsArray.length();i++) {
					Integer rating0 = null;
					try{rating0 = reviewsArray.getJSONObject(i).getInt("rating");}catch (Exception e) {}
					String ratingStr="";
					if(rating0 != null) {
						StringBuilder sb=new StringBuilder();
						// A rating of 3 becomes three star entities wrapped in a yellow font tag;
						// a rating of 0 leaves ratingStr empty.
						for(int t=0;t<rating0;t++) sb.append("&#9733;");
						if(!sb.toString().isEmpty()) ratingStr = "<font color=\"#eeee00\">"+sb.toString()+"</font>";
					}
					
					// -1 keeps every review, otherwise only reviews rated at least minRating
					if(minRating != -1 && (rating0 == null || rating0 < minRating)) {
						continue;
					}

					String authorString="";
					String url1="",url2="";
					String url = "";
					try {url = reviewsArray.getJSONObject(i).getString("author_url");} catch (Exception e) {}
					
					String lowerUrl = url.toLowerCase();
					// Only http and https URLs are wrapped in an anchor; any other author_url is
					// left out of the output.
					if(!url.isEmpty() && (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"))) {
						url1="<a href=\""+escapeHtml(url)+"\">";
						url2="</a>";
					}
					
					// author_name is optional here, but text is read outside any inner try, so a
					// review without it ends the method through the outer catch with null.
					try {authorString = url1 + escapeHtml(reviewsArray.getJSONObject(i).getString("author_name")) + url2;}catch (Exception e) {}
					authorString+=ratingStr+"<br>"+escapeHtml(reviewsArray.getJSONObject(i).getString("text"));
					
					// A kept review reads "1. " followed by the linked author name, the stars,
					// "<br>" and the escaped text.
					reviews.add((reviewCnt+1)+". "+authorString);
					reviewCnt++;
				}
			}
			
			JSONObject geoObj = jo.getJSONObject("geometry").getJSONObject("location");
			double latitude = geoObj.getDouble("lat");
			double longitude = geoObj.getDouble("lng");

			
			String website = "";
			try { website = jo.getString("website"); } catch (Exception e) {}
			
			String url = "";
			try { url = jo.getString("url");}catch (Exception e) {}
			
			// "SHOWLINK" is added as a marker only when the place has a url and no review was
			// kept, which includes the case where no filter config exists.
			if(!url.isEmpty() && reviewCnt == 0)
				reviews.add("SHOWLINK");

			return new NearbyDetailInfo(latitude, longitude, placeId, title,rating,address,phone, photoReference, reviews, openHour, website, url);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Escapes the five HTML-special characters one at a time. For example, "a<b&'c" becomes
	 * "a&lt;b&amp;&#39;c". Since each character is handled once, '&' is never escaped twice.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Web query only, since without csvData the local parsers are never used.
	 */
	public NearbyQueryInfo queryNearbyInfo(double latitude, double longitude, String type, double radius, String token, int API) {
		return queryNearbyInThread(mLanguage, latitude, longitude, type, radius, token, API, null);
	}
	
	/**
	 * Passes csvData through; for a type with a local parser and non-empty data it replaces the
	 * web query.
	 */
	public NearbyQueryInfo queryNearbyInfo(double latitude, double longitude, String type, double radius, String token, int API, String csvData) {
		return queryNearbyInThread(mLanguage, latitude, longitude, type, radius, token, API, csvData);
	}
	
	/**
	 * Public entry to buildDetailInfo, used on the JSON from queryPlaceDetail.
	 */
	public NearbyDetailInfo parseNearbyDetailInfo(String cityCode, JSONObject detailObj, String detailApiKey) {
		return buildDetailInfo(cityCode, detailObj, detailApiKey);
	}
	
	/**
	 * Resolves the keyword to place ids through PlaceAPI, then fetches each place's details one at
	 * a time, keeping those within radius of (lat, log) in the unit GPSDistance.GetDistance
	 * returns. Results keep PlaceAPI's order and stop after maxCount kept places; a maxCount of
	 * zero or less never equals the count, so then every place in range is kept. Null is returned
	 * when nothing is found or kept.
	 */
	public NearbyQueryInfo queryNearbyInfoByKeyword(String cityCode, int maxCount, String keyword, double lat, double log, double radius, String detailApiKey) {
		//use PlaceAPI, then use Place detail to get GPS
		
		PlaceAPI placeAPI  = new PlaceAPI(mLanguage);
		ArrayList placeInfoList = placeAPI.queryPlaceInfo(keyword);
		
		if(placeInfoList == null || placeInfoList.size() == 0) return null;
		
		ArrayList nearbyList = new ArrayList();
		int count = 0;
		for(Iterator iter = placeInfoList.iterator(); iter.hasNext(); ) {
			PlaceInfo placeInfo = (PlaceInfo)iter.next();
			
			// A fresh instance per place keeps its placeDetail field apart from this one's; it is
			// built without cityCode, which is passed explicitly instead.
			NearbyAPI detailAPI  = new NearbyAPI(mLanguage);
			NearbyDetailInfo nearbyDetailInfo = detailAPI.parseNearbyDetailInfo(cityCode, detailAPI.queryPlaceDetail(placeInfo.placeId), detailApiKey);
					
			if(nearbyDetailInfo == null) continue;
			
			String photoReference="";
			// The list entry shows only the first detail photo.
			if(nearbyDetailInfo.photoReference.size()>0) photoReference = nearbyDetailInfo.photoReference.get(0);
			
			double distance = GPSDistance.GetDistance(lat,log, nearbyDetailInfo.lat,nearbyDetailInfo.log);
			
			if(distance > radius) continue;

			NearbyInfo nearbyInfo = new NearbyInfo(nearbyDetailInfo.lat, nearbyDetailInfo.log, nearbyDetailInfo.name, photoReference,  placeInfo.placeId, nearbyDetailInfo.rating, nearbyDetailInfo.address);
			nearbyList.add(nearbyInfo);
			count++;
			if(count == maxCount) break;
			
		}
		
		if(nearbyList.size() == 0 ) return null;
		
		NearbyQueryInfo nearbyQueryInfo = new NearbyQueryInfo(null, nearbyList);

		return nearbyQueryInfo;
	}
	

	
	/**
	 * Prints the next-page token and, for each place, its fields and a 128 by 128 photo URL from
	 * NearbyInfo.getPhotoUrl.
	 */
	private void printQueryInfo(NearbyQueryInfo nearbyQueryInfo) {

		System.out.println(nearbyQueryInfo.nextToken);
		Iterator it = nearbyQueryInfo.nearbyInfoList.iterator();
		while(it.hasNext()) {
			NearbyInfo nearbyInfo =(NearbyInfo) it.next();
			System.out.println(nearbyInfo.name+" "+nearbyInfo.lat+" "+nearbyInfo.log+" "+nearbyInfo.address+" "+nearbyInfo.rating+" "+nearbyInfo.placeId);
			System.out.println(nearbyInfo.getPhotoUrl(128,128));

		}

	}

	/**
	 * Runs sample queries: bike data from a local CSV file for two locations, a bike detail
	 * lookup, then a web food search with the first key pinned whose results are each resolved to
	 * details.
	 */
	public static void main(String[] args){
		NearbyAPI nearbyAPI = new NearbyAPI("Zh_tw", "xxx");
		NearbyAPI.enableAPI(false);
		nearbyAPI.DEBUG=true;
		nearbyAPI.cityCode="sin";
		String cvsTxt="";
		try {
			// A missing file leaves cvsTxt empty, and an empty bike CSV falls through to the web
			// query.
			cvsTxt=FileUtil.read("tmpTrafficData/motcbike.csv","UTF-8");
		} catch (Exception e1) {}
		NearbyQueryInfo nearbyQueryInfo =  nearbyAPI.queryNearbyInfo(1.3613050646154738, 103.76454955418998, "bike", 2000, null, 0, cvsTxt);

		Iterator it = nearbyQueryInfo.nearbyInfoList.iterator();
		while(it.hasNext()) {
			NearbyInfo nearbyInfo =(NearbyInfo) it.next();
			System.out.println(nearbyInfo.name+" "+nearbyInfo.address+" "+nearbyInfo.rating+" "+nearbyInfo.photoReference);
		}
		
		System.out.println("Done");
		
		nearbyQueryInfo =  nearbyAPI.queryNearbyInfo(25.145167350750384, 121.49349700185397, "bike", 2000, null, 0, cvsTxt);		
		System.out.println("Done");
		
		try{Thread.sleep(3000);}catch(Exception e) {}
		
		nearbyQueryInfo =  nearbyAPI.queryNearbyInfo(25.145167350750384, 121.49349700185397, "bike", 2000, null, 0, cvsTxt);
		System.out.println("Done");
		
		NearbyDetailInfo detailInfo = nearbyAPI.getBikeDetail("bike:tpe0001");
		
		// Pins the first key so both search and detail URLs use it.
		specificApiKeyIndex=0;
		NearbyQueryInfo queryInfo =  nearbyAPI.queryNearbyInfo(25.145167350750384, 121.49349700185397, "food", 10000, null, 0);
		
		for(int i=0;i<queryInfo.nearbyInfoList.size();i++) {
			NearbyInfo nearbyInfo = queryInfo.nearbyInfoList.get(i);
			NearbyDetailInfo info= nearbyAPI.parseNearbyDetailInfo("tpe", nearbyAPI.queryPlaceDetail(nearbyInfo.placeId), "xxx");
			System.out.println(info.name+" "+info.address+nearbyInfo.placeId+" "+info.url+" "+info.photoReference);
		}
	}
	/**
	 * Returns the array itself, not a copy; setAPI assigns a new array, so a reference taken
	 * earlier keeps the old keys.
	 */
	public static String[] getKeyList() {
		return apiKeys;
	}
	
	// keeps every second character of an encoded key
	public static String dec(String enc) {
		// For example "aXbY" gives "ab", and an odd length such as "abc" gives "ac".
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<enc.length();i+=2) {
			sb.append(enc.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Blocks until the detail fetch ends; the JSON is {} when the fetch or parse failed.
	 */
	public JSONObject queryPlaceDetail(String placeIdStr) {
		
		return fetchPlaceDetailJson(placeIdStr);
	}
	
	/**
	 * Served from toiletCache, so only places from the first successful toilet parse are found.
	 */
	public NearbyDetailInfo getToiletDetail(String placeId) {
		return findToiletDetail(placeId);
	}
	
	/**
	 * Served from bikeCache, so only ids from the latest bike parse are found.
	 */
	public NearbyDetailInfo getBikeDetail(String placeId) {
		return findBikeDetail(placeId);
	}
	
	/**
	 * Matches the full id against the bike cache in order; an id with no colon, an unset cache or
	 * no match gives null. The detail copies the list entry with an empty phone, website and url
	 * and with empty review and hour lists.
	 */
	private NearbyDetailInfo findBikeDetail(String placeId) {
		NearbyDetailInfo nearbyDetailInfo = null;
		try {
			String[] tkn = placeId.split(":");
			if(bikeCache != null && tkn.length > 1) {	
				int indx = -1;
				for(int i=0;i<bikeCache.size();i++) {
					NearbyInfo nearbyInfo = (NearbyInfo)bikeCache.get(i);
					if(nearbyInfo.placeId.equals(placeId)) {
						indx=i;
						break;
					}
				}
				if(indx>=0) {
					NearbyInfo nearbyInfo = (NearbyInfo)bikeCache.get(indx);

					ArrayList photoReference = new ArrayList();
					// The CSV parsers in this class store an empty photo reference, so for their
					// entries this list stays empty.
					if (!nearbyInfo.photoReference.isEmpty()) photoReference.add(nearbyInfo.photoReference);
					
					ArrayList openHour = new ArrayList();
					ArrayList reviews = new ArrayList();
					
					nearbyDetailInfo = new NearbyDetailInfo(
							nearbyInfo.lat, nearbyInfo.log, nearbyInfo.placeId, nearbyInfo.name, nearbyInfo.rating,nearbyInfo.address,
								"", photoReference, reviews, openHour, "", "");
							
				}
			}
		}catch (Exception e) {}

		return nearbyDetailInfo;
	}
	
	/**
	 * Same nearest search as for speed cameras, run over toiletCache.
	 */
	private NearbyInfo findNearestToilet(double lat, double lng) {
		double distance=9.999999999E09;
		NearbyInfo nearest=null;
		
		if(toiletCache != null) {
			Iterator it= toiletCache.iterator();
			while(it.hasNext()) {
				NearbyInfo nb = (NearbyInfo)it.next();
				double dis = GPSDistance.GetDistance(lat, lng, nb.lat, nb.log);
				if(dis < distance) {
					distance=dis;
					nearest = nb;
				}
			}
		}
		
		return nearest;
	}
	
	/**
	 * Finds parking lots only in the cache set by the first tpe parking lot parse.
	 */
	public NearbyDetailInfo getParkingLotDetail(String placeId) {
		return this.findParkingLotDetail(placeId);
		
	}

	public NearbyDetailInfo getSpeedCameraDetail(String placeId) {
		return findSpeedCameraDetail(placeId);
	}
	
	/**
	 * Returns null when no speed camera list has been parsed yet.
	 */
	public NearbyInfo findNearestSpeedCamera(double lat, double lng) {
		return findNearestCachedSpeedCamera(lat, lng);
	}

	/**
	 * Same cache lookup as for bikes, except that the stored address is unpacked into the address,
	 * the openHour and reviews lists, and the phone.
	 */
	private NearbyDetailInfo findParkingLotDetail(String placeId) {
		NearbyDetailInfo nearbyDetailInfo = null;
		try {
			String[] tkn = placeId.split(":");

			if(parkingLotCache != null && tkn.length > 1) {	
				int indx = -1;
				for(int i=0;i<parkingLotCache.size();i++) {
					NearbyInfo nearbyInfo = (NearbyInfo)parkingLotCache.get(i);
					if(nearbyInfo.placeId.equals(placeId)) {
						indx=i;
						break;
					}
				}
				if(indx>=0) {
					NearbyInfo nearbyInfo = (NearbyInfo)parkingLotCache.get(indx);

					ArrayList photoReference = new ArrayList();
					if (!nearbyInfo.photoReference.isEmpty()) photoReference.add(nearbyInfo.photoReference);
					
					ArrayList openHour = new ArrayList();
					ArrayList reviews = new ArrayList();
					String addr = nearbyInfo.address;
					String phone ="";
					
					// address holds five "@@@"-separated parts
					String[] tmpA = nearbyInfo.address.split("@@@");
					
					// For example "A\nB@@@h1@@@h2@@@n@@@p" gives address "A", openHour [label plus
					// "B", "h1", "h2"], reviews ["n", "", ""] and phone "p". Any other part count
					// keeps the whole address and an empty phone.
					if(tmpA.length == 5) {
						String[] addrArr = tmpA[0].split("\n");
						if(addrArr.length==2) {
							addr = addrArr[0];
							openHour.add("地址: "+addrArr[1]);
						}else {
							addr = tmpA[0];
						}
						openHour.add(tmpA[1]);
						openHour.add(tmpA[2]);
						reviews.add(tmpA[3]);
						// Two empty entries follow, so reviews holds three entries in this branch.
						reviews.add("");
						reviews.add("");
						phone=tmpA[4];
					}
					nearbyDetailInfo = new NearbyDetailInfo(
							nearbyInfo.lat, nearbyInfo.log, nearbyInfo.placeId, nearbyInfo.name, nearbyInfo.rating,addr,
								phone, photoReference, reviews, openHour, "", "");
							
				}
			}
		}catch (Exception e) {}

		return nearbyDetailInfo;
	}
	
	/**
	 * Same lookup over speedCameraCache, which holds the first successful speed camera parse from
	 * either JSON or CSV.
	 */
	private NearbyDetailInfo findSpeedCameraDetail(String placeId) {
		NearbyDetailInfo nearbyDetailInfo = null;
		try {
			String[] tkn = placeId.split(":");
			if(speedCameraCache != null && tkn.length > 1) {	
				int indx = -1;
				for(int i=0;i<speedCameraCache.size();i++) {
					NearbyInfo nearbyInfo = (NearbyInfo)speedCameraCache.get(i);
					if(nearbyInfo.placeId.equals(placeId)) {
						indx=i;
						break;
					}
				}
				if(indx>=0) {
					NearbyInfo nearbyInfo = (NearbyInfo)speedCameraCache.get(indx);

					ArrayList photoReference = new ArrayList();
					if (!nearbyInfo.photoReference.isEmpty()) photoReference.add(nearbyInfo.photoReference);
					
					ArrayList openHour = new ArrayList();
					ArrayList reviews = new ArrayList();
					
					nearbyDetailInfo = new NearbyDetailInfo(
							nearbyInfo.lat, nearbyInfo.log, nearbyInfo.placeId, nearbyInfo.name, nearbyInfo.rating,nearbyInfo.address,
								"", photoReference, reviews, openHour, "", "");
							
				}
			}
		}catch (Exception e) {}

		return nearbyDetailInfo;
	}
	
	/**
	 * Same lookup over toiletCache.
	 */
	private NearbyDetailInfo findToiletDetail(String placeId) {
		NearbyDetailInfo nearbyDetailInfo = null;
		try {
			String[] tkn = placeId.split(":");
			if(toiletCache != null && tkn.length > 1) {	
				int indx = -1;
				for(int i=0;i<toiletCache.size();i++) {
					NearbyInfo nearbyInfo = (NearbyInfo)toiletCache.get(i);
					if(nearbyInfo.placeId.equals(placeId)) {
						indx=i;
						break;
					}
				}
				if(indx>=0) {
					NearbyInfo nearbyInfo = (NearbyInfo)toiletCache.get(indx);

					ArrayList photoReference = new ArrayList();
					if (!nearbyInfo.photoReference.isEmpty()) photoReference.add(nearbyInfo.photoReference);
					
					ArrayList openHour = new ArrayList();
					ArrayList reviews = new ArrayList();
					
					nearbyDetailInfo = new NearbyDetailInfo(
							nearbyInfo.lat, nearbyInfo.log, nearbyInfo.placeId, nearbyInfo.name, nearbyInfo.rating,nearbyInfo.address,
								"", photoReference, reviews, openHour, "", "");
							
				}
			}
		}catch (Exception e) {}

		return nearbyDetailInfo;
	}
}
