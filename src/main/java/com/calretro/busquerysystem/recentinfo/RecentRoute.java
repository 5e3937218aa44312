/*
 * Keeps up to fifteen recently viewed routes, newest first, as "routeId@@routeName" lines in a
 * text file. Unlike the other lists, addRecentRoute reads the file itself, changes the list and
 * writes it back, so the caller holds no list between calls.
 */
package com.calretro.busquerysystem.recentinfo;

import android.content.Context;
import android.widget.Button;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.ArrayList;

public class RecentRoute {
	
	public static String recentQueryFile;
	
	/**
	 * Cap on stored routes: a sixteenth entry pushes the last one out.
	 */
	public static final int MAXRECENTQUERY = 15;
	
	public static Context mContext;
	
	public static Button btnRecentRoute1;
	public static Button btnRecentRoute2;
	public static Button btnRecentRoute3;
	public static Button btnRecentRoute4;
	public static Button btnRecentRoute5;
	public static Button btnRecentRoute6;


	/**
	 * One stored route: its id and its display name, both kept trimmed when read from the file.
	 */
	public static class RecentRecord{
		public String routeId;
		public String routeName;
		
		public RecentRecord(String routeId, String routeName){
			this.routeId = routeId;
			this.routeName = routeName;
		}
	}
	
	static{
		recentQueryFile = Config.rootPath + "/recentRoute2.txt";
	}
	
	/**
	 * Lines that do not split into exactly two parts are skipped, so an id or name that contains
	 * "@@" is dropped when the file is read back.
	 */
	public static ArrayList<RecentRecord> readRecentRoute(){
		ArrayList<RecentRecord> recentQuery;
		String[] lines = FileUtil.readLine(recentQueryFile);
		if(lines != null){
			recentQuery = new ArrayList<RecentRecord>();
			String[] temp;
			for(int i = 0; i < lines.length; i++){
				temp = lines[i].split("@@");
				if(temp.length == 2){
					recentQuery.add(new RecentRecord(temp[0].trim(), temp[1].trim()));
				}
			}
		}
		else recentQuery = new ArrayList<RecentRecord>();
		
		return recentQuery;
	}
	
	public static void writeRecentRoute(ArrayList<RecentRecord> recentQuery){
		String[] lines = new String[recentQuery.size()];
		for(int i = 0; i < recentQuery.size(); i++){
			lines[i] = recentQuery.get(i).routeId + "@@" + recentQuery.get(i).routeName;
		}
		FileUtil.writeLine(recentQueryFile, lines);
	}
	
	/**
	 * A route that is already stored moves to the front under its new id; for example, with the
	 * list A, B, C, adding B gives B, A, C.
	 */
	public static void addRecentRoute(String routeId, String routeName){
		ArrayList<RecentRecord> recentQuery = readRecentRoute();
		
		for(int i = 0; i < recentQuery.size(); i++){
			// Matching is on routeName only, and only the first match is removed.
			if(recentQuery.get(i).routeName.equals(routeName)){
				recentQuery.remove(i);
				break;
			}
		}
		
		recentQuery.add(0, new RecentRecord(routeId, routeName));
		if(recentQuery.size() > MAXRECENTQUERY) recentQuery.remove(recentQuery.size()-1);
		
		writeRecentRoute(recentQuery);
	}
	
	public static void deleteSettingFile(){
		try{
			File f = new File(recentQueryFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
	
}
