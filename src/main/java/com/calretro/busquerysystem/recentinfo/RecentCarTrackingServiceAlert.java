/*
 * Persists one string in a text file under Config.rootPath, and the read, write and delete methods
 * all act on the path held in the static field.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentCarTrackingServiceAlert {
	
	/**
	 * This field is not final, so reassigning it redirects all three methods, which read it at
	 * each call.
	 */
	public static String recentLanguageFile = Config.rootPath + "/recentcartrackingservicealert2.txt";
	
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
