/*
 * Fetches api.ai's entity and intent lists and saves them as local comma-separated name/id files
 * under a given directory, each file named after a table, then saves the access tokens the same
 * way. Each list goes from ApiAiRequest.httpGetId through parseJArray into a name-to-id map.
 * writeApiAiIdMapToDB hands that map to FileUtil.writeFile as one "name,id" line per entry. A null
 * map skips the write, so no file is written for that table.
 */
package com.calretro.busquery.apiai;

import com.calretro.busquery.util.FileUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAiInfoToDB{
////Update intentId and entityId in database 
    public static void getApiAiIdToDB(String writeToDBDir,String tableName, String type ,String developerAccessToken){
    	String line=ApiAiRequest.httpGetId(developerAccessToken,type);
    	HashMap<String,String> route_id_map=parseJArray(line);
    	writeApiAiIdMapToDB(writeToDBDir,tableName,route_id_map);
    }
    public static void getApiAidAndWritToDB(String writeToDBDir, String developerAccessToken){
    	getApiAiIdToDB(writeToDBDir,"entityid","entities",developerAccessToken);
    	getApiAiIdToDB(writeToDBDir,"intentid","intents",developerAccessToken);
    }
    public static void main(String[] args){
    	try {
    		writeApiAiIdTables("dravinia","YOUR_DEVELOPER_ACCESS_TOKEN","YOUR_CLIENT_ACCESS_TOKEN");	
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

    /**
     * Expects a JSON array of objects that each have "name" and "id"; a duplicate name keeps the
     * last id. If the text is not an array, such as the "{}" that send returns offline, the result
     * is null. An error on a later element returns the entries read so far.
     */
    public static HashMap parseJArray(String line){
        JSONArray ja;
        HashMap<String,String> route_id_map=null;
        try {
            ja = new JSONArray(line);
            route_id_map=new HashMap<String, String>();
            for(int i=0; i<ja.length() ; i++){
                JSONObject jo=ja.getJSONObject(i);
                String name=jo.getString("name");
                String id=jo.getString("id");
                route_id_map.put(name,id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return route_id_map;
    }

    public static void writeAccessTokenToDB(String writeToDBDir,String developerAccessToken, String clientAccessToken){
        HashMap<String,String> access_token_map=new HashMap();
        access_token_map.put("developeraccesstoken",developerAccessToken);
        access_token_map.put("clientaccesstoken",clientAccessToken);
        // The three pairs go through the same writer, so the accesstoken file uses the same
        // name,id line layout.
        access_token_map.put("refreshtime","50");
        writeApiAiIdMapToDB(writeToDBDir,"accesstoken",access_token_map);
    }


    public static void writeApiAiIdMapToDB(String writeToDBDir, String tableName, HashMap<String,String> map){
        String sql="CREATE TABLE IF NOT EXISTS "+tableName+" ( name varchar(128), id varchar(128))";
        // Skipping on null keeps a failed or offline fetch from writing anything; an empty map
        // still reaches FileUtil.writeFile, with empty content.
        if(map==null){
            System.out.println("no entries read for "+tableName+", existing file kept");
            return;
        }
        try {
        	String filePath=writeToDBDir+"/"+tableName;
        	StringBuilder content= new StringBuilder();
            if(map!=null){
                // HashMap order is unspecified, so the line order in the file can differ between
                // runs.
                Iterator iter = map.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String val = map.get(key);
                    content.append(key+","+val+"\n");
                }
            }
			FileUtil.writeFile(filePath, content.toString());
            System.out.println("write to "+tableName+"  with "+map.size()+" entries");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entities, then intents, then tokens; each step runs even if an earlier fetch produced
     * nothing.
     */
    public static void writeApiAiIdTables(String writeToDBDir, String developerAccessToken, String clientAccessToken){
        getApiAidAndWritToDB(writeToDBDir,developerAccessToken);
        writeAccessTokenToDB(writeToDBDir,developerAccessToken,clientAccessToken);
    }

}
