/*
 * Shows the bus routes serving one stop location, or a group of nearby stops in a transfer view,
 * and keeps their arrival estimates refreshing. onCreate reads the intent extras and filters the
 * passed or looked-up StopInfo list down to the requested stop location id. It queues that list
 * with the shared Config.downloadEstimateTime downloader, then builds the tabs, whose first bind
 * goes through showStopInfo to sort the list and attach an adapter. Two java.util.Timers post to
 * Handlers that call refresh. When mShowTransferRoute is set, stops are grouped into lettered
 * platforms that appear as map markers and as sort groups. onPause and onResume pause, clear and
 * requeue the shared downloads.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorBusStop;
import com.calretro.busquerysystem.adaptor.AdaptorNearStop;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.ExtendedViewPager;
import com.calretro.busquerysystem.nearby.NearbyGoogleMapActivity;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * List for the stop rows; showStopInfo gives it either adapterBusStop or adapter, depending on
	 * the city branch it takes.
	 */
	ListView lv;
	/**
	 * refreshTimer counts down the seconds to the next periodic refresh and is reset to
	 * Config.RefreshTime; refreshTimerCount alternates 0 and 1 so the 500 ms tick lowers
	 * refreshTimer once per second.
	 */
	int refreshTimer, refreshTimerCount=0;
	Timer timer1=null, timer2=null;
	/**
	 * bFirstTime forces one extra refresh after the downloads report complete; mSortbyTime is
	 * flipped by the sort menu item.
	 */
	boolean bFirstTime=true, mSortbyTime=true;
	public int mCurrentPhotoIndex=0;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId, streetPhotoReference=new ArrayList<String>();
	public String[] mStopName;
	String mStopLocationId, mLanguage;
	/**
	 * Index 1 holds the stop's position, used for the nearest-stop lookup, street view and route
	 * screens; index 0 is the origin for the walk path and the route log.
	 */
	public double[] lag, log;
    TextView tvRadius;
    ArrayList<String> allTabNames=null;
	public AdaptorNearStop adapter;
	public AdaptorBusStop adapterBusStop;
	/**
	 * Lets the first onResume after onCreate skip the requeue that onCreate has already done.
	 */
	private boolean onCreateFlag=false;
	
	public Context mContext;
	public Activity mActivity;
	
	public TabHost mTabHost;
	/**
	 * Null means the single-stop view; "1" and "nearby" pick different titles; any non-null value
	 * switches to the map and platform-grouped layout.
	 */
	public String mShowTransferRoute=null;
	/**
	 * A focus of (0,0) means none; when both values are non-zero, a location marker is drawn and
	 * the map centres on it. mRadius draws a circle only when non-zero.
	 */
	double mFocusLat =0,mFocusLog = 0, mRadius=0;
	/**
	 * Maps a stop name plus bearing key to the stops sharing one platform letter;
	 * getTransferRouteStopInfo builds it and makeStopMarker reads it.
	 */
	public HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo=new HashMap<String, ArrayList<StopInfo>>();
	public LatLng transferRouteCenter=null;
	public ExtendedViewPager extendedPageViewer;
	TextView tvStopName;
	/**
	 * Stays null until onMapReady; onResume uses it to redraw markers.
	 */
	GoogleMap mMap=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateFlag=true;
		setContentView(R.layout.activity_show_one_stop);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext=this;
        mActivity=this;
        
        // The radius view is looked up under a guard; showImage also guards every use of it.
        try { tvRadius=((TextView) findViewById(R.id.tvRadius));} catch (Exception e1){}
		tvStopName=((TextView) findViewById(R.id.tvOneStopName));
		
		lv = (ListView) findViewById(R.id.lvOneStopDetaiInfo);
		Intent intent = getIntent();
    	mShowTransferRoute = intent.getStringExtra("ShowTransferRoute");
    	mRadius=intent.getDoubleExtra("Radius", 0);
    	mStopLocationId = intent.getStringExtra("RouteID");
    	mStopName=intent.getStringArrayExtra("StopName");
    	lag=intent.getDoubleArrayExtra("Lagitude");
    	log=intent.getDoubleArrayExtra("Logitude");
    	mFocusLat =intent.getDoubleExtra("FocusLagitude", 0);
    	mFocusLog =intent.getDoubleExtra("FocusLogitude", 0);
    	mLanguage=intent.getStringExtra("Language");
    	// Defaults the language when the caller passed none.
    	if (mLanguage==null) mLanguage="Zh_tw";
    	// When this extra is absent, the stops are looked up around lag[1]/log[1] further down.
    	ArrayList<StopInfo> mStopInfoList=(ArrayList<StopInfo>)intent.getSerializableExtra("StopInfoList");
    	// For these cities the shared downloader's queue is emptied first, so only this screen's
    	// routes, added below, are waiting.
    	if (Config.cityId!=null && Config.cityId.size()>0 && Config.downloadEstimateTime!=null && 
    			(CityGroups.isLOSGroupCity(Config.cityId.get(0)) || CityGroups.isNYCGroupCity(Config.cityId.get(0)) 
    			|| Config.cityId.get(0).equals("bru")|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) 
    			|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") )) {
    		Config.downloadEstimateTime.clearDownloadQueue();
    	}

		// This id is what writeRouteLog records. With no id requested, it ends up as the stop
		// location id of the last StopInfo kept.
		String foundStopLocationId=null;
		if (mStopLocationId!=null) foundStopLocationId=mStopLocationId;
    	if (mStopInfoList!=null) {
    			stopInfoList=new ArrayList<StopInfo>();
    			for (StopInfo si: mStopInfoList) {
    				// With no requested id, every StopInfo passed in is kept.
    				if (mStopLocationId==null || mStopLocationId.isEmpty()) {
    					foundStopLocationId=si.stopLocationId;
    					stopInfoList.add(si);
    				}
    				else {
        				// Otherwise only entries with the requested id are kept. For route ids
        				// starting with "wil", an entry is also skipped when
        				// ShowDetailInfo.checkExistStopInfo returns true against the list built so
        				// far.
        				if (si.stopLocationId.equals(mStopLocationId) && !(si.routeId.startsWith("wil") && ShowDetailInfo.checkExistStopInfo(stopInfoList, si))) {
        					stopInfoList.add(si);
        				}
    				}    				
    			}
    			// "rom" queues by stop location id and every other city by route id; this assumes
    			// Config.cityId holds at least one entry.
    			if (stopInfoList.size()>0) {
    				if (Config.cityId.get(0).equals("rom")) Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
    				else Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
    			}
    	}
    	else {
    		// Fallback: nearest stops around lag[1]/log[1], grouped by stop name, from which
    		// mStopName[1] picks this stop's group. It needs lag, log and mStopName with at least
    		// two entries.
    		HashMap<String, ArrayList<StopInfo>> nearStopInfo=Util.getNearestStop(lag[1], log[1]);
        	if (nearStopInfo!=null) {
    			ArrayList<StopInfo> iStopInfoList = nearStopInfo.get(mStopName[1]);
    			if (iStopInfoList!=null) {
    			bFirstTime=true;
    			stopInfoList=new ArrayList<StopInfo>();
    			for (StopInfo si: iStopInfoList) {
    				if (mStopLocationId==null || mStopLocationId.isEmpty()) {
    					foundStopLocationId=si.stopLocationId;
    					stopInfoList.add(si);
    				}
    				else {
        				if (si.stopLocationId.equals(mStopLocationId)) {
        					stopInfoList.add(si);
        				}
    				}
    			}
    			if (stopInfoList.size()>0) {
    				if (Config.cityId.get(0).equals("rom")) Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
    				else Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
    			}
    			}
        	}    			
    	}

		showImage();
		// Makes sure later loops never see a null list when neither branch filled it.
		if (stopInfoList==null) stopInfoList = new ArrayList<StopInfo>();
		// Platforms are assigned here, before showTabSet binds the list, because the transfer
		// comparators in showStopInfo read transferPlatform.
		if (mShowTransferRoute!=null) {
			mSortbyTime=true;
			setTransferRouteStopMapSize();
			getTransferRouteStopInfo();
		}
		
		setupTimerShowADS();
		// Sets each entry's nameEng flag before the first display.
		resetStopInfoArrivalTime();
		
		
		mTabHost = (TabHost) findViewById(R.id.tabHost);
    	mTabHost.setup();

		// Must follow mTabHost.setup(); it performs the first non-refresh bind that creates the
		// adapter.
		showTabSet();
		// Timers start only after the first bind, since refresh calls showStopInfo with
		// refreshFlag true, which reuses the existing adapter.
		setupRefreshTimer();
		if (mStopName!=null && mStopName.length>1) {
			writeRouteLog(foundStopLocationId, mStopName[1]);
		}
	}
	
	@Override
    public void onPause(){
    	super.onPause();
		// Stops the shared downloader and drops its queue while this screen is hidden; onResume
		// queues the list again.
		if (Config.downloadEstimateTime!=null) {
			Config.downloadEstimateTime.pauseDownload();
			try {Config.downloadEstimateTime.clearDownloadQueue();} catch (Exception ex) {}
		}
		
    }

    @Override
    public void onResume(){
    	super.onResume();
    	if (Config.downloadEstimateTime!=null) Config.downloadEstimateTime.resumeDownload();

    	// Later resumes requeue the list, set bFirstTime so one refresh follows completion, and
    	// rebuild the map markers on a cleared map.
    	if (onCreateFlag) {
    		onCreateFlag=false;
    	}
    	else {
    		try {
				bFirstTime=true;		    	
				if (stopInfoList!=null && stopInfoList.size()>0) {
					if (Config.cityId.get(0).equals("rom")) Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
					else Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
				}
				if (mMap!=null) {
					mMap.clear();
					makeStopMarker(mMap);
				}
			} catch (Exception e) {
			}
    	}
    }
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Stops both timers so they no longer post messages to this activity's handlers.
		cancelTimer();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.showonestopmenu, menu);
		
		try {
			MenuItem menuItem = menu.findItem(R.id.showonestopmenu_map);
			// The walk-path item is hidden in the transfer view.
			if (menuItem!=null && mShowTransferRoute!=null) {
				menuItem.setVisible(false);
			}
		}
		catch (Exception ex) {}
		
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rtn=true;
		switch(item.getItemId()) {
		case android.R.id.home: 
			cancelTimer();
			finish();
			break;
		case R.id.showonestopmenu_map: 
			showWalkPath();
			break;
		case R.id.showonestopmenu_sort:
			// Flips the sort order and rebuilds the current tab with refreshFlag false, which
			// creates a new adapter.
			mSortbyTime=!mSortbyTime;
    		int index=mTabHost.getCurrentTab();
    		showStopInfo(false, mSortbyTime, index);
    		break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;		
		}
		return rtn; 
	}
	
	AdapterView.OnItemClickListener lvClickBusRoute = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			StopInfo stopInfo = (StopInfo) adapterView.getItemAtPosition(position);
			// goBack is parsed as an int; a non-numeric value throws NumberFormatException here.
			// The route screen opens at the stop position lag[1]/log[1].
			int goBack=Integer.parseInt(stopInfo.goBack);
			String routeId = stopInfo.routeId;
			showRouteStopActivity(mContext, routeId, stopInfo.stopId,
					lag[1], log[1],goBack);		
		}
	};
	
	/**
	 * Starts RouteStopActivity with the route, stop, position, direction and language as extras.
	 */
	public void showRouteStopActivity(Context context, String routeId, String stopId, double lagitude, double logitude, int goBack){
			Intent intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("GoBack", goBack);		
	    	intent.putExtra("RouteID", routeId);
	    	intent.putExtra("StopID", stopId);
	    	intent.putExtra("Lagitude", lagitude);
	    	intent.putExtra("Logitude", logitude);   
	    	intent.putExtra("Language", mLanguage); 
	    	context.startActivity(intent);
	 }
	
	/**
	 * Sets the title, sorts stopInfoList by time or by route name, then binds it. refreshFlag
	 * false builds a new adapter; true reuses the adapter from the same branch and needs an
	 * earlier non-refresh call. stopDirection is the tab index.
	 */
	public void showStopInfo(boolean refreshFlag, boolean sortbyTime, final int stopDirection) {
		
		String title = Translation.translation("\u7d93\u904e") + " " + mStopName[1] + " " + Translation.translation("\u7684\u516c\u8eca");
		if (mStopLocationId!=null && Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))) {
			// For "ire" or "wil", the first three characters of the stop location id are dropped;
			// for example "wil1234" would show as "1234".
			title = Translation.translation("\u7d93\u904e") + " " + mStopLocationId.substring(3) + " " + mStopName[1] + " " + Translation.translation("\u7684\u516c\u8eca");
		}
		title=title.replace("MTA_", "");
		// For "wil" or "ptl" anywhere in cityId, the title becomes the trimmed id and the stop
		// name on two lines, replacing the titles above.
		if (mStopLocationId!=null && Config.cityId!=null && (Config.cityId.contains("wil") || Config.cityId.contains("ptl")) ) {
			title = mStopLocationId.substring(3) + "" + "\n" + mStopName[1];
		}
		// The transfer-view titles take precedence over all earlier choices.
		if (mShowTransferRoute!=null && mShowTransferRoute.equals("1")) {
			title = mStopName[1] + "  " + Translation.translation(mLanguage, "\u9644\u8fd1\u516c\u8eca\u8f49\u4e58\u8cc7\u8a0a", " Nearby Bus Routes");
		}
		else if (mShowTransferRoute!=null && mShowTransferRoute.equals("nearby")) {
			title = mStopName[1] + "  " + Translation.translation(mLanguage, "\u9644\u8fd1\u516c\u8eca\u7ad9\u724c", " Nearby Bus Routes");
		}
		getActionBar().setTitle(title);

		// Lists whose route ids all start with "lot" and none with "lon" use the bus-stop adapter
		// branch below.
		boolean hasLondonTube=false, hasLondonBus=false;
		for (StopInfo si : stopInfoList) {
			if (si.routeId.startsWith("lot")) hasLondonTube=true;
			if (si.routeId.startsWith("lon")) hasLondonBus=true;
		}

		// For cities starting with "sin" or "ptl", the stop number, with its three-character
		// prefix removed, follows the name.
		if (mStopLocationId!=null && !mStopLocationId.isEmpty() && Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).startsWith("sin") || Config.cityId.get(0).startsWith("ptl"))) {
			tvStopName.setText(mStopName[1] + " #" + mStopLocationId.substring(3));
		}
		else tvStopName.setText(mStopName[1]);
		// Chooses AdaptorBusStop over AdaptorNearStop. Because && binds tighter than ||, the
		// mShowTransferRoute null check guards only the GTFS term; the city tests after it pick
		// this branch in the transfer view too.
		if (mShowTransferRoute==null && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("rom") || (hasLondonTube && !hasLondonBus) || 
				CityGroups.isLOSGroupCity(Config.cityId.get(0)) || CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru")|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) 
				|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || (Config.cityId.get(0).equals("bar")) || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))) {
			tvStopName.setVisibility(View.GONE);
			if (sortbyTime) {
				Date now = new Date(); 
				// Current time as zero-padded "HH:mm", e.g. 9:05 becomes "09:05", for comparing
				// against schedule times.
				final String curTime=String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
				// Remaps special values so they sort last: -98 becomes 99999, and any other
				// negative is shifted by 999999, e.g. -3 becomes 999996, placing it after both
				// real minute counts and the 99999 entries.
				for (StopInfo s: stopInfoList) {
					if (s.estimateTime==-98) s.estimateTime=99999;
					else if (s.estimateTime < 0 ) s.estimateTime=s.estimateTime + 999999; 
				}
				if (mShowTransferRoute!=null) {
					// Any exception thrown while sorting is swallowed, and the list keeps whatever
					// order it has at that point.
					try{
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
		
						public int compare(StopInfo lhs, StopInfo rhs) {
		
							int rtn;
							// Stops are grouped by platform letter first, then by time within each
							// platform.
							if (lhs.transferPlatform.equals(rhs.transferPlatform)) {
								
								int et0=lhs.estimateTime, et1=rhs.estimateTime;
								// For entries with no estimate (99999) but a platform text, the
								// value compared is ShowDetailInfo.diffHHMM of curTime and that
								// text, so scheduled entries sort among the estimates.
								if (et0==99999 && lhs.platform!=null && !lhs.platform.isEmpty()) et0=ShowDetailInfo.diffHHMM(curTime, lhs.platform);
								if (et1==99999 && rhs.platform!=null && !rhs.platform.isEmpty()) et1=ShowDetailInfo.diffHHMM(curTime, rhs.platform);
								
								// Three-way comparison without subtraction, so there is no int
								// overflow on the large remapped values.
								rtn = et0 > et1?1:et0 < et1?-1:0;
							}
							else rtn=lhs.transferPlatform.compareTo(rhs.transferPlatform);
							
							return rtn;						
						}
					});
					}catch (Exception ex){}
				}
				else {

					Collections.sort(stopInfoList, new Comparator<StopInfo>() {

						public int compare(StopInfo lhs, StopInfo rhs) {

							int rtn;
							int et0=lhs.estimateTime, et1=rhs.estimateTime;
							if (et0==99999 && lhs.platform!=null && !lhs.platform.isEmpty()) et0=ShowDetailInfo.diffHHMM(curTime, lhs.platform);
							if (et1==99999 && rhs.platform!=null && !rhs.platform.isEmpty()) et1=ShowDetailInfo.diffHHMM(curTime, rhs.platform);
							
							rtn = et0 > et1?1:et0 < et1?-1:0;
							
							return rtn;						
						} 
					});
				}
				// Undoes the remapping above: 99999 goes back to -98, and values over 900000 lose
				// the 999999 offset, e.g. 999996 returns to -3.
				for (StopInfo s: stopInfoList) {
					if (s.estimateTime==99999) s.estimateTime=-98;
					else if (s.estimateTime>900000) s.estimateTime=s.estimateTime-999999;
				}
			}
			else {
				if (mShowTransferRoute!=null) {
					try{
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
			
							public int compare(StopInfo lhs, StopInfo rhs) {
			
								int rtn;
								// Transfer view sorted by name: platform letter first, then route
								// name.
								if (lhs.transferPlatform.equals(rhs.transferPlatform)) rtn = lhs.routeName().compareTo(rhs.routeName());							
								else rtn=lhs.transferPlatform.compareTo(rhs.transferPlatform);
								
								return rtn;						
							}
						});
					}catch (Exception ex){}
				}
				else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {

						public int compare(StopInfo lhs, StopInfo rhs) {

							int rtn;
							rtn = lhs.routeName().compareTo(rhs.routeName());
							return rtn;						
						}
					});
				}
			}
			tvStopName.setSingleLine(false);
			tvStopName.setEllipsize(null);

			if (!refreshFlag) {
				// First bind creates the bus-stop adapter with empty extras; later refreshes only
				// push the re-sorted list through setData.
				adapterBusStop = new AdaptorBusStop(null, mContext, mActivity, stopInfoList, new ArrayList<>(), "", new HashMap<>(), new ArrayList<>(), 1, mLanguage, null);
				lv.setAdapter(adapterBusStop);
				final int index=RecentFontSize.getFontIndex();
				// Row dividers are removed for middle or extra font styles, or when the first
				// route uses linked-line arrival display.
				if (stopInfoList!=null && stopInfoList.size()>0 && (RecentFontSize.isMiddleType(index) || RecentFontSize.isExtraStyle(index) || RouteStopActivity.bUsedLinkedLineArrival(stopInfoList.get(0).routeId))) {
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
			}
			else {
				adapterBusStop.setData(stopInfoList, new ArrayList<>(), "", new HashMap<>(), new ArrayList<>(), null);
				adapterBusStop.notifyDataSetChanged();
			}
		}
		else if (!refreshFlag) {
			// Near-stop adapter, which receives the sort mode and the tab index as stopDirection.
			adapter = new AdaptorNearStop(mActivity, mContext, stopInfoList, sortbyTime, stopDirection, mLanguage, mShowTransferRoute);
			lv.setAdapter(adapter);
			if (mShowTransferRoute!=null) {
				lv.setDivider(null);
				lv.setDividerHeight(0);
			}
		}
		else {
			adapter.setData(stopInfoList, sortbyTime, stopDirection);
			adapter.notifyDataSetChanged();
		}
		// The click listener and choice mode are set again on every call, whichever adapter is
		// bound.
		lv.setOnItemClickListener(lvClickBusRoute);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}
	
	public void showWalkPath(){
		// Walk path from point 0 to the stop at point 1 of the lag/log arrays.
		ShowStopWalkPath st = new ShowStopWalkPath();
		st.processWalkPath(mContext, mActivity, mStopName[1], lag[0],
				log[0], lag[1], log[1], mLanguage);
	}

	public void cancelTimer() {
		// Resets the countdown and cancels both timers; a cancelled Timer cannot be reused, so
		// setupRefreshTimer creates new ones.
		refreshTimer = Config.RefreshTime;
		if (timer1!=null) timer1.cancel();
		if (timer2!=null) timer2.cancel();
	}
	
	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		// Fires every refreshTimer seconds; with a RefreshTime of 30, both the delay and the
		// period would be 30000 ms.
		timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000);
		timer2 = new Timer();
		// A 500 ms tick that drives the countdown and the refresh-until-complete check.
		timer2.schedule(new timerUpdateMsg(), 500, 500);
		refreshTimerCount=0;
	}

	
	/**
	 * Runs on the thread that built the activity, so the TimerTask posts can touch views. The
	 * update message is set but always hidden.
	 */
	public Handler refreshMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			TextView tv = (TextView) findViewById(R.id.tvOneStopUpdateMsg);
			tv.setText(Translation.translation("\u96e2\u4e0b\u6b21\u8cc7\u6599\u66f4\u65b0") + " " + refreshTimer + Translation.translation("\u79d2"));
			tv.setVisibility(View.GONE);
			
			// refreshTimer drops only when the count is 0, and the count cycles 0,1, so two 500 ms
			// ticks remove one second.
			if (refreshTimer > 0 && refreshTimerCount==0) refreshTimer--;
			refreshTimerCount++;
			if (refreshTimerCount==2) refreshTimerCount=0;
			
			// "hkb" does neither countdown-driven refresh; it relies on timer1 alone.
			if (Config.cityId.get(0).equals("hkb")) {
				
			}
			else if (CityGroups.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin") ||
					CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) 
					 || (DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))) 
					 || (Config.cityId.get(0).equals("bar")) || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil")) {
				// These cities check completion for this list. Until it is complete, the list
				// refreshes on every tick; after that, bFirstTime allows exactly one more refresh.
				if (!Config.getDownloadComplete(stopInfoList)) refresh();
				else if (bFirstTime){
					refresh();
					bFirstTime=false;
				}
			}
			else {
				// Other cities check the downloader's global completion, following the same rule.
				if (!Config.getDownloadComplete()) refresh();
				else if (bFirstTime){
					refresh();
					bFirstTime=false;
				}
			}
		}
	};

	/**
	 * Periodic refresh; it also restarts the displayed countdown.
	 */
	public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};
	
	/**
	 * TimerTasks run on the Timer's own thread and only post messages, leaving UI work to the
	 * handlers.
	 */
	public class timerRefresh extends TimerTask  {
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	};
	
	public class timerUpdateMsg extends TimerTask  {
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	};
	
	public void refresh() {
		// Recomputes arrival times in place, then rebinds the current tab with refreshFlag true so
		// the adapter is reused.
		Util.refreshArrivalTime(stopInfoList);
		int index=mTabHost.getCurrentTab();
		showStopInfo(true, mSortbyTime, index);
	}
	
	public void setupTimerShowADS() {
		// Ads load once, 50 ms after startup; timerAds moves back to the UI thread because the
		// view must be touched there.
		Util.scheduleOnce(new timerAds(), 50);	
	}

	public class timerAds extends TimerTask{
		public void run() {
			runOnUiThread(new Runnable() {
			public void run() {
				showADS();
			}});
		}
	};
	
	public void showADS(){
		// Ads load only when the showads string resource is "1" and Config.SHOWADS is true;
		// otherwise the ad view is hidden.
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
			AdView mAdView= (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	
	public void resetStopInfoArrivalTime() {
		for (StopInfo si: stopInfoList) {
			// Sets nameEng to "2" for these route id prefixes; the GTFS or LOS test below runs
			// afterwards and wins with "0" when both match.
			if (CityGroups.isNYCGroupCity(si.routeId) || si.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(si.routeId) || DownloadEstimateTime.isOCTGroupCity(si.routeId) || si.routeId.startsWith("bar")|| si.routeId.startsWith("ire") || si.routeId.startsWith("wil") || si.routeId.startsWith("lot")) {
				si.nameEng = "2";
			}
			if (DownloadEstimateTime.isSupportedGFTSCity(si.routeId) || CityGroups.isLOSGroupCity(si.routeId)) {
		    	si.nameEng = "0";
		    }
		}
	}
	
	/**
	 * Single-stop view: hides the map and shows street view at lag[1]/log[1]. Transfer view: hides
	 * street view, shows the radius and hint, and requests the map, which arrives in onMapReady.
	 * Failures are printed, not rethrown.
	 */
	public void showImage(){
    	try {
    		LinearLayout layout = (LinearLayout) this.findViewById(R.id.llOneStopWebView);
		   	WebView wvStreetMap = (WebView) findViewById(R.id.wvStreetMap);
		   	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapshowonestopmap);
		   	if (mShowTransferRoute==null) {
		   		mapFragment.getView().setVisibility(View.GONE);
		   		((ProgressBar) findViewById(R.id.ivOneStopProgress)).setVisibility(View.GONE);
				NearbyGoogleMapActivity.showStreetViewOnWebView(wvStreetMap, lag[1], log[1]);
		   	}
			else {
				wvStreetMap.setVisibility(View.GONE);
				((ProgressBar) findViewById(R.id.ivOneStopProgress)).setVisibility(View.GONE);
				try {
					tvRadius.setVisibility(View.VISIBLE);
					// Radius rounded to whole metres, e.g. 250.4 becomes "250".
					String sRadius=String.format("%.0f", mRadius);
		    		tvRadius.setText(Translation.translation(mLanguage, "\u65b9\u5713" + sRadius + "\u516c\u5c3a\u5167", "Radius: " + sRadius + "m"));
		    		TextView tvOneStopHint = (TextView) findViewById(R.id.tvOneStopHint);
		    		tvOneStopHint.setVisibility(View.VISIBLE);
		    		tvOneStopHint.setText(Translation.translation(mLanguage,"\u9ede\u9078\u7ad9\u724c\u53ef\u76f4\u63a5\u770b\u5230\u7ad9\u6642\u9593",
                    "Click stop name to show arrival time"));
				}catch (Exception ex){}
		   		mapFragment.getMapAsync(this);
		   		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public void showTabSet() {
		
		// Three tabs all show the same ListView; the tab index is passed on to showStopInfo as the
		// direction.
		allTabNames=new ArrayList<String>();
		allTabNames.add(Translation.translation("\u5168\u90e8"));
		allTabNames.add(Translation.translation("\u53bb\u7a0b"));
		allTabNames.add(Translation.translation("\u8fd4\u7a0b"));

		String name;
		for (int i=0; i< allTabNames.size(); i++) {
			name=allTabNames.get(i);
			TabHost.TabSpec photospec = mTabHost.newTabSpec(name);
			photospec.setIndicator(name);
			photospec.setContent(R.id.lvOneStopDetaiInfo);
			mTabHost.addTab(photospec);
		}
		
		for (int i = 0; i < allTabNames.size(); i++) { 
			TextView x = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
			// Tab height is set in raw pixels (95), not scaled by density.
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height=95;
			x.setTextColor(Color.parseColor("#55aabb"));      
			x.setTextSize(15);
			x.setAllCaps(false);
			x.setSingleLine(true);
			x.setTypeface(null, Typeface.NORMAL);
			x.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));
		}
		// The change listener is attached only after these calls, so switching tabs here triggers
		// no bind; the showStopInfo call at the end does the first bind for tab 0.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0); 
	    mTabHost.setOnTabChangedListener(clickTab);  
	    // For these cities, and in the transfer view, the tab strip is hidden and the list stays
	    // on tab 0.
	    if (Config.cityId!=null && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) || CityGroups.isLOSGroupCity(Config.cityId.get(0)) || CityGroups.isNYCGroupCity(Config.cityId.get(0)) 
	    		|| Config.cityId.get(0).equals("bru")|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) 
	    		|| Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("sin") || Config.cityId.get(0).equals("ptl"))) {
	    	mTabHost.getTabWidget().setVisibility(View.GONE);
		}
	    if (mShowTransferRoute!=null) mTabHost.getTabWidget().setVisibility(View.GONE);
	     
		showStopInfo(false, mSortbyTime, 0);
	}
	
	TabHost.OnTabChangeListener clickTab =new TabHost.OnTabChangeListener() {
		public void onTabChanged(String name) {
			// Tab index found by name; a name not in allTabNames is ignored.
			int index = allTabNames.indexOf(name);
			if (index >= 0) showStopInfo(false, mSortbyTime, index);
		} }; 
		
	/**
	 * Records a visit only when a city is set and a stop id was found; any failure is ignored.
	 */
	public void writeRouteLog(String stopLocationId, String stopName) {
		try {
			if (Config.cityId!=null && Config.cityId.size()>0 && stopLocationId!=null) {
				GtfsStopScheduleLookup.writeRouteLog(2, Config.cityId.get(0), Config.mSerialNo, stopName, stopLocationId, lag[0], log[0]);				
			}
		}
		catch (Exception ex) {
			
		}
	}	
	
	public void setTransferRouteStopMapSize(){
		try {
			if (mShowTransferRoute!=null) {
				float scale=getResources().getDisplayMetrics().density;
				// 220 dp converted to pixels with rounding; at density 2.0, 440.5 truncates to
				// 440.
				int pixels = (int) (220 * scale + 0.5f);
				RelativeLayout relStopMap =  (RelativeLayout) this.findViewById(R.id.llOneStopMap);
				relStopMap.getLayoutParams().height=pixels;

			}
		}catch (Exception ex) {}
	}
	
	/**
	 * Groups the transfer stops into platforms. The key is the stop name plus "_" and the bearing,
	 * or goBack when there is no bearing. A stop within 5 m of a same-named stop in an existing
	 * group joins that group instead. Each new group gets the next letter.
	 */
	public void getTransferRouteStopInfo() {
		
		try {
			if (mShowTransferRoute!=null) {
				transferRouteStopInfo=new HashMap<String, ArrayList<StopInfo>> ();
				int platformIndex=0;
				transferRouteCenter=null;
				for (StopInfo si: stopInfoList) {
					String bearing=si.bearing();
	        		String key=si.name();

	        		// The centre is the first stop's position, since platformIndex is still 0 only
	        		// before the first group is created.
	        		if (platformIndex==0 && transferRouteCenter==null) {
	        			transferRouteCenter=new LatLng(si.lat(),si.log());
	        		}
	        		
	        		if (bearing==null || bearing.isEmpty()) bearing=si.goBack+"";
	        		if (!bearing.isEmpty()) key = key +"_" + bearing;
	            
	        		// stops with the same name within 5 meters share one platform
	        		for (String eKey : transferRouteStopInfo.keySet()) {
	        			ArrayList<StopInfo> siList2=transferRouteStopInfo.get(eKey);
	        			boolean bFound=false;
		        		for (StopInfo si2: siList2) {
		        			if (GPSDistance.GetDistance(si2.lat(), si2.log(), si.lat(), si.log()) < 5 && si.name().equals(si2.name())) {
		        				key = eKey;
		        				bFound = true;
		        				break;
		        			}
		        		}
		        		if (bFound) break;
	        		}
	            
	        		ArrayList<StopInfo> siList=transferRouteStopInfo.get(key);
	        		if (siList==null) {
	        			ArrayList<StopInfo> siList1 = new ArrayList<StopInfo>();
	        			// Letters count up from 'A' (65): group 0 is "A", group 1 is "B"; past 26
	        			// groups they run beyond 'Z'.
	        			si.transferPlatform=String.format("%c", 65+platformIndex);
	        			platformIndex++;
	        			siList1.add(si);
	        			transferRouteStopInfo.put(key, siList1);
	        		}
	        		else {
	        			// Joining stops take the letter of their group's first stop.
	        			si.transferPlatform=siList.get(0).transferPlatform;
	        			siList.add(si);
	        		}
				}
			}
		}catch (Exception ex) {}
	}
	
	/**
	 * Adds one marker per platform group, using its first stop's position, name and letter. It
	 * adds a location marker when a focus is set, and a click handler that scrolls the list to
	 * that platform. It then centres at zoom 17 and draws the radius circle.
	 */
	public void makeStopMarker(GoogleMap map) {
		
        try{
	        if (transferRouteStopInfo!=null) {
        		String stopName, platform;
        		double lat,log;
	        	for (String sl: transferRouteStopInfo.keySet()) {
	        		ArrayList<StopInfo> siList=transferRouteStopInfo.get(sl);
	        		stopName=siList.get(0).name();
	        		lat=siList.get(0).lat();
	        		log=siList.get(0).log();
	        		platform=siList.get(0).transferPlatform;

	        		MarkerOptions mOptions = new MarkerOptions();
	        		mOptions.position(new LatLng(lat, log));
	        		IconGenerator ig=new IconGenerator(mContext);
	        		// "A" is purple only when there is no focus point; every other platform is
	        		// green.
	        		if (platform.equals("A") && mFocusLat==0 && mFocusLog==0) ig.setStyle(IconGenerator.STYLE_PURPLE);
	        		else ig.setStyle(IconGenerator.STYLE_GREEN);
            		ig.setContentPadding(2, 0, 2, 0);
            		ig.setTextSize(10);
            		mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(platform, stopName)));
            		mOptions.title("");
            		// The snippet carries the platform letter so a marker click can find the
            		// matching rows.
            		mOptions.snippet(platform);
	        		map.addMarker(mOptions);
	        	} 
	        	if (mFocusLat!=0 && mFocusLog!=0) {
	        		// A focus point replaces the first stop as the camera centre.
	        		transferRouteCenter=new LatLng(mFocusLat, mFocusLog);
	        		String name=Translation.translation(mLanguage, "\u76ee\u524d\u4f4d\u7f6e", "My Location");
	        		MarkerOptions mOptions = new MarkerOptions();
	        		mOptions.position(new LatLng(mFocusLat, mFocusLog));
	        		IconGenerator ig=new IconGenerator(mContext);
	        		ig.setStyle(IconGenerator.STYLE_RED);
            		ig.setContentPadding(2, 0, 2, 0);
            		ig.setTextSize(10);
            		mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
            		mOptions.title("");
            		mOptions.snippet("");
	        		map.addMarker(mOptions);
	        	}
	        	
	    	    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	        		public boolean onMarkerClick(Marker marker) {
	        			try {
	        			if (marker != null) {
	        				String snippet = marker.getSnippet();
		        			// Rebinds tab 0 through the refresh path, then selects the first row
		        			// whose platform letter matches the clicked marker; no match leaves
		        			// the selection unchanged.
		        			showStopInfo(true, mSortbyTime, 0);
		        			ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
		        			int count=0, index=-1;
		        			for (StopInfo si: stopInfoList) {
		        				if (si.transferPlatform.equals(snippet)) {
		        					index=count;
		        					break;
		        				}
		        				count++;
		        			}
		        			if (index!=-1) lv.setSelection(index);
	        			}
	        			}catch(Exception ex){}
	        			// Returning true consumes the click, so the map's default marker behaviour
	        			// does not run.
	        			return true;
	        		}
	        	});
	        	
	        	if (transferRouteCenter!=null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, (float) 17));
					if (mRadius != 0) {
						drawCircle(map, transferRouteCenter, mRadius);
					}
				}
	        }
        } catch (Exception ex) {}
    }
	
	/**
	 * Draws a gray, unfilled, 1-pixel outline of the given radius in metres; failures are ignored.
	 */
	public void drawCircle(GoogleMap map, LatLng center, double radiusInMeters) {
		try {
		    CircleOptions circleOptions = new CircleOptions();
            		
		    // Specify the center of the circle
		    circleOptions.center(center);

		    // Radius of the circle
		    circleOptions.radius(radiusInMeters);

		    // Set the stroke color to gray
		    circleOptions.strokeColor(Color.GRAY);

		    // Leave the circle unfilled
		    circleOptions.fillColor(Color.TRANSPARENT);
		    // Set the width of the circle
		    circleOptions.strokeWidth(1);

		    map.addCircle(circleOptions);
		}
		catch (Exception ex) {}
    }
	
	@Override
	public void onMapReady(GoogleMap map) {
		// Keeps the map so onResume can clear it and redraw the markers.
		mMap=map;
		makeStopMarker(map);
	}
}
