/*
 * Reads route and stop files from a data directory and uploads their names as entries of two
 * api.ai entities. For each file, every name is first collected, and its form stripped of
 * brackets, colons and spaces goes into the entityRef set. Only then are synonym lists built for
 * each name, keyed by the stripped name. Stop names may also gain scene aliases from SceneProcess
 * before the map is posted through ApiAiRequest.addEntity. DEBUG skips the posts but still prints
 * the counts.
 */
package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DBBusInfoToApiAi {
	public static boolean DEBUG=false;
	public static void main(String args[]){
		uploadRouteAndEntityToApiAi("buskscity.db", "sceneKS.txt");
	}
	
	public static String removeSpecialChar(String s){
        // Example: "A (B): C" becomes "ABC". Names that differ only in these characters collapse
        // to one key, and the later one in set order replaces the earlier list.
        return s.replace("(","").replace(")","").replace(":","").replace(" ","");
	}
	
	public static void uploadEntityTest (String entityName){
    	HashMap<String,ArrayList<String>> map=new HashMap<String,ArrayList<String>>();
    	map.put("\u6e2c\u8a66\u4e8c", SynonymProcessing.processSynonym(new HashSet<String>(),"\u6e2c\u8a66\u4e8c",0));
    	ApiAiRequest.addEntity(map,ApiAiId.stationEntityId);
	}
	public static void uploadRouteAndEntityToApiAi(String dbDir,String scenefile){
        try {
			// Runs first because both uploads read entity ids from ApiAiId; any exception stops
			// the remaining steps.
			ApiAiId.prepareApiAiId(dbDir);
	      	uploadRouteInfo(dbDir);
	      	uploadStationInfo(dbDir, scenefile);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

  //upload route_info part
    static public void uploadRouteInfo(String dbDir){
    	System.out.println("Uploading routeinfo to api.ai");
        HashSet<String> entityRef=new HashSet<String>();
        
    	Set<String> routeSet= new HashSet<String>();
        String routeFile = dbDir+"/route";
        
		//for local file
		String[] lineArray;
		try {
			lineArray = FileUtil.readLine(routeFile);

			for (String inputLine:lineArray) {
	            // Takes the eighth comma field and the part before "@@". A line with fewer than
	            // eight fields throws, and the catch abandons the whole route upload.
	            String str=inputLine.split(",")[7];
	            String route_name=str.split("@@")[0];
	            routeSet.add(route_name);
	            // The set is filled completely before any synonym list is built, so each
	            // processSynonym call gets every route name.
	            entityRef.add(removeSpecialChar(route_name));
	        }
        if(!routeSet.isEmpty()){
            HashMap<String,ArrayList<String>> route_id_map=new HashMap<String,ArrayList<String>>();
            Iterator iter =  routeSet.iterator();
            while( iter.hasNext()){
                String route=(String)iter.next();
                ArrayList<String> al=SynonymProcessing.processSynonym(entityRef,route,0);
                route_id_map.put(removeSpecialChar(route),al);
             }
            if(!DEBUG)ApiAiRequest.addEntity(route_id_map,ApiAiId.routeIdEntityId);
            System.out.println(route_id_map.size()+" Entities");
        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

  //upload location_info part
    static public void uploadStationInfo(String dbDir, String sceneFile){
    	System.out.println("Uploading stationinfo to api.ai");
    	
        HashSet<String> entityRef=new HashSet<String>();
        Set<String> stationSet = new HashSet<String>();
        String stationFile = dbDir+"/stoplocation";

		String[] lineArray;
		try {
			lineArray = FileUtil.readLine(stationFile);
            for (String inputLine:lineArray) {
                String[] strArray=inputLine.split(",");
                // Lines without exactly six fields are only printed. One with fewer than six then
                // throws on index 5 and ends the station upload.
                if(strArray.length!=6)System.out.println(inputLine);
                String name=strArray[5];
                stationSet.add(name);
                entityRef.add(removeSpecialChar(name));
            }	
            if(!stationSet.isEmpty()){
                Iterator iter =  stationSet.iterator();
                HashMap<String,ArrayList<String>> station_id_map=new HashMap<String,ArrayList<String>>();
                while( iter.hasNext()){
                    String station=(String)iter.next();
                    ArrayList<String> al=SynonymProcessing.processSynonym(entityRef,station,0);
                    station_id_map.put(removeSpecialChar(station), al);
                }
                // addScene adds aliases to both the lists and entityRef before the upload, so
                // scene entries are sent with the stations.
                if(sceneFile!=null)SceneProcess.addScene(station_id_map, entityRef, sceneFile);
                if(!DEBUG)ApiAiRequest.addEntity(station_id_map,ApiAiId.stationEntityId);
                System.out.println(station_id_map.size()+" Entities");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
