/*
 * Keeps one string in a one-line text file under Config.rootPath: read returns the first line,
 * write stores one line, and delete removes the file.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentBusTrackerServiceAlert {
	
	public static String recentLanguageFile = Config.rootPath + "/recentbustrackerservice2.txt";
	
	/**
	 * Returns null when FileUtil.readLine gives null or an empty array, and ignores any lines
	 * after the first.
	 */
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
