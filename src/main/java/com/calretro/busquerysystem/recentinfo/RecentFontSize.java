/*
 * Keeps the user's chosen display style as one of 21 indices, saved by name in a one-line text
 * file, and maps that index to fonts, icons, colors, drawables, status labels and route support.
 * Indices run in seven groups of three sizes (small, medium, large), so per-style tables have 21
 * entries and most per-group tables are read at index/3. getFontIndex reads the file through
 * readRecentLanguage2 and resolves the name. setFontSize and setNextFont write a name back through
 * writeRecentLanguage2, so later reads see the new style. isSupportedRouteId and
 * getSupportedRouteStyleIndex swap a style whose group rejects a route for the same size in group
 * 4.
 */
package com.calretro.busquerysystem.recentinfo;

import android.graphics.Color;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;

import java.io.File;

public class RecentFontSize {
	/**
	 * Index 13 is "medium6", the style used when no saved name can be read.
	 */
	public static int defaultIndex = 13;
	/**
	 * Index 18 is "small8", the first style of group 6.
	 */
	public static int horizontalStyleIndex = 18;
	/**
	 * One-line file holding the name of the selected style from fontName, not its index.
	 */
	public static String recentLanguageFile = Config.rootPath +"/recentFontSize2.txt";
	
	/**
	 * The order here defines the style index used by every 21-entry table below. Entry i of those
	 * tables must describe fontName[i], so an insertion must be made in all of them. getNType
	 * assumes the length stays a multiple of three.
	 */
	public static String[] fontName = new String[] {"small" ,"medium","large","small2" ,"medium2","large2","small3","medium3","large3",
																							"small4" ,"medium4","large4","small6",
																							"medium6","large6","small7","medium7","large7","small8","medium8","large8"};
	/**
	 * Labels parallel to fontName; fontDescEn holds the English ones.
	 */
	public static String[] fontDesc = new String[] {"小字型" ,"中字型","大字型","小字型箭頭到站時間","中字型箭頭到站時間","大字型箭頭到站時間","小字型圓型到站時間" ,"中字型圓型到站時間","大字型圓型到站時間",
																															"小字型圓形中間間隔到站時間","中字型中間圓形間隔到站時間","大字型中間圓形間隔到站時間",
																															"小字型橢圓型到站時間","中字型橢圓型到站時間","大字型橢圓型到站時間",
																															"小字型橢圓型到站時間實心","中字型橢圓型到站時間實心","大字型橢圓型到站時間實心",
																															"小字型橫排顯示","中字型橫排顯示","大字型橫排顯示"};
	public static String[] fontDescEn = new String[] {"Small Font" ,"Medium Font","Large Font","Small Font(Bubble)","Medium Font(Bubble)","Large Font(Bubble)","Small Font(Circle)" ,"Medium Font(Circle)","Large Font(Circle)",
																						 "Small Font(Middle Circle)" ,"Medium Font(Middle Circle)","Large Font(Middle Circle)",
																						 "Small Font(Oval)","Medium Font(Oval)","Large Font(Oval)",
																						 "Small Font(Oval Fill)","Medium Font(Oval Fill)","Large Font(Oval Fill)",
																						 "Small Font(Horizontal Display)","Medium Font(Horizontal Display)","Large Font(Horizontal Display)"};
	/**
	 * Dimension resource per style; every group repeats the same medium, large, headline sizes, so
	 * the size depends only on index % 3.
	 */
	public static Integer[] fontSizeList = new Integer[] {
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
		R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material
	};
	/**
	 * Same pattern as fontSizeList except index 11 (large4), which uses the large size instead of
	 * headline.
	 */
	public static Integer[] circleDigitFontSizeList = new Integer[] {
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, R.dimen.abc_text_size_large_material, R.dimen.abc_text_size_headline_material
	};
	/**
	 * Per-style flags; true for indices 6-8 and 12-20.
	 */
	public static Boolean[] bIsExtraStyle = new Boolean[] { false,false,false,false,false,false,
			true,true,true,//圓形
			false,false,false,//圓形中間間隔
			true,true,true,//橢圓
			true,true,true,//橢圓實心
			true,true,true//橫排顯示
	};
	/**
	 * True only for indices 3-5.
	 */
	public static Boolean[] bIsBubbleType = new Boolean[] { false,false,false,true,true,true,//箭頭
			false,false,false,//圓形
			false,false,false,//圓形中間間隔
			false,false,false,//橢圓
			false,false,false,//橢圓實心
			false,false,false//橫排顯示
	};
	/**
	 * True only for indices 9-11.
	 */
	public static Boolean[] bIsMiddleType = new Boolean[] { false,false,false,false,false,false,//箭頭
			false,false,false,//圓形
			true,true,true,//圓形中間間隔
			false,false,false,//橢圓
			false,false,false,//橢圓實心
			false,false,false//橫排顯示
	};
	/**
	 * Seven entries, one per group, read at index/3; only group 2 (indices 6-8) is true.
	 */
	public static Boolean[] bIsImgLineVisible = new Boolean[] { false,false,
			true,  //linkline
			false,false,
			false,false
	};
	/**
	 * Per-style drawable, null for groups 0, 1 and 3; getVerticalImgLine indexes it directly, so
	 * callers receive null for those styles.
	 */
	public static Integer[] verticalImgLine = new Integer[] {
		null,null,null,null,null,null,
		R.drawable.linklineverticallong, R.drawable.linklineverticallong, R.drawable.linklineverticallong,
		null,null,null,
		R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,
		R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,
		R.drawable.linklineverticalveryshort, R.drawable.linklineverticalmiddle, R.drawable.linklineverticalshort,
	};
	/**
	 * Icon per style, parallel to fontName; getFontIcon picks this table or fontIconEn by locale.
	 */
	public static Integer[] fontIcon = new Integer[] {
		R.drawable.fontsizesmall128, R.drawable.fontsizebig128, R.drawable.fontsizelarge128,
		R.drawable.fontsizesmallbubble128, R.drawable.fontsizebigbubble128, R.drawable.fontsizelargebubble128,
		R.drawable.fontsizesmallextra128, R.drawable.fontsizebigextra128, R.drawable.fontsizelargeextra128,
		R.drawable.fontsizesmallmiddle128, R.drawable.fontsizebigmiddle128, R.drawable.fontsizelargemiddle128,
		R.drawable.fontsizesmalloval128, R.drawable.fontsizebigoval128, R.drawable.fontsizelargeoval128,
		R.drawable.fontsizesmallovalfill128, R.drawable.fontsizebigovalfill128, R.drawable.fontsizelargeovalfill128,
		R.drawable.fontsizesmallhorizon128, R.drawable.fontsizebighorizon128, R.drawable.fontsizelargehorizon128
	};
	public static Integer[] fontIconEn = new Integer[] {
		R.drawable.fontsizesmallen128, R.drawable.fontsizebigen128, R.drawable.fontsizelargeen128,
		R.drawable.fontsizesmallbubbleen128, R.drawable.fontsizebigbubbleen128, R.drawable.fontsizelargebubbleen128,
		R.drawable.fontsizesmallextraen128, R.drawable.fontsizebigextraen128, R.drawable.fontsizelargeexraen128,
		R.drawable.fontsizesmallmiddleen128, R.drawable.fontsizebigmiddleen128, R.drawable.fontsizelargemiddleen128,
		R.drawable.fontsizesmallovalen128, R.drawable.fontsizebigovalen128, R.drawable.fontsizelargeovalen128,
		R.drawable.fontsizesmallovalfillen128, R.drawable.fontsizebigovalfillen128, R.drawable.fontsizelargeovalfillen128,
		R.drawable.fontsizesmallhorizonen128, R.drawable.fontsizebighorizonen128, R.drawable.fontsizelargehorizonen128
	};
	/**
	 * Seven entries indexed directly by getDemoPhoto2 with whatever index the caller passes; a
	 * value outside 0-6 makes that method return null.
	 */
	public static Integer[] demoPhoto2 = new Integer[] {
			R.drawable.normal2, R.drawable.bubble2, 
			R.drawable.circle2, R.drawable.link2,
			R.drawable.oval2,R.drawable.ovalfill2,
			R.drawable.horizontal2
	};
	public static Integer[] demoPhotoEn2 = new Integer[] {
			R.drawable.normalen2, R.drawable.bubbleen2, 
			R.drawable.circleen2,R.drawable.linken2,
			R.drawable.ovalen2,R.drawable.ovalfillen2,
			R.drawable.horizontalen2
	};
	/**
	 * Four consecutive drawables per group, 28 in total; getBackgroundDrawableBusStop takes a
	 * group index g and copies entries 4g to 4g+3. Group 3 is all null, so that method returns
	 * null for it.
	 */
	public static Integer[] backgroundDrawableBusStop = new Integer[] {
		//normal
		R.drawable.arrivaltimebggray,R.drawable.arrivaltimebgorange,R.drawable.arrivaltimebgdarker,R.drawable.arrivaltimebgblack,
		R.drawable.arrivaltimebggray,R.drawable.arrivaltimebgorange,R.drawable.arrivaltimebgdarker,R.drawable.arrivaltimebgblack,
		//circle
		R.drawable.circlebackgroundarrivaltimegray,R.drawable.circlebackgroundarrivaltimeorange,R.drawable.circlebackgroundarrivaltimedarker,R.drawable.circlebackgroundarrivaltimeblack,
		null,null,null,null,
		//oval
		R.drawable.arrivaltimeovalbggray,R.drawable.arrivaltimeovalbgorange,R.drawable.arrivaltimeovalbgdarker,R.drawable.arrivaltimeovalbgblack,
		R.drawable.arrivaltimeovalfillbggray,R.drawable.arrivaltimeovalfillbgorange,R.drawable.arrivaltimeovalfillbgdarker,R.drawable.arrivaltimeovalfillbgblack,
		R.drawable.arrivaltimeovalbggray,R.drawable.arrivaltimeovalbgorange,R.drawable.arrivaltimeovalbgdarker,R.drawable.arrivaltimeovalbgblack,
	};
	/**
	 * Same layout as backgroundDrawableBusStop, but group 3 has drawables and groups 4 and 6 use
	 * the shadow variants.
	 */
	public static Integer[] backgroundDrawableNearestArrivalAndNearestStop = new Integer[] {
		//normal
		R.drawable.arrivaltimebggray,R.drawable.arrivaltimebgorange,R.drawable.arrivaltimebgdarker,R.drawable.arrivaltimebgblack,
		R.drawable.arrivaltimebggray,R.drawable.arrivaltimebgorange,R.drawable.arrivaltimebgdarker,R.drawable.arrivaltimebgblack,
		//circle
		R.drawable.circlebackgroundarrivaltimegray,R.drawable.circlebackgroundarrivaltimeorange,R.drawable.circlebackgroundarrivaltimedarker,R.drawable.circlebackgroundarrivaltimeblack,
		R.drawable.arrivaltimebggray,R.drawable.arrivaltimebgorange,R.drawable.arrivaltimebgdarker,R.drawable.arrivaltimebgblack,
		//oval
		R.drawable.arrivaltimeovalshadowbggray,R.drawable.arrivaltimeovalshadowbgorange,R.drawable.arrivaltimeovalshadowbgdarker,R.drawable.arrivaltimeovalshadowbgblack,
		R.drawable.arrivaltimeovalfillbggray,R.drawable.arrivaltimeovalfillbgorange,R.drawable.arrivaltimeovalfillbgdarker,R.drawable.arrivaltimeovalfillbgblack,
		R.drawable.arrivaltimeovalshadowbggray,R.drawable.arrivaltimeovalshadowbgorange,R.drawable.arrivaltimeovalshadowbgdarker,R.drawable.arrivaltimeovalshadowbgblack,
	};
	/**
	 * One color per group read at index/3; null for groups 4 and 6, which callers receive as a
	 * null Integer.
	 */
	public static Integer[] arrivalTimeColorBusStop = new Integer[] {
		//normal
		Color.WHITE, Color.WHITE, Color.BLACK,Color.BLACK,
		null,Color.WHITE,null
	};
	public static Integer[] arrivalTimeColorNearestArrivalAndNearestStop = new Integer[] {
		//normal
		Color.WHITE, Color.WHITE, Color.BLACK,Color.WHITE,
		null,Color.WHITE,null
	};
	/**
	 * All seven entries are null, so getStopNameColor yields null for every style.
	 */
	public static Integer[] stopNameColor = new Integer[] {
		//normal
		null,null,null,null,
		null,null,null
	};
	/**
	 * Seven status strings per group read at index/3; groups 0-3 have rows of nulls, groups 4-6
	 * supply texts, and group 6 uses shorter forms.
	 */
	public static String[][] arrivalTimeText = new String[][] {
		//normal
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		new String[] {"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		new String[] {"未發車","不停靠","已末班","今停駛","未營運","將進站","下載中"},
	};
	/**
	 * English counterpart picked by getArrivalTimeText; only the group 6 row differs from
	 * arrivalTimeText, with six of its seven strings in English.
	 */
	public static String[][] arrivalTimeTextEn = new String[][] {
		//normal
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {null,null,null,null,null,null,null},
		new String[] {"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		new String[] {"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		new String[] {"NoInfo","不停靠","LastBus","NoServ","NoOpera","Arriving","Reading"},
	};
	/**
	 * Four values per group read at index/3; getTrianglePointerType returns the row array itself,
	 * so changes made by a caller affect every later call.
	 */
	public static Integer[][] trianglePointerType = new Integer[][] {
		//normal
		new Integer[] {0,0,0,0},
		new Integer[] {1,1,1,1},
		new Integer[] {0,2,0,0},
		new Integer[] {1,1,1,1},
		new Integer[] {0,1,0,0},
		new Integer[] {0,1,0,0},
		new Integer[] {0,1,0,0}
	};
	public static Integer[] borderBackground = new Integer[] {
		//normal
		null,null,null,null,
		null,null,null
	};
	/**
	 * Read with the group index itself, not index/3. A null entry means every city is accepted;
	 * only group 6 lists codes, each matched as "@" plus the code.
	 */
	public static String[] supportedCity = new String[] {
		//normal
		null,null,null,null,
		null,null,"@kee@tpe@tao@hsn@tch@tan@ksn@yil@kin@int@any@twn@sin@lon"
	};
	/**
	 * Group whose same-size style replaces a style that rejects a route; group 4 covers indices
	 * 12-14.
	 */
	static int notSupportedStyleIndex = 4;
	/**
	 * Per-group lists of "@"-prefixed route prefixes and group keys that isSupportedRouteId
	 * rejects; only group 6 has a list.
	 */
	public static String[] notSupportedRoute = new String[] {
		//normal
		null,null,null,null,
		null,null,"@smr@lot@hkb@hkb@hkg@hkt@hkf@cta@losgroup@bar@bru@dub@nyc@ire@ptl@rom@war@wdc@wil@wdt@octgroup@ctagroup"
	};
	/**
	 * Returns the first line of the settings file, or null when FileUtil gives null or an empty
	 * array.
	 */
	public static String readRecentLanguage2() {
		String[] str = FileUtil.readLine(recentLanguageFile);
		if(str != null && str.length > 0) {
			return str[0];
		}else {
			return null;
		}
	}
	/**
	 * Passes a one-element array so the name is written as a single line.
	 */
	public static void writeRecentLanguage2(String language) {
		String[] str = new String[1];
		str[0] = language;
		FileUtil.writeLine(recentLanguageFile, str);
	}
	
	/**
	 * Any exception is swallowed and the result of delete is ignored, so callers cannot tell
	 * whether the file was removed.
	 */
	public static void deleteSettingFile(){
		try {
			File f = new File(recentLanguageFile);
			if(f.exists()){
				f.delete();
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Number of style groups: 21 / 3 = 7.
	 */
	public static int getNType(){
		return fontName.length / 3;
	}


	/**
	 * Resolves the saved name to its index by linear search. A null read gives defaultIndex 13,
	 * but a name that matches nothing leaves ret at 0, the "small" style. The final range check
	 * catches a defaultIndex that falls outside fontName.
	 */
	public static int getFontIndex(){
		String fontStr = readRecentLanguage2();
		int ret = 0;
		if(fontStr != null) {
			for(int i = 0; i < fontName.length; i++) {
				if(fontStr.equals(fontName[i])) {
					ret = i;
					break;
				}
			}
		}else {
			ret = defaultIndex;
		}
		if(ret >= fontName.length || ret < 0) {
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Reads the file on each call; a locale starting with "en" in any case selects the English
	 * icon, and a null locale throws NullPointerException.
	 */
	public static int getFontIcon(String locale){
		int index = getFontIndex();

		if (locale.toLowerCase().startsWith("en")) {
			return fontIconEn[index];
		} else {
			return fontIcon[index];
		}
	}
	
	/**
	 * This and the lookups below it take a style index directly; an index outside 0-20 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getFontSize(int index){
		return fontSizeList[index];
	}

	public static int getCircleDigitFontSize(int index){
		return circleDigitFontSizeList[index];
	}
	
	public static boolean isExtraStyle(int index){
		return bIsExtraStyle[index];
	}
	public static boolean isBubbleType(int index){
		return bIsBubbleType[index];
	}
	public static boolean isMiddleType(int index){
		return bIsMiddleType[index];
	}
	
	public static String getFontName() {
		int index = getFontIndex();
		return fontName[index];
	}
	
	/**
	 * Cycles forward through all 21 styles, wrapping 20 back to 0.
	 */
	public static int getNextFontIndex(){
		int index = getFontIndex();
		return (index + 1) % fontName.length;
	}
	public static String getNextFont(){
		int index = getNextFontIndex();
		return fontName[index];
	}
	/**
	 * Saves the following style and returns its name; the local fontName shadows the field.
	 */
	public static String setNextFont(){
		String fontName = getNextFont();
		writeRecentLanguage2(fontName);
		return fontName;
	}

	
	/**
	 * An out-of-range index throws before anything is written.
	 */
	public static String setFontSize(int index){
		String fontName = RecentFontSize.fontName[index];
		writeRecentLanguage2(fontName);
		return fontName;
	}
	
	/**
	 * Resolves the saved style, then applies the same locale rule as getFontIcon.
	 */
	public static String getFontDesc(String locale) {
		int index = getFontIndex();
		if (locale.toLowerCase().startsWith("en")) {
			return fontDescEn[index];
		} else {
			return fontDesc[index];
		}
	}

	public static String getFontDesc(String locale, int index) {
		if (locale.toLowerCase().startsWith("en")) {
			return fontDescEn[index];
		} else {
			return fontDesc[index];
		}
	}
	/**
	 * Exceptions from a null locale or an index outside 0-6 are caught and give null.
	 */
	public static Integer getDemoPhoto2(String locale,int index){
		Integer photo = null;
		try{
			if (locale.toLowerCase().startsWith("en")) {
				photo = demoPhotoEn2[index];
			} else {
				photo = demoPhoto2[index];
			}
		}catch(Exception e){
			
		}
		return photo;
	}
	/**
	 * Takes a group index g, not a style index; e.g. g = 2 copies entries 8-11, the circle
	 * drawables. Returns a new four-element array, or null when the group's first entry is null or
	 * g is out of range.
	 */
	public static Integer[] getBackgroundDrawableBusStop(int index) {
		try{
			if(backgroundDrawableBusStop[index * 4] == null) {
				return null;
			}else {
				Integer[] ret = new Integer[4];
				for(int i = 0; i < 4; i++) {
					ret[i] = backgroundDrawableBusStop[index * 4 + i];
				}
				return ret;
			}
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Same rules as getBackgroundDrawableBusStop on the other table; here only an out-of-range g
	 * yields null, since no group starts with null.
	 */
	public static Integer[] getBackgroundDrawableNearestArrivalAndNearestStop(int index) {
		try{
			if(backgroundDrawableNearestArrivalAndNearestStop[index * 4] == null) {
				return null;
			}else {
				Integer[] ret = new Integer[4];
				for(int i = 0; i < 4; i++) {
					ret[i] = backgroundDrawableNearestArrivalAndNearestStop[index * 4 + i];
				}
				return ret;
			}
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Style index 13 maps to group 4 and returns null; index 15 maps to group 5 and returns
	 * Color.WHITE.
	 */
	public static Integer getArrivalTimeColorBusStop(int index) {
		return arrivalTimeColorBusStop[index/3];
	}
	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int index) {
		return arrivalTimeColorNearestArrivalAndNearestStop[index/3];
	}
	public static boolean isImgLineVisible(int index){
		return bIsImgLineVisible[index/3];
	}
	/**
	 * Unlike the other locale checks, this matches "en" anywhere in the string, not only at the
	 * start.
	 */
	public static String[] getArrivalTimeText(String mLanguage, int index) {
		if (mLanguage.toLowerCase().contains("en")) {
			return arrivalTimeTextEn[index/3];
		} else {
			return arrivalTimeText[index/3];
		}		
	}
	public static Integer[] getTrianglePointerType(int index) {
		return trianglePointerType[index/3];
	}
	/**
	 * Uses the style index directly, not index/3.
	 */
	public static Integer getVerticalImgLine(int index) {
		return verticalImgLine[index];
	}
	public static Integer getBorderBackground(int index) {
		return borderBackground[index/3];
	}
	public static Integer getStopNameColor(int index) {
		return stopNameColor[index/3];
	}
	/**
	 * Only the group 6 names (small8, medium8, large8) contain "8", so this reports whether the
	 * saved style belongs to group 6. It reads the file on each call.
	 */
	public static boolean getHorizontalFlag() {
		try{
			String fontName = getFontName();
			if(fontName.contains("8"))
				return true;
			return false;
		}catch(Exception e) {
			
		}
		return false;
	}
	public static boolean isSupportedCity(String cityCode, int index) {
		try{
			if(index < 0 || index >= supportedCity.length)return false;
			if (supportedCity[index] == null || supportedCity[index].contains("@"+cityCode))
				return true;
			return false;
		}catch(Exception e) {
			
		}
		return false;
	}
	/**
	 * Only the first three characters of routeId are compared, and the style index is turned into
	 * a group here. A prefix in one of the three city groups is rejected when the list holds that
	 * group's key; otherwise a literal "@" plus prefix match rejects it. Shorter IDs, null lists
	 * and any exception, such as a null routeId, count as supported.
	 */
	public static boolean isSupportedRouteId(int index, String routeId) {
		try{
			if(routeId.length() < 3)return true;
			routeId = routeId.substring(0,3);
			index = index / 3;
			if(notSupportedRoute[index] == null)return true;
			if(CityGroups.isLOSGroupCity(routeId) && notSupportedRoute[index].contains("@losgroup")) {
				return false;
			}
			if(DownloadEstimateTime.isCTAGroupCity(routeId) && notSupportedRoute[index].contains("@ctagroup")) {
				return false;
			}
			if(DownloadEstimateTime.isOCTGroupCity(routeId) && notSupportedRoute[index].contains("@octgroup")) {
				return false;
			}
			if (notSupportedRoute[index].contains("@"+routeId))
				return false;
			return true;
		}catch(Exception e) {
			
		}
		return true;
	}
	/**
	 * E.g. index 19 (medium8) with a rejected route gives 4 * 3 + 19 % 3 = 13, medium6, which
	 * keeps the size; supported routes keep their index.
	 */
	public static int getSupportedRouteStyleIndex(int index, String routeId) {
		if(!isSupportedRouteId(index, routeId)) {
			return notSupportedStyleIndex * 3 + (index % 3);
		}else {
			return index;
		}
	}
	/* 橫排圖片是否支援某條route */
	public static boolean isSupportedHorizontalRouteId(String routeId) {
		// Passing 18 makes isSupportedRouteId test the group 6 list.
		return isSupportedRouteId(horizontalStyleIndex, routeId);
	}
}
