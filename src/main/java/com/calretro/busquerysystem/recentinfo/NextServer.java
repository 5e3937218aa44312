/*
 * Saves one string as the first line of nextserver.txt. read returns that line, or null when
 * FileUtil.readLine gives no lines, and write replaces the file with the given value.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class NextServer
{
	public static String recentLanguageFile = Config.rootPath + "/nextserver.txt";

	public static String read()
	{
		String lines[] = FileUtil.readLine(recentLanguageFile);
		if(lines != null && lines.length > 0)
			return lines[0];
		
		return null;
	}
	
	public static void write(String index) 
	{
		String s[] = new String[1];
		s[0] = index;
		FileUtil.writeLine(recentLanguageFile, s);
	}

    public static void deleteSettingFile()
    {
    	try{
	    	File f = new File(recentLanguageFile);
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e){}
    }
}
