/*
 * Loads the saved favorite stop and route pairs, matches each to a StopInfo record, queues
 * arrival-estimate downloads for them and shows them in a ListView through AdaptorArrivalBus. The
 * constructor calls reLoadFavoriteStop, which fills mFavoriteStop; startDownloadFavoriteStop then
 * sorts that list, builds the adapter and starts two timers. Timer tasks only post messages to
 * Handlers bound to the thread that created this object, so refreshing, sorting and adapter
 * updates run on that thread. mFavoriteStop is shared by the handlers, removeFavoriteStop and the
 * adapter, and is sorted in place.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainFavoriteStop {
	Context mContext;
	Activity mActivity;
	
	String mLanguage;
	double mLat, mLog;
	
	/**
	 * Set by reLoadFavoriteStop and reordered in place by each sort; the same list object is
	 * handed to the adapter.
	 */
	ArrayList<StopInfo> mFavoriteStop = null; 
	
	/**
	 * Forces one extra refresh on the next once-a-second tick even when downloads are complete;
	 * cleared after that tick.
	 */
	boolean bFirstTime = true;
	boolean mSortByTime = false;
		
	Timer timer1, timer2;
	int refreshTimer;
	ListView mListView;
	
	AdaptorArrivalBus adapterArrivalBus;
	
	public MainFavoriteStop(Context context, Activity activity, String language)
	{
		mContext = context;
		mActivity = activity;
		mLanguage = language;

		reLoadFavoriteStop();
	}
	
	// STEP 01: Load favorite stop(s)
	public ArrayList<StopInfo> reLoadFavoriteStop()
	{		
		bFirstTime = true;
		
		ArrayList <StopInfo> favoriteStop = new ArrayList<StopInfo>();
		HashSet<String> stopIdRouteIdTemp = new HashSet<String>();
		
		HashMap<String, String> favoriteStopList = FavoriteStop.readFavoriteStop();
		
		String StopID, RouteID;
		Iterator iter = favoriteStopList.keySet().iterator(); 
		while (iter.hasNext()){
		    String key = (String)iter.next(); 
		    
		    // Keys have the form stopId:routeId; keys without a colon are skipped.
		    String[] temp = key.split(":");
		    
		    if (temp.length >= 2){
		    	// For a city accepted by isSupportedGFTSCity the key is split on a colon plus the
		    	// city id, and the id is put back in front of the route part. Example with city
		    	// "abc": key "12:abcR5" splits into "12" and "R5", giving RouteID "abcR5". Keys
		    	// without that separator are skipped.
		    	if (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ){
		    		temp = key.split(":" + Config.cityId.get(0) );
		    		if (temp.length < 2) continue;

		    		temp[1] = Config.cityId.get(0) + temp[1];
		    	}
		    	
		    	StopID = temp[0];
		    	RouteID = temp[1];
		    }
		    else {
		    	continue;
		    }
		    
		    // Scans the stops of the route for the saved stop id; routes with no stop records are
		    // skipped.
		    ArrayList <StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(RouteID);
			if (stopInfo == null || stopInfo.isEmpty()) continue;
			
			Iterator<StopInfo> it = stopInfo.iterator();
			while(it.hasNext()){
				StopInfo si = it.next();
				
				String iStopIdRouteId = StopID + ":" + RouteID;

				// stopIdRouteIdTemp keeps any stop and route pair from being added twice.
				if (stopIdRouteIdTemp.contains(iStopIdRouteId)) 
					continue;
				
				if (si.stopId.equals(StopID) && si.routeId.equals(RouteID)){
					favoriteStop.add(si);
					stopIdRouteIdTemp.add(iStopIdRouteId);
					// Only the first matching record is taken.
					break;
				}
			}//while
		} //while
		
		mFavoriteStop = favoriteStop;
			
		return favoriteStop;
	}
	
	public boolean bHasFavoriteStop(){
		return (( mFavoriteStop != null && mFavoriteStop.size() > 0) ? true : false);
	}
	
	// STEP 02: Queue estimate-time downloads and show the favorite stops
	public void startDownloadFavoriteStop(ListView lv, double lat, double log){		
		mListView = lv;
		
		// The ListView is stored even when there is nothing to show, but no downloads or timers
		// start.
		if (mFavoriteStop == null || mFavoriteStop.size() == 0) return;
		
		mLat = lat;
		mLog = log;
		
		// For route ids in these city groups or with these prefixes, nameEng is set to "0" before
		// queuing; MainNearStop applies the same test.
		for (StopInfo si : mFavoriteStop){
			if (CityGroups.isLOSGroupCity(si.routeId) || si.routeId.startsWith("lot") 
					|| CityGroups.isNYCGroupCity(si.routeId) || si.routeId.startsWith("syn")
					|| si.routeId.startsWith("bru")
					|| DownloadEstimateTime.isCTAGroupCity(si.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(si.routeId)
					|| si.routeId.startsWith("bar")
					|| si.routeId.startsWith("ire")
					|| si.routeId.startsWith("wil"))
			{
				si.nameEng = "0";
			}
		}	
		
		bFirstTime = true;
		
		
		// For these current cities (first entry of Config.cityId), the shared download queue is
		// cleared before these favorites are added. Config.cityId must hold at least one entry
		// here.
		if (CityGroups.isLOSGroupCity(Config.cityId.get(0)) || CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || 
				DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || 
				Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || 
				Config.cityId.get(0).equals("wil") ){
			Config.downloadEstimateTime.clearDownloadQueue();

		}
		
		// City "rom" queues by stop location, all other cities by route id.
		if (Config.cityId.get(0).equals("rom")){
			Config.downloadEstimateTime.addStopLocationIdToQueue(mFavoriteStop);
		}
		else {
			Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
		}
		
		// Step 1: sort them
		sortStopInfoByStop(mFavoriteStop);
				
		// Step 2: show them
		showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
		
		// Cancel with stopDownloadFavoriteStop; calling this again without cancelling starts a
		// second pair of timers.
		setupRefreshTimer();			
	}

	public void stopDownloadFavoriteStop(){	
		if (timer1 != null) timer1.cancel();
		if (timer2 != null) timer2.cancel();
	}

	/**
	 * timer1 fires every Config.RefreshTime seconds (10 gives a first run after 10000 ms, then
	 * every 10000 ms); timer2 fires every second to check download status.
	 */
	public void setupRefreshTimer(){
		
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();	
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
		
		timer2 = new Timer();	
		timer2.schedule(new timerUpdateMsg(), 1000, 1000);
	}
	
	public class timerRefresh extends TimerTask{
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	public class timerUpdateMsg extends TimerTask{
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	

	
	/**
	 * Full refresh on each timer1 tick, whatever the download state.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
	    	refresh();
	    	
	        refreshTimer = Config.RefreshTime;
		}
	};
	
	public Handler refreshMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Refreshes every second while any estimate download for the list is incomplete, and
			// once more on the first tick after a start or reload; after that only timer1
			// refreshes.
			if ( Config.getDownloadComplete( mFavoriteStop )  == false){
				refresh();
			}
			else if (bFirstTime == true ){
				refresh();
			}
			bFirstTime = false;
		}
	};
	
	/**
	 * Sorts in place. With mSortByTime true the order is by distance from (mLat, mLog), then by
	 * estimate time for equal distances; otherwise by routeName, and pairs with a null name
	 * compare as equal.
	 */
	public void sortStopInfoByStop(ArrayList <StopInfo> si) {
		if (si == null || si.size() == 0) return;
		  
		if (mSortByTime){
			
			for (StopInfo s : si){
				// estimateTime is remapped for the sort so negative values rank above 0 to 99998:
				// -98 becomes 99999, any other negative n becomes n + 999999 (-3 becomes 999996).
				// The loop after sorting undoes this.
				if (s.estimateTime == -98)
					s.estimateTime = 99999;
				else if (s.estimateTime < 0) s.estimateTime += 999999;
			}

		    Date now = new Date();

			// Current time as HH:mm, used for rows whose estimate is 99999 but which carry a
			// platform value, ranked through ShowDetailInfo.diffHHMM.
			final String curTime = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
			Collections.sort(si, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo arg0, StopInfo arg1) {
					double i = GPSDistance.GetDistance(mLat, mLog, arg0.lat(), arg0.log()) - 
							  GPSDistance.GetDistance(mLat, mLog, arg1.lat(), arg1.log()) ; 
					
					  // Distances closer than 0.00001 count as equal and fall through to the time
					  // comparison.
					  boolean bEqual = (Math.abs(i) < 0.00001 ? true : false);
					  if (bEqual) {
					        int et0 = arg0.estimateTime, et1 = arg1.estimateTime;
					        if (et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty()){
					        	et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
					        }
					        if (et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty()){
					        	et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
					        }
					        
					        if (et0 > et1) return 1;
					        else if (et0 < et1) return -1;
					        else  return 0;  
					   }
					   else {
						   if (i < 0)
							   return -1;
						   else return 1;  
					   }
				}
			});
			
			// Restores the original values: 99999 back to -98 and anything above 900000 minus
			// 999999, so 999996 returns to -3.
			for (StopInfo s : si){
				if (s.estimateTime == 99999)
					s.estimateTime = -98;
				else if (s.estimateTime > 900000) s.estimateTime -= 999999;
			}
		}
		else {
			Collections.sort(si, new Comparator<StopInfo>() {
				  @Override
				  public int compare(StopInfo arg0, StopInfo arg1) {
						if (arg0 != null && arg0.routeName() != null &&
								arg1 != null && arg1.routeName() != null)
					        return arg0.routeName().compareTo(arg1.routeName());
						else return 0;
				  }
			});
		}
	}

	/**
	 * Updates arrival times on the shared list, re-sorts it and pushes it into the existing
	 * adapter; showArrivalBus must already have created the adapter.
	 */
	public void refresh(){		
		Util.refreshArrivalTime( mFavoriteStop );
	    sortStopInfoByStop(mFavoriteStop);
	    showArrivalBus(mFavoriteStop, mLat,  mLog, true, 0);	
	}
	
	
	/**
	 * refreshFlag false creates a new adapter and registers the list for a context menu; true
	 * reuses the adapter from an earlier false call and only swaps its data.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lat, double log, boolean refreshFlag, int stopDirection)
    {		
		int showType = 2;
		if (refreshFlag){			
			adapterArrivalBus.setData(stopInfoList, stopDirection);
			adapterArrivalBus.notifyDataSetChanged();
		}
		else {
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat, log, stopInfoList, mLanguage, showType, stopDirection, false);
			mListView.setAdapter(adapterArrivalBus);
			mActivity.registerForContextMenu(mListView);
		}	
		mListView.setItemsCanFocus(false);
		mListView.setOnItemClickListener(lvclickFavoriteStopRoute);
    }
			

	// Item click opens the route stop page
	AdapterView.OnItemClickListener lvclickFavoriteStopRoute = new AdapterView.OnItemClickListener(){	  
	  public void onItemClick(AdapterView<?> a, View v, int position, long id)
	  {
		  StopInfo stopInfo = (StopInfo) a.getItemAtPosition(position);
		  // goBack must hold a decimal integer string, or parseInt throws.
		  int goBack = Integer.parseInt(stopInfo.goBack);
		  showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId, mLat, mLog, goBack);
	  }
	};
	
    /**
     * routeName receives the route id from the click handler.
     */
    public void showRouteStopActivity(Context context, String routeName, String stopId, double lat, double log, int goBack)
    {
    	Intent intent = new Intent(context, RouteStopActivity.class);
    	intent.putExtra("GoBack", goBack);
    	intent.putExtra("RouteID", routeName);
    	intent.putExtra("StopID", stopId);
    	intent.putExtra("Lagitude", lat);
    	intent.putExtra("Logitude", log);
    	intent.putExtra("Language", mLanguage );
    	context.startActivity(intent);	
    }

	/**
	 * position indexes the adapter's current order, which is the sorted mFavoriteStop. The entry
	 * is matched by stopId:routeId, removed from the list and the saved store, then the adapter is
	 * rebuilt. Any exception is dropped, and nothing changes if it happens before the removal.
	 */
	public void removeFavoriteStop(int position) {
		try{
			
			if (adapterArrivalBus == null) return;
			
			StopInfo stopInfo = (StopInfo) adapterArrivalBus.getItem(position);
			if (stopInfo == null) return;
			
			if ((mFavoriteStop == null) || (mFavoriteStop.size() == 0)) return;
			
			for (int i = 0; i < mFavoriteStop.size(); i++){
				String idL = mFavoriteStop.get(i).stopId + ":" + mFavoriteStop.get(i).routeId;
				String idR = stopInfo.stopId + ":" + stopInfo.routeId;
				
				if ( idL.equals(idR) ){
					mFavoriteStop.remove(i);
					
					FavoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId );
					
					showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);

					return;
				}
			}
		}
		catch (Exception e){
		}
	}
	
}
