/*
 * Shows the stops of one transit route with live arrival data, as a single-direction vertical list
 * (adapterNotHorizontal) or as two horizontal lists, one per direction (adaptor0 and adaptor1).
 * onCreate picks the layout from a stored flag, route support and screen orientation, loads the
 * stops and starts two background tasks for frequency/schedule data and estimated-depart data. It
 * then calls processBusNearStop, which builds the adapters and starts four timers. The timers post
 * to main-thread Handlers, which push the shared fields (mBusNearStopInfo, mStrEstimatedDepart,
 * the schedule maps) into the adapters through refresh, showRouteStop and updateCarPosition. Menu
 * items open maps, route maps, schedules and fares; onPause and onResume pause and restart the
 * arrival downloads.
 */
package com.calretro.busquerysystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorBusStop;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.image.HorizontalListView;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystem.recentinfo.RecentShowHorizontalHint;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBusHint;
import com.calretro.busquerysystem.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystem.recentinfo.RecentShowScheduleHint;
import com.calretro.busquerysystem.recentinfo.RecentShowTravelTimeHint;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

	/**
	 * Stop location ids treated as near the user. showRouteStop fills it from
	 * Util.getNearestStopLocation around lag/log, or replaces it with the single
	 * mNearStopLocationId from the intent, and hands it to every adapter it builds or refreshes.
	 */
	public ArrayList<String> stopLocationId;
	public Context mContext;
	public Activity mActivity;
	public String mRouteId;
	public String mRouteName;
	/**
	 * Every stop of the route in both directions, each tagged by goBack "0" or "1". It is loaded
	 * once in onCreate, and its StopInfo objects are changed in place by fillStaticSchedule,
	 * resetStopInfoArrivalTime and showBusFrequency, so the adapters see those changes without a
	 * reload.
	 */
	public ArrayList<StopInfo> stopInfoList;
	/**
	 * Shared by DownloadBusLocationInfo, DownLoadBusRouteMapTask and DownLoadBusScheduleTask. Each
	 * task's onPreExecute overwrites it, so only the dialog shown last is dismissed through this
	 * field.
	 */
	ProgressDialog barProgressDialog;
	ListView lv;
	LinearLayout llRouteStopSchedule;
	TextView tvRouteStopSchedule;
	TextView tvRouteStopDirection;
	TextView tvRouteStopHorizontalGo;
	TextView tvRouteStopHorizontalBack;
	TextView tvRouteStopHorizontalFreqBack;
	HorizontalListView listview0;
	HorizontalListView listview1;
	/**
	 * Position passed in by the caller under the keys "Lagitude" and "Logitude", 0 when absent.
	 * The horizontal view swaps in a GPS fix when either value is 0, and clickMap and
	 * showStopInfoMap place the "current position" marker here.
	 */
	public double lag;
	public double log;
	/**
	 * Seconds shown in the countdown text. setupRefreshTimer, cancelTimer and refreshHandler reset
	 * it to Config.RefreshTime, and refreshMsgHandler lowers it once per second.
	 */
	int refreshTimer;
	/**
	 * Toggles 0,1,0,1 on each 500 ms tick of timer2. refreshTimer only drops when it is 0, so the
	 * countdown moves once per second and not twice.
	 */
	int refreshTimerCount = 0;
	Timer timer1 = null;
	Timer timer2 = null;
	Timer timer3 = null;
	Timer timer4 = null;
	/**
	 * Asks for one more refresh() after downloads are complete, so a finished download still
	 * paints the list once. It is set by onCreate, by onResume and by a route "event" in the
	 * frequency reply; refreshMsgHandler clears it after that refresh.
	 */
	public boolean bFirstTime = true;
	/**
	 * Direction shown in the vertical list, 0 or 1. showRouteStop forces it to the only direction
	 * that has stops when the other one is empty.
	 */
	int mGoBack = 0;
	HorizontalScrollView mScrollEvent;
	Button btnRouteStopToDeparture;
	Button btnRouteStopToDestination;
	AdaptorBusStop adapterNotHorizontal = null;
	/**
	 * Request codes that onActivityResult compares to decide which adapter feature to turn on once
	 * the overlay permission has been checked.
	 */
	public static final int REQUEST_CODE_ARRIVALNOTIFICATION = 101;
	public static final int REQUEST_CODE_CARNOTIFICATION = 102;
	/**
	 * Vehicle positions keyed the way the adapters expect (estimateNearestStop builds stop id to a
	 * set of plate numbers). It is replaced as a whole by timerDownloadCarPos on the timer thread
	 * and by ProcessBusNearStopTask, never changed in place here, and processBusNearStop sets it
	 * to null before the first list is built.
	 */
	HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
	/**
	 * Direction ("0"/"1") to an underscore-joined summary string built in
	 * ProcessBusFrequencyTask.onPostExecute. It stays null until the first reply, and the task's
	 * background step skips the download when it is already set.
	 */
	HashMap<String, String> mBusFrequency = null;
	/**
	 * Direction to the "c" value of the frequency reply, as a string. It is handed to the adapters
	 * through setAllSchedule.
	 */
	HashMap<String,String> mHasCarInfo = null;
	/**
	 * The "t" text of the frequency reply followed by "@@" and the URL-decoded "l" link, or the
	 * literal "null" when the reply has no link.
	 */
	String mHkSchedule = null;
	/**
	 * Per-direction start/end pairs parsed by extractFareBufferInfo from the route's bufferInfo.
	 * It stays null when the route has none, and is passed to every adapter.
	 */
	ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
	String mLanguage;
	/**
	 * Keeps the animated fare/travel-time hint to one showing per activity instance.
	 */
	boolean stopScheduleHintShowed = false;
	View dialogView;
	StopInfo mClickedStopInfo;

	Menu mMenu;
	private String mStopId = null;
	private String mStopIdSrc = null;
	private boolean mHasNextBus = false;
	ImageView imgOpenStopScheduleHint;
	private boolean onCreateFlag = false;
	/**
	 * Set once showBusFrequency has pushed the schedule maps into the adapters. The direction
	 * buttons clear it so the next showBusFrequency pushes the maps again and resets the stops'
	 * nameEng.
	 */
	public boolean bScheduleSet = false;
	Button btnShowTravelTime ;
	
	/**
	 * One fare-buffer range for one direction, taken from a "goBack_start-end" entry in the
	 * route's bufferInfo.
	 */
	public class RouteFareBuffer {
		public int start;
		public int end;
		public String goBack;
		public RouteFareBuffer(String goBack, int start, int end) {
			this.start = start;
			this.end = end;
			this.goBack = goBack;
		}
	}
	
	/**
	 * Raw JSON text from getEstimatedDepartInfo, or null. It is compared as a whole string by
	 * timerDownloadLastDepart to detect changes.
	 */
	public String mStrEstimatedDepart = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateFlag = true;
		
		// Starting value only: the lines below can turn horizontal off for routes the stored font
		// index does not support, and turn it on in landscape.
		bShowHorizontal = RecentFontSize.getHorizontalFlag();
		Intent intent = getIntent();
		mRouteId = intent.getStringExtra("RouteID");
		int fontIndex = RecentFontSize.getFontIndex();
		String bAutoHorizontal = null;
		try {
			boolean isSupportedHorizontalRouteId = true;
			if (mRouteId != null ) {
				isSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(fontIndex, mRouteId) ;
			}
			if (bShowHorizontal && !isSupportedHorizontalRouteId) {
				bShowHorizontal = false;
			}
			// A null or "1" value means automatic rotation is allowed; "0" turns off both the
			// sensor orientation and the landscape switch below.
			bAutoHorizontal = RecentAutoHorizontal.readRecentMode();
			
			bLandScape = false;
			int orientation = this.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bLandScape = true;
			}
			// Lets the screen follow the device sensor, so the user can rotate into landscape for
			// routes that support the two-direction view.
			if (RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (bAutoHorizontal == null || bAutoHorizontal.equals("1")) ) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			// In landscape with automatic rotation allowed, a supported route always gets the
			// two-direction layout, even when the stored flag was off.
			if (bLandScape) {
				if (RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (bAutoHorizontal == null || bAutoHorizontal.equals("1")) ) {
					bShowHorizontal = true;
				}
			}
		} catch (Exception ex) {
		}
		// The two layouts hold different views, so every later findViewById and every field used
		// below depends on this choice. Code paths test bShowHorizontal before touching lv, the
		// direction buttons or the horizontal lists.
		if (bShowHorizontal) {
			setContentView(R.layout.activity_routestop_horizontal);
		} else {
			setContentView(R.layout.activity_route_stop);
		}
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;

		// In automatic landscape the schedule row and the action bar are hidden to leave room for
		// the two lists; the try keeps a layout without that root from stopping onCreate.
		if (bShowHorizontal && bLandScape && (bAutoHorizontal == null || bAutoHorizontal.equals("1"))) {
			try {
				LinearLayout llRouteStopScheduleRoot =  (LinearLayout)findViewById(R.id.llRouteStopScheduleRoot);
				llRouteStopScheduleRoot.setVisibility(View.GONE);
				getActionBar().hide();
			} catch (Exception ex) {
				
			}
		}
		
		
		if (bShowHorizontal) {
			listview0 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal0);
			listview1 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal1);
			tvRouteStopHorizontalGo = (TextView) findViewById(R.id.tvRouteStopHorizontalGo);
			tvRouteStopHorizontalBack = (TextView) findViewById(R.id.tvRouteStopHorizontalBack);
			tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
			tvRouteStopDirection.setVisibility(View.GONE);
			llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
			llRouteStopSchedule.setVisibility(View.GONE);
			tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);

			tvRouteStopHorizontalFreqBack = (TextView) findViewById(R.id.tvRouteStopHorizontalFreqBack);
			tvRouteStopHorizontalFreqBack.setVisibility(View.GONE);
			btnShowTravelTime = (Button) findViewById(R.id.btnRouteStopShowTravelTime);
			btnShowTravelTime.setOnClickListener(clickShowTravelTime);
			btnShowTravelTime.setVisibility(View.GONE);
		} else {
			imgOpenStopScheduleHint = (ImageView) findViewById(R.id.imgOpenStopScheduleHint);

			btnRouteStopToDestination = (Button) findViewById(R.id.btnRouteStopToDestination);
			btnRouteStopToDestination.setOnClickListener(clickToDestination);
			btnRouteStopToDeparture = (Button) findViewById(R.id.btnRouteStopToDeparture);
			btnRouteStopToDeparture.setOnClickListener(clickToDeparture);
			tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
			tvRouteStopDirection.setVisibility(View.GONE);
			llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
			llRouteStopSchedule.setVisibility(View.GONE);
			tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);

			lv = (ListView) findViewById(R.id.lvRouteStopDetaiInfo);
		}
		// Run by hand so that a launching Intent carrying "BusLocation" can set mRouteId and
		// mNearStopLocationId before the stop list is loaded below.
		onNewIntent(intent);

		// mStopId is cleared after the vertical list scrolls to it once; mStopIdSrc keeps the
		// value the activity was started with.
		mStopId = intent.getStringExtra("StopID");
		mStopIdSrc = mStopId;
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);
		mGoBack = intent.getIntExtra("GoBack", 0);
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}

		// Must run before Util.getRouteStopById: when the route database is empty it is loaded
		// again, and mLanguage is replaced by the stored language.
		checkDBStatusAndLoad();
		
		if (mRouteId == null) {
			stopInfoList = new ArrayList<StopInfo>();
		} else {
			// An unknown route id gives an empty or null list; mRouteName below stays "" in both
			// cases.
			stopInfoList = Util.getRouteStopById(mRouteId);
		}
		mRouteName = "";
		if (stopInfoList != null && stopInfoList.size() > 0) {
			mRouteName = stopInfoList.get(0).routeName();
		}
		bFirstTime = true;

		// Only routes outside the listed prefixes and city groups are queued with the shared
		// estimate downloader. onPause and onResume use the same test, so the three conditions
		// must be changed together.
		if (Config.downloadEstimateTime != null && !mRouteId.startsWith("bru") &&  !mRouteId.startsWith("smr") && !CityGroups.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) 
				&& !mRouteId.startsWith("bar") && !mRouteId.startsWith("wil") && !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
			Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		}

		// Resets nameEng on every stop for the city prefixes whose arrival data comes from another
		// source, before any adapter reads the list.
		resetStopInfoArrivalTime();

		setupTimerShowADS();

		// Both tasks run alongside processBusNearStop below; their results arrive later and go
		// into the view through showBusFrequency and updateLastDepartInfo.
		new ProcessBusFrequencyTask().execute();
		new ProcessBusEstimateDepartTimeTask().execute();

		if (mRouteId != null) {
			// Builds the first list, starts the four timers and the first vehicle-position
			// download.
			processBusNearStop(mRouteId);
		}
		// Rotation hint text: portrait invites rotating into the two-direction view, landscape
		// explains how to go back. It stays empty when automatic rotation is off ("0").
		String landScapeMsg = ""; 
		if (!bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
			landScapeMsg = Translation.translation(mLanguage, "手機轉橫向 可同時看雙向站牌  ", "Horizontally rotate phone to show bidirectional bus stops. ");
		} else if (bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
			landScapeMsg = Translation.translation(mLanguage, "手機轉回直向 可回復原來顯示方式  ", "Vertically rotate phone to back to original displaying style. ");
		}
		if (bAutoHorizontal!=null && bAutoHorizontal.equals("0")) {
			landScapeMsg = "";
		}
		TextView tv = (TextView) findViewById(R.id.tvRouteStopHint);

		// smr routes get their own hint about opening a stop's departure schedule; GTFS-supported
		// cities get a hint about tapping the estimate time.
		if (mRouteId != null && mRouteId.startsWith("smr")) {
			tv.setText(Translation.translation("點選站名看詳細發車時刻表") + nSpace(5)
					+ Translation.translation("長按站名可加入常用站牌"));
		} else if (mRouteId != null && DownloadEstimateTime.isSupportedGFTSCity(mRouteId)) {
			tv.setText(landScapeMsg
					+ Translation
							.translation(mLanguage, "點選預估到站時間可查詢全部時刻表" + nSpace(4) + "點選站名可看公車站附近有哪些商店"
									+ nSpace(4) + "長按站名可加入常用站牌",
									"Click on estimate time to display all stop schedule. Click on stop name for nearby POI search. Long click on stop name to add a favorite stop."));

		} else {
			tv.setText(landScapeMsg
					+ Translation
							.translation(
									mLanguage,
									"點選站名可看公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)",
									"Click stop name to explore nearby information(bus transfer/attractions/...)")
							+ nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
		}
		// The hint bar is always shown and scrolled by showAnimation, whose duration grows with
		// the text length.
		final HorizontalScrollView scrollEvent = (HorizontalScrollView) findViewById(R.id.svRouteStopHint);
		scrollEvent.setVisibility(View.VISIBLE);
		showAnimation(tv);

		// Only the vertical layout has an event bar; it stays hidden until refresh finds a route
		// event to show.
		if (!bShowHorizontal) {
			mScrollEvent = (HorizontalScrollView) findViewById(R.id.svRouteStopEvent);
			mScrollEvent.setVisibility(View.GONE);
		}

		// A non-empty route color from the database replaces the default title color set earlier.
		if (mRouteId != null) {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
			if (ri!=null && ri.color!=null && !ri.color.isEmpty()) {
				getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor(ri.color)));
			}
		}
		
		try {
			// Logs the opened route with the first city id, serial number and caller position,
			// then offers the rotation hint. Any failure here is swallowed so the screen still
			// opens.
			if(Config.cityId!=null && Config.cityId.size()>0 && mRouteId!=null) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
				if (ri!=null) {
					GtfsStopScheduleLookup.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, ri.name, lag, log);
				}
			}
			showHorizontalAlertMessage();
			if (RecentMode.isTestingMode()) {
				GtfsStopScheduleLookup.setTestingMode(true);
			} 
		} catch (Exception ex) {
			
		}
	}
	

	/**
	 * Reads the route id and stop location icon only when the extras hold a "BusLocation" key.
	 * onCreate calls it with its own Intent, so the same rule covers the first launch.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("BusLocation")) {
				mRouteId = extras.getString("RouteID");
				mNearStopLocationId = extras.getString("LocationIcon");
			}
		} catch (Exception e) {

		}		
	}
	String mRouteUrlLink = "";
	/**
	 * Cancels and drops all four timers and resets the countdown. It runs from onDestroy and from
	 * the home button, so no TimerTask keeps posting to this activity.
	 */
	public void cancelTimer() {
		try{
			refreshTimer = Config.RefreshTime;
			if (timer1!=null)
				timer1.cancel();
			if (timer2!=null)
				timer2.cancel();
			if (timer3!=null)
				timer3.cancel();
			if (timer4!=null)
				timer4.cancel();
			timer1 = null;
			timer2 = null;
			timer3 = null;
			timer4 = null;
		} catch (Exception ex){}
	}	

	/**
	 * Starts timer1 (full refresh every Config.RefreshTime seconds, for example 30 s with a first
	 * run after 30000 ms), timer2 (countdown every 500 ms), timer3 (vehicle positions every 10 s)
	 * and timer4 (estimated-depart data every 20 s). All of them run off the main thread and reach
	 * the views only through the Handlers below.
	 */
	public void setupRefreshTimer() {
		try {
			refreshTimer = Config.RefreshTime;
			refreshTimerCount = 0;
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer * 1000,
					refreshTimer * 1000);
		
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 500, 500);
			
			timer3 = new Timer();
			timer3.schedule(new timerDownloadCarPos(), 10000, 10000);
			

			timer4 = new Timer();
			timer4.schedule(new timerDownloadLastDepart(), 20000, 20000);			
		} catch (Exception ex) {}
	}
	
	/**
	 * Runs on the main thread through refreshUpdateAdapterHandler and ProcessBusNearStopTask. It
	 * fills next-bus times from cache, refreshes arrival times and the static schedule, updates
	 * the next-bus button, then pushes the latest vehicle positions and depart text into the one
	 * or two active adapters.
	 */
	public void updateCarPosition() {
		try {
			AdaptorBusStop[] adapters;
			if (bShowHorizontal) {
				adapters = new AdaptorBusStop[]{adaptor0,adaptor1};
			} else {
				adapters = new AdaptorBusStop[]{adapterNotHorizontal};
			}
			for (AdaptorBusStop adapteri : adapters) {
				if (adapteri!=null) {
					MrtNearestStationLookup.fillNextBusTimeFromCache(mRouteId);
					Util.refreshArrivalTime(stopInfoList);
					if (Config.isShowStaticScheduleRoute(mRouteId)) {
						fillStaticSchedule(stopInfoList);
					}
					setNextBusFlag(stopInfoList);
					showNextBusButton();
					adapteri.setBusNearStopInfo(mBusNearStopInfo);
					adapteri.setEstimatedDepart(mStrEstimatedDepart);
					adapteri.notifyDataSetChanged();
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Vertical view only. It redraws the list with mStrEstimatedDepart, then shows the notice from
	 * its "msgtw"/"msgen" fields. When only one field is present it is copied to the other; for
	 * example {"msgen":"X"} shows "X" in both languages. showAlertMessage then shows it only if no
	 * notice was stored before.
	 */
	public void updateLastDepartInfo() {
		try {
			if (bShowHorizontal) {
				return;
			}
			AdaptorBusStop adapter = adapterNotHorizontal;
			if (adapter!=null) {
				Util.refreshArrivalTime(stopInfoList);
				if (Config.isShowStaticScheduleRoute(mRouteId)) {
					fillStaticSchedule(stopInfoList);
				}
				adapter.setEstimatedDepart(mStrEstimatedDepart);
				adapter.notifyDataSetChanged();
				
				if (mStrEstimatedDepart != null) {
					try {
						JSONObject jObj = new JSONObject(mStrEstimatedDepart);
						String msgTw = "";
						String msgEn = "";
						try {
							msgTw = jObj.getString("msgtw");
						} catch (Exception ex) {}
						try {
							msgEn = jObj.getString("msgen");
						} catch (Exception ex) {}
						if (msgTw.isEmpty() && !msgEn.isEmpty()) {
							msgTw = msgEn;
						} else if (!msgTw.isEmpty() && msgEn.isEmpty()) {
							msgEn = msgTw;
						}
						if (!msgTw.isEmpty() && !msgEn.isEmpty()) {
							showAlertMessage(msgTw, msgEn);
						}
					} catch (Exception ex) {}
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Arrival refresh in a fixed order: guessed next-bus times first, then cached times, arrival
	 * times, the static schedule fallback and the next-bus flag. showRouteStop(mGoBack, true)
	 * comes last, so the existing adapters receive the updated StopInfo objects without being
	 * rebuilt.
	 */
	public void refresh() {

		try {
			// Routes with guessed next-bus times combine the downloaded route schedule with the
			// current vehicle positions; it is skipped until both are present.
			if (isSupportedSmartGuessNextBusRoute(mRouteId) && mjArrRouteSchedule!=null && mBusNearStopInfo!=null && mBusNearStopInfo.size()>0 ) {
				MrtNearestStationLookup.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
			}
			// Estimate-time routes derive vehicle positions from the estimates themselves; tan
			// routes also pass Config.nextBusMinGap to the guess.
			if (isSupportedSmartGuessNextBusRoute(mRouteId) && isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
				HashMap<String, HashSet<String>> busNearStopInfo = MrtNearestStationLookup.extractNearBusStopUseEstimateTime(mRouteId);
				if (mRouteId.startsWith("tan")) {
					MrtNearestStationLookup.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStopInfo, Config.nextBusMinGap);
				} else {
					MrtNearestStationLookup.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStopInfo);
				}
			}
		} catch (Exception ex) {}
		MrtNearestStationLookup.fillNextBusTimeFromCache(mRouteId);
		
		Util.refreshArrivalTime(stopInfoList);
		if (Config.isShowStaticScheduleRoute(mRouteId)) {
			fillStaticSchedule(stopInfoList);
		}
		setNextBusFlag(stopInfoList);

		// The route event marquee is set up only on a first-time refresh, so the animation is not
		// restarted on each timer tick.
		if (mRouteId != null && bFirstTime) {
			try {
				if (!bShowHorizontal) {
					String event = EstimateTimeInfo.getRouteEvent(mRouteId);
					if (event != null && !event.isEmpty()) {
						mScrollEvent.setVisibility(View.VISIBLE);
						final TextView tv = (TextView) findViewById(R.id.tvRouteStopEvent);
						tv.setText(Html.fromHtml(event));
						Animation animation = AnimationUtils.loadAnimation(this,
								R.anim.lefttoright);
						// The scroll duration grows with the event length: 100 ms per character
						// beyond 15 plus 10 s. A 35-character event gives 20 * 100 + 10000 = 12000
						// ms; anything up to 15 characters gets 10000 ms.
						int len = event.length() - 15;
						if (len<0) 
							len = 0;
						int duration = len * 100 + 10000;
						animation.setDuration(duration);
						tv.startAnimation(animation);
					}
				}
			} catch (Exception ex) {
				
			}
		}
		showRouteStop(mGoBack, true);
	}
	
	/**
	 * mHasNextBus becomes true as soon as one stop's plateNum contains "<>", and stays false for
	 * an empty list or when no stop has a plate.
	 */
	public void setNextBusFlag(ArrayList<StopInfo> siList) {
		try {
			mHasNextBus = false;
			for (StopInfo si : siList) {
				if (si.plateNum!=null && si.plateNum.contains("<>")) {
					mHasNextBus = true;
					return;
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * The ad request runs 50 ms later through timerAds, which moves the call back to the UI
	 * thread.
	 */
	public void setupTimerShowADS() {

		Util.scheduleOnce(new timerAds(), 50);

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

	/**
	 * Runs on timer1's thread and only posts a message; the refresh itself happens on the main
	 * thread in refreshHandler.
	 */
	public class timerRefresh extends TimerTask {

		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();

		}

	}

	public class timerUpdateMsg extends TimerTask {

		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();

		}

	}
	
	/**
	 * Runs on timer3's thread, so the network lookup in getBusNearStopInfo does not block the UI.
	 * The field is replaced and the redraw posted only when the new map prints differently from
	 * the old one, so an unchanged fleet causes no redraw.
	 */
	public class timerDownloadCarPos extends TimerTask {

		@Override
		public void run() {
			try {
			HashMap<String, HashSet<String>> busNearStopInfo = getBusNearStopInfo();
			boolean bSameBusNearStop = false;
			if (mBusNearStopInfo!=null && busNearStopInfo!=null && mBusNearStopInfo.toString().equals(busNearStopInfo.toString())) {
				bSameBusNearStop = true;
			}
			if (!bSameBusNearStop) {
				mBusNearStopInfo = busNearStopInfo;
				refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
			}
			} catch (Exception ex) {}
		}

	}
	
	/**
	 * Vertical view only, and only while the adapter reports depart information. A download that
	 * differs from the stored text, or a null on either side, counts as a change: the text is
	 * stored and a redraw is posted to the main thread.
	 */
	public class timerDownloadLastDepart extends TimerTask {

		@Override
		public void run() {
			try {
				if (bShowHorizontal) {
					return;
				}
				AdaptorBusStop adapter = adapterNotHorizontal;
				if (adapter!=null) {
					if (adapter.hasEstimatedDepartInfo()) {
						String strEstimatedDepart = getEstimatedDepartInfo(mRouteId);
						boolean bSameEstimatedDepart = false;
						if (strEstimatedDepart!=null && mStrEstimatedDepart!=null && strEstimatedDepart.equals(mStrEstimatedDepart) ) {
							bSameEstimatedDepart = true;
						}
						if (!bSameEstimatedDepart) {
							mStrEstimatedDepart = strEstimatedDepart;
							refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
						}
					}
				}
			} catch (Exception ex) {}
		}

	}	

	

	/**
	 * Handlers are created with the activity on the main thread, so handleMessage here can touch
	 * views while the TimerTasks that post to them cannot.
	 */
	public Handler refreshUpdateAdapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateCarPosition();
		}
	};
	
	public Handler refreshUpdateLastDepartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateLastDepartInfo();
		}
	};
	
	/**
	 * Ticks every 500 ms. It updates the countdown text, lowers refreshTimer once per second, and
	 * decides whether the arrival downloads are far enough along to call refresh().
	 */
	public Handler refreshMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final TextView tv = (TextView) findViewById(R.id.tvRouteStopUpdateMsg);
			tv.setText(Translation.translation(mLanguage,  "下次更新:", "Refresh in ") + refreshTimer
					+ Translation.translation("秒"));
			// With RefreshTime 30 the display goes 30, 29 (count 0), 29 (count 1), 28, ... so it
			// reaches 0 about 30 s later, when timer1 resets it.
			if (refreshTimer > 0 && refreshTimerCount == 0) {
				refreshTimer--;
			}
			refreshTimerCount++;
			if (refreshTimerCount == 2) {
				refreshTimerCount = 0;
			}
			
			
			
			// Routes and cities in this list get their arrivals another way, so the countdown tick
			// never calls refresh() for them.
			if (mRouteId.startsWith("lot") || CityGroups.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
					|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil")) {
			} else if(Config.cityId.get(0).equals("sin") || Config.cityId.get(0).equals("ptl")) {
				// sin and ptl track completion per stop list, other cities per route id. refresh()
				// runs on every tick until the download completes, then once more if bFirstTime is
				// set.
				if (!Config.getDownloadComplete(stopInfoList)) {
					refresh();
				} else {
					if (bFirstTime) {
						refresh();
						bFirstTime = false;
					}
				}
			} else {
				if (!Config.getDownloadComplete(mRouteId)) {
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

	/**
	 * Full refresh on timer1, after which the countdown starts again from Config.RefreshTime.
	 */
	public Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};

	/**
	 * The stop menu view, inflated once by initializeGoogleMap and reused after that.
	 */
	public View clickStopDialogView = null;
	boolean bMapInitialized = false;
	/**
	 * Set by onCreateOptionsMenu when the inflated menu has a schedule item that stays visible for
	 * this route prefix.
	 */
	boolean bHasBusSchedule = false;
	public String mNearStopLocationId = null;
	/**
	 * Set once MrtNearestStationLookup.getBusNearStop returns null; getBusNearStopInfo then skips
	 * that lookup for the rest of the activity's life.
	 */
	public boolean mBadNearStopInfo = false;
	/**
	 * Overwritten first thing in onCreate, so this default only matters before onCreate runs.
	 */
	public boolean bShowHorizontal = true;
	public boolean bLandScape = false;
	/**
	 * Toggled by the travel-time button in the horizontal view; while on, tapping a stop sets the
	 * start stop for travel times instead of opening it.
	 */
	boolean bShowTravelTime = false;
	StopInfo mClickedTravelTimeStartStop0 = null;
	StopInfo mClickedTravelTimeStartStop1 = null;
	
	
    /**
     * Inflates the stop menu view once, using the English layout when mLanguage contains "en", and
     * returns that same view on later calls. It returns null if inflation threw before anything
     * was cached.
     */
    public View initializeGoogleMap() {
    	try {
    		if (bMapInitialized) {
    			return clickStopDialogView;
    		}
    		LayoutInflater inflater = getLayoutInflater();
    		
    		if (mLanguage.toLowerCase().contains("en")) {
    			clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenuen, null);    		
    		} else {
    			clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenu, null);    		
    		}
    		
			bMapInitialized = true;
    	} catch (Exception ex) {}
		
		return clickStopDialogView;
    }    
    
    /**
     * One-shot GPS read that honours MainActivity's simulated location. The tracker is stopped
     * right after reading; the result is (0,0) when no fix is available or on any error.
     */
    public LatLng getCurrentLocation() {
    	double lag=0, log=0;
    	try {
			GPSTracker gps;
			gps = new GPSTracker(this, null);
			if (MainActivity.mUseSimulatedMyLocation) {
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			}
			if (gps != null) {
				if (gps.canGetLocation() == true) {
					lag = gps.getLatitude();
					log = gps.getLongitude();
				}
			}
			gps.stopUsingGPS();
    	} catch (Exception ee) {
    	}
    	return new LatLng(lag,log);
    }

	
	/**
	 * Builds n spaces to pad the segments of the hint text, for example nSpace(5) gives five
	 * blanks.
	 */
	public String nSpace(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	
	/**
	 * Forces a single line so the text can scroll sideways. The duration is 200 ms per character
	 * beyond 15 plus 10 s; for example a 65-character hint gives 50 * 200 + 10000 = 20000 ms.
	 */
	public void showAnimation(TextView tv) {
		try{
			tv.setSingleLine(true);
			String event = tv.getText().toString();
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.longlefttorightshortstart);
			int len = event.length() - 15;
			if (len<0) 
				len = 0;
			int duration = len * 200 + 10000;
			animation.setDuration(duration);
			tv.startAnimation(animation);
		}catch (Exception ex)
		{}
	}
	
	
	
	/**
	 * Picks the menu resource by the first configured city id, then adjusts the schedule, fare and
	 * route-map items for the current route prefix.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		if (Config.cityId.get(0).equals("hkb")) {
			inflater.inflate(R.menu.routestopmenuhkb, menu);
		} else if (Config.cityId.get(0).equals("lon") || CityGroups.isNYCGroupCity(Config.cityId.get(0))) {
			inflater.inflate(R.menu.routestopmenulondon, menu);
		} else if (Config.cityId.get(0).equals("ptl")) {
			inflater.inflate(R.menu.routestopmenuptl, menu);
		} else if (Config.cityId.get(0).equals("sin")) {
			inflater.inflate(R.menu.routestopmenusin, menu);
		} else if (Config.cityId.get(0).equals("ire")) {
			inflater.inflate(R.menu.routestopmenuire, menu);		
		} else if (Config.cityId.get(0).equals("wil")) {
			inflater.inflate(R.menu.routestopmenuwil, menu);
		} else if (Config.cityId.get(0).equals("tou") || Config.cityId.get(0).equals("syd")  
				|| Config.cityId.get(0).equals("oct")||Config.cityId.get(0).equals("dub") 
				|| Config.cityId.get(0).equals("bar") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
			inflater.inflate(R.menu.routestopmenugfts, menu);
		} else {
			inflater.inflate(R.menu.routestopmenu, menu);
		}
		try {
			MenuItem mi = menu.findItem(R.id.routestopmenu_schedule);
			if (mi!=null) {
				bHasBusSchedule = true;
			}
		}catch (Exception ex) {};
		
		// The schedule item stays visible only for the prefixes that showRouteSchedule can handle;
		// the two prefix lists must match.
		if (!(mRouteId!=null && 
				(mRouteId.startsWith("kmr") || mRouteId.startsWith("tam") || mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp") || mRouteId.startsWith("kee") 
						|| mRouteId.startsWith("htp")|| mRouteId.startsWith("int") || mRouteId.startsWith("tao") || mRouteId.startsWith("tan") || mRouteId.startsWith("tch")
					    || mRouteId.startsWith("hsc")   || mRouteId.startsWith("hsn")  || mRouteId.startsWith("mia") || mRouteId.startsWith("chc") || mRouteId.startsWith("nan") 
					    || mRouteId.startsWith("cyi")   || mRouteId.startsWith("yun")  || mRouteId.startsWith("cyc") || mRouteId.startsWith("pin") || mRouteId.startsWith("hua") 
					    || mRouteId.startsWith("tai")   || mRouteId.startsWith("yil") || mRouteId.startsWith("ksn")
					    || mRouteId.startsWith("lon") || mRouteId.startsWith("kin") || mRouteId.startsWith("len")))) {
			MenuItem mi = menu.findItem(R.id.routestopmenu_schedule);
			if (mi!=null) {
				mi.setVisible(false);
				bHasBusSchedule = false;
			}
		}
		
		
		// The fare item is kept, with a language-specific icon, for intercity-fare cities and hkb
		// routes, and the route-map item is hidden in that case. For every other route the fare
		// item is hidden.
		try {
			MenuItem mi = menu.findItem(R.id.routestopmenu_busfare);
			MenuItem miMap = menu.findItem(R.id.routestopmenu_routemap);
			if (mi!=null) {
				if (Config.isIntercityFareCity(mRouteId) || mRouteId.startsWith("hkb")) {
					if (miMap!=null)
						miMap.setVisible(false);
					mi.setTitle(Translation.translation(mLanguage, "票價", "Fare"));
					if (mLanguage.toLowerCase().contains("en")) {
						mi.setIcon(mContext.getResources().getDrawable(R.drawable.fareen128));
					} else {
						mi.setIcon(mContext.getResources().getDrawable(R.drawable.fare128));
					}
				}  else {
					mi.setVisible(false);
				}
			}
			if (mRouteId.startsWith("ksn")) {
				if (miMap!=null)
					miMap.setVisible(false);
			}
			enableHkRouteMapMenu();
		} catch (Exception ex) {};
		
		return true;
	}
	
	
	
	/**
	 * Makes the route-map item visible whenever the menu has one. It runs at the end of
	 * onCreateOptionsMenu and from showBusFrequency, after any earlier hiding of that item.
	 */
	public void enableHkRouteMapMenu() {
		try {
			if (mMenu!=null) {
				MenuItem mi = mMenu.findItem(R.id.routestopmenu_routemap);
				if (mi!=null) {
					mi.setVisible(true);
				}
			}
		} catch (Exception ex) {};		
	}

	/**
	 * Stops the shared estimate downloader while the screen is not visible. The queue is cleared
	 * only for routes that onCreate queued, using the same prefix test.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
			try {
				if (Config.downloadEstimateTime != null && !mRouteId.startsWith("bru") && !mRouteId.startsWith("smr") && !CityGroups.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) 
						&& !mRouteId.startsWith("bar") && !mRouteId.startsWith("wil") && !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
					Config.downloadEstimateTime.clearDownloadQueue();
				}
			} catch (Exception ex) {}
		}
	}

	/**
	 * The first resume follows onCreate, which already queued the route and started the tasks, so
	 * it is skipped through onCreateFlag. Later resumes queue the route again, set bFirstTime, and
	 * fetch vehicle positions and depart data again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload(mRouteId);
		}
		if (onCreateFlag) {
			onCreateFlag = false;
		} else {
			try {
				bFirstTime = true;
				if (Config.downloadEstimateTime != null && !mRouteId.startsWith("bru") && !mRouteId.startsWith("smr") && !CityGroups.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) 
						&& !mRouteId.startsWith("bar") && !mRouteId.startsWith("wil") && !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
					Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
				}
				new ProcessBusNearStopTask(mRouteId).execute();
				new ProcessBusEstimateDepartTimeTask().execute();
			} catch (Exception ex) {}
			
		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}
	
	public boolean hasBusSchedule() {
		return bHasBusSchedule;
	}

	/**
	 * kmr and tam routes open an external timetable page in the browser. The listed prefixes
	 * download the schedule for the current direction through DownLoadBusScheduleTask; other
	 * routes do nothing.
	 */
	public void showRouteSchedule() {
		try {
			if (mRouteId != null && mRouteId.startsWith("kmr")) {
				String url = "http://www.krtc.com.tw/train_info/train_timetable.aspx";
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(browserIntent);
			} else if (mRouteId != null && mRouteId.startsWith("tam")) {
				String url = "https://www.tymetro.com.tw/cht/index.php?code=list&flag=detail&ids=56&article_id=510";
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(browserIntent);				
			} else if (mRouteId != null && (mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp") || mRouteId.startsWith("kee") || mRouteId.startsWith("htp")
					 || mRouteId.startsWith("int") || mRouteId.startsWith("tao") || mRouteId.startsWith("tan") || mRouteId.startsWith("tch")
					 || mRouteId.startsWith("hsc")   || mRouteId.startsWith("hsn")  || mRouteId.startsWith("mia") || mRouteId.startsWith("chc") || mRouteId.startsWith("nan") 
					 || mRouteId.startsWith("cyi")   || mRouteId.startsWith("yun")  || mRouteId.startsWith("cyc") || mRouteId.startsWith("pin") || mRouteId.startsWith("hua") 
					 || mRouteId.startsWith("tai")   || mRouteId.startsWith("yil")  || mRouteId.startsWith("ksn") 
					 || mRouteId.startsWith("lon")  || mRouteId.startsWith("kin") || mRouteId.startsWith("len"))) {
				new DownLoadBusScheduleTask(mRouteId, mRouteName, "" + mGoBack)
						.execute();
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Opens the map with index 0 holding the caller position and then the stops of direction
	 * mGoBack, numbered from 1; for 3 stops the arrays have 4 entries. Vehicles are filtered to
	 * the same direction and passed as "BusLocation".
	 */
	public void clickMap(ArrayList<BusLocationInfo> busLocationInfoList) {

		ArrayList<StopInfo> stopInfoListFilter = new ArrayList<StopInfo>();
		ArrayList<BusLocationInfo> busLocationInfoListFilter = new ArrayList<BusLocationInfo>();
		for (StopInfo stopInfo : stopInfoList) {
			if (Integer.parseInt(stopInfo.goBack) == mGoBack) {
				stopInfoListFilter.add(stopInfo);
			}
		}
		for (BusLocationInfo bl : busLocationInfoList) {
			if (bl.direction == mGoBack) {
				busLocationInfoListFilter.add(bl);
			}
		}

		String name[] = new String[stopInfoListFilter.size() + 1];
		double lati[] = new double[stopInfoListFilter.size() + 1];
		double logi[] = new double[stopInfoListFilter.size() + 1];
		name[0] = Translation.translation("目前位置");
		lati[0] = lag;
		logi[0] = log;
		for (int i = 0; i < stopInfoListFilter.size(); i++) {
			name[i + 1] = "["+(i+1) + "] " +stopInfoListFilter.get(i).name();
			lati[i + 1] = stopInfoListFilter.get(i).lat();
			logi[i + 1] = stopInfoListFilter.get(i).log();
		}
		double distance = minDistanceFromHere(lag, log, stopInfoListFilter);

		Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
		if (stopInfoListFilter.size() > 0) {
			String rId = stopInfoListFilter.get(0).routeId;
			String routeName = stopInfoListFilter.get(0).routeName();
			RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
			String temp = "";
			if (rInfo != null) {
				// The title names direction 0 by the route's destination and direction 1 by its
				// departure; with no route info no direction is added.
				if (mGoBack==0) {
					temp = rInfo.destination;
				} else {
					temp = rInfo.departure;
				}
			}
			String busdirection = "";
			if (!temp.isEmpty() ) {
				busdirection = " "+Translation.translation("往")+" "+temp+" ";
			}
			if (rInfo!=null){
				intent.putExtra("Title", routeName+busdirection+Translation.translation("公車站牌位置"));
			} else {
				intent.putExtra("Title",routeName+Translation.translation("公車站牌位置"));
			}
		} else {
			intent.putExtra("Title", Translation.translation("公車站牌位置"));
		}
		intent.putExtra("StopName", name);
		intent.putExtra("Lagitude", lati);
		intent.putExtra("Logitude", logi);
		intent.putExtra("Language", mLanguage);

		// When some stop is under 500 from the caller, by GPSDistance.GetDistance, the map focuses
		// on all points; otherwise it focuses on the first stop only.
		if (distance < 500) {
			intent.putExtra("FocusLagitude", lati);
			intent.putExtra("FocusLogitude", logi);
		} else {
			if (stopInfoListFilter.size() > 0) {
				intent.putExtra("FocusLagitude", stopInfoListFilter.get(0)
						.lat());
				intent.putExtra("FocusLogitude", stopInfoListFilter.get(0)
						.log());
			}
		}
		intent.putExtra("DetailMarker", false);
		intent.putExtra("BusLocation", busLocationInfoListFilter);

		mContext.startActivity(intent);
	}

	/**
	 * Shows a transparent progress dialog, downloads vehicle positions in the background (null
	 * becomes an empty list), then dismisses the dialog and opens the map through clickMap.
	 */
	private class DownloadBusLocationInfo extends
			AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
		String mRouteId;

		public DownloadBusLocationInfo(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(RouteStopActivity.this,
					null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
			ArrayList<BusLocationInfo> busLocationInfoList = MrtNearestStationLookup
					.getBusLocation(mRouteId);
			if (busLocationInfoList == null) {
				busLocationInfoList = new ArrayList<BusLocationInfo>();
			}
			return busLocationInfoList;
		}

		@Override
		protected void onPostExecute(ArrayList<BusLocationInfo> busLocationInfoList) {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			clickMap(busLocationInfoList);
		}

	}

	private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
		String mRouteId;

		public DownLoadBusRouteMapTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(RouteStopActivity.this,
					null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);

		}

		@Override
		protected String doInBackground(Void... urls) {
			String urlOfImage = "";
			
			// Routes starting with "hk" use the "url" link stored from the frequency reply; other
			// routes ask the server first and fall back to BusRouteMap.getUrl.
			if (mRouteId.startsWith("hk")) {
				urlOfImage = mRouteUrlLink;
			} else {
				urlOfImage = MrtNearestStationLookup.downloadRouteMapUrl(mRouteId);
				if (urlOfImage==null || urlOfImage.isEmpty()) {
					urlOfImage = BusRouteMap.getUrl(mRouteId, mRouteName);
				}
			}

			return urlOfImage;
		}

		@Override
		protected void onPostExecute(String urlOfImage) {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			if (urlOfImage != null && !urlOfImage.isEmpty()) {
				try {
					// htp route maps are URL-encoded and opened through an online document viewer
					// without history; other routes open the address directly. An empty result
					// shows a "no route map" toast.
					if (mRouteId.startsWith("htp")) {
						try {
							String pdfURL = URLEncoder.encode(urlOfImage);
							String url = "http://docs.google.com/gview?embedded=true&url=" + pdfURL;
							Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(browserIntent);
						} catch (Exception ex){
							ex.printStackTrace();
						}
					} else {
						Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(urlOfImage));
						startActivity(browserIntent);
					}
				} catch (Exception ex) {}
			} else {
				ToastCompat.makeText(mContext,
						Translation.translation("查無路線圖"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Downloads a route schedule in the background and hands a non-empty result to
	 * showBusSchedule. An empty result shows a "no schedule" toast. For smr stops the route-name
	 * argument carries the schedule page address built by showSingaporeMRTSchedule.
	 */
	private class DownLoadBusScheduleTask extends
			AsyncTask<Void, Void, String> {
		String mRouteId;
		String mRouteName;
		String mDirection;

		public DownLoadBusScheduleTask(String routeId, String routeName,
				String direction) {
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... urls) {

			String schedule = "";
			try {
				// kin routes replace the name passed to the server with a direction label:
				// destination for "0", departure otherwise.
				if (mRouteId.startsWith("kin")) {
					
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
					if (mDirection.equals("0")) {
						mRouteName = rInfo.destination;
					} else {
						mRouteName = rInfo.departure;
					}
					mRouteName = Translation.translation("往")+" "+ mRouteName;
					
					
				}
				// htp schedules are returned as "url@@@OK", which showBusSchedule splits to open
				// the address as a document. tch asks for the address only through the "urlonly"
				// name.
				if (mRouteId.startsWith("htp")) {
					String url =  GtfsStopScheduleLookup.getHTPScheduleURL();
					schedule = url+"@@@OK";
				} else {
					if (mRouteId.startsWith("tch")) {
						mRouteName="urlonly";
					}
					
					schedule = DownloadEstimateTime.getBusSchedule(mRouteId, mRouteName, mDirection);
				}
			} catch (Exception ex) {
			}
			return schedule;
		}

		@Override
		protected void onPostExecute(String schedule) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
				if (!schedule.isEmpty()) {
					showBusSchedule(mRouteId, schedule);
				} else {
					ToastCompat.makeText(mContext, Translation.translation("查無排班表"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Downloads a route schedule by route name in the background and passes it to
	 * processBusSchedule on the main thread.
	 */
	private class ProcessBusScheduleTask extends
			AsyncTask<String, Void, JSONArray> {

		public ProcessBusScheduleTask() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONArray doInBackground(String... params) {
			String routeName = params[0];

			return MrtNearestStationLookup.downloadRouteSchedule(mRouteId, routeName);
		}

		@Override
		protected void onPostExecute(JSONArray jArr) {
			processBusSchedule(jArr);
		}

	}
	
	public void showBusSchedule(String mRouteId, String schedule) {
		try {
			StringBuilder sb = new StringBuilder();
			String url="";
			if (mRouteId.startsWith("len") || mRouteId.startsWith("kin") || mRouteId.startsWith("ntp") || mRouteId.startsWith("tpe") || mRouteId.startsWith("kee") || mRouteId.startsWith("smr") ) {
				InputStream cs;
				if (mRouteId.startsWith("smr")) {
					cs = this.getResources().openRawResource(this.getResources().getIdentifier("smr", "raw", this.getPackageName()));
				} else {
					cs = this.getResources().openRawResource(this.getResources().getIdentifier("busst", "raw", this.getPackageName()));
				}
				String[] css = FileUtil.readLine(cs);
				// Without the CSS resource nothing is shown.
				if (css==null) {
					return;
				}
				sb.append("<!DOCTYPE html><html><head><style>");
				for(int i=0;i<css.length;i++){
					sb.append(css[i]);
				}
				sb.append("</style></head><body>");
				sb.append(schedule);
				sb.append("</body></html>");

			} else {
				String[] temp = schedule.split("@@@");
				if (temp.length>= 2) {
					url = temp[0];
					schedule = temp[1];
					if (mRouteId.startsWith("tch")) {
						try {
							Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							startActivity(browserIntent);
						} catch (Exception ex) {
						}
						return;
					} else if (mRouteId.startsWith("htp") && url!=null) {
						try {
							String pdfURL = URLEncoder.encode(url);
							url = "http://docs.google.com/gview?embedded=true&url=" + pdfURL;
							Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(browserIntent);
						} catch (Exception ex){
							ex.printStackTrace();
						}
						return;
					} else if (mRouteId.startsWith("tao") && schedule.contains("PDF-")) {
						try {
							String pdfURL = URLEncoder.encode(url);
							url = "http://docs.google.com/gview?embedded=true&url=" + pdfURL;
							Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(browserIntent);
						} catch (Exception ex){
							ex.printStackTrace();
						}
						return;
					}
					
					
				}
				
				sb.append(schedule);
			}
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.adaptor_busschedule, null);
			builderSingle.setView(dialogView);

			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorSchduleBack);
			btn.setText(Translation.translation("返回"));
			btn.setOnClickListener(clickBack);

			EditText et = (EditText) dialogView.findViewById(R.id.edAdaptorScheduleUrl);
			// The address field is hidden for the prefixes whose body is HTML, and for lon; other
			// routes show the address taken from the split.
			if (mRouteId.startsWith("len") || mRouteId.startsWith("kin") || mRouteId.startsWith("ntp") || mRouteId.startsWith("tpe") || mRouteId.startsWith("kee") || mRouteId.startsWith("lon") || mRouteId.startsWith("smr") ) {
				et.setVisibility(View.GONE);
			} else {
				et.setText(url);
			}

			WebView wv = (WebView)dialogView.findViewById(R.id.wvAdaptorSchedule);
			// ksn and lon load the address itself with JavaScript and zoom enabled; tao loads the
			// HTML body with the same settings; others load the body as plain HTML.
			if (mRouteId.startsWith("ksn") || mRouteId.startsWith("lon") ) {
				wv.getSettings().setJavaScriptEnabled(true);
	            wv.getSettings().setBuiltInZoomControls(true);
	            wv.getSettings().setDisplayZoomControls(false);
	            wv.getSettings().setLoadWithOverviewMode(true);
	            wv.getSettings().setUseWideViewPort(true);
	            wv.getSettings().setDomStorageEnabled(true);
	            wv.setWebChromeClient(new WebChromeClient());				
	            wv.setWebViewClient(wvClient);
	            wv.loadUrl(url);
			} else if (mRouteId.startsWith("tao")) {
	            wv.getSettings().setJavaScriptEnabled(true);
	            wv.getSettings().setBuiltInZoomControls(true);
	            wv.getSettings().setDisplayZoomControls(false);
	            wv.getSettings().setLoadWithOverviewMode(true);
	            wv.getSettings().setUseWideViewPort(true);
	            wv.getSettings().setDomStorageEnabled(true);
	            wv.setWebChromeClient(new WebChromeClient());				
	            wv.setWebViewClient(wvClient);
	            wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");
			} else {
				wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");
			}


			View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			
			LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			try {
				linearLayout.setBackgroundColor(Config.getTitleColor(this));
			} catch (Exception ex) {}
			
			TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			title.setText(mRouteName + " " + Translation.translation("發車時刻表"));

			builderSingle.setCustomTitle(customTitle);

			dialog = builderSingle.show();

			// The dialog is stretched to the full screen width and 85% of its height; for example
			// 2000 px tall gives 1700 px.
			int width = getResources().getDisplayMetrics().widthPixels * 1;
			int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85);
			dialog.getWindow().setLayout(width, height);
		} catch (Exception ex) {
		}
	}

	Dialog dialog;

	/**
	 * Dismisses the dialog most recently opened by showBusSchedule, which is stored in the dialog
	 * field.
	 */
	View.OnClickListener clickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}

	};

	/**
	 * Turns mBusFrequency into the direction text and the schedule maps. For each shown direction,
	 * fields start, end, min, max and nextBus become text such as "FirstBus:06:00/LastBus:22:30
	 * every 10-15 min". It then rebuilds allSchedule, hasArrivalTime, hasStopSchedule and
	 * hasRouteSchedule for all directions and, once per direction view, pushes them into the
	 * adapters.
	 */
	public void showBusFrequency() {
		try {
			enableHkRouteMapMenu();
			if (mBusFrequency == null) {
				return;
			}
			String[] directions;
			if (bShowHorizontal) {
				directions = new String[]{"0", "1"};
			} else {
				directions = new String[]{"" + mGoBack};
			}
			for (String direction : directions) {
				String frequency = mBusFrequency.get(direction);
				if (frequency == null) {
					continue;
				}
				// start_end_min_max_nextBus_allSchedule_arrivalType_hasStopSchedule_hasRouteSchedule
				String[] temp = frequency.split("_");
				String start = temp[0];
				String end = temp[1];
				// "@" marks an empty field so that split("_") keeps every field in its place.
				if (start.equals("@")) {
					start = "";
				}
				if (end.equals("@")) {
					end = "";
				}
				String freqStartEnd = "";
				if (!start.isEmpty() && !end.isEmpty()) {
					freqStartEnd = Translation.translation(mLanguage, "今日首班", "FirstBus:") + temp[0] + "/"
							+ Translation.translation(mLanguage, "末班", "LastBus:") + temp[1];
				}
				String freqText = "";
				// min and max both present give an interval, shortened to one number when equal
				// (10_10 gives "10 min"). Otherwise a nextBus value gives a "next bus" text.
				if (!temp[2].equals("@") && !temp[3].equals("@")) {
					String freq = temp[2] + "-" + temp[3] + Translation.translation("分");
					if (temp[2].equals(temp[3])) {
						freq = temp[2] + Translation.translation("分");
					}
					freqText = " " + Translation.translation("目前每隔") + freq + Translation.translation("發車");
				} else if (!temp[4].equals("@")) {
					freqText = " " + Translation.translation(mLanguage, "下一班", "NextBus:") + temp[4]
							+ Translation.translation(mLanguage, "發車", "");
				}
				String tripText = "";
				if (mRouteTripTime.get(direction) != null) {
					String tripTime = mRouteTripTime.get(direction);
					if (!tripTime.isEmpty()) {
						tripText = Translation.translation(mLanguage, "(單趟行程所需時間約", "(Single Trip Time:")
								+ mRouteTripTime.get(direction) + Translation.translation(mLanguage, "分鐘)", "min)");
					}
				}
				String showText = freqStartEnd + freqText;
				if (!tripText.isEmpty()) {
					if (!showText.isEmpty()) {
						showText += "\n";
					}
					showText += tripText;
				}
				// A min field of "-98" means the max field holds a ready-made message, which
				// replaces every other text.
				if (temp[2].equals("-98")) {
					showText = temp[3];
				}
				if (!showText.isEmpty()) {
					if (!bShowHorizontal) {
						tvRouteStopDirection.setVisibility(View.VISIBLE);
						tvRouteStopDirection.setText(showText);
					} else {
						// In the two-direction view, direction 0 text goes to the upper label and
						// direction 1 to the lower one, each only when that direction has stops.
						int nDir0 = 0;
						int nDir1 = 0;
						try {
							for (int i = 0; i < stopInfoList.size(); i++) {
								if (stopInfoList.get(i).goBack.equals("0")) {
									nDir0++;
								}
								if (stopInfoList.get(i).goBack.equals("1")) {
									nDir1++;
								}
							}
							if (nDir0 > 0 && direction.equals("0")) {
								tvRouteStopDirection.setVisibility(View.VISIBLE);
								tvRouteStopDirection.setText(showText);
							} else if (nDir1 > 0 && direction.equals("1")) {
								tvRouteStopHorizontalFreqBack.setVisibility(View.VISIBLE);
								tvRouteStopHorizontalFreqBack.setText(showText);
							}
						} catch (Exception ex) {}
					}
				}
			}

			allSchedule = new HashMap<String, ArrayList<String>>();
			hasArrivalTime = new HashMap<String, String>();
			hasStopSchedule = new HashMap<String, String>();
			hasRouteSchedule = new HashMap<String, String>();
			for (String dir : mBusFrequency.keySet()) {
				String frequency = mBusFrequency.get(dir);
				String[] temp = frequency.split("_");
				// Field 5 is a comma-joined list of scheduled times ("06:00,06:10" gives two
				// entries); "@" means none.
				if (!temp[5].equals("@")) {
					String[] temp2 = temp[5].split(",");
					ArrayList<String> dAllSchedule = new ArrayList<String>();
					for (int i = 0; i < temp2.length; i++) {
						dAllSchedule.add(temp2[i]);
					}
					allSchedule.put(dir, dAllSchedule);
				}
				// Field 6 begins with the arrival type digit from the reply's "h" value (with any
				// "travel" text appended); "0" means no type. Fields 7 and 8 are checked by length
				// because they may be missing.
				if (!temp[6].equals("0")) {
					hasArrivalTime.put(dir, temp[6]);
				}
				if (temp.length > 7 && !temp[7].equals("0")) {
					hasStopSchedule.put(dir, temp[7]);
				}
				if (temp.length > 8 && !temp[8].equals("@")) {
					hasRouteSchedule.put(dir, temp[8]);
				}
			}

			String schType0 = hasArrivalTime.get("" + mGoBack);
			// A type starting with "3" keeps the direction text only for two-digit codes 31 to 39.
			// "35" keeps it, "30" hides it, and a second character that is not a digit parses as 0
			// and hides it.
			if (schType0 != null && schType0.startsWith("3")) {
				int no = 0;
				try {
					no = Integer.parseInt(schType0.substring(0, 2));
				} catch (Exception ex) {}
				if (no <= 30 || no > 39) {
					tvRouteStopDirection.setVisibility(View.GONE);
				}
			}

			AdaptorBusStop adapter = chooseAdaptor();
			if (adapter == null) {
				return;
			}
			// When the shown direction has no arrival type, the other direction's type is used;
			// when neither has one, the shown direction stays.
			String useGoBack = "" + mGoBack;
			if (!hasArrivalTime.containsKey(useGoBack)) {
				if (mGoBack == 0) {
					useGoBack = "1";
				} else {
					useGoBack = "0";
				}
				if (!hasArrivalTime.containsKey(useGoBack)) {
					useGoBack = "" + mGoBack;
				}
			}
			ArrayList<String> timeList = allSchedule.get(useGoBack);
			if ((timeList != null && timeList.size() > 0) || hasArrivalTime.containsKey(useGoBack)) {
				llRouteStopSchedule.setVisibility(View.VISIBLE);
				tvRouteStopDirection.setOnClickListener(clickViewSchedule);
				tvRouteStopSchedule.setOnClickListener(clickViewSchedule);
				if (bShowHorizontal) {
					tvRouteStopHorizontalFreqBack.setOnClickListener(clickViewSchedule);
					tvRouteStopHorizontalGo.setOnClickListener(clickViewSchedule);
					tvRouteStopHorizontalBack.setOnClickListener(clickViewSchedule);
				}
				boolean bShortAnimate = false;
				// The first time ever the hint is stored and played in full; later hints use the
				// short animation.
				if (RecentShowScheduleHint.readRecentLanguage() == null) {
					RecentShowScheduleHint.writeRecentLanguage("1");
				} else {
					bShortAnimate = true;
				}
				// The arrival type picks the link text: "1" timetable and travel time, "2" or "3x"
				// travel time, "4x" travel time and fares with a one-time animated hint in the
				// vertical view, "5x" service schedule.
				String schType = hasArrivalTime.get(useGoBack);
				if (schType != null && schType.equals("1")) {
					tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));
				} else if (schType != null && schType.equals("2")) {
					tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢大約行車時間", "View Travel Time"));
				} else if (schType != null && schType.startsWith("3")) {
					tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢大約行車時間", "View Travel Time"));
				} else if (schType != null && schType.startsWith("4")) {
					if (!stopScheduleHintShowed && !bShowHorizontal) {
						stopScheduleHintShowed = true;
						imgOpenStopScheduleHint.setVisibility(View.VISIBLE);
						if (mLanguage.toLowerCase().equals("en")) {
							ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfareen, false, bShortAnimate);
						} else {
							ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfare, false, bShortAnimate);
						}
					}
					tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢行車時間及票價", "View Travel Time and Fares"));
				} else if (schType != null && schType.startsWith("5")) {
					tvRouteStopSchedule.setText(Translation.translation(mLanguage, " 查詢服務時間表 ", " View Service Schedule "));
				}
			}
			// lon routes always report a stop schedule in both directions, whatever the reply
			// said.
			if (mRouteId.startsWith("lon")) {
				hasStopSchedule.put("0", "1");
				hasStopSchedule.put("1", "1");
			}
			// Every stop's nameEng is reset to "0" before the maps are handed over, the same reset
			// resetStopInfoArrivalTime does.
			if (!bScheduleSet) {
				try {
					for (StopInfo si : stopInfoList) {
						si.nameEng = "0";
					}
				} catch (Exception ex) {}
				if (bShowHorizontal) {
					if (adaptor0 != null) {
						adaptor0.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime);
						adaptor0.notifyDataSetChanged();
					}
					if (adaptor1 != null) {
						adaptor1.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime);
						adaptor1.notifyDataSetChanged();
					}
				} else {
					adapter.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime);
					adapter.notifyDataSetChanged();
				}
				bScheduleSet = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		try {
			// A route-schedule flag of "0" for the shown direction replaces the direction text
			// with a "no departure schedule" message. It is reached only when the part above did
			// not throw.
			if (hasRouteSchedule.containsKey("" + mGoBack) && hasRouteSchedule.get("" + mGoBack).equals("0")) {
				String showText = Translation.translation(mLanguage, "目前沒有發車時間表", "No Departure Schedule at Current Time");
				tvRouteStopDirection.setVisibility(View.VISIBLE);
				tvRouteStopDirection.setText(showText);
			}
		} catch (Exception ex) {}
	}

	/**
	 * The horizontal view only toggles the travel-time button, shown while travel times exist. The
	 * vertical view shows the next-next-bus row when a stop carries a "<>" plate, with a checkbox
	 * icon taken from the stored preference.
	 */
	public void showNextBusButton() {
		try {
			if (bShowHorizontal) {
				if (mStopTravelTime!=null && mStopTravelTime.size()>0) {
					btnShowTravelTime.setVisibility(View.VISIBLE);
				} else {
					btnShowTravelTime.setVisibility(View.GONE);
				}
				return;
			}
			LinearLayout ll = (LinearLayout) findViewById(R.id.llRouteStopNextBus);
			Button btn = (Button) findViewById(R.id.btnRouteStopNextBus);
			if (mHasNextBus) {
				ll.setVisibility(View.VISIBLE);
				if (RecentShowNextBus.bShowNextBus()) {
					btn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checkbox24checked, 0, 0, 0);
					showNextBusAlertMessage();
				} else {
					btn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checkbox24, 0, 0, 0);
				}
				btn.setText(Translation.translation(mLanguage, "顯示下下一班", "Show Next2 Bus"));
				btn.setOnClickListener(clickNextBus);
			} else {
				ll.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Flips the stored next-next-bus preference between "1" and "0", then redraws the button and
	 * the vertical list.
	 */
	View.OnClickListener clickNextBus = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			try {
				if (RecentShowNextBus.bShowNextBus()) {
					RecentShowNextBus.writeRecentShowNextBus("0");
				} else {
					RecentShowNextBus.writeRecentShowNextBus("1");
				}
				showNextBusButton();
				if (adapterNotHorizontal != null) {
					adapterNotHorizontal.updateShowNextBusFlag();
					adapterNotHorizontal.notifyDataSetChanged();
				}
			} catch (Exception ex) {
			}
		}

	};
	
	/**
	 * Each direction button resets bScheduleSet so the schedule maps are pushed again, and
	 * rebuilds the vertical adapter (refreshFlag false) for the new direction.
	 */
	View.OnClickListener clickToDestination = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mGoBack = 0;
			bScheduleSet = false;
			showRouteStop(mGoBack, false);
		}

	};

	View.OnClickListener clickToDeparture = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mGoBack = 1;
			bScheduleSet = false;
			showRouteStop(mGoBack, false);
		}

	};
	
	/**
	 * Switches the horizontal lists between arrival times and travel times. refresh() reaches
	 * showRouteStopHorizontal, which updates the adapters and the button label.
	 */
	View.OnClickListener clickShowTravelTime = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			bShowTravelTime = !bShowTravelTime;
			showTravelTimeAlertMessage();
			refresh();
		}

	};	
	
	/**
	 * Opens the schedule view on the first stop of the chosen adapter, or on the stop nearest the
	 * device for tmr, tam and kmr routes. The latest schedule maps are passed to the adapter
	 * first.
	 */
	View.OnClickListener clickViewSchedule = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				AdaptorBusStop adapter = chooseAdaptor();
				if (adapter!=null) {
					int nearestStopIndex = 0;
					if (mRouteId.startsWith("tmr") || mRouteId.startsWith("tam") || mRouteId.startsWith("kmr")) {
						try {
							nearestStopIndex = findNearestStop(adapter.getStopInfoList());
						} catch (Exception ex){};
					}
					StopInfo si = (StopInfo) adapter.getItem(nearestStopIndex);
					if (si!=null) {
						if (allSchedule != null && hasArrivalTime != null) {
							adapter.setAllSchedule(allSchedule, hasArrivalTime,
									mHkSchedule, hasStopSchedule, mHasCarInfo, mStopTravelTime);
						}
						adapter.viewSchedule(si);
					}
				}
			} catch (Exception ex){};		
		}

	};
	
	/**
	 * Returns the index of the stop closest to the GPS fix, honouring the simulated location. It
	 * returns 0 when the list is empty, when no stop is closer than 100000, or on error. Without a
	 * fix the distances are measured from (0,0).
	 */
	public int findNearestStop(ArrayList<StopInfo> stopInfo){
		int siIndex = 0;
		try {
			GPSTracker gps;
			gps = new GPSTracker(this, null);
			double lat=0, log = 0;
			if (MainActivity.mUseSimulatedMyLocation) {
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			}
			if (gps != null) {
				if (gps.canGetLocation() == true) {
					lat = gps.getLatitude();
					log = gps.getLongitude();
				}
			}
			gps.stopUsingGPS();
			double minDistance = 100000;
			for (int i=0;i<stopInfo.size();i++) {
				StopInfo si = stopInfo.get(i);
				double distance = GPSDistance.GetDistance(lat,log,si.lat(),si.log());
				if (distance<minDistance) {
					minDistance = distance;
					siIndex = i;
				}
			}
		} catch (Exception ex) {};
		return siIndex;
		
	}

	/**
	 * Loads every followed link inside the same WebView instead of handing it to another app.
	 */
	WebViewClient wvClient = new WebViewClient() {

	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	          view.loadUrl(url);
	          return true;
	      }
	      @Override
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	      }
	      @Override
	      public void onLoadResource(WebView view, String url) {
	      }
	      @Override
	      public void onPageFinished(WebView view, String url) {
	          super.onPageFinished(view, url);
	      }
	  };

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button cancels the timers before finishing, so no TimerTask posts to a finished
		// activity.
		switch (item.getItemId()) {
			case android.R.id.home:
				cancelTimer();
				this.finish();
				break;
	
			case R.id.routestopmenu_map:
				(new DownloadBusLocationInfo(mRouteId)).execute();
				break;
				
			case R.id.routestopmenu_routemap:
				new DownLoadBusRouteMapTask(mRouteId).execute();
				break;
	
			case R.id.routestopmenu_schedule:
				showRouteSchedule();
	
	
				break;
	
			// The fare screen uses the first stop of the chosen adapter: tch routes open
			// MRTMapActivity with the route id, other routes ask the adapter for the fare dialog.
			case R.id.routestopmenu_busfare:
				try {
					AdaptorBusStop adapter = chooseAdaptor();
					if (adapter!=null) {
						StopInfo si = (StopInfo) adapter.getItem(0);
						if (si!=null) {
							if (si.routeId.startsWith("tch")) {
								Intent intent = new Intent(mContext, MRTMapActivity.class);
						    	intent.putExtra("RouteID",si.routeId);
						    	intent.putExtra("Title", Translation.translation(mLanguage, "公車票價", "Bus Fare")); 
						    	intent.putExtra("Language", mLanguage);
						    	mContext.startActivity(intent);								
							} else {
								adapter.showMRTFareInfo(si,"");
							}
						}
					}
				} catch (Exception ex) {

				}
				break;
	
		}
		return true;
	}

	/**
	 * Builds the title, reconciles the direction, and either builds new adapters (refreshFlag
	 * false) or feeds new data to the existing ones. Any exception ends in a "stop information
	 * unavailable" toast.
	 */
	public void showRouteStop(int goBackIn, boolean refreshFlag) {
		try {
			String goBack = "";

			String title = "";
			if (stopInfoList.size() > 0) {
				int nDir0 = 0;
				int nDir1 = 0;
	
				for (int i=0;i<stopInfoList.size();i++) {
					if (stopInfoList.get(i).goBack.equals("0")) {
						nDir0++;
					}
					if (stopInfoList.get(i).goBack.equals("1")) {
						nDir1++;
					}
				}
				// A route with stops in only one direction always shows that direction, whatever
				// was requested.
				if (nDir0==0) {
					mGoBack=1;
				}
				if (nDir1==0) {
					mGoBack=0;
				}
	
				title = stopInfoList.get(0).routeName();
				String rId = stopInfoList.get(0).routeId;
				if (rId.startsWith("ptl")) {
					title = title.split(" ")[0];	
				}
				String mDestination = "";
				RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
				// A long route name is appended when present; otherwise a direction label is
				// built. lon routes take the last stop of the direction-0 block (index nDir0 - 1)
				// for direction 0 and the last stop overall for direction 1, which relies on
				// direction-0 stops coming first in the list.
				if (rInfo!=null && rInfo.longName !=null) {
					title+=" "+rInfo.longName;
				} else {
					if (rId.startsWith("lon")) {
						if (mGoBack==0 && nDir0>0) {
							mDestination = stopInfoList.get(nDir0-1).name();
						}
						if (mGoBack==1 && nDir1>0) {
							mDestination = stopInfoList.get(stopInfoList.size()-1).name();
						}
					} else if (mGoBack==0) {
						mDestination = rInfo.destination;
					} else {
						mDestination = rInfo.departure;
					}
					// smr destinations carry a "##" suffix that is cut off for display; for
					// example "Central##EW1" shows "Central".
					if (mRouteId.startsWith("smr")) {
						mDestination = mDestination.replaceAll("##.*", "");
						
					}
					String destination = " "+Translation.translation("往")+" "+mDestination;
					if (!destination.equals(" "+Translation.translation("往")+" ")) {
						title += destination;
					}
				}
				// Several prefixes replace the title with the bare route name or a fixed label
				// plus the route name; ttc uses the long name.
				if (mRouteId.startsWith("lot")) {
					title = stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("los")) {
					title = "Lametro - " + stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("lat")) {
					title = "Lametro Rail - " + stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("sfm")) {
					title = "SF Muni - " + stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("sep")) {
					title = "SEPTA - " + stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("act")) {
					title = "AC Transit - " + stopInfoList.get(0).routeName();
				}
				if (mRouteId.startsWith("ttc")) {
					title = rInfo.longName;
				}
				
	
			}
			// The two-direction view always titles with the bare route name, so an empty stop list
			// throws here and ends in the toast.
			if (bShowHorizontal) {
				title = stopInfoList.get(0).routeName();
			}
			getActionBar().setTitle(title);
	
			stopLocationId = Util.getNearestStopLocation(lag, log,Util.NearestThreshold);
	
			if (mNearStopLocationId != null) {
				stopLocationId = new ArrayList<String>();
				stopLocationId.add(mNearStopLocationId);
			}
	
			// Follows the forced direction. For example a request for 0 on a route with only
			// direction-1 stops becomes 1.
			if (goBackIn == 0 && mGoBack==1) {
				goBackIn = 1;
			} else if (goBackIn == 1 && mGoBack==0) {
				goBackIn = 0;
			}
			goBack = goBackIn + "";
	
			if (bShowHorizontal) {
				
				showRouteStopHorizontal(refreshFlag);
				return;
			}
			
			if (!refreshFlag) {
				
				AdaptorBusStop adapter = new AdaptorBusStop(this,this,this,stopInfoList,stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
					
				adapterNotHorizontal = adapter;
				lv.setAdapter(adapter);
				int index = RecentFontSize.getFontIndex();				
				// Linked-line routes and the extra/middle font styles draw their own row joins, so
				// the list divider is removed.
				if (bUsedLinkedLineArrival(mRouteId) || RecentFontSize.isExtraStyle(index) || RecentFontSize.isMiddleType(index)) {
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
				registerForContextMenu(lv);
	
				showRouteDestinationDeparture(stopInfoList);
	            
				// Scrolls once to the stop the activity was opened for, then clears mStopId so
				// refreshes and direction changes do not jump back.
				if (mStopId!=null) {
					try {
						int selectedStop = -1;
						ArrayList<StopInfo> stInfoList = adapter.getStopInfoList();
						for (int i=0;i<stInfoList.size();i++) {
							if (stInfoList.get(i).stopId.equals(mStopId)) {
								selectedStop = i;
								break;
							}
						}
						if (selectedStop!=-1) {
							lv.setSelection(selectedStop);
						}
						mStopId=null;
					} catch (Exception ex) {}
				}
			} else {
				if (adapterNotHorizontal != null) {
					adapterNotHorizontal.setData(stopInfoList, stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
					adapterNotHorizontal.setShowTravelime(bShowTravelTime);
					adapterNotHorizontal.notifyDataSetChanged();
				}
			}
	
			
			lv.setOnItemClickListener(lvclickStop);	
			showDirectionText();
			
			showBusFrequency();
			showNextBusButton();
			refineStartTime();
			
		} catch (Exception ex) {
			try {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無公車站牌資訊,請待會兒再試一次", "Bus stop information are temporary unavailable, please try again later!"), Toast.LENGTH_LONG ).show();
			} catch (Exception ex1) {}
		}

	}
	
	/**
	 * Finds the stop whose id, after its 3-character prefix, starts with stopId plus "_", so "123"
	 * matches "tpe123_4" but not "tpe1234_4". A stop whose direction is among dirs must also be in
	 * dir; stops of other directions match any dir. The first match in list order wins; null if
	 * none.
	 */
	public StopInfo getFullStopInfo(ArrayList<String> dirs, String dir, String stopId) {
		for(StopInfo si: stopInfoList) {
			if ( (!dirs.contains(si.goBack) || si.goBack.equals(dir)) && si.stopId.substring(3).startsWith(stopId+"_")) {
				return si;
			}
		}
		return null;
	}
	
	
	/**
	 * Records, for the schedule direction, the time at which the clicked stop appears in the route
	 * schedule; setTravelTime later measures from that time. When only one direction has scheduled
	 * stops, that direction is used whatever the clicked stop's goBack is.
	 */
	public void setTravelTimeStartStop(JSONArray jArrayTravelTime,StopInfo stopInfoIn) {
		try {
			if (jArrayTravelTime != null) {
				ArrayList<String> dirs = new ArrayList<String>();
				for (int i = 0; i < jArrayTravelTime.length(); i++) {
					JSONObject jDir = jArrayTravelTime.getJSONObject(i);
					String dir = jDir.getString("d");
					JSONArray jStop = jDir.getJSONArray("s");
					if (jStop!=null && jStop.length()>0) {
						dirs.add(dir);
					}
				}

				String dirStartTime = stopInfoIn.goBack;
				if (dirs.size()==1) {
					dirStartTime = dirs.get(0);
				}
				for (int i = 0; i < jArrayTravelTime.length(); i++) {
					JSONObject jDir = jArrayTravelTime.getJSONObject(i);
					String dir = jDir.getString("d");
					if (dir.equals(dirStartTime)) {
						JSONArray jStop = jDir.getJSONArray("s");
						for(int j=0;j<jStop.length();j++) {
							try {
								JSONObject jObj = jStop.getJSONObject(j);
								String stopId = jObj.getString("i");
								String time =  jObj.getString("t");
								
								StopInfo si = getFullStopInfo(dirs,dir,stopId);
								if (si!=null && si.stopId.equals(stopInfoIn.stopId)) {
									mStopTravelTimeStartTime.put(dir, time);
									break;
								}
							} catch (Exception ex) {}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	HashMap<String,Integer> mStopTravelTime = null;
	HashMap<String,String> mStopTravelTimeStartTime = new HashMap<String,String>();
	HashMap<String,String> mRouteTripTime = new HashMap<String,String>();
	/**
	 * Rebuilds mStopTravelTime from the route schedule: each stop maps to
	 * ShowDetailInfo.diffHHMM(start, time) divided by 60 with integer division. The start is the
	 * clicked stop's time for that direction when set, otherwise the time of the entry with
	 * sequence "1".
	 */
	public void setTravelTime(JSONArray jArrayTravelTime) {
		mStopTravelTime = new HashMap<String,Integer>();
		if (jArrayTravelTime != null) {
			try {
				ArrayList<String> dirs = new ArrayList<String>();
				for (int i = 0; i < jArrayTravelTime.length(); i++) {
					JSONObject jDir = jArrayTravelTime.getJSONObject(i);
					String dir = jDir.getString("d");
					JSONArray jStop = jDir.getJSONArray("s");
					if (jStop!=null && jStop.length()>0) {
						dirs.add(dir);
					}
				}
				String startTime = "";
				for (int i = 0; i < jArrayTravelTime.length(); i++) {
					JSONObject jDir = jArrayTravelTime.getJSONObject(i);
					String dir = jDir.getString("d");
					JSONArray jStop = jDir.getJSONArray("s");
					for(int j=0;j<jStop.length();j++) {
						try {
							JSONObject jObj = jStop.getJSONObject(j);
							String seq = jObj.getString("s");
							String stopId = jObj.getString("i");
							String time =  jObj.getString("t");
							
							StopInfo si = getFullStopInfo(dirs,dir,stopId);
							if (si!=null) {
								if (mStopTravelTimeStartTime!=null && mStopTravelTimeStartTime.get(dir)!=null) {
									startTime = mStopTravelTimeStartTime.get(dir);
								} else if (seq.equals("1")) {
									startTime = time;
								}
								// The time strings are compared as text, so zero-padded "HH:MM"
								// values order correctly ("08:00" before "08:25"). Stops earlier
								// than the start get no entry.
								if (!startTime.isEmpty() && startTime.compareTo(time)<=0) {
									int travelTime = ShowDetailInfo.diffHHMM(startTime, time);
										travelTime /= 60;
								
									mStopTravelTime.put(si.stopId, travelTime);
								}
							}
						} catch (Exception ex) {}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Shows a direction label only for routes whose long name is set and is not "-"; direction 0
	 * names the destination, direction 1 the departure.
	 */
	public void showDirectionText() {
		if (mRouteId != null) {
			RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			if (rInfo == null || rInfo.longName == null || rInfo.longName.isEmpty() || rInfo.longName.equals("-")) {
				return;
			}
			tvRouteStopDirection.setVisibility(View.VISIBLE);
			if (mGoBack == 0) {
				tvRouteStopDirection.setText(Translation.translation("往") + " " + rInfo.destination);
			} else {
				tvRouteStopDirection.setText(Translation.translation("往") + " " + rInfo.departure);
			}
		}

	}

	/**
	 * Labels the two vertical direction buttons. lot and LOS-group routes hide both, and a
	 * direction without stops or without a name makes its button invisible but keeps its space.
	 */
	public void showRouteDestinationDeparture(ArrayList<StopInfo> stopInfoList) {

		if (mRouteId.startsWith("lot") || CityGroups.isLOSGroupCity(mRouteId)) {
			btnRouteStopToDestination.setVisibility(View.GONE);
			btnRouteStopToDeparture.setVisibility(View.GONE);
			return;
		}
		FontFace.setFont(mLanguage, mContext, btnRouteStopToDestination);
		FontFace.setFont(mLanguage, mContext, btnRouteStopToDeparture);
		
		if (stopInfoList.size() > 0) {
			int nDir0 = 0;
			int nDir1 = 0;

			for (int i=0;i<stopInfoList.size();i++) {
				if (stopInfoList.get(i).goBack.equals("0")) {
					nDir0++;
				}
				if (stopInfoList.get(i).goBack.equals("1")) {
					nDir1++;
				}
			}
			String rId = stopInfoList.get(0).routeId;
			if (rId.startsWith("lon")) {
				String destination = "";
				String departure = "";
				if (nDir0>0) {
					destination = stopInfoList.get(nDir0-1).name();
				}
				if (nDir1>0) {
					departure = stopInfoList.get(stopInfoList.size()-1).name();
				}
				if (!destination.isEmpty() && nDir0!=0) {
					btnRouteStopToDestination.setText(Translation.translation("往")+" "+destination);
				} else {
					btnRouteStopToDestination.setVisibility(View.INVISIBLE);
				}
				if (!departure.isEmpty() && nDir1!=0) {
					btnRouteStopToDeparture.setText(Translation.translation("往")+" "+departure);
				} else {
					btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
				}					
			} else {
				RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
				if (rInfo!=null){
					if (rInfo.routeId.startsWith("smr")) {
						if (nDir0>0) {
							btnRouteStopToDestination.setText(Translation.translation("往")+" "+rInfo.destination.replaceAll("##.*", ""));	
						} else {
							btnRouteStopToDestination.setVisibility(View.INVISIBLE);
						}
						if (nDir1>0) {
							btnRouteStopToDeparture.setText(Translation.translation("往")+" "+rInfo.departure.replaceAll("##.*", ""));
						} else {
							btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
						}
					} else {
						if (!rInfo.destination.isEmpty() && nDir0!=0) {
							btnRouteStopToDestination.setText(Translation.translation("往")+" "+rInfo.destination);
						} else {
							btnRouteStopToDestination.setVisibility(View.INVISIBLE);
						}
						if (!rInfo.departure.isEmpty() && nDir1!=0) {
							btnRouteStopToDeparture.setText(Translation.translation("往")+" "+rInfo.departure);
						} else {
							btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			// English, the small-font setting and GTFS cities use the small text size so longer
			// names fit.
			if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ) {
				btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} else {
				btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
				btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
			}
			// The bus icons are added only when both directions exist and the language contains
			// "zh".
			if (nDir1>0 && nDir0>0 && mLanguage.toLowerCase().contains("zh")) {
				btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
				btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
			}
		}
	}

	/**
	 * Two-direction version of showRouteDestinationDeparture. It writes arrow labels into the two
	 * header texts and sizes them from the stored font index; any error leaves the headers as they
	 * were.
	 */
	public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> stopInfoList) {
		try {
			if (mRouteId.startsWith("lot") || CityGroups.isLOSGroupCity(mRouteId)) {
				return;
			}
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
			if (stopInfoList.size() > 0) {
				int nDir0 = 0;
				int nDir1 = 0;
	
				for (int i=0;i<stopInfoList.size();i++) {
					if (stopInfoList.get(i).goBack.equals("0")) {
						nDir0++;
					}
					if (stopInfoList.get(i).goBack.equals("1")) {
						nDir1++;
					}
				}
				String rId = stopInfoList.get(0).routeId;
				if (rId.startsWith("lon")) {
					String destination = "";
					String departure = "";
					if (nDir0>0) {
						destination = stopInfoList.get(nDir0-1).name();
					}
					if (nDir1>0) {
						departure = stopInfoList.get(stopInfoList.size()-1).name();
					}
					if (!destination.isEmpty() && nDir0!=0) {
						tvRouteStopHorizontalGo.setText("→ "+destination);
					} else {
						tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}
					if (!departure.isEmpty() && nDir1!=0) {
						tvRouteStopHorizontalBack.setText("→ "+departure);
					} else {
						tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}					
				} else {
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
					if (rInfo!=null){
						if (rInfo.routeId.startsWith("smr")) {
							if (nDir0>0) {
								tvRouteStopHorizontalGo.setText("→ "+rInfo.destination.replaceAll("##.*", ""));	
							} else {
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
							if (nDir1>0) {
								tvRouteStopHorizontalBack.setText("→ "+rInfo.departure.replaceAll("##.*", ""));
							} else {
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						} else {
							if (!rInfo.destination.isEmpty() && nDir0!=0) {
								tvRouteStopHorizontalGo.setText("→ "+rInfo.destination);
							} else {
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
							if (!rInfo.departure.isEmpty() && nDir1!=0) {
								tvRouteStopHorizontalBack.setText("→ "+rInfo.departure);
							} else {
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				int fontIndex = RecentFontSize.getFontIndex();
				int mFontSize = RecentFontSize.getFontSize(fontIndex);
				tvRouteStopHorizontalGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
				tvRouteStopHorizontalBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));
			}
		}
		catch (Exception ex)
		{}
	}	

	public void showRouteDestinationDepartureBtnBackground(int goBackIn) {

		Drawable d1 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
		Drawable d2 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
		
		if (goBackIn == 0) {
			btnRouteStopToDestination.setBackgroundDrawable(d1);
			btnRouteStopToDeparture.setBackgroundDrawable(d2);
		} else {
			btnRouteStopToDestination.setBackgroundDrawable(d2);
			btnRouteStopToDeparture.setBackgroundDrawable(d1);
		}
	}
	
	/**
	 * Routes a tap on a stop. In the horizontal travel-time mode the tapped stop becomes the start
	 * stop for travel times. Linked-line routes toggle the adapter's live status for that row, smr
	 * stops open their departure schedule, and all others go to the adapter's clickStop.
	 */
	AdapterView.OnItemClickListener lvclickStop = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);
			AdaptorBusStop adapter;
			if (bShowHorizontal) {
				HorizontalListView hlv = (HorizontalListView)parent;
				if (hlv==listview0) {
					adapter = adaptor0;
				} else {
					adapter = adaptor1;
				}
				try {
					// Start time and travel times are recomputed from the stored route schedule
					// and handed to both adapters before the redraw.
					if (bShowTravelTime) {
						setTravelTimeStartStop(mjArrRouteSchedule, stopInfo);
						setTravelTime(mjArrRouteSchedule);
						if (adaptor0!=null) {
							adaptor0.setStopTravelTime(mStopTravelTime);
						}
						if (adaptor1!=null) {
							adaptor1.setStopTravelTime(mStopTravelTime);
						}
						refresh();
						return;
					}
				} catch (Exception ex) {}
			} else {
				adapter = adapterNotHorizontal;
			}
			if (adapter!=null && stopInfo!=null && (CityGroups.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) 
					|| stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("ire") ||  stopInfo.routeId.startsWith("wil")  || stopInfo.routeId.startsWith("lot") )) {		
				AdaptorBusStop.ViewHolder holder = (AdaptorBusStop.ViewHolder) view.getTag();
				adapter.enableDownloadNYCBusStatus(holder);
				return;
			} else if (stopInfo!=null && stopInfo.routeId.startsWith("smr")) {
				String url = showSingaporeMRTSchedule(stopInfo);
				(new DownLoadBusScheduleTask(stopInfo.routeId, url, "0")).execute();
				return;
			}
			clickStop(adapter, view, stopInfo);
		}
	};

	public void clickStop(AdaptorBusStop adapter, View view, StopInfo stopInfo) {
		if (adapter!=null)
			adapter.clickStop(view, stopInfo);
	}
	
	public void showStopInfoMap(StopInfo stopInfo) {
		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		stopInfoList.add(stopInfo);
		showStopInfoMap(stopInfoList);
	}
	
	/**
	 * Opens the map with the caller position at index 0 followed by the given stops. It focuses on
	 * all points when some stop is under 500 away, otherwise on the first stop.
	 */
	public void showStopInfoMap(ArrayList<StopInfo> stopInfoList) {

		if (stopInfoList!=null) {
			String stopName = "";
			if (stopInfoList.size()>0) {
				stopName = stopInfoList.get(0).name();
			}
			
			String name[] = new String[stopInfoList.size()+1];
			double lati[] = new double[stopInfoList.size()+1];
			double logi[] = new double[stopInfoList.size()+1];
			
			name[0] = Translation.translation("目前位置");
			lati[0] = lag;
			logi[0] = log;
			
			for (int i=0;i<stopInfoList.size();i++) {
				name[i+1]=stopInfoList.get(i).name();
				lati[i+1]=stopInfoList.get(i).lat();
				logi[i+1]=stopInfoList.get(i).log();
			}
			
			double distance = minDistanceFromHere(lag,log,stopInfoList);
			
			Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
			intent.putExtra("Title",stopName+" "+Translation.translation("公車站牌位置"));
			intent.putExtra("StopName", name);
			intent.putExtra("Lagitude", lati);
			intent.putExtra("Logitude", logi);
			intent.putExtra("Language", mLanguage);
			if(distance<500) {
				intent.putExtra("FocusLagitude", lati);
				intent.putExtra("FocusLogitude", logi);
			} else {
				if(stopInfoList.size()>0) {
					intent.putExtra("FocusLagitude", stopInfoList.get(0).lat());
					intent.putExtra("FocusLogitude", stopInfoList.get(0).log());
				}
			}
			intent.putExtra("DetailMarker", false);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Shows one stop found by name, using the coordinates of the first database match, with a
	 * detailed marker and the location icon.
	 */
	public void  showStopMapActivity( String stopName ) {
		
		Intent intent = new Intent(mContext, BasicMapDemoActivity.class);

		ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByStopName(stopName);

		if (siList!=null ) {
			String stopNameList[] = {stopName};
	    	double lat[] = {siList.get(0).lat()};
			double log[] = {siList.get(0).log()};

			intent.putExtra("Title",stopName+" "+Translation.translation("站牌位置"));
			intent.putExtra("StopName", stopNameList);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", log);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("DetailMarker", true);
			intent.putExtra("LocationIcon", true);

			mContext.startActivity(intent);
		}		
	}

	
	/**
	 * Smallest GetDistance from the point to any stop. An empty list returns 999999999, which the
	 * map callers treat as far away.
	 */
	static public double minDistanceFromHere(double lat,double log, ArrayList<StopInfo> stopInfoList) {
		double minDistance = 999999999;
		for (StopInfo si : stopInfoList) {
			double distance = GPSDistance.GetDistance(lat, log, si.lat(), si.log());
			if (distance<minDistance) {
				minDistance = distance;
			}
		}
		return minDistance;
	}

	public void refineStartTime() {
		AdaptorBusStop adapter = chooseAdaptor();
		ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
		if (stopInfoList.size() > 0 && stopInfoList != null) {
			StopInfo si = stopInfoList.get(0);
			if (si.estimateTime != -1 && si.estimateTime != -99) {
			}
		}
	}

	/**
	 * Converts a downloaded route schedule into next-bus times for the direction of the chosen
	 * adapter's first stop, and redraws only when at least one time came back.
	 */
	public void processBusSchedule(JSONArray jArr) {
		try {
			AdaptorBusStop adapter = chooseAdaptor();
			ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
			ArrayList<String> newEstimateTime = MrtNearestStationLookup.parseBusSchedule(jArr, mRouteId, stopInfoList.get(0).goBack);
			if (newEstimateTime.size() > 0) {
				adapter.setNextBusTime(newEstimateTime);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {}
	}


	/**
	 * Route schedule per direction ({"d","r","s"} objects) built from the frequency reply. It is
	 * written on the main thread and read by getBusNearStopInfo on timer3's thread.
	 */
	public JSONArray mjArrRouteSchedule = null;
	/**
	 * Lock for swapping and reading mjArrRouteSchedule and mDirArrivalTime across the main thread
	 * and the timer thread.
	 */
	Object objSyncSchedule = new Object();

	/**
	 * Fetches vehicle positions in the background, then stores them and redraws on the main
	 * thread. getBusNearStopInfo reads the activity's mRouteId, not this task's copy.
	 */
	private class ProcessBusNearStopTask extends
			AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {
		public String mRouteId;

		public ProcessBusNearStopTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected HashMap<String, HashSet<String>> doInBackground(
				Void... params) {

			return getBusNearStopInfo();
		}

		@Override
		protected void onPostExecute(HashMap<String, HashSet<String>> busNearStopInfo) {
			mBusNearStopInfo = busNearStopInfo;
			updateCarPosition();
		}

	}
	
	/**
	 * Runs off the main thread, from timer3 and ProcessBusNearStopTask. The first group of
	 * prefixes does no position lookup here and returns an empty map; wdc, nyc and ptl download
	 * vehicles per city; the rest use the nearest-station lookup. It also reloads the static
	 * schedule when the next departure changes.
	 */
	private HashMap<String, HashSet<String>> getBusNearStopInfo() {
		HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();
		try {
				
			if (mRouteId.startsWith("htp") || mRouteId.startsWith("tao") || 
					(mRouteId.startsWith("tai") || mRouteId.startsWith("hua") || mRouteId.startsWith("yil") 
					 || mRouteId.startsWith("nan") || mRouteId.startsWith("chc") || mRouteId.startsWith("cyc") 
					 || mRouteId.startsWith("cyi") || mRouteId.startsWith("yun") || mRouteId.startsWith("mia") 
					 || mRouteId.startsWith("hsn") || mRouteId.startsWith("hsc") || mRouteId.startsWith("pin") || mRouteId.startsWith("pen")) 
					 || mRouteId.startsWith("tch")  
					 || mRouteId.startsWith("ksn") || mRouteId.startsWith("kin") || mRouteId.startsWith("int")  || CityGroups.isLOSGroupCity(mRouteId)
					 || (mRouteId.startsWith("tan") && DownloadEstimateTime.downloadSourceTypeTan == 1) || mRouteId.startsWith("lon") || mRouteId.startsWith("wil") || mRouteId.startsWith("ire") 
					 || (mRouteId.startsWith("kee") && DownloadEstimateTime.downloadSourceTypeKee==1)
					 || (mRouteId.startsWith("ksn") ) || mRouteId.startsWith("sin") || mRouteId.startsWith("lot") || mRouteId.startsWith("smr") 
					 || DownloadEstimateTime.isSupportedGFTSCity(mRouteId) 
					 || mRouteId.startsWith("hkb") || mRouteId.startsWith("hkg") || mRouteId.startsWith("hkt") || mRouteId.startsWith("hkf")
					) {
				
								
			} else if ((mRouteId.startsWith("wdc")) || (mRouteId.startsWith("nyc")) || (mRouteId.startsWith("ptl"))){  
				
								
				if (mRouteId.startsWith("wdc")) {
					busNearStopInfo = CityGroups.downloadWDCRouteVehicle(mRouteId);
				} else if (mRouteId.startsWith("nyc")) {
					busNearStopInfo = CityGroups.downloadNYCRouteVehicle(mRouteId);
				} else if (mRouteId.startsWith("ptl")) {
					busNearStopInfo = CityGroups.downloadPortlandRouteVehicle(mRouteId);
				}
			} else {
				// A null lookup result becomes an empty map and sets mBadNearStopInfo, so every
				// later call skips the lookup.
				busNearStopInfo = null;
				if (mBadNearStopInfo) {
					busNearStopInfo = null;
				} else {
					busNearStopInfo = MrtNearestStationLookup.getBusNearStop(mRouteId);
				}
				
				if (busNearStopInfo == null) {
					busNearStopInfo = new HashMap<String, HashSet<String>>();
					mBadNearStopInfo = true;
				}
				if (busNearStopInfo!=null && isSupportedSmartGuessNextBusRoute(mRouteId)) {
					JSONArray jArray = null;
					// Copies the schedule reference under the lock so that a reply arriving on the
					// main thread cannot swap it halfway through the fill.
					synchronized (objSyncSchedule) {
					jArray = mjArrRouteSchedule;
					}					
					MrtNearestStationLookup.fillNextBusTimeToEstimateTimeInfo(mRouteId, jArray, busNearStopInfo);
				}
				
			}
			
			
			try {
				if (Config.isShowStaticScheduleRoute(mRouteId)) {
					try{
						// The time stamp only changes when the next scheduled departure passes, so
						// the static schedule is downloaded again only then, not every 10 s.
						String ts = getArrivalTimeStamp();
						if (ts!=null && !ts.isEmpty() && !mPreScheduleTimeStamp.equals(ts)) {
							JSONArray jSchedule = GtfsStopScheduleLookup.getBusSchedule2(new String[] { mRouteId }, ts);
							parseSchedule(jSchedule);
							mPreScheduleTimeStamp = ts;
						}
					} catch (Exception ex) {}
				}
				
				
	
				// tch, tao and ksn routes whose download source type is not 1 also refresh their
				// next-bus times here.
				if ((mRouteId.startsWith("tch") && DownloadEstimateTime.downloadSourceTypeTch !=1) ||
					(mRouteId.startsWith("tao") && DownloadEstimateTime.downloadSourceTypeTao !=1) ||
					(mRouteId.startsWith("ksn") && DownloadEstimateTime.downloadSourceTypeKs !=1)
				    ){
						MrtNearestStationLookup.getNextBusTime(mRouteId, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}catch (Exception ex) {ex.printStackTrace();}
		return busNearStopInfo;
	}




	/**
	 * Shown only while travel-time mode is on and the hint was never stored. The hint is stored as
	 * soon as it is shown, and the checkbox is hidden but checked, so it appears at most once.
	 */
	public void showTravelTimeAlertMessage() {
		try {
			if (bShowTravelTime) {
				String noteMsg = RecentShowTravelTimeHint.readRecentLanguage();
				if (noteMsg==null) {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							mContext);
					LayoutInflater inflater = getLayoutInflater();
					builderSingle.setCancelable(false);
					View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
					builderSingle.setView(dialogView);
	
					TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
					textView.setText(Translation.translation(mLanguage,"您可以再點選要上車的站名當做行車時間的起始站！","Click on stop name to set starting stop."));
					final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
					cb.setVisibility(View.GONE);
					Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
					btn.setText(Translation.translation(mLanguage,"知道了","OK"));
					btn.setTag(cb);
	
					cb.setChecked(true);
	
					btn.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							Button btn = (Button) arg0;
							CheckBox cb = (CheckBox) btn.getTag();
							if (cb.isChecked()) {
								RecentShowTravelTimeHint.writeRecentLanguage("1");
							}
							dialogHint.dismiss();
						}
	
					});
	
					RecentShowTravelTimeHint.writeRecentLanguage("1");
					View customTitle = getLayoutInflater().inflate(
							R.layout.custom_dialog_title_main,  null);
					TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
					tvTitle.setText(Translation.translation(mLanguage,"🔔 溫馨小提示","🔔 A little hint"));
					builderSingle.setCustomTitle(customTitle);
	
					dialogHint = builderSingle.show();
				}
			}
		} catch (Exception ex) {
		}
	}	
	
	/**
	 * Holds whichever hint dialog opened last; each hint's OK button dismisses this field.
	 */
	Dialog dialogHint;
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	
	
	/**
	 * Splits the stops into direction 0 and 1 and gives each its own horizontal list. The first
	 * call builds adapter0 and adapter1, selects a stop and scrolls to it; refresh calls only
	 * replace their data.
	 */
	public void showRouteStopHorizontal(boolean bRefresh) {
		try {
			showRouteDestinationDepartureHorizontal(stopInfoList);
			
			for (String direction : new String[]{"0","1"}) {
				ArrayList<StopInfo> siList = new ArrayList<StopInfo>();
				for (int i=0;i<stopInfoList.size();i++) {
					StopInfo si = stopInfoList.get(i);
					if (si.goBack.equals(direction)) {
						siList.add(si);
						
					}
				}
				HorizontalListView listview;
				if (direction.equals("0")) {
					listview = listview0;
				} else {
					listview = listview1;
				}
				if (!bRefresh) {
					AdaptorBusStop adapter = new AdaptorBusStop(this,this,this,siList,stopLocationId, direction,mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
					

					listview.setAdapter(adapter);
					listview.setOnItemClickListener(lvclickStop);
					
					if (direction.equals("0")) {
						adaptor0 = adapter;
					} else {
						adaptor1 = adapter;
					}
					int selectedStop = -1;
					try {
						ArrayList<StopInfo> stInfoList = adapter.getStopInfoList();
						
						// The selected stop is the one the activity was opened for; otherwise it
						// is the stop nearest the caller position, taking a GPS fix when lag or
						// log is 0. Only stops under 500 away count, so a distant caller gets no
						// selection.
						if (mStopId!=null) {
							for (int i=0;i<stInfoList.size();i++) {
								if (stInfoList.get(i).stopId.equals(mStopId)) {
									selectedStop = i;
									break;
								}
							}
						} else {
							if (lag==0 || log==0) {
								LatLng latLng = getCurrentLocation();
								lag = latLng.latitude;
								log = latLng.longitude;
							}
							
							double minDistance = 99999999;
							int count = 0;
							for (StopInfo si : stInfoList) {
								double distance = GPSDistance.GetDistance(lag, log, si.lat(), si.log());
								if (distance<500 && distance<minDistance) {
									minDistance = distance; 
									selectedStop = count;
								}
								count++;
							}
							
						}
						if (selectedStop!=-1) {
							adapter.setSelected(selectedStop);
							try {
								// Scrolls so the selection sits mid-screen. For example a 1080-px
								// screen and 180-px items give 6 visible items; stop 10 scrolls to
								// index 7, and an offset below 0 becomes 0. An item width of 0
								// leaves the visible count at 0.
								int cWidth = listview.getChildWidth();
								Display display = getWindowManager().getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);
								int lWidth = size.x;
								int visibleCount = 0;
								if (cWidth!=0) {
									visibleCount = lWidth / cWidth;
								}
								int offset = selectedStop - visibleCount/2;
								if (offset<0) offset = 0;
								listview.scrollToIndex(offset);
							} catch (Exception ex) {}
						}
					} catch (Exception ex) {
						
					}
				} else {
					AdaptorBusStop adapter;
					if (direction.equals("0")) {
						adapter = adaptor0;
					} else {
						adapter = adaptor1;
					}
					if (adapter != null) {
						adapter.setData(siList, stopLocationId, direction, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
						adapter.setShowTravelime(bShowTravelTime);
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			showBusFrequency();	
			if (bShowHorizontal) {
				if (bShowTravelTime) {
					btnShowTravelTime.setText(Translation.translation(mLanguage,"切換成到站時間","Show Arrival Time"));
				} else {
					btnShowTravelTime.setText(Translation.translation(mLanguage,"切換成行車時間","Show Travel Time"));
				}				
			}
			refineStartTime();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Returns the vertical adapter, or in the two-direction view adapter0 and then adapter1 as a
	 * fallback. It is null before any list is built, and callers check for that.
	 */
	public AdaptorBusStop chooseAdaptor() {
		AdaptorBusStop adapter = null;
		if (!bShowHorizontal) {
			adapter = adapterNotHorizontal;
		} else {
			if (adaptor0!=null) {
				adapter = adaptor0;
			} else if (adaptor1!=null) {
				adapter = adaptor1;
			}
		}
		return adapter;
	}
	
	/**
	 * Downloads the route's frequency summary once (mBusFrequency set means already loaded) and
	 * parses it into mBusFrequency, mHasCarInfo, mHkSchedule, the trip times, the route schedule
	 * and the per-direction arrival lists, then calls showBusFrequency.
	 */
	private class ProcessBusFrequencyTask extends
		AsyncTask<Void, Void, String> {

		public ProcessBusFrequencyTask() {
		}

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected String doInBackground(Void... params) {

			if (mBusFrequency != null) {
				return null;
			}
			
			String strFreq = "";
			
			try {
				if (mRouteId.startsWith("wil")) {
					GetWillingtonBusData gb = new GetWillingtonBusData();
					strFreq = gb.downloadSchedule(mRouteId,"","",1);
				}
				else {
					String nextBusSchedule = "";
					// Asks the server for next-bus schedules only for routes that guess next buses
					// or show travel times; the request also carries the app version, test flag,
					// language, package name and serial number.
					if (isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
						nextBusSchedule = "&nextbusschedule=1";
					}
					String appVersion = "&appversion="+ShowEventAndMotcSourceType.mCurVersion;
					
					String testdb = "";
					if (RecentMode.isTestingMode() ) {
						testdb = "&testdb=1";
					}
					
					String lang = "&lang="+mLanguage;
					
					String pName = "";
					String sn = "";
					try {
						pName = "&pname="+getPackageName();
						sn = "&sn="+Config.sn;
					} catch (Exception ex) {}
					
					// Server address and query are passed through GtfsStopScheduleLookup.dec
					// before the download; wil routes use their own downloader instead.
					String param = GtfsStopScheduleLookup.dec(GtfsStopScheduleLookup.getSvr()+"cgi-binzz*getBusFrequency2.pl?routeid="+URLEncoder.encode(mRouteId)+"&version=3.0"+nextBusSchedule+appVersion+testdb+lang+pName+sn);
			
					strFreq = GtfsStopScheduleLookup.downloadHostMonsterInfo(param);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return strFreq;
		}

		@Override
		protected void onPostExecute(String strFreq) {
			try {
				JSONArray jArrayRouteSchedule = new JSONArray();
				HashMap<String, ArrayList<String>> dirArrivalTimeMap = new HashMap<String, ArrayList<String>>();
				// A null reply leaves mBusFrequency and the related maps unchanged; a reply that
				// fails to parse still leaves them reset to empty.
				if (strFreq != null) {
					mBusFrequency = new HashMap<String, String>();
					mHasCarInfo = new HashMap<String, String>();
					mHkSchedule = "";
					JSONArray jArr = new JSONArray(strFreq);
	
					// Each array entry describes one direction "d": start "s", end "e", min "n",
					// max "m", next bus "nb", times "a" and arrival type "h", with optional
					// extras.
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jObj = jArr.getJSONObject(i);
						String direction = jObj.get("d").toString();
						String start = jObj.get("s").toString();
						String end = jObj.get("e").toString();
						String min = jObj.get("n").toString();
						String max = jObj.get("m").toString();
						String nextBus = jObj.get("nb").toString();
						StringBuilder allSchedule  = new StringBuilder();
						ArrayList<String> directionArrivalTime = new ArrayList<String>();
						
						if (jObj.has("a")) {
							JSONArray jAs = jObj.getJSONArray("a");
							for (int j=0;j<jAs.length();j++) {
								if (!allSchedule.toString().isEmpty()) {
									allSchedule.append(",");
								}
								allSchedule.append(jAs.get(j).toString());
								directionArrivalTime.add(jAs.get(j).toString());
							}
						}
	
						int nArrivalTime=0;
						if (jObj.has("h")) {
							nArrivalTime = jObj.getInt("h");
						}
						// "t" holds schedule text; a following "l" link is URL-decoded and
						// appended after "@@", or the word "null" when there is no link.
						if (jObj.has("t")) {
							mHkSchedule = jObj.getString("t");
							String link = "null";
							if (jObj.has("l")) {
								link = URLDecoder.decode(jObj.getString("l"));
							}
	
							mHkSchedule += "@@"+link;
						}
	
						
						String scheduleDesc = "";
						if (jObj.has("travel")) {
							scheduleDesc = jObj.getString("travel");
						}
						
						if (min.isEmpty()) {
							min = "@";
						}
						if (max.isEmpty()) {
							max = "@";
						}
						if (nextBus.isEmpty()) {
							nextBus = "@";
						}
						if (allSchedule.toString().isEmpty()) {
							allSchedule.append("@");
						}
						if (start.isEmpty()) {
							start = "@";
						}
						if (end.isEmpty()) {
							end = "@";
						}
	
						int hasStopSchedule = 0;
						if (jObj.has("hasstopschedule")) {
							try{
								hasStopSchedule = jObj.getInt("hasstopschedule");
							} catch (Exception ex){}
						}
						String sHasRouteSchedule = "@"; 
						if (jObj.has("hasrouteschedule")) {
							try{
								sHasRouteSchedule = jObj.get("hasrouteschedule").toString();
							} catch (Exception ex){}
						}
						// Example:
						// {"d":0,"s":"06:00","e":"22:30","n":"10","m":"15","nb":"","a":["06:00","06:10"],"h":1}
						// is stored as "06:00_22:30_10_15_@_06:00,06:10_1_0_@". The arrival type
						// and any "travel" text share one field.
						if (!start.isEmpty() && !end.isEmpty()) {
						mBusFrequency.put(direction, start + "_" + end + "_" + min
							+ "_" + max + "_" + nextBus +"_"+allSchedule.toString()+"_"+nArrivalTime+scheduleDesc+"_"+hasStopSchedule+"_"+sHasRouteSchedule);
						}
						if (jObj.has("c")) {
							mHasCarInfo.put(direction, jObj.getInt("c")+"");
						}
						// A route event is stored for refresh() to show, and bFirstTime is set so
						// that the next refresh shows it even after downloads are complete.
						if (jObj.has("event")) {
							EstimateTimeInfo.setRouteEvent(mRouteId, jObj.getString("event"));
							bFirstTime = true;
						}
						
						// Smart-guess and travel-time routes collect each direction's "nbs" list
						// as {"d","r","s"}. Directions with arrival type 1 keep their time list
						// for the static schedule; "tr" is the trip time and "url" the route-map
						// link.
						try {
							if (isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
								JSONObject jObj2 = new JSONObject();
								jObj2.put("d", direction);
								String routeId = jObj.getString("r");
								jObj2.put("r", routeId);
								JSONArray jArrNb = jObj.getJSONArray("nbs");
								jObj2.put("s", jArrNb);
								jArrayRouteSchedule.put(jObj2);
							}
							if (nArrivalTime==1) {
								dirArrivalTimeMap.put(direction,directionArrivalTime);
							}
							if (jObj.has("tr")) {
								mRouteTripTime.put(direction, jObj.getString("tr"));
							}
							if (jObj.has("url")) {
								mRouteUrlLink = jObj.getString("url");
							}
						} catch (Exception ex) {}
					}
				}
				
				// The route schedule and the travel times derived from it are replaced together
				// under the lock, so the timer thread never sees one without the other.
				if (isSupportedSmartGuessNextBusRoute(mRouteId)|| isSupportedTravelTimeRoute(mRouteId)) {
					synchronized (objSyncSchedule) {
						mjArrRouteSchedule = jArrayRouteSchedule;
						setTravelTime(mjArrRouteSchedule);
					}
				}
				// mDirArrivalTime is only replaced by a non-empty map, so a reply without arrival
				// lists keeps the previous one.
				synchronized (objSyncSchedule) {
					if (dirArrivalTimeMap.size()>0) {
						mDirArrivalTime = dirArrivalTimeMap;
					}
				}
				// Estimate-time routes refresh at once so guessed next buses show without waiting
				// for the timer.
				if (isSupportedSmartGuessNextBusRoute(mRouteId) && isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
					refresh();
				}
				
				showBusFrequency();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}	
	
	/**
	 * True when the first three characters of the route id are one of the listed prefixes; an id
	 * shorter than three characters throws inside the try and gives false.
	 */
	public boolean isSupportedTravelTimeRoute(String routeId ) {
		try {
			String cityCode = routeId.substring(0,3);
			
			if (cityCode.equals("tch") || cityCode.equals("tao")  || cityCode.equals("kin") || cityCode.equals("ksn")  || cityCode.equals("int")
					|| (cityCode.equals("kee") )
					|| cityCode.equals("yil")
				    || cityCode.equals("hua") || cityCode.equals("tai") 
				    || cityCode.equals("pin") || cityCode.equals("pen")
				    || cityCode.equals("len") 
				    || ( (cityCode.equals("tpe") || cityCode.equals("ntp")) )
				    || cityCode.equals("htp")
				    || cityCode.equals("chc") || cityCode.equals("cyc")
				    || cityCode.equals("mia")
				    || cityCode.equals("yun") || cityCode.equals("cyi")
				    || (cityCode.equals("tan") ) 
				    || cityCode.equals("int")
				    || cityCode.equals("hsn") || cityCode.equals("hsc")
				    || cityCode.equals("nan") ) {
				return true;
			}
		} catch (Exception ex){}
		
		return false;
	}
	
	/**
	 * One-time notice that next-next-bus times are estimates, only for routes that guess next
	 * buses. It is stored when shown, so it never appears again.
	 */
	public void showNextBusAlertMessage() {
		try {
			if (isSupportedSmartGuessNextBusRoute(mRouteId)) {
				String noteMsg = RecentShowNextBusHint.readRecentLanguage();
				if (noteMsg==null) {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							mContext);
					LayoutInflater inflater = getLayoutInflater();
					builderSingle.setCancelable(false);
					View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
					builderSingle.setView(dialogView);
	
					TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
					textView.setText(Translation.translation(mLanguage,
								"下下一班車到站資訊是用電腦演算法推算得到，有一定的參考性也有一定的誤差(例如:3-5分鐘)，請參考使用！",
								"Next next bus arrival time prediction is estimated by computer algorithm. There exists errors (3-5min) with actual arrival time"));
					final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
					
					cb.setVisibility(View.GONE);
					
					Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
					btn.setText(Translation.translation(mLanguage,"知道了","OK"));
					btn.setTag(cb);
	
					cb.setChecked(true);
	
					btn.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							Button btn = (Button) arg0;
							CheckBox cb = (CheckBox) btn.getTag();
							if (cb.isChecked()) {
								RecentShowNextBusHint.writeRecentLanguage("1");
							}
							dialogHint.dismiss();
						}
	
					});
	
					RecentShowNextBusHint.writeRecentLanguage("1");
					View customTitle = getLayoutInflater().inflate(
							R.layout.custom_dialog_title_main, null);
					TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
					tvTitle.setText(Translation.translation(mLanguage,"🔔 溫馨小提示","🔔 A little hint"));
					builderSingle.setCustomTitle(customTitle);
	
					dialogHint = builderSingle.show();
				}
			}
		}catch (Exception ex) {};
	}
	
	/**
	 * One-time invitation to rotate the phone, shown in portrait for supported routes unless
	 * Config.showHorizontalHint is "0". Unlike the other hints, it is stored only when the visible
	 * "never show again" box is checked on OK.
	 */
	public void showHorizontalAlertMessage() {
		try {
			if (!bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && !Config.showHorizontalHint.equals("0")) {
				String noteMsg = RecentShowHorizontalHint.readRecentLanguage();
				if (noteMsg==null) {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							mContext);
					LayoutInflater inflater = getLayoutInflater();
					builderSingle.setCancelable(false);
					View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
					builderSingle.setView(dialogView);
	
					TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
					textView.setText(Translation.translation(mLanguage,"手機轉橫向，可同時看雙向站牌，充分掌握公車到站訊息！","Horizontally rotate your phone to view bidirectional bus stop information."));
					final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
					cb.setText(Translation.translation(mLanguage,"下次不再顯示","Never show again"));
					Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
					btn.setText(Translation.translation(mLanguage,"知道了","OK"));
					btn.setTag(cb);
	
					cb.setChecked(true);
	
					btn.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							Button btn = (Button) arg0;
							CheckBox cb = (CheckBox) btn.getTag();
							if (cb.isChecked()) {
								RecentShowHorizontalHint.writeRecentLanguage("1");
							}
							dialogHint.dismiss();
						}
	
					});
	
					View customTitle = getLayoutInflater().inflate(
							R.layout.custom_dialog_title_main, null);
					TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
					tvTitle.setText(Translation.translation(mLanguage,"🔔 溫馨小提示","🔔 A little hint"));
					builderSingle.setCustomTitle(customTitle);
	
					dialogHint = builderSingle.show();
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Requires Config.smartGuessNextBus "1". tpe and ntp qualify only with download source type
	 * 12; the other qualifying routes are those of
	 * isSupportedSmartGuessNextBusRouteUseEstimateTime.
	 */
	public boolean isSupportedSmartGuessNextBusRoute(String routeId) {
		try {
			if (Config.smartGuessNextBus.equals("1")) {
				String cityCode = routeId.substring(0, 3);
				if ((cityCode.equals("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 12) || (cityCode.equals("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 12)) {
					return true;
				} else if (isSupportedSmartGuessNextBusRouteUseEstimateTime(routeId)) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * True when the current route id (mRouteId) starts with one of the listed prefixes; these
	 * routes derive vehicle positions from arrival estimates in refresh().
	 */
	public boolean isSupportedSmartGuessNextBusRouteUseEstimateTime(String routeId) {
		if ( mRouteId.startsWith("kee") || mRouteId.startsWith("yil")
				|| mRouteId.startsWith("hsn") || mRouteId.startsWith("hsc") || mRouteId.startsWith("hua")
				|| mRouteId.startsWith("mia") || mRouteId.startsWith("tai")
				|| mRouteId.startsWith("chc") || mRouteId.startsWith("cyi") || mRouteId.startsWith("cyc") 
				|| mRouteId.startsWith("pin") || mRouteId.startsWith("nan") || mRouteId.startsWith("yun") ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Downloads the estimated-depart text in the background, stores it and redraws the vertical
	 * list on the main thread.
	 */
	private class ProcessBusEstimateDepartTimeTask extends
			AsyncTask<Void, Void, String> {

		public ProcessBusEstimateDepartTimeTask() {
		}

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected String doInBackground(Void... params) {
			return getEstimatedDepartInfo(mRouteId);
		}

		@Override
		protected void onPostExecute(String strFreq) {

			mStrEstimatedDepart = strFreq;
			updateLastDepartInfo();
		}
	}
	
	/**
	 * Returns the server's reply text for the route, or null on any failure; the address is built
	 * the same way as in the frequency request.
	 */
	public String getEstimatedDepartInfo(String routeId) {

		String strFreq = null;
		try {
			
			String appVersion = "&appversion="+ShowEventAndMotcSourceType.mCurVersion;
			
			String param =  GtfsStopScheduleLookup.getSvr()+"cgi-binzz*getBusEstimatedDepart2.pl?routeid="+routeId+appVersion; 
					
			param = GtfsStopScheduleLookup.dec(param);					
			strFreq = GtfsStopScheduleLookup.downloadHostMonsterInfo(param);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strFreq;
	}
	
	/**
	 * Shows the depart notice only when no notice was ever stored. The Chinese text is stored
	 * before showing, so the first notice shown blocks every later one, on any route.
	 */
	public void showAlertMessage(final String msgTw, final String msgEn) {
		try {
			String noteMsg = RecentShowPredictLastDepart.readRecentLanguage();
			if (noteMsg==null) {
				RecentShowPredictLastDepart.writeRecentLanguage(msgTw);
  				AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
           	 	ab.setCancelable(false);
           	 	ab.setTitle(Translation.translation(mLanguage,"注意","Notice"));
           	 	ab.setMessage(Translation.translation(mLanguage,msgTw,msgEn));
           	 	ab.setPositiveButton(Translation.translation(mLanguage,"我瞭解了","I understand that"), new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                 	   dialog.cancel();
                   		}
               		});
           	 	ab.setIcon(android.R.drawable.ic_dialog_alert);
           	 	AlertDialog alert11 = ab.create();
           	 	alert11.show();

			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Parses entries "goBack_start-end" separated by ":"; for example "0_3-7:1_2-5" gives two
	 * buffers. Entries of another shape are skipped, while a non-numeric bound stops parsing and
	 * keeps the buffers read so far.
	 */
	public void extractFareBufferInfo(String bufferInfo) {
		
		if (bufferInfo==null || bufferInfo.isEmpty()) {
			return ;
		}
		
		try {
			
			mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
			String temp[] = bufferInfo.split(":");
			for (int i=0;i<temp.length;i++) {
				String temp2[] = temp[i].split("_");
				if (temp2.length == 2) {
					String goBack = temp2[0];
					String temp3[] = temp2[1].split("-");
					if (temp3.length == 2) {
						int iStart = Integer.parseInt(temp3[0]);
						int iEnd = Integer.parseInt(temp3[1]);
						mRouteFareBuffer.add(new RouteFareBuffer(goBack,iStart,iEnd));
					}
				}
			}
		} catch (Exception ex ) {
			
		}
	}

	public RouteInfo mRouteInfo;
	
	public HashMap<String, String> hasArrivalTime = null;
	public HashMap<String, String> hasStopSchedule = null;
	public HashMap<String, String> hasRouteSchedule = null;
	public HashMap<String, ArrayList<String>> allSchedule = null;
	public volatile HashMap<String, String> mStaticSchedule = null;
	public HashMap<String, ArrayList<String>> mDirArrivalTime = null; 
	public String mPreScheduleTimeStamp = "";
	
	
	/**
	 * Builds the first view for a route. Linked-line routes clear the shared download queue. Fare
	 * buffers are read, mBusNearStopInfo is set to null so the first adapters start without
	 * vehicles, the list is built, the timers start, and vehicle positions are fetched.
	 */
	public void processBusNearStop(String mRouteId) {
		
		if (CityGroups.isNYCGroupCity(mRouteId) || mRouteId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(mRouteId)
				|| DownloadEstimateTime.isOCTGroupCity(mRouteId)
				|| mRouteId.startsWith("bar") || mRouteId.startsWith("wil") || mRouteId.startsWith("ire") || mRouteId.startsWith("lot")) {

			Config.clearDownloadQueue();
			
		}
		
		mRouteInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
		if (mRouteInfo!=null && mRouteInfo.bufferInfo!=null ) {
			extractFareBufferInfo(mRouteInfo.bufferInfo);
		}
		mBusNearStopInfo = null;
		showRouteStop(mGoBack, false);
		setupRefreshTimer();
		new ProcessBusNearStopTask(mRouteId).execute();
	}
	
	/**
	 * Hides the banner unless both the string resource and Config.SHOWADS allow ads; otherwise it
	 * loads a default ad request into it.
	 */
	public void showADS() {
		if (!getResources().getString(R.string.showads).equals("1") || !Config.SHOWADS) {
 			AdView mAdView = (AdView) findViewById(R.id.adView);
 			mAdView.setVisibility(View.GONE);
 			return;
 		}

 		AdView mAdView;
 		mAdView = (AdView) findViewById(R.id.adView);

 		AdRequest adRequest = new AdRequest.Builder().build();

 		mAdView.loadAd(adRequest);

 	}

	/**
	 * Places each vehicle at the nearest stop of its own direction and returns stop id to the set
	 * of plates there. A repeated plate keeps only its first report, and two buses nearest the
	 * same stop share one set. los stops take their direction from the last character of the stop
	 * id.
	 */
	public HashMap<String, HashSet<String>> estimateNearestStop(
			ArrayList<BusLocationInfo> busLocationList,
			ArrayList<StopInfo> stopInfoList) {

		HashMap<String, HashSet<String>> nearestBusStop = new HashMap<String, HashSet<String>>();

		
		
		try {
		HashSet<String> busPlateNum = new HashSet<String>();
		for (BusLocationInfo bl : busLocationList) {
			
			if (busPlateNum.contains(bl.plateNum)) {
				continue;
			} else {
				busPlateNum.add(bl.plateNum);
			}
			
			String strDirection = "" + bl.direction;
			double minDistance = 999999999;
			String minDistanceStopId = "";
			for (StopInfo si : stopInfoList) {
				if (si.routeId.startsWith("los")) {
					String goBack = si.stopId.substring(si.stopId.length()-1);
					if (!goBack.equals(strDirection)) {
						continue;
					}
				} else {
					if (!si.goBack.equals(strDirection)) {
						continue;
					}
				}
				
				double distance = GPSDistance.GetDistance(bl.lat, bl.log,
						si.lat(), si.log());
				if (distance < minDistance) {
					minDistance = distance;
					minDistanceStopId = si.stopId;
				}
			}
			
			if(!minDistanceStopId.isEmpty()) {
				HashSet<String> temp = nearestBusStop.get(minDistanceStopId);
				
				if (temp == null) {
					HashSet<String> temp1 = new HashSet<String>();
					temp1.add(bl.plateNum);
					nearestBusStop.put(minDistanceStopId, temp1);
				} else {
					temp.add(bl.plateNum);
				}
			}
		}
		
		} catch (Exception ex) {}

		return nearestBusStop;
	}

	/**
	 * For routes whose arrivals come from GTFS, linked-line or city feeds, sets every stop's
	 * nameEng to "0" before the list is shown; the three branches do the same.
	 */
	public void resetStopInfoArrivalTime() {

		if(DownloadEstimateTime.isSupportedGFTSCity(mRouteId) || mRouteId.startsWith("ptl") || mRouteId.startsWith("sin") || mRouteId.startsWith("lon") || CityGroups.isLOSGroupCity(mRouteId) || CityGroups.isNYCGroupCity(mRouteId)) {
			for (StopInfo si : stopInfoList) {
				si.nameEng = "0";
			}
		}  else if ((mRouteId.startsWith("bru")) || DownloadEstimateTime.isCTAGroupCity(mRouteId) || DownloadEstimateTime.isOCTGroupCity(mRouteId)) { 
			for (StopInfo si : stopInfoList) {
				si.nameEng = "0";
			}			
		} else if (mRouteId.startsWith("lot") || mRouteId.startsWith("bar") 
				|| mRouteId.startsWith("ire") || mRouteId.startsWith("wil")) { 
			for (StopInfo si : stopInfoList) {
				si.nameEng = "0";
			}			
		}
	}

	/**
	 * Builds the schedule page address from the stop id (after its 3-character prefix, before
	 * "_"), the direction id after "##" in the destination or departure name, and the route id
	 * without its prefix. It returns "" on any failure.
	 */
	public String showSingaporeMRTSchedule(StopInfo stopInfo) {
		String url = "";
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			String directionId;
			if (stopInfo.goBack.equals("0")) {
				directionId = ri.destination.split("##")[1];
			} else {
				directionId = ri.departure.split("##")[1];
			}
			String stopId = stopInfo.stopId.substring(3).split("_")[0];
			String routeId = stopInfo.routeId.substring(3);
			url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
					+ stopId + "." + directionId + "." + routeId + ".html";
		} catch (Exception ex) {}
		return url;
	}

	/**
	 * Returns the first stop id that begins with the given prefix, or the prefix unchanged when
	 * none does.
	 */
	public String findFullStopId(ArrayList<StopInfo> siList, String stopId) {
		try {
			for (StopInfo si : siList) {
				if (si.stopId.startsWith(stopId)) {
					stopId = si.stopId;
					break;
				}
			}
		} catch (Exception ex) {}
		return stopId;
	}

	/**
	 * Builds stop id to scheduled time for this route from the schedule reply and swaps it into
	 * mStaticSchedule as a whole. The field is volatile because this runs on the timer thread
	 * while fillStaticSchedule reads it on the main thread.
	 */
	public void parseSchedule(JSONArray jArray) {
		if (jArray == null) {
			return;
		}
		try {
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
			String cityCode = mRouteId.substring(0, 3);
			HashMap<String, String> staticSchedule = new HashMap<String, String>();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				String routeId = jObj.getString("r");
				if (routeId.equals(mRouteId)) {
					// fails when the direction field is missing
					jObj.get("d").toString();
					JSONArray jSchedule = jObj.getJSONArray("s");
					for (int j = 0; j < jSchedule.length(); j++) {
						JSONObject jObj2 = jSchedule.getJSONObject(j);
						try {
							String stopId = jObj2.getString("i");
							String time = jObj2.getString("t");
							// Ids are matched as prefix plus id plus "_", so "12" matches
							// "tch12_0" and not "tch123_0"; an id with no match is stored under
							// that prefix text.
							String fullStopId = findFullStopId(siList, cityCode + stopId + "_");
							staticSchedule.put(fullStopId, time);
						} catch (Exception ex) {}
					}
				}
			}
			mStaticSchedule = staticSchedule;
		} catch (Exception ex) {}
	}

	/**
	 * For each direction, fills stops that have no estimate (-1) with the scheduled time, marked
	 * -98 with the time in platform. Filling stops at the first stop with a real estimate (at
	 * least 0). For example A(-1) and B(-1) with times 08:00 and 08:10 both become -98, while A at
	 * 5 leaves the direction untouched.
	 */
	public void fillStaticSchedule(ArrayList<StopInfo> stopInfoList) {
		try {
			if (mStaticSchedule != null) {
				for (String dir : new String[]{"0", "1"}) {
					boolean bFirstStop = true;
					for (int i = 0; i < stopInfoList.size(); i++) {
						StopInfo si = stopInfoList.get(i);
						if (!si.goBack.equals(dir)) {
							continue;
						}
						// real-time estimates present: keep them
						if (si.estimateTime >= 0) {
							break;
						}
						// The first stop decides: an existing -98 value whose time no longer
						// matches the schedule stops the fill, and a direction with arrival lists
						// whose first stop is not -1 stops it too.
						if (bFirstStop) {
							if (si.estimateTime == -98) {
								String time = mStaticSchedule.get(si.stopId);
								if (!time.equals(si.platform)) {
									break;
								}
							} else if (mDirArrivalTime != null && mDirArrivalTime.containsKey(dir) && si.estimateTime != -1) {
								break;
							}
							bFirstStop = false;
						}
						if (si.estimateTime == -1) {
							String time = mStaticSchedule.get(si.stopId);
							if (time != null) {
								si.estimateTime = -98;
								si.platform = time;
							}
						}
					}
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * For each direction, appends "dir_time" for the first scheduled time not earlier than now,
	 * using the local "HH:MM". At 08:05 with direction 0 times [08:00, 08:10] and direction 1
	 * times [07:50] the result is "0_08:10"; no lists give "".
	 */
	public String getArrivalTimeStamp() {
		String ts = "";
		try {
			if (mDirArrivalTime != null) {
				Date now = new Date();
				String curTime = String.format("%02d", Integer.valueOf(now.getHours())) + ":"
						+ String.format("%02d", Integer.valueOf(now.getMinutes()));
				for (String dir : new String[]{"0", "1"}) {
					ArrayList<String> timeList = mDirArrivalTime.get(dir);
					if (timeList == null) {
						continue;
					}
					// first scheduled time not earlier than now
					for (String time : timeList) {
						if (time.compareTo(curTime) >= 0) {
							ts += dir + "_" + time;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {}
		return ts;
	}

		/**
		 * Adds the long-pressed stop to a favorite folder as "stopId:routeId" together with its
		 * stop location id.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			AdaptorBusStop adapter;
			switch (item.getItemId()) {
				case R.id.arrivalbusitemmenu_add:
					adapter = chooseAdaptor();
					StopInfo stopInfo = (StopInfo) adapter.getItem(info.position);
					if (stopInfo!=null) {
						SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
						sfs.showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo.stopId+":"+stopInfo.routeId, stopInfo.stopLocationId, null);
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}

		/**
		 * Only the vertical list gets the add-favorite item, in English when mLanguage is exactly
		 * "En"; other views get just the header.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(Translation.translation("常用站牌"));
			menu.setHeaderIcon(R.drawable.favorite48);
			super.onCreateContextMenu(menu, v, menuInfo);
			if (v.getId() == R.id.lvRouteStopDetaiInfo) {
				MenuInflater inflater = getMenuInflater();
				if (mLanguage.equals("En")) {
					inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
				} else {
					inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
				}
			}
		}

    /**
     * Reloads the configuration and the route database when they are not initialized or hold no
     * routes. It also replaces mLanguage with the stored language, which is why onCreate calls it
     * after reading the intent.
     */
    public void checkDBStatusAndLoad() {
		try {
			if (!ReadBusInfoDB.bInitialized ||  ReadBusInfoDB.allRouteIdList.size()==0) {
				DBResource.readConfig(getApplicationContext(), false);
				mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
				System.out.println("Rea-initializ DBResource in RouteStop Activity");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}
		} catch (Exception ex) {}
    }
    
	/**
	 * Routes whose rows are drawn as one linked line; showRouteStop removes the list divider for
	 * them.
	 */
	public static boolean bUsedLinkedLineArrival(String routeId) {

		try {
			if (routeId.startsWith("nyc") || routeId.startsWith("bar") || DownloadEstimateTime.isCTAGroupCity(routeId)
					|| DownloadEstimateTime.isOCTGroupCity(routeId)
					|| routeId.startsWith("ire") || routeId.startsWith("bru")
				||  routeId.startsWith("wil") 
					) {
				return true;
			}
		} catch (Exception ex){}
		return false;
	}

	
	/**
	 * Tests the overlay permission by adding a zero-size, non-focusable, non-touchable overlay
	 * view and removing it at once. It returns true only when the add succeeded; the window type
	 * follows the API level.
	 */
	public static boolean canDrawOverlays(Context context) {
	    try {
	        WindowManager mgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
	        if (mgr == null) return false;
	        View viewToAdd = new View(context);
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                0,
	                0,
	                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ,
	                PixelFormat.TRANSPARENT);
	        viewToAdd.setLayoutParams(params);
	        mgr.addView(viewToAdd, params);
	        mgr.removeView(viewToAdd);
	        System.out.println("Pass show view");
	        return true;
	    } catch (WindowManager.BadTokenException e) {
	       e.printStackTrace();
	    }
	    catch (Exception e) {
        	e.printStackTrace();
        }
	    return false;
	}	
	
	/**
	 * Decides whether overlays are allowed: always before API 23, Settings.canDrawOverlays from 23
	 * on, with the canDrawOverlays test as a second check on O and later. It then either shows a
	 * "permission not allowed" toast or turns on the requested notification feature in the chosen
	 * adapter.
	 */
	@Override
    @SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
        try {
        	boolean allow = false;
        	 if (Build.VERSION.SDK_INT >= 23) {
	           if(Settings.canDrawOverlays(this)) {
	        	   allow = true;
	           }
        	 } else {
        		 allow = true;
        	 }
        	 
        	 if (!allow) {
        		 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
	        	 	if (canDrawOverlays(this)) {
	        	 		allow = true;
	        	 	}
        		 }
        	 }
	    	AdaptorBusStop adapter = chooseAdaptor();
	    	if (requestCode == REQUEST_CODE_ARRIVALNOTIFICATION) {
	 	    	if (!allow) {
	 	    		ToastCompat.makeText(this, Translation.translation(mLanguage,"未開啟允許顯示在其它APP上層將無法使用本功能",  "Permission is not allowed."), Toast.LENGTH_SHORT ).show();	
	 	    	} else {
	 	    		if (adapter!=null) {
	 	    			adapter.setArrivalTimeNotificationInside();
	 	    		}
	 	    	}
	    	} else if (requestCode == REQUEST_CODE_CARNOTIFICATION) {
	    		if (!allow) {
	 	    		ToastCompat.makeText(this, Translation.translation(mLanguage,"未開啟允許顯示在其它APP上層將無法使用本功能", "Permission is not allowed."), Toast.LENGTH_SHORT ).show();
	 	    	} else {
	 	    		if (adapter!=null) {
	 	    			adapter.getOnOffNotification();
	 	    		}
	 	    	}
	    	}
         }
         catch (Exception ex) {ex.printStackTrace();}
    }	
	
}
