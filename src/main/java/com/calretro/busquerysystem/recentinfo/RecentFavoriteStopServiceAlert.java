/*
 * Stores one string in a text file under Config.rootPath and reads it back as the file's first
 * line, and deleteSettingFile clears it.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentFavoriteStopServiceAlert {
	
	public static String recentLanguageFile = Config.rootPath + "/recentfavoritestopservice2.txt";
	
	public static String readRecentLanguage() {
		String[] line = FileUtil.readLine(recentLanguageFile);
		if (line != null && line.length > 0) {
			return line[0];
		}
		return null;
	}
	
	public static void writeRecentLanguage(String source) {
		String[] lines = new String[1];
		lines[0] = source;
		FileUtil.writeLine(recentLanguageFile, lines);
	}
	
	/**
	 * Any Exception thrown while checking or deleting the file is caught and dropped, so none
	 * reaches the caller.
	 */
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
