/*
 * Keeps one setting string in a text file whose path starts under Config.rootPath and can be
 * replaced with setfile. All reads, writes and deletes use whichever path is current.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentXiaoMiServiceAlert {
	public static String recentLanguageFile;
	
	static{
		recentLanguageFile = Config.rootPath + "/recentarrivalservice.txt";
	}
	
	/**
	 * Calling this first runs the static initializer, so the given path is not overwritten
	 * afterwards; every later read, write and delete uses it.
	 */
	public static void setfile(String file)
	{   
		
		recentLanguageFile = file;
	}
		
	/**
	 * Returns the first line of the current file, or null when it has none.
	 */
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
	
	public static void deleteSettingFile(){
		try{
			File f = new File(recentLanguageFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
}
