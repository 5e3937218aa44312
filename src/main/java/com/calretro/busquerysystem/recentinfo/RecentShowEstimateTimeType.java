/*
 * Saves one setting string as the first line of a file under Config.rootPath and reads it back.
 * read gives null when nothing is stored, and delete removes the file.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentShowEstimateTimeType {
	public static String recentLanguageFile;
	
	static{
		recentLanguageFile = Config.rootPath + "/recentshowestimatetime.txt";
	}
	
	public static String readRecentLanguage(){
		String[] lines = FileUtil.readLine(recentLanguageFile);
		if(lines != null){
			if(lines.length > 0){
				return lines[0];
			}
		}
		return null;
	}
	
	public static void writeRecentLanguage(String language){
		String[] text = new String[]{language};
		FileUtil.writeLine(recentLanguageFile, text);
	}
	
	/**
	 * A failed delete is silent, because File.delete returns false and exceptions are caught, so a
	 * later read may still see the old value.
	 */
	public static void deleteSettingFile(){
		try{
			File f = new File(recentLanguageFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
}
