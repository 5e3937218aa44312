/*
 * Keeps a map from stop id to a "location:notifyId" value in a comma-separated text file, one
 * "key,value" line per entry. Each change reads the whole file into a map, edits it and rewrites
 * every line, so callers share state only through the file at busArrivalStopFile.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.HashMap;

public class BusArrivalTimeStop
{
	public static String busArrivalStopFile = Config.rootPath + "/busArrivalStop.txt";
	
	public static void setfile(String file){
		busArrivalStopFile = file;
	}
	
	public static HashMap<String, String> readBusArrivalStop()
	{
		HashMap<String, String> favoriteStop = new HashMap<String, String>();
		
		String lines[] = FileUtil.readLine(busArrivalStopFile);
		if(lines != null)
			for (int i = 0; i < lines.length; ++i )
			{
				String temp[] = lines[i].split(",");
				// A line is dropped if it has no second field or its value has no ":", so every
				// value read back has a notify id part.
				if(temp.length > 1 && temp[1].contains(":"))
					favoriteStop.put(temp[0], temp[1]);
			}
		
		return favoriteStop;
	}
	
	public static void writeBusArrivalStop(HashMap<String, String> favoriteStop)
	{
		String lines[] = new String[favoriteStop.size()];
		
		int i=0;
		for(String stopId:favoriteStop.keySet()){
			String stopLocationId = favoriteStop.get(stopId);			
			lines[i++] = stopId + "," + stopLocationId;
		}

		FileUtil.writeLine(busArrivalStopFile, lines);
	}

	public static void remove(String stopId)
	{
		HashMap<String, String> favoriteStop = readBusArrivalStop();
		favoriteStop.remove(stopId);
		
		writeBusArrivalStop(favoriteStop);
	}
	
	/**
	 * Example: values "100:3" and "200:7" give a max of 7 and a result of 8, and an empty map
	 * gives 1. A non-numeric id part throws, which ends the scan and keeps the max found so far.
	 */
	public static int getNotifyId(HashMap<String, String> stopMap)
	{
		int maxNotifyId = 0;
		try {
			for(String key:stopMap.keySet())
			{
				String value = stopMap.get(key);
				String temp[] = value.split(":");
				if(temp.length >= 2)
				{
					int oldNotifyId = Integer.parseInt(temp[1]);
					if(oldNotifyId > maxNotifyId)
						maxNotifyId = oldNotifyId;
				}
			}
		} catch (Exception e){
			
		}
		
		return maxNotifyId + 1;
	}

	public static void add(String stopId, String stopLocationId)
	{
		HashMap<String, String> favoriteStop = readBusArrivalStop();
		// A stop already present keeps its old value and notify id, and nothing is written.
		if(!favoriteStop.containsKey(stopId))
		{
	    	int notifyId = getNotifyId(favoriteStop);
			favoriteStop.put(stopId, stopLocationId + ":" + notifyId);
			writeBusArrivalStop(favoriteStop);
		}
	}
	
    public static void deleteSettingFile()
    {
    	try{
	    	File f = new File(busArrivalStopFile);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){ }
    }
}
