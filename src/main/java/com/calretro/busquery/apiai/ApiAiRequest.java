package com.calretro.busquery.apiai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAiRequest{
	
	/**
	 * Sent as the "v" query parameter on every request URL built here.
	 */
	public static String ServerVersion="20150910";

    public static void main(String[] args){
    	String id=httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN","intents");
    	jsonArray(id);
        id=httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN","entities");
        jsonArray(id);
    }

    /**
     * Prints "id name" for each element. It stops at the first malformed element and keeps what
     * was already printed.
     */
    public static void jsonArray(String s){
        try {
            JSONArray ja = new JSONArray(s);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                String id = jo.getString("id");
                String name = jo.getString("name");
                System.out.println(id + " " + name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one {"value": key, "synonyms": [...]} object per map entry and posts them all
     * together. A null synonym list throws inside the try, so nothing is posted.
     */
    public static void addEntity(HashMap<String,ArrayList<String>> map, String entityName){
        JSONArray ja= new JSONArray();
        try {
	    	Iterator iter = map.keySet().iterator();
	        while (iter.hasNext()) {
	            String key = (String) iter.next();
	            ArrayList strArr = (ArrayList<String>)map.get(key);
	            JSONArray ja1= new JSONArray();
	            for ( String str:(ArrayList<String>)strArr){
	                ja1.put(str);
	            }
	            JSONObject jo= new JSONObject();
	            jo.put("synonyms",ja1);
	            jo.put("value",key);
	            ja.put(jo);
	        }
	        httpPostEntity(ja,entityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static String httpPostEntity(JSONArray ja, String entityName){
        String url = "https://api.api.ai/v1/entities/"+entityName+"/entries?v="+ServerVersion;

        return "{}";
    }

    /**
     * Single-sentence form of the list overload.
     */
    public static String httpPost(String line, String developerAccessToken){
        ArrayList<String> sentences=new ArrayList();
        sentences.add(line);
        return httpPost(sentences,developerAccessToken);
    }

    public static String g_response="";
    /**
     * The thread is joined at once, so the call blocks. The result is read from the shared static
     * g_response after the thread ends, or as it stands if the wait is interrupted.
     */
    public static String httpPost(ArrayList<String> sentences, String developerAccessToken){
    	HttpPostThread query=new HttpPostThread(sentences,developerAccessToken);
        query.start(); 
        try {
            query.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }       
        return g_response;
    }
    
    /**
     * type becomes the path segment, e.g. "intents" gives .../v1/intents?v=20150910.
     */
    public static String httpGetId(String developerAccessToken, String type){
        String url = "https://api.api.ai/v1/"+type+"?v="+ServerVersion;
        return "{}";
    }
    
    public static String httpPostInside(ArrayList<String> sentences, String developerAccessToken){
    	String url="https://api.api.ai/v1/query?v="+ServerVersion;
    	return "{}";
    }
}
