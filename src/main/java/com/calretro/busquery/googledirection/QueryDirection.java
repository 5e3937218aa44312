/*
 * Queries a directions web service for routes between two coordinate pairs and turns the JSON
 * reply into DirectionRouteInfo objects, each holding per-step DirectionPathInfo entries and a
 * flattened polyline string. A query builds a URL with a key taken from a shared list, then starts
 * a QueryThread and waits for it to finish. It then returns the static directionRouteInfoList.
 * toString and toSimpleString render that same static list, so they need a prior query. Every
 * instance shares that list, the key list, the fixed key index and the translation table. Chinese
 * labels from translationText are swapped for English through translation unless the language is
 * zh-TW.
 */
package com.calretro.busquery.googledirection;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.ApiKeyDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDirection {
	public boolean DEBUG = false;
	String language;
	/**
	 * Shared by all instances and returned by queryDirectionRouteInfo; it stays null until
	 * assigned, so rendering before any query throws NullPointerException.
	 */
	public static ArrayList directionRouteInfoList;
	/**
	 * Flat pairs: each even index holds a Chinese label and the next odd index its English form.
	 * The renderers pick labels by even index, e.g. 12 and 14 give the "Method" and "Time" header
	 * words.
	 */
	public static String[] translationText = {
		"搭乘", "Take",
		"步行", "Walk",
		"從", "From",
		"到", "to", 
		"目的地", "Destination", 
		"出發地點", "Departure", 
		"方案", "Method", 
		"時間", "Time", 
		"開車", "Driving"
	};
	public static boolean apiEnableFlag = true;
	/**
	 * Filled once by the static initializer; keys are the Chinese labels and values their English
	 * words.
	 */
	public static HashMap translationTable = new HashMap();
	
	/**
	 * 目前支援的語系:
	 *  1. zh-TW => 預設, 這是google抓取下來的語言, 不需要翻譯
	 *  2. En
	 * @param language
	 */
	public QueryDirection(String language) {
		// The two accepted spellings become the codes sent as the language parameter, e.g. "En"
		// becomes "en"; any other value is used unchanged, and a null argument throws here.
		if(language.equals("En")) {
			 this.language = "en";
		}
		else if (language.equals("Zh_tw"))	this.language = "zh-TW";
		else this.language = language;
		
	}
	
	static {
		// Steps by two so each Chinese label maps to the word after it; the 18 entries give 9
		// pairs, and a repeated label would keep only its last pair.
		for(int i=0; i<translationText.length; i+=2) {
			translationTable.put(translationText[i], translationText[i+1]);
		}
	}

	public static int specificApiKeyIndex = -1; // 預設使用隨機呼叫（多個api輪流使用）的方法，如果要指定第幾個api，從0開始
	/**
	 * One entry is picked per request by buildDirectionsUrl and passed through NearbyAPI.dec
	 * before use; setAPI can replace the whole array.
	 */
	public static String apiKeyList[] = {
		"AzIxzqabSzycClIdYn6g9p4w0uudbi9pkpeg1nngqk2vetVz_pLyaqKzQgefCdpdubHlXhQyGptxAp",
		"AgInzzaaSeyfAzTwetSe2lym0qUxrkDjNuNtpr0bExuwieCtgexx7kjgQuljSbgyhnQqxj3x6uxlMh",
		"AzIbzvabSrygCjlw8qSoZgWmPz5jlwRookpefbkmlnhbrcBgxt0zDl9nBnjkby0nFoScAd2hKvmxgw",
		"AvIbzbasSiydCdcbrsdnGv9gSj0d8sUjEklkzhiephPhqyGwYsSjmmyuaj7y1a7oLu3aLtqhEwSaQw",
		"AwIeziamSxynDj4oiooxuuLgvuWb5pvywmFsSohp3j5b8cgg3lZmfjsqMqYe8dQt1uDc1vCaOunhQs",
		"AzIqzgapSkykAqEkRiitdv-fpcmyTcGeFfhoJohbWxspgy4lPdEfaxtgHtLervHu4tGq_r4kLbiuot",
		"AoIhzearShyaDlukQfbjLokkPaLxxuWbaaSwhhKjjmufDaKzUuYfAdigDs6hccbplz5o3zSg3qiyQz"
	};

	/**
	 * Returns the whole response body with line breaks dropped, since readLine strips them and the
	 * lines are appended back to back. Any exception while connecting or reading is caught, so the
	 * caller gets "" rather than a partial body.
	 */
	final String fetchContent(String urlString) throws IOException {

		String result = ""; //宣告空 String 用來存放傳回內容
		HttpURLConnection conn = null; //宣告 HttpUrlConnection 物件
		InputStream is=null; //宣告 InputStream 物件
	
		try {
          URL url = new URL(urlString); //設定 URL
		  conn = (HttpURLConnection) url.openConnection();//建立連接
		  conn.connect();
		  is = conn.getInputStream(); //取回資料 					  		  
		  BufferedReader reader = new BufferedReader(new InputStreamReader(is)); //轉成可讀取的資訊
		  StringBuffer buffer=new StringBuffer(); //字串暫存
		  String line; //每一行的字串
		  while((line = reader.readLine()) != null) 				
		      buffer.append(line); //資料放置 buffer 中
		  result = buffer.toString();
		  reader.close();
		} 
		catch (Exception ex){
		} 
		finally{
		  if (is != null) //依序關閉連結					 
		      is.close();					 
		  if (conn != null) 
			  conn.disconnect();
		}
		return result;        
    }  

	/**
	 * 建構出url
	 * @param lang			回傳結果的語系
	 * @param origin_lat	出發點 緯度
	 * @param origin_lng	出發點 經度
	 * @param dest_lat		目的地 緯度
	 * @param dest_lng		目的地 經度
	 * @param mode			交通方式
	 * @param alternatives	是否傳回多個方案
	 * @param transit_mode	大眾運輸的種類, 空字串表示不指定
	 * @return 完整的 url
	 */
	final String buildDirectionsUrl(String lang, double origin_lat, double origin_lng, double dest_lat, double dest_lng, 
			String mode, boolean alternatives, String transit_mode) {
		
		// Math.random is in [0,1), so the cast yields 0 to length-1; with 7 entries a draw of 0.93
		// gives 6.51 and index 6.
		int apiKeyIndex = (int)(apiKeyList.length*Math.random());	// 取得隨機數
		// A fixed index overrides the random pick and is not range-checked here; only setAPI
		// resets it when the list shrinks.
		if(specificApiKeyIndex != -1) apiKeyIndex = specificApiKeyIndex;
		String apiKey = NearbyAPI.dec(apiKeyList[apiKeyIndex]);
		
		// Coordinates are appended in Double's default text form, e.g. 25.1317736 stays as
		// written.
		String str_origin = "origin=" + origin_lat + "," +origin_lng;
		String str_dest = "destination=" + dest_lat + "," +dest_lng;
		String str_sensor = "sensor=false";
		String parameters = str_origin + "&" + str_dest + "&" + str_sensor + "&key=" + apiKey;
		parameters = parameters + "&mode=" + mode;
		parameters = parameters + "&alternatives=" + alternatives;
		parameters = parameters + "&language=" + lang;
		// An empty transit_mode leaves the parameter out entirely, as main does for bicycling; a
		// null value would throw.
		if(!transit_mode.isEmpty())
			parameters = parameters + "&transit_mode=" + transit_mode;
		String output = "json";
		return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
	}
	
	/**
	 * 處理由google api回傳的encoded的路徑點, 利用polyline decode algorithm來解碼
	 * 傳回值是一個陣列, 此陣列是由點的座標資料所組成
	 * @param encodedPath
	 * @return
	 */
	private ArrayList decodePolyline(String encodedPath) {
		// Each point is a pair of variable-length signed deltas, and the running sums in units of
		// 1e-5 degrees give the absolute coordinates.
		ArrayList pointList = new ArrayList();
		int len = encodedPath.length();
		int index = 0;
		int latToSum = 0;
		int lngToSum = 0;
		
		while ( index < len ) {
			int result = 0;
			int shift = 0;
			int b;
			// Each character minus 63 carries 5 data bits plus a continuation bit 0x20, and chunks
			// are joined lowest bits first. For "B" (66) b is 3, the loop stops at once and result
			// is 3.
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while ( b >= 0x20 );
			
			// Low bit 1 marks a negative value: result 3 gives ~(3>>1) = -2, i.e. -0.00002
			// degrees, while result 4 gives +2.
			int deltaLat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			latToSum += deltaLat;
			
			result = 0;
			shift = 0;
			// Same decoding for longitude; a string that ends in the middle of a pair throws
			// StringIndexOutOfBoundsException.
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while ( b >= 0x20 );
			
			int deltaLng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			lngToSum += deltaLng;
			// The integer sums are divided by 1E5 only here, so rounding never accumulates across
			// points.
			LatLngPoint latlngPoint = new LatLngPoint(this, latToSum/1E5, lngToSum/1E5);
			pointList.add(latlngPoint);
		}
		return pointList;
	}
	
	/**
	 * Changes the flag for every instance at once, since the field is static.
	 */
	public static void enableAPI(boolean status) {
		apiEnableFlag = status;
	}

	public static void main(String[] args) {
	
		// Demo run: index 6 is the last of the seven built-in entries. It makes a bus transit
		// query without alternatives and prints both formats, then makes a bicycling query with no
		// transit mode.
		QueryDirection.enableAPI(true);
		QueryDirection p = new QueryDirection("Zh_tw");
		p.DEBUG = true;
		p.specificApiKeyIndex = 6;
		
		p.queryDirectionRouteInfo(25.1317736,121.4736471, 24.1427702,120.6944233, "transit", false, "bus");
		System.out.println(p.toString());
		System.out.println(p.toSimpleString());
		p.queryDirectionRouteInfo(25.1317736,121.4736471, 24.1427702,120.6944233, "bicycling", false, "");
		System.out.println(p.toSimpleString());
	}
	
	/**
	 * 設定api key，如果設定失敗，則使用程式內建的api key list
	 * @param keys
	 * @param encoded
	 */
	public static void setAPI(String keys, boolean encoded) {
		// A null keys string throws at split and is caught, leaving the old list in place.
		try {
			// String.split drops trailing empty strings, so "a,b," yields two entries and ","
			// yields none, in which case the existing list is kept.
			String stringApiKeyList[] = keys.split(",");
			if(stringApiKeyList.length > 0) {
			  apiKeyList = new String[stringApiKeyList.length];
			  for(int i=0; i<stringApiKeyList.length; i++) {
				  // Plain keys are stored as given; encoded ones go through ApiKeyDecoder.decode
				  // first.
				  if(encoded == false)
					  apiKeyList[i] = stringApiKeyList[i];
				  else
					  apiKeyList[i] = ApiKeyDecoder.decode(stringApiKeyList[i]);
			  }
			  // A fixed index beyond the new list falls back to random selection, e.g. index 6
			  // with a 3-key list becomes -1.
			  if(specificApiKeyIndex >= stringApiKeyList.length) {
				  specificApiKeyIndex = -1;
			  }
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Only a whole label that exactly matches a table key is replaced; for zh-TW, or for text not
	 * in the table, the input comes back unchanged.
	 */
	public static String translation(String text, String toLanguage) {
		if(!toLanguage.equals("zh-TW")) {
			String translation = (String)translationTable.get(text);
			if(translation != null) 
				text = translation;
		}
		return text;
	}
	
	/**
	 * Produces lat,lng pairs in one flat comma-separated sequence, e.g. two points give
	 * "25.1,121.4,25.2,121.5"; an empty list gives "".
	 */
	public String decodePolyLineToString(ArrayList pointList) {
		StringBuilder str = new StringBuilder();
		for(int i=0; i<pointList.size(); i++) {
			LatLngPoint lngLatPoint = (LatLngPoint)pointList.get(i);
			// A comma goes before every point except the first, since only then is the builder
			// still empty.
			if(!str.toString().isEmpty()) {
				str.append(",");
			}
			str.append(lngLatPoint.lat + "," + lngLatPoint.lng);
		}
		return str.toString();
	}

	/**
	 * Flattens every leg of every route into one list, so two routes of one leg each give two
	 * entries. A status other than "OK" gives an empty list. A missing required field throws
	 * JSONException, which is printed, and the entries built so far are returned.
	 */
	public ArrayList parseJson(String jsonContent)  {
		ArrayList retv = new ArrayList();
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			String status = jsonObject.getString("status");
			if(status.equals("OK")) {
				
				JSONArray routesJSONArray = jsonObject.getJSONArray("routes");
				for(int k=0; k<routesJSONArray.length(); k++) {
					JSONObject routeJSONObject = routesJSONArray.getJSONObject(k);
					JSONArray legsJSONArray = routeJSONObject.getJSONArray("legs");
					for(int i=0; i<legsJSONArray.length(); i++) {
						JSONObject leg = legsJSONArray.getJSONObject(i);

						// 尋找出 arrival_time (not always)
						String arrivalTime = "";
						try {
							arrivalTime = leg.getJSONObject("arrival_time").getString("text"); //: "下午12:47",
						} catch (Exception ex) {}
						
						// 尋找出 departure_time (not always)
						String departureTime = "";
						try {
							departureTime = leg.getJSONObject("departure_time").getString("text"); //: "下午12:47",
						} catch (Exception ex) {}

						// leg是路段的意思, 使用者會告訴你, 途中某個轉角改要如何走
						JSONObject distance = leg.getJSONObject("distance");
						JSONObject duration = leg.getJSONObject("duration");
						String startAddress = leg.getString("start_address");
						String endAddress = leg.getString("end_address");
						String distanceStr = distance.getString("text");
						String durationStr = duration.getString("text");
						
						// Points from all steps are collected in order, so the leg's polyline runs
						// from start to end.
						ArrayList accumulatedPoints = new ArrayList();
						JSONArray jsonArrayStep = leg.getJSONArray("steps");
						
						ArrayList directionPathInfoArrayList = new ArrayList();
						for(int m=0; m<jsonArrayStep.length(); m++) {
							JSONObject stepInfo = jsonArrayStep.getJSONObject(m);
							String polyline = stepInfo.getJSONObject("polyline").getString("points");
							ArrayList pointList = decodePolyline(polyline);  // 給予一個使用polyline space algorithme編碼後的字串, 此函式會經過decode後, 傳回一個座標陣列
							accumulatedPoints.addAll(pointList);
							String distanceText = stepInfo.getJSONObject("distance").getString("text");
							String durationText = stepInfo.getJSONObject("duration").getString("text");
							JSONObject beginLocationObject = stepInfo.getJSONObject("start_location");
							double beginLat = beginLocationObject.getDouble("lat");
							double beginLng = beginLocationObject.getDouble("lng");
							JSONObject endLocationObject = stepInfo.getJSONObject("end_location");
							double endLat = endLocationObject.getDouble("lat");
							double endLng = endLocationObject.getDouble("lng");
							
							String htmlInstructions = stepInfo.getString("html_instructions");
							String travelMode = stepInfo.getString("travel_mode");
							String vehicleType = "";
							String vehicleName = "";
							String lineName = "";
							String departureStopName = "";
							String arrivalStopName = "";
							// Only transit steps carry stop, line and vehicle data; walking and
							// driving steps keep these fields as "".
							if(travelMode.equals("TRANSIT")) {
								JSONObject transitDetails = stepInfo.getJSONObject("transit_details");
								JSONObject arrivalStop = transitDetails.getJSONObject("arrival_stop");
								JSONObject departureStop = transitDetails.getJSONObject("departure_stop");
								JSONObject line = transitDetails.getJSONObject("line");
								departureStopName = departureStop.getString("name");
								arrivalStopName = arrivalStop.getString("name");
							
								// 根據傳回資料格式, 似乎沒有全部的路寫都有line的兩種name(name & short_name)
								try {
									lineName = line.getString("name");
								}
								catch (Exception ex) {
								}
							
								// 有些時候route裡面不一定有short_name, 這時就試著取得name
								String shortName = "";
								try {
									shortName = line.getString("short_name");
								}
								catch (Exception ex) {
								
								}
								JSONObject vehicle = line.getJSONObject("vehicle");
								vehicleType = vehicle.getString("type");
								try {
									vehicleName = vehicle.getString("name");
								}	
								catch (Exception ex) {	}
							
								// A non-empty short_name takes precedence, so vehicleName ends up
								// as the short name, else the vehicle's name, else "".
								if(!shortName.isEmpty()) {
									vehicleName = shortName;
								}
							}	
							
							DirectionPathInfo directionPathInfo = 
								new DirectionPathInfo(distanceText, durationText, htmlInstructions, travelMode, arrivalStopName, departureStopName
									, vehicleType, lineName, vehicleName, beginLat, beginLng, endLat, endLng);
							directionPathInfoArrayList.add(directionPathInfo);
						}
						String ployline = decodePolyLineToString(accumulatedPoints);
						DirectionRouteInfo directionRouteInfo = new DirectionRouteInfo(startAddress, endAddress, arrivalTime, departureTime, distanceStr, durationStr, directionPathInfoArrayList, ployline);
						retv.add(directionRouteInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retv;
	}
	/**
	 * Defaults to alternatives true and no transit vehicle filter.
	 */
	public ArrayList queryDirectionRouteInfo(double originLat, double originLng, 
			double destLat, double destLng, String transitMode) {
		return queryDirectionRouteInfo(originLat, originLng, destLat, destLng, transitMode, true);
	}
	
	public ArrayList queryDirectionRouteInfo(double originLat, double originLng, 
			double destLat, double destLng, String transitMode, boolean alternatives) {
		return queryDirectionRouteInfo(originLat, originLng, destLat, destLng, transitMode, alternatives, "");
	}
	
	/**
	 * join blocks the caller until the thread ends, and the result is whatever
	 * directionRouteInfoList holds then, so every query shares one slot. If the wait is
	 * interrupted, the trace is printed and the list is returned at once.
	 */
	public ArrayList queryDirectionRouteInfo(double originLat, double originLng, 
			double destLat, double destLng, String transitMode, boolean alternatives, String vehicle) {
		QueryThread queryThread = new QueryThread(this, this.language, originLat, originLng, destLat, destLng, transitMode, alternatives, vehicle);
		queryThread.start();
		try {
			queryThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return directionRouteInfoList;
	}
	
	/**
	 * Turns 12-hour times with morning or afternoon prefixes into 24-hour form: "上午12:05" becomes
	 * "0:05", "上午9:10" becomes "9:10", "下午3:47" becomes "15:47" and "下午12:47" stays "12:47". Text
	 * with neither prefix, including "", is returned as is.
	 */
	public String replaceTime(String timeStr) {
		if(timeStr.startsWith("上午")) {
			timeStr = timeStr.replace("上午", "");
			if(timeStr.startsWith("12:"))
				timeStr = "0" + timeStr.substring(2);
		}
		else if(timeStr.startsWith("下午")) {
			// An afternoon value without a colon, or with a non-numeric hour, throws here.
			String elements[] = timeStr.replace("下午","").split(":");
			int numHour = Integer.parseInt(elements[0]);
			if(numHour < 12)
				numHour = numHour+12;
			timeStr = numHour + ":" + elements[1];
		}
		return timeStr;
	}
	
	/**
	 * Human-readable layout: a header per route with times, distance and duration, then the start
	 * address, numbered steps and the destination address, with routes separated by a blank line.
	 */
	public String toSimpleString() {		
		StringBuilder str = new StringBuilder();
		for(int i=0; i<directionRouteInfoList.size(); i++) {
			if(i >0) str.append("\n");
			DirectionRouteInfo directionRouteInfo = (DirectionRouteInfo)directionRouteInfoList.get(i);
			str.append(translation(translationText[12], language) + (i+1) + ". " + translation(translationText[14], language) + " "
				+ replaceTime(directionRouteInfo.departureTime) + "-" 
				+ replaceTime(directionRouteInfo.arrivalTime) 
				+ "(" + directionRouteInfo.distance + "," + directionRouteInfo.duration + ")" + "\n");
			str.append(translation(translationText[10], language) + ":" + directionRouteInfo.startAddress + "\n");
			for(int j=0; j<directionRouteInfo.pathInfoList.size(); j++) {
				DirectionPathInfo directionPathInfo = (DirectionPathInfo)directionRouteInfo.pathInfoList.get(j);
				// Walking instructions keep their HTML, driving ones have every tag removed, and
				// any other travel mode is rendered as a transit ride.
				if(directionPathInfo.travelMode.equals("WALKING")) {
					str.append((j+1) + ". "+ translation(translationText[2], language) + " (" +directionPathInfo.distance + "," + directionPathInfo.duration + ")" + "\n");
					str.append("   " + directionPathInfo.htmlInstructions + "\n");
				}
				else if(directionPathInfo.travelMode.equals("DRIVING")) {
					str.append((j+1) + ". "+ translation(translationText[16], language) + " " + "(" + directionPathInfo.distance + "," + directionPathInfo.duration + ")" + "\n");
					str.append("   " + directionPathInfo.htmlInstructions.replaceAll("<.*?>", "") + "\n");
				}
				else {
					str.append((j+1) + ". "+ translation(translationText[0], language) + " " + directionPathInfo.vehicleName + " (" +directionPathInfo.distance + "," + directionPathInfo.duration + ")" + "\n");
					str.append("   " + translation(translationText[4], language) + " " + directionPathInfo.departureStopName + " " + translation(translationText[6], language) + " " +directionPathInfo.arrivalStopName);
					String lineName = directionPathInfo.htmlInstructions;
					// The line label is the second space-separated word of the instruction, or the
					// whole instruction when it has no space.
					String fields[] = directionPathInfo.htmlInstructions.split(" ");
					if(fields.length > 1) lineName = fields[1];
					str.append(" ("+lineName+")\n");
				}
				double endLat = directionPathInfo.endLat;
				double endLng = directionPathInfo.endLng;
			}
			str.append(translation(translationText[8], language) + ":" + directionRouteInfo.endAddress + "\n");
		}

		return str.toString();
	}
	
	/**
	 * Tagged layout: each line starts with a bracket tag ([M] route header, [S] start or end,
	 * [WALK], [DRIVING] or the vehicle type). "@@@" separates the title from the body, and "##"
	 * introduces coordinates; the [M] line carries the leg's flattened polyline.
	 */
	@Override
	public String toString() {		
		StringBuilder str = new StringBuilder();
		for(int i=0; i<directionRouteInfoList.size(); i++) {
			if(i >0) str.append("\n");
			DirectionRouteInfo directionRouteInfo = (DirectionRouteInfo)directionRouteInfoList.get(i);
			str.append("[M]@@@" + replaceTime(directionRouteInfo.departureTime) + "-" 
				+ replaceTime(directionRouteInfo.arrivalTime) 
				+ "(" + directionRouteInfo.distance + "," + directionRouteInfo.duration + ")" + "##" + directionRouteInfo.polyline + "\n");
			// The start line always carries the placeholder coordinates 0,0.
			str.append("[S]" + translation(translationText[10], language) + "@@@" + directionRouteInfo.startAddress + "##0,0" + "\n");
			// Tracks the last step's end so the destination line gets real coordinates; a leg with
			// no steps leaves 0,0.
			double lastEndLng=0, lastEndLat=0;
			for(int j=0; j<directionRouteInfo.pathInfoList.size(); j++) {
				DirectionPathInfo directionPathInfo = (DirectionPathInfo)directionRouteInfo.pathInfoList.get(j);
				if(directionPathInfo.travelMode.equals("WALKING")) {
					str.append("[WALK]" + (j+1) + ". "+ translation(translationText[2], language) +" ("+directionPathInfo.distance + "," + directionPathInfo.duration + ")@@@");
					
					str.append(directionPathInfo.htmlInstructions);
					str.append("##" + directionPathInfo.beginLat + "," + directionPathInfo.beginLng + "," + directionPathInfo.endLat + "," + directionPathInfo.endLng + "\n");
				}
				else if(directionPathInfo.travelMode.equals("DRIVING")) {
					str.append("[DRIVING]" + (j+1) + ". "+ translation(translationText[16], language) +" ("+directionPathInfo.distance + "," + directionPathInfo.duration + ")@@@");
					// Each div element is replaced by a space plus its inner text, and the rest of
					// the HTML is kept.
					str.append(directionPathInfo.htmlInstructions.replaceAll("<div .*?>(.*?)<\\/div>", " $1"));
					str.append("##" + directionPathInfo.beginLat + "," + directionPathInfo.beginLng + "," + directionPathInfo.endLat + "," + directionPathInfo.endLng + "\n");
				}
				else {
					// The vehicle name is wrapped in [ROUTE] tags so it can be picked out, and
					// transit lines hold four "##"/"@@@"-separated parts: title, stops, line label
					// and coordinates.
					str.append("[" + directionPathInfo.vehicleType + "]" + (j+1) + ". "+ translation(translationText[0], language) + " [ROUTE]" + directionPathInfo.vehicleName + "[/ROUTE] (" +directionPathInfo.distance + "," + directionPathInfo.duration + ")@@@");
					str.append(translation(translationText[4], language) + " " + directionPathInfo.departureStopName + " " + translation(translationText[6], language) + " " +directionPathInfo.arrivalStopName + "##");
					String lineName = directionPathInfo.htmlInstructions;
					String fields[] = directionPathInfo.htmlInstructions.split(" ");
					if(fields.length > 1) lineName = fields[1];
					str.append(lineName);
					str.append("##" + directionPathInfo.beginLat + "," + directionPathInfo.beginLng + "," + directionPathInfo.endLat + "," + directionPathInfo.endLng + "\n");
				}
				lastEndLat = directionPathInfo.endLat;
				lastEndLng = directionPathInfo.endLng;
			}
			str.append("[S]" + translation(translationText[8], language) + "@@@" + directionRouteInfo.endAddress + "##" + lastEndLat + "," + lastEndLng + "\n");
		}
		return str.toString();
	}
}
