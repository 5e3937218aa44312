/*
 * Holds two settings in separate files under Config.rootPath: a mode value and the name of a
 * testing server. isTestingMode is true only when the mode file's first line is "1".
 * writeTestingServer reads a command string and either stores or deletes the server name, which
 * getTestingServer then returns.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.io.File;

public class RecentMode {
	/**
	 * This field holds the path of the mode file, recentMode.txt.
	 */
	public static String recentLanguageFile;
	public static String recentSvrFile;
	
	static{
		recentLanguageFile = Config.rootPath + "/recentMode.txt";
		recentSvrFile = Config.rootPath + "/recentSvr.txt";
	}
	
	public static String readRecentMode(){
		String[] lines = FileUtil.readLine(recentLanguageFile);
		if(lines != null){
			if(lines.length > 0){
				return lines[0];
			}
		}
		return null;
	}
	
	public static void writeRecentMode(String language){
		String[] text = new String[]{language};
		FileUtil.writeLine(recentLanguageFile, text);
	}
	
	/**
	 * The files are removed in order; if the first delete throws, the server file is left in
	 * place.
	 */
	public static void deleteSettingFile(){
		try{
			File f = new File(recentLanguageFile);
			if(f.exists()) f.delete();
			
			f = new File(recentSvrFile);
			if(f.exists()) f.delete();
		}catch(Exception e){
		}
	}
	
	/**
	 * Any mode value other than "1", a missing value or an exception gives false.
	 */
	public static boolean isTestingMode(){
		try{
			String mode = readRecentMode();
			if(mode != null && mode.equals("1")){
				return true;
			}
		}catch(Exception e){
			
		}
		return false;
	}
	
	public static void writeTestingServer(String server){
		try{
			// "svrx" clears the testing server, "svr<name>" stores <name>
			if(server.startsWith("svr") && server.length() >= 4){
				// Strips the three-letter prefix: for example, "svrabc" stores "abc".
				String svr = server.substring(3);
				if(svr.equals("x")){
					FileUtil.delete(recentSvrFile, false);
				}else{
					FileUtil.writeFile(recentSvrFile, svr);
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Returns null if the read throws; otherwise it returns whatever FileUtil.read gives for the
	 * file.
	 */
	public static String getTestingServer(){
		String server = null;
		try{
			server = FileUtil.read(recentSvrFile, "UTF-8");
		}catch(Exception e){
			
		}
		return server;
	}
}
