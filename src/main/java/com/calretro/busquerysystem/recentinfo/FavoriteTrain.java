/*
 * Keeps a list of saved train queries for each language, newest first, in a file named
 * favoriteTrainFile with the language appended. add moves a query to the front and caps the list
 * at MAXRECENTQUERY. getFavoriteStopList filters the stored lines by trail type and formats them
 * for display.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.ArrayList;

public class FavoriteTrain
{
	private static int MAXRECENTQUERY = 20;
	public static String favoriteTrainFile = Config.rootPath + "/favoriteTrain.txt";
	
	public static void setfile(String file){
		favoriteTrainFile = file;
	}
	
	public static ArrayList<String> readFavoriteTrain(String language)
	{
		ArrayList<String> favoriteStop = new ArrayList<String>();
		
		String lines[] = FileUtil.readLine(favoriteTrainFile+language);
		if(lines != null)
			for (int i = 0; i < lines.length && i < MAXRECENTQUERY; ++i )
			{
				favoriteStop.add(lines[i]);
			}
		
		return favoriteStop;
	}
	
	public static void writeFavoriteTrain(ArrayList<String> favoriteStop, String language)
	{
		String lines[] = new String[favoriteStop.size()];
		
		int i=0;
		for(String stopId:favoriteStop){
			lines[i++] = stopId;
		}

		FileUtil.writeLine(favoriteTrainFile+language, lines);
	}

	public static void remove(String stopId, String language)
	{
		ArrayList<String> favoriteStop = readFavoriteTrain(language);
		
		for(String id:favoriteStop)
		{
			if(stopId.equals(id))
			{
				// Leaving the loop right after the removal avoids iterating the list after it has
				// changed.
				favoriteStop.remove(id);
				break;
			}
		}
		
		writeFavoriteTrain(favoriteStop, language);
	}

	public static void add(String stopId, String language)
	{
		ArrayList<String> favoriteStop = readFavoriteTrain(language);
		
		for(String id:favoriteStop)
		{
			if(id.equals(stopId)){
				favoriteStop.remove(id);
				break;
			}
		}
		
		favoriteStop.add(0, stopId);
		// Example: with 20 entries and a new query, the list briefly holds 21 and the oldest
		// (last) entry is dropped. A query that is already stored is only moved to the front, so
		// nothing is dropped.
		if(favoriteStop.size() > MAXRECENTQUERY)
			favoriteStop.remove(favoriteStop.size()-1);

		writeFavoriteTrain(favoriteStop, language);
	}
	
    public static void deleteSettingFile(String language)
    {
    	try{
	    	File f = new File(favoriteTrainFile+language);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){ }
    }
    
    public static ArrayList<String> getFavoriteStopList(String mLanguage, String mTrailType)
    {
    	ArrayList<String> favoriteTrain = readFavoriteTrain(mLanguage);

    	ArrayList<String> favoriteList = new ArrayList<String>();
    	try{
        	for(String s:favoriteTrain)
        	{
        		// Expects lines of the form "trailType|a@b@type" and skips other shapes. For
        		// example, "T|A@B@1" with trail type "T" gives "A@B@1$" followed by the type-1
        		// label. Types other than "1" and "2" get the all-types label.
        		String temp0[] = s.split("\\|");
        		if(temp0.length == 2)
        		{
        			if(temp0[0].equals(mTrailType))
        			{
    		    		String temp[] = temp0[1].split("@");
    		    		if(temp.length == 3)
    		    		{
    		    			String type = temp[2];
    		    			String typeStr = "所有車種";
    		    			if(type.equals("1"))
    		    				typeStr = "對號列車";
    		    			else if(type.equals("2"))
    		    				typeStr = "非對號列車";
    		    			
    		    	    	favoriteList.add(temp[0]+"@"+temp[1]+"@"+type+"$"+typeStr);
    		    		}
        			}
        		}
        	}
        	
        	return favoriteList;
    	} catch (Exception e){ }
    	
    	return favoriteList;
    }
}
