/*
 * Keeps a list of menu item names in the file at Config.newmenuitemfile, which setfile can
 * redirect. remove reads the list, drops one name and rewrites the rest.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.util.ArrayList;
import java.util.Arrays;

public class NewMenuItem
{
	public static String favoriteStopFile = Config.newmenuitemfile;
	public static String DISPLAYFONT = "displayfont";

	public static void setfile(String file){
		favoriteStopFile = file;
	}
	
	public static ArrayList<String> readFile()
	{
		ArrayList<String> favoriteStop = new ArrayList<String>();
		
		String lines[] = FileUtil.readLine(favoriteStopFile);
		if(lines != null)
			favoriteStop.addAll(Arrays.asList(lines));
		
		return favoriteStop;
	}
	
	public static void writeFavoriteStop(ArrayList<String> favoriteStop)
	{
		String lines[] = new String[favoriteStop.size()];
		
		int i=0;
		for(String stopId:favoriteStop){
			lines[i++] = stopId;
		}

		FileUtil.writeLine(favoriteStopFile, lines);
	}

	public static void remove(String stopId)
	{
		ArrayList<String> favoriteStop = readFile();
		// Removes only the first matching line, so a name stored twice leaves one copy. An absent
		// name rewrites the file unchanged.
		favoriteStop.remove(stopId);
		
		writeFavoriteStop(favoriteStop);
	}
}
