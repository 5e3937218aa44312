/*
 * Keeps up to ten recent query strings, newest first, one per line in a text file. The caller
 * loads the list with readRecentQuery and passes it to addRecentQuery, which changes it in place
 * and saves it.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class RecentQuery {
	
	public static String recentQueryFile;
	
	public static final int MAXRECENTQUERY = 10;

	static{
		recentQueryFile = Config.rootPath + "/recentQuery.txt";
	}
	
	public static ArrayList<String> readRecentQuery(){
		ArrayList<String> recentQuery;
		String[] lines = FileUtil.readLine(recentQueryFile);
		if(lines != null){
			// Arrays.asList is fixed-size, so it is copied into an ArrayList so that
			// addRecentQuery's add(0, …) and remove can work on it.
			recentQuery = new ArrayList<String>(Arrays.asList(lines));
		}
		else recentQuery = new ArrayList<String>();
		
		return recentQuery;
	}
	
	public static void writeRecentQuery(ArrayList<String> recentQuery){
		String[] lines = new String[recentQuery.size()];
		for(int i = 0; i < recentQuery.size(); i++){
			lines[i] = recentQuery.get(i);
		}
		FileUtil.writeLine(recentQueryFile, lines);
	}
	
	public static void addRecentQuery(ArrayList<String> recentQuery, String query){
		// A query already in the list is matched with equals; it keeps its place and the file is
		// not written.
		if(!recentQuery.contains(query)){
			recentQuery.add(0, query);
			// Once the list holds 11 entries, the oldest one is removed from the end.
			if(recentQuery.size() > MAXRECENTQUERY) recentQuery.remove(recentQuery.size()-1);
			
			writeRecentQuery(recentQuery);
		}
	}
	
	public static void deleteSettingFile(){
		try{
			File f = new File(recentQueryFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
	
}
