/*
 * Keeps a newest-first list of recently chosen places in a text file, one "name@@id" line per
 * place. readRecentLocation loads the list for the caller, who keeps it and passes it back to
 * addRecentLocation. addRecentLocation changes that list in place and writes the whole list back
 * to the file.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;
import java.util.ArrayList;

public class RecentLocation {
	
	public static String recentLocationFile;
	
	/**
	 * Cap on stored places: adding an eleventh entry drops the oldest one at the end.
	 */
	public static final int MAXRECENTQUERY = 10;

	static{
		recentLocationFile = Config.rootPath + "/recentLocation.txt";
	}
	
	/**
	 * Returns an empty list, not null, when FileUtil.readLine gives null.
	 */
	public static ArrayList<PlaceInfo> readRecentLocation(){
		ArrayList<PlaceInfo> recentLocation = new ArrayList<PlaceInfo>();
		String[] lines = FileUtil.readLine(recentLocationFile);
		if(lines != null){
			String[] temp;
			PlaceInfo pi;
			for(int i = 0; i < lines.length; i++){
				// Each line must contain "@@" and be in the form written by writeRecentLocation; a
				// line without it makes temp[1] throw. A name or id that contains "@@" would be
				// split in the wrong place.
				temp = lines[i].split("@@");
				pi = new PlaceInfo(temp[0], temp[1]);
				recentLocation.add(pi);
			}
		}
		return recentLocation;
	}
	
	public static void writeRecentLocation(ArrayList<PlaceInfo> recentLocation){
		String[] lines = new String[recentLocation.size()];
		PlaceInfo pi;
		for(int i = 0; i < recentLocation.size(); i++){
			pi = recentLocation.get(i);
			lines[i] = pi.placeName + "@@" + pi.placeId;
		}
		FileUtil.writeLine(recentLocationFile, lines);
	}
	
	public static void addRecentLocation(ArrayList<PlaceInfo> recentLocation, String placeName, String placeId){
		//判断是否存在
		for(int i = 0; i < recentLocation.size(); i++){
			// Duplicates are matched by placeId and name (every local stop has the id "STOPNAME");
			// an existing entry keeps its position and nothing is written.
			if(recentLocation.get(i).placeId.equals(placeId) && recentLocation.get(i).placeName.equals(placeName)) return;
		}
		
		// The new place goes in at index 0, so it becomes the newest entry; for example, with 10
		// entries the list briefly holds 11 and the last one is removed.
		PlaceInfo pi = new PlaceInfo(placeName, placeId);
		recentLocation.add(0, pi);
		if(recentLocation.size() > MAXRECENTQUERY) recentLocation.remove(recentLocation.size()-1);
		
		// The whole list is written back, so the file always matches the caller's list after an
		// add.
		writeRecentLocation(recentLocation);
	}
	
	public static void deleteSettingFile(){
		try{
			File f = new File(recentLocationFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
	
}
