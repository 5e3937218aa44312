/*
 * Persists a single id string as the first line of a file under Config.rootPath; read returns it
 * or null, write replaces it, and delete removes the file.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentTrainOrderID {
	public static String recentIDFile;
	
	static{
		recentIDFile = Config.rootPath + "/recentID.txt";
	}
	
	public static String readRecentID(){
		String[] lines = FileUtil.readLine(recentIDFile);
		if(lines != null){
			if(lines.length > 0){
				return lines[0];
			}
		}
		return null;
	}
	
	/**
	 * The value is written as a one-element array, so read returns it as line one.
	 */
	public static void writeRecentID(String name){
		String[] text = new String[]{name};
		FileUtil.writeLine(recentIDFile, text);
	}
	
	public static void deleteSettingFile(){
		try{
			File f = new File(recentIDFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
}
