/*
 * Saves and restores one string through a single-line file under Config.rootPath, and can delete
 * that file.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentDisplayUnit {

	public static String recentLanguageFile = Config.rootPath + "/recentDisplayUnit.txt";
	
	public static String readRecentLanguage() {
		String[] line = FileUtil.readLine(recentLanguageFile);
		if (line != null && line.length > 0) {
			return line[0];
		}
		return null;
	}
	
	/**
	 * Wraps source in a one-element array so that readRecentLanguage later gets it back as element
	 * 0.
	 */
	public static void writeRecentLanguage(String source) {
		String[] lines = new String[1];
		lines[0] = source;
		FileUtil.writeLine(recentLanguageFile, lines);
	}
	
	public static void deleteSettingFile() {
		try {
			File f = new File(recentLanguageFile);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			;
		}
	}

}
