/*
 * Lists bus stops near a coordinate, lets the user change the search radius or pick a new point on
 * a map, and opens maps of nearby transfer stops. onCreate reads the stop map and the coordinates
 * from the launching intent. It then either fills the ListView through AdaptorNearStop or, when a
 * transfer-route flag comes with stop data, goes straight to the grouped map. Radius menu items
 * and map picks rerun Util.getNearestStop and rebuild the list. Tapping a row opens either a
 * single-stop map or the stop list of that row's route. The shared Config.downloadEstimateTime
 * download is paused and resumed along with this activity's lifecycle.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorNearStop;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NearStopActivity  extends Activity {
	
	public Context mContext;
	public Activity mActivity;
	ListView lv;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId;
	AdaptorNearStop adapterNearStop;
	Timer timer1 = null;
	Timer timer2 = null;
	int refreshTimer;	
	
	int mGoBack = 0;
	/**
	 * lag/log hold the current search point, which a map pick in onActivityResult can move;
	 * oriLag/oriLog keep the launch coordinates and serve as the origin for directions.
	 */
	public double lag;
	public double log;
	public double oriLag;
	public double oriLog;
	public String mRouteId;
	String mLanguage;
	/**
	 * Keyed groups of stops shown by the adapter; onCreate and changeRadius replace a null result
	 * with an empty map, so the list code never receives null.
	 */
	HashMap<String, ArrayList<StopInfo>> mStopInfoList = null;

	boolean mSortbyTime = false;
	/**
	 * The cast truncates Util.NearestThreshold toward zero; if the result is not one of
	 * radiusList's values, setCurrentSelectedRadiusIndex yields -1.
	 */
	public int DEFAULT_RADIUS = (int) Util.NearestThreshold;
	public int radius = DEFAULT_RADIUS;
	public int currentSelectedRadiusIndex = 1;
	/**
	 * Parallel to radiusList: index i of radiusItemId is the menu item for radiusList[i], and
	 * currentSelectedRadiusIndex indexes both arrays.
	 */
	public int[] radiusItemId = new int[]{R.id.nearstopmenu_300, 
										 R.id.nearstopmenu_500,
										 R.id.nearstopmenu_1000,
										 R.id.nearstopmenu_1500};
	public int[] radiusList = new int[]{300, 500, 1000, 1500};

	/**
	 * Non-null when the activity was opened with a transfer-route flag; onResume then closes the
	 * activity on any later resume.
	 */
	String mShowTransferRoute = null;
	
	Button btnRouteStopToDeparture;
	Button btnRouteStopToDestination;
	
	public Menu mMenu;
	
	/**
	 * Lets onResume tell the first resume after onCreate apart from returns from other screens.
	 */
	boolean bCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		mActivity = this;
		lv = (ListView)findViewById(R.id.lvShowInfoDetaiInfo);
		
		Intent intent = getIntent();		
		// Unchecked cast of the serialized extra; when the extra is absent the result is null, and
		// the next lines replace it with an empty map.
		mStopInfoList = (HashMap<String, ArrayList<StopInfo>>)intent.getSerializableExtra("StopInfoList");
		
		if (mStopInfoList == null)
			mStopInfoList = new HashMap<String, ArrayList<StopInfo>>();
			
		// The extra keys keep this spelling and must match what the sending screens put; a missing
		// coordinate defaults to 0.
		lag = intent.getDoubleExtra("Lagitude", 0d);
		log = intent.getDoubleExtra("Logitude", 0d);
		
		oriLag = lag;
		oriLog = log;
		
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null){
			mLanguage = "Zh_tw";
		}	              
		
		String query = intent.getStringExtra("Query");
		if (query != null)
			getActionBar().setTitle(Translation.translation(query));
		try{
			TextView tvShowInfoUpdateMsg = (TextView)findViewById(R.id.tvShowInfoUpdateMsg);
			tvShowInfoUpdateMsg.setVisibility(View.GONE);
		}catch(Exception e){
			
		}
		
		
		// Finds where the starting radius sits in radiusList so the radius menu can check the
		// matching entry.
		setCurrentSelectedRadiusIndex(radius);

		// Ads are loaded about 50 ms later through timer1 rather than during onCreate.
		setupTimerShowADS();
		
		mShowTransferRoute = intent.getStringExtra("ShowTransferRoute");
		// In this branch the list is never built, so adapterNearStop stays null until a radius
		// change or a map pick creates it.
		if (mShowTransferRoute != null && mStopInfoList.size() > 0){
			showNearStopMapByGroup(mContext, lag, log);
		}else{
			showNearStop(mStopInfoList, lag, log, false, mSortbyTime);
		}		
	}
	
	@Override
	public void onPause()  
	{  
	      super.onPause();  
	      if (Config.downloadEstimateTime != null){
	    	  
	    	  Config.downloadEstimateTime.pauseDownload();
	      }
	}  
	 
	@Override
	public void onResume()  
	{  
	      super.onResume();  
	      
	      // The first resume only clears bCreate. On later resumes, a transfer-flagged activity
	      // finishes; otherwise the download paused in onPause restarts.
	      if (bCreate)
	    	  bCreate = false;
	      else if (mShowTransferRoute != null){
	    	  finish();
	      }
	      else if (Config.downloadEstimateTime != null){
	    	  
	    	  Config.downloadEstimateTime.resumeDownload();
	      }
	}  
	 	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        mMenu = menu;
       
        // Only the exact string "En" selects the English menu; every other value, including the
        // default "Zh_tw", gets the other menu.
        if (mLanguage.equals("En")){
        	inflater.inflate(R.menu.nearstopmenuen, menu);
        }else{
        	inflater.inflate(R.menu.nearstopmenu, menu);
        }

        // setMenuItemCheck reads mMenu, so mMenu must be assigned above before this call.
        setMenuItemCheck();        
        changeFontSizeIcon(mMenu);
        return true;
    }
    
	public void changeFontSize(){
		try {
			RecentFontSize.setNextFont();
			changeFontSizeIcon(mMenu);
			
			if (adapterNearStop != null){
				adapterNearStop.setFontSize();
				adapterNearStop.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void changeFontSizeIcon(Menu menu){
		try {
			// The catch also covers a null menu, for example if this runs before
			// onCreateOptionsMenu has stored mMenu.
			MenuItem changeItem = menu.findItem(R.id.nearstopmenu_fontsize);
			if (changeItem != null){
				int icon = RecentFontSize.getFontIcon(mLanguage);
				changeItem.setIcon(icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.nearstopmenu_fontsize: 
			// The font-size item opens the demo dialog; onDismissListener refreshes the font icon
			// and the list once the dialog closes.
			showRouteDemo();
			break;	
		case R.id.nearstopmenusearchstop: //搜尋站牌
			searchStopOnMap();
			break;	
		case R.id.nearstopmenu_map: //顯示近站地圖
			clickMap();
			break;	
		case android.R.id.home:
			finish();
			break;
			
		
		default:
			// Any other item is matched against radiusItemId, e.g. nearstopmenu_1000 gives index 2
			// and radius 1000; ids that match nothing are ignored, and the method still returns
			// true.
			int nItemId = item.getItemId();
			
			int nRadiusIndex = -1;
			for (int i = 0; i < radiusItemId.length; i++){
				
				if (nItemId == radiusItemId[i]){
					nRadiusIndex = i;
					break;
				}
			}
			if (nRadiusIndex >= 0){
				radius = radiusList[nRadiusIndex];
				
				// changeRadius reads the radius field, so radius must be set first; the index and
				// check marks are updated afterwards to match.
				changeRadius();	
				currentSelectedRadiusIndex = nRadiusIndex;
				setMenuItemCheck();										
			}			
			
			
			break;
		}

		return true;
	}
	
	/**
	 * Items whose ids are not in radiusItemId keep their check state. A radius item is checked
	 * only when its submenu position equals currentSelectedRadiusIndex + 1, e.g. with index 2
	 * (1000 m) the item at position 3 is checked.
	 */
	public void setMenuItemCheck(){
		
		// 設定 check
		MenuItem itemRadius = mMenu.findItem(R.id.nearstopmenu_scope);	// radius
		Menu menuRadius = itemRadius.getSubMenu();
		for ( int i = 0; i < menuRadius.size(); i++ ){

			MenuItem item = menuRadius.getItem(i);
			
			int nItemId = item.getItemId();
			
			boolean bFound = false;
			for (int k = 0; k < radiusItemId.length; k++){
				
				if (nItemId == radiusItemId[k]){
					bFound = true;
					break;
				}
			}
			if (bFound) {
				if (i == currentSelectedRadiusIndex + 1){
					item.setChecked(true);
				}else{
					item.setChecked(false);
				}
			}
		}
	}
	
		
	/**
	 * The parameter and the local variable both shadow fields; the field is written only at the
	 * end, with -1 when the radius is not listed (e.g. 700).
	 */
	public void setCurrentSelectedRadiusIndex(int radius){
		int currentSelectedRadiusIndex = -1;
		for (int i = 0; i < radiusList.length; i++){
			if (radius == radiusList[i]){
				currentSelectedRadiusIndex = i;
				break;
			}
		}
		this.currentSelectedRadiusIndex = currentSelectedRadiusIndex;
	}
	
	public void changeRadius(){
		// Requeries around the current search point, which may have moved through a map pick;
		// refresh is false, so a new adapter replaces the old one.
		mStopInfoList = Util.getNearestStop(lag, log, null, radius);
		if (mStopInfoList == null)
			mStopInfoList = new HashMap<String, ArrayList<StopInfo>>();
		showNearStop(mStopInfoList, lag, log, false, mSortbyTime);
	}

	
	public void clickMap(){
		showNearStopMapByGroup(mContext, lag, log);
	}
	
	/**
	 * Builds two-point arrays, with index 0 as the current search point and index 1 as the chosen
	 * stop; the RouteID extra is added only when routeId is non-null.
	 */
	public void showOneStopActivity(Context mContext, String name, double latStop, double logStop, String routeId){
		 
		Intent intent = new Intent(mContext, ShowOneStopActivity.class); 
		
		String[] detail = new String[2];
		detail[0] = Translation.translation("目前位置");
		detail[1] = name;
		
		double[] latList = new double[2];
		double[] logList = new double[2];
		latList[0] = lag;
		logList[0] = log;
		latList[1] = latStop;
		logList[1] = logStop;
		
		intent.putExtra("StopName", detail);
		intent.putExtra("Lagitude", latList);
		intent.putExtra("Logitude", logList);
		intent.putExtra("Language", mLanguage);
		
		if (routeId != null)
			intent.putExtra("RouteID", routeId);
		mContext.startActivity(intent);
	}
		
	@Override
	public void onDestroy(){		
		if (timer1 != null)
			timer1.cancel();
		super.onDestroy();		
	}

	
	/**
	 * With refresh true the existing adapter is reused, so it must already exist; with false a new
	 * one is built. The click listener and single-choice mode are set again on every call.
	 */
	public void showNearStop(HashMap<String, ArrayList<StopInfo>> stopInfoList, double lat, double log, 
			boolean refresh, boolean isSortbyTime){
		
		if (refresh == false){
			adapterNearStop =  new AdaptorNearStop(mActivity, mContext, lat, log, stopInfoList, isSortbyTime, mLanguage);
			lv.setAdapter(adapterNearStop);
		}
		else{
			adapterNearStop.setData(lat, log, stopInfoList, isSortbyTime);
			adapterNearStop.notifyDataSetChanged();
		}
		
		lv.setOnItemClickListener(lvclickNearStop);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}
	
	AdapterView.OnItemClickListener lvclickNearStop = new AdapterView.OnItemClickListener() {  
        @Override  
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {  
                 
        	StopInfo stopInfo = (StopInfo)a.getItemAtPosition(position);         	
        	// "NOSTOP" 沒站牌: nothing to open
        	if (!stopInfo.routeId.equals("NOSTOP") && stopInfo != null){
	        	// Rows with an empty routeId or a position listed in the adapter's
	        	// directionPosition open the stop map; other rows open the route stop list.
	        	if (stopInfo.routeId.isEmpty() || adapterNearStop.directionPosition.contains(position)){
	        		
	        		// When Config.cityId's first entry is one of these three ids, the stop's
	        		// stopLocationId is sent as the route ID; otherwise no RouteID extra is sent.
	        		if (Config.cityId != null && Config.cityId.size() > 0 &&
	        			(Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") || 
	        			 Config.cityId.get(0).equals("ptl"))
	        			){
	        			showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), stopInfo.stopLocationId); 
	        		}else{
	        			showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), null); 
	        		}	        		
	        	}else{
		        	
		        	// goBack is stored as a string; a non-numeric value makes parseInt throw
		        	// NumberFormatException.
		        	int goBack = Integer.parseInt(stopInfo.goBack);
		        	showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId, lag, log, goBack);
	        	}
        	}
                   
        }                              
    };

    /**
     * The lag/log parameters shadow the fields; the click handler passes the current search point.
     */
    public void showRouteStopActivity(Context mContext, String routeId, String stopId, double lag, double log, int goBack){
		
		Intent intent = new Intent(mContext, RouteStopActivity.class); 
		intent.putExtra("GoBack", goBack);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("StopID", stopId);
		intent.putExtra("Lagitude", lag);
		intent.putExtra("Logitude", log);
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
    
    /**
     * Request code used by searchStopOnMap and checked in onActivityResult.
     */
    public static final int RESULT_POSITION = 1;
	/**
	 * Opens the map in search mode, centred on the current point, and asks it to return a picked
	 * position; any exception while building or starting the intent is swallowed, so nothing
	 * happens.
	 */
	public void searchStopOnMap(){
				
		try {
			String[] name = new String[1];
			double[] lati = new double[1];
			double[] logi = new double[1];
			name[0] = Translation.translation("目前位置");
			lati[0] = lag;
			logi[0] = log;
			Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
	        intent.putExtra("Title", Translation.translation(mLanguage, "地圖上找公車站牌", "Search Bus Stops On Map"));
	        intent.putExtra("StopName", name);
	        intent.putExtra("Lagitude", lati);
	        intent.putExtra("Logitude", logi);
	        intent.putExtra("Language", mLanguage);  
	        //search
	        intent.putExtra("FocusLagitude", lag);
	        intent.putExtra("FocusLogitude", log);
	        intent.putExtra("DetailMarker", false);
	        intent.putExtra("SearchLocation", true);
	        String instruction = Translation.translation(mLanguage, "移動地圖並在目的站牌附近的地圖上點一下", "Move map and click the location for searching bus stops");
	        intent.putExtra("ShowInstruction", instruction);	        
	        intent.putExtra("ReturnPosition", true);
	        mActivity.startActivityForResult(intent, RESULT_POSITION);
    	
		} catch (Exception e) {
			
		}
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
        	// Only this screen's request code with RESULT_OK is handled; a null data intent throws
        	// inside the try and is ignored.
        	if (requestCode == RESULT_POSITION && resultCode == RESULT_OK) {
        		double placeLag = data.getDoubleExtra("Lagitude", 0d);
        		double placeLog = data.getDoubleExtra("Logitude", 0d);
        		
        		String showDirection = data.getStringExtra("ShowLine");
        		// A ShowLine value of "1" asks for directions to the picked place and leaves the
        		// search point unchanged.
        		if (showDirection!= null && showDirection.equals("1")){
        			showDirection(placeLag, placeLog);
        		}else{        		
        		
	        		// The search point moves even when no stops are found; the list is rebuilt
	        		// only for a non-empty result, otherwise the previous stops stay on screen.
	        		lag = placeLag;
	        		log = placeLog;
	        		HashMap<String, ArrayList<StopInfo>> stopInfoList = Util.getNearestStop(placeLag, placeLog, null, radius);
	        		if (stopInfoList != null && stopInfoList.size() > 0){
	        			mStopInfoList = stopInfoList;
	        			showNearStop(mStopInfoList, placeLag, placeLog, false, mSortbyTime);
	        		}
        		}
        	}
		} catch (Exception e) {

			
		}
        
    }
    public void showDirection(double placeLat, double placeLog){
    	
    	// The route starts from the launch coordinates oriLag/oriLog, not from the possibly moved
    	// search point.
    	ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", oriLag, oriLog, placeLat, placeLog);
    	
	}

	/**
	 * Fetches transfer stops within radius, sorts them nearest first, and opens
	 * ShowOneStopActivity with both name and coordinate slots set to the centre point; a null or
	 * empty result opens nothing. The mContext parameter shadows the field.
	 */
	public void showNearStopMapByGroup(Context mContext, double lat, double log){
		
    	try {
    		String name = Translation.translation(mLanguage, "目前位置", "My Location");     	
    		ArrayList<StopInfo> newStopInfoList = Util.getTransferStopInfo(lat, log, radius, false);
    		
    		if (newStopInfoList != null && !newStopInfoList.isEmpty()){    		
    			Collections.sort(newStopInfoList, new Comparator<StopInfo>(){
					@Override
					public int compare(StopInfo s1, StopInfo s2) {
						int result = 0;
						// If computing a distance throws, the pair compares as equal (0) instead
						// of aborting the sort.
						try {
							double dis1 = GPSDistance.GetDistance(lat, log, s1.lat(), s1.log());
							double dis2 = GPSDistance.GetDistance(lat, log, s2.lat(), s2.log());
							
							if (dis1 > dis2)
								result = 1;
							else if (dis1 < dis2)
								result = -1;
							else
								result = 0;
						} catch (Exception e) {
							
						}
						return result;
					}
    			});
		
		    	Intent intent = new Intent(mContext, ShowOneStopActivity.class); 
		        String[] detail = new String[2];
		        detail[0] = name;
		        detail[1] = name;
		        
		        double[] latList = new double[2];
		        double[] logList = new double[2];
		        latList[0] = lat;
		        logList[0] = log;
		        latList[1] = lat;
		        logList[1] = log;
		        
		        intent.putExtra("StopInfoList", newStopInfoList);
		        intent.putExtra("ShowTransferRoute", "nearby");    
		        // Radius is sent as a double extra, so the receiver must read it as a double.
		        intent.putExtra("Radius", (double)radius);        
		        intent.putExtra("StopName", detail);        
		        intent.putExtra("FocusLagitude", lat);
		        intent.putExtra("FocusLogitude", log);
		        
		        intent.putExtra("Lagitude", latList);
		        intent.putExtra("Logitude", logList);
		        intent.putExtra("Language", mLanguage);
		        mContext.startActivity(intent); 
    		}
    	} catch (Exception e) {
    		
			
		}
	}
    



	/**
	 * One-shot 50 ms timer; onDestroy cancels timer1, so a pending ad load is dropped if the
	 * activity is destroyed first.
	 */
	public void setupTimerShowADS()
	{
		timer1 = new Timer();
		timer1.schedule(new timerAds(), 50);
	}
	public class timerAds extends TimerTask {

		@Override
		public void run()
		{			
			// Timer tasks run on a background thread, so the view work is posted to the UI thread.
			runOnUiThread (new Runnable() {
			@Override
			public void run() {
				
					showADS();
				}
			});
		}

	}
	
	public void showADS()
	{
		// The ad loads only when the showads string resource is "1" and Config.SHOWADS is true; in
		// the other cases the ad view is hidden.
		if (getResources().getString(R.string.showads).equals("1")){
        	if (Config.SHOWADS) {
        	    AdView mAdView = (AdView) findViewById(R.id.adView);
        	    AdRequest adRequest = new AdRequest.Builder().build();
        	    mAdView.loadAd(adRequest);
        	}
        	else {
        	    AdView mAdView = (AdView) findViewById(R.id.adView);
        	    mAdView.setVisibility(View.GONE);
        	}
		}        	
		else {
    	    AdView mAdView = (AdView) findViewById(R.id.adView);
    	    mAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs when the demo dialog closes, applying the current font choice to the menu icon and, if
	 * the list exists, to its rows.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){

		@Override
		public void onDismiss(DialogInterface dialog) {
			changeFontSizeIcon(mMenu);
			
			if (adapterNearStop != null){
				adapterNearStop.setFontSize();
				adapterNearStop.notifyDataSetChanged();
			}			
		}
	};
		
	
	public void showRouteDemo(){
		try {
			ShowRouteStopExample showRSE = new ShowRouteStopExample();
			showRSE.showRouteDemo(mActivity, mContext, mLanguage, onDismissListener);
    	}catch(Exception e){
    		
		}
	}
}
