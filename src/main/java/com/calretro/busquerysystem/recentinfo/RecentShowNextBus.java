/*
 * Stores a next-bus setting as the first line of a file under Config.rootPath. bShowNextBus reads
 * it and turns it into a boolean, and the other methods read, write or delete the raw value.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentShowNextBus {
	public static String recentLanguageFile;
	
	static{
		recentLanguageFile = Config.rootPath + "/recentshownextbus2.txt";
	}
	
	public static String readRecentShowNextBus(){
		String[] lines = FileUtil.readLine(recentLanguageFile);
		if(lines != null){
			if(lines.length > 0){
				return lines[0];
			}
		}
		return null;
	}
	
	public static void writeRecentShowNextBus(String language){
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
	
	/**
	 * True only when the stored first line is exactly "1"; other text, no file content or an
	 * exception all give false.
	 */
	public static boolean bShowNextBus(){
		try{
			String mode = readRecentShowNextBus();
			if(mode != null && mode.equals("1")){
				return true;
			}
		}catch(Exception e){
			
		}
		return false;
	}
	
}
