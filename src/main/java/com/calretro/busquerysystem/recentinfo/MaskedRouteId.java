/*
 * Holds a list of masked route ids in a text file, newest first; add moves a repeated id to the
 * front. For cities whose id contains "ire", readFile returns one fixed id without reading the
 * file, so add and remove then rewrite the file from that one-entry list.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.ArrayList;

public class MaskedRouteId
{
	public static String favoriteTrainFile = Config.rootPath + "/maskedRouteId.txt";
	
	public static ArrayList<String> readFile()
	{
		ArrayList<String> favoriteStop = new ArrayList<String>();
		
		try{
    		// Any exception in the city check, such as one from a null city id, falls through to
    		// reading the file.
    		if(Config.cityId.contains("ire")) {
    			favoriteStop.add("ireIREL");
    			return favoriteStop;
    		}
		} catch (Exception e){}
		
		// Unlike the train list, no cap is applied, so the file keeps every id that was added and
		// not removed.
		String lines[] = FileUtil.readLine(favoriteTrainFile);
		if(lines != null)
			for (int i = 0; i < lines.length; ++i ) {
				favoriteStop.add(lines[i]);
			}
		
		return favoriteStop;
	}
	
	public static void writeFile(ArrayList<String> favoriteStop)
	{
		String lines[] = new String[favoriteStop.size()];
		
		int i=0;
		for(String stopId:favoriteStop){
			lines[i++] = stopId;
		}

		FileUtil.writeLine(favoriteTrainFile, lines);
	}

	public static void remove(String stopId)
	{
		ArrayList<String> favoriteStop = readFile();
		
		for(String id:favoriteStop)
		{
			if(stopId.equals(id))
			{
				favoriteStop.remove(id);
				break;
			}
		}
		
		writeFile(favoriteStop);
	}

	public static void add(String stopId)
	{
		ArrayList<String> favoriteStop = readFile();
		
		for(String id:favoriteStop)
		{
			if(id.equals(stopId)){
				favoriteStop.remove(id);
				break;
			}
		}
		
		favoriteStop.add(0, stopId);
		writeFile(favoriteStop);
	}
	
    public static void deleteSettingFile()
    {
    	try {
	    	File f = new File(favoriteTrainFile);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){
    	}
    }
}
