/*
 * Shows the routes for one stop query and keeps their arrival estimates fresh while the screen is
 * open. onCreate reads a serialized StopInfo list from the launching Intent, queues its route ids
 * with the shared estimate downloader, draws the list and starts two timers. One timer refreshes
 * every Config.RefreshTime seconds. The other ticks each second to update a countdown label and to
 * refresh early while downloads are unfinished. Timer threads only post to Handlers, so refreshing
 * and view changes happen on the main thread; tapping a row opens RouteStopActivity and onDestroy
 * cancels both timers.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorRouteList;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RouteListActivity extends Activity {
	/**
	 * Seconds left before the next scheduled refresh, shown in the countdown label; set back to
	 * Config.RefreshTime after each scheduled refresh and in cancelTimer.
	 */
	int refreshTimer;
	Button btnRouteStopToDeparture,btnRouteStopToDestination;
	ListView lv;
	Timer timer1=null, timer2 = null;
	int mGoBack = 0;
	ArrayList<StopInfo> mStopInfoList = null;
	public Handler refreshMsgHandler;
	public Handler refreshHandler;
	/**
	 * Lets the per-second tick force one extra refresh the first time downloads report complete,
	 * so the list picks up the final estimates; set true again in onCreate.
	 */
	boolean bFirstTime = true;
	public String mLanguage = "Zh_tw";
	public String mQuery;
	public Context mContext;
	public Activity mActivity;
	AdaptorRouteList adapterRouteList;
	public double lag,log;
    public String mRouteId;
    public ArrayList<String> stopLocationId;
	
    /**
     * The clicked item is cast to StopInfo, so the adapter must hold StopInfo rows; the route
     * opens with goBack 0.
     */
    AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
	        Object listItem = listView.getItemAtPosition(position);
	        StopInfo s = (StopInfo)listItem;
	        showRouteStopActivity(mContext, s.routeId, s.lat(), s.log(), 0);
	    }
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);
        Intent intent = getIntent();
        mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
    	bFirstTime = true;
        // Route ids are queued before the first draw so estimates start downloading while the list
        // is already visible.
        Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
        
        lag = intent.getDoubleExtra("Lagitude", 0);
        log = intent.getDoubleExtra("Logitude", 0);
        // Language falls back to "Zh_tw" when the launcher sent no "Language" extra; it is passed
        // on to the adapter and to RouteStopActivity.
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null) {
        	mLanguage = "Zh_tw";
        }
        mQuery = intent.getStringExtra("Query");
        if (mQuery != null) {
        	getActionBar().setTitle(mQuery);
        }
        
		// The ad is loaded through a one-shot Util.scheduleOnce task, and timerAds posts back to
		// the UI thread before touching views.
		setupTimerShowADS();
        // This first call, with refresh false, creates the adapter that every later refresh
        // reuses.
        showRouteList(mStopInfoList, lag, log, false);
        
        setupRefreshTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Config.downloadEstimateTime is shared through Config and may be null, hence the guard;
		// downloading pauses here and resumes in onResume.
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
		}
	}
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.routelistmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow closes this screen and returns to the caller.
		case android.R.id.home:
			finish();
			break;
		case R.id.routelistmenu_map:
			clickMap();
			break;
		}
		return true;
	}	
	
    public void clickMap() {
		// A null result from reformQueryForDirectionMap means no map can be built for this query,
		// and nothing is opened.
		String newQuery = ShowDetailInfo.reformQueryForDirectionMap(mQuery);
		if (newQuery != null) {
			ShowDetailInfo.showLocationRoute(mContext, mLanguage, MainActivity.mAddress, lag, log, null, null, newQuery);
		}
    }	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}
	
	/**
	 * With refresh false a new adapter is built and attached; with true the existing adapter gets
	 * the list and is told to redraw, so a false call must have run first. A null list is shown as
	 * an empty list.
	 */
	public void showRouteList(ArrayList<StopInfo> list, double lag, double log, boolean refresh) {
		if (list==null) {
			list = new ArrayList<StopInfo>();
		}
		if (!refresh) {
			adapterRouteList = new AdaptorRouteList(mContext, mActivity, list, mLanguage);
			lv.setAdapter(adapterRouteList);
		} else {
			adapterRouteList.setData(list);
			adapterRouteList.notifyDataSetChanged();
		}
		// Reattaches the adapter if the ListView currently holds a different one.
		if (lv.getAdapter() != adapterRouteList) {
			lv.setAdapter(adapterRouteList);
		}
	    lv.setOnItemClickListener(lvclickRouteList);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    lv.setItemsCanFocus(true);
	}    
    
    public void showRouteStopActivity(Context context, String routeId, double Lagitude, double Logitude, int goBack) {
        Intent intent = new Intent(context, RouteStopActivity.class);
        intent.putExtra("GoBack", goBack);
        intent.putExtra("RouteID", routeId);
        intent.putExtra("Lagitude", Lagitude);
        intent.putExtra("Logitude", Logitude);
        intent.putExtra("Language", mLanguage);
        context.startActivity(intent);
    }	
    
    /**
     * A cancelled java.util.Timer cannot be rescheduled, which is why setupRefreshTimer always
     * creates new Timer objects.
     */
    public void cancelTimer() {
    	refreshTimer = Config.RefreshTime;
    	if(timer1!=null ) {
			timer1.cancel();
		}
    	if(timer2!=null ) {
			timer2.cancel();
		}    	    	
    }
    
    public void setupRefreshTimer() {

    	// Both Handlers are created on the main thread during onCreate, so their handleMessage
    	// runs on the UI thread even though the timers post from background threads.
    	refreshHandler = new Handler() {
            public void handleMessage(Message msg) {
            	refresh();
            	refreshTimer=Config.RefreshTime;
            }
        }; 
        
		refreshMsgHandler = new Handler() {
            public void handleMessage(Message msg) {
        		TextView tv = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
        		tv.setText(Translation.translation("離下次資料更新")+" "+refreshTimer+Translation.translation("秒"));
        		
        		// The countdown stops at 0 rather than going negative; refreshHandler resets it
        		// when the scheduled refresh arrives.
        		if (refreshTimer>0) {
        			refreshTimer--;
        		} 
        		
        		// these cities check completion against the shown stop list
        		if (CityGroups.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin") 
        				|| CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
        				|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") 
        				|| Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil")) {
        			// While downloads are unfinished the list refreshes on every one-second tick;
        			// after they finish, exactly one more refresh happens here and later updates
        			// come only from timer1.
        			if (!Config.getDownloadComplete(mStopInfoList)) {
                		refresh();
                	} else {
                		if (bFirstTime) {
                    		refresh();
                    		bFirstTime = false;
                    	}
        			}
        		} else {	            	
        			// For all other cities completion is checked on the downloader as a whole, not
        			// on this screen's list.
        			if (!Config.getDownloadComplete()) {
                 		refresh();
                 	} else {
                 		if (bFirstTime) {
                     		refresh();
                     		bFirstTime = false;
                     	}
        			}
        		}
            }
        }; 
     	
    	// Example: with RefreshTime 30, timer1 first fires at 30 s and then every 30 s, while
    	// timer2 fires every second from 1 s, so the label reads 30, 29, … down to 0.
    	refreshTimer = Config.RefreshTime;  
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000); 
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 1000, 1000); 
    }
    
    public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			
			// TimerTask.run executes on the Timer's own thread, so it only posts a message instead
			// of touching views.
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

    public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public class timerAds extends TimerTask {
	 	@Override
	     public void run() {
	 		
	 		runOnUiThread(new Runnable() {
	 			@Override
	 	        public void run() {
	 				showADS();
	 			}
	 		});
	     }
	 }	
		
	public void refresh() {
    	// The same list object is updated and then redrawn through the existing adapter with
    	// refresh true.
    	Util.refreshArrivalTime(mStopInfoList);
    	showRouteList(mStopInfoList, lag, log, true);
    	
    }
	
	public void setupTimerShowADS() {
		Util.scheduleOnce(new timerAds(), 50); 
	}
	
	public void showADS(){    	
	    // The ad loads only when the showads string resource is "1" and Config.SHOWADS is true;
	    // otherwise the ad view is removed from the layout.
	    if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS==true) {
	    	AdView mAdView = (AdView) findViewById(R.id.adView);
	    	AdRequest adRequest = new AdRequest.Builder().build();
	    	mAdView.loadAd(adRequest);    
	    }else {
	    	AdView mAdView = (AdView) findViewById(R.id.adView);
	    	mAdView.setVisibility(View.GONE);
	    }	    	
	}		
}
