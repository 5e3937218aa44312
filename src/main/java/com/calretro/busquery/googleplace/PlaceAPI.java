/*
 * Queries the Places autocomplete and details web services and turns their JSON into lists of
 * PlaceInfo and single PlaceLocation objects. Each request URL carries a randomly chosen key
 * passed through NearbyAPI.dec. A query starts a fetcher thread that receives this object, joins
 * it, and then returns the placeInfoList or placeLocation field, so results pass through shared
 * instance state rather than a return value. readUrl downloads a response body, and parseJson and
 * parsePlaceLocationJson decode the two response shapes.
 */
package com.calretro.busquery.googleplace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAPI
{
	public String mLanguage;
	public ArrayList placeInfoList;
	public PlaceLocation placeLocation;
	public PlaceAPI(String language)
	{
		// Maps the two app codes to service codes, e.g. "Zh_tw" becomes "zh-TW"; any other value
		// is passed on unchanged, and a null language throws NullPointerException.
		if(language.equals("En"))
		{
			language ="en";
		}
		if(language.equals("Zh_tw"))
		{
			language = "zh-TW";
		}
		this.mLanguage = language;
		
	}
	/**
	 * Demo: autocompletes a query limited to HK, looks up the coordinates of each result, and
	 * prints the list.
	 */
	public static void main(String args[])
	{
		PlaceAPI pa = new PlaceAPI("Zh_tw");
		ArrayList pil = pa.queryPlaceInfo("銅","HK");
		Iterator it = pil.iterator();
		while(it.hasNext())
		{
			PlaceInfo pi = (PlaceInfo)it.next();
			PlaceLocation pl = pa.queryPlaceLocation(pi.placeId);
			if(pl!=null)
			{
				pi.setPlaceLocation(pl.name, pl.lat, pl.log);				
			}
		}
		pa.printPlaceInfo(pil);
		
		
	}
	
	

	/**
	 * Reads the whole body into one string, joining lines with no separator and decoding with the
	 * platform default charset; an exception while connecting or reading is swallowed, so the
	 * caller gets an empty string instead. A failure while closing still propagates as
	 * IOException.
	 */
	final String readUrl(String urlString) throws IOException
	{
		String data = "";
	    InputStream iStream = null;
	    HttpURLConnection urlConnection = null;
	    try
	    {
	        URL url = new URL(urlString);        
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.connect();
	        iStream = urlConnection.getInputStream();
	 
	        if(iStream!=null){
	            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
	        
	        	StringBuffer sb = new StringBuffer();
	         
	        	String line = "";
	        	while( ( line = br.readLine()) != null)
	        	{	                	
	                	sb.append(line);            	
	        	}
	         
	        	data = sb.toString();
	         
	        	br.close();	        
	        }
	    	else{
	        	data="";
	    	}
		}catch(Exception e)
		{
			// connection errors yield the data read so far (empty string)
		}finally
		{
			// Closing here covers the path where reading failed before br.close ran.
			if(iStream!=null)
			{
				iStream.close();
			}
			if(urlConnection!=null)
			{
				urlConnection.disconnect();
			}
		}
		return data;
	}
	
	final String buildDetailsUrl(String language, String placeId)
	{
		int index = (int)(Math.random()*NearbyAPI.getKeyList().length);
		String key = NearbyAPI.dec(NearbyAPI.getKeyList()[index]);
		String request_url;
		request_url = "placeid="+placeId+
				"&language="+language+
				"&key="+key;
		String url = "https://maps.googleapis.com/maps/api/place/details/json?"+request_url;
		
		return url;
	}
	
	final String buildAutocompleteUrl(String language, String input, String country)
	{
		int index = (int)(Math.random()*NearbyAPI.getKeyList().length);
		String key = NearbyAPI.dec(NearbyAPI.getKeyList()[index]);
		String request_url;
		// A null country limits results to country tw, "any" in any case drops the components
		// filter, and any other value is used as the country code; the input is URL-encoded with
		// the platform default encoding.
		if(country == null)
		{
			request_url = "input="+URLEncoder.encode(input)+
			"&language="+language+
			"&components=country:tw"+
			"&key="+key;
		}else if (country.equalsIgnoreCase("any"))
		{
			request_url = "input="+URLEncoder.encode(input)+
			"&language="+language+
			"&key="+key;
		}
		else
		{
			request_url = "input="+URLEncoder.encode(input)+
			"&language="+language+
			"&components=country:"+country+
			"&key="+key;
		}
		return "https://maps.googleapis.com/maps/api/place/autocomplete/json?"+request_url;
	}
	
	public ArrayList parseJson(String placeQueryJson)
	{
		
		ArrayList arrlist = new ArrayList();
		try {
			// An empty body, as readUrl returns on failure, gives an empty list without parsing.
			if(!placeQueryJson.isEmpty())
			{
				JSONObject jobj = new JSONObject(placeQueryJson);
				String status = jobj.getString("status");
				// Any status other than OK also gives an empty list.
				if(status.equals("OK"))
				{
					JSONArray jarr = jobj.getJSONArray("predictions");
					for(int i=0;i<jarr.length();i++)
					{
						JSONObject obj = jarr.getJSONObject(i);
						String shortname = obj.getString("description");
						JSONArray termArr = obj.getJSONArray("terms");
						
						// join all terms except the last one, in reverse order
						String placeName = "";
						// Starts at the second-to-last term, so the last term is dropped and the
						// rest are concatenated in reverse with no separator: terms [A, B, C] give
						// "BA". With one term the loop does not run and the description is used.
						for(int j=termArr.length()-2;j>=0;j--)
						{
							JSONObject termObj = termArr.getJSONObject(j);
							String value = termObj.getString("value");
							placeName+=(value);
						}
						if(placeName.isEmpty())
						{
							placeName = shortname;
						}
						String placeId = obj.getString("place_id");
						PlaceInfo pi = new PlaceInfo(placeName, placeId);
						arrlist.add(pi);
					}
					
				}
			}
					
		} catch (JSONException e) {
			// A malformed prediction stops the loop, but places already added are still returned.
			e.printStackTrace();
		}
		
		return arrlist;
	}
	
	/**
	 * Returns null when the status is not OK or the JSON cannot be parsed; otherwise reads name
	 * and place_id from result and lat/lng from result.geometry.location.
	 */
	public PlaceLocation parsePlaceLocationJson(String json)
	{
		PlaceLocation pl;
		try {
			JSONObject jobj = new JSONObject(json);
			String status = jobj.getString("status");
			if(status.equals("OK"))
			{
				JSONObject res = jobj.getJSONObject("result");
				JSONObject geo = res.getJSONObject("geometry");
				JSONObject loc = geo.getJSONObject("location");
				String name = jobj.getJSONObject("result").getString("name");
				String placeId = jobj.getJSONObject("result").getString("place_id");
				double lat = loc.getDouble("lat");
				double lng = loc.getDouble("lng");
				pl = new PlaceLocation(placeId, name, lat, lng);
				return pl;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void printPlaceInfo(ArrayList pilist)
	{
		Iterator it = pilist.iterator();
		while(it.hasNext())
		{
			PlaceInfo pi = (PlaceInfo)it.next();
			String all = pi.placeName+" "+pi.shortName+" "+pi.placeId+" "+pi.lat+" "+pi.log;
			System.out.println(all);
		}
	}
	
	public ArrayList queryPlaceInfo(String placeName)
	{
		return queryPlaceInfo(placeName,null);
	}
	
	/**
	 * Blocks the caller until the fetcher thread ends; if interrupted, it returns whatever
	 * placeInfoList holds at that moment, which may be an earlier query's list or null.
	 */
	public ArrayList queryPlaceInfo(String placeName,String country)
	{
		PlaceInfoFetcher pif = new PlaceInfoFetcher(this, mLanguage , placeName, country);
		pif.start();
		try {
			pif.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return placeInfoList;
	}
	
	/**
	 * Same blocking pattern as queryPlaceInfo, returning the placeLocation field after the join.
	 */
	public PlaceLocation queryPlaceLocation(String placeId)
	{
		PlaceLocationFetcher plf = new PlaceLocationFetcher(this , mLanguage , placeId);
		plf.start();
		try {
			plf.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return placeLocation;
	}
	
	
	public boolean DEBUG = false;
}
