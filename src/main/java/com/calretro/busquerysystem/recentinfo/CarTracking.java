/*
 * Stores tracked vehicles as "routeId:plateNum,notifyId" lines in a text file. It uses the same
 * cycle as the stop arrival list: read the whole file, edit, then rewrite every line. add gives
 * each new vehicle a notify id one above the largest already stored.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.HashMap;

public class CarTracking
{
	public static String busArrivalStopFile = Config.rootPath + "/cartracking.txt";
	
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
				// Unlike the arrival-stop reader, any value is accepted here, because values are
				// bare notify ids.
				if(temp.length > 1)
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
	 * Every value must parse as an integer: "2" and "5" give 6, and an empty map gives 1. A
	 * non-numeric value stops the scan and keeps the max found so far.
	 */
	public static int getNotifyId(HashMap<String, String> stopMap)
	{
		int maxNotifyId = 0;
		try {
			for(String key:stopMap.keySet())
			{
				String value = stopMap.get(key);
				int oldNotifyId = Integer.parseInt(value);
				if(oldNotifyId > maxNotifyId)
					maxNotifyId = oldNotifyId;
			}
		} catch (Exception e){
			
		}
		
		return maxNotifyId + 1;
	}

	public static void add(final String routeId, final String plateNum)
	{
		HashMap<String, String> favoriteStop = readBusArrivalStop();
		// The key joins route and plate, so the same plate on another route is a separate entry.
		if(!favoriteStop.containsKey(routeId + ":" + plateNum))
		{
	    	int notifyId = getNotifyId(favoriteStop);
			favoriteStop.put(routeId + ":" + plateNum, "" + notifyId);
			writeBusArrivalStop(favoriteStop);
		}
	}
	
    public static void deleteSettingFile()
    {
    	try {
	    	File f = new File(busArrivalStopFile);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){
    	}
    }
}
