/*
 * Shows the arrival estimates for the routes at one nearby stop in a sliding panel over a map,
 * using the same download, sort and timer flow as MainFavoriteStop. resetNearStop hands in the
 * StopInfo list. startDownloadNearStop shows the panel, fills the header from the first record,
 * queues downloads, builds the adapter and starts the timers, while hide and stopDownloadNearStop
 * close things down. Timer tasks only post to Handlers bound when the object was created, so
 * refresh and sorting run on that thread. Most public methods catch and drop every exception,
 * leaving the panel as it was.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystemtch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainNearStop {
	Context mContext;
	Activity mActivity;
	
	String mLanguage;
	double mLat, mLog;
	
	/**
	 * Routes of the stop being shown; set through resetNearStop and reordered in place by sorting.
	 */
	ArrayList<StopInfo> mFavoriteStop = null; 
	
	boolean bFirstTime = true;
	boolean mSortByTime = true;
		
	Timer timer1, timer2;
	int refreshTimer;
	ListView mListView;
	LinearLayout mLayout;
	RelativeLayout mLayoutMap;
	
	LinearLayout mLlSimilarStop;
	
	TextView mTvStopNameHead;
	TextView mTvStopName;

	AdaptorArrivalBus adapterArrivalBus;
	
	/**
	 * Starts with the panel hidden; ll is used directly, so it must not be null.
	 */
	public MainNearStop(Context context, Activity activity, String language, RelativeLayout layoutMap, ListView lv, LinearLayout ll, TextView tvStopName, TextView tvStopNameHead, LinearLayout llSimilarStop)
	{
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		mListView = lv;
		mLayout = ll;
		mTvStopName = tvStopName;
		mTvStopNameHead = tvStopNameHead;
		
		mLayoutMap = layoutMap;
		mLlSimilarStop = llSimilarStop;
		
		ll.setVisibility(View.GONE);
	}
	
	/**
	 * A null argument keeps the previous list; bFirstTime is reset either way.
	 */
	public void resetNearStop(ArrayList<StopInfo> favoriteStop){		
		bFirstTime = true;
		if (favoriteStop != null){
			mFavoriteStop = favoriteStop; 
		} //if
	}

	public void hide(){	
		try{
			if (mLayout != null)
			{
				// The slide-down animation plays only if the panel was visible, so hiding twice
				// does not animate twice.
				boolean showAnimation = mLayout.getVisibility() == View.VISIBLE;
				if (showAnimation) {
					Animation slide_down = AnimationUtils.loadAnimation(mContext, R.anim.scrolldown);
					mLayout.startAnimation(slide_down);
				}
			
				mLayout.setVisibility(View.GONE);
				mLlSimilarStop.setVisibility(View.GONE);
			} //if
		} catch (Exception e){}
	}
	
	public void startDownloadNearStop(double lat, double log){		
		
		try{
			// Without routes the panel stays as it is and no timers start.
			if (mFavoriteStop == null || mFavoriteStop.size() == 0) return;
			
			// Slide-up plays only when the panel was not already visible.
			boolean showAnimation = true;
			if (mLayout.getVisibility() == View.VISIBLE) showAnimation = false;
			
			mLayout.setVisibility(View.VISIBLE);
			mLlSimilarStop.setVisibility(View.GONE);

			int width = mLayoutMap.getMeasuredWidth();  
			int height = mLayoutMap.getMeasuredHeight();
			
			int nearStopWidth = mLayout.getLayoutParams().width;
			int nearStopHeight = mLayout.getLayoutParams().height;
						
			// Enlarges the panel to half the map width and 3/7 of its height when both layout
			// sizes are over 200 and below those limits. Example: a 1000 by 1400 map gives 500 by
			// 600, so a 300 by 300 panel becomes 500 by 600; an unmeasured map has size 0 and
			// nothing changes.
			if (nearStopWidth > 200 && nearStopHeight > 200 && nearStopWidth < width/2 && nearStopHeight < (height * 3) / 7 ){			
				mLayout.getLayoutParams().width = width/2;
				mLayout.getLayoutParams().height = (height * 3) / 7;
			}
			
			if (showAnimation ) {
				  Animation slide_up = AnimationUtils.loadAnimation(mContext, R.anim.scrollup);
				  mLayout.startAnimation(slide_up);
			}
			
			// Header text comes from the first record before sorting.
			String platform = mFavoriteStop.get(0).transferPlatform;
			String stopName = mFavoriteStop.get(0).name();
			
			mTvStopNameHead.setText(platform);
			mTvStopName.setText(stopName);
			
			mLat = lat;
			mLog = log;
			
			for (StopInfo si : mFavoriteStop)
			{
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
			
						
			// Downloads are resumed before the queue is cleared or filled.
			Config.downloadEstimateTime.resumeDownload();
			bFirstTime = true;
						
			// Config.cityId must hold at least one entry; as in MainFavoriteStop, these cities
			// clear the shared queue first, and "rom" queues by stop location.
			if (CityGroups.isLOSGroupCity(Config.cityId.get(0)) || CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || 
					DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || 
					Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || 
					Config.cityId.get(0).equals("wil") )
			{
				Config.downloadEstimateTime.clearDownloadQueue();
			}
			
			if (Config.cityId.get(0).equals("rom")){
				Config.downloadEstimateTime.addStopLocationIdToQueue(mFavoriteStop);
			}
			else {
				Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
			}
			
			// Step 1: sort by arrival time
			sortStopInfoByStop(mFavoriteStop);
					
			// Step 2: show them
			showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
			
			setupRefreshTimer();
		}
		catch (Exception e){
		}
	}

	public void stopDownloadNearStop(){
		try{
		
		if (timer1 != null) timer1.cancel();
		if (timer2 != null) timer2.cancel();
		
		}catch (Exception e){}
	}

	public void setupRefreshTimer(){
		try{
		// Cancels any existing timers first, so repeated starts keep one pair running: one every
		// RefreshTime seconds and one every second.
		stopDownloadNearStop();
			
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();	
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
		
		timer2 = new Timer();	
		timer2.schedule(new timerUpdateMsg(), 1000, 1000);
		} catch (Exception e){}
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

			// Refreshes every second while downloads for the list are incomplete, plus once after
			// each start or reset.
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
	 * Orders only by estimate time, with the same temporary remapping as MainFavoriteStop: -98
	 * becomes 99999 and other negatives n become n + 999999 (-7 becomes 999992). Both are restored
	 * after sorting.
	 */
	public void sortStopInfoByStop(ArrayList <StopInfo> si) {
		try{
			if (si == null || si.size() == 0) return;
			  
			for (StopInfo s : si){
				if (s.estimateTime == -98)
					s.estimateTime = 99999;
				else if (s.estimateTime < 0) s.estimateTime += 999999;
			}
		  
		    Date now = new Date();
	
			final String curTime = String.format("%02d",now.getHours()) + ":" + String.format("%02d",now.getMinutes());
			Collections.sort(si, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo arg0, StopInfo arg1) {					
				      int et0 = arg0.estimateTime, et1 = arg1.estimateTime;
				      // Rows at 99999 with a platform string are ranked by ShowDetailInfo.diffHHMM
				      // from the current HH:mm instead.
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
			});
		
			for (StopInfo s : si){
				if (s.estimateTime == 99999)
					s.estimateTime = -98;
				else if (s.estimateTime > 900000) s.estimateTime -= 999999;
			}
		
		} catch (Exception e){}
	}

	/**
	 * Needs the adapter from an earlier showArrivalBus call with refreshFlag false.
	 */
	public void refresh(){
		try{
			Util.refreshArrivalTime( mFavoriteStop );
			sortStopInfoByStop(mFavoriteStop);
		    showArrivalBus(mFavoriteStop, mLat,  mLog, true, 0);	
		
		} catch (Exception e){}
	}
	
	
	/**
	 * showType is 3 here against 2 for favorites, and no context menu is registered for this list.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lat, double log, boolean refreshFlag, int stopDirection)
	{
		try{
			
		int showType = 3;
		if (!refreshFlag){
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat, log, stopInfoList, mLanguage, showType, stopDirection, false);
			mListView.setAdapter(adapterArrivalBus);
		}
		else {			
			adapterArrivalBus.setData(stopInfoList, stopDirection);
			adapterArrivalBus.notifyDataSetChanged();
		}	
		mListView.setItemsCanFocus(false);
		mListView.setOnItemClickListener(lvclickNearStopRoute);
		} catch (Exception e){}
    }
			

	// Item click opens the route stop page
	AdapterView.OnItemClickListener lvclickNearStopRoute = new AdapterView.OnItemClickListener(){	  
	  public void onItemClick(AdapterView<?> a, View v, int position, long id)
	  {
		  try{
		  
			StopInfo stopInfo = (StopInfo) a.getItemAtPosition(position);
			// A non-numeric goBack throws and is swallowed, so nothing opens.
			int goBack = Integer.parseInt(stopInfo.goBack);
			showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId, mLat, mLog, goBack);
			
		 } catch (Exception e){}
	  }
	};
	
    public void showRouteStopActivity(Context context, String routeName, String stopId, double lat, double log, int goBack)
    {
		try{
			
	    	Intent intent = new Intent(context, RouteStopActivity.class);
	    	intent.putExtra("GoBack", goBack);
	    	intent.putExtra("RouteID", routeName);
	    	intent.putExtra("StopID", stopId);
	    	intent.putExtra("Lagitude", lat);
	    	intent.putExtra("Logitude", log);
	    	intent.putExtra("Language", mLanguage );
	    	context.startActivity(intent);	
		} catch (Exception e){}
    }

}
