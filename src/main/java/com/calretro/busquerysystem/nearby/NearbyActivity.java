/*
 * Shows places near one coordinate pair, grouped into category tabs, with the category list, map
 * search and detail views driven from here. onCreate loads the translation and place-type synonym
 * tables, shows a reverse-geocoded address, then runs ProcessSearchTask, which builds the tabs and
 * shows either an introduction with a weighted category chart or the category named in the intent.
 * A tab change, a speech result, a menu radius choice or a new location all end in
 * showNearbyTypeInfo. It either hands the search to an external map view or runs
 * ProcessStationTrainInfoTask, whose NearbyAPI result is filtered, sorted and bound to the list.
 * The handlers share lag, log, radius, m_iType, mSpeechInput, selectedTabIndex and allTabNames, so
 * showNearbyTabSet must run before any of them.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.ChoosePlaceActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyActivity extends Activity{
	/**
	 * List adapter for the current result pages; it is replaced on a first page and reused for
	 * later pages, and waited on in onDestroy.
	 */
	public AdaptorNearby adaptor;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    static final int RESULT_SPEECH = 1;
    static final int RESULT_PLACE = 2;
    static final int RESULT_GOOGLEMAP = 3;
	public Menu mMenu;
	public String mLanguage;
	public ArrayList<String> allTabNames;
	public TabHost mTabHost;			
	/**
	 * Synonym table for place-type words, applied to speech results before they are matched
	 * against the known categories.
	 */
	public SynonymProcess sp;	
	/**
	 * Translation table that translation() uses; it also decides which category tabs are shown.
	 */
	public SynonymProcess spTranslation;	
	public Context mContext;
	public Activity mActivity;
	/**
	 * Shared by both AsyncTasks: each task's onPreExecute replaces it, and its onPostExecute
	 * dismisses it.
	 */
	ProgressDialog barProgressDialog;
	
	public ListView lvDetailInfo;

	public String mTitle;
	public String title;
	public String selectedDate;
	/**
	 * Static chart HTML; when it is non-null, FoamTreeTask returns it as is instead of rebuilding
	 * it.
	 */
	public static String nearbyTypeCache = null;
	/**
	 * Static value that is overwritten by each result query with whatever getNearbySearchParameter
	 * returns, either this path or bundled CSV text.
	 */
	public static String tmpDownloadFolder = Config.rootPath+"/tmpDownload";
	public static String SpeechRecognition = "語音辨識";
	public static String mTrailType = "TRA";
	/**
	 * Static, so the ad loads once per process; onCreate resets it to false for each new activity
	 * instance.
	 */
	public static boolean adsShowed = false;
	/**
	 * CSV text read from the bundled toilet resource on first use and kept for the life of the
	 * process.
	 */
	public static String toiletData = null;
	/**
	 * City codes for which the bike category is queried by index from local data; for any other
	 * city it is searched by keyword.
	 */
	public static ArrayList<String> supportedBikeCity = new ArrayList<String>(Arrays.asList("any","twn","kee","tpe","hsn","tao","tch","tan","ksn","int","sin"));	
	
	public String mShowTab;
	public String mShowMap;
	public String mInstruction;
	public String mStationTitle;
		
	public int nearStationIndex = -1;
	
	/**
	 * Centre of every search and distance calculation; set from intent extras and replaced when
	 * another location is chosen.
	 */
	public double lag=0, log=0;
	public int DEFAULT_RADIUS = 1000;
	public double radius = DEFAULT_RADIUS;
	/**
	 * Index into radiusList and radiusItemId; it is -1 when the requested radius is not in the
	 * list. The default of 1 matches DEFAULT_RADIUS of 1000.
	 */
	public int currentSelectedRadiusIndex = 1;
	/**
	 * Parallel to radiusList: menu item i selects radiusList[i], for example nearbymenu_3000 at
	 * index 3 gives 3000.
	 */
	public int[] radiusItemId = new int[]{R.id.nearbymenu_500,R.id.nearbymenu_1000,R.id.nearbymenu_2000,R.id.nearbymenu_3000,R.id.nearbymenu_5000,R.id.nearbymenu_7000};
	public int[] radiusList = new int[]{500,1000,2000,3000,5000,7000};
	
	/**
	 * Raw recognised speech from the last keyword search. It is cleared whenever a category is
	 * picked, so changeRadius and mapSearch can tell a keyword search from a category search.
	 */
	public String mSpeechInput ="";	
	/**
	 * Query mode of the last search: 0 means a category identified by its index, 1 means a keyword
	 * or a special category searched by name.
	 */
	public int m_iType = 0;	
	
	/**
	 * Set once the category chart has been bound, so loadingFoamTreeTask will not start it again
	 * for this activity.
	 */
	public boolean bShowedFoamTree = false;
	/**
	 * Category chosen by name or from the intent. It stands in for the hidden tab when
	 * changeRadius or mapSearch needs a category.
	 */
	public int selectedTabIndex = -1;
		
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(NearbyActivity.this)));    	
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		adsShowed = false;
		Intent intent = getIntent();
		// A missing language extra defaults to Chinese; only the value En switches menus,
		// recogniser language and geocoder locale to English.
		mLanguage = intent.getStringExtra("Language");
		
		if(mLanguage==null)
			mLanguage = "Zh_tw";
		spTranslation=new SynonymProcess();   
		String translationFile=getResources().getString(R.string.translationnearby);
		if(translationFile==null || translationFile.isEmpty())
			translationFile="translationnearbyactivity";
		spTranslation.readSynonym(getResources().openRawResource(
	        		  getResources().getIdentifier(translationFile, "raw", getPackageName())));
		
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);				
		mTitle = intent.getStringExtra("Title");
		if(mTitle==null)			
			mTitle = translation("目前位置");
		mShowTab = intent.getStringExtra("query");
		mShowMap = intent.getStringExtra("ShowOnMap");
		mInstruction = intent.getStringExtra("showInstruction");
		int iRadius = intent.getIntExtra("RADIUS", 1000);

		// The button for choosing another location is shown only when Config.enableAPIFlag is set.
		Button btn = (Button)findViewById(R.id.btnNearbyNewLocation);

		if(Config.enableAPIFlag)
		{
			btn.setText(translation("搜尋其它地點"));
			btn.setOnClickListener(clickOtherLocation);					
		}
		else
			btn.setVisibility(View.GONE);

		// Reverse-geocodes lag/log on the calling thread and shows the first address line.
		showAddress();
		// The index is set from the requested radius. A value that is not in radiusList leaves the
		// index at -1, so no menu item is checked, while the query still uses the raw radius.
		setCurrentSelectedRadiusIndex(iRadius);
		radius = iRadius;
		mContext = this;
		mActivity = this;
		sp = new SynonymProcess();
		sp.readSynonym(getResources().openRawResource(
				getResources().getIdentifier("synonymplacetypes", "raw", getPackageName())));
		
		lvDetailInfo = (ListView)findViewById(R.id.lvNearbyTab);			
		mTabHost = (TabHost) findViewById(R.id.tabHost);
		if(mShowTab!=null)
			showADS();

		// setup() must precede the addTab calls that ProcessSearchTask makes later through
		// showNearbyTabSet.
		mTabHost.setup();     			
		getActionBar().setTitle(mTitle + " " + translation("附近的食衣住行育樂資訊"));
		loadingNearbyTask();
		writeRouteLog(mShowTab);
	}		
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		if(adaptor!=null)
			adaptor.waitDownloadComplete();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (mLanguage.equals("En"))
	        getMenuInflater().inflate(R.menu.nearbyen, menu);
		else
	        getMenuInflater().inflate(R.menu.nearby, menu);
            
        mMenu = menu;        
        setMenuItemCheck();
        MenuItem mi = menu.findItem(R.id.nearbymenu_scope);
        Menu subMenu = mi.getSubMenu();
        Translation.translateMenu(subMenu);
        return true;
    }
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {  		
    	boolean bHandle = true;    	    	
    	
        switch (item.getItemId()) {
            case android.R.id.home:                
        	    finish();                           	    	          
                break;
            case R.id.nearbymenu_speechrecognition :
            	speechRecognition();
            	break;
            case R.id.nearbymenu_mapsearch:
            	mapSearch();
            	break;
            case R.id.nearbymenu_streetview:
            	// Any failure to open the street view screen is swallowed.
            	try
            	{
	        		Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
	                intent.putExtra("lagitude", lag);
	                intent.putExtra("logitude", log);
	                intent.putExtra("Title", mTitle);
	                intent.putExtra("Language", mLanguage);
	                startActivity(intent);
            	}
            	catch (Exception e) {
				}
            	break;
            default:
            	// Finds the clicked item's position in radiusItemId and applies the radius at the
            	// same position, then reruns the current search through changeRadius.
            	int itemid = item.getItemId();
            	int selectedIndex = -1;
            	for(int i =0;i < radiusItemId.length;i++)
            	{
            		if(itemid == radiusItemId[i])
            		{
            			selectedIndex = i;
            			break;
            		}
            	}
            	if(selectedIndex >= 0)
            	{
            		radius = radiusList[selectedIndex];
            		currentSelectedRadiusIndex = selectedIndex;
            		changeRadius();
            		setMenuItemCheck();
            	}
            	else
            		bHandle = super.onOptionsItemSelected(item);
        }          
               
        return bHandle;
    }
	
	public void setMenuItemCheck()
	{
		try
		{				
			MenuItem item = mMenu.findItem(R.id.nearbymenu_scope);
			Menu menu2 = item.getSubMenu();
			for(int j=0;j < radiusItemId.length;j++)
			{
				MenuItem item2 = menu2.findItem(radiusItemId[j]);
				if(j==currentSelectedRadiusIndex)				
					item2.setChecked(true);
				else 
					item2.setChecked(false);
			}			
		}
		catch (Exception e) {
		}
	}
	
	public void setCurrentSelectedRadiusIndex(int radiusInput)
	{
		int selectedIndex = -1;
		for(int i =0;i < radiusList.length;i++)
    	{
    		if(radiusInput == radiusList[i])
    		{
    			selectedIndex = i;
    			break;
    		}
    	}		
		currentSelectedRadiusIndex = selectedIndex;
	}
	
    public void showNearbyTabSet()
    {    	   	    	                
        allTabNames = new ArrayList<String>();         

    	for(int i=0;i < NearbyTypes.AllTypeName.length;i++){
    		String name = translation(NearbyTypes.AllTypeName[i]);    		
    		HashMap<String, ArrayList<String>> synonymSet= spTranslation.getSynonymSet();    		
    		ArrayList<String> temp = synonymSet.get(NearbyTypes.AllTypeName[i]);    		
    		// A category with no entry in the translation table gets an empty name and its tab is
    		// hidden, which keeps the index positions intact.
    		if(temp==null)
    			name="";
    		allTabNames.add(name);
    	    TabHost.TabSpec photospec = mTabHost.newTabSpec(name);		
    	    photospec.setIndicator(name);
    	    photospec.setContent(R.id.lvNearbyTab);
    	    mTabHost.addTab(photospec);    	
    	    
    	    if(name.isEmpty())
    	    	mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);    	    	
    	} 
    	
    	// Styles only the category tabs, not the hidden tab added below.
    	for(int i=0;i<NearbyTypes.AllTypeName.length;i++){    		
    		TextView x = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);    		
			x.setTextSize(15);
			x.setAllCaps(false);		
			x.setMaxWidth(220);
			x.setSingleLine(true);		
			x.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));			
    	}
    	// Extra invisible tab at index AllTypeName.length, used as the no-category state.
    	// changeRadius and mapSearch map it to selectedTabIndex or 0, and showNearbyDetail maps it
    	// to 0.
    	int hiddenTabIndex = NearbyTypes.AllTypeName.length;
    	TabHost.TabSpec photospec = mTabHost.newTabSpec("");		
	    photospec.setIndicator("");
	    photospec.setContent(R.id.lvNearbyTab);
	    mTabHost.addTab(photospec); 
	    mTabHost.getTabWidget().getChildTabViewAt(hiddenTabIndex).setVisibility(View.GONE);    	    
	    // The listener is attached only after these setCurrentTab calls, so choosing the initial
	    // tab does not trigger a query through clickTab.
	    mTabHost.setCurrentTab(1);
    	
    	if(mShowTab==null)
    		mTabHost.setCurrentTab(hiddenTabIndex);
    	else
    	{
    		// If the requested name is not a known category, the tab stays at index 1 and no query
    		// starts here; ProcessSearchTask then calls showNearbyName with the same name.
    		int index = NearbyTypes.getNameIndex(mShowTab);
    		if(index>=0)
    		{    			
    			selectedTabIndex = index;
    			mTabHost.setCurrentTab(index);
    		}
    	}
        mTabHost.setOnTabChangedListener(clickTab);        
    }
    
    TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener()
    {
		@Override
		public void onTabChanged(String tabId){						
			// tabId is the tab tag, which is the translated category name, so indexOf turns it
			// back into the category index. An unknown tag does nothing beyond the ad and log
			// calls.
			showADS();
			writeRouteLog(tabId);
			int index = allTabNames.indexOf(tabId);		
			if(index >= 0)
			{
				mSpeechInput = "";
				if(NearbyTypes.specialNameIndex.contains(index))	
				{
					// Special categories are searched by name in keyword mode (1). The one
					// exception is bike in a city listed in supportedBikeCity, which like ordinary
					// categories is searched by index in mode 0.
					if(index==NearbyTypes.bikeIndex && Config.cityId!=null && Config.cityId.size()>0 && supportedBikeCity.contains(Config.cityId.get(0)))
						showNearbyTypeInfo(index+"",null,0);
					else
					 	showNearbyTypeInfo(NearbyTypes.AllTypeName[index],null,1);
				}
				else
					showNearbyTypeInfo(index+"",null,0);
				
				scrollToCurrentTab();
			}
		}    	
    };
    
    public void showNearbyInfoListView(NearbyQueryInfo nearbyInfoList, String lastToken)
    {
    	// sort by distance
    	sortNearbyInfoList(nearbyInfoList);
    	   	    	
    	if (lastToken == null) {
			if(adaptor!=null)
				adaptor.waitDownloadComplete();
			adaptor = null;
	    	adaptor = new AdaptorNearby(mActivity, mContext, nearbyInfoList, lag, log, mLanguage);		           		
	    	lvDetailInfo.setAdapter(adaptor);
		} else {
			adaptor.setData(nearbyInfoList);
			adaptor.notifyDataSetChanged();
		}
    		        	        
        lvDetailInfo.setOnItemClickListener(lvClickNearbySight);
        
        lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDetailInfo.setItemsCanFocus(true);		        
    }
    
    public void sortNearbyInfoList(NearbyQueryInfo nearbyInfoList)
    {
    	try {
			ArrayList<NearbyInfo> niList = nearbyInfoList.nearbyInfoList;
			
			if(niList!=null && niList.size()>0)
			{
				Collections.sort(niList, new Comparator<NearbyInfo>() {			
					@Override
					public int compare(NearbyInfo arg0, NearbyInfo arg1) {			    
					    double distance0  = GPSDistance.GetDistance(arg0.lat, arg0.log, lag, log);
					    double distance1 = GPSDistance.GetDistance(arg1.lat, arg1.log, lag, log);    
					    
					    // Gives an explicit -1, 0 or 1 instead of subtracting doubles, so
					    // distances that differ by less than 1 still order correctly.
					    return distance0 > distance1 ? 1 : distance0 < distance1 ? -1 : 0; 
					}    			
				});
			}
		} catch (Exception e) {			
			e.printStackTrace();			
		}
    }

    public void showNearbyIntroduction(String speechInput, String textInstruction)
    {
    	AdaptorNearbyInstruction adapter = new AdaptorNearbyInstruction(mActivity, speechInput, textInstruction, mLanguage);  
    	lvDetailInfo.setAdapter(adapter);    	
    }
    
    public static String getNearbySearchParameter(Context context, String cityCode, String type)
	{
    	String tmpDownloadFolder =Config.rootPath+"/tmpDownload";
				    	
    	// The toilet data is read once and cached in the static toiletData, so later calls skip
    	// the resource read.
    	if(type.equals("toilet"))
		{		
			if(toiletData==null)
			{
				StringBuilder sb = new StringBuilder();
				try	
				{
					String temp[] = FileUtil.readLine(context.getResources().openRawResource(
							context.getResources().getIdentifier("toilet", "raw", context.getPackageName())));
					for(int i=0;i < temp.length;i++)
					{				
						if(i > 0)
							sb.append("\n");
						sb.append(temp[i]);
					}
				}
				catch(Exception ex)
				{
					
				}
				toiletData = sb.toString();
			}
			tmpDownloadFolder = toiletData;
		}
    	
    	// For tpe and ntp the default file is kept; the other listed cities each select their own
    	// resource.
    	if(type.equals("trafficcamera") && (cityCode.equals("hkb") || cityCode.equals("lon") || cityCode.equals("tpe") || cityCode.equals("ntp") || cityCode.equals("ksn") || cityCode.equals("tch") || cityCode.equals("tan")))
		{
			StringBuilder sb = new StringBuilder();
			try	
			{
				String csvFile ="tpentptrafficimage";
				if(cityCode.equals("hkb"))
					csvFile="hktrafficimage";
				else if(cityCode.equals("lon"))
					csvFile="londontrafficimage";
				else if(cityCode.equals("ksn"))
					csvFile="kstrafficimage";
				else if(cityCode.equals("tch"))
					csvFile="taichungtrafficimage";
				else if(cityCode.equals("tan"))
					csvFile="tainantrafficimage";
				
				String temp[] = FileUtil.readLine(context.getResources().openRawResource(
						context.getResources().getIdentifier(csvFile, "raw", context.getPackageName())));
				for(int i=0;i < temp.length;i++)
				{				
					if(i > 0)
						sb.append("\n");
					sb.append(temp[i]);
				}
			}
			catch(Exception ex)
			{
				
			}
			tmpDownloadFolder = sb.toString();
		}
    	
    	
    	// The inner selection covers exactly the cities in this outer condition, so csvFile is
    	// never left empty.
    	if(type.equals("speedcamera") &&
				(cityCode.equals("lon") || cityCode.equals("nyc") || cityCode.equals("wdc") || 
				cityCode.equals("kee") || cityCode.equals("tpe") || cityCode.equals("tao") ||
				cityCode.equals("hsn") || cityCode.equals("tch") || cityCode.equals("tan") || 
				cityCode.equals("ksn") || cityCode.equals("yil") || cityCode.equals("int") || 
				cityCode.equals("any") || cityCode.equals("twn") || cityCode.equals("kin")))
		{
			StringBuilder sb = new StringBuilder();
			try	
			{
				String csvFile = "";
				if(cityCode.equals("lon"))
					csvFile = "londonspeedcamera";
				else if(cityCode.equals("nyc"))
					csvFile = "newyorkspeedcamera";
				else if(cityCode.equals("wdc"))
					csvFile = "washingtonspeedcamera";
				else if(cityCode.equals("kee") || cityCode.equals("tpe") || cityCode.equals("tao") || 
						cityCode.equals("hsn") || cityCode.equals("tch") || cityCode.equals("tan") || 
						cityCode.equals("ksn") || cityCode.equals("yil") || cityCode.equals("int") || 
						cityCode.equals("any") || cityCode.equals("twn") || cityCode.equals("kin"))
					csvFile = "speedcameratw";
				
				String temp[] = FileUtil.readLine(context.getResources().openRawResource(
						context.getResources().getIdentifier(csvFile, "raw", context.getPackageName())));
				for(int i=0;i < temp.length;i++)
				{				
					if(i > 0)
						sb.append("\n");
					sb.append(temp[i]);
				}
			}
			catch(Exception ex)
			{
				
			}
			tmpDownloadFolder = sb.toString();
		}
    	
    	
    	// Concatenates four resources into one text. A separator is added only once the builder
    	// holds text, so leading empty lines add no newline.
    	if(type.equals("highwaycamera"))
		{
			StringBuilder sb = new StringBuilder();
			try	
			{
				String csvFile[] = new String[]{"highwaytrafficimage","kstrafficimage","taichungtrafficimage","tainantrafficimage"};
				
				for(int k=0;k < csvFile.length;k++)
				{
					String temp[] = FileUtil.readLine(context.getResources().openRawResource(
							context.getResources().getIdentifier(csvFile[k], "raw", context.getPackageName())));
					for(int i=0;i < temp.length;i++)
					{				
						if(!sb.toString().isEmpty())
							sb.append("\n");
						sb.append(temp[i]);
					}
				}
			}
			catch(Exception ex)
			{
				
			}
			tmpDownloadFolder = sb.toString();
		}
    	
    	
    	// Parking lot data exists only for tpe; other cities get the default path.
    	if(type.equals("parkinglot") && cityCode.equals("tpe"))
		{
			StringBuilder sb = new StringBuilder();
			try	
			{
				String csvFile[] = new String[]{"parkinglottpe"};
				
				for(int k=0;k < csvFile.length;k++)
				{
					String temp[] = FileUtil.readLine(context.getResources().openRawResource(
							context.getResources().getIdentifier(csvFile[k], "raw", context.getPackageName())));
					for(int i=0;i < temp.length;i++)
					{				
						if(i > 0)
							sb.append("\n");
						sb.append(temp[i]);
					}
				}
			}
			catch(Exception ex)
			{
				
			}
			tmpDownloadFolder = sb.toString();
		}    	
    	
    	if(type.equals("bike"))
		{
			StringBuilder sb = new StringBuilder();
			try	
			{				
				String[] temp = new String[1];
				// For sin the result is an empty string instead of bundled bike data.
				if(cityCode.equals("sin")){					
					temp[0] = "";
				}
				else
				{					
					temp = FileUtil.readLine(context.getResources().openRawResource(
									context.getResources().getIdentifier("motcbike", "raw", context.getPackageName())));
				}
				
				for(int i=0;i < temp.length;i++)
				{				
					if(i > 0)
						sb.append("\n");
					sb.append(temp[i]);
				}
			}
			catch(Exception ex)
			{
				
			}
			tmpDownloadFolder = sb.toString();
		}
		
		return tmpDownloadFolder;
	}
    
    
    public String getNearbySearchType(int iType, String typeName)
    {
    	String type = "";
    	try
    	{
	    	if(iType==0)
	    	{
	    		if(!typeName.isEmpty())
	    		{
	    			int index = Integer.parseInt(typeName);
		    		if(index>=0 && index < NearbyTypes.AllType.length)
		    		{
			    		type = NearbyTypes.AllType[index];
			    		String typeName2 = NearbyTypes.AllTypeName[index];		    		
			    		type += "@@" + typeName2;
		    		}
		    		else
		    			type = typeName;
	    		}
	    	}
	    	else
	    	{
	    		// In mode 1 the name is used as the keyword, except that the bike category name is
	    		// replaced by the bikekeyword string resource when it is set.
	    		type = typeName;
	    		if(type.equals(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex]))
	    		{
	    			String bikeKeyword = getResources().getString(R.string.bikekeyword);
	    			if(bikeKeyword!=null && !bikeKeyword.isEmpty())
	    				type = bikeKeyword;
	    		}
	    	}
    	}
    	catch (Exception e) {
		}
    	return type;
    }
    
    public void showNearbyTypeInfo(String typeName, String nextToken, int iType)
    {    	
    	m_iType = iType;
    	
    	try
    	{
	    	if(!Config.enableAPIFlag)
	    	{
		    	String nearbySearchType = getNearbySearchType(iType, typeName);
		    	String type = "";
				// Splits type id from display name. A keyword search has no @@, so type stays
				// empty and is treated as an external search.
				if(nearbySearchType.contains("@@"))
				{
					type = nearbySearchType.split("@@")[0];
					nearbySearchType = nearbySearchType.split("@@")[1];
				}
				
				nearbySearchType = translation(nearbySearchType);
				
	    		// The name poi, in any case, is sent as Attractions.
	    		if(nearbySearchType.equalsIgnoreCase("poi"))
	    			nearbySearchType="Attractions";
	    					    	
	    		// Without the API, only types backed by local data (see isGoogleSearchType)
	    		// continue to the query task; all others open an external map and return. An
	    		// exception here also falls through to the task.
	    		if(type.isEmpty() || isGoogleSearchType(type))
	    		{
	    			startGoogleSearch(lag, log, nearbySearchType);
	    			return;
	    		}    			
	    	}
    	}
    	catch (Exception e) {
		}
    	
    	ProcessStationTrainInfoTask psTask = new ProcessStationTrainInfoTask();  
    	// Task parameters travel as one list in the fixed order type name, next-page token, mode
    	// as text; doInBackground reads them back by position.
    	ArrayList<String> params = new ArrayList<String>();
    	params.add(typeName);
    	params.add(nextToken);
    	params.add(iType+"");
    	psTask.execute(params);
    	
    }
    
    public void startGoogleSearch(double lag, double log, String httpName)
    {
    	try
    	{
    		showADS();
    		if(Config.googleMapType==1)
    		{
    			// The in-app map receives the menu radius, or 300 when the index is -1, for
    			// example after an intent radius that is not in the list.
    			int radius = 300;
    			if(currentSelectedRadiusIndex>=0 && currentSelectedRadiusIndex < radiusList.length)
    				radius = radiusList[currentSelectedRadiusIndex];
	    		
	    		Intent intent5 = new Intent(mContext, NearbyGoogleMapActivity.class);
				intent5.putExtra("lagitude", lag);
				intent5.putExtra("logitude", log);
				intent5.putExtra("Title", httpName);
				intent5.putExtra("Language", mLanguage);
				intent5.putExtra("RADIUS", radius);								
				startActivityForResult(intent5, RESULT_GOOGLEMAP);
    		}
    		else
    		{
    			String zoomStr = "";
				// Builds a geo URI such as geo:25.0,121.5?q=Bakery with the query URL-encoded,
				// restricted to the maps app package. If no matching app exists, the exception is
				// swallowed.
				String httpStr = "geo:"+lag+","+log+"?"+zoomStr+"q="+Uri.encode(httpName);
				Uri uri1 = Uri.parse(httpStr);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri1); 
				intent.setPackage("com.google.android.apps.maps"); 
				startActivityForResult(intent, RESULT_GOOGLEMAP);
				
    		}
		} 
		catch (Exception e) {		
		}
    }
        
    public void filterNearbyInfoByDistance(NearbyQueryInfo nearbyQueryInfo, boolean sortFlag)
    {
    	ArrayList<NearbyInfo> nearbyInfoList = nearbyQueryInfo.nearbyInfoList;
    	for(int i=0;i < nearbyInfoList.size();i++)
		{
			NearbyInfo ni = nearbyInfoList.get(i);
			double distance = GPSDistance.GetDistance(lag, log, ni.lat, ni.log);
			if(distance > radius)
			{
				nearbyQueryInfo.nextToken = null;
				nearbyInfoList.remove(i);
				i--;
			}
		}
    	
    	if(sortFlag)
    	{
    	    // sort by distance
    	    Collections.sort(nearbyInfoList, new Comparator<NearbyInfo>() {        
                @Override
            	public int compare(NearbyInfo arg0, NearbyInfo arg1) {
            		double distance0 = GPSDistance.GetDistance(lag, log, arg0.lat, arg0.log);    
            		double distance1 = GPSDistance.GetDistance(lag, log, arg1.lat, arg1.log);    
            		
            	    return distance0 > distance1 ? 1 : distance0 < distance1 ? -1 : 0; 
            	}    			
    		});			
    	}
    }
    
    public void loadingNearbyTask()
    {    	
    	ProcessSearchTask psTask = new ProcessSearchTask(this);        
        psTask.execute();    	
    }
    
    public void showNearbyName(String callName)
    {
    	try
    	{
	    	if(Translation.translation("特定商店").equals(callName))
	    		speechRecognition();
	    	else
	    	{
				callName = translation(callName);
				int index = allTabNames.indexOf(callName);

				if(index >= 0)
				{
					// Remembered so that later radius changes and map searches can recover this
					// category while the hidden tab is current.
					selectedTabIndex = index;
					mSpeechInput = "";
					if(NearbyTypes.specialNameIndex.contains(index))	
					{
						if(index==NearbyTypes.bikeIndex && Config.cityId!=null && Config.cityId.size()>0 && supportedBikeCity.contains(Config.cityId.get(0)))						
							showNearbyTypeInfo(index+"",null,0);
						else
							showNearbyTypeInfo(NearbyTypes.AllTypeName[index],null,1);
					}
					else		
						showNearbyTypeInfo(index+"",null,0);
					
					// Scrolling is delayed 100 ms on a timer, then posted to the UI thread by
					// TimerScrollToCurrentTab, because view methods must run there.
					Util.scheduleOnce(new TimerScrollToCurrentTab(), 100);															
				}
	    	}
    	}
    	catch (Exception e) {		
		}    	
    }
    
    public class TimerScrollToCurrentTab extends TimerTask{
		@Override
		public void run() {			
			runOnUiThread(new Runnable() {                                      
				@Override
				public void run() {
					scrollToCurrentTab();
				}
			});
		}
	};
    
    public void scrollToCurrentTab()
    {
		View v = mTabHost.getCurrentTabView();
        HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.svNearby);
        int scrollPos = v.getLeft() - (sv.getWidth() - v.getWidth()) / 2;
        sv.smoothScrollTo(scrollPos, 0);    	
    }
                
    View.OnClickListener clickOtherLocation = new View.OnClickListener(){
    	@Override
		public void onClick(View arg0) {
    		searchOtherLocation();		
		}    	
    };
    
    AdapterView.OnItemClickListener lvClickNearbySight = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {		
			// An entry with an empty name is treated as a request for the next page: its
			// photoReference holds the mode and its placeId the token. Other entries open details
			// only when they have a placeId. Parse or cast errors are ignored.
			try{
				NearbyInfo ni = (NearbyInfo)parent.getItemAtPosition(position);
				if(ni.name.isEmpty() )
				{
					int iType = Integer.parseInt(ni.photoReference);
					showNearbyTypeInfo("",ni.placeId,iType);
				}
				else if(!ni.placeId.isEmpty())
					showNearbyDetail(ni);				
			}
			catch (Exception e) {
			}
		}    	
    };

    public void showNearbyDetail(NearbyInfo ni)
    {    	
    	Intent intent = new Intent(mContext, NearbyDetailActivity.class);
        intent.putExtra("lagitude", lag);
        intent.putExtra("logitude", log);
        intent.putExtra("placelagitude", ni.lat);
        intent.putExtra("placelogitude", ni.log);
        intent.putExtra("speechinput", ni.placeId);
        intent.putExtra("Title", ni.name);
        intent.putExtra("address", ni);
        intent.putExtra("Language", mLanguage);
        
        String type="";
        
        try
        {
	        // For category searches the current tab gives the type id, with the hidden tab mapped
	        // to index 0. Keyword searches send an empty type.
	        if(m_iType==0)
	        {
	        	int index = mTabHost.getCurrentTab();
	        	String indexStr = index + "";
	        	if(index==NearbyTypes.AllTypeName.length)
	        	{
	        		indexStr = "0";
	        	}
	        	type = NearbyTypes.AllType[Integer.parseInt(indexStr)];
	        }	        	
        }
        catch (Exception e) {
		}
        
        intent.putExtra("querytype", type);        
        if (!mTitle.isEmpty())
        	intent.putExtra("query", mTitle);
        else
        	intent.putExtra("query", translation("目前位置"));
 
        startActivity(intent);
    }
    
    AdapterView.OnItemClickListener lvClickMic2 = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {		
			speechRecognition();					
		}    	
    };
    
    View.OnClickListener clickMic = new View.OnClickListener(){
    	@Override
		public void onClick(View arg0) {
    		speechRecognition();
		}
    };
    
    public void speechRecognition() {
    	// Asks for up to three web-search-style results in English or Traditional Chinese;
    	// onActivityResult uses only the first one. A device without a recogniser shows a short
    	// toast.
    	try {    		
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (mLanguage.equals("En"))
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-us");
			else
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
    		
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);            
			if (mLanguage.equals("En"))
            	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
			else
	            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));            
            startActivityForResult(intent, RESULT_SPEECH);
        } catch (ActivityNotFoundException a) {              	        	
        	ToastCompat.makeText(getApplicationContext(), "Recognizer not present",
                    Toast.LENGTH_SHORT).show();       	       
        }
        catch(Exception ex)
        {        	        	
        }
        catch (Throwable e) {			
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a map view that was opened for an intent category loads the category
        // chart, unless it has already been shown.
        if (requestCode == RESULT_GOOGLEMAP){
        	try
        	{
        		if(mShowTab!=null)
        		{
        		    loadingFoamTreeTask(this);
        		}
    		} catch (Exception e) {}
        }        
        if (requestCode == RESULT_SPEECH) {                                     
            if (resultCode == RESULT_OK) {                     
                showADS();
                // The raw first match is kept in mSpeechInput, and the synonym-replaced form is
                // used to decide between a category and a keyword.
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);                                                   
                String place = matches.get(0);
                mSpeechInput = place;
                ToastCompat.makeText(mContext, place, Toast.LENGTH_SHORT).show();
                place = NearbyTypes.matchConfusingName(sp.replaceSynonym(place));
                writeRouteLog(place);
                String type = NearbyTypes.getType(place);
                
                // A recognised category only switches tabs, which leaves the query to clickTab.
                // Unrecognised text is searched as a keyword in mode 1.
                if(type!=null)
                {                	
                	int r = NearbyTypes.getNameIndex(place);                	
                	if(r != -1)
                	{
                		mTabHost.setCurrentTab(r);                		
                	}                	
                }
                else
                	showNearbyTypeInfo(place,null,1);                           
            }                     
        }                
        else if (requestCode == RESULT_PLACE){
        	if (resultCode == RESULT_OK) {        		        		        		

        		String title = data.getStringExtra("ShortAddress");
        		if(title!=null){        		
        			this.getActionBar().setTitle(title);
        			mTitle = title;
        		}
        		lag = data.getDoubleExtra("lagitude", 0);
        		log = data.getDoubleExtra("logitude", 0);        				
    			showADS();
    			showAddress();
    			changeRadius(); 			    		
    		}
        }                                                     
    }                
    
    public void changeRadius()
    {
    	if(m_iType==0)
    	{
        	int index = mTabHost.getCurrentTab();    
        	int iType = index;
        	if(index==NearbyTypes.AllTypeName.length)
        	{
        		if(selectedTabIndex!=-1)
        			iType = selectedTabIndex;
        		else
        			iType = 0;
        	}
        	showNearbyTypeInfo(iType+"",null,0);
    	}    		                    		
    	else
    	{
    		if(!mSpeechInput.isEmpty())
    		{
    			showNearbyTypeInfo(mSpeechInput,null,1);	    				
    		}
    		else
    		{
    			String callName = mTabHost.getCurrentTabTag();
    			int index = mTabHost.getCurrentTab();
				if(callName!=null && NearbyTypes.specialNameIndex.contains(index))
				{
					showNearbyTypeInfo(NearbyTypes.AllTypeName[index],null,1);
				}
    		}
    	}
    }
    
    public void mapSearch()
    {
    	String searchTerm = "0";
    	if(m_iType==0)
    	{
        	int index = mTabHost.getCurrentTab();
        	String indexStr = index + "";
        	if(index==NearbyTypes.AllTypeName.length)
        	{
        		if(selectedTabIndex!=-1)
        			indexStr = selectedTabIndex+"";
        		else
        			indexStr = "0";
        	}
        	searchTerm = indexStr;
    	}    		                    		
    	else
    	{
    		if(!mSpeechInput.isEmpty())
    		{
    			searchTerm = mSpeechInput;
    		}
    		else
    		{
    			String callName = mTabHost.getCurrentTabTag();
    			int index = mTabHost.getCurrentTab();
				if(callName!=null && NearbyTypes.specialNameIndex.contains(index))
				{
					searchTerm = NearbyTypes.AllTypeName[index];
				}
    		}
    	}
    	
    	String cityCode ="tpe";
    	if(Config.cityId!=null && Config.cityId.size() > 0)
    		cityCode = Config.cityId.get(0);
    	
    	String nearbySearchType = getNearbySearchType(m_iType, searchTerm);
    	
    	try
    	{
	    	if(!Config.enableAPIFlag)
	    	{
		    	String searchName = nearbySearchType;
		    	String type = "";
				// Only the category name is translated here; a keyword passes through unchanged.
				if(searchName.contains("@@"))
				{
					type = searchName.split("@@")[0];
					searchName = searchName.split("@@")[1];
					searchName = translation(searchName);
				}
				
	    		if(type.isEmpty() || isGoogleSearchType(type))
	    		{
	    			startGoogleSearch(lag, log, searchName);
	    			return;
	    		}    			
	    	}
    	}
    	catch (Exception e) {
		}
    	
    	
    	// querytype gets the type id. ALTERNATIVE gets the translated category name, or the id
    	// itself when there is no @@, as with a keyword.
    	String temp[] = nearbySearchType.split("@@");
    	String type = temp[0];
    	String type2 = type;
    	if(temp.length > 1)
    		type2 = temp[1];
 	
        try {	        		        			        	
    		Intent intent = new Intent(mContext, MapSearchActivity.class);    	    
            intent.putExtra("lagitude", lag);
            intent.putExtra("logitude", log);
            intent.putExtra("Title", mTitle);
            intent.putExtra("Language", mLanguage);
            if(mShowMap!=null)
            	intent.putExtra("ShowOnMap", "1");
            if(mInstruction!=null)
            	intent.putExtra("showInstruction", mInstruction);
            intent.putExtra("querytype", type);            
            intent.putExtra("address", cityCode);            
            intent.putExtra("ALTERNATIVE",translation(type2));
			startActivity(intent);			 			          
        } catch (Exception e) {        	        	
        }                    
    }
    
    public void showADS()
    {
    	if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			if(!adsShowed)
			{
				AdView mAdView = (AdView)findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
			   	mAdView.loadAd(adRequest);
			   	adsShowed = true;
			}			
		}
		else
		{
			AdView mAdView = (AdView)findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}		
    }
    
    public String translation(String input)
    {
    	return Translation.translation(input, spTranslation);
    }
        
    public void searchOtherLocation()
    {
		Intent intent = new Intent(mContext, ChoosePlaceActivity.class);
		intent.putExtra("Title", translation("輸入地點"));
		intent.putExtra("Language", mLanguage);
		intent.putExtra("AutoComplete", false);
		startActivityForResult(intent, RESULT_PLACE);  
    }
            
    public String getAddress(double lag, double log)
    {
    	String returnAddress="";
    	List<Address> lstAddress;
		try {

			Geocoder gc = null;
			if (mLanguage.equals("En"))
			     gc = new Geocoder(this, Locale.ENGLISH);
			else
			     gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
			lstAddress = gc.getFromLocation(lag, log, 1);
			if(lstAddress!=null && lstAddress.size() > 0)
				returnAddress = lstAddress.get(0).getAddressLine(0);		
        
		} catch (IOException e) {			 
			e.printStackTrace();
		}
		catch (Exception e) {			
			e.printStackTrace();
		}
        
        return returnAddress;
    }
            
    public void showAddress() {
    	TextView tv = (TextView)findViewById(R.id.tvNearbyAddress);

    	String address = getAddress(lag, log);   	
    	
        tv.setText(address);
    }


	public void writeRouteLog(String type)
	{
		try
		{							
			if(Config.cityId!=null && Config.cityId.size() > 0)
			{
				if(type==null)
					type="";
				GtfsStopScheduleLookup.writeRouteLog(3, Config.cityId.get(0), Config.mSerialNo, type, "",lag,log);
			}
		} 
		catch (Exception e) {
			
		}
	}
	    
    public ArrayList<String> getTranslatedTypeName()
    {    
    	ArrayList<String> tTypeNames = new ArrayList<String>();  
    	for(int i=0;i < NearbyTypes.AllTypeName.length;i++){
    		String name = translation(NearbyTypes.AllTypeName[i]);   
    		tTypeNames.add(name);
    	}
    	return tTypeNames;
    }
    
    public float dpFromPx(final Context context, final float px) {
        // Divides by the display density, for example 720 px at density 2 gives 360 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
    
    public float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
    
    public String getPopularNearbyType(String htmlSrc, String language, int maxTypes)
    {
    	
    	try
    	{
    		int countThreshold = 400;    		
	    	ArrayList<String> validTypes = getTranslatedTypeName();    	
	    	String reponseString   = GtfsStopScheduleLookup.getPopularNearbyTypeJson(htmlSrc, language);
	    	JSONObject  jObject  = new JSONObject(reponseString);	    	
	    	
	    	try
	    	{
	    		if(jObject.has("countThreshold"))
	    			countThreshold = jObject.getInt("countThreshold");		    	
	    		if(jObject.has("maxTypes"))
	    			maxTypes = jObject.getInt("maxTypes");		    	
	    	}
    	    catch(Exception ex)
		    {
		    	
		    }
	    	
	    	JSONArray jArray = jObject.getJSONArray("result");
	    	HashSet<String> typeSet = new HashSet<String>();
	    	StringBuilder sb = new StringBuilder();    	
	    	int nTypes = 0; 	
	    	
	    	// add special tag       	
        	JSONArray jSpec = new JSONArray();
        	// Appends a special-shop entry weighted just under the cap, for example 390 with the
        	// default 400, so that it appears among the largest entries.
        	jSpec.put(Translation.translation("特定商店"));
        	jSpec.put((countThreshold-10)+"");
        	JSONObject jSpecObj = new JSONObject();
        	jSpecObj.put("data", jSpec);        	
        	jArray.put(jSpecObj);
        	
	    	// The appended special entry is read at position 0 by the swap below, and each later
	    	// position i reads the server entry at i-1, so every entry is read once.
	    	for(int i = 0;i < jArray.length();i++)
	    	{
	    		// Each data array must hold exactly a name and a count. Counts under 5 are
	    		// skipped, and counts above the cap are lowered to it, so 900 becomes 400.
	    		JSONObject jObj = jArray.getJSONObject(i > 0 ? i-1 : 0);
	    		if(i==0){
	    			jObj = jArray.getJSONObject(jArray.length()-1);
	    		}
	    		JSONArray jContent = jObj.getJSONArray("data");
	    		if(jContent.length() != 2)
	    			continue;
	    		String type = jContent.getString(0);
	    		int count = Integer.parseInt(jContent.getString(1));
	    		if(count < 5)
	    			continue;	    		
	    		if(count > countThreshold)
	    			count = countThreshold;
	    		// Server entries must name a translated category whose raw name has a
	    		// translation-table entry, matching the tabs that showNearbyTabSet keeps visible.
	    		// The special entry at i == 0 skips both checks, and its id is -1 unless its label
	    		// also equals a tab name.
	    		if(!validTypes.contains(type) && i != 0)
	    			continue;
	    		
	    		int index = validTypes.indexOf(type);
	    		if(index>=0 && index < NearbyTypes.AllTypeName.length)
	    		{
		    		HashMap<String, ArrayList<String>> synonymSet = spTranslation.getSynonymSet();
		    		ArrayList<String> temp = synonymSet.get(NearbyTypes.AllTypeName[index]);    		
		    		if(temp==null && i != 0)
		    			continue;
	    		}	    		
	    		typeSet.add(type);
	    		if(!sb.toString().isEmpty())
	    			sb.append(",");
	    		String json = "{ label: \""+type+"\", weight: "+count+", id: \""+index+"\"}";
	    		sb.append(json);
	    		nTypes++;
	    		// Stops once maxTypes entries, the special entry included, have been written.
	    		if(nTypes >= maxTypes)
	    			break;
	    	}    	
	    	
	    	htmlSrc = htmlSrc.replace("<CONTENT>", sb.toString());
    	}
    	catch(Exception ex)
	    {
	    	htmlSrc = htmlSrc.replace("<CONTENT>", "");
	    }
    	
    	return htmlSrc;
    }
    
	public void loadingFoamTreeTask(NearbyActivity activity)
	{
		if(!bShowedFoamTree)
		{
			FoamTreeTask psTask = new FoamTreeTask(activity);
	        psTask.execute();    	
		}		
	}
	
	private class FoamTreeTask extends AsyncTask<Void, Void, String> 
	{        
	    NearbyActivity mNearbyActivity;
	    
        public FoamTreeTask(NearbyActivity nearbyActivity) {
        	mNearbyActivity = nearbyActivity;
    	}
	    
		@Override
	    protected void onPreExecute() 
		{      
	    }		

		@Override
		protected String doInBackground(Void... Url) 
		{									
			String htmlString;
			// Reads the raw chart template with CRLF joins and fills in the popularity data,
			// capped at 20 types unless the JSON says otherwise.
			if(nearbyTypeCache==null)
			{
				StringBuilder sb = new StringBuilder();
				String temp[] = FileUtil.readLine(mContext.getResources().openRawResource(
						mContext.getResources().getIdentifier("jamfoamtree", "raw", mContext.getPackageName())));
				for(int i=0;i < temp.length;i++)
				{				
					if(!sb.toString().isEmpty())
						sb.append("\r\n");
					sb.append(temp[i]);
				}
				
				htmlString = getPopularNearbyType(sb.toString(), mLanguage, 20);
			}
			else
				htmlString=nearbyTypeCache;
			
			return htmlString;
		}
		
		@Override
	    protected void onPostExecute(String htmlString) {
			
			try
			{	
				showADS();
				int width = lvDetailInfo.getWidth();
				int height = lvDetailInfo.getHeight();								
				
				// The template's WIDTH and HEIGHT placeholders get the list size in dp, less 10
				// and 5. For example, 720x1000 px at density 2 gives 350 and 495.
				int widthDp = (int)dpFromPx(mContext, width) - 10;
				int heightDp = (int)dpFromPx(mContext, height) - 5;
					        
				htmlString = htmlString.replace("WIDTH", widthDp+"").replace("HEIGHT", heightDp+"");								
				AdaptorNearbyFoamTree adapter = new AdaptorNearbyFoamTree(mContext, mActivity, mNearbyActivity, htmlString, mLanguage, lag, log);  
				lvDetailInfo.setAdapter(adapter);
				
				bShowedFoamTree = true;
			}catch (Exception e) {
			}				
	    }
	}
	
	public boolean isGoogleSearchType(String type)
	{
		try
		{
			if(type.startsWith("speedcamera") || type.startsWith("trafficcamera") || type.startsWith("highwaycamera") || type.startsWith("parkinglot") || (type.startsWith("bike") && supportedBikeCity.contains(Config.cityId.get(0))))
				return false;
			if(type.startsWith("toilet"))
				return false;
		}
		catch (Exception e) {
			
		}		
		
		return true;
	}
    
    private class ProcessSearchTask extends AsyncTask<Void, Void, Integer> {
    	
    	NearbyActivity mNearbyActivity;
    	
    	public ProcessSearchTask(NearbyActivity nearbyActivity) {
    		mNearbyActivity = nearbyActivity;
    	}
    	
        @Override
        protected void onPreExecute() {			        	
        	// The dialog is set up through the shared field so that onPostExecute can dismiss it.
        	barProgressDialog=ProgressDialog.show(NearbyActivity.this,null,null, true);
        	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        	barProgressDialog.setContentView(R.layout.progress_bar);           
        }
        
        @Override
        protected Integer doInBackground(Void... params) {			 
            return 1;
        }
        
        @Override
        protected void onPostExecute(Integer iCode) {
        	if(barProgressDialog!=null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
        	
            showNearbyTabSet();
            // With no category in the intent, the introduction is shown first and then replaced by
            // the chart once FoamTreeTask completes.
            if(mShowTab==null)
            {
            	showNearbyIntroduction("","");
            	loadingFoamTreeTask(mNearbyActivity);
            }
            else 
            	showNearbyName(mShowTab);
            
        }
    }
    
    private class ProcessStationTrainInfoTask extends AsyncTask<ArrayList<String>, Void, NearbyQueryInfo>{
        @Override
        protected void onPreExecute() {
        	barProgressDialog=ProgressDialog.show(NearbyActivity.this,null,null, true);
        	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        	barProgressDialog.setContentView(R.layout.progress_bar);           
        }
        
        @Override
        protected NearbyQueryInfo doInBackground(ArrayList<String>... parameters) {
            ArrayList<String> params = parameters[0];
            String typeName = params.get(0);
            String nextToken = params.get(1);
            int iType = Integer.parseInt(params.get(2));
            
            String type = "";
            // Only a first page resolves the type id from the name. Follow-up pages send an empty
            // type and rely on the token, which also makes getNearbySearchParameter return the
            // default path.
            if(nextToken == null)
            {
            	String nearbySearchType = getNearbySearchType(iType, typeName);            	
            	type=nearbySearchType.split("@@")[0];
            }
            String cityName = "tpe";
        	if(Config.cityId!=null && Config.cityId.size() > 0)
        		cityName = Config.cityId.get(0);

        	NearbyAPI nearbyAPI = new NearbyAPI(mLanguage, cityName);
        	// Writes the static field from the background thread before querying; cities default
        	// to tpe when Config.cityId is empty.
        	tmpDownloadFolder = getNearbySearchParameter(mContext, cityName, type);
            NearbyQueryInfo nearbyInfoList = nearbyAPI.queryNearbyInfo(lag, log, type,radius, nextToken, iType, tmpDownloadFolder);
            if (nearbyInfoList != null) {
				nearbyInfoList.lastToken = nextToken;
				nearbyInfoList.iType = iType;
			} else {
				// A null API result becomes an empty result carrying the same token and mode, so
				// onPostExecute can still choose the apology or list path.
				nearbyInfoList = new NearbyQueryInfo(null, null);
				nearbyInfoList.lastToken = nextToken;
				nearbyInfoList.iType = iType;
			}
            return nearbyInfoList;             
        }        
        @Override
        protected void onPostExecute(NearbyQueryInfo nearbyInfoListIn) {
        	if(barProgressDialog!=null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
        	
        	String lastToken = null;
        	if (nearbyInfoListIn != null
					&& nearbyInfoListIn.getNearbyInfoList() != null) {
				lastToken = nearbyInfoListIn.lastToken;
			}
        	
        	
            // A keyword search with no list shows an apology with the spoken text instead of
            // results.
            if (nearbyInfoListIn.nearbyInfoList == null 
            		&& nearbyInfoListIn.iType==1){
				if(mLanguage.equals("En"))
					showNearbyIntroduction(mSpeechInput, 
							"Sorry, I don't understand you\nTry to say some keywords related to the nearby POI, Ex:\nMcDonald");
				else
					showNearbyIntroduction(mSpeechInput,
							"抱歉 輸入句子無法理解 請再重說一次\n如果要找附近特定商店\n可以試著說出較相關的關鍵字, 例如:\n北投麥當勞");
			} else {
				ArrayList<NearbyInfo> nearbyInfoList = nearbyInfoListIn.getNearbyInfoList();

				// Category results from bundled data are trimmed to the radius and sorted here.
				// Map-backed category results skip this step, and showNearbyInfoListView sorts
				// every list by distance.
				if (nearbyInfoListIn.iType==0 
						&& nearbyInfoList!=null && nearbyInfoList.size()>0
						&& !isGoogleSearchType(nearbyInfoList.get(0).placeId)){
					filterNearbyInfoByDistance(nearbyInfoListIn, true);
				}
				
				// for speech input, filter nearby info
				if(nearbyInfoListIn.iType==1 && nearbyInfoListIn.nearbyInfoList!=null)
				{					
					// Keyword results are trimmed to the radius without sorting, because
					// showNearbyInfoListView sorts them afterwards.
					filterNearbyInfoByDistance(nearbyInfoListIn, false);
				}
				if (nearbyInfoListIn.nearbyInfoList == null) {
					nearbyInfoListIn = null;
				}
				
				// When the intent asked for the map, this screen closes and opens the map search
				// for the same term instead of showing the list.
				if(mShowMap!=null)
            	{
					finish();
            		mapSearch();
            	}
				else
				{
					showNearbyInfoListView(nearbyInfoListIn, lastToken);
				}
			} 
        }
    }

}
