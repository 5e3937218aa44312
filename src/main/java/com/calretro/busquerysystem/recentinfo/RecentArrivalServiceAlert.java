/*
 * Stores a single setting as the first line of its own text file. readRecentLanguage returns that
 * line, or null when there is none, and writeRecentLanguage overwrites the file with the one value
 * passed in.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentArrivalServiceAlert
{
	public static String recentLanguageFile = Config.rootPath + "/recentarrivalservice2.txt";

	public static String readRecentLanguage()
	{
		String lines[] = FileUtil.readLine(recentLanguageFile);
		if(lines != null && lines.length > 0)
			return lines[0];
		
		return null;
	}
	
	public static void writeRecentLanguage(String language) 
	{
		String s[] = new String[1];
		s[0] = language;
		FileUtil.writeLine(recentLanguageFile, s);
	}

    public static void deleteSettingFile()
    {
    	try {
	    	File f = new File(recentLanguageFile);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){
    	}
    }
}
