/*
 * Shows estimated bus arrivals either for a list of nearby stops passed in the launching intent or
 * for the user's saved favorite stops, routes and train trips, switching between the two with
 * bFavoriteStop. onCreate queues the stops with the shared Config.downloadEstimateTime downloader,
 * builds the tabs and then starts two timers. One timer posts a full refresh every
 * Config.RefreshTime seconds; the other posts a half-second tick that updates the countdown label
 * and refreshes early until the downloads finish. Each refresh re-reads arrival times through
 * Util.refreshArrivalTime, sorts the active list and hands it to an AdaptorArrivalBus on the
 * single list view. Tabs select a favorite folder or train tab, or, for nearby stops, an index
 * passed to the adapter as the stop direction; menus add or remove favorites and open route, stop,
 * map and train screens.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystem.recentinfo.RecentFavoriteStopServiceAlert;
import com.calretro.busquerysystem.service.FavoriteStopService;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timers never touch views themselves: they post to the handlers declared below, and the
 * one-shot tasks switch to the UI thread with runOnUiThread.
 */
public class ArrivalTimeActivity extends Activity {

	/**
	 * Both refer to this activity; they are set in onCreate before any listener or timer can use
	 * them.
	 */
	public Context mContext;
	public Activity mActivity;
	public String mLanguage;
	
	/**
	 * Current position from the "Lagitude"/"Logitude" extras, 0 when missing; it is the origin for
	 * the map, distance sorting and the screens opened from the list.
	 */
	public double lag;
	public double log;
	public String mRouteId;
	
	ListView lv;
	AdaptorArrivalBus adapterArrivalBus;
	public ArrayList<String> stopLocationId;
	Button btnRouteStopToDeparture;
	Button btnRouteStopToDestination;
	
	/**
	 * Seconds left before the next full refresh, shown in the update label; refreshHandler and
	 * cancelTimer reset it to Config.RefreshTime.
	 */
	int refreshTimer;
	/**
	 * Toggles 0, 1, 0, 1 on each half-second tick, so refreshTimer drops once per second.
	 */
	int refreshTimerCount = 0;
	/**
	 * timer1 drives refreshHandler and timer2 drives refreshMsgHandler; onDestroy cancels both.
	 */
	Timer timer1 = null;
	Timer timer2 = null;
	int mGoBack = 0;
	/**
	 * Nearby stop list from the "StopInfoList" extra; it is null when the extra is absent.
	 */
	ArrayList<StopInfo> mStopInfoList = null;
	/**
	 * True while the list and tabs show favorites instead of mStopInfoList; it decides which list
	 * refresh, the tabs and the context menu act on.
	 */
	boolean bFavoriteStop = false;
	/**
	 * bFirstTime asks refreshMsgHandler for one refresh after downloads complete;
	 * bFirstShowFavoriteStop asks for the same the first time favorites are shown.
	 */
	boolean bFirstTime = true;
	boolean bFirstShowFavoriteStop = true;
	
	/**
	 * mAllFavoriteStop holds every favorite and is the list that gets queued and refreshed;
	 * mFavoriteStop is the subset for the selected folder or train tab, and it is the list that
	 * gets displayed.
	 */
	ArrayList<StopInfo> mAllFavoriteStop;
	ArrayList<StopInfo> mFavoriteStop;
	/**
	 * When false, both sort methods order entries by route name instead of by arrival time.
	 */
	public  boolean 	mSortByTime = true;
	public TabHost      mTabHost;

	ArrayList<String> allTabNames = null;		// store the tab names
	private boolean   onCreateFlag = false;		// flag for on Create()
	/**
	 * Set when launched with Query "FAVORITESTOPONLY"; it hides the map item, shows the delete
	 * item and makes onResume rebuild the tabs.
	 */
	private boolean   bFavoriteStopOnly = false;
	
	/**
	 * Filled in showTabSet; with n folders, tab i in 1..n maps to folder i-1, and tabs n+1 and n+2
	 * are the train tabs.
	 */
	ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList;
	/**
	 * Group to open first, taken from the intent; mFavoriteStopGroupName is then a folder name,
	 * "TRA", "THSR", or "" for all favorites.
	 */
	int	  mFavoriteStopGroupIndex = 0;
	String mFavoriteStopGroupName = "";
	/**
	 * Notice dialog from showFavoriteServiceAlertMessage, kept in a field so its button listener
	 * can dismiss it.
	 */
	Dialog dialogXiaoMi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tells onResume, which runs right after onCreate, to skip re-queuing what onCreate queues
		// here.
		onCreateFlag = true;
		
		setContentView(R.layout.activity_show_info);
		
		// Set action bar
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext  = this;
		mActivity = this;
		
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);


		Intent intent = getIntent();
		
		// Falls back to "Zh_tw" when the caller passes no language.
		mLanguage = intent.getStringExtra("Language");
		if ( mLanguage == null )
			mLanguage = "Zh_tw";
		
		// Must run before prepareFavoriteStop(mFavoriteStopGroupName) further down, which reads
		// the group name set here.
		getFavoriteStopGroupInfo(intent);
		
		mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
		bFirstTime = true;

		// Favorites from every folder are loaded first so that all of them are queued for
		// download, whichever group ends up displayed.
		mAllFavoriteStop = prepareFavoriteStop("");
		mFavoriteStop = mAllFavoriteStop;

		// Add estimate time query
		if ( CityGroups.isLOSGroupCity(Config.cityId.get(0))    || 
			 CityGroups.isNYCGroupCity(Config.cityId.get(0))    || 
			 Config.cityId.get(0).equals("bru") 			    ||
			 DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
			 DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
			 Config.cityId.get(0).equals("bar")  ||
			 Config.cityId.get(0).equals("ire")  ||
			 Config.cityId.get(0).equals("wil")
				)
			Config.downloadEstimateTime.clearDownloadQueue();
		// For the city ids tested just above, the shared queue is emptied first. The city id "rom"
		// is queued by stop location id and every other city by route id; the nearby list and all
		// favorites are queued together, so times for both views are ready when the user switches.
		if ( Config.cityId.get(0).equals("rom") )
			Config.downloadEstimateTime.addStopLocationIdToQueue(mStopInfoList);
		else
			Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		if ( mFavoriteStop != null && mFavoriteStop.size() > 0 )
		{
			if ( Config.cityId.get(0).equals("rom") )
				Config.downloadEstimateTime.addStopLocationIdToQueue(mFavoriteStop);
			else
				Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
		}
		
		// Narrows the displayed favorites to the group from the intent; an empty name keeps all of
		// them.
		mFavoriteStop = prepareFavoriteStop(mFavoriteStopGroupName);
		
		// Start the favorite stop first
		if ( mStopInfoList != null && mStopInfoList.size() == 0 && mFavoriteStop != null && mFavoriteStop.size() > 0 )
		{
			// Opens in favorite mode when the nearby list exists but is empty and favorites exist;
			// a null nearby list does not trigger this.
			bFavoriteStop = true;
		}
		
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);
		
		String query = intent.getStringExtra("Query");
		// The "FAVORITESTOPONLY" query forces favorite mode; any other non-null query is passed
		// through Translation and used as the title.
		if ( query != null && query.equals("FAVORITESTOPONLY"))
		{
			bFavoriteStopOnly = true;
			bFavoriteStop = true;

			// Set title
			getActionBar().setTitle(Translation.translation(mLanguage,"常用路線/站牌","Favorite Route/Stop"));
		}
		else if ( query != null )
			// Set title
			getActionBar().setTitle(Translation.translation(query));
		
		mTabHost = (TabHost) findViewById(R.id.tabHost);
		// setup() is required before tabs can be added to a TabHost found by id, and showTabSet
		// below depends on it.
		mTabHost.setup();
		
		// set the favorite stop button
		showFavoriteStopServiceButton(true);
		
		// Show Tab Set
		showTabSet(mFavoriteStopGroupIndex);
		
		setupTimerShowADS();
		
		resetStopInfoArrivalTime();
		
		// The timers start last, after the adapter exists, so their first ticks always have a list
		// to refresh.
		setupRefreshTimer();
		
		writeRouteLog();
	}
	
	/**
	 * Starts FavoriteStopService, then shows the bilingual notice, or only a toast when the user
	 * chose earlier not to see the notice again.
	 */
	View.OnClickListener clickFavoriteStopService = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			FavoriteStopService.startService(mContext);
			
			showFavoriteServiceAlertMessage("常用站牌到站資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍然可隨時檢視公車動態\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選取消顯示來關閉本項背景服務"
										,"Favorite stops arrival status are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus arrival status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
		}
	};
		
	/**
	 * Routes a tapped row by its routeId marker: "STOPNAME" entries open the single-stop screen,
	 * "ROUTENAME" entries open the route, "TRA"/"THSR" entries open the train timetable, and any
	 * other row opens its route with its stop and direction.
	 */
	AdapterView.OnItemClickListener lvclickArrivalRoute = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position,
				long arg3) {
			
			// Check the item type
			StopInfo stopInfo;
			
			try {
				stopInfo = (StopInfo) adapterView.getItemAtPosition(position);
				if ( stopInfo != null && stopInfo.routeId.equals("STOPNAME") )
				{
					// For STOPNAME entries the coordinates are stored as text in platform and
					// plateNum. A parse failure is swallowed by the catch below, and the click
					// then falls through to the generic route path.
					double lat = Double.parseDouble(stopInfo.platform);
					double log = Double.parseDouble(stopInfo.plateNum);
					
					// The entry's stopLocationId is forwarded only for the city ids "ire", "wil"
					// and "ptl"; other cities pass null, so no "RouteID" extra is sent.
					if ( Config.cityId != null && Config.cityId.size() > 0 && 
							(Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil")
									|| Config.cityId.get(0).equals("ptl"))
							)
						showOneStopActivity(mContext, stopInfo.stopId, lat, log,stopInfo.stopLocationId);
					else
						showOneStopActivity(mContext, stopInfo.stopId, lat, log, null);
					return;
				}
				
				if ( stopInfo != null && stopInfo.routeId.equals("ROUTENAME") )
				{
					String routeId = stopInfo.stopId;
					// ROUTENAME entries keep the route id in stopId; -1 tells
					// showRouteStopActivity to leave out the GoBack extra.
					showRouteStopActivity(mContext,
										  routeId,
										  null,
										  lag,
										  log,
										  -1);
					return;
				}
				
				if ( stopInfo != null && 
						(stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR") ) )
				{
					startTrainScheudle(stopInfo);
					return ;
				}
				
			} catch ( Exception e ) {
				
			}
			
			// Generic path. goBack is parsed from the entry's goBack string, and a non-numeric
			// value throws NumberFormatException here, outside the try.
			TextView tv = (TextView) arg1.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName);
			String[] temp = tv.getText().toString().split(" - ");
			if ( temp.length > 0 )
			{
				// Show bus station
				stopInfo = (StopInfo) adapterView.getItemAtPosition(position);
				int goBack = Integer.parseInt(stopInfo.goBack);
				
				showRouteStopActivity(mContext,
									  stopInfo.routeId,
									  stopInfo.stopId,
									  lag,
									  log,
									  goBack);
			}
		}
	};

	/**
	 * The button starts hidden. It becomes visible only in favorite mode, on API level 21 or
	 * higher, and when flag is true; any exception leaves it as it was.
	 */
	public void showFavoriteStopServiceButton(boolean flag)
	{
		try {
			Button btn = (Button) findViewById(R.id.btnFavoriteStopService);
			btn.setOnClickListener(clickFavoriteStopService);
			btn.setText(Translation.translation(mLanguage, "將常用站牌顯示於通知狀態列", "Show favorite stop on notification toolbar"));
			
			btn.setVisibility(View.GONE);
			
			String osVersion = Build.VERSION.RELEASE;
			
			if ( bFavoriteStop && Build.VERSION.SDK_INT >= 21 && flag == true )
				btn.setVisibility(View.VISIBLE);
			
		} catch ( Exception e ) {}
	}


	
	public void clickMap()
	{
		showNearStopMap(mContext, lag, log);			
	}
		
	/**
	 * Builds parallel arrays with the current position at index 0, followed by the stops
	 * Util.getNearestStopInfo returns within Util.NearestThreshold. With 3 nearby stops, each
	 * array has length 4. The map activity receives them as the StopName, Lagitude and Logitude
	 * extras.
	 */
	public void showNearStopMap(Context mContext, double latitude, double longitude)
	{
		ArrayList<StopInfo> nearStopList = Util.getNearestStopInfo(latitude, longitude, Util.NearestThreshold);
		
		String[] nameList = new String[nearStopList.size() + 1];
		double[] lag = new double[nearStopList.size() + 1];
		double[] log = new double[nearStopList.size() + 1];
		
		// Current position
		nameList[0] = Translation.translation("目前位置");
		lag[0] = latitude;
		log[0] = longitude;
		
		// Near stop
		for ( int i = 0; i < nearStopList.size(); i++ )
		{
			nameList[i + 1] = nearStopList.get(i).name();
			lag[i + 1] = nearStopList.get(i).lat();
			log[i + 1] = nearStopList.get(i).log();
		}
 		 
		Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
    	intent.putExtra("Title", Translation.translation("附近站牌位置"));
    	intent.putExtra("Language",mLanguage);
    	intent.putExtra("StopName", nameList);
		intent.putExtra("Lagitude", lag);
		intent.putExtra("Logitude", log);
		intent.putExtra("KeepSnippet", true);
		intent.putExtra("DetailMarker", true);
		intent.putExtra("LocationIcon", true);
		intent.putExtra("ShowInstruction", Translation.translation("請點選站牌看公車資訊"));
		
		mContext.startActivity(intent);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both Timer threads stops further refresh and countdown messages from reaching
        // the handlers once the activity is destroyed.
        cancelTimer();
    }
    
	/**
	 * With refreshFlag false a new adapter is built, attached and registered for the context menu.
	 * With refreshFlag true the existing adapter gets the new data and is notified, so the first
	 * call for a list view must pass false. stopDirection is handed to the adapter unchanged.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, 
			double lag, 
			double log, 
			boolean refreshFlag, 
			int stopDirection
			)
	{
		// showType becomes 1 for the listed city ids and groups, or when any route id starts with
		// "lot"; otherwise it stays 0.
		int showType = 0;
		
		boolean hasLondonTube = false;
		for ( StopInfo si : stopInfoList )
		{
			if ( si.routeId.startsWith("lot") )
				hasLondonTube = true;
		}
		
		if ( DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ||
			 hasLondonTube ||
			 CityGroups.isNYCGroupCity(Config.cityId.get(0)) ||
			 Config.cityId.get(0).equals("ptl")			 ||
			 Config.cityId.get(0).equals("sin")          ||
			 Config.cityId.get(0).equals("lon")          ||
			 CityGroups.isLOSGroupCity(Config.cityId.get(0))    || 
			 Config.cityId.get(0).equals("bru")         ||
			 DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
			 DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
			 Config.cityId.get(0).equals("bar")   ||
			 Config.cityId.get(0).equals("ire")	 ||
			 Config.cityId.get(0).equals("wil")
				)
			showType = 1;
		
		// A null list is replaced by an empty one before it reaches the adapter.
		if ( stopInfoList == null )
			stopInfoList = new ArrayList<StopInfo>();
		
		if ( !refreshFlag )
		{
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lag, log, stopInfoList,mLanguage,showType,stopDirection, bFavoriteStop);
			lv.setAdapter(adapterArrivalBus);
			
			registerForContextMenu(lv);
		}
		else
		{
			adapterArrivalBus.setData(stopInfoList, stopDirection);
			adapterArrivalBus.notifyDataSetChanged();

		}
		
		// The click listener and single-choice mode are applied on every call, refreshes included.
		lv.setOnItemClickListener(lvclickArrivalRoute);
		
		// Set List View item selected
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}
	
	/**
	 * Starts RouteStopActivity. GoBack is added only when goBack is not -1, and StopID only when
	 * stopId is not null, so callers can leave either out.
	 */
	public void showRouteStopActivity(Context context,
										String routeName,
										String stopId,
										double lag,
										double log,
										int	   goBack)
	{
		Intent intent;
		intent = new Intent(context, RouteStopActivity.class);
		
		if ( goBack != -1 )
			intent.putExtra("GoBack", goBack);
		
		intent.putExtra("RouteID", routeName);
		
		if ( stopId != null )
			intent.putExtra("StopID", stopId);
		
		intent.putExtra("Lagitude",lag);
		intent.putExtra("Logitude", log);
		intent.putExtra("Language", mLanguage);
		
		context.startActivity(intent);
	}
	
	/**
	 * Sends a two-point pair: index 0 is this activity's position (this.lag, this.log) and index 1
	 * is the stop. A non-null stopLocationId is sent as the "RouteID" extra.
	 */
	public void showOneStopActivity(Context context,
									String stopName,
									double latStop,
									double logStop, 
									String stopLocationId)
	{
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		
		String[] name = new String[2];
		double[] latList = new double[2];
		double[] logList = new double[2];
		
		name[0] = Translation.translation("目前位置");
		name[1] = stopName;
		latList[0] = this.lag; 
		logList[0] = this.log;
		latList[1] = latStop;
		logList[1] = logStop;

		intent.putExtra("StopName", name);
		intent.putExtra("Lagitude", latList);
		intent.putExtra("Logitude", logList);
		intent.putExtra("Language", mLanguage);
		if ( stopLocationId != null )
			intent.putExtra("RouteID",stopLocationId);
		
		context.startActivity(intent);
	}
	
	/**
	 * Builds StopInfo entries for one favorite folder; an empty folderName reads every favorite.
	 * Train folder names in either language are read from FavoriteTrain instead and returned
	 * early. Otherwise each stored key is split on ":" and becomes a STOPNAME marker, a ROUTENAME
	 * marker, or a real stop looked up by its route. The result follows the map's key order, so
	 * callers sort it before display.
	 */
	public ArrayList<StopInfo> prepareFavoriteStop(String folderName)
	{
		ArrayList<StopInfo> favoriteStop = new ArrayList<StopInfo>();
		
		HashMap<String,String> favoriteStopList;
		// Keeps the same stopId:routeId from being added twice when different keys share their
		// first two fields.
		HashSet<String> stopIdRouteIdTemp = new HashSet<String>();
		
		if ( folderName.isEmpty() )
			favoriteStopList = FavoriteStop.readFavoriteStop();
		else
			favoriteStopList = FavoriteStop.readFavoriteStop(folderName);
		
		if ( folderName.equals("台鐵") || folderName.equals("TRA") ||
			 folderName.equals("高鐵") || folderName.equals("THSR") )
		{
			try {
				boolean bTra;
				
				bTra = (folderName.equals("台鐵") || folderName.equals("TRA") ? true : false); 
				
				ArrayList<String> favoriteTrainList = FavoriteTrain.getFavoriteStopList(mLanguage, bTra ? "TRA" : "THSR");
				for ( int i = 0; i < favoriteTrainList.size(); i++ )
				{
					String ft = favoriteTrainList.get(i);
					
					// A train entry must split on "@" into exactly three parts, origin,
					// destination and a typed part; entries of any other shape are skipped.
					String[] temp = ft.split("@");
					
					if ( temp.length == 3 )
					{
						// The type is the piece after the first "$" in the third part. If there is
						// no "$", the [1] index throws, and the outer catch ends the loop and
						// returns the entries built so far.
						int siType;
						
						// Get Type Name
						String type = temp[2].split("\\$")[1];
						String str;
						
						// An empty destination, or one equal to the origin, gives a station
						// timetable entry (siType 1, type cleared); otherwise it gives an
						// origin-to-destination entry (siType 0).
						if ( temp[1].isEmpty() || temp[0].equals(temp[1]) )
						{
							str = temp[0] + Translation.translation(mLanguage, "站時刻表 ", " Station Time Table");
							type = "";
							siType = 1;
						}
						else
						{
							str = temp[0] + Translation.translation(mLanguage, " 到 ", " to ") + temp[1];									 
							siType = 0;
						}
							
						// The estimateTime set next is negative and depends on position. With 3
						// entries, i=0 gives -10103 and i=2 gives -10101 for trips, and -10203 and
						// -10201 for timetables. sortStopInfoByTime adds 999999 to negatives
						// (-10103 becomes 989896), so timetables sort before trips, and earlier
						// entries sort before later ones within each kind.
						StopInfo si = new StopInfo(bTra ? "TRA" : "THSR" ,
												   str,
												   ft,
												   type,
												   siType,
												   0,
												   "",
												   "");
						// Update estimate time
						if ( siType == 0 )
							si.estimateTime = -10100 - (favoriteTrainList.size() - i);
						else
						if ( siType == 1 )
							si.estimateTime = -10200 - (favoriteTrainList.size() - i);
						
						favoriteStop.add(si);
					}
				}
			} catch ( Exception e ) {}
			
			return favoriteStop;
		}
		
		// Keys have the forms stopId:routeId, STOPNAME:name:language and ROUTENAME:routeId; keys
		// with fewer than two fields are ignored.
		for ( String stopIdRouteId : favoriteStopList.keySet() )
		{
			String[] temp = stopIdRouteId.split(":");
			if ( temp.length >= 2 )
			{
				String stopId  = temp[0];
				String routeId = temp[1];
				
				if ( stopId.equals("STOPNAME") )
				{
					if ( temp.length == 3 )
					{
						String language = temp[2];
						// Only stop-name favorites saved in the current language are shown. The
						// stored value must split on "@@" into exactly four parts, and "^^" in the
						// fourth part is turned back into commas.
						if ( language.equals(mLanguage) )
						{
							String stopName = routeId;
							String[] temp2 = favoriteStopList.get(stopIdRouteId).split("@@");
							
							if ( temp2.length == 4 )
							{
								StopInfo si = new StopInfo("STOPNAME",
										stopName,
										temp2[0],
										temp2[3].replace("^^", ","),
										0,
										0,
										""+temp2[1],
										""+temp2[2]
										);
								// STOPNAME entries get estimateTime 1 and ROUTENAME entries get 0,
								// so in time order they sit ahead of arrivals with larger times.
								si.estimateTime = 1;
								favoriteStop.add(si);
							}
						}
					}
				}
				else if ( stopId.equals("ROUTENAME") )
				{
					if ( temp.length == 2 )
					{
						StopInfo si = new StopInfo("ROUTENAME",
								routeId,
								"",
								"0",
								0,
								0,
								"",
								""
								);
						si.estimateTime = 0;
						favoriteStop.add(si);
					}
				}
				else
				{
					// A normal favorite is resolved by loading its route's stops and taking the
					// first one whose stopId and routeId both match; a route with no stops, or no
					// matching stop, adds nothing.
					ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);
				
					if ( stopInfo == null || stopInfo.isEmpty() )
						continue;
				
					for ( StopInfo si : stopInfo )
					{
						String iStopIdRouteId = ""+stopId+":"+routeId;
						if (!stopIdRouteIdTemp.contains(iStopIdRouteId) &&
							 si.stopId.equals(stopId) &&
							 si.routeId.equals(routeId) )
						{
							favoriteStop.add(si);
							stopIdRouteIdTemp.add(iStopIdRouteId);
							break;
						}
					}
				}
			}
		}
		
		return favoriteStop;
	}
	
	/**
	 * Header icon and menu depend on the mode: favoriteempty48 with the arrivalbusitemmenu
	 * resources in favorite mode, favorite48 with arrivalbusadditemmenu otherwise. The English
	 * menus are used only when mLanguage equals "En" exactly.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation(mLanguage,"常用路線/站牌","Favorite route/stop"));
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (v.getId() == R.id.lvShowInfoDetaiInfo) {
 
			if ( !bFavoriteStop )
				menu.setHeaderIcon(R.drawable.favorite48);
			else
				menu.setHeaderIcon(R.drawable.favoriteempty48);

			MenuInflater inflater = getMenuInflater();
			
			if ( mLanguage.equals("En") )
			{
				if ( bFavoriteStop )
					inflater.inflate(R.menu.arrivalbusitemmenuen, menu);				
				else
					inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
			}
			else
			{
				if ( bFavoriteStop )
					inflater.inflate(R.menu.arrivalbusitemmenu, menu);
				else
					inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
			}
		}
	}

	/**
	 * Handles the list's long-press menu; info.position indexes the adapter the menu was opened
	 * on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) (item.getMenuInfo());
		boolean ret = true;
		
		switch (item.getItemId()) {
			case R.id.arrivalbusitemmenu_add: {									// Add favorite menu

				// Adding is ignored in favorite mode. The key stopId:routeId and the stop location
				// id go to SelectFavoriteStopFolder, and onDismissListener reloads the favorites
				// when its dialog closes.
				if ( bFavoriteStop )
					break;
				
					StopInfo stopInfo2 = (StopInfo) adapterArrivalBus.getItem(info.position);
					
					if ( stopInfo2 != null )
					{
						SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
						sfs.showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo2.stopId + ":" + stopInfo2.routeId, stopInfo2.stopLocationId,onDismissListener);
					}
				break;
			}

			case R.id.arrivalbusitemmenu_remove: { 								// Remove favorite menu
				
				String key = "";
				
				// Removing is ignored outside favorite mode.
				if ( !bFavoriteStop )
					break;
				
				StopInfo stopInfo = (StopInfo) adapterArrivalBus.getItem(info.position);
				if ( stopInfo != null )
				{
					// TRA, THSR station
					boolean condition = false;
					int i = mTabHost.getCurrentTab();
					// Finds the pressed entry in mFavoriteStop and builds its storage key. A train
					// entry becomes routeId|origin@destination@type, with an empty destination
					// replaced by the origin, and matches on the first pass. STOPNAME keys append
					// mLanguage, ROUTENAME keys use stopId, and normal stops use stopId:routeId;
					// each is compared with entry i.
					for ( i = 0; i < mFavoriteStop.size(); i++ )
					{
						condition = false;
						
						if ( stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR"))
						{
							String str = stopInfo.stopLocationId;
							String[] temp = str.split("@");
							if ( temp.length == 3 )
							{
								String type = temp[2].split("\\$")[0];
								
								if ( temp[1].isEmpty() )
									temp[1] = temp[0];
								
								condition = true;
								key = stopInfo.routeId + "|" + 
													temp[0] + "@" +
													temp[1] + "@" +
													type;
							}
						}
						else
						{
							if ( stopInfo.routeId.equals("ROUTENAME") )
							{
								key = "ROUTENAME" + ":" + stopInfo.stopId;
								condition = ("ROUTENAME:" + mFavoriteStop.get(i).stopId).equals(key);
							}
							else
							if ( stopInfo.routeId.equals("STOPNAME") )
							{
								key = "STOPNAME" + ":" + stopInfo.stopId + ":" + mLanguage;
								condition = ("STOPNAME:" + mFavoriteStop.get(i).stopId + ":" + mLanguage).equals(key);
							}
							else
							{
								key = stopInfo.stopId + ":" + stopInfo.routeId;
								condition = (mFavoriteStop.get(i).stopId + ":" + mFavoriteStop.get(i).routeId).equals(key);
							}
						}
							 
						// The store to remove from follows the current tab. With n folders, tab 0
						// removes from all favorites, tabs n+1 and n+2 remove from FavoriteTrain,
						// and tab k in 1..n removes from folder k-1; the group is then reloaded
						// and redrawn with a new adapter. This break leaves only the loop, and the
						// one after it leaves the switch.
						if ( condition )
						{
							int index = mTabHost.getCurrentTab();

							if ( index == 0 )
							{
								FavoriteStop.remove(key);
								mFavoriteStop = prepareFavoriteStop("");
							} 
							else if ( index == favoriteStopFolderList.size() + 1 ||
									  index == favoriteStopFolderList.size() + 2 )
							{
								FavoriteTrain.remove(key,mLanguage);
								// stopInfo.routeId is "TRA" or "THSR" here, which
								// prepareFavoriteStop accepts as train folder names.
								mFavoriteStop  = prepareFavoriteStop(stopInfo.routeId);
							}
							else
							if ( index > 0 && index <= favoriteStopFolderList.size() )
							{
								String folder = favoriteStopFolderList.get(index-1).getFolder();
								FavoriteStop.remove(folder,key);
								mFavoriteStop = prepareFavoriteStop(folder);
							}
							
							showArrivalBus(mFavoriteStop, lag, log, false, 0);
							
							ToastCompat.makeText(mContext, Translation.translation(mLanguage,"移除常用路線/站牌","Remove favorite route/stop"), Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}

				break;
			}
			default:
				ret = super.onContextItemSelected(item);
				break;
		}

		return ret;
	}

    /**
     * Reloads all favorites after the add dialog closes, then refreshes and sorts them. The list
     * on screen is not redrawn here; that waits for the next refresh. Errors are swallowed.
     */
    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				mFavoriteStop = prepareFavoriteStop("");
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
				
			} catch ( Exception e ) {}
			
		}
	};
	
	/**
	 * Performs the same reload after the delete dialog, then rebuilds the tabs from tab 0, so the
	 * folder tabs are read again from FavoriteStop.getFolder.
	 */
	DialogInterface.OnDismissListener onDismissDeleteListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				mFavoriteStop = prepareFavoriteStop("");
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
				showTabSet();
				
			} catch ( Exception e ) {}
			
		}
	};
	
	/**
	 * Runs on timer1's thread and only posts a message, so the refresh itself runs in
	 * refreshHandler on the thread that created that handler.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	/**
	 * Uses the same pattern for the half-second countdown tick on timer2's thread.
	 */
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Runs every 500 ms. The label shows refreshTimer, which is then decremented on every other
	 * tick; with RefreshTime 30 the label reads 30, 29, 29, 28, 28 until timer1 resets it. Until
	 * downloads are complete every tick refreshes the list; after that, one more refresh happens
	 * only while a first showing is pending.
	 */
	public Handler refreshMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView tv = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
			tv.setText(Translation.translation("離下次資料更新") + " " + refreshTimer + Translation.translation("秒"));
			
			if ( refreshTimer > 0 && refreshTimerCount == 0 )
				refreshTimer--;
			
			refreshTimerCount++;
			if ( refreshTimerCount == 2 )
				refreshTimerCount = 0;
			
			// These cities check download completion per stop list
			if ( CityGroups.isLOSGroupCity(Config.cityId.get(0) ) ||
			 	 Config.cityId.get(0).equals("ptl") ||
			 	 Config.cityId.get(0).equals("sin") ||
				 CityGroups.isNYCGroupCity(Config.cityId.get(0)) ||
				 Config.cityId.get(0).equals("bru") ||
				 DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
				 DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
				 Config.cityId.get(0).equals("bar") ||
				 Config.cityId.get(0).equals("ire") ||
				 Config.cityId.get(0).equals("wil")
					)
			{
				// For the listed city ids, completion is checked on the list actually in use: all
				// favorites in favorite mode, the nearby list otherwise. Other cities use the
				// global Config.getDownloadComplete().
				if ( bFavoriteStop )
				{
					if ( !Config.getDownloadComplete(mAllFavoriteStop) )
					{
						refresh();
						return;
					}
				}
				else
				{
					if ( !Config.getDownloadComplete(mStopInfoList) )
					{
						refresh();
						return;
					}
				}
				
				// && binds tighter than ||, so this reads bFirstTime || (bFavoriteStop &&
				// bFirstShowFavoriteStop); both flags are cleared after the one refresh.
				if ( (bFirstTime || bFavoriteStop && bFirstShowFavoriteStop) )
				{
					refresh();
					bFirstTime = false;
					if ( bFavoriteStop && bFirstShowFavoriteStop ) bFirstShowFavoriteStop = false;
				}
				return;
			}

			if ( !Config.getDownloadComplete() )
			{
				refresh();
				return;
			}
			
			if ( bFirstTime || bFavoriteStop && bFirstShowFavoriteStop )
			{
				refresh();
				bFirstTime = false;
				if ( bFavoriteStop && bFirstShowFavoriteStop ) bFirstShowFavoriteStop = false;
			}
		}
	};
	
	/**
	 * Does a full refresh on each timer1 period, then restarts the countdown from
	 * Config.RefreshTime.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};
	
	/**
	 * In favorite mode, tab 0 shows all favorites, tabs 1..n the folders, and tabs n+1 and n+2 the
	 * train favorites; a new adapter is built, and a toast names the group if it is empty. For
	 * nearby stops the tab index is passed as the stop direction. Exceptions are swallowed.
	 */
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String arg0) {
						
			try {
				int index = mTabHost.getCurrentTab();
				if ( index >= 0 ) {
					
					if ( bFavoriteStop )
					{
						String groupName;
						int traIndex = favoriteStopFolderList.size() + 1;
						int thsrIndex = favoriteStopFolderList.size() + 2;
						
						if ( index == 0 )
						{
							mFavoriteStop = prepareFavoriteStop("");
							
							if ( mLanguage.toLowerCase().startsWith("en"))
								groupName = "All";
							else
								groupName = "全部";
						}
						else
						if ( index == traIndex )
						{
							mFavoriteStop = prepareFavoriteStop("TRA");
							groupName = Translation.translation(mLanguage,"台鐵","TRA");
						} 
						else
						if ( index == thsrIndex )
						{
							mFavoriteStop = prepareFavoriteStop("THSR");
							groupName = Translation.translation(mLanguage,"高鐵","THSR");
						}
						else
						{
							mFavoriteStop = prepareFavoriteStop(favoriteStopFolderList.get(index - 1).getFolder());
							
							if ( mLanguage.toLowerCase().startsWith("en"))
								groupName = favoriteStopFolderList.get(index - 1).getEnglish();
							else
								groupName = favoriteStopFolderList.get(index - 1).getChinese();
						}
						
						// For non-train tabs this blocks the UI thread in waitForDBComplete, for
						// up to about 22 seconds, before the list is shown.
						if ( index != traIndex && index != thsrIndex )
							waitForDBComplete();		// wait for DB ready
						
						showArrivalBus(mFavoriteStop, lag, log, false, 0);

						if ( mFavoriteStop.size() == 0 )
						{
							ToastCompat.makeText(mContext, Translation.translation(mLanguage, "" + groupName + " 群組中尚未加入常用路線/站牌", "No favorite route/stop in group " + groupName), Toast.LENGTH_SHORT).show();					
						}
					}
					else
					{
						showArrivalBus(mStopInfoList, lag, log, false, index);
					}
				}

			} catch ( Exception e ) {}
		}
	};
		
	/**
	 * Refreshes arrival times for the list that was queued (all favorites, or the nearby list),
	 * sorts the displayed list in the current sort mode and pushes it into the existing adapter.
	 * An adapter must already exist, created by showTabSet or by showArrivalBus with refreshFlag
	 * false.
	 */
	public void refresh()
	{
		ArrayList<StopInfo> si;
		
		if ( bFavoriteStop )
		{
			Util.refreshArrivalTime(mAllFavoriteStop);
			si 		 = mFavoriteStop;
		}
		else
		{
			Util.refreshArrivalTime(mStopInfoList);
			si 		 = mStopInfoList;
		}
		
		if ( bFavoriteStop )
			sortStopInfoByTime(si);
		else
			sortStopInfoByTime(si);
		
		int index = mTabHost.getCurrentTab();

		if ( bFavoriteStop )
			showArrivalBus(mFavoriteStop, lag, log, true, 0);
		else
			showArrivalBus(mStopInfoList, lag, log, true, index);
	}

	/**
	 * Also resets the countdown, so the label restarts from Config.RefreshTime.
	 */
	public void cancelTimer()
	{
		refreshTimer = Config.RefreshTime;
		if ( timer1 != null ) timer1.cancel();
		if ( timer2 != null ) timer2.cancel();
	}
	
	/**
	 * timer1 first fires after RefreshTime seconds and then repeats at that period; RefreshTime 20
	 * gives 20000 ms. timer2 fires every 500 ms. Timer.schedule rejects a zero or negative period,
	 * so RefreshTime must be positive. Every call creates two new Timer threads.
	 */
	public void setupRefreshTimer()
	{
		refreshTimer = Config.RefreshTime;
		
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000 );
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 500, 500 );
		refreshTimerCount = 0;
	}
	
	/**
	 * Sorts by distance from the current position and breaks near-ties (under 0.00001 apart) by
	 * estimate time; with mSortByTime false it sorts by route name instead. estimateTime is
	 * remapped for the comparison and restored afterwards, exactly as in sortStopInfoByTime.
	 */
	public void sortStopInfoByStop(ArrayList<StopInfo> si)
	{
		if ( si == null || si.size() == 0 )
			return ;

		if ( !mSortByTime )
		{
			Collections.sort(si, new Comparator<StopInfo>() {	
				@Override
				public int compare(StopInfo arg0, StopInfo arg1) {
					return arg0.routeName().compareTo(arg1.routeName());
				}
			});
		
			return;
		}

		for ( StopInfo s : si )
		{
			if ( s.estimateTime == -98 )
				s.estimateTime = 99999;
			else
			if ( s.estimateTime < 0 )
				s.estimateTime += 999999;
		}
		
		// curTime is local time as zero-padded "HH:mm"; 9:05 gives "09:05".
		final Date now = new Date();
		final String curTime = ""+String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes())  ;
		
		// Sort the stop by distance
		Collections.sort(si, new Comparator<StopInfo>() {	
			@Override
			public int compare(StopInfo arg0, StopInfo arg1) {
				double distance1 = GPSDistance.GetDistance(lag,
												    	   log,
												    	   arg0.lat(),
												    	   arg0.log());
				
				double distance2 = GPSDistance.GetDistance(lag,
					    	   							   log,
					    	   							   arg1.lat(),
					    	   							   arg1.log());
				
				if ( Math.abs(distance1 - distance2) < 0.00001 )
				{
					int et0 = arg0.estimateTime;
					int et1 = arg1.estimateTime;
					
					if ( et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty() )
						et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
					
					if ( et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty() )
						et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
																		
					return (et0 > et1) ? 1 : ( et0<et1 ? -1 : 0 );
				}
				return (distance1 - distance2) < 0 ? -1 : 1;
						
					
				}
		});
	
		for ( StopInfo s : si )
		{
			if ( s.estimateTime == 99999 )
				s.estimateTime = -98;
			else
			if ( s.estimateTime > 900000)
				s.estimateTime -= 999999;
		}
	}
	
	/**
	 * Sorts in place. With mSortByTime false it orders by routeName, treating a null entry or a
	 * null name as equal to anything. Otherwise negative estimateTime values are moved to the end
	 * for the sort and restored afterwards.
	 */
	public void sortStopInfoByTime(ArrayList<StopInfo> si)
	{
		if ( si == null || si.size() == 0 )
			return ;

		if ( !mSortByTime )
		{
			Collections.sort(si, new Comparator<StopInfo>() {	
				@Override
				public int compare(StopInfo arg0, StopInfo arg1) {
					
					int r = 0;
					
					if ( arg0 != null && arg1 != null )
					{
						String rName1 = arg0.routeName();
						String rName2 = arg1.routeName();
						
						if ( rName1 != null && rName2 != null )
							r = arg0.routeName().compareTo(arg1.routeName());
					}
					
					return r;
				}
			});
		
			return;
		}

		// -98 becomes 99999 and other negatives gain 999999 (-3 becomes 999996). Non-negative
		// times therefore come first, then the -98 entries, then the other negatives, still in
		// ascending order. The loop after the sort undoes this: 99999 goes back to -98, and values
		// above 900000 lose 999999.
		for ( StopInfo s : si )
		{
			if ( s.estimateTime < 0 )
			{
				if ( s.estimateTime == -98 )
					s.estimateTime = 99999;
				else
					s.estimateTime += 999999;
			}
		}
	
		final Date now = new Date();
		final String curTime = ""+String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes())  ;
		
		// Sort the stop by time
		Collections.sort(si, new Comparator<StopInfo>() {	
			@Override
			public int compare(StopInfo arg0, StopInfo arg1) {
				
				int et0 = arg0.estimateTime;
				int et1 = arg1.estimateTime;

				// An entry at 99999 that has platform text is compared by
				// ShowDetailInfo.diffHHMM(curTime, platform) instead. Only the comparison uses
				// that value; the stored field is unchanged.
				if ( et0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty() )
					et0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
				
				if ( et1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty() )
					et1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
																	
				return (et0 > et1) ? 1 : ( et0<et1 ? -1 : 0 );
				}
			});

		for ( StopInfo s : si )
		{
			if ( s.estimateTime == 99999 )
				s.estimateTime = -98;
			else
			if ( s.estimateTime > 900000)
				s.estimateTime -= 999999;
		}
	}
	
	/**
	 * Ads are set up through a one-shot task from Util.scheduleOnce rather than inline in
	 * onCreate.
	 */
	public void setupTimerShowADS()
	{
		Util.scheduleOnce(new timerAds(), 50);
	}
	
	/**
	 * The scheduled task runs off the UI thread, so it switches back with runOnUiThread before it
	 * touches the AdView.
	 */
	public class timerAds extends TimerTask {
		@Override
		public void run() {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					showADS();
				}
				
			});
		}
	}
	
	/**
	 * Loads an ad only when the showads string resource is "1" and Config.SHOWADS is true;
	 * otherwise it hides the AdView.
	 */
	public void showADS()
	{
		if ( getResources().getString(R.string.showads).equals("1") && Config.SHOWADS )
		{
			AdView mAdView;
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		else
		{
			AdView mAdView;
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets nameEng to "0" on nearby and favorite entries whose routeId matches one of the tested
	 * prefixes or groups. It then sets nameEng to "2" for "ire" and for the isCTAGroupCity,
	 * isOCTGroupCity and isSupportedGFTSCity matches. The second check runs last, so "2" wins when
	 * both apply.
	 */
	public void resetStopInfoArrivalTime()
	{
		if ( mStopInfoList != null )
		{
			for ( StopInfo si : mStopInfoList )
			{
				if ( DownloadEstimateTime.isSupportedGFTSCity(si.routeId)   ||
					 CityGroups.isLOSGroupCity(si.routeId) 				 ||
					 si.routeId.startsWith("lot") ||
					 CityGroups.isNYCGroupCity(si.routeId) ||
					 si.routeId.startsWith("ptl") ||
					 si.routeId.startsWith("sin") ||
					 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
					 DownloadEstimateTime.isOCTGroupCity(si.routeId) ||
					 si.routeId.startsWith("bar") ||
					 si.routeId.startsWith("bru") ||
					 si.routeId.startsWith("ire") ||
					 si.routeId.startsWith("wil")
						)
					si.nameEng = "0";
				
				if ( si.routeId.startsWith("ire") ||
					 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
					 DownloadEstimateTime.isOCTGroupCity(si.routeId) ||
					 DownloadEstimateTime.isSupportedGFTSCity(si.routeId)
					)
					si.nameEng = "2";
			}
		}
		
		if ( mFavoriteStop != null )
		{
			for ( StopInfo si : mFavoriteStop )
			{
				if ( DownloadEstimateTime.isSupportedGFTSCity(si.routeId) ||
					 CityGroups.isLOSGroupCity(si.routeId) 				 ||
					 si.routeId.startsWith("lot") ||
					 CityGroups.isNYCGroupCity(si.routeId) ||
					 si.routeId.startsWith("syn") ||
					 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
					 DownloadEstimateTime.isOCTGroupCity(si.routeId) ||
					 si.routeId.startsWith("bar") ||
					 si.routeId.startsWith("bru") ||
					 si.routeId.startsWith("ire") ||
					 si.routeId.startsWith("wil")
					)
					si.nameEng = "0";
				
				if ( si.routeId.startsWith("ire") ||
					 DownloadEstimateTime.isCTAGroupCity(si.routeId) ||
					 DownloadEstimateTime.isOCTGroupCity(si.routeId) ||
					 DownloadEstimateTime.isSupportedGFTSCity(si.routeId)
					)
					si.nameEng = "2";
			}
		}
	}

	/**
	 * Detaches the tab-change listener while tabs are removed, so clearing does not fire clickTab.
	 * Tab views are removed from index 0 until none remain, and then clickTab is reattached.
	 */
	public void clearTab()
	{
		try {
			mTabHost.setOnTabChangedListener(null);
			
			int nTabs;
			while ( (nTabs = mTabHost.getTabWidget().getTabCount() ) != 0 )
			{
				mTabHost.setCurrentTab(0);
				mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
			} 
			
			mTabHost.setOnTabChangedListener(clickTab);
		} catch ( Exception e ) {}
	}

	public void showTabSet()
	{
		showTabSet(0);
	}
	
	/**
	 * Rebuilds every tab and shows the matching list with a fresh adapter. In favorite mode the
	 * tabs are All, one per folder in the current language, and, only for the city id "any", TRA
	 * and THSR; a tabIndex past the last tab falls back to 0. For nearby stops there are three
	 * direction tabs. Errors are swallowed.
	 */
	public void showTabSet(int tabIndex)
	{
		try {
		
			// Both stay -1 when no train tabs are added, so no tab index matches them below.
			int traIndex = -1;    // for tab TRA
			int thsrIndex = -1;   // for tab THSR
			
			allTabNames = new ArrayList<String>();
			if ( bFavoriteStop )
			{
				favoriteStopFolderList = FavoriteStop.getFolder();
				allTabNames.add(Translation.translation(mLanguage,"全部","All"));
			
				for ( FavoriteStop.FavoriteStopFolderInfo f : favoriteStopFolderList )
				{
					if ( mLanguage.toLowerCase().startsWith("en"))
						allTabNames.add(f.getEnglish());
					else
						allTabNames.add(f.getChinese());
				}
			
				if ( Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
				{// add the TRA and THSR tabs
					traIndex = allTabNames.size();
					allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
					thsrIndex = allTabNames.size();
					allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
				}
				
				if ( tabIndex >= allTabNames.size() )
					tabIndex = 0;
			}
			else
			{
				allTabNames.add(Translation.translation("全部"));
				allTabNames.add(Translation.translation("去程"));
				allTabNames.add(Translation.translation("返程"));
			}		
			
			if ( mTabHost.getTabWidget().getTabCount() > 0 )
				clearTab();
			
			for ( int i = 0; i < allTabNames.size(); i++ ) {
				String   name      = allTabNames.get(i);
				TabHost.TabSpec photospec = mTabHost.newTabSpec(name);
				photospec.setIndicator(name);
				// All tabs point at the same list view, so switching tabs only changes what
				// clickTab feeds into it.
				photospec.setContent(R.id.lvShowInfoDetaiInfo);
				mTabHost.addTab(photospec);
			}

			TabWidget viewWidget = mTabHost.getTabWidget();
			viewWidget.setDividerDrawable(null);
			viewWidget.setBackground(new ColorDrawable(Config.getTitleColor(this)));
			
			for ( int i = 0; i < allTabNames.size(); i++ )
			{
			    View view = viewWidget.getChildAt(i);
			    TextView x = (TextView) view.findViewById(android.R.id.title);
			    // ShowDetailInfo.toPixel converts 50 into the tab height in pixels; English labels
			    // use the small text size and other labels the medium one.
			    view.getLayoutParams().height = ShowDetailInfo.toPixel(mContext, 50);
			    x.setTextColor(Color.parseColor("#ffffff"));
			    if ( mLanguage.toLowerCase().startsWith("en"))
			    	x.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.abc_text_size_small_material));
			    else
			    	x.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			    
			    if ( bFavoriteStop )
			    {
			    	// Folder tab i takes folder i-1's icon; a null icon becomes 0, which sets no
			    	// drawable.
			    	if ( i == 0 || i == traIndex || i == thsrIndex )
			    		x.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
			    	else
			    	if ( i <= favoriteStopFolderList.size() )
			    	{
			    		Integer icon = favoriteStopFolderList.get(i - 1).getIcon();
			    		if ( icon == null ) icon =0;
			    		x.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
			    	}
			    }

			    x.setGravity(Gravity.CENTER);
			    x.setAllCaps(false);
			    x.setTypeface(null,Typeface.NORMAL);
			}
			
			try { 
				// Selecting tab 1 first makes the switch to tabIndex a real change even when
				// tabIndex is 0; if clearTab has already reattached clickTab, that change fires
				// it. An out-of-range index is caught here.
				mTabHost.setCurrentTab(1);
			    mTabHost.setCurrentTab(tabIndex);
			} catch ( Exception e ) {}

			mTabHost.setOnTabChangedListener(clickTab);
			
			if ( bFavoriteStop )
				MainActivity.showHideTabWidget(mTabHost, mLanguage, traIndex,thsrIndex);
			
			// LOS-group cities hide the tab bar in nearby mode.
			if (Config.cityId != null && CityGroups.isLOSGroupCity(Config.cityId.get(0)) && !bFavoriteStop)
				mTabHost.getTabWidget().setVisibility(View.GONE);

			if ( bFavoriteStop )
				showArrivalBus(mFavoriteStop, lag, log, false, 0);
			else
				showArrivalBus(mStopInfoList, lag, log, false, 0);
			
			// The scroll to the selected tab is deferred through Util.scheduleOnce and then runs
			// on the UI thread through TimerScrollToCurrentTab.
			Util.scheduleOnce(new TimerScrollToCurrentTab(), 100);
			
		} catch ( Exception e ) {}
	}
	
	/**
	 * Logs the position for the first city id through GtfsStopScheduleLookup.writeRouteLog;
	 * failures are ignored.
	 */
	public void writeRouteLog()
	{
		try {
			
			if ( Config.cityId != null && Config.cityId.size() > 0 )
				GtfsStopScheduleLookup.writeRouteLog(1, Config.cityId.get(0), Config.mSerialNo, "","", lag, log);
			
		} catch ( Exception e ) {}
	}

	/**
	 * If RecentFavoriteStopServiceAlert already returns a value (the dialog writes "1" when its
	 * checkbox is ticked), only a toast is shown. Otherwise a non-cancelable dialog with a custom
	 * title is built. The checkbox is stored as the button's tag so the click handler can read it,
	 * and the handler dismisses the dialog kept in the field.
	 */
	public void showFavoriteServiceAlertMessage(String msgTw, String msgEn)
	{
		try {
			String noteMsg = RecentFavoriteStopServiceAlert.readRecentLanguage();
		
			if ( noteMsg != null )
			{
				// Show the toast message
				ToastCompat.makeText(mContext, Translation.translation(mLanguage,"常用站牌資訊加入通知狀態列","Add favorite stop info to notification toolbar"), Toast.LENGTH_SHORT).show();
				return;
			}
		
			AlertDialog.Builder	builderSingle = new AlertDialog.Builder(mContext);
		
			LayoutInflater inflater = getLayoutInflater();
			
		    builderSingle.setCancelable(false);
		    builderSingle.create();

		    View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
		    builderSingle.setView(dialogView);
		    
		    TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
		    textView.setText(Translation.translation(mLanguage, msgTw, msgEn));
		    
		    CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
		    cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
		    
		    Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
		    btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
		    btn.setTag(cb);
		    btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Button btn = (Button) arg0;
					CheckBox cb = (CheckBox) btn.getTag();
					
					if ( cb.isChecked() )
						RecentFavoriteStopServiceAlert.writeRecentLanguage("1");
					
					dialogXiaoMi.dismiss();
				}
			});
	    
		    View customTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		    TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
		    tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		    builderSingle.setCustomTitle(customTitle);
		    
		    dialogXiaoMi = builderSingle.show();
		    
		} catch ( Exception e ) {}
	}
	
	/**
	 * Reads favoriteStopGroupIndex (default 0) and maps it to a group name: 1..n gives a folder,
	 * n+1 "TRA", n+2 "THSR", and anything else "" for all. Outside the city id "any", an index
	 * past the folders resets to 0. With 2 folders, index 3 gives "TRA" for "any" and ""
	 * elsewhere. Errors leave the previous values.
	 */
	public void getFavoriteStopGroupInfo(Intent intent)
	{
		try {
			mFavoriteStopGroupIndex = intent.getIntExtra("favoriteStopGroupIndex",0);
		
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderInfo;
			folderInfo = FavoriteStop.getFolder();
		
			if ( mFavoriteStopGroupIndex > folderInfo.size() )
			{
				if ( Config.cityId != null && Config.cityId.size() > 0 && !Config.cityId.get(0).equals("any")   )
					mFavoriteStopGroupIndex = 0;
			}

			if ( mFavoriteStopGroupIndex > 0 && mFavoriteStopGroupIndex <= folderInfo.size() )
				mFavoriteStopGroupName = folderInfo.get(mFavoriteStopGroupIndex - 1).getFolder();
			else
				if ( mFavoriteStopGroupIndex == folderInfo.size() + 1 )
					mFavoriteStopGroupName = "TRA";
				else
					if ( mFavoriteStopGroupIndex == folderInfo.size() + 2 )
						mFavoriteStopGroupName = "THSR";
					else
						mFavoriteStopGroupName = "";
			
		} catch ( Exception e ) {}
	}
	
	/**
	 * Runs on a timer thread and switches to the UI thread, because scrolling touches views.
	 */
	public class TimerScrollToCurrentTab extends TimerTask {
		@Override
		public void run() {
			((Activity) mContext).runOnUiThread( new Runnable() {
				
				@Override
				public void run() {
					
					scrollToCurrentTab();				
				}
			});
		}
	}
	
	/**
	 * Centers the selected tab in the horizontal scroll view. With tab left 600, tab width 100 and
	 * view width 400, it scrolls to 600 - 150 = 450.
	 */
	public void scrollToCurrentTab()
	{
		try {
			View tabView = mTabHost.getCurrentTabView();
			HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.svArrivalBus);		
			int scrollPos = tabView.getLeft() -(sv.getWidth() - tabView.getWidth()) / 2;   
			sv.smoothScrollTo(scrollPos, 0);
			
		} catch ( Exception e ) {}
	}
	
	/**
	 * Pauses the shared downloader and empties its queue, so onResume has to queue the lists
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if ( Config.downloadEstimateTime != null )
		{
			Config.downloadEstimateTime.pauseDownload();
			
			try {
				Config.downloadEstimateTime.clearDownloadQueue();
				
			} catch ( Exception e ) {}
		}
	}

	/**
	 * The first onResume after onCreate only resumes downloading, because onCreate has already
	 * queued everything. Later resumes reload all favorites, queue them again with the nearby
	 * list, and set bFirstTime so refreshMsgHandler refreshes once after downloads finish. In
	 * favorite-only mode the tabs are rebuilt at the current index.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if ( Config.downloadEstimateTime != null )
			Config.downloadEstimateTime.resumeDownload();

		if ( onCreateFlag )
		{ onCreateFlag = false; return; }
		
		try {
			bFirstTime = true;
			// Add estimate time query
			if ( mStopInfoList != null && mStopInfoList.size() > 0 )
			{
				if ( Config.cityId.get(0).equals("rom") )
					Config.downloadEstimateTime.addStopLocationIdToQueue(mStopInfoList);
				else
					Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
			}
			mAllFavoriteStop = prepareFavoriteStop("");
			if ( mAllFavoriteStop != null && mAllFavoriteStop.size() > 0 )
			{
				if ( Config.cityId.get(0).equals("rom") )
					Config.downloadEstimateTime.addStopLocationIdToQueue(mAllFavoriteStop);
				else
					Config.downloadEstimateTime.addRouteIdToQueue(mAllFavoriteStop);
			}
			
			if ( bFavoriteStopOnly )
			{
				int index = mTabHost.getCurrentTab();
				showTabSet(index);
			}
			
		} catch ( Exception e ) {}
	}

	/**
	 * Uses the English menu only when mLanguage equals "En". In favorite mode the mode-toggle item
	 * is hidden and a removal hint is toasted; otherwise the item is labelled for favorites, and
	 * the toast depends on whether nearby stops were found. The map item is hidden in
	 * favorite-only mode, and the delete item in every other mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		if ( this.mLanguage.equals("En"))
			inflater.inflate(R.menu.arrivalbusmenuen, menu);				
		else
			inflater.inflate(R.menu.arrivalbusmenu, menu);				

		try {
			if ( bFavoriteStop )
			{
				// favorite
				MenuItem menuItem;
				
				menuItem = menu.findItem(R.id.arrivalbusmenu_favorite);
				if ( menuItem != null )
				{
					menuItem.setTitle(Translation.translation(mLanguage, "附近\n站牌", "Nearby\nStops"));
					menuItem.setVisible(false);
				}
		    	
		    	ToastCompat.makeText(mContext,Translation.translation(mLanguage, "長按路線名稱可移除常用路線/站牌", "Long click route/stop name to remove favorite route/stop"), Toast.LENGTH_LONG).show();
			}
			else
			{
				MenuItem menuItem = menu.findItem(R.id.arrivalbusmenu_favorite);
				if ( menuItem != null )
					menuItem.setTitle(Translation.translation(mLanguage, "常用\n站牌", "Favorite\nStops"));
				
				if ( mStopInfoList != null && mStopInfoList.size() > 0 )
					ToastCompat.makeText(mContext,Translation.translation("長按路線名稱可加入常用站牌"), Toast.LENGTH_LONG).show();
				else
					ToastCompat.makeText(mContext,Translation.translation("找不到最近到站公車的相關資料"), Toast.LENGTH_LONG).show();
			}
			
			if ( bFavoriteStopOnly )
			{
				MenuItem menuItem;
				
				menuItem = menu.findItem(R.id.arrivalbusmenu_map);
				if ( menuItem != null )
					menuItem.setVisible(false);
			}
			
			if ( !bFavoriteStopOnly )
			{
				MenuItem menuItem;
				
				menuItem = menu.findItem(R.id.arrivalbusmenu_delete);
				if ( menuItem != null )
					menuItem.setVisible(false);
			}
		} catch ( Exception e ) {}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				this.finish();
				break;
				
			case R.id.arrivalbusmenu_favorite:
				// Toggles between nearby and favorite mode. Entering favorite mode with no
				// favorites flips straight back, shows a toast and rebuilds the nearby tabs.
				// showTabSet() always restarts at tab 0. The item title is set last and names the
				// mode the toggle would switch to next.
				bFavoriteStop = !bFavoriteStop;
		
				mTabHost.getCurrentTab();
				
				if ( bFavoriteStop )
				{
					// Get favorite stop
					mFavoriteStop = prepareFavoriteStop("");
					if ( mFavoriteStop.size() > 0 )
					{
						// The first switch to favorites sets bFirstTime, so the countdown tick
						// refreshes once after downloads finish.
						if ( bFirstShowFavoriteStop )
						{
							bFirstTime = true;
							bFirstShowFavoriteStop = false;
						}
				    	ToastCompat.makeText(mContext,Translation.translation(mLanguage, "長按路線名稱可移除常用路線/站牌", "Long click route/stop name to remove favorite route/stop"), Toast.LENGTH_LONG).show();
				    	Util.refreshArrivalTime(mFavoriteStop);
				    	sortStopInfoByTime(mFavoriteStop);
				    	showTabSet();
				    	
				    	// Set the favorite stop service button
				    	showFavoriteStopServiceButton(true);
					}
					else
					{
						bFavoriteStop = !bFavoriteStop;
						ToastCompat.makeText(mContext,Translation.translation(mLanguage, "尚未加入常用路線/站牌", "No favorite route/stop!"), Toast.LENGTH_LONG).show();
						showTabSet();
						
				    	// Set the favorite stop service button
				    	showFavoriteStopServiceButton(false);
					}
				}
				else
				{
					// Original stop list
					Util.refreshArrivalTime(mStopInfoList);
					sortStopInfoByTime(mStopInfoList);
					showTabSet();
					showArrivalBus(mStopInfoList, lag, log, false, 0);
					
					// Set the favorite stop service button
					showFavoriteStopServiceButton(false);
				}
				
				if ( bFavoriteStop )
				{
					item.setTitle(Translation.translation(mLanguage, "附近\n站牌", "Nearby\nStops"));
				}
				else 
				{
					item.setTitle(Translation.translation(mLanguage, "常用\n站牌", "Favorite\nStops"));
				}
				break;
				
			case R.id.arrivalbusmenu_map:
				clickMap();				
				break;
	
			case R.id.arrivalbusmenu_delete:
				// Opens SelectFavoriteStopFolder with an empty key and location and a trailing
				// true; when the dialog closes, onDismissDeleteListener reloads the favorites and
				// the tabs.
				SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
				sfs.showFavoriteStopFolder(mActivity, mContext, mLanguage, "", "", onDismissDeleteListener,true);
				break;
	
			case R.id.arrivalbusmenu_sort:
				// Flips mSortByTime and refreshes at once, so the new order shows without waiting
				// for the timer.
				mSortByTime = !mSortByTime ? true : false;
				refresh();
				break;
		}
 		return true;
    }
	
	/**
	 * Polls every 20 ms on the calling thread. It first waits up to 1000 times (about 20 s) for
	 * ReadBusInfoDB.isInitialized(), then up to 100 times (about 2 s) for
	 * ShowEventAndMotcSourceType.bInitialized, returning as soon as that is true. Interrupts are
	 * ignored, and a timeout simply returns.
	 */
	public void waitForDBComplete()
	{
		try {
			
			int count = 0;
		
			while ( !ReadBusInfoDB.isInitialized() )
			{
				try {
					Thread.sleep(20);
				} catch ( InterruptedException e ) {}
			
				if ( (++count) >= 1000 )
				{
					break;
				}
			}
		
			count = 0;
			do {
				if ( ShowEventAndMotcSourceType.bInitialized == true )
					return;
				
				try {
					Thread.sleep(20);
				} catch ( InterruptedException e ) {}
				
			} while ((++count) < 100 );
			
		} catch ( Exception e ) {}
	}
	
	/**
	 * Opens TrainActivity for a train favorite. stopLocationId must split on "@" into three parts;
	 * the type is the piece of the third part before the first "$". A destination equal to the
	 * origin is sent as "", which gives a station timetable. Entries of any other shape do
	 * nothing.
	 */
	public void startTrainScheudle(StopInfo si)
	{
		try {
			String[] temp = si.stopLocationId.split("@");
			
			if ( temp.length == 3 )
			{
				// Get Type Name
				String type = temp[2].split("\\$")[0];
				String fromStation = temp[0];
				String toStation   = temp[1];
				
				if ( toStation.equals(fromStation) )
					toStation = "";
					
				Intent intent3 = new Intent(mContext, TrainActivity.class);
				
				intent3.putExtra("TRAILTYPE", si.routeId);
			   	intent3.putExtra("Language", mLanguage);
           		intent3.putExtra("lagitude", lag);
           		intent3.putExtra("logitude", log);
           		intent3.putExtra(TrainActivity.SPECIFYFROMSTATION,fromStation);
           		intent3.putExtra(TrainActivity.SPECIFYTOSTATION,toStation);
           		intent3.putExtra(TrainActivity.SPECIFYTYPE,type);
           		
           		startActivity(intent3);
			}
		} catch ( Exception e ) {}
	}
}
