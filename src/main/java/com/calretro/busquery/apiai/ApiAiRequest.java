/*
 * Sends api.ai v1 requests that list intents and entities, upload entity entries and run text
 * queries, all through send. send redirects each request to the root URL given by the
 * busquery.apiai system property. The listing and upload helpers call send directly and return its
 * body, or "{}" when offline or failing. Text queries either go through httpPostInside directly or
 * through httpPost, which starts an HttpPostThread, waits for it and then returns the shared
 * static g_response.
 */
package com.calretro.busquery.apiai;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAiRequest{
	
	/**
	 * Added as the v query parameter on every URL built here.
	 */
	public static String ServerVersion="20150910";

    public static void main(String[] args){
    	String id=httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN","intents");
    	jsonArray(id);
        id=httpGetId("YOUR_DEVELOPER_ACCESS_TOKEN","entities");
        jsonArray(id);
    }

    /**
     * Prints "id name" for each element of a listing; a non-array input such as "{}" only prints
     * the exception.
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
     * Each map key becomes one entry {"value": key, "synonyms": [...]} in the posted array. A null
     * synonym list throws inside the loop, and the whole upload is skipped because the catch also
     * covers the post.
     */
    public static void addEntity(HashMap<String,ArrayList<String>> map, String entityName){
        JSONArray ja= new JSONArray();
        try {
	    	Iterator iter = map.keySet().iterator();
	        while (iter.hasNext()) {
	            String key = (String) iter.next();
	            ArrayList strArr = map.get(key);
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

        // Authenticates with the token held in ApiAiId rather than one passed in.
        return send("POST", url, ApiAiId.developerAccessToken, ja.toString());
    }

    public static String httpPost(String line, String developerAccessToken){
        ArrayList<String> sentences=new ArrayList();
        sentences.add(line);
        return httpPost(sentences,developerAccessToken);
    }

    /**
     * Shared by every caller of httpPost, so concurrent queries read the same field.
     */
    public static String g_response="";
    public static String httpPost(ArrayList<String> sentences, String developerAccessToken){
    	HttpPostThread query=new HttpPostThread(sentences,developerAccessToken);
        query.start(); 
        try {
            // If the wait is interrupted, the method still returns g_response, which may not yet
            // reflect this query.
            query.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }       
        return g_response;
    }
    
    public static String httpGetId(String developerAccessToken, String type){
        String url = "https://api.api.ai/v1/"+type+"?v="+ServerVersion;
        return send("GET", url, developerAccessToken, null);
    }
    
    public static String httpPostInside(ArrayList<String> sentences, String developerAccessToken){
    	String url="https://api.api.ai/v1/query?v="+ServerVersion;
    	try {
    		JSONObject jo = new JSONObject();
    		// The sentence list becomes the "query" array, and the token doubles as the sessionId.
    		jo.put("query", new JSONArray(sentences));
    		jo.put("lang", "zh-TW");
    		jo.put("sessionId", developerAccessToken);
    		return send("POST", url, developerAccessToken, jo.toString());
    	} catch (JSONException e) {
    		e.printStackTrace();
    		return "{}";
    	}
    }

    /**
     * Sends one request to the url's path under the api.ai root named by the system property
     * busquery.apiai (e.g. "http://127.0.0.1:8080"), with the token as a Bearer header when given.
     * With the property unset, or on any failure, the answer is "{}" as if offline.
     */
    static String send(String method, String url, String developerAccessToken, String body){
    	String root = System.getProperty("busquery.apiai");
    	if(root == null || root.isEmpty()) return "{}";
    	HttpURLConnection conn = null;
    	try {
    		conn = (HttpURLConnection) new URL(root + new URL(url).getFile()).openConnection();
    		conn.setRequestMethod(method);
    		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    		if(developerAccessToken != null) conn.setRequestProperty("Authorization", "Bearer "+developerAccessToken);
    		if(body != null){
    			conn.setDoOutput(true);
    			OutputStream os = conn.getOutputStream();
    			os.write(body.getBytes("UTF-8"));
    			os.close();
    		}
    		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while((line = br.readLine()) != null) sb.append(line);
    		br.close();
    		return sb.toString();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return "{}";
    	} finally {
    		// Runs on success and on failure alike, after the return value has been computed.
    		if(conn != null) conn.disconnect();
    	}
    }
}
