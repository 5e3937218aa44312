/*
 * Translates UI strings through a dictionary held in static state and looks up route and stop name
 * groups in the same dictionary. readDict loads a raw resource into mSpTranslation, and updateDict
 * patches that dictionary from a serialized string. translation picks the Chinese or English half
 * of an entry according to mLanguage, converting Chinese to simplified characters when mEncoding
 * is cn. Every member is static, so a change of language, encoding or dictionary affects every
 * later call in the process.
 */
package com.calretro.busquerysystem;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.calretro.busquery.train.SynonymProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import taobe.tec.jcc.JChineseConvertor;

public class Translation {
	/**
	 * Zh_tw selects the Chinese half of an entry; any other value selects the English half.
	 */
	public static String mLanguage = "Zh_tw";
	public static String mEncoding = "tw";
	public static SynonymProcess mSpTranslation = null;
	public static JChineseConvertor jcc = null;
	static{
		// If the converter fails to load, jcc stays null.
		try {
			jcc = JChineseConvertor.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean readDict(Context c, String dicName){
		// getIdentifier returns 0 when no raw resource has this name; the existing dictionary is
		// then kept and false is returned.
		int rawlist = c.getResources().getIdentifier(dicName, "raw", c.getPackageName());
		if (rawlist == 0) return false;
		
		mSpTranslation = new SynonymProcess();
		mSpTranslation.readSynonym(c.getResources().openRawResource(rawlist));
		return true;
	}
	
	public static void setEncoding(String encoding){
		mEncoding = encoding;
	}
	
	public static void setLanguage(String language){
		mLanguage = language;
	}
	
	public static String translation(String content) {
		return translation(content, mSpTranslation);
	}

	/**
	 * content is both the lookup key and the result for either language when there is no entry.
	 */
	public static String translation(String content, SynonymProcess spTranslation) {
                
		String outputStrChi = content;
		String outputStrEng = content;

		if (spTranslation!=null){
			HashMap<String, ArrayList<String>> translationMap = spTranslation.getSynonymSet();
			ArrayList<String> translations = translationMap.get(content);
			if (translations!=null){
				// All values for the key are joined with single spaces before the split, so a
				// value list [Main, Station@X] becomes "Main Station@X".
				StringBuilder temp = new StringBuilder();
				for (String oneTran: translations){
					if (!temp.toString().isEmpty()){
						temp.append(" ");
					}
					temp.append(oneTran);
				}
				// entry format: "english@chinese", "-" marks an empty text
				String [] chinese = temp.toString().split("@");
				// Text without @ keeps content as the Chinese result and uses the whole text as
				// English; anything after a second @ is ignored.
				if (chinese.length>1){
					outputStrChi = chinese[1];
				}
				if (chinese.length>0){
					outputStrEng = chinese[0];
				}
                if (outputStrChi.equals("-")){
                    outputStrChi ="";
                }
				if (outputStrEng.equals("-")){
					outputStrEng ="";
				}
			}
			else{
				// Keys with no entry that start with 保留 give an empty string in both languages,
				// but only when a dictionary is present.
				if (content.startsWith("保留")){
					outputStrChi ="";
					outputStrEng ="";
				}
			}
		}
		// In Chinese mode the Chinese text is returned, with && turned into line breaks and, when
		// mEncoding is cn, converted to simplified characters.
		if (mLanguage.equals("Zh_tw")){						
			outputStrChi = outputStrChi.replace("&&", "\n");	        	
			outputStrEng = mEncoding.equals("cn") ? jcc.t2s(outputStrChi) : outputStrChi;  
		}
		else{
			// Otherwise the English text is returned, with && as line breaks.
			outputStrEng = outputStrEng.replace("&&", "\n");
		}         
		return outputStrEng;  
				
	}

	public static void translateMenu(Menu menu){
		
		for (int index=0;index<menu.size();index++) {
			MenuItem mi = menu.getItem(index);
			mi.setTitle(translation(mi.getTitle().toString()));
		}
		
	}
	
	public static String translation(String language, String zh, String en){
		// Any language tag containing en, in any letter case, picks the English text.
		if (language.toLowerCase().contains("en")) {
			return en;
		} else {
			return zh;
		}
	}
	
	/**
	 * The header prefix picks one kind of group entry, as the wrappers below use: for example @@
	 * for exact groups and $ for POI stop names. Returns null when no dictionary is loaded or the
	 * key has no entry.
	 */
	public static ArrayList<String> getGroupRouteNames(String header, String groupName){
		if (mSpTranslation==null) {
			return null;
		}
		HashMap<String, ArrayList<String>> translationMap = mSpTranslation.getSynonymSet();
		if (translationMap==null) {
			return null;
		}
		ArrayList<String> names = translationMap.get(header+groupName);
		if (names==null){
			return null;
		}
		return names;		
	}
	
	public static ArrayList<String> getGroupContainRouteNames(String groupName){
		return getGroupRouteNames("%", groupName);		
	}
	
	public static ArrayList<String> getGroupRouteNames(String groupName){
		return getGroupRouteNames("@", groupName);		
	}
	
	public static ArrayList<String> getExactGroupRouteNames(String groupName){
		return getGroupRouteNames("@@", groupName);
	}
	
	public static ArrayList<String> getPossibleRouteNames(String groupName){
		return getGroupRouteNames("@%", groupName);		
	}

	public static ArrayList<String> getPOIStopNames(String groupName){  
		return getGroupRouteNames("$", groupName);		
	}
	
	public static ArrayList<String> getExactGroupRouteIds(String groupName){
		return getGroupRouteNames("@@@", groupName);
	}
	
	public static ArrayList<String> getStartswithGroupRouteIds(String groupName){
		return getGroupRouteNames("@@%", groupName);
	}

	public static ArrayList<String> getGroupStopNames(String groupName){
		return getGroupRouteNames("@@@@", groupName);
	}

	/**
	 * serStr holds records separated by &; in each record the first space-separated token is the
	 * key and the rest are its values. ^* stands for & and is restored after the split, and ^
	 * inside a value stands for a space, e.g. "k a^b c" sets k to [a b, c].
	 */
	public static void updateDict(String serStr){
		// Does nothing when no dictionary is loaded; any exception ends the update silently, with
		// earlier records already applied.
		try {
			if (mSpTranslation!=null){
				HashMap<String, ArrayList<String>> existTranslation = mSpTranslation.getSynonymSet();				
				String[] temp = serStr.split("&");
				for (String oneStr: temp){
					if (oneStr.isEmpty()){
						continue;
					}
					oneStr = oneStr.replace("^*", "&");
					String[] temp1 = oneStr.split(" ");
					if (temp1.length>=1){
						// The old entry is dropped first, so a record holding only a key deletes
						// that key, and a record with values replaces it.
						existTranslation.remove(temp1[0]);
						for (int i=1; i<temp1.length; i++){
							temp1[i] = temp1[i].replace("^", " ");
							ArrayList<String> arr = existTranslation.get(temp1[0]);
							if (arr==null){
								arr = new ArrayList<String>();
								arr.add(temp1[i]);
								existTranslation.put(temp1[0], arr);
							}
							else{
								arr.add(temp1[i]);
							}							
						}
					}
				}
			}
		}
		catch (Exception e) {
		}
	}

}
