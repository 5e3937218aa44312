/*
 * Keeps favourite stops sorted into groups, and stores each group as its own "stopId,value" file.
 * The "@@" group uses favoriteStopFile itself, and any other group uses that path plus "__" and
 * the group name. getFolder builds the group list from the built-in table, leaves out groups named
 * in the deleted-group file and adds user groups found on disk. The group-wide reads, removes and
 * deletes all walk that list. Deleting a group removes its file and also records its name, which
 * keeps a built-in group hidden afterwards.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FavoriteStop
{
	public static final int MAXRECENTQUERY = 10;
	
	public static String favoriteStopFile = Config.rootPath + "/favoriteStop.txt";
	public static String favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";
	public static String folderSpliter = "__";
	public static String anyGroupFolderName = "@@";
	/**
	 * Read in triples of Chinese label, English label and folder key. Entry i of icon belongs to
	 * triple i, so both arrays must grow together.
	 */
	public static String[] defaultFavoriteStopFolder = {"外出", "Go Out", anyGroupFolderName, "上班", "To Work", "gotowork", "下班", "Off Work", "offwork", "旅遊", "Travel", "travel",};
	public static Integer icon[] = {R.drawable.takebus48, R.drawable.gotowork48, R.drawable.offwork48, R.drawable.travel48};
	public static Integer userIcon = R.drawable.userdefine48;
	
	public static void setfile(String file){
		favoriteStopFile = file;
		// The deleted-group path is reset to its default under Config.rootPath and is not derived
		// from the given file.
		favoriteStopDeletedGroupFile = Config.rootPath + "/deletedStopGroup.txt";
	}
	
	/**
	 * When a stop id is in more than one group, the value from the group listed later wins.
	 */
	public static HashMap<String, String> readFavoriteStop()
	{
		HashMap<String, String> favoriteStop = new HashMap<String, String>();
		
		ArrayList<FavoriteStopFolderInfo> fList = getFolder();
		for(FavoriteStopFolderInfo fi:fList)
		{
			HashMap<String, String> ftmp = readFavoriteStop(fi.folder);
			for(String key:ftmp.keySet()){
				favoriteStop.put(key, ftmp.get(key));
			}
		}
		
		return favoriteStop;
	}
	
	public static void remove(String stopId)
	{
		ArrayList<FavoriteStopFolderInfo> fList = getFolder();
		for(FavoriteStopFolderInfo fi:fList)
			remove(fi.folder, stopId);
	}
	
	public static void deleteSettingFile()
	{
    	try{
			ArrayList<FavoriteStopFolderInfo> fList = getFolder();
			for(FavoriteStopFolderInfo fi:fList)
				deleteSettingFile(fi.folder);

			File f = new File(favoriteStopDeletedGroupFile);
			if(f.exists())
				f.delete();
    	} catch (Exception e){ }
	}
	
	public static String getFileName(String folderName)
	{
		String filename = "";
		// Example: if favoriteStopFile is rootPath + "/favoriteStop.txt", folder "@@" maps to that
		// path and folder "travel" maps to rootPath + "/favoriteStop.txt__travel".
		if(folderName.equals(anyGroupFolderName))
			filename = favoriteStopFile;
		else
			filename = favoriteStopFile + folderSpliter + folderName;
		
		return filename;
	}
	
	public static HashMap<String, String> readFavoriteStop(String folderName)
	{
		HashMap<String, String> favoriteStop = new HashMap<String, String>();
		
		String lines[] = FileUtil.readLine(getFileName(folderName));
		if(lines != null)
			for (int i = 0; i < lines.length; ++i )
			{
				String temp[] = lines[i].split(",");
				// Lines whose first field is the literal text "null" are skipped, as are lines
				// with no value field.
				if(temp.length > 1 && !temp[0].equals("null"))
					favoriteStop.put(temp[0], temp[1]);
			}
		
		return favoriteStop;
	}
	
	public static void writeFavoriteStop(String folderName, HashMap<String, String> favoriteStop)
	{
		String lines[] = new String[favoriteStop.size()];
		
		int i=0;
		for(String stopId:favoriteStop.keySet()){
			String stopLocationId = favoriteStop.get(stopId);			
			lines[i++] = stopId + "," + stopLocationId;
		}

		FileUtil.writeLine(getFileName(folderName), lines);
	}

	public static void remove(String folderName, String stopId)
	{
		HashMap<String, String> favoriteStop = readFavoriteStop(folderName);
		favoriteStop.remove(stopId);
		
		writeFavoriteStop(folderName, favoriteStop);
	}

	public static void add(String folderName, String stopId, String stopLocationId)
	{
		HashMap<String, String> favoriteStop = readFavoriteStop(folderName);
		// put replaces the value of a stop that is already in the group.
		favoriteStop.put(stopId, stopLocationId);

		writeFavoriteStop(folderName, favoriteStop);
	}

	public static void deleteSettingFile(String folderName)
    {
    	try {
	    	File f = new File(getFileName(folderName));
	    	if(f.exists())
	    		f.delete();
    	} catch (Exception e) { }
    }
	
	/**
	 * Returns the triple number, which is also the index into icon. For example, "offwork" is
	 * triple 2 and gives 2, and an unknown name gives -1.
	 */
	public static int getDefaultFolderIndex(String name)
	{
		int i=0;
		for(i=0;i<defaultFavoriteStopFolder.length/3;i++){
			if(name.equals(defaultFavoriteStopFolder[i*3+2]))
				return i;
		}
		
		return -1;
	}
	
	public static class FavoriteStopFolderInfo{
		String chinese;
		String english;
		String folder;
		Integer icon;
		
		public FavoriteStopFolderInfo(String chinese, String english, String folder, Integer icon){
			this.chinese = chinese;
			this.english = english;
			this.folder = folder;
			this.icon = icon;
		}
		
		public String getChinese(){
			return chinese;
		}
		public String getEnglish(){
			return english;
		}
		public String getFolder(){
			return folder;
		}
		public Integer getIcon(){
			return icon;
		}
	}
	
	public static ArrayList<FavoriteStopFolderInfo> getFolder()
	{
		ArrayList<FavoriteStopFolderInfo> fList = new ArrayList<FavoriteStopFolderInfo>();
		try{
			String rootFolder = Config.rootPath;
			File f = new File(rootFolder);  
			FilenameFilter filter = new FilenameFilter() {  
			  public boolean accept(File dir, String filename) {  
				  // Matches the base file and every "__" group file; names without "__" are
				  // skipped below, so only group files add user folders.
				  return filename.startsWith("favoriteStop");
			  }  
			};  
			// Only Config.rootPath is listed, so group files are found only when favoriteStopFile
			// lives there. If the listing is null, the resulting exception is swallowed and the
			// list holds only the built-in groups added so far.
			File[] filenames = f.listFiles(filter);

			//fill the default folder
			int i=0;
			for(i=0;i<defaultFavoriteStopFolder.length/3;i++)
			{
				if(!isDeletedGroupFolder(defaultFavoriteStopFolder[i*3+2]))
					fList.add(new FavoriteStopFolderInfo(defaultFavoriteStopFolder[i*3], defaultFavoriteStopFolder[i*3+1], defaultFavoriteStopFolder[i*3+2], icon[i]));
			}
			
			//fill the user folder
			for(i=0;i<filenames.length;i++)  
			{  
				String name = filenames[i].getName();
				if(!name.contains(folderSpliter))
					continue;
				
				// All the text after the first "__" is taken, so a folder name may itself
				// contain "__".
				String folderName = name.substring(name.indexOf(folderSpliter) + folderSpliter.length());
				boolean bExist = false;
				// Skips a key that is already listed, such as a built-in group that also has a
				// file on disk.
				for(FavoriteStopFolderInfo fi:fList){
					if(fi.getFolder().equals(folderName)){
						bExist = true;
						break;
					}
				}
				
				if(!bExist)
					fList.add(new FavoriteStopFolderInfo(folderName, folderName, folderName, userIcon));
			}
			
			return fList;
		} catch (Exception e) {
			
		}
		
		return fList;
	}
	
	public static void addNewFolder(String folderName)
	{
		try{
			// "@@" and the empty name both map to the base file, matching getFileName.
			if(folderName.equals(anyGroupFolderName))
				folderName = "";
			
			String name = folderName.isEmpty() ? favoriteStopFile : favoriteStopFile + folderSpliter + folderName;
	    	// Writing an empty file is what creates the group, since getFolder finds user groups
	    	// by file name.
	    	FileUtil.writeFile(name, "");
		} catch (Exception e) {
			
		}
	}
	
	public static void deleteFolder(String folderName)
	{
		try{
			// The name is recorded before the file is deleted, so a built-in group stays out of
			// getFolder even though its key is still in the table. A user group drops out just by
			// losing its file.
			addToDeletedFolder(folderName);
			
			if(folderName.equals(anyGroupFolderName))
				folderName = "";
			
			String s = folderName.isEmpty() ? favoriteStopFile : favoriteStopFile + folderSpliter + folderName;
	    	File f = new File(s);
	    	if(f.exists())
	    		f.delete();
		} catch (Exception e) {
			
		}
	}
	
	public static boolean isDefaultFolder(String folderName)
	{
		for(int i=0;i<defaultFavoriteStopFolder.length/3;i++)
			if(defaultFavoriteStopFolder[i*3+2].equals(folderName))
				return true;
		return false;
	}
	
	public static void addToDeletedFolder(String folder)
	{
		try {
			ArrayList<String> existLines = new ArrayList<String>();
			String lines[] = FileUtil.readLine(favoriteStopDeletedGroupFile);
			if(lines != null)
				existLines.addAll(Arrays.asList(lines));
			
			// Each name is stored once, so deleting a group twice leaves one line.
			if(!existLines.contains(folder))
				existLines.add(folder);
			
			lines = new String[existLines.size()];
			for(int i=0;i<lines.length;i++)
				lines[i] = existLines.get(i);
			
			FileUtil.writeLine(favoriteStopDeletedGroupFile, lines);
		} catch(Exception e){
		}
	}
	
	/**
	 * Reads the deleted-group file on every call; getFolder calls this once per built-in group.
	 */
	public static boolean isDeletedGroupFolder(String folder)
	{
		boolean bRet = false;
		
		try {
			String lines[] = FileUtil.readLine(favoriteStopDeletedGroupFile);
			if(lines != null)
				for (int i = 0; i < lines.length; ++i )
				{
					if(folder.equals(lines[i]))
					{
						bRet = true;
						break;
					}
				}
		} catch(Exception e){
		}

		return bRet;
	}
}
