/*
 * Renders a route's stops as list rows and opens per-stop dialogs for maps, favorites, arrival
 * alerts, schedules, fares and vehicle logs. A row uses either a vertical layout with arrival
 * bubbles, plate numbers and expandable detail text, or a compact horizontal one. Row state is
 * kept on StopInfo objects: nameEng doubles as a collapsed, loading or expanded flag, and platform
 * carries extra text, and getView reads both again after notifyDataSetChanged. Click handlers
 * record the tapped stop in mClickedStopInfo or mClickedViewHolder, and later dialog buttons and
 * AsyncTasks act on those fields. Schedule, fare and car dialogs share builder, view and dialog
 * fields that are nulled before a fresh dialog and reused while it stays open.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.FontFace;
import com.calretro.busquerysystem.GetPermission;
import com.calretro.busquerysystem.LowFloorBus;
import com.calretro.busquerysystem.MIUIUtils;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.SelectFavoriteStopFolder;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystem.recentinfo.RecentCarTrackingServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystem.service.BusArrivalNotification;
import com.calretro.busquerysystem.service.CarTrackingNotification;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

// Adapter for the bus stop list; this section holds the click handlers and dialog logic
// for stop schedules, fares, plate numbers and car information.
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	/**
	 * Host activity. clickStop and showMarkerInfo cast it to RouteStopActivity, and clickStop
	 * casts it to FragmentActivity to reach the map fragment, so a host of another type makes
	 * those paths end inside their catch blocks.
	 */
	Activity activity;
    Context mContext;
    public ArrayList<StopInfo> stopInfoList;
    /**
     * getView and getViewRouteStopHorizontal look entries up by stopLocationId for routes starting
     * with nyc and by stopId for every other route. setData keeps a shallow clone of the caller's
     * map, while setBusNearStopInfo keeps the caller's map itself.
     */
    public HashMap<String, HashSet<String>> mBusNearStopInfo; // key stopId or stopLocationId, value set of plate nums
    /**
     * A stop whose stopLocationId is in this list gets its name drawn in dark red on yellow in the
     * vertical row. The list is read on every vertical getView call, so it has to be non-null
     * there.
     */
    public ArrayList<String> nearStopLocationId;
    /**
     * Favorites keyed "stopId:routeId". The constructor reads them once, the favorite-folder
     * dismiss listener reloads them, and tapping a filled star removes the key here and in storage
     * at the same moment.
     */
    public HashMap<String, String> favoriteStop;
    String mLanguage;
    /**
     * Fallback texts for the expanded detail line. noEnRoute is shown when a realtime row has no
     * platform text, and noOtherRoute when a schedule row has nothing cached or found.
     */
    public static String noService = "No current prediction";
    public static String noEnRoute = "No current prediction";
    public static String noOtherRoute = "No other prediction";
    /**
     * One progress dialog field is shared by every AsyncTask here. Each onPreExecute replaces it
     * with a new spinner, and each onPostExecute dismisses whatever the field holds when that task
     * finishes.
     */
    ProgressDialog barProgressDialog;
    /**
     * The per-stop action menu opened by clickStop. Its button handlers dismiss it before opening
     * the next screen, and showCarInfo closes it once the driving log is on screen.
     */
    Dialog dialog;
    /**
     * These fields are shared by the stop-schedule, fare and text-schedule dialogs.
     * showAllSchedule and showMRTFareInfo set the builder, view, title and dialog to null so the
     * next reply builds a new dialog. While they are non-null, later replies only refresh the
     * content of the dialog already showing.
     */
    Dialog dialogStopArrivalTime;
    public View dialogViewStopArrivalTime;
    public View customTitleStopArrivalTime;
    AlertDialog.Builder builderSingleStopArrivalTime;
    /**
     * Reused while the schedule dialog is open. showAllSchedule clears it, the first
     * showStopArrivalTime call creates it, and later reloads hand it new data through setData.
     */
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    /**
     * Follows the same pattern for the fare dialog. showMRTFareInfo clears it, the first
     * showMRTFareInfoDetail creates it, and later replies update it. lvclickChangeFareInfoSrc
     * reads the tapped row back from it.
     */
    AdaptorFareInfoList fareInfoAdapter;
    /**
     * Holds the most recent list-style dialog: choices, departure times or a stop schedule text.
     * Every item handler dismisses this field, so it has to point at the dialog the tap came from.
     */
    Dialog dialogArrivalTimeList;
    /**
     * Fare-section ranges, each with a direction and inclusive start and end sequence numbers.
     * Null means that no stop lies inside a section.
     */
    ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
    /**
     * Plates from the "l" array of the last car-info reply, sorted. mClickedPlateNumRouteId is the
     * route that reply belonged to, and the plate, date and tracking handlers reuse it.
     */
    public ArrayList<String> mClickedPlateNumList;
    public String mClickedPlateNumRouteId;
    public Dialog dialogPlateNum;
    Dialog dialogPlateNumList;
    public Dialog dialogXiaoMi;
    /**
     * Minutes chosen for the arrival alert. setArrivalTimeNotification can stop to ask for the
     * overlay permission, so the value is kept here for setArrivalTimeNotificationInside to read
     * whenever it runs.
     */
    public int mMinutes;
    /**
     * Text field of the last list dialog that was opened with a custom button.
     * clickCustomArrivalTime reads it, so it is meaningful only while that dialog is showing.
     */
    EditText edCustomArrivalTime;
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    /**
     * Created by showAllSchedule with today as the starting date. clickPickDate shows it, and its
     * listener reloads the schedule for the picked day.
     */
    DatePickerDialog dPicker;
    /**
     * Departure times indexed by row position. getView shows the entry at a row's position when
     * that stop has no estimate (-1 or -99) and the entry is not empty. setData resets it to null
     * because filtering can shift positions.
     */
    public ArrayList<String> mNextBusTime = null;
    /**
     * Origin stops from the last fare reply that had a non-empty "srclist". It survives replies
     * that omit the list and feeds the origin picker for intercity-fare routes.
     */
    ArrayList<String> mFareInfoSrcList = null;
    /**
     * Schedule date in yyyy-MM-dd form. showAllSchedule sets it to today and the date picker
     * replaces it. Background tasks derive the weekday and the yyyyMMdd request date from it.
     */
    String stopScheduleDate = "";
    /**
     * bShowEstimatedDepart turns true once the user taps the "Predict" label on the first row.
     * From then on, setEstimatedDepart and that click handler fill predicted times into
     * stopInfoList.
     */
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    /**
     * Owning screen. It may be null, in which case clickBusSchedule does nothing.
     */
    RouteStopActivity parentRouteStopActivity = null;
    int mCarInfoDateIndex = 0; // 0:today other:yesterday
    /**
     * Plate shown in the open car-info dialog. The tracking and get-off notification handlers read
     * it together with mClickedPlateNumRouteId.
     */
    public String mClickedPlateNum="";
    boolean bShowedCarInfoHint = false;
    /**
     * True when rows use the compact horizontal layout. The constructor turns it on in landscape
     * for supported routes and off for routes the style does not support.
     */
    boolean mShowHorizontal = false;
    /**
     * Row position drawn with the green circle in the horizontal layout; -1 means no row is
     * selected.
     */
    int selectedStop=-1;
    /**
     * Copy of the show-next-bus preference. When it is false, getView hides next-bus lines even if
     * plateNum carries them. updateShowNextBusFlag refreshes it.
     */
    boolean mShowNextBusFlag = false;
    /**
     * When bShowTravelTime is true, the horizontal row shows minutes from mStopTravelTime, keyed
     * by stopId, instead of the arrival estimate.
     */
    boolean bShowTravelTime = false;
    HashMap<String, Integer> mStopTravelTime = null;

	/**
	 * Runs when the favorite-folder dialog closes, whether or not a stop was saved. It rereads
	 * favorites from storage and repaints the star on the button kept in mClickedFavoriteStopView,
	 * whose tag holds the StopInfo. Any failure, such as a missing view, leaves the icon as it
	 * was.
	 */
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				favoriteStop = FavoriteStop.readFavoriteStop();
				View v = mClickedFavoriteStopView;
				StopInfo stopInfo = (StopInfo) v.getTag();

				Drawable d2;
				// Uses the same "stopId:routeId" key that the favorite click handler passes to
				// showFavoriteStopFolder.
				if(favoriteStop.keySet().contains(stopInfo.stopId + ":" 
										+ stopInfo.routeId)){
					d2 = activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else{
					d2 = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}

				ImageButton img = (ImageButton) v;
				img.setImageDrawable(d2);
			}
			catch(Exception e){
			}
		}
	};

	/**
	 * Date picker callback for the schedule dialog. selectedMonth is zero-based, so it is
	 * incremented, and month and day are zero-padded: a month index of 0 and a day of 5 are
	 * written as "01" and "05".
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener 
							= new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			int year = selectedYear;
			int month = selectedMonth;
			int day = selectedDay;

			stopScheduleDate = year + "-" + String.format("%02d", month + 1)
					+ "-" + String.format("%02d", day);
			// The whole departure list is fetched again for the new date, because departures and
			// type codes can differ from one weekday to another.
			new DownloadAllScheduleTask().execute();
		}
	};

	/**
	 * Opens the transfer view for the stop last chosen in clickStop.
	 */
	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOneStop(mClickedStopInfo);
			
		}
	};

    /**
     * Passes the clicked stop's name and coordinates to the nearby-bike view.
     */
    View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, 
					mClickedStopInfo.name(), 
					mClickedStopInfo.lat(), 
					mClickedStopInfo.log());
		}
	};
		
	/**
	 * mShowType 0 is the single-route view, where the left button opens the stop menu. Any other
	 * value lists stops from several routes, with route names and favorite stars.
	 */
	int mShowType = 0;
	int mRecentFontIndex=0;
	String mGoBack=null;
	String mHkSchedule=null;
	String mStopSchedule="";	
    /**
     * mAllSchedule maps a direction "0" or "1" to its departure times. mDirHasArrivalTime maps a
     * direction to a type code: "1" enables the schedule button, "2" marks approximate departures,
     * "3…" carries a message, "4" opens fares and "5" a text schedule. setAllSchedule supplies
     * both maps, and DownloadAllScheduleTask replaces them.
     */
    HashMap<String,ArrayList<String>> mAllSchedule = null;    // setAllSchedule
    HashMap<String,String> mDirHasArrivalTime = null; // setAllSchedule
	/**
	 * Both maps are keyed by direction. A key for the shown direction in mHasStopSchedule enables
	 * stop-schedule detail rows, and a value "1" in mHasCarInfo shows the driving-log button.
	 */
	HashMap<String, String> mHasStopSchedule = null;	
	HashMap<String, String> mHasCarInfo = null;	
	/**
	 * Chinese and English notes from the direction-0 entry of the last stop schedule reply.
	 * showStopArrivalTime uses them in place of its hint text or appends them to it.
	 */
	ArrayList<String> mScheduleMsg = null;
	
	/**
	 * Schedule button in the stop menu. The horizontal layout has no expandable row, so it shows
	 * the schedule in a separate dialog. The vertical layout expands the tapped row with schedule
	 * type 1.
	 */
	View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			dialog.dismiss();
			if(mShowHorizontal){
				new GetStopScheduleTask(mClickedViewHolder).execute();
			}
			else {
				enableDownloadLondonBusStatus(mClickedViewHolder, 1);
			}
		}
	};

	/**
	 * mUsedGoBack is the direction showAllSchedule opened with; the direction buttons are hidden
	 * when the other direction has no schedule. fullStopSchedule caches, per stopId, the
	 * "<br>"-prefixed timetable HTML that is appended to realtime detail text.
	 */
	String mUsedGoBack = "";
	HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
	/**
	 * Height of a one-line plate label, measured on the first vertical getView and kept for the
	 * adapter's lifetime.
	 */
	public Integer mPlateNumHeight = null;
	/**
	 * Context of the last tap: the star button, its stop and its row holder. Handlers behind the
	 * stop menu read these fields rather than their own arguments.
	 */
	View mClickedFavoriteStopView;
	StopInfo mClickedStopInfo;
	ViewHolder mClickedViewHolder;

    /**
     * Opens street view at the clicked stop with its name as the title.
     */
    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
				intent.putExtra("lagitude", mClickedStopInfo.lat());
				intent.putExtra("logitude", mClickedStopInfo.log());
				intent.putExtra("Title", mClickedStopInfo.name());
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			}
			catch(Exception e){
			}
		}
	};
    /**
     * Map delivered by getMapAsync. It stays null until the first onMapReady; after that,
     * clickStop draws on it directly.
     */
    GoogleMap mMap = null;

    /**
     * Opens a full map of the current direction's stops, meaning those whose goBack equals
     * mGoBack. Labels read "[1] name", "[2] name" and so on in list order. HighLightMark is the
     * index of the clicked stop in that filtered list, or -1 if no stop there has its sequence
     * number.
     */
    View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// keep only the stops of the currently shown direction
				ArrayList<StopInfo> stopInfoListFilter = new ArrayList<StopInfo>();
				for(StopInfo stopInfo: stopInfoList){
					if(stopInfo.goBack.equals(mGoBack)){
						stopInfoListFilter.add(stopInfo);
					}
				}
				
				// The three arrays run in parallel: index i holds the label, latitude and
				// longitude of the same stop.
				String[] name = new String[stopInfoListFilter.size()];
				double[] lati = new double[stopInfoListFilter.size()];
				double[] logi = new double[stopInfoListFilter.size()];
				int stopIndex = -1;
				for(int i = 0; i < stopInfoListFilter.size(); i++){
					name[i] = "[" + (i+1) + "] " + stopInfoListFilter.get(i).name();
					lati[i] = stopInfoListFilter.get(i).lat();
					logi[i] = stopInfoListFilter.get(i).log();
					if(stopInfoListFilter.get(i).sequenceNo 
							== mClickedStopInfo.sequenceNo){
						stopIndex = i;
					}
				}
				
				Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
				intent.putExtra("Title", mClickedStopInfo.name() + " "
						+ Translation.translation("站牌位置"));
				intent.putExtra("StopName", name);
				intent.putExtra("Lagitude", lati);
				intent.putExtra("Logitude", logi);
				intent.putExtra("FocusLagitude", mClickedStopInfo.lat());
				intent.putExtra("FocusLogitude", mClickedStopInfo.log());
				intent.putExtra("KeepSnippet", true);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("LocationIcon", false);
				intent.putExtra("HighLightMark", stopIndex);
				mContext.startActivity(intent);
				return;
			}
			catch(Exception e){
			}
		}
	};
	
	/**
	 * Hands the stop's "stopId:routeId" key to the folder picker. No dismiss listener is passed
	 * here, so no row icon is repainted afterwards.
	 */
	View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			SelectFavoriteStopFolder sfs  = new SelectFavoriteStopFolder();
			String saveBusStopIdFolder = mClickedStopInfo.stopId + ":" 
											+ mClickedStopInfo.routeId;
			sfs.showFavoriteStopFolder(activity, 
									mContext, mLanguage, saveBusStopIdFolder, 
									mClickedStopInfo.stopLocationId,
									null);				
		}
	};

	View.OnClickListener clickBusStopArrivalNotification = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// Below API 26, a device where ShowDetailInfo.isMiUi() is true and floating
				// windows are not allowed gets a hint, and the alert setup stops there. This
				// happens only while the user has not chosen to hide that hint for good.
				if(Build.VERSION.SDK_INT<26){
					String noteMsg = RecentXiaoMiServiceAlert.readRecentLanguage();
					if(noteMsg == null && ShowDetailInfo.isMiUi()
							&& !MIUIUtils.isFloatWindowOptionAllowed(mContext)){
						showArrivalServiceAlertXiaoMiHint(
							"小米手機必須設定允許顯示浮動資訊框,"
							+ "設定完成後 請再重設到站提醒",
							"XiaoMi mobile phone must enable display pop-up window."
							+ " Once enabled, please setup arrival notification again!");
						return;
					}
				}
			}
			catch(Exception e){				
			}				

			try {
				dialog.dismiss();
				// Builds 13 lead times: 1, 3, 5 and so on up to 25 minutes (2i+1).
				// clickSetArrivalTimeNotification recovers the value from the row position with
				// the same formula.
				ArrayList<String> minList = new ArrayList<String>();
				for(int i = 0; i < 13; i++){
					String msg;
					if(mLanguage.toLowerCase().contains("en")) {
						msg = "Before " + (i * 2 + 1) + " minutes";
					}
					else {
						msg = "到站前 " + (i * 2 + 1) + " 分鐘提醒";
					}
					minList.add(msg);
				}
				// The extra button and text field let the user type any minute count instead of
				// picking a row.
				showListView(mClickedStopInfo.name(), minList,
						clickSetArrivalTimeNotification, "自訂時間(分鐘)", 
						"Specific Time(Min)", clickCustomArrivalTime);
			}
			catch(Exception e){				
			}
		}
	};

	/**
	 * Parses the typed minutes. Empty or non-integer text leaves -1 and shows a warning, while 0
	 * or any positive value closes the list and sets the alert.
	 */
	View.OnClickListener clickCustomArrivalTime = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String sMinutes = edCustomArrivalTime.getText().toString();
				int iMinute = -1;
				try {
					iMinute = Integer.parseInt(sMinutes);
				}
				catch(Exception e){					
				}

				if(iMinute < 0){
					ToastCompat.makeText(mContext, Translation.translation(
						mLanguage, "請設定適當的提醒時間,以分鐘為單位",
						"Setup a valid notification time(minutes)"), 
						Toast.LENGTH_SHORT).show();
				}
				else {
					dialogArrivalTimeList.dismiss();
					setArrivalTimeNotification(iMinute);
				}
			} 
			catch(Exception e){					
			}				
		}
	};

	/**
	 * Maps the row position back to minutes as position*2+1, so the fifth row (position 4) sets a
	 * 9-minute alert.
	 */
	AdapterView.OnItemClickListener clickSetArrivalTimeNotification =
						new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			dialogArrivalTimeList.dismiss();
			int minutes = position * 2 + 1;
			setArrivalTimeNotification(minutes);
		}
	};
	
	/**
	 * Route planning from the current location to the clicked stop.
	 */
	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				ShowDetailInfo.showDirectionPlanFromCurrentLocation(mContext, mLanguage,
						mClickedStopInfo.lat(), 
						mClickedStopInfo.log(), 
						mClickedStopInfo.name());
			}
			catch(Exception e){
			}
		}
	};
		
	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(mClickedStopInfo != null){
				showNearbySight(mClickedStopInfo);
			}
		}
	};
	
	/**
	 * Delegates the route-wide timetable to the owning screen when there is one.
	 */
	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(parentRouteStopActivity != null){
				parentRouteStopActivity.showRouteSchedule();
			}
		}
	};

	/**
	 * Tapping a stop in the schedule dialog makes it the new start point. The adapter recomputes
	 * travel times from that row and the list is redrawn.
	 */
	AdapterView.OnItemClickListener lvclickChangeDeparture = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {		
			// position : Zero based index of the selected item
			if(stopArrivalTimeAdapter != null){
				stopArrivalTimeAdapter.reCalculateTravelTime(position);
				stopArrivalTimeAdapter.notifyDataSetChanged();
			}
		}
	};

    /**
     * Shows the picker created by showAllSchedule.
     */
    View.OnClickListener clickPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dPicker.show();
        }
    };
    
    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogStopArrivalTime.dismiss();
        }
    };
    
    /**
     * Lists only the directions that have stops on this route, with departure→destination text
     * from the route record. Direction-0 labels have to keep their "去" or "Go" prefix, because
     * clickChangeDirection decides the direction from it.
     */
    View.OnClickListener clickDirection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	ArrayList<String> dirList = new ArrayList<String>();
            	ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            	boolean bGo = false, bBack = false;
            	for(StopInfo si : siList){
            		if(si.goBack.equals("0")){
            			bGo = true;
            		}
            		if(si.goBack.equals("1")){
            			bBack = true;
            		}
            	}
            	
            	RouteInfo ri = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
            	String dir0Info = "", dir1Info = "";
            	if(ri != null){
            		dir0Info = " : " + ri.departure + "→" + ri.destination;
            		dir1Info = " : " + ri.destination + "→" + ri.departure;
            	}

            	if(bGo){
            		dirList.add(Translation.translation(mLanguage, "去" + dir0Info, "Go" + dir0Info));
            	}
            	if(bBack){
            		dirList.add(Translation.translation(mLanguage, "返" + dir1Info, "Bk" + dir1Info));
            	}
            	
				showListView(Translation.translation(mLanguage, "請選擇方向", "Select Direction"),
						dirList, clickChangeDirection);
            	
            }
            catch(Exception e){            
            }
        }
    };
    
    /**
     * Offers the departure list for the dialog's direction. Type "2" departures are approximate,
     * so the title asks for a near time instead of a timetable entry. A missing or empty list
     * shows a toast and changes nothing.
     */
    View.OnClickListener clickArrivalTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	ArrayList<String> arrivalTimeList = 
            			mAllSchedule.get(mStopScheduleDialogDirection);
            	if(arrivalTimeList == null || arrivalTimeList.size() == 0){
    				ToastCompat.makeText(mContext, Translation.translation(mLanguage,
        					"今日無預訂發車時刻請選擇其它日期",
        					"No Schedule for this date, choose another date!"), 
        					Toast.LENGTH_LONG).show();
    				return;
            	}
            	
            	String schType = null;
            	if(mDirHasArrivalTime != null){
            		schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
            	}
            	if(schType != null && schType.equals("2")){
                	showArrivalTimeListView(Translation.translation(mLanguage,
                			"請選擇大約發車時間",
            				"Select a near Departure Time"), arrivalTimeList,
                				clickChangeArrivalTime);
            	}
            	else{
                	showArrivalTimeListView(Translation.translation(mLanguage,
                			"預訂發車時刻表",
            				"Scheduled Departure Timetable"), arrivalTimeList,
                				clickChangeArrivalTime);
            	}
            } 
            catch(Exception e){            	
            }
        }
    };
    
    /**
     * Uses the tapped button's own label as the departure time. A blank button only closes the
     * list; any other reloads the stop schedule for the same route and direction.
     */
    View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Button btn = (Button) v;
                String newArrivalTime = btn.getText().toString();
                dialogArrivalTimeList.dismiss();
                if(!newArrivalTime.isEmpty()){

					mStopScheduleDialogArrivalTime = newArrivalTime;
					new loadStopScheduleTask(
						   mStopScheduleDialogRouteId, 
						   mStopScheduleDialogArrivalTime, 
						   mStopScheduleDialogDirection).execute();
				         
                }
            }
            catch(Exception e){            	
            }
        }
    };

    /**
     * Takes the departure string at the tapped position, stores it as the dialog's departure and
     * reloads the stop times for it.
     */
    AdapterView.OnItemClickListener clickChangeArrivalTime
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// position : Zero based index of the selected item
			String newArrivalTime = (String) adapterView
					.getItemAtPosition(position);

			mStopScheduleDialogArrivalTime = newArrivalTime;
			dialogArrivalTimeList.dismiss();

			new loadStopScheduleTask(
					   mStopScheduleDialogRouteId, 
					   mStopScheduleDialogArrivalTime, 
					   mStopScheduleDialogDirection).execute();
		}
	};

    /**
     * State of the open fare dialog (route and origin stop) and of the schedule dialog (route,
     * direction "0" or "1", and departure). Handlers read and update these fields, and
     * showStopArrivalTime and showMRTFareInfoDetail set them from each reply.
     */
    String mFareInfoDialogRouteId;
    String mFareInfoDialogStopName;
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogDirection;
    String mStopScheduleDialogArrivalTime;

	/**
	 * Switches the schedule dialog to the picked direction. A label starting with "去" or "Go"
	 * means direction 0, and any other label means 1. If the new direction has no departures, a
	 * toast is shown and the previous direction is restored.
	 */
	OnItemClickListener clickChangeDirection = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,
				long id){
			try{
				String newDirection = (String)adapterView.getItemAtPosition(position);
				String oldDirection = mStopScheduleDialogDirection;
				if(newDirection.startsWith("去") || newDirection.startsWith("Go"))
					mStopScheduleDialogDirection = "0";
				else
					mStopScheduleDialogDirection = "1";

				dialogArrivalTimeList.dismiss();

				ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);
				if(arrivalTimeList != null && arrivalTimeList.size() > 0){

                    String schType = null;
                    if(mDirHasArrivalTime != null) {
                        schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                    }
                    // Codes starting with "3" carry a message and no selectable times, so the stop
                    // schedule reloads directly. For codes 30-39 the first departure is used:
                    // "35…" parses to 35 and picks item 0, while "3a…" fails to parse, leaves 0
                    // and keeps the previous departure.
                    if(schType != null && schType.startsWith("3")) {
                        dialogArrivalTimeList.dismiss();
                        if (schType.length() > 2) {
                            int no = 0;
                            try {
                                no = Integer.parseInt(schType.substring(0,2));
                            } catch (Exception e3) {
                            }
                            if(no >= 30 && no <= 39) {
                                mStopScheduleDialogArrivalTime = arrivalTimeList.get(0);
                            }
                        }
                        loadStopScheduleTask task = new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection);
                        task.execute();
                    }else if(schType != null && schType.equals("2")){
                        showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"), arrivalTimeList, clickChangeArrivalTime);
                    } else {
                        showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTimeList, clickChangeArrivalTime);
                    }
				}else{
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this direction!"), Toast.LENGTH_LONG).show();
					mStopScheduleDialogDirection = oldDirection;
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	};

    View.OnClickListener clickDirectionGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "0";
            clickDirectionAction();
        }
    };

    View.OnClickListener clickDirectionBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStopScheduleDialogDirection = "1";
            clickDirectionAction();
        }
    };

    /**
     * Builds the origin-stop picker for the fare dialog in one of three ways, chosen by the route
     * id.
     */
    OnClickListener clickFareInfoStopName = new OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                HashSet<String> allRouteId = ReadBusInfoDB.allRouteIdList;
                ArrayList<String> allStopName = new ArrayList<String>();
                String cityCode = mFareInfoDialogRouteId.substring(0, 3);

                // Intercity-fare routes list origins from the reply's srclist, turned into display
                // names; names that cannot be matched are skipped. Without a srclist they fall
                // back to the route's distinct stop names.
                if(Config.isIntercityFareCity(mFareInfoDialogRouteId)) {
                    if(mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
                        for (String stopNameSrc : mFareInfoSrcList) {
                            String stopName = findStopNameByStopNameSrc(mFareInfoDialogRouteId, stopNameSrc);
                            if (stopName != null)
                                allStopName.add(stopName);
                        }
                    }else{
                        ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
                        for (StopInfo si : siList) {
                            if (!allStopName.contains(si.name()))
                                allStopName.add(si.name());
                        }
                    }
                }else if(mFareInfoDialogRouteId.startsWith("hkb")){
                    // For routes starting with hkb, return stops are renumbered to follow the
                    // outbound ones as seq - minD1Base + maxD0Base. With outbound stops 1..20 and
                    // return stops 101..120, stop 101 becomes 20 and 105 becomes 24; each label
                    // reads "seq : name".
                    ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
                    int maxD0Base = -10000;
                    int minD1Base = 10000;
                    for (StopInfo si : siList) {
                        if(si.goBack.equals("1")){
                            if(si.sequenceNo < minD1Base)
                                minD1Base = si.sequenceNo;
                        }
                        if(si.goBack.equals("0")){
                            if(si.sequenceNo > maxD0Base)
                                maxD0Base = si.sequenceNo;
                        }
                    }
                    for (StopInfo si : siList) {
                        int seq = si.sequenceNo;
                        if(si.goBack.equals("1")){
                            seq = si.sequenceNo - minD1Base + maxD0Base;
                        }
                        allStopName.add(seq + " : " + si.name());
                    }

                    // Sorts the labels by the number before " : ". A label without a numeric
                    // prefix throws, and the list then keeps its built order.
                    try {
                        Collections.sort(allStopName, new Comparator<String>() {
                            @Override
                            public int compare(String s1, String s2) {
                                int i1 = Integer.parseInt(s1.split(" : ")[0]);
                                int i2 = Integer.parseInt(s2.split(" : ")[0]);
                                int sign = 0;
                                if (i1 > i2)
                                    sign = 1;
                                else if (i1 < i2)
                                    sign = -1;
                                return sign;
                            }
                        });
                    } catch (Exception e) {
                    }

                }else {
                    // Other cities list the source names of the direction-0 stops of every route
                    // sharing the first three characters of the route id. A stop served by several
                    // routes can therefore appear more than once.
                    for (String routeId : allRouteId) {
                        if (routeId.startsWith(cityCode)) {
                            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
                            for (StopInfo si : siList) {
                                if (si.goBack.equals("0"))
                                    allStopName.add(si.nameSrc());
                            }
                        }
                    }
                }

                if(Config.isIntercityFareCity(mFareInfoDialogRouteId))
                    showListView(Translation.translation(mLanguage,"請選擇票價起始站名", "Select Get On Stop"), allStopName, clickChangeFareInfoStopName);
                else if(mFareInfoDialogRouteId.startsWith("hkb"))
                    showListView(Translation.translation(mLanguage,"請選擇上車站名", "Select Get On Stop"), allStopName, clickChangeFareInfoStopName);
                else
                    showListView(Translation.translation(mLanguage,"請選擇起始站名", "Select Departure Stop"), allStopName, clickChangeFareInfoStopName);
            }catch(Exception e){}
        }
    };

    /**
     * Uses the picked label as the new origin. The position goes to the task so that the reopened
     * fare list scrolls to it.
     */
    OnItemClickListener clickChangeFareInfoStopName = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                String newStopName = (String)adapterView.getItemAtPosition(position);
                mFareInfoDialogStopName = newStopName;

                dialogArrivalTimeList.dismiss();

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position);
                task.execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

    /**
     * Lists the source names of all routes sharing the route id's first three characters, for
     * choosing a destination route.
     */
    OnClickListener clickFareInfoDstRoute = new OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                HashSet<String> allRouteId = ReadBusInfoDB.allRouteIdList;
                String cityCode = mFareInfoDialogRouteId.substring(0, 3);
                ArrayList<String> allRouteName = new ArrayList<String>();
                for(String routeId : allRouteId) {
                    if (routeId.startsWith(cityCode)) {
                        RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                        allRouteName.add(ri.nameSrc);
                    }
                }
                showListView(Translation.translation(mLanguage,"請選擇終點路線", "Select Destination Route"), allRouteName, clickChangeFareInfoDstRoute);
            }catch(Exception e){}
        }
    };

    /**
     * Maps the picked name back to a route id by scanning the same city's routes and taking the
     * first whose nameSrc matches; if none matches, nothing changes. The origin name is kept and
     * the fare list starts at row 0.
     */
    OnItemClickListener clickChangeFareInfoDstRoute = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                String newRouteName = (String)adapterView.getItemAtPosition(position);

                HashSet<String> allRouteId = ReadBusInfoDB.allRouteIdList;
                String cityCode = mFareInfoDialogRouteId.substring(0, 3);
                String newRouteId = null;
                for(String routeId : allRouteId) {
                    if (!routeId.startsWith(cityCode))
                        continue;
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    if (ri.nameSrc.equals(newRouteName)){
                        newRouteId = ri.routeId;
                        break;
                    }
                }
                if(newRouteId == null)
                    return;

                mFareInfoDialogRouteId = newRouteId;

                dialogArrivalTimeList.dismiss();

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, 0);
                task.execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

    /**
     * Tapping a fare row makes that row's stop the new origin. Routes starting with hkb rebuild
     * the "seq : stop" form, which loadMRTFareInfoTask splits on " : " to look the stop up by
     * sequence number.
     */
    OnItemClickListener lvclickChangeFareInfoSrc = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                AdaptorFareInfoList.MRTFareInfo mfi = (AdaptorFareInfoList.MRTFareInfo) fareInfoAdapter.getItem(position);

                if(mFareInfoDialogRouteId.startsWith("hkb")){
                    mFareInfoDialogStopName = mfi.sequence + " : " + mfi.stop;
                }else{
                    mFareInfoDialogStopName = mfi.stop;
                }

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position);
                task.execute();
            }catch(Exception e){}
        }

    };

	OnClickListener clickShowPlateNum = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                // Loads vehicle info for the route currently shown in the dialog.
                // A null plate with date index 0 asks the task for today's data without a chosen
                // vehicle.
                loadCarInfoTask task = new loadCarInfoTask(mStopScheduleDialogRouteId, null, 0);
                task.execute();
            }catch(Exception e){}
        }
	};

	/**
	 * Handles a tap on a plate label. When several plates share the label only the first line is
	 * used, so "ABC\nXYZ" uses "ABC". Routes with the listed prefixes start tracking that vehicle,
	 * and stops in the listed city ids open today's driving log for the plate. Anything else does
	 * nothing.
	 */
	OnClickListener clickPlateNum = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                StopInfo stopInfo = (StopInfo) v.getTag();
                TextView tv = (TextView) v;
    			String plateNum = tv.getText().toString();
                try {
                    plateNum = plateNum.split("\n")[0];
                } catch (Exception e2) {
                }

                // The city comes from the first entry of Config.cityId. Without a city list the
                // tap is ignored.
                String cityId = null;
                if(Config.cityId != null)
                    cityId = Config.cityId.get(0);
                if(cityId != null) {
                    String mRouteId = stopInfo.routeId;
                    if (mRouteId.startsWith("nyc") || mRouteId.startsWith("ttc") || mRouteId.startsWith("sfm")
                            || mRouteId.startsWith("los") || mRouteId.startsWith("act") || mRouteId.startsWith("lat")
                            || mRouteId.startsWith("sct") || mRouteId.startsWith("sep")) {
                        carTracking(stopInfo.routeId, plateNum);
                    } else if (cityId.equals("tpe") || cityId.equals("kee") || cityId.equals("tao") || cityId.equals("hsn")
                            || cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") || cityId.equals("yil")
                            || cityId.equals("kin") || cityId.equals("int") || cityId.equals("any") || cityId.equals("twn")) {
                        loadCarInfoTask task = new loadCarInfoTask(stopInfo.routeId, plateNum, 0);
                        task.execute();
                    }
                }
            }catch(Exception e){}
        }
	};

	/**
	 * Builds an "MM-dd" key for today, or for 24 hours earlier (86,400,000 ms) when the dialog
	 * shows yesterday, and loads the plates logged on that day for the dialog's route. The
	 * deprecated Date getters read the device's local time zone.
	 */
	OnClickListener clickPlateNumList = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                Date now = new Date();
                long time = now.getTime();
                if(mCarInfoDateIndex == 1) {
                    time = time - 86400000;
                    now = new Date(time);
                }
                int month = now.getMonth() + 1;
                int day = now.getDate();
                String carInfoDate = String.format("%02d", month) + "-" + String.format("%02d", day);

                loadPlateNumInfoTask task = new loadPlateNumInfoTask(mClickedPlateNumRouteId, carInfoDate);
    	        task.execute();
            }catch(Exception e){}
        }
	};

	/**
	 * Offers "Today" and "Yesterday". Their positions, 0 and 1, are passed on unchanged as the
	 * date index that showCarInfo stores.
	 */
	OnClickListener clickCarInfoDateList = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                ArrayList<String> dateList = new ArrayList<String>();
                dateList.add(Translation.translation(mLanguage,"今日", "Today"));
                dateList.add(Translation.translation(mLanguage,"昨日", "Yesterday"));
                showListView(Translation.translation(mLanguage,"請選擇日期", "Select date"), dateList, clickChangeCarInfoDate);
            }catch(Exception e){}
        }
	};

	/**
	 * Reloads the driving log for the picked plate on the date already shown, after closing the
	 * old car dialog and the list.
	 */
	OnItemClickListener clickChangePlateNum = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                String newPlateNum = (String)adapterView.getItemAtPosition(position);
                dialogPlateNum.dismiss();
                dialogArrivalTimeList.dismiss();

                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, newPlateNum, mCarInfoDateIndex);
                task.execute();
            }catch(Exception e){}
        }

	};

	/**
	 * Reloads the log for the chosen day with a null plate, the same request the driving-log
	 * button makes.
	 */
	OnItemClickListener clickChangeCarInfoDate = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                dialogPlateNum.dismiss();
                dialogArrivalTimeList.dismiss();

                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, null, position);
                task.execute();
            }catch(Exception e){}
        }

	};
	/**
	 * Recomputes travel times from the tapped row of the driving log and redraws the list.
	 */
	OnItemClickListener lvclickCarInfoItem = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			if(carInfoArrivalTimeAdapter != null){
				try{
                    carInfoArrivalTimeAdapter.reCalculateTravelTime(position);
                    carInfoArrivalTimeAdapter.notifyDataSetChanged();
                }catch(Exception e){}
            }
        }
	};

    /**
     * Tracks the plate shown in the current car-info dialog.
     */
    OnClickListener clickCarInfoTracking = new OnClickListener(){
        @Override
        public void onClick(View v){
            carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
        }
    };

    OnClickListener clickGetOffNotification = new OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                // Asks for the draw-over-other-apps permission first. If the helper returns false
                // the setup stops; if the check throws, setup goes ahead anyway.
                GetPermission gp = new GetPermission();
                if(!gp.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, RouteStopActivity.REQUEST_CODE_CARNOTIFICATION))
                    return;
            }catch(Exception e){}
            getOnOffNotification();
        }
    };

	/**
	 * Opens the driving log for the plate in the picked row, after closing both the plate list and
	 * the car dialog.
	 */
	OnItemClickListener clickCarLogItem = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                dialogPlateNumList.dismiss();
                dialogPlateNum.dismiss();

                AdaptorCarLog.CarLog cl = (AdaptorCarLog.CarLog)adapterView.getItemAtPosition(position);
                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, cl.plateNum, mCarInfoDateIndex);
                task.execute();
            }catch(Exception e){}
        }

	};

    /**
     * Train transfer menu for the clicked stop's position.
     */
    OnClickListener clickTrainTransfer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo sd = new ShowDetailInfo();
            sd.showTrainTransferMenu(mLanguage, activity, mContext, mClickedStopInfo.lat(), mClickedStopInfo.log(), mClickedStopInfo.name());
        }
    };

    /**
     * Resolves the layout style before anything else. It reads the stored font index and
     * horizontal flag, clears the flag when the route's style does not support horizontal rows,
     * and forces it on in landscape for supported routes unless the auto-horizontal setting holds
     * something other than "1". The stopInfoList parameter is read here directly, before setData
     * stores a filtered copy.
     */
    public AdaptorBusStop(RouteStopActivity parent, Context context, Activity activity,  ArrayList<StopInfo> stopInfoList,
                          ArrayList<String> nearStopLocationId,
                          String goBack,
                          HashMap<String, HashSet<String>> busNearStopInfo,
                          ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer,
                          int showType,
						  String language,
						  String strEstimatedDepart
                          )
    {
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mShowHorizontal = RecentFontSize.getHorizontalFlag();

        try {
			String bAutoHorizontal = RecentAutoHorizontal.readRecentMode();
            int orientation = context.getResources().getConfiguration().orientation;
            boolean bLandScape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

            // The first stop's routeId decides whether the route supports horizontal rows. An
            // empty list keeps the stored flags unchanged.
            if (stopInfoList.size() > 0) {
                String mRouteId = stopInfoList.get(0).routeId;
                boolean isSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, mRouteId);
                if (mShowHorizontal && isSupportedHorizontalRouteId == false) {
                	mShowHorizontal = false;
                }
				// In landscape the size variant is kept while moving into the horizontal style
				// family: index 4 becomes horizontalStyleIndex + 1, because 4 % 3 is 1.
				if (bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && (bAutoHorizontal == null || bAutoHorizontal.equals("1"))) {
					mShowHorizontal = true;
					mRecentFontIndex = RecentFontSize.horizontalStyleIndex + (mRecentFontIndex % 3);
				}
            }
        } catch (Exception e) {}

        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

        // A second check runs after the landscape switch. If the chosen index still does not
        // support the route, the flag is cleared and a supported style index replaces it.
        if (stopInfoList != null && stopInfoList.size() > 0) {
            try {
                boolean bIsSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, stopInfoList.get(0).routeId);
                if (mShowHorizontal && bIsSupportedHorizontalRouteId == false) {
                    mShowHorizontal = false;
                    mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(mRecentFontIndex, stopInfoList.get(0).routeId);
                }
            } catch (Exception e) {}
        }

        mLanguage = language;
        this.activity = activity;
        mContext = context;
        mShowType = showType;
        mGoBack = goBack;
        parentRouteStopActivity = parent;

	    // Language, activity and direction must be set before setData, because setEstimatedDepart
	    // reads mLanguage and mGoBack.
	    favoriteStop = FavoriteStop.readFavoriteStop();
	    setData(stopInfoList, nearStopLocationId, goBack, busNearStopInfo, routeFareBuffer, strEstimatedDepart);
    }

    /**
     * Replaces the shown stops. Rows are filtered to the given direction, or all kept when goBack
     * is empty, so goBack "1" keeps only return stops. Next-bus times are dropped because
     * positions change, and the estimated-departure helper is rebuilt.
     */
    public void setData(ArrayList<StopInfo> stopInfoListIn,
    					ArrayList<String> nearStopLocationId,
                        String goBack,
                        HashMap<String, HashSet<String>> busNearStopInfo,
                        ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer,
						String strEstimatedDepart 
                        )
    {
        this.nearStopLocationId = nearStopLocationId;
        mBusNearStopInfo = null;
        mRouteFareBuffer =	routeFareBuffer;
        if (busNearStopInfo != null) {
            // HashMap.clone is shallow: the outer map is new, but the plate sets are shared with
            // the caller.
            mBusNearStopInfo = (HashMap) busNearStopInfo.clone();
        }
        stopInfoList = new ArrayList<>();

        int index = 0;
        for (int i = 0; i < stopInfoListIn.size(); i++) {
            StopInfo stopInfo = stopInfoListIn.get(i);
            if (goBack.isEmpty() || stopInfo.goBack.equals(goBack)) {
                stopInfoList.add(stopInfo);
            }
            index ++;
            String goBack1 = stopInfo.goBack;
        }

        // For routes in the NYC group, plate values look like "plate@extra". The extra part is
        // dropped, and a plate equal to the previous stop's is cleared, so "A@1", "A@2", "B@3"
        // become "A", null, "B" and each vehicle is labelled once. Values without exactly one "@"
        // stay as they are.
        String prePlateNum = "";
        for (StopInfo si : stopInfoList) {
            if (CityGroups.isNYCGroupCity(si.routeId) && si.plateNum != null) {
                String temp[] = si.plateNum.split("@");
                if (temp.length == 2) {
                    if (temp[0].equals(prePlateNum)) {
                        si.plateNum = null;
                    } else {
                        si.plateNum = temp[0];
                        prePlateNum = temp[0];
                    }
                }
            }
        }
		mNextBusTime = null;
		setEstimatedDepart(strEstimatedDepart);
    }

    /**
     * Stores the caller's map itself, unlike setData's clone, so later changes to it appear on the
     * next redraw.
     */
    public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
        mBusNearStopInfo = busNearStopInfo;
    }

    public void setShowTravelime(boolean showTravelTime) {
        bShowTravelTime = showTravelTime;
    }

    public void setStopTravelTime(HashMap<String, Integer> stopTravelTime) {
        mStopTravelTime = stopTravelTime;
    }

	/**
	 * Shallow copy of the list. A null argument throws a NullPointerException.
	 */
	public void setNextBusTime(ArrayList<String> nextBusTime) {
		mNextBusTime = (ArrayList) nextBusTime.clone();
	}

    /**
     * Installs the schedule metadata prepared by the owning screen. getView, clickStop and the
     * dialogs read all six values.
     */
    public void setAllSchedule( HashMap<String,ArrayList<String>> allSchedule,
                                HashMap<String,String> hasArrivalTime,
                                String hkSchedule,
                                HashMap<String,String> hasStopSchedule,
                                HashMap<String,String> hasCarInfo,
								HashMap<String, Integer> stopTravelTime
                                ) {
        mAllSchedule = allSchedule;
        mDirHasArrivalTime = hasArrivalTime;
        mHkSchedule = hkSchedule;
        mHasStopSchedule = hasStopSchedule;
        mHasCarInfo = hasCarInfo;
		mStopTravelTime = stopTravelTime;
    }

	/**
	 * Builds a fresh predictor from the string. Predicted times are filled in only if the user has
	 * already switched prediction on.
	 */
	public void setEstimatedDepart(String strEstimatedDepart) {
        mEstimatedDepart = new EstimatedDepart(strEstimatedDepart);
        if (bShowEstimatedDepart)
        	mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
	}

    public ArrayList<StopInfo> getStopInfoList() {
        return stopInfoList;
    }

    @Override
    public int getCount() {
        return stopInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return stopInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids change whenever setData filters a different list.
        return position;
    }
	/**
	 * True when a fare-section range of the same direction contains the stop's sequence number,
	 * both ends included. A range 5..8 in direction "0" covers stops 5, 6, 7 and 8 of that
	 * direction.
	 */
	public boolean isInFareBuffer(StopInfo si) {
		boolean bInFareBuffer = false;
		if (mRouteFareBuffer != null) {
			for (RouteStopActivity.RouteFareBuffer rf : mRouteFareBuffer) {
				if (rf.goBack.equals(si.goBack) 
						&& si.sequenceNo >= rf.start 
						&& si.sequenceNo <= rf.end) {
					bInFareBuffer = true;
					break;
				}
			}
		}
		
		return bInFareBuffer;
	}
	
	/**
	 * True only for the last stop of such a range, where the horizontal row prints the section
	 * label.
	 */
	public boolean isInFareBufferEnd(StopInfo si) {
		boolean bInFareBufferEnd = false;
		if (mRouteFareBuffer != null) {
			for (RouteStopActivity.RouteFareBuffer rf : mRouteFareBuffer) {
				if (rf.goBack.equals(si.goBack) 
						&& si.sequenceNo == rf.end) {
					bInFareBufferEnd = true;
					break;
				}
			}
		}
		return bInFareBufferEnd;
	}

    /**
     * Converts dp to px by the screen density and truncates: 5 dp at density 2.75 gives 13 px.
     */
    public int toPixel(Context context, int paddingDp) {
        int paddingPixel = 0;
        float density = context.getResources().getDisplayMetrics().density;
        paddingPixel = (int) (paddingDp * density);
        return paddingPixel;
    }

    /**
     * Only stores the position. The green circle moves when the list is next redrawn.
     */
    public void setSelected(final int position) {
        selectedStop = position;
    }

    // splits "plateNum<>rest" into {plateNum, rest}
    public static String[] getNextBusInfo(String plateNum) {
        java.lang.String[] nextBusInfo = {plateNum, null};
        try {
            // Only a "<>" after at least one character splits the value. "ABC<>5@x" gives {"ABC",
            // "5@x"} and "null<>5" gives {null, "5"}, while "<>5" stays {"<>5", null} and a null
            // input gives {null, null}.
            if (plateNum!=null && plateNum.contains("<>")) {
                int index = plateNum.indexOf("<>");
                if (index > 0) {
                    nextBusInfo[1] = plateNum.substring(index + "<>".length());
                    nextBusInfo[0] = plateNum.substring(0, index);
                    if (nextBusInfo[0].equals("null")) {
                        nextBusInfo[0] = null;
                    }
                }
            }
        } catch (Exception e) {

        }

        return nextBusInfo;
    }

    /**
     * Fills the compact horizontal row: stop name, one short arrival or travel-time text, and a
     * circle whose drawable shows a plate, a selection or nothing. Views are recycled, so each
     * field that is set conditionally is reset first.
     */
    public View getViewRouteStopHorizontal(int position, View inView, ViewGroup parent) {
        View view = inView;
        ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (inView == null) {
            view = inflater.inflate(R.layout.adaptor_routestophorizontal, null);

            holder = new ViewHolder();
            holder.mAdaptor = (LinearLayout) view.findViewById(R.id.LinearLayoutBusStop);
            holder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
            holder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
            holder.mPlateNum = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
            holder.mRouteStopFareSection = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String arrivalTimeText[] =  RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		RecentFontSize.getFontSize(mRecentFontIndex);

        Drawable drawCircle = null;

        StopInfo item = stopInfoList.get(position);
        String[] nextBusInfo = getNextBusInfo(item.plateNum);
        String plateNumSrc = nextBusInfo[0];
        // The holder keeps the bound stop so handlers can reach it from the view tag.
        holder.item = item;


        holder.mRouteStopFareSection.setVisibility(View.GONE);
        holder.mStopName.setText(item.name());

		// Travel-time mode shows minutes from mStopTravelTime, for example 7 with the language's
		// minute unit, and "-" when the stop has no entry.
		if(bShowTravelTime) {
			String travelTime = "-";
			try {
				if(mStopTravelTime != null ) {
					Integer iTravelTime = mStopTravelTime.get(item.stopId);
					if (iTravelTime != null) {
						travelTime =  iTravelTime + Translation.translation(mLanguage,"分","m");
					}
				}
			} catch (java.lang.Exception e){}

			holder.mArrivalTime.setText(travelTime);
		} else if (item.estimateTime == -98 && item.platform  != null &&
                (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                )) {

            // Estimate -98 marks a scheduled time kept in platform before "@@". For these city
            // groups only its first five characters are shown, so "08:15 extra@@…" shows "08:15".
            String msg2[];
            msg2 = item.platform.split("@@");
            holder.mArrivalTime.setText(msg2[0].substring(0, 5));
        } else if (item.estimateTime == -98 && item.platform != null) {
            String msg2[];
            msg2 = item.platform.split("@@");
            holder.mArrivalTime.setText(msg2[0]);
        } else if (item.routeId.startsWith("ptl")) {
            // Routes starting with ptl format the estimate with their download queue id instead of
            // the route id.
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
        } else {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(item.estimateTime, item.routeId, arrivalTimeText));
        }


        holder.mPlateNum.setOnClickListener(null);
        holder.mPlateNum.setText("");
        drawCircle = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
        // The circle is empty by default and green for the selected row; a plate found below
        // replaces it with a bus drawable.
        if (position == selectedStop) {
            drawCircle = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
        }

        // A plate from the stop's own data is shown for these prefixes, and for tpe and ntp only
        // when their download source type is 1 or 11. A leading "@@" marker is removed before
        // display.
        if ( ( item.routeId.startsWith("htp") ||
                item.routeId.startsWith("rom") ||
                item.routeId.startsWith("tao") ||
                item.routeId.startsWith("tai") ||
                item.routeId.startsWith("hua") ||
                item.routeId.startsWith("yil") ||
                item.routeId.startsWith("nan") ||
                item.routeId.startsWith("chc") ||
                item.routeId.startsWith("cyc") ||
                item.routeId.startsWith("cyi") ||
                item.routeId.startsWith("yun") ||
                item.routeId.startsWith("mia") ||
                item.routeId.startsWith("hsn") ||
                item.routeId.startsWith("hsc") ||
                item.routeId.startsWith("pin") ||
                item.routeId.startsWith("pen") ||
                item.routeId.startsWith("tch") ||
				item.routeId.startsWith("ksn") ||
				item.routeId.startsWith("tan") ||
				item.routeId.startsWith("kin") ||
                item.routeId.startsWith("int") ||
                item.routeId.startsWith("ntp") ||
                item.routeId.startsWith("kee") ||
                item.routeId.startsWith("lon") ||
                CityGroups.isLOSGroupCity(item.routeId) ||
                (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11) )||
				(item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11) )
        ) && plateNumSrc != null && !plateNumSrc.isEmpty()) {
			String plateNum = plateNumSrc;

			if (plateNum.startsWith("@@")) {
				plateNum = plateNum.replace("@@", "");
			}
			LowFloorBus.isLowFloorBus(plateNum);
			holder.mPlateNum.setText(plateNum);
			drawCircle = activity.getResources().getDrawable(R.drawable.car56right3);
			holder.mPlateNum.setOnClickListener(clickPlateNum);
			holder.mPlateNum.setTag(item);
        }


        // Plates near the stop from mBusNearStopInfo override the one above and are joined one per
        // line. Routes with these prefixes never use that map.
        if (mBusNearStopInfo == null
                || item.routeId.startsWith("lon")
                || CityGroups.isLOSGroupCity(item.routeId)
                || item.routeId.startsWith("sin")
                || item.routeId.startsWith("lot")) {

        } else {
            HashSet<String> plateNums = null;
            if ( item.routeId.startsWith("nyc")  ) {
                plateNums = mBusNearStopInfo.get(item.stopLocationId);
            } else {
                plateNums = mBusNearStopInfo.get(item.stopId);
            }
            if (plateNums != null) {
                StringBuilder sb = new StringBuilder();
                for (String plateNum : plateNums) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    if (plateNum.startsWith("@@")) {
                        plateNum = plateNum.replace("@@", "");
                    }
                    LowFloorBus.isLowFloorBus(plateNum);
                    sb.append(plateNum);
                }
                boolean show = true;

                if (show
                        || item.routeId.startsWith("ptl")
                        || CityGroups.isNYCGroupCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        || item.routeId.startsWith("bar")
                        || item.routeId.startsWith("wil")
                        || item.routeId.startsWith("ire")
                        ) {
                    holder.mPlateNum.setText(sb.toString());
                    drawCircle = activity.getResources().getDrawable(R.drawable.car56right3);
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                }
            }
        }

        // A stop inside a fare section gets a pale blue background, and the section's last stop
        // also shows the section label.
        boolean bFareBuffer=false;
        bFareBuffer = isInFareBuffer(item);
        if (bFareBuffer) {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
            if (isInFareBufferEnd(item)) {
                holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
                holder.mRouteStopFareSection.setText(Translation.translation(mLanguage,"分段區間","FareSec."));
            }
        } else {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.mPlateNum.setBackground(drawCircle);

        // In travel-time mode the text is black; otherwise its color follows the estimate.
        if(bShowTravelTime) {
            holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
        } else {
			int color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
			holder.mArrivalTime.setTextColor(color);
        }

  		if (mLanguage.toLowerCase().contains("en")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
 		} else {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		}
		holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

        return view;
    }

    /**
     * Builds a vertical row. Style flags come from mRecentFontIndex on every call, and the
     * horizontal style hands off to getViewRouteStopHorizontal. Because convertView is recycled,
     * the method first resets every optional view, then applies layout, listeners, arrival text,
     * detail text and plate labels per route prefix, with later blocks overriding earlier ones.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        int mFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
        boolean mExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        boolean mIsBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        boolean mIsMiddleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        boolean mIsImgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        int mCircleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
        String[] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        Integer[] triangleType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        Integer mVerticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer mBorderBackground = RecentFontSize.getBorderBackground(mRecentFontIndex);
        Integer mStopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

        if (mShowHorizontal) {
            return getViewRouteStopHorizontal(position, convertView, parent);
        }

        ViewHolder holder;
        // The holder caches each child view once per inflated row; FontFace is applied only at
        // inflate time.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_busstop, null);
            holder = new ViewHolder();
            holder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName);
            holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            FontFace.setFont(mLanguage, mContext, holder.mArrivalTime);
            holder.mPlateNum = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout) convertView.findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout) convertView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout) convertView.findViewById(R.id.llLinkLine);

            holder.mLlNextBusInfo = (LinearLayout) convertView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);

            holder.mRefresh = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) convertView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // Resets visibilities so that a recycled row does not keep another stop's expanded text,
        // spinner, icons or next-bus lines.
        holder.mllLinkedLine.setVisibility(View.GONE);
        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);

        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);

        holder.mStopNameHead.setVisibility(View.GONE);
        holder.mLlNextBusInfo.setVisibility(View.GONE);
        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);

        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        if (mExtraStyle) {
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }
        try {
            // Measure the plate number height once and cache it
            if (mPlateNumHeight == null) {
                // The sample text only serves the measurement; the plate label is cleared again
                // further down this method.
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            // Removes the blinking "Predicting" animation that a recycled row may still carry.
            holder.mAdditionalMsg.setAlpha(1);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception e) {

        }


        StopInfo item = stopInfoList.get(position);

        // The single-route view hides the button and gives it the menu icon. The multi-route view
        // shows a filled or empty star, depending on whether "stopId:routeId" is a favorite.
        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);
            Drawable favoriteList = activity.getResources().getDrawable(R.drawable.menu48);
            holder.mFavorite.setImageDrawable(favoriteList);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);
            if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                Drawable favorite = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(favorite);
            } else {
                Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(favoriteEmpty);
            }
        }
        holder.item = item;
        // The next-bus part of plateNum is dropped when Config.showNextBus is "0" or the user
        // preference is off.
        String[] nextBusInfos = getNextBusInfo(item.plateNum);
        String plateNumSrc = nextBusInfos[0];
        String nextBusInfo = nextBusInfos[1];
        if (Config.showNextBus.equals("0")) {
            nextBusInfo = null;
        }
        if (!mShowNextBusFlag) {
            nextBusInfo = null;
        }

        try {
            // Linked-line, extra and middle styles share one frame: zero margins, a 5 dp margin
            // around the arrival text and no row padding. The linked-line strip appears only when
            // neither the route's linked-line mode nor the extra style applies. Otherwise the
            // vertical line, the text block and its pointer are used inside the style's border.
            if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || mExtraStyle || mIsMiddleType) {

                LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLayoutParams.setMargins(0, 0, 0, 0);
                holder.mllParentArrivalTime.setLayoutParams(llLayoutParams);
                RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                int paddingDp = 5;
                float density = mContext.getResources().getDisplayMetrics().density;
                int paddingPixel = (int) (paddingDp * density);
                llLayoutParamsArrivalTime.setMargins(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
                holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);
                holder.mAdaptor.setPadding(0, 0, 0, 0);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId) && !mExtraStyle) {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                } else {
                    if (mIsImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
                    Drawable bg;
                    if (mBorderBackground != null) {
                        bg = activity.getResources().getDrawable(mBorderBackground.intValue());
                    } else {
                        bg = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }
                    holder.mllParentArrivalTime.setBackground(bg);
                    LinearLayout.LayoutParams llLayoutParamsArrivalTime2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (!mExtraStyle) {
                        llLayoutParamsArrivalTime2.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(llLayoutParamsArrivalTime2);
                }
                // The extra style draws the arrival inside the line block, so the plain text and
                // its pointer are hidden and the style's line image is used.
                if (mExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(mVerticalImgLine));
                }
                if (mIsMiddleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }
                // Routes with these prefixes show none of the line decorations.
                if (item.routeId.startsWith("lot") || item.routeId.startsWith("wdc") || item.routeId.startsWith("wdt")) {
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }
            // Plain styles and linked-line routes have no pointer; the arrival text gets a 3 dp
            // left and 6 dp right margin.
            if ((!mIsBubbleType && !mExtraStyle && !mIsMiddleType) || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llLayoutParamsArrivalTime = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLayoutParamsArrivalTime.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(llLayoutParamsArrivalTime);
            }
            // Bubble style on Android 5.0 (API 21) and older shrinks the pointer image to 24 raw
            // pixels.
            if (mIsBubbleType) {
                String osVersion = android.os.Build.VERSION.RELEASE;
                if (android.os.Build.VERSION.SDK_INT <= 21) {
                    holder.mArrivalTimeImgTriangleSrc.getLayoutParams().height = 24;
                    holder.mArrivalTimeImgTriangleSrc.getLayoutParams().width = 24;

                }
            }
        } catch (Exception e) {

        }
        holder.mStopName.setSingleLine(false);


        // For the OCT group, the refresh and schedule buttons walk up at most ten parents to find
        // the view tagged with the row holder. Refresh downloads with type 2 and schedule with
        // type 1.
        if(DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View holder = (View) v.getParent();
                    int count = 0;
                    while(holder.getTag() == null && count < 10) {
                        holder = (View)holder.getParent();
                        ++count;
                    }
                    if(holder != null) {
                        ViewHolder viewHolder = (ViewHolder)holder.getTag();
                        enableDownloadLondonBusStatus(viewHolder, 2);
                    }
                }
            });
            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View holder = (View) v.getParent();
                    int count = 0;
                    while(holder.getTag() == null && count < 10) {
                        holder = (View)holder.getParent();
                        ++count;
                    }
                    if(holder != null) {
                        ViewHolder viewHolder = (ViewHolder)holder.getTag();
                        enableDownloadLondonBusStatus(viewHolder, 1);
                    }
                }
            });
        }
        // Favorite
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot") || CityGroups.isLOSGroupCity(item.routeId)) {
            // The left button is wired only for these route groups. In the single-route view it
            // opens the stop menu for its row. Otherwise it toggles the favorite: removal happens
            // at once, while adding goes through the folder picker, whose dismiss listener
            // repaints the star.
            holder.mFavorite.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StopInfo stopInfo = (StopInfo) v.getTag();
                    mClickedFavoriteStopView = v;
                    if (stopInfo == null) {
                        return;
                    }

                    if (mShowType == 0) {
                        View holder = (View) v.getParent();
                        int count = 0;
                        while(holder.getTag() == null && count < 10) {
                            holder = (View)holder.getParent();
                            ++count;
                        }
                        clickStop(holder, stopInfo);
                    } else {
                        ImageButton img = (ImageButton) v;
                        if (favoriteStop.keySet().contains(stopInfo.stopId + ":" + stopInfo.routeId)) {
                            favoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
                            FavoriteStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
                            Drawable favoriteList = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                            img.setImageDrawable(favoriteList);
                            ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();

                        } else {
                            SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
                            sfs.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, onAddFavoriteStopDismissListener);

                        }
                    }
                }
            });
        }


        // For realtime-detail route groups, tapping the arrival text, the line block or the icon
        // toggles the detail line through enableDownloadNYCBusStatus. The holder comes from each
        // view's tag, which is set further down in this method.
        if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(holder);
                    }
                }
            });
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                            enableDownloadNYCBusStatus(holder);
                        }
                    }
                });

            }
            holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.item.routeId.startsWith("bru") || holder.item.routeId.startsWith("wil") || holder.item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(holder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(holder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(holder.item.routeId) || holder.item.routeId.startsWith("bar") || holder.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(holder);
                    }
                }
            });
        }
        // Rows with a stop schedule for the shown direction, GTFS-supported cities and lon routes
        // toggle schedule detail instead. These listeners are set after the block above and
        // replace it where both apply. Because && binds before ||, the first two conditions form a
        // single term.
        if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("lon")) {
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    enableDownloadLondonBusStatus(holder, 0);
                }
            });
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 0);
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    enableDownloadLondonBusStatus(holder, 0);
                }
            });
        }
        // Routes starting with tmr open an external timetable PDF named by the last three
        // characters of stopLocationId. Ids of three characters or fewer do nothing.
        if (item.routeId.startsWith("tmr")) {
            holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    StopInfo si = holder.item;
                    if (si != null) {
                        if (si.stopLocationId.length() > 3) {
                            String stationId = si.stopLocationId.substring(si.stopLocationId.length() - 3);
                            String url = "http://web.metro.taipei/img/ALL/TTPDF/" + stationId + ".pdf";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(browserIntent);
                        }
                    }
                }
            });

            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        StopInfo si = holder.item;
                        if (si != null) {
                            if (si.stopLocationId.length() > 3) {
                                String stationId = si.stopLocationId.substring(si.stopLocationId.length() - 3);
                                String url = "http://web.metro.taipei/img/ALL/TTPDF/" + stationId + ".pdf";
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mContext.startActivity(browserIntent);
                            }
                        }
                    }
                });

            }

        }

        // Highlights stops near the user; other stops use the style's name color or black.
        convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        boolean inFareBuffer = isInFareBuffer(item);
        if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
        } else {
            if (mStopNameColor != null) {
                holder.mStopName.setTextColor(mStopNameColor.intValue());
            } else {
                holder.mStopName.setTextColor(Color.BLACK);
            }
            holder.mStopName.setBackground(null);
        }

        // In the single-route view, the LOS and NYC groups split the stop number off names shaped
        // "name#digits": "Main St#123" shows "Main St" with number "123". For wdt the number part
        // may start with other characters, and any "MTA_" in the name is removed first.
        if (mShowType == 0) {

            String stopNoHead = "";
            if (CityGroups.isLOSGroupCity(item.routeId) || CityGroups.isNYCGroupCity(item.routeId)) {
                String stopName = item.name();
                stopName = stopName.replace("MTA_", "");
                String stopNo = "";
                try {
                    String reg = "(.*?)#(\\d+$)";
                    if (item.routeId.startsWith("wdt")) {
                        reg = "(.*?)#(.*?\\d+$)";
                    }
                    Pattern pat = Pattern.compile(reg);
                    Matcher matcher = pat.matcher(stopName);
                    if (matcher.find()) {

                        stopName = matcher.group(1);
                        stopNo = matcher.group(2);
                    }
                } catch (Exception ex) {

                }

                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopNoHead + stopNo);
            } else if (item.routeId.startsWith("rom") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || item.routeId.startsWith("ptl") || item.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar")) {
                holder.mStopNo.setVisibility(View.VISIBLE);
                String stopName = item.name();
                String stopNo = item.stopLocationId.substring(3);
                if (item.routeId.startsWith("bar")) {
                    stopNo = item.stopLocationId.substring(3);
                    String[] temp2 = stopNo.split("\\.");
                    if (temp2.length >= 2) {
                        stopNo = temp2[1];
                    }

                } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
                    stopNo = item.stopLocationId.substring(3);
                    String temp2 = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopNo);
                    if (temp2 != null) {
                        stopNo = temp2;
                    }
                }
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopNoHead + stopNo);
                if (!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            } else {
                holder.mStopName.setText(item.name());
            }
        } else if (mShowType == 1) {
            // The multi-route view shows "to" plus the route's destination for direction 0 and its
            // departure otherwise; the listed groups also get a colored route badge.
            String showText = "";
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(item.routeId);
            if (ri != null) {
                if (item.goBack.equals("0")) {
                    showText += Translation.translation("to") + " " + ri.destination;
                } else {
                    showText += Translation.translation("to") + " " + ri.departure;
                }
            }

            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);

            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
            if (DownloadEstimateTime.isLOSGroupCity(item.routeId) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("nyc") || item.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar")) {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                String hasSpace = "";
                if (ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId)) {
                    hasSpace = " ";
                }

                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);


                holder.mStopNameHead.setText(hasSpace + item.routeName() + " ");
                holder.mStopName.setText(showText);


            } else {
                holder.mStopName.setText(item.routeName() + " " + showText);
            }
        }

        item.routeId.startsWith("sin");

        // A style color takes priority over the estimate-based color, and the same color is
        // applied to all three arrival texts.
        Integer color = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex);
        if (color == null) {
            color = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
        }

        holder.mArrivalTime.setTextColor(color.intValue());
        holder.mArrivalTimeTvLineMain.setTextColor(color.intValue());
        holder.mArrivalTimeTvLineSub.setTextColor(color.intValue());
        // Background drawables come in groups of three style indexes, so index 7 uses group 2.
        Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex / 3));
        holder.mArrivalTime.setBackground(backgroundDrawable);
        if (mIsBubbleType || mIsMiddleType) {
            holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, item.estimateTime, triangleType));

        }
        // The listeners above read the holder back from these tags. The tags are set on every bind
        // because rows are recycled.
        holder.mArrivalTime.setTag(holder);
        if (mExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {

            holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
            Drawable pointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, item.estimateTime, triangleType);
            if (pointerDrawable == null) {
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);

            } else {
                holder.mArrivalTimeImgTriangle.setBackground(pointerDrawable);
            }
        }
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);
        holder.mAdaptor.setTag(holder);
        holder.mFavorite.setTag(item);
        // The arrival text takes the stop name's layout height; fare and schedule rows below
        // enlarge it.
        holder.mArrivalTime.getLayoutParams().height = holder.mStopName.getLayoutParams().height;
        holder.bHasMRTFareInfo = false;


        // Schedule type "4" for the shown direction makes the row open fares instead of a
        // schedule.
        if (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)) {
            String schType = mDirHasArrivalTime.get(mGoBack);
            if (schType.equals("4")) {
                holder.bHasMRTFareInfo = true;
            }
        }


        // With fare data, the expand icon is shown at 25x25 raw pixels, and the arrival text
        // becomes 135 px tall outside the middle style. Every arrival target then opens the fare
        // dialog for this stop, replacing the listeners set above.
        if (holder.bHasMRTFareInfo) {
            if ((mAllSchedule != null && mAllSchedule.size() > 0 || mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                ArrayList<String> allSchedule = mAllSchedule != null ? mAllSchedule.get(mGoBack) : null;
                if ((allSchedule != null && allSchedule.size() > 0) || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                    if (!mIsMiddleType) {
                        holder.mArrivalTime.getLayoutParams().height = 135;
                    }
                    holder.mArrivalTimeImg.setBackground(drawable);

                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImg.getLayoutParams().height = 25;
                    holder.mArrivalTimeImg.getLayoutParams().width = 25;
                    holder.mArrivalTime.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            showMRTFareInfo(holder.item, "");
                        }
                    });
                    if (mExtraStyle) {
                        holder.mArrivalTimeTvLine.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                ViewHolder holder = (ViewHolder) v.getTag();
                                showMRTFareInfo(holder.item, "");
                            }
                        });
                    }
                    holder.mArrivalTimeImg.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            showMRTFareInfo(holder.item, "");
                        }
                    });

                }
            }
        }


        // Realtime-detail rows keep their state in nameEng. "0" is collapsed with a schedule icon,
        // "1" is loading with a spinner, and "2" is expanded with the detail text plus any
        // timetable cached in fullStopSchedule.
        if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            String timeTable = "";
            if (fullStopSchedule.containsKey(item.stopId)) {
                timeTable = fullStopSchedule.get(item.stopId);
            }
            // These rows wrap long names over several lines and narrow the arrival text to 2 ems.
            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.BLACK);
            }


            if (item.nameEng.equals("0")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(drawable);

                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if (item.nameEng.equals("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                // For these groups the detail starts with a red "Realtime" header, or "Next
                // Arrival" for bar. wil and ire show the platform text before the first "@@". CTA
                // and OCT rows with estimate -98 show the part after it, since the part before is
                // the time shown in the bubble.
                if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || CityGroups.isLOSGroupCity(item.routeId) || CityGroups.isNYCGroupCity(item.routeId)) {
                    String eng = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    if (item.routeId.startsWith("bar")) {
                        eng = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }
                    if (item.platform != null && !item.platform.isEmpty()) {
                        if (item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform.split("@@")[0] + timeTable));
                        } else if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform.split("@@")[1] + timeTable));
                        } else {
                            holder.mAdditionalMsg.setText(Html.fromHtml(eng + item.platform + timeTable));
                        }
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(eng + noEnRoute + timeTable));
                    }
                } else if (item.routeId.startsWith("lot") || item.routeId.startsWith("ctaL")) {
                    // lot and ctaL show platform as HTML without a header.
                    if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else if (item.platform != null && !item.platform.isEmpty()) {
                    // Other groups prefix the text with the part of stopLocationId after the first
                    // dot, taken after dropping the three-character prefix and "MTA_", or the last
                    // part when there is no dot.
                    String[] temp = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                    if (temp.length >= 2) {
                        holder.mAdditionalMsg.setText(temp[1] + "\n" + item.platform);

                    } else if (temp.length > 0) {
                        holder.mAdditionalMsg.setText(temp[temp.length - 1] + "\n" + item.platform);
                    }
                } else {
                    String[] temp = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                    if (temp.length >= 2) {
                        holder.mAdditionalMsg.setText(temp[1] + "\n" + noEnRoute);
                    } else if (temp.length > 0) {
                        holder.mAdditionalMsg.setText(temp[temp.length - 1] + "\n" + noEnRoute);
                    }
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(drawable);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);
                if(DownloadEstimateTime.isOCTGroupCity(item.stopId) ) {
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }

            } else if (item.nameEng.equals("1")) {
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }

        } else if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")) {
            // When the first city id is hkb, the bubble shows the stop's position counted from the
            // first row: with sequence numbers starting at 101, stop 105 shows 5. A fixed estimate
            // of 600 picks its color and pointer.
            int seq = stopInfoList.get(position).sequenceNo - stopInfoList.get(0).sequenceNo + 1;


            Drawable drawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex / 3));
            if (mExtraStyle) {
                holder.mArrivalTimeTvLine.setBackground(drawable);
                holder.mArrivalTimeTvLineMain.setText(seq + "");
                Drawable pointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, triangleType);
                if (pointerDrawable == null) {
                    holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);

                } else {
                    holder.mArrivalTimeImgTriangle.setBackground(pointerDrawable);
                }

            } else {
                holder.mArrivalTime.setBackground(drawable);
                if (mIsBubbleType) {
                    holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, triangleType));

                }
                holder.mArrivalTime.setText(seq + "");
            }


        } else if (mNextBusTime != null && position < mNextBusTime.size() && (item.estimateTime == -1 || item.estimateTime == -99) && !mNextBusTime.get(position).isEmpty()) {


            // With no live estimate (-1 or -99), the non-empty departure time from mNextBusTime
            // for this position is shown instead.
            if (mExtraStyle) {
                holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
            } else {
                holder.mArrivalTime.setText(mNextBusTime.get(position));
            }

        } else if (item.routeId.startsWith("sin")) {

                // sin rows format the estimate with their download queue id.
                if(mExtraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }

        } else if ((item.routeId.startsWith("kmr") || item.routeId.startsWith("tmr") || item.routeId.startsWith("tam")) && position == 0) {

                // The first row of routes starting with kmr, tmr or tam carries a label instead of
                // an estimate.
                if(mExtraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(Translation.translation("捷運\n預計\n行車\n時間"));
                } else {
                    holder.mArrivalTime.setText(Translation.translation("捷運預計行車時間"));
                }

        } else if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
            // A -98 row in these groups shows the first five characters of the text before "@@".
            String msg = item.platform;
            String[] msg2 = msg.split("@@");

                if(mExtraStyle)
                {
                    holder.mArrivalTimeTvLineMain.setText(msg2[0].substring(0, 5));
                } else {
                    holder.mArrivalTime.setText(msg2[0].substring(0, 5));
                }


        } else if (item.estimateTime == -98 && item.platform != null) {
            // Other -98 rows show the text before "@@" and, when present, the part after it as
            // HTML detail.
            String msg = item.platform;
            String[] msg2 = msg.split("@@");
                if(mExtraStyle)
                {
                    holder.mArrivalTimeTvLineMain.setText(msg2[0]);
                } else {
                    holder.mArrivalTime.setText(msg2[0]);
                }

            if (msg2.length > 1) {
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                holder.mAdditionalMsg.setText(Html.fromHtml(msg2[1]));
            }
        } else if (item.routeId.startsWith("ptl")) {
                if(mExtraStyle)
                {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), mCircleDigitFontSize, arrivalTimeText);

                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }
        } else {
                if(mExtraStyle)
                {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, mCircleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
                }

        }


        // Schedule-detail rows also follow nameEng: the direction with a stop schedule (except sin
        // and the LOS group), GTFS cities and lon. "0" shows the expand icon and makes the bubble
        // 115 px tall, "2…" shows the detail text with the collapse icon, and "1" shows the
        // spinner.
        if (((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) && !item.routeId.startsWith("sin") && !CityGroups.isLOSGroupCity(item.routeId)) || (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) || item.routeId.startsWith("lon")) {

            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));


            if (item.nameEng != null && item.nameEng.equals("0")) {
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("sin") || CityGroups.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(drawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if (!mIsMiddleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                if (!mIsMiddleType && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                holder.mPlateNum.setVisibility(View.VISIBLE);

            } else if (item.nameEng != null && (item.nameEng.startsWith("2"))) {

                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("lon")) {
                    // An expanded row's nameEng holds "2" followed by the cached HTML, so
                    // substring(1) restores it. A bare "2" means nothing was found.
                    if (item.nameEng.length() < 2) {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }
                } else {
                    if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(drawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || item.routeId.startsWith("sin") || CityGroups.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
            } else if (item.nameEng != null && item.nameEng.equals("1")) {


                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }

        // tmr rows without fare info show the expand icon that goes with their PDF link.
        if (item.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo) {
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
            holder.mArrivalTimeImg.setBackground(drawable);

            holder.mArrivalTimeImg.getLayoutParams().height = 25;
            holder.mArrivalTimeImg.getLayoutParams().width = 25;
        }

        // The plate label is cleared and restyled as a red button. The blocks below fill it only
        // when a plate, a sin service code, a prediction or a fare applies.
        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));


        holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        // The platform badge appears only for routes outside this long prefix list; lon uses its
        // own circle drawable.
        if (!(item.routeId.startsWith("tmr") || item.routeId.startsWith("tam") || item.routeId.startsWith("kmr") || item.routeId.startsWith("htp") || item.routeId.startsWith("kee") || item.routeId.startsWith("hkb") || item.routeId.startsWith("hkg") || item.routeId.startsWith("hkt") || item.routeId.startsWith("hkf") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || item.routeId.startsWith("tpe") || item.routeId.startsWith("ntp") || item.routeId.startsWith("tao") || item.routeId.startsWith("tai") || item.routeId.startsWith("hua") || item.routeId.startsWith("yil") || item.routeId.startsWith("nan") || item.routeId.startsWith("chc") || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi") || item.routeId.startsWith("yun") || item.routeId.startsWith("mia") || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc") || item.routeId.startsWith("pin") || item.routeId.startsWith("pen") || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn") || item.routeId.startsWith("tan") || item.routeId.startsWith("kin") || item.routeId.startsWith("int")) && !CityGroups.isLOSGroupCity(item.routeId) && !CityGroups.isNYCGroupCity(item.routeId) && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(item.routeId) && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot")) {

            if (item.platform != null && !item.platform.isEmpty()) {
                if (item.routeId.startsWith("lon")) {
                    holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));

                } else {
                    holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));

                }
                holder.mPlatform.setVisibility(View.VISIBLE);
                holder.mPlatform.setText(item.platform);
            }
        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }
        // Fare-section stops reuse the platform badge for the section label at 22 px, replacing
        // any platform text.
        if (inFareBuffer) {
            holder.mPlatform.setVisibility(View.VISIBLE);
            holder.mPlatform.setText(Translation.translation("分段區間"));
            holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);

        }
        // Sets name sizes per group; the style's font size set right after these takes precedence
        // for the stop name.
        if (CityGroups.isLOSGroupCity(item.routeId) || item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));

            holder.mStopName.setSingleLine(false);
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (item.routeId.startsWith("bru") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") || CityGroups.isNYCGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (Config.bDisplaySmallFont && !CityGroups.isLOSGroupCity(item.routeId) && !CityGroups.isNYCGroupCity(item.routeId) && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(item.routeId) && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar") && !item.routeId.startsWith("ire") && !item.routeId.startsWith("wil") && !item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        }



        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mFontSize));

        // For sin, a plate-like code shows as a colored dot: first character "0" is green, "1"
        // orange, anything else red. A last character "1" adds a wheelchair icon, so "01" is a
        // green dot with a wheelchair.
        if (item.routeId.startsWith("sin") && plateNumSrc != null && !plateNumSrc.isEmpty() && item.estimateTime >= 0) {
            holder.mPlateNum.setText("");
            if (plateNumSrc.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));

            } else if (plateNumSrc.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));

            } else {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));

            }
            if (plateNumSrc.endsWith("1")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
            }
        } else if (item.routeId.startsWith("smr")) {
            // Routes starting with smr show only a schedule icon in place of all arrival views.
            holder.mArrivalTime.setVisibility(View.GONE);
            holder.mArrivalTimeTvLine.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
            holder.mArrivalTimeImgLine.setVisibility(View.GONE);
            holder.mArrivalTimePb.setVisibility(View.GONE);
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            holder.mllLinkedLine.setVisibility(View.GONE);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
            holder.mArrivalTimeImg.setBackground(drawable);
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }

        if (mIsMiddleType) {
            holder.mStopName.setSingleLine(false);
        }
        if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }


        // Plates from the stop's own data for the listed prefixes. A "@@" prefix or the
        // LowFloorBus check marks a low-floor bus with a wheelchair icon, names containing ">r<"
        // get a ferry icon, and the rest a bus icon. The car-info hint is skipped for lon.
        if ((item.routeId.startsWith("htp") || item.routeId.startsWith("rom") || item.routeId.startsWith("tao") || item.routeId.startsWith("tai") || item.routeId.startsWith("hua") || item.routeId.startsWith("yil") || item.routeId.startsWith("nan") || item.routeId.startsWith("chc") || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi") || item.routeId.startsWith("yun") || item.routeId.startsWith("mia") || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc") || item.routeId.startsWith("pin") || item.routeId.startsWith("pen") || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn") || item.routeId.startsWith("tan") || item.routeId.startsWith("kin") || item.routeId.startsWith("int") || item.routeId.startsWith("ntp") || item.routeId.startsWith("kee") || item.routeId.startsWith("lon") || CityGroups.isLOSGroupCity(item.routeId) || (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11)) || (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))) && plateNumSrc != null && !plateNumSrc.isEmpty()) {
            boolean bLowFloor = false;
            String plateNum = plateNumSrc;
            if (plateNum.startsWith("@@")) {
                bLowFloor = true;
                plateNum = plateNum.replace("@@", "");
            }
            if (LowFloorBus.isLowFloorBus(plateNum)) {
                bLowFloor = true;
            }
            holder.mPlateNum.setText(plateNum);
            if (item.name().contains(">r<")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
            } else if (bLowFloor) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
            }
            holder.mPlateNum.setOnClickListener(clickPlateNum);
            holder.mPlateNum.setTag(item);
            if (!item.routeId.startsWith("lon")) {
                showCarInfoHint();
            }
        }
        // Next-bus text has the form "id@time@@id@time", and up to two entries are shown.
        // "SG1@5@@ABC@12" gives an amber dot with 5 minutes, then 12 minutes followed by "(ABC)".
        if (nextBusInfo != null && !nextBusInfo.isEmpty()) {
            String[] temp = nextBusInfo.split("@@");
            String nextBus = "";
            String next2Bus = "";
            // An entry without an "@" leaves its line empty.
            for (int i = 0; i < 2 && i < temp.length; i++) {
                String[] temp2 = temp[i].split("@");
                if (temp2.length >= 2) {
                    if (i == 0) {
                        nextBus = formatNextBusString(mLanguage, temp2[0], temp2[1]);
                    } else {
                        next2Bus = formatNextBusString(mLanguage, temp2[0], temp2[1]);
                    }
                }
            }
            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(next2Bus));
        }


        // Plates near the stop override the stop's own plate, one per line. A single low-floor
        // plate switches the icon to a wheelchair for the whole label.
        if (mBusNearStopInfo != null && !(item.routeId.startsWith("lon") || CityGroups.isLOSGroupCity(item.routeId) || item.routeId.startsWith("sin") || item.routeId.startsWith("lot"))) {
            HashSet<String> plateNums;
            if (item.routeId.startsWith("nyc")) {
                plateNums = mBusNearStopInfo.get(item.stopLocationId);
            } else {
                plateNums = mBusNearStopInfo.get(item.stopId);
            }
            if (plateNums != null) {
                boolean bLowFloor = false;
                StringBuilder sb = new StringBuilder();
                for (String plateNum : plateNums) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    if (plateNum.startsWith("@@")) {
                        bLowFloor = true;
                        plateNum = plateNum.replace("@@", "");
                    }
                    if (LowFloorBus.isLowFloorBus(plateNum)) {
                        bLowFloor = true;
                    }
                    sb.append(plateNum);
                }
                boolean show = true;
                if (show || item.routeId.startsWith("ptl") || CityGroups.isNYCGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId) || item.routeId.startsWith("bar") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                    holder.mPlateNum.setText(sb.toString());
                    if (bLowFloor) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                    }
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                    showCarInfoHint();
                }
            }
        }

        // When the first row has no estimate (-99 or -1) and departure prediction data exists, the
        // plate label becomes a "Predict" button. After it is tapped, the row shows a blinking
        // "Predicting" line until platform text arrives.
        if (mEstimatedDepart != null && mEstimatedDepart.hasEstimatedDepart && (item.estimateTime == -99 || item.estimateTime == -1) && position == 0) {
            if (!bShowEstimatedDepart) {

                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));

                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);

                holder.mPlateNum.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        try {
                            bShowEstimatedDepart = true;
                            // Arrival times for all stops are refreshed before
                            // setEstimatedDepartTime computes predictions from them.
                            Util.refreshArrivalTime(stopInfoList);
                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();
                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {

                        }

                    }
                });
            } else {
                if (item.platform == null || item.platform.isEmpty()) {
                    try {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
                        // 300 ms fades that start after 20 ms, reverse and repeat without end; the
                        // animation is removed when the row is bound again.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(300); //You can manage the blinking time with this parameter
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        holder.mAdditionalMsg.startAnimation(anim);
                    } catch (Exception ex) {

                    }
                }
            }
        }

        // Routes whose id starts with hk show platform as a "$" fare on a white label.
        if (item.routeId.startsWith("hk") && item.platform != null && !item.platform.isEmpty()) {
            holder.mPlateNum.setVisibility(View.VISIBLE);
            holder.mPlateNum.setText("$" + item.platform);
            holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
            holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));

        }

        return convertView;
    }

	public void updateShowNextBusFlag() {
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
	}
	
	/**
	 * Formats one next-bus entry as HTML: a colored dot, then the time, with the minute unit
	 * appended when the time has no colon. Ids starting "SG" use their third character for the dot
	 * color ("1" amber, "2" red, otherwise green) and leave the id out. Other ids follow in
	 * parentheses, with "atdepot" replaced by a not-departed text. ("SG2", "7") gives a red dot
	 * and 7 with the unit.
	 */
	public static String formatNextBusString(String language, String tplaId, String ets) {
		if (!ets.contains(":")) {
			ets += Translation.translation(language, "分", "min");
		}
		String col = "#99ff99";
		String ret = null;
		if (tplaId.startsWith("SG")) {
			String trafficType = tplaId.substring(2, 3);
			if (trafficType.equals("1")) {
				col = "#ffc200";
			} else if (trafficType.equals("2")) {
				col = "#dc1000";
			}
			ret =  "<font color=\"" + col + "\">●</font>" + ets;
		} else {
			if (tplaId.toLowerCase().contains("atdepot")) {
				tplaId = Translation.translation(language, "未發車", "AtDepot");
			}
			ret = "<font color=\"" + col + "\">●</font>" + ets + "(" + tplaId + ")";
		}
		return ret;
	}

	/**
	 * True once the predictor reports data; any exception reads as false.
	 */
	public boolean hasEstimatedDepartInfo() {
		boolean ret = false;
		try {
			if (mEstimatedDepart != null && 
				mEstimatedDepart.hasEstimatedDepart == true) {
				ret = true;
			}
		} catch (Exception ie) {}
		return ret;
	}
	
	// nameEng holds the row's detail state here: "0" collapsed, "1" loading, "2" expanded
	public void showTTCBusDetailStatus(ViewHolder holder) {
		StopInfo si = holder.item;
		// A collapsed row expands to its platform HTML or to noOtherRoute. An expanded row
		// collapses, and the list is redrawn.
		if (si.nameEng.equals("0")) {
			si.nameEng = "2";
			holder.mArrivalTimePb.setVisibility(View.GONE);
			holder.mPlateNum.setVisibility(View.GONE);
			Drawable backDrawable = activity.getResources().getDrawable(R.drawable.collapse);
			holder.mArrivalTimeImg.setBackground(backDrawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mAdditionalMsg.setVisibility(View.VISIBLE);
			if (si.platform != null && !si.platform.isEmpty()) {
				holder.mAdditionalMsg.setText(Html.fromHtml(si.platform));
			} else {
				holder.mAdditionalMsg.setText(noOtherRoute);
			}
		} else if (si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable backDrawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(backDrawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mPlateNum.setVisibility(View.VISIBLE);
			
			si.nameEng = "0";
			notifyDataSetChanged();
		}
	}
	

	/**
	 * Handles the schedule detail toggle. Types 1 (schedule) and 2 (refresh) download every time
	 * without changing state. Type 0 moves "0" to "1" and downloads, or collapses a "2…" row back
	 * to "0". A row that is loading ("1") or has a null nameEng is left alone.
	 */
	public void enableDownloadLondonBusStatus(ViewHolder holder, int getScheduleType) {
		StopInfo si = holder.item;
		if (getScheduleType > 0) {
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			new DownloadNYCBusEstimateTime(holder, getScheduleType).execute();
		} else if (si.nameEng != null && si.nameEng.equals("0")) {
			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}
			new DownloadNYCBusEstimateTime(holder, getScheduleType).execute();
			
		} else if (si.nameEng != null && si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable backDrawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(backDrawable);
			if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) ||
				DownloadEstimateTime.isSupportedGFTSCity(si.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mPlateNum.setVisibility(View.VISIBLE);
			
			si.nameEng = "0";
			notifyDataSetChanged();
		}
	}
	

	/**
	 * Toggles realtime detail. "0" becomes "1", hides the arrival text and starts a download.
	 * Exactly "2" removes the stop from the periodic download queue, restores the schedule icon
	 * and goes back to "0". Other values do nothing.
	 */
	public void enableDownloadNYCBusStatus(ViewHolder holder) {
		StopInfo si = holder.item;
		if (si.nameEng.equals("0")) {
			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("") ;
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			new DownloadNYCBusEstimateTime(holder, 0).execute();
		}  else if (si.nameEng.equals("2")) {
			Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(si);
			holder.mAdditionalMsg.setVisibility(View.GONE);
			holder.mArrivalTime.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("▼");
            holder.mPlateNum.setVisibility(View.VISIBLE);
			Drawable backDrawable = activity.getResources().getDrawable(R.drawable.schedule);
			holder.mArrivalTimeImg.setBackground(backDrawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			if (mShowType == 0) {
				holder.mFavorite.setVisibility(View.GONE);
				holder.mRefresh.setVisibility(View.GONE);
				holder.mShowSchedule.setVisibility(View.GONE);
			}

			si.nameEng = "0";
		}
	}
	
	/**
	 * Returns timetable HTML to append to realtime text, or "" when none applies. OCT group ids
	 * fetch it only for schedule type 1, CTA group ids for every type, and any exception yields
	 * "".
	 */
	public String getGTFSStopSchedule(String mRouteIdStopLocationId, StopInfo mStopInfo, int mGetScheduleType) {
		String mGFTSStopSchedule = "";
		try {
			if (DownloadEstimateTime.isOCTGroupCity(mRouteIdStopLocationId)) {
				if (mGetScheduleType == 1) {
					mGFTSStopSchedule = GtfsStopScheduleLookup.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, mStopInfo.sequenceNo);
				} else if (mGetScheduleType == 0) {
					mGFTSStopSchedule = "";
				}
			}
			if (DownloadEstimateTime.isCTAGroupCity(mRouteIdStopLocationId)) {
				mGFTSStopSchedule = GtfsStopScheduleLookup.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, mStopInfo.sequenceNo);
			}
		} catch (Exception ie) {
		}
		return mGFTSStopSchedule;
	}

	/**
	 * The view's tag has to be a ViewHolder; otherwise the tap is ignored.
	 */
	public void clickStop(View view, final StopInfo stopInfo) {
		try {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			clickStop(viewHolder, stopInfo);
		} catch (Exception ie) {}
	}

	/**
	 * Opens the stop action menu. It records the stop and its row for the button handlers and
	 * reuses the map view owned by the activity. It shows or hides buttons per city and schedule
	 * data, sets a title with the stop number where the city uses one, and moves the map to the
	 * stop.
	 */
	public void clickStop(final ViewHolder viewHolder, final StopInfo stopInfo) {
		try {
			mClickedViewHolder = viewHolder;
			mClickedStopInfo = stopInfo;
			RouteStopActivity rsa = (RouteStopActivity) activity;
			View dialogView = rsa.initializeGoogleMap();
			// A view can have only one parent, so the shared map view is detached from the
			// previous menu before it is added to this one.
			if (dialogView != null) {
				ViewGroup pView = (ViewGroup) dialogView.getParent();
				if (pView != null) {
					pView.removeView(dialogView);
				}
			}
        	AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        	builderSingle.setView(dialogView);
        	Button btn2 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopNearShop);
        	btn2.setOnClickListener(clickNearShop);
			try {
	        	btn2 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopBike);
				if (btn2 != null) {
	            	btn2.setOnClickListener(clickRouteStopBike);
	    			if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
	    	        	String bikekeyword = mContext.getResources().getString(R.string.bikekeyword);
	    	        	String showKeyword = Translation.translation(mLanguage, "腳踏車", "Bike");
	    	        	if (bikekeyword != null && !bikekeyword.isEmpty()) {
	    	        		showKeyword = bikekeyword;
	    	        	}
	    				btn2.setText(Translation.translation(mLanguage, "附近的" + showKeyword + "租借站即時資訊", "Nearby " + showKeyword + " Station"));
	    			} else {
						btn2.setVisibility(View.GONE);
	    			}
				}
			} catch (Exception e1) {}
        	btn2 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopSchedule);
        	btn2.setVisibility(View.GONE);
    		// The schedule button needs type "1" for the shown direction; direction 1 with no type
    		// of its own uses direction 0's. GTFS cities and lon show it in any case.
    		if (mHasStopSchedule != null && 
    			mHasStopSchedule.containsKey(mGoBack) &&
    			mDirHasArrivalTime != null) {
    			String schType = mDirHasArrivalTime.get(mGoBack);
    			if (schType == null && mGoBack.equals("1")) {
    				schType = mDirHasArrivalTime.get("0");
    			}
	        	if (schType != null && schType.equals("1")) {
	        		btn2.setOnClickListener(clickRouteStopSchedule);
	        		btn2.setVisibility(View.VISIBLE);
	        	}
    		}
        	if (DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)) {
        		btn2.setOnClickListener(clickRouteStopSchedule);
        		btn2.setVisibility(View.VISIBLE);
        	}
        	if (mClickedStopInfo.routeId.startsWith("lon")) {
        		btn2.setOnClickListener(clickRouteStopSchedule);
        		btn2.setVisibility(View.VISIBLE);
        	}
        	TextView btn3 = (TextView) dialogView.findViewById(R.id.tvBtnRouteStopFullMap);
        	btn3.setOnClickListener(clickStopMap);
        	
        	btn3 = (TextView) dialogView.findViewById(R.id.tvBtnRouteStopStreetView);
        	btn3.setOnClickListener(clickStopStreetView);
        	
        	Button btn4 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopOtherBus);
        	btn4.setOnClickListener(clickRouteStopOtherBus);
        	
        	btn4 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopFavoriteStop);
        	btn4.setOnClickListener(clickAddFavoriteStop);

        	btn4 = (Button) dialogView.findViewById(R.id.btnAdaptorRouteStopArrivalNotification);
        	btn4.setOnClickListener(clickBusStopArrivalNotification);
			try {
				String osVersion = Build.VERSION.RELEASE;
				// Arrival alerts are hidden below Android 5.0, for GTFS cities and when the first
				// city id is hkb.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || 
						DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId) ||
						(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))) {
					btn4.setVisibility(View.GONE);
				}
			} catch (Exception ie) {}

        	// direction for route stop
        	TextView tv = (TextView) dialogView.findViewById(R.id.tvBtnRouteStopDirection);
        	tv.setOnClickListener(clickDirectionPlan);
        	View titleView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
        	LinearLayout lineTitle = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
        	lineTitle.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView titleTV = (TextView) titleView.findViewById(R.id.tvCustomTitle);
			String cityCode = stopInfo.routeId.substring(0, 3);
			try {				
				if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || 
					DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("bar")) {
					LinearLayout arrivalLayout = (LinearLayout) dialogView.findViewById(R.id.llAdaptorRouteStopArrivalTime);
					arrivalLayout.setVisibility(View.VISIBLE);
					TextView arrivalTime = (TextView) dialogView.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
					if (stopInfo.estimateTime == -98 && 
						stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
						String[] arrStr = stopInfo.platform.split("@@");
						arrivalTime.setText(arrStr[0].substring(0, 5));
					} else {
						arrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
					}
					Drawable background2 = ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, stopInfo.estimateTime);
					arrivalTime.setBackground(background2);
					TextView nextArrival = (TextView) dialogView.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
					nextArrival.setText(Translation.translation(mLanguage, "下一班車:", "Next Arrival:"));
				}
				Button btnTrainTransfer = (Button) dialogView.findViewById(R.id.btnAdaptorBusStopTrainTransfer);
				btnTrainTransfer.setOnClickListener(clickTrainTransfer);
				if (TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))) {
					btnTrainTransfer.setVisibility(View.VISIBLE);
				} else {
					btnTrainTransfer.setVisibility(View.GONE);
				}
				// The lookup fills jObj with rail stations within
				// ShowDetailInfo.NearestMRTDistance. A key tmr, tam or kmr switches the label to
				// one that includes MRT transfers.
				JSONObject jObj = new JSONObject();
				MrtNearestStationLookup.getMRTNearestStation(mClickedStopInfo.lat(), mClickedStopInfo.log(), jObj, ShowDetailInfo.NearestMRTDistance);
				if (jObj != null && (jObj.has("tmr") || jObj.has("tam") || jObj.has("kmr"))) {
					btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵/捷運規劃", "Direction to Nearest Train Station"));
				} else {
					btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵路線規劃", "Direction to Nearest Train Station"));
				}
			} catch(Exception ie) {}
            // The title uses the name before any "#". OCT appends its mapped stop number, and the
            // listed groups append the part of stopLocationId after the first dot, so "bar12.345"
            // adds "#345".
            String name = stopInfo.name().split("#")[0];
			if (DownloadEstimateTime.isOCTGroupCity(cityCode)) {
				String locId = stopInfo.stopLocationId.substring(3);
				String locIdEx = (String) ReadBusInfoDB.londonLaptIdStopId.get(locId);
				if (locIdEx != null) {
					locId = locIdEx;
				}
            	titleTV.setText(name + "\n#" + locId);
			} else if (DownloadEstimateTime.isCTAGroupCity(cityCode) || 
					cityCode.equals("bar") || cityCode.equals("ire") || cityCode.equals("wil") ||
					cityCode.equals("ptl") ||  cityCode.equals("sin")) {
				String[] temp = stopInfo.stopLocationId.substring(3).split("\\.");
				if (temp.length >= 2)
					titleTV.setText(name + "\n#" + temp[1]);
				else if (temp.length > 0)
					titleTV.setText(name + "\n#" + temp[temp.length-1]);
			} else {
				titleTV.setText(name);
			}
        	builderSingle.setCustomTitle(titleView);

			// The first menu requests the map asynchronously, and its markers come from
			// onMapReady. Later menus draw on the stored map at once.
			try {
				if (mMap == null) {
					FragmentActivity fa = (FragmentActivity) activity;
		    		SupportMapFragment mapFragment = (SupportMapFragment) fa.getSupportFragmentManager()
		    				.findFragmentById(R.id.routestopmap);
		    		mapFragment.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			} catch (Exception ie) {
			}
			// After the menu is shown, its window is widened to full width while keeping its
			// content height.
			dialog = builderSingle.show();
			// set dialog to full size
			try {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e1) {}
			// The key listener consumes every key and closes the menu on Back.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface arg0, final int keyCode, final KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					return true;
				}
			});
			
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}


	/**
	 * Opens a vendor permission editor for this package, trying two activity names in turn. If
	 * both fail to start, it falls back to the standard app-details settings screen.
	 */
	private void onDisplayPopupPermission() {
		try{
			Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");  
			localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");  
			localIntent.putExtra("extra_pkgname", mContext.getPackageName());
			mContext.startActivity(localIntent);
		} catch (Exception ie) {
			try {
				Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				localIntent.putExtra("extra_pkgname", mContext.getPackageName());
				mContext.startActivity(localIntent);
			} catch (Exception e1) {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
				intent.setData(uri);
				mContext.startActivity(intent);
			}

		}
	}

	/**
	 * Keeps the map for later menus and draws the clicked stop's markers.
	 */
	@Override
    public void onMapReady(GoogleMap googleMap) {
		try {
			mMap = googleMap;
			mMap.setIndoorEnabled(false);
			showMapMarkerInfo(mMap);
		} catch (Exception ie) {
		}
    }

	/**
	 * Marks the clicked stop plus same-direction stops that are either closer than 500 by
	 * GPSDistance.GetDistance or within 2 sequence numbers (1 when the language is English). A
	 * clicked stop 10 therefore adds stops 8 to 12. d1Base is the lowest return-direction number,
	 * used to renumber labels.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		if (map != null) {
			try {
				StopInfo startStopInfo = mClickedStopInfo;
				if (startStopInfo != null) {
					int d1Base = 10000;
					ArrayList<StopInfo> arrStopInfo = new ArrayList<StopInfo>();
					arrStopInfo.add(startStopInfo);
					double gpsRange = 500.0d;
					// d1Base is computed over every stop in the list, but only return stops lower
					// it.
					for (int i = 0; i < stopInfoList.size(); ++i) {
						StopInfo s = stopInfoList.get(i);
						if (s.sequenceNo < d1Base && s.goBack.equals("1")) {
							d1Base = s.sequenceNo;
						}
						if (s.goBack.equals(startStopInfo.goBack)) {
							if (s.sequenceNo != startStopInfo.sequenceNo) {
								double d = GPSDistance.GetDistance(startStopInfo.lat(),
										             startStopInfo.log(),
										             s.lat(),
										             s.log());
								int range = 2;
								if (mLanguage.toLowerCase().contains("en")) {
									range = 1;
								}
								if (d < gpsRange ||
									(s.sequenceNo >= startStopInfo.sequenceNo-range &&
									 s.sequenceNo <= startStopInfo.sequenceNo+range)) {
									arrStopInfo.add(s);
								}
							}
						}
					}
					showMarkerInfo(map, arrStopInfo, startStopInfo.sequenceNo, d1Base);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startStopInfo.lat(), startStopInfo.log()), 15));
				}
			} catch (Exception ie) {
			}
		}
	}

    /**
     * Clears the map and adds one labelled marker per stop, red for the clicked one and green
     * otherwise, plus the user's location as the last marker. Return-direction stops are
     * renumbered from 1: with base 101, stop 103 is labelled "[3]". Without a known location, the
     * user marker sits at 0,0.
     */
    public void showMarkerInfo(GoogleMap map, ArrayList<StopInfo> siList, int markIndex, int minD1Base) {
        try {
            map.clear();
            double lat = 0, log = 0;
            try {
                RouteStopActivity rsa = (RouteStopActivity) activity;
                LatLng latLng = rsa.getCurrentLocation();
                if (latLng != null) {
                    lat = latLng.latitude;
                    log = latLng.longitude;
                }
            } catch (Exception e) {
            }
            // The loop runs one more time than the stop count; the extra index adds the user's
            // location marker.
            for (int i = 0; i < siList.size() + 1; i++) {
                MarkerOptions mOptions = new MarkerOptions();
                if (i == siList.size()) {
                    String name = Translation.translation(mLanguage, "目前位置", "Current Location");
                    mOptions.position(new LatLng(lat, log));
                    mOptions.snippet(name);
                    IconGenerator ig = new IconGenerator(mContext);
                    ig.setImageType(R.drawable.markerhere48);
                    ig.setBackground(null);
                    ig.setTextColor(Color.parseColor("#0000aa"));
                    ig.setTextSize(10);
                    ig.setContentPadding(2, 0, 2, 0);
                    mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
                    map.addMarker(mOptions);
                } else {
                    StopInfo si = siList.get(i);
                    mOptions.position(new LatLng(si.lat(), si.log()));
                    mOptions.snippet(si.name());
                    IconGenerator ig = new IconGenerator(mContext);
                    if (si.sequenceNo == markIndex) {
                        ig.setStyle(IconGenerator.STYLE_RED);
                        ig.setTextSize(10);
                    } else {
                        ig.setStyle(IconGenerator.STYLE_GREEN);
                        ig.setTextSize(9);
                    }
                    ig.setContentPadding(2, 0, 2, 0);
                    int seq = si.sequenceNo;
                    if (si.goBack.equals("1")) {
                        seq = seq - minD1Base + 1;
                    }
                    mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon("[" + seq + "] " + si.name())));
                    mOptions.title(si.name());
                    map.addMarker(mOptions);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the minutes and continues only when the overlay permission helper returns true.
     * mMinutes stays set for a later call to setArrivalTimeNotificationInside.
     */
    public void setArrivalTimeNotification(int minutes) {
        try {
            mMinutes = minutes;
            GetPermission gp = new GetPermission();
            if (gp.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, RouteStopActivity.REQUEST_CODE_ARRIVALNOTIFICATION)) {
                setArrivalTimeNotificationInside();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the alert under "stopId:routeId", starts the notification service and shows the
     * explanation unless the user has opted out of it.
     */
    public void setArrivalTimeNotificationInside() {
        try {
            StopInfo si = mClickedStopInfo;
            BusArrivalTimeStop.add(si.stopId + ":" + si.routeId, "" + mMinutes);
            BusArrivalNotification.startService(mContext);
            showArrivalServiceAlertMessage("公車到站時間提醒資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍可隨時檢視公車動態\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選全部取消來關閉本項背景服務", "Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
        } catch (Exception e) {

        }
    }

    /**
     * Opens the transfer view for stops near this one: within 250, or 500 for the rail prefixes
     * tmr, kmr and tam. Nothing opens when no stop is found. Index 0 of the name and coordinate
     * arrays is a "current location" entry with zero coordinates.
     */
    public void showOneStop(StopInfo stopInfo) {
        try {
            String routeId = stopInfo.routeId;
            double radius = 250;// meters to find transfer stop
            String showTransferRoute = "1";
            if (routeId.startsWith("tmr") || routeId.startsWith("kmr") || routeId.startsWith("tam")) {
                radius = 500;// meters to find transfer stop
                showTransferRoute = "1";
            }
            String name = stopInfo.name();
            String stopLocationId = stopInfo.stopLocationId;
            ArrayList<StopInfo> newStopInfoList = Util.getTransferStopInfo(stopInfo.lat(), stopInfo.log(), radius);
            if ((newStopInfoList == null) || (newStopInfoList.isEmpty())) return;
            double latStop = stopInfo.lat();
            double logStop = stopInfo.log();
            Intent intent = new Intent(mContext, ShowOneStopActivity.class);
            intent.putExtra("StopInfoList", newStopInfoList);
            if (showTransferRoute != null) {
                intent.putExtra("ShowTransferRoute", showTransferRoute);
            } else {
                intent.putExtra("RouteID", stopLocationId);
            }
            intent.putExtra("Radius", radius);
            intent.putExtra("StopName", new String[]{Translation.translation("目前位置"), name});
            intent.putExtra("Lagitude", new double[]{0, latStop});
            intent.putExtra("Logitude", new double[]{0, logStop});
            intent.putExtra("Language", mLanguage);

            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Nearby places around the stop, starting with the first category.
     */
    public void showNearbySight(StopInfo stopInfo) {
        Intent intent = new Intent(mContext, NearbyActivity.class);
        intent.putExtra("lagitude", stopInfo.lat());
        intent.putExtra("logitude", stopInfo.log());
        intent.putExtra("Title", stopInfo.name());
        intent.putExtra("Language", mLanguage);
        intent.putExtra("query", NearbyTypes.AllTypeName[0]);
        mContext.startActivity(intent);
    }

    /**
     * Joins arrivals as HTML lines separated by "<br>", each reading "time, line to destination".
     */
    public String formatStopArrivalTime(ArrayList<StopArrivalTime> stopArrivalTimeList, String routeId) {
        StringBuilder sb = new StringBuilder();
        for (StopArrivalTime sat : stopArrivalTimeList) {
            if (!sb.toString().isEmpty()) sb.append("<br>");
            String timeString = ShowDetailInfo.convertEstimateTime(sat.arrivalTime, routeId);
            String platform = sat.platform;
            if ((platform != null) && (platform.equals("null"))) platform = "";
            String desc = "<b><font color=\"#0000aa\"> " + timeString + "</font></b>, <b><font color=\"#55aabb\">"
                    + sat.lineName + "</font></b> to " + sat.destination;
            sb.append(desc);
        }
        return sb.toString();
    }

    /**
     * Today's date as yyyy-MM-dd. Date counts years from 1900 and months from 0, hence the
     * corrections.
     */
    public String getToday() {
        Date now = new Date();
        return String.format("%04d", now.getYear() + 1900) + "-" + String.format("%02d", now.getMonth() + 1) + "-" + String.format("%02d", now.getDate());
    }

    public String getWeekDay(String date) {
        int weekDay = 0;
        try {
            Date inputDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(inputDate);
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). Weeks are set to start on Sunday, so
            // this becomes 0 to 6 whatever the device locale. A date that fails to parse gives "0".
            boolean isFirstSunday = (calendar.getFirstDayOfWeek() == Calendar.SUNDAY);
            weekDay = calendar.get(Calendar.DAY_OF_WEEK);
            if (isFirstSunday) {
                weekDay = weekDay - 1;
            }
        } catch (Exception e) {
        }
        return weekDay + "";
    }

    /**
     * Opens the stop schedule dialog at a departure. If platform is not a five-character time with
     * a colon, it takes the first departure of that direction not earlier than now, compared as
     * zero-padded strings: at 14:05 with "13:50" and "14:10" it picks "14:10". After the last
     * departure it picks the last one. The shared dialog state is cleared so a new dialog is
     * built.
     */
    public void showAllSchedule(StopInfo si, String usedGoBack) {
        try {
            mUsedGoBack = usedGoBack;
            String arrivalTime = si.platform;
            if ((arrivalTime == null) || (!arrivalTime.contains(":")) || (arrivalTime.length() != 5)) {
                ArrayList<String> arrivalTimeList = mAllSchedule.get(usedGoBack);
                if (arrivalTimeList != null) {
                    Date now = new Date();
                    String curTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
                    for (String at : arrivalTimeList) {
                        if (at.compareTo(curTime) >= 0) {
                            arrivalTime = at;
                            break;
                        }
                    }
                }
                if ((arrivalTime == null) || (!arrivalTime.contains(":")) || (arrivalTime.length() != 5)) {
                    if ((arrivalTimeList != null) && (arrivalTimeList.size() > 0)) {
                        arrivalTime = arrivalTimeList.get(arrivalTimeList.size() - 1);
                    }
                }
            }
            stopScheduleDate = getToday();

            Calendar calendar = Calendar.getInstance();
            // The picker starts at today and reports through datePickerListener.
            dPicker = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            builderSingleStopArrivalTime = null;
            stopArrivalTimeAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;
            new loadStopScheduleTask(si.routeId, arrivalTime, usedGoBack).execute();
        } catch (Exception e) {
        }
    }

    /**
     * Builds or refreshes the stop schedule dialog. The builder, view and dialog are created on
     * the first call after a reset and reused on reloads. The direction's type code decides the
     * controls: "3…" shows only a message, "2" an approximate departure, and anything else a date
     * button and a timetable departure.
     */
    public void showStopArrivalTime(String routeId, String direction,
            String arrivalTime, HashMap<String, String> stopArrivalTime,
            ArrayList<String> stopArrivalTimeSeq) {
        float wScale;
        float hScale;
        try {
            wScale = 1.0f;
            hScale = 0.95f;
            // The full-screen style stretches the view to the visible window frame; the other
            // style uses a normal dialog, sized later.
            if (this.builderSingleStopArrivalTime == null) {
                LayoutInflater inflater = this.activity.getLayoutInflater();
                this.dialogViewStopArrivalTime = inflater.inflate(
                        R.layout.adaptor_stopschedule, null);
                if(!Config.bFullScreenDialog) {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wScale = 0.99F;
                    hScale = 0.9F;
                }
                else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
                    Rect displayRectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    dialogViewStopArrivalTime.setMinimumWidth((int)(displayRectangle.width() * 1.0f));
                    dialogViewStopArrivalTime.setMinimumHeight((int)(displayRectangle.height() * 1.0f));
                }
                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
                this.customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }
            Button btn = (Button) this.customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btn.setText(stopScheduleDate);
            TextView tv3 = (TextView) this.customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            tv3.setText(Translation.translation(mLanguage, "(發車頻率)","(Frequency)"));
            String schType = null;
            String schMsg = null;
            if(mDirHasArrivalTime != null) schType = mDirHasArrivalTime.get(direction);
            // The message follows the code: "3abc" gives "abc", and "35abc" parses to 35 and also
            // gives "abc". "3abc" fails to parse and keeps "abc".
            if(schType != null && schType.startsWith("3")) {
                schMsg = schType.substring(1); //Get the msg
                if(schType.length() > 2) {
                    //Codes 30-39 carry a two-digit prefix before the msg
                    int no = 0;
                    try { no = Integer.parseInt(schType.substring(0, 2)); } catch (Exception e) { }
                    if(no >= 30 && no <= 39)
                        schMsg = schType.substring(2); //Get the msg
                }
                btn.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
            } else if(schType != null && schType.equals("2")) { //schType = 2
                btn.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
            } else {//Default: scheduletime type
                btn.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.GONE);
                btn.setOnClickListener(clickPickDate);
            }
            Button btn2 = (Button) this.dialogViewStopArrivalTime
                    .findViewById(R.id.btnAdaptorStopScheduleBack);
            btn2.setText(Translation.translation(mLanguage, "返回", "Back"));
            btn2.setOnClickListener(clickBack);

            ListView lv = (ListView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.lvAdaptorStopSchedule);
            // The list adapter is told whether direction 1 has any schedule.
            boolean bHasDir1Schedule = false;
            if (mAllSchedule.containsKey("1")) bHasDir1Schedule = true;

            // The first load creates the adapter; later loads swap its data so the same dialog
            // stays up.
            if (this.stopArrivalTimeAdapter == null) {
                this.stopArrivalTimeAdapter = new AdaptorStopScheduleList(this.activity, this.mContext, routeId,
                        direction, bHasDir1Schedule, stopArrivalTime,  stopArrivalTimeSeq, mLanguage, schType);
                lv.setAdapter(this.stopArrivalTimeAdapter);
                lv.setDivider(null);
                lv.setDividerHeight(0);
            } else {
                this.stopArrivalTimeAdapter.setData(routeId, direction,
                    bHasDir1Schedule, stopArrivalTime,  stopArrivalTimeSeq, schType);
                this.stopArrivalTimeAdapter.notifyDataSetChanged();
            }
            int index  = 0;
            try { lv.setSelection(index); } catch(Exception e) { }
            lv.setOnItemClickListener(lvclickChangeDeparture);
            TextView tv2 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleHint);
            tv2.setHint("");
            String defaultMsg = Translation.translation(mLanguage,
                    "點選站名可設定以該站起始的行車時間，點選發車時間可查詢其它發車時刻，注意:各站預計班表是根據過去歷史資料統計平均得到，與實際到站時間會有5-15分鐘的誤差",
                    "Click stop name to set departure and re-estimate travel time. Click departure time for showing other schedule"
            );
            // A two-entry note with a non-empty first entry replaces the hint. If it starts with
            // "<attach>", it is appended after a comma with those eight characters dropped.
            if(mScheduleMsg != null && mScheduleMsg.size() == 2 && !mScheduleMsg.get(0).isEmpty()) {
                String newMsg = Translation.translation(mLanguage,
                        mScheduleMsg.get(0), mScheduleMsg.get(1) );
                if(newMsg.startsWith("<attach>"))//If only want to append to the default msg
                    defaultMsg += "," + newMsg.substring(8);
                else //change to this msg only
                    defaultMsg = newMsg;
            }
            tv2.setText(defaultMsg);
            HorizontalScrollView scrollEvent = (HorizontalScrollView) this.dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            scrollEvent.setVisibility(View.VISIBLE);
            showAnimation(tv2);

            TextView tv21 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleName);
            tv21.setText(Translation.translation(mLanguage, "站名", "Stop Name"));
            LinearLayout ll = (LinearLayout) this.dialogViewStopArrivalTime
                    .findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tv22 = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if(schType != null && schType.startsWith("3")) {
                ll.setVisibility(View.GONE);
            } else if(schType != null && schType.equals("2")) {
                tv22.setText(Translation.translation(mLanguage, "估計抵達", "Arrival"));
            } else {
                tv22.setText(Translation.translation(mLanguage, "抵達時間", "Arrival"));
            }
            tv22 = (TextView) this.dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if(schType != null && schType.startsWith("3")) {
                tv22.setText(Translation.translation(mLanguage, "行車時間", "Travel Time"));
            } else {
                tv22.setText(Translation.translation(mLanguage, "行車時間", "Travel"));
            }
            TextView view = (TextView) this.dialogViewStopArrivalTime
                    .findViewById(R.id.tvAdaptorStopScheduleHint);

            RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            TextView title = (TextView) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogTitle);
            if(ri != null)
                title.setText(ri.name);
            TextView subTitle = (TextView) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogArrivalTime);
            if(schType != null && schMsg != null && !schMsg.isEmpty())
                subTitle.setText(schMsg);
            else if(schType != null && schType.equals("2"))
                subTitle.setText(Translation.translation(mLanguage, "大約發車時間", "Departure"));
            else
                subTitle.setText(Translation.translation(mLanguage, "選擇發車時間", "Departure"));
            Button edText = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.btnStopScheduleDialogArrivalTime);
            // The dialog's route, direction and departure are stored for the header buttons'
            // handlers.
            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;
            if(arrivalTime != null && arrivalTime.contains(":"))
                edText.setText(arrivalTime);
            else
                edText.setText("-");
            if(schType != null && schType.startsWith("3"))
                edText.setVisibility(View.GONE);
            else
                edText.setOnClickListener(clickArrivalTime);
            Button btnGo = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogGo);
            Button btnBack = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.tvStopScheduleDialogBack);
            if(ri != null) {
                String to = "→";
                btnGo.setText(to + ri.destination);
                btnBack.setText(to + ri.departure);
            }
            btnGo.setOnClickListener(clickDirectionGo);
            btnBack.setOnClickListener(clickDirectionBack);
            // When the other direction has no schedule, both direction buttons are hidden. The
            // shown direction's button is yellow.
            if(mAllSchedule != null)
                if ((mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) ||
                        (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1"))) {
                    btnGo.setVisibility(View.GONE);
                    btnBack.setVisibility(View.GONE);
                }
            Button btnShowCarInfo = (Button) this.customTitleStopArrivalTime
                    .findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnShowCarInfo.setText(Translation.translation(mLanguage, "行車記錄","Driving Log"));
            btnShowCarInfo.setVisibility(View.GONE);
            // The driving-log button appears only when mHasCarInfo marks the direction with "1".
            if (mHasCarInfo != null && mHasCarInfo.get(direction) != null &&
                    mHasCarInfo.get(direction).equals("1")) {
                btnShowCarInfo.setOnClickListener(clickShowPlateNum);
                btnShowCarInfo.setVisibility(View.VISIBLE);
            }
            if (direction.equals("0")) {
                btnGo.setTextColor(Color.parseColor("#ffff00"));
                btnBack.setTextColor(Color.parseColor("#ffffff"));
            }
            if (direction.equals("1")) {
                btnGo.setTextColor(Color.parseColor("#ffffff"));
                btnBack.setTextColor(Color.parseColor("#ffff00"));
            }
            // English, small-font mode and GTFS cities get smaller direction text.
            if (mLanguage.toLowerCase().contains("en") ||
                Config.bDisplaySmallFont ||
                DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_small_material));
                btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_small_material));
            } else {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_medium_material));
                btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimension(R.dimen.abc_text_size_medium_material));
            }
            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
            showADS(dialogViewStopArrivalTime);
            // The dialog is shown once; later calls update its views in place.
            if (this.dialogStopArrivalTime == null) {
                this.dialogStopArrivalTime = builderSingleStopArrivalTime
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Outside full-screen mode the window takes 99% of the width and 90% of the height; in
        // full-screen mode it takes 100% and 95%.
        try {
            // Set Dialog Window Size
            int width = (int) (this.mContext.getResources().getDisplayMetrics().widthPixels * wScale);
            int height = (int) (this.mContext.getResources().getDisplayMetrics().heightPixels * hScale);
            this.dialogStopArrivalTime.getWindow().setLayout(width, height);
        } catch (Exception e) {
        }
    }

    /**
     * List dialog without an extra button.
     */
    public void showListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction) {
        showListView(title, stringList, clickAction, null, null, null);
    }
    /**
     * Shows a single-choice list dialog and keeps it in dialogArrivalTimeList for the click
     * handler to dismiss. A non-null customMsg reveals the extra row with a button and a text
     * field; the field is kept in edCustomArrivalTime.
     */
    public void showListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction,
                    String customMsg, String customMsgEn, View.OnClickListener clickBtn) {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(activity, mContext, stringList, mLanguage);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(clickAction);
            if(customMsg != null) {
                ((LinearLayout)dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra)).setVisibility(View.VISIBLE);
                Button btnCustom = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnCustom.setText(Translation.translation(mLanguage, customMsg, customMsgEn));
                btnCustom.setOnClickListener(clickBtn);
                edCustomArrivalTime = (EditText) dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            View customTitle = activity.getLayoutInflater().inflate(
                    R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle
                    .findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitle
                    .findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builderSingle.setCustomTitle(customTitle);

            dialogArrivalTimeList = builderSingle.show();
        } catch (Exception e) {
        }
    }
    /**
     * Same list dialog with the four-column adapter, which receives this adapter; no item listener
     * is set here.
     */
    public void showArrivalTimeListView(String title, ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction) {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceFour adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, stringList, mLanguage);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adapter);
            View customTitle = activity.getLayoutInflater().inflate(
                    R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle
                    .findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitle
                    .findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builderSingle.setCustomTitle(customTitle);

            dialogArrivalTimeList = builderSingle.show();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the schedule dialog for the direction set by the Go or Back button, with the same
     * type rules as clickChangeDirection. With no departures it only shows a toast, and the
     * direction field keeps the new value.
     */
    public void clickDirectionAction() {
        try {
            ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);
            if(arrivalTimeList != null && arrivalTimeList.size() > 0) {
                String schType = null;
                if(mDirHasArrivalTime != null)
                    schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                if(schType != null && schType.startsWith("3")) {
                    //Codes 30-39 carry a two-digit prefix before the msg
                    int no = 0;
                    if(schType.length() > 2)
                        try { no = Integer.parseInt(schType.substring(0, 2)); } catch (Exception e) { }

                    if(no >= 30 && no <= 39)
                        mStopScheduleDialogArrivalTime = arrivalTimeList.get(0);
                    //Reload the stop schedule
                    new loadStopScheduleTask(mStopScheduleDialogRouteId,mStopScheduleDialogArrivalTime,mStopScheduleDialogDirection).execute();
                } else if(schType != null && schType.equals("2")) {
                    showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"),
                            arrivalTimeList, clickChangeArrivalTime);
                } else {//default: scheduletime type
                    showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"),
                            arrivalTimeList, clickChangeArrivalTime);
                }

            } else {
                ToastCompat.makeText(this.mContext,
                        Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this direction!"),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scrolls a hint as a single line for 10 s plus 200 ms per character beyond 15. A 40-character
     * hint takes 25*200 + 10000 = 15000 ms.
     */
    public void showAnimation(TextView tv) {
        try {
            tv.setSingleLine(true);
            String event = tv.getText().toString();
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
            int len = event.length() - 15;
            if(len < 0) len = 0;
            int duration = len * 200 + 10000;//10s plus 200ms per character beyond 15
            animation.setDuration(duration);
            tv.startAnimation(animation);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the fare dialog from scratch. The origin is passed as "" for intercity routes, so the
     * reply's first srclist entry is used; as "seq : name" for hkb; and as the stop's source name
     * elsewhere.
     */
    public void showMRTFareInfo(StopInfo si, String schType) {
        try {
            builderSingleStopArrivalTime = null;
            fareInfoAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;

            if(Config.isIntercityFareCity(si.routeId))
                new loadMRTFareInfoTask(si.routeId,"",0).execute();
            else
                if(si.routeId.startsWith("hkb"))
                    new loadMRTFareInfoTask(si.routeId,si.sequenceNo + " : " + si.name(),0).execute();
                else
                    new loadMRTFareInfoTask(si.routeId,si.nameSrc(),0).execute();
        } catch(Exception e) {
        }
    }

    /**
     * Linear scan of the route's stops that returns the first match, or null on no match or on
     * error.
     */
    public String findStopNameSrcByStopName(String routeId, String stopName) {
        try {
            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for(StopInfo si : siList) {
                if(si.name().equals(stopName))
                    return si.nameSrc();
            }
        } catch(Exception e) {
        }
        return null;
    }

    public String findStopNameByStopNameSrc(String routeId, String stopNameSrc) {
        try {
            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for(StopInfo si : siList) {
                if(si.nameSrc().equals(stopNameSrc))
                    return si.name();
            }
        } catch(Exception e) {
        }
        return null;
    }

	public String findStopNameSrcBySeq(String routeId, int seq){
		try{
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo si : siList){
				if(si.sequenceNo == seq){
					return si.nameSrc();
				}
			}
		}catch(Exception e){
		}
		return null;
	}

	/**
	 * Fills the fare dialog from one reply. A four-entry "header" picks the four-column layout
	 * when the dialog is first built. The reply's headers label the columns for intercity routes,
	 * while other routes use fixed labels. The origin button shows the stop part of the name and
	 * the destination-route button the route name; both reopen pickers.
	 */
	public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> mrtFareInfo, int position) {
		float wScale = 1.0f;
		float hScale = 0.95f;

		ArrayList<String> headerInfo = null;

		try {
			headerInfo = mrtFareInfo.get("header");
			if (builderSingleStopArrivalTime == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				// The layout is fixed when the dialog is first built; later replies keep it even
				// if their header size differs.
				if (headerInfo != null && headerInfo.size() == 4) {
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
				} else {
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfo, null);
				}

				if (!Config.bFullScreenDialog) {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
	                wScale = 0.99f;
	               	hScale = 0.90f;
				} else {
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
					Rect displayRectangle = new Rect();
					Window window = activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
					dialogViewStopArrivalTime.setMinimumWidth((int)(displayRectangle.width() * 1.0f));
					dialogViewStopArrivalTime.setMinimumHeight((int)(displayRectangle.height() * 1.0f));
				}

				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
				customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
			}

			Button btn2 = (Button)dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btn2.setText(Translation.translation(mLanguage, "返回", "Back"));
			btn2.setOnClickListener(clickBack);

			ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			if (fareInfoAdapter == null) {
				fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, mrtFareInfo, mLanguage);
				lv.setAdapter(fareInfoAdapter);
			} else {
				fareInfoAdapter.setData(routeId, mrtFareInfo);
				fareInfoAdapter.notifyDataSetChanged();
					// Scrolls to the row the user picked so the refreshed list does not jump back
					// to the top.
					lv.setSelection(position);
			}
			lv.setOnItemClickListener(lvclickChangeFareInfoSrc);

			TextView tv2 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tv2.setHint("");

			String defaultMsg = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");

			if (routeId.startsWith("hkb")) {
				defaultMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
			} else if (Config.isIntercityFareCity(routeId)) {
				defaultMsg = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
			}
			tv2.setText(defaultMsg);

			HorizontalScrollView scrollEvent = (HorizontalScrollView)dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
			scrollEvent.setVisibility(View.VISIBLE);
			showAnimation(tv2);

			TextView tv21 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
			if (routeId.startsWith("hkb")) {
				tv21.setText(Translation.translation(mLanguage, "站序", "Seq"));
			} else {
				tv21.setText(Translation.translation(mLanguage, "費時", "Time"));
			}
			LinearLayout ll = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			// The travel-time column is hidden when headers exist or, outside hkb, when the data
			// has no travel times.
			if ((headerInfo != null && headerInfo.size() > 0) || (!routeId.startsWith("hkb") && fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime())) {
				ll.setVisibility(View.GONE);
			}

			TextView tv22 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
			tv22.setText(Translation.translation(mLanguage, "出口站名", "Stop Name"));

			if (Config.isIntercityFareCity(routeId)) {
				tv22.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));

				if (headerInfo != null && headerInfo.size() == 4) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(headerInfo.get(1));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(2));
					TextView tv26 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
					tv26.setText(headerInfo.get(3));
				} else if (headerInfo != null && headerInfo.size() == 3) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(headerInfo.get(1));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(2));
				} else if (headerInfo != null && headerInfo.size() == 2) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(headerInfo.get(0));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setVisibility(View.INVISIBLE);
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(headerInfo.get(1));
				} else {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setVisibility(View.INVISIBLE);
					tv22 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv22.setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			} else if (routeId.startsWith("hkb")) {
				tv22.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));

				TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tv23.setText(Translation.translation(mLanguage, "票價", "Fare"));
				TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tv24.setVisibility(View.GONE);
				TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tv25.setVisibility(View.GONE);
			} else{
				if (routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("kmr")) {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(Translation.translation(mLanguage, "類別", "Class"));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(Translation.translation(mLanguage, "票價", "Price"));
				} else {
					TextView tv23 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tv23.setText(Translation.translation(mLanguage, "單程票", "Single"));
					TextView tv24 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tv24.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
					TextView tv25 = (TextView)dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tv25.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
				}
			}

			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);

			try {
				TextView title = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
				title.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));

				if (Config.isIntercityFareCity(routeId)) {
					title.setText(Translation.translation(mLanguage, ri.name + " 票價表", ri.name + " Bus Fares"));
				} else if (routeId.startsWith("hkb")) {
					title.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
				}
			} catch (Exception e) {

			}


			TextView subTitle = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
			subTitle.setText(Translation.translation(mLanguage, "入口站名", "Departure"));

			if (Config.isIntercityFareCity(routeId)) {
				subTitle.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
			} else if (routeId.startsWith("hkb")) {
				subTitle.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));
			}

			TextView subTitle1 = (TextView)customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
			subTitle1.setText(Translation.translation(mLanguage, "終點路線", "DestRoute"));

			Button edText = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
			ArrayList<String> srcList = mrtFareInfo.get("srclist");
			if(srcList != null && srcList.size() > 0){
				mFareInfoSrcList = srcList;
			}

			// An empty origin takes the first srclist entry, shown by its display name when one
			// maps to it.
			if(stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0){
				stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
				if(stopName == null) stopName = mFareInfoSrcList.get(0);
			}

			mFareInfoDialogStopName = stopName;
			mFareInfoDialogRouteId = routeId;

			// The stored origin keeps its full form for the next request. The button shows only
			// the part after a space, or after " : " for hkb, so "12 : X" shows "X".
			if (!Config.isIntercityFareCity(routeId)) {
				if (!routeId.startsWith("hkb")) {
					String [] temp = stopName.split(" ");
					if(temp.length == 2){
						stopName = temp[1];
					}
				}	else {
					String [] temp = stopName.split(" : ");
					if(temp.length == 2){
						stopName = temp[1];
					}
				}
			}
			edText.setText(stopName);
			edText.setOnClickListener(clickFareInfoStopName);

			Button edText1 = (Button)customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);

			if (routeId.startsWith("hkb") || Config.isIntercityFareCity(routeId)) {
				LinearLayout llDstRoute = (LinearLayout)customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
				llDstRoute.setVisibility(View.GONE);
			}

			// The destination-route button shows the part after the space when nameSrc has exactly
			// two space-separated parts.
			String [] temp = ri.nameSrc.split(" ");
			String routeName = ri.nameSrc;
			if(temp.length == 2){
				routeName = temp[1];
			}
			edText1.setText(routeName);
			edText1.setOnClickListener(clickFareInfoDstRoute);

			builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			showADS(dialogViewStopArrivalTime);

			// Shown once per fare session; later replies refresh the same dialog.
			if (dialogStopArrivalTime == null) {
				dialogStopArrivalTime = builderSingleStopArrivalTime.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * wScale);
			int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels * hScale);
			dialogStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the view that matches the stop's direction type, falling back to the other direction
	 * when only that one has data. Type "5" shows the text schedule, "4" fares, and anything else
	 * the stop schedule dialog.
	 */
	public void viewSchedule(StopInfo stopInfo) {
		try {
			if (mDirHasArrivalTime == null) {
				return;
			}

			String usedGoBack = stopInfo.goBack;

			if (!mDirHasArrivalTime.containsKey(usedGoBack)) {
				if (usedGoBack.equals("0")) {
					usedGoBack = "1";
				} else {
					usedGoBack = "0";
				}
				if (!mDirHasArrivalTime.containsKey(usedGoBack)) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表及行車時間相關資訊", "Can't find schedule or travel time info."), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			boolean bHasMRTFareInfo = false;

			String schType = mDirHasArrivalTime.get(usedGoBack);

			if (schType.equals("5")) {
				showHongkongBusSchedule();
			} else {
				if (schType.equals("4")) {
					bHasMRTFareInfo = true;
				}

				if (bHasMRTFareInfo) {
					showMRTFareInfo(stopInfo, schType);
				} else {
					showAllSchedule(stopInfo, usedGoBack);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads an ad into the view's adView when the showads resource is "1" and Config.SHOWADS is
	 * on, and hides it otherwise. A view without adView only logs the error.
	 */
	public void showADS(View view) {
		try {
			if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
				AdView mAdView = (AdView)view.findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				AdView mAdView = (AdView)view.findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the route's text schedule; it does nothing without schedule text or stops.
	 */
	public void showHongkongBusSchedule() {
		try {
			if (mHkSchedule == null || mHkSchedule.isEmpty()) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無服務時間訊息", "No schedule info available"), Toast.LENGTH_SHORT).show();
				return;
			}

			if (stopInfoList == null || stopInfoList.size() == 0) {
				return;
			}

			RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);

			showBusSchedule(ri, mHkSchedule);

		} catch (Exception e) {
		}
	}

	/**
	 * The schedule string is HTML, optionally followed by "@@" and a source link. "null" means no
	 * link, and a relative link gets a fixed host prepended. The page inlines CSS from the raw
	 * resource hkbus before it is loaded into the WebView.
	 */
	public void showBusSchedule(RouteInfo ri, String schedule) {
		try {
			// The schedule HTML and its source link are separated by "@@"
			String [] temp = schedule.split("@@");

			String link = "";

			if (temp.length > 1) {
				schedule = temp[0];

				link = temp[1];
				if (link.equals("null")) {
					link = "";
				} else if (!link.startsWith("http")) {
					link = "http://hkbus.wikia.com" + link;
				}
			}

			StringBuilder sb = new StringBuilder();
			InputStream cs = activity.getResources().openRawResource(activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName()));
			String [] css = FileUtil.readLine(cs);

			if (css == null) {
				css = new String[] { "" };
			}

			sb.append("<!DOCTYPE html><html><head><style>");
			for (int i = 0; i < css.length; i++) {
				sb.append(css[i]);
			}
			sb.append("</style></head><body>");

			sb.append(schedule);

			if (!link.isEmpty()) {
				sb.append("<br>資料來源: <a href=\"" + link + "\">香港巴士大典(" + link + ")</a><br>授權: <a href=\"http://www.wikia.com/Licensing\">CC-BY-SA</a>");
			}

			sb.append("</body></html>");

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);

			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.adaptor_busschedule, null);

			builderSingle.setView(dialogView);

			Button btn2 = (Button)dialogView.findViewById(R.id.btnAdaptorSchduleBack);
			btn2.setText(Translation.translation("返回"));
			btn2.setOnClickListener(clickBack);

			EditText et = (EditText)dialogView.findViewById(R.id.edAdaptorScheduleUrl);
			et.setVisibility(View.GONE);

			WebView wv = (WebView)dialogView.findViewById(R.id.wvAdaptorSchedule);
			wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			title.setText(ri.companyName + ri.name + "號線" + Translation.translation(mLanguage, "發車時刻表", "Service Schedule"));
			builderSingle.setCustomTitle(customTitle);

			dialogStopArrivalTime = builderSingle.show();

			int width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 1.0);
			int height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.95);

			dialogStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {
		}
	}

    /**
     * Copies plates from a JSON array and sorts them in natural string order. A parsing error
     * keeps what was read so far, unsorted, and null gives an empty list.
     */
    public ArrayList<String> getPlateNumList(JSONArray jArr)
    {
        ArrayList<String> plateNumList = new ArrayList<>();
        if (jArr == null)
            return plateNumList;
        try {
            for (int i = 0; i < jArr.length(); i++)
                plateNumList.add(jArr.getString(i));

            // sort plate numbers alphabetically
            Collections.sort(plateNumList, new Comparator<String>() {
                @Override
                public int compare(String arg0, String arg1) {
                    return arg0.compareTo(arg1);
                }
            });
        }
        catch (Exception e)
        {

        }
        return plateNumList;
    }

    /**
     * Shows a vehicle's driving log from a reply with "p" (plate), "car" (rows) and "l" (plate
     * list); a null reply shows a toast instead. The date index is stored for the plate and date
     * handlers, and the stop menu is closed once this dialog is up.
     */
    public void showCarInfo(final String RouteId,final JSONObject jObj, final int dateIndex)
    {
        try {

            mCarInfoDateIndex = dateIndex;
            if (jObj == null) {
                ToastCompat
                        .makeText(
                                mContext,
                                Translation.translation(mLanguage, "查無行車記錄資料", "History driving information unavailable"),
                                Toast.LENGTH_SHORT).show();
                return;
            }

            // getString and getJSONArray throw when a key is missing, which ends the method
            // without a dialog.
            final String plateNum = jObj.getString("p");
            final JSONArray jArray = jObj.getJSONArray("car");

            mClickedPlateNumRouteId = RouteId;
            mClickedPlateNumList = getPlateNumList(jObj.getJSONArray("l"));

            carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity,mContext, RouteId, jArray,mLanguage);
            AlertDialog.Builder builderSingle;
            float wScale = 1.0f, hScale=0.95f;
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            // Same full-screen and sizing rules as the schedule dialog.
            if (!Config.bFullScreenDialog) {
                builderSingle = new AlertDialog.Builder(mContext);
                wScale = 0.99f;
                hScale = 0.90f;
            }
            else
            {
                builderSingle = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
                Rect displayRectangle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                dialogView.setMinimumWidth((int)(displayRectangle.width() * 1f));
                dialogView.setMinimumHeight((int)(displayRectangle.height() * 1f));
            }

            builderSingle.setView(dialogView);

            Button btn = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
            btn.setVisibility(View.VISIBLE);
            btn.setText(Translation.translation(mLanguage, "上下車到站提醒", "Bus location notification"));
            btn.setOnClickListener(clickGetOffNotification);

            ListView lv = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(carInfoArrivalTimeAdapter);
            lv.setOnItemClickListener(lvclickCarInfoItem);
            lv.setDividerHeight(0);
            lv.setDivider(null);
            // The list scrolls to its last row.
            try {
                if (carInfoArrivalTimeAdapter.getCount() > 0)
                    lv.setSelection(carInfoArrivalTimeAdapter.getCount() - 1);
            }
            catch (Exception e){}

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_carinfo, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));

            // Title
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogTitle);
            String title;
            if(dateIndex == 0)
                title = Translation.translation(mLanguage, "今日行車記錄", "Driving Log Today");
            else
                title = Translation.translation(mLanguage, "昨日行車記錄", "Driving Log Yesterday");
            tvTitle.setText(title);

            // Choose other plate num
            TextView subTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogPlateNum);
            subTitle.setText(Translation.translation(mLanguage, "選擇其它車牌號碼", "Select Other CarNo"));
            Button btnPlateNum = (Button) customTitle.findViewById(R.id.btnCarInfoDialogPlateNum);
            btnPlateNum.setText(plateNum);
            mClickedPlateNum = plateNum;
            btnPlateNum.setOnClickListener(clickPlateNumList);

            // Choose date
            subTitle = (TextView) customTitle.findViewById(R.id.tvCarInfoDialogChooseDate);
            subTitle.setText(Translation.translation(mLanguage, "日期", "Date"));
            Button btnDate = (Button) customTitle.findViewById(R.id.btnCarInfoDialogDate);
            if(dateIndex == 0)
                btnDate.setText(Translation.translation(mLanguage, "今日", "Today"));
            else
                btnDate.setText(Translation.translation(mLanguage, "昨日", "Yesterday"));
            btnDate.setOnClickListener(clickCarInfoDateList);

            // Tracking
            Button btnTracking = (Button) customTitle.findViewById(R.id.btnCarInfoDialogTracking);
            btnTracking.setText(Translation.translation(mLanguage, "追蹤", "Track"));
            btnTracking.setOnClickListener(clickCarInfoTracking);

            builderSingle.setCustomTitle(customTitle);
            try {
                LinearLayout llAdview = (LinearLayout) dialogView.findViewById(R.id.llAdView);
                llAdview.setVisibility(View.VISIBLE);
                showADS(dialogView);
                showDrivingLogHint();
            }
            catch(Exception e){}
            dialogPlateNum = builderSingle.show();

            int displayWidth = (int)(activity.getResources().getDisplayMetrics().widthPixels * wScale);
            int displayHeight = (int)(activity.getResources().getDisplayMetrics().heightPixels * hScale);

            dialogPlateNum.getWindow().setLayout(displayWidth, displayHeight);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            } catch (Exception e) {
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Warning dialog about the pop-up window setting. Checking "Never show again" stores "1", and
     * the button opens the permission settings. dialogXiaoMi keeps the dialog so the button can
     * dismiss it.
     */
    public void showArrivalServiceAlertXiaoMiHint(String MsgTw, String MsgEn)
    {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,MsgTw,MsgEn));
            CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage,"下次不再顯示","Never show again"));
            Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage,"我瞭解了","I understand that"));
            btn.setTag(cb);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Button btn = (Button)arg0;
                    CheckBox cb = (CheckBox)btn.getTag();
                    // The checkbox travels in the button's tag, so the listener needs no outer
                    // reference to it.
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentXiaoMiServiceAlert.writeRecentLanguage("1");
                    }
                    dialogXiaoMi.dismiss();
                    onDisplayPopupPermission();
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);


            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    /**
     * Shown only while no opt-out is stored; it reuses the dialogXiaoMi field.
     */
    public void showArrivalServiceAlertMessage(String MsgTw, String MsgEn)
    {
        try {
            String NoteMsg = RecentArrivalServiceAlert.readRecentLanguage();
            if (NoteMsg != null)
                return;

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,MsgTw,MsgEn));
            CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage,"下次不再顯示","Never show again"));
            Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage,"我瞭解了","I understand that"));
            btn.setTag(cb);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Button btn = (Button)arg0;
                    CheckBox cb = (CheckBox)btn.getTag();
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentArrivalServiceAlert.writeRecentLanguage("1");
                    }
                    dialogXiaoMi.dismiss();
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);

            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    /**
     * If the user has opted out of this notice, the tracking notification appears at once with a
     * toast. Otherwise it appears after the notice is acknowledged.
     */
    public void showCarTrackingServiceAlertMessage(String MsgTw, String MsgEn)
    {
        try {
            String NoteMsg = RecentCarTrackingServiceAlert.readRecentLanguage();
            if (NoteMsg != null) {
                ToastCompat
                        .makeText(
                                mContext,
                                Translation.translation(mLanguage, "加入車輛追蹤狀態列", "Add car tracking to notification toolbar"),
                                Toast.LENGTH_SHORT).show();
                // alert already confirmed, show tracking directly
                CarTrackingNotification.showCarTracking(activity, mContext, mClickedPlateNumRouteId, mClickedPlateNum);
                return;
            }

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builderSingle.setCancelable(false);
            builderSingle.create();

            final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);

            TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage, MsgTw, MsgEn));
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
                    if (cb.isChecked()) {
                        // remember not to show again
                        RecentCarTrackingServiceAlert.writeRecentLanguage("1");
                    }
                    dialogXiaoMi.dismiss();
                    CarTrackingNotification.showCarTracking(activity, mContext, mClickedPlateNumRouteId, mClickedPlateNum);
                }
            });

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builderSingle.setCustomTitle(customTitle);

            dialogXiaoMi = builderSingle.show();

        } catch (Exception e) {
        }
    }

    /**
     * Registers the vehicle, starts the tracking service, then explains the feature or shows
     * tracking directly.
     */
    public void carTracking(final String RouteId, final String PlateNum)
    {
        // Add tracking
        CarTracking.add(RouteId, PlateNum);

        // Start service for car tracking
        CarTrackingNotification.startService(mContext);

        // Alert car tracking service
        showCarTrackingServiceAlertMessage(
                "公車定位資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍可隨時檢視公車定位資訊及設定上下車提醒\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選全部取消來關閉本項背景服務",
                "Car tracking information are shown on notification tool bar. Car position is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service."
        );
    }

    /**
     * Sets up boarding and alighting alerts for the vehicle shown in the car dialog.
     */
    public void getOnOffNotification()
    {
        BusPositionNotification bpn = new BusPositionNotification();
        bpn.setupBusPositionNotification(activity,mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
    }

    /**
     * The hint appears only while Config.nShowedCarInfoHint is below 2, and each showing
     * increments it.
     */
    public void showCarInfoHint()
    {
        try {
            // Show hint at most twice
            if (Config.nShowedCarInfoHint < 2) {
                Toast toast = ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點選車牌可查看車輛動態資訊", "Click car no to see dynamic car location info"),
                        Toast.LENGTH_SHORT);
                toast.show();
                Config.nShowedCarInfoHint++;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void showDrivingLogHint()
    {
        try {
            // Show hint at most twice
            if (Config.nShowDrivingLogHint < 2) {
                Toast toast = ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點選站名可看大約行車時間", "Click on stop name to show traveltime"),
                        Toast.LENGTH_SHORT);
                toast.show();
                Config.nShowDrivingLogHint++;
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Lists the plates logged for the route, with Go and Back columns shown only for directions
     * present in the log. Picking a row opens that plate's driving log.
     */
    public void showCarLog(String RouteId, HashMap<String, HashMap<String, ArrayList<String>>> CarLog)
    {
        try {


            android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(mContext);

            final AdaptorCarLog adapter = new AdaptorCarLog(activity, mContext, CarLog);

            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.activity_chooseplatenum, null);

            // set adapter
            builderSingle.setView(dialogView);
            ListView lv = (ListView) dialogView.findViewById(R.id.lvCarLogPlateNumList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(clickCarLogItem);

            // display or hide buttons
            ArrayList<String> dirFlag = adapter.getDirectionFlag();

            TextView tv = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumPlateNum);
            tv.setText(Translation.translation(mLanguage, "車牌", "Car No"));

            TextView tv1 = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumGo);
            tv1.setText(Translation.translation(mLanguage, "去程", "Go"));
            if (!dirFlag.contains("0"))
                tv1.setVisibility(View.GONE);

            TextView tv2 = (TextView) dialogView.findViewById(R.id.tvCarLogPlateNumBack);
            tv2.setText(Translation.translation(mLanguage, "返程", "Back"));
            if (!dirFlag.contains("1"))
                tv2.setVisibility(View.GONE);

            // create and set custom title
            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));

            // title
            TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(Translation.translation(mLanguage, "選擇接近發車時間的車牌", "Select Car No"));

            builderSingle.setCustomTitle(customTitle);

            dialogPlateNumList = builderSingle.show();

        }
        catch (Exception e)
        {

        }
    }

	/**
	 * Downloads the full departure lists for the dialog's route on stopScheduleDate and reopens
	 * the departure picker.
	 */
	private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext,
					null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {
			String strFreq = "";
			try {
				// wil routes use their own downloader. Other routes are requested through Cc with
				// route id, weekday (0 Sunday to 6 Saturday), yyyyMMdd date and version, plus a
				// test flag in testing mode.
				String weekday = getWeekDay(stopScheduleDate);		
				if(mStopScheduleDialogRouteId.startsWith("wil")){
					GetWillingtonBusData gb = new GetWillingtonBusData();
					strFreq = gb.downloadSchedule(mStopScheduleDialogRouteId,stopScheduleDate,"",1);
				}else{
					String testdb =""; 
					if (RecentMode.isTestingMode())
						testdb="&testdb=1";
					String param = Cc.dec(Cc.getSvr()+"cgi-binzz*getBusFrequency2.pl?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId)+"&weekday="+weekday+"&date="+stopScheduleDate.replace("-", "")+"&version=2.0"+testdb);
					strFreq = Cc.downloadHostMonsterInfo(param);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return strFreq;
		}

		@Override
		protected void onPostExecute(String strFreq) {
			if (barProgressDialog != null) {
				if (barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}

			// The reply is a JSON array of per-direction objects: "d" is the direction, "a" the
			// departure list and "h" the type code, which is kept only when above 0. Both maps are
			// replaced, dropping the data from setAllSchedule. With no departures for the current
			// direction, a toast appears and the dialog is redrawn empty with "-" as departure.
			if (strFreq != null) {
				try {
					mAllSchedule = new HashMap<String, ArrayList<String>> ();
					mDirHasArrivalTime = new HashMap<String,String> ();
					JSONArray jArr = new JSONArray(strFreq);
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jObj = jArr.getJSONObject(i);
						String direction = jObj.get("d").toString();
						
						if (jObj.has("a")) {
							JSONArray jAs = jObj.getJSONArray("a");
							ArrayList<String> schedule = new ArrayList<String> ();
							for (int j = 0; j < jAs.length(); j++)
								schedule.add(jAs.getString(j));
							mAllSchedule.put(direction, schedule);
						}
						
						if (jObj.has("h")) {
							int nArrivalTime = jObj.getInt("h");
							if (nArrivalTime > 0)
								mDirHasArrivalTime.put(direction,nArrivalTime+"");
						}
					}
					
					ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);

					// The type decides the picker title; "2" asks for a near departure time.
					if (arrivalTimeList != null && arrivalTimeList.size() > 0) {
						String schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
						if (schType != null && schType.equals("2")) {
							showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"), arrivalTimeList, clickChangeArrivalTime);
						}else{
							showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTimeList, clickChangeArrivalTime);
						}

					} else {
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this selection!"), Toast.LENGTH_LONG).show();
						showStopArrivalTime(mStopScheduleDialogRouteId, mStopScheduleDialogDirection,"-", new HashMap<String,String>(),  new ArrayList<String> ());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches detail for one row in the background and expands it in onPostExecute. The source
	 * depends on the stop schedule flag, GTFS support and the prefix of the row's download queue
	 * id.
	 */
	private class DownloadNYCBusEstimateTime extends
			AsyncTask<Void, Void, Boolean> {
		ArrayList<StopArrivalTime> mStopArrivalTime;
		ViewHolder mHolder;
		StopInfo mStopInfo;
		String mRouteIdStopLocationId;
		String mGFTSStopSchedule = "";
		String mStopSchedule = "";
		int mGetScheduleType;
		
		public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
			mStopInfo = holder.item;
			mRouteIdStopLocationId = DownloadEstimateTime
					.downloadQueueId(holder.item);
			mHolder = holder;
			mGetScheduleType = getScheduleType;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Return-direction stops are renumbered relative to the first return stop: with
			// minD1Seq 101, stop 105 gives 105-(101+1)=3.
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) ){
				try {
					ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
					if(siList != null){
						int minD1Seq =10000;
						for(StopInfo si:siList){
							if(si.goBack.equals("1")){
								if(si.sequenceNo<minD1Seq)
									minD1Seq = si.sequenceNo;
							}
						}
						int stopSequence = mStopInfo.sequenceNo;	
						if(mStopInfo.goBack.equals("1"))
							stopSequence = mStopInfo.sequenceNo-(minD1Seq+1);		
						mStopSchedule = Cc.getStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopId,stopSequence,minD1Seq,Config.pName);
					}
				}catch (Exception ex) { 
				}
			}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)){
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			}else if (mRouteIdStopLocationId.startsWith("lon")) { //London
				// lon rows read arrivals for the stop from the first configured archive. With none
				// configured, the list stays null and the row shows noOtherRoute.
				mStopArrivalTime = null;
				if (Config.busArrivalZipFile != null && Config.busArrivalZipFile.size()>0){
					DownloadEstimateTime gnb = new DownloadEstimateTime();
					mStopArrivalTime = gnb.downloadLondonStopArrivalTime(mStopInfo.stopId,Config.busArrivalZipFile.get(0)+"stoparrival");
				}
			} else if (mRouteIdStopLocationId.startsWith("nyc")) { //NYC
				// NYC, wdc and wdt refresh their route's realtime data and then fetch the GTFS
				// timetable for the stop.
				CityGroups.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("wdc")) {
				CityGroups.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("wdt")) { //WDT
				CityGroups.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
				
				int stopSequence = mStopInfo.sequenceNo;
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);
			} else if (mRouteIdStopLocationId.startsWith("lot")) { // London Tube
				CityGroups.getLondonTubeData(mRouteIdStopLocationId);
			} else if (mRouteIdStopLocationId.startsWith("ctaL")) { // CTA Train
				CityGroups
						.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
			} else if (mRouteIdStopLocationId.startsWith("syd")) {
				// These groups refresh realtime data and get the timetable through
				// getGTFSStopSchedule, so OCT fetches it only for type 1.
				CityGroups.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("cta")) {
				CityGroups.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("oct")) { // OCT
				CityGroups.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("dub")
					|| mRouteIdStopLocationId.startsWith("iri")) {
				CityGroups.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("tou")) {
				CityGroups.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
				mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId,mStopInfo,mGetScheduleType);

			} else if (mRouteIdStopLocationId.startsWith("bar")) {
				// bar refreshes realtime data but shows no timetable.
				CityGroups.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);	
				int stopSequence = mStopInfo.sequenceNo;		
				mGFTSStopSchedule = "";
			} else if (mRouteIdStopLocationId.startsWith("bru")) {
				CityGroups.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
				int stopSequence = mStopInfo.sequenceNo;	
				mGFTSStopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId,mStopInfo.goBack,mStopInfo.stopLocationId,stopSequence);

			} else if (mRouteIdStopLocationId.startsWith("ire")) {
				CityGroups.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);

			} else if (mRouteIdStopLocationId.startsWith("wil")) {
				GetWillingtonBusData gnb = new GetWillingtonBusData();
				gnb.downloadEstimateTime(mRouteIdStopLocationId,null,null);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			// Any timetable is cached per stop so that later binds append it to the realtime text.
			String timeTable = "";
			if(mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){
				timeTable = "<br>"+mGFTSStopSchedule;
				fullStopSchedule.put(mStopInfo.stopId, timeTable);
			}

			// Schedule-type rows expand in place and store "2" plus the shown HTML in nameEng, or
			// a bare "2" when empty, so getView can redraw them.
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)||mStopInfo.routeId.startsWith("lon")){	
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mPlateNum.setVisibility(View.GONE);
				Drawable d2 = activity.getResources().getDrawable(R.drawable.collapse);
				mHolder.mArrivalTimeImg.setBackground(d2);
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)){
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					try {
						if(mStopSchedule != null && !mStopSchedule.isEmpty()){		
							mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage,"預訂到站時間表(誤差5-15分鐘)","Stop Schedule(Error 5-15 mins)"));
							mHolder.mAdditionalMsg.setText(Html
									.fromHtml(mStopSchedule));
							mHolder.item.nameEng="2"+mStopSchedule;
						} else {
							mHolder.item.nameEng="2";
							mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<無本站預訂班表>", "<No Stop Schedule>"));
						}
					} catch (Exception ex) { }
				}else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)){
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					if(mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){		
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(mGFTSStopSchedule));
						mHolder.item.nameEng="2"+mGFTSStopSchedule;
					} else {
						mHolder.item.nameEng="2";
						mHolder.mAdditionalMsg.setText(noOtherRoute);
					}
				}else if (mStopArrivalTime != null && mStopArrivalTime.size() != 0) {
					String stopArrivalTimeString = formatStopArrivalTime(mStopArrivalTime,mStopInfo.routeId);
					mHolder.mAdditionalMsg.setText(Html.fromHtml(stopArrivalTimeString));
					mHolder.item.nameEng="2"+stopArrivalTimeString;
				} else {
					mHolder.item.nameEng="2";
					mHolder.mAdditionalMsg.setText(noOtherRoute);
				}
			} else {
				// Realtime rows refresh the stop's arrival, show the detail, set "2" and add the
				// queue id back to periodic downloads; enableDownloadNYCBusStatus removes it again
				// when collapsing.
				mHolder.mPlateNum.setVisibility(View.GONE);
				mHolder.mArrivalTimePb.setVisibility(View.GONE);
				mHolder.mArrivalTime.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setText("▲");
				Drawable d2 = activity.getResources().getDrawable(R.drawable.scheduleclose);
				mHolder.mArrivalTimeImg.setBackground(d2);
				if(!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId))
					mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				mHolder.mArrivalTime.setVisibility(View.GONE);
				
				ArrayList<StopInfo> siList = new ArrayList<StopInfo>();
				siList.add(mStopInfo);
				Util.refreshArrivalTime(siList);
				
				mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
				
				mHolder.mFavorite.setVisibility(View.VISIBLE);
				if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))
					mHolder.mShowSchedule.setVisibility(View.VISIBLE);
					
				if (mStopInfo.routeId.startsWith("bru") || mStopInfo.routeId.startsWith("wil") ||
						mStopInfo.routeId.startsWith("ire")||
						DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)
						|| mStopInfo.routeId.startsWith("bar")||CityGroups.isNYCGroupCity(mStopInfo.routeId)) {
					String realtime = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					if(mStopInfo.routeId.startsWith("bar"))
						realtime = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
				
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {	
						if(mStopInfo.estimateTime==-98&&mStopInfo.platform!=null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) 
								|| DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))){
							mHolder.mAdditionalMsg.setText(Html
									.fromHtml(realtime+mStopInfo.platform.split("@@")[1]+timeTable));
						}else {
							if(mStopInfo.routeId.startsWith("wil") || mStopInfo.routeId.startsWith("ire")){
								mHolder.mAdditionalMsg.setText(Html
										.fromHtml(realtime+mStopInfo.platform.split("@@")[0]+timeTable));
							}else{
								mHolder.mAdditionalMsg.setText(Html
										.fromHtml(realtime+mStopInfo.platform+timeTable));
							}
						}
					} else {
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(realtime+noEnRoute+timeTable));
					}
				} else if (mStopInfo.routeId.startsWith("lot") || mStopInfo.routeId.startsWith("ctaL")) {
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty())
						mHolder.mAdditionalMsg.setText(Html
								.fromHtml(mStopInfo.platform));
					else
						mHolder.mAdditionalMsg.setText(noEnRoute);
				} else {
					if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {						
						String[] temp = mStopInfo.stopLocationId.substring(3).replace("MTA_","").split("\\.");
						if(temp.length>=2)
							mHolder.mAdditionalMsg.setText(temp[1] + "\n"+ mStopInfo.platform);
						else if(temp.length>0)	
							mHolder.mAdditionalMsg.setText(temp[temp.length -1]+ "\n"+ mStopInfo.platform);
					} else {
						String[] temp = mStopInfo.stopLocationId.substring(3).replace("MTA_","").split("\\.");
						if(temp.length>=2)
							mHolder.mAdditionalMsg.setText(temp[1] + "\n"+noEnRoute);
						else if(temp.length>0)	
							mHolder.mAdditionalMsg.setText(temp[temp.length -1]+ "\n"+noEnRoute);					
					}
				}
				
				mHolder.item.nameEng="2";
				HashSet<String> hId = new HashSet<String>();
				hId.add(mRouteIdStopLocationId);	
				Config.downloadEstimateTime.addRouteIdToQueue(hId);
			}
		}
	}

	/**
	 * Views of one row plus the bound stop. item is rebound on every getView and read back by
	 * click handlers through view tags.
	 */
	public class ViewHolder {
		TextView mPlatform;

		TextView mStopName;
		TextView mStopNameHead;
		TextView mRouteStopFareSection;
		TextView mStopNo;
		ImageButton mFavorite;
		ImageButton mShowSchedule;
		TextView mArrivalTime;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		TextView mAdditionalMsg;
		ProgressBar mArrivalTimePb;
		ImageView mArrivalTimeImg;
		TextView mPlateNum;
		ImageButton mRefresh;

		ImageView mArrivalTimeImgLine;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;

		RelativeLayout mArrivalTimeTvLine;
		RelativeLayout mllLinkedLine;
		RelativeLayout mllArrivalTime;
		LinearLayout mllParentArrivalTime;
		LinearLayout mLlNextBusInfo;
		LinearLayout mAdaptor;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;
		StopInfo item;
		boolean bHasMRTFareInfo;
	}

	/**
	 * Fetches one stop's schedule HTML for the horizontal layout and shows it in a scrollable text
	 * dialog with links enabled.
	 */
	private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean> {
		StopInfo mStopInfo;
		String mStopSchedule = "";

		public GetStopScheduleTask(ViewHolder holder) {
			mStopInfo = holder.item;

		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (mHasStopSchedule != null
						&& mHasStopSchedule.containsKey(mGoBack)) {
					ArrayList<StopInfo> siList = ReadStopInfo
							.getStopInfoByRouteId(mStopInfo.routeId);
					if (siList != null) {
						// lowest sequence number of the return direction
						int minD1Seq = 10000;
						for (StopInfo si : siList) {
							if (si.goBack.equals("1")
									&& si.sequenceNo < minD1Seq)
								minD1Seq = si.sequenceNo;
						}
						// Uses the same return-direction renumbering as
						// DownloadNYCBusEstimateTime.
						int stopSequence = mStopInfo.sequenceNo;
						if (mStopInfo.goBack.equals("1"))
							stopSequence = stopSequence - (minD1Seq + 1);

						mStopSchedule = GtfsStopScheduleLookup.getStopSchedule(
								mStopInfo.routeId, mStopInfo.goBack,
								mStopInfo.stopId, stopSequence, minD1Seq,
								Config.pName);
					}
				}
			} catch (Exception e) {
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(
						mContext);

				View dialogView = activity.getLayoutInflater().inflate(
						R.layout.adaptor_stopschedulehorizontal, null);
				builderSingle.setView(dialogView);

				TextView tvContent = (TextView) dialogView
						.findViewById(R.id.tvAdaptorStopScheduleContent);
				tvContent.setMovementMethod(LinkMovementMethod.getInstance());

				// show header
				mStopSchedule = mStopSchedule.replace(
						"Timetables",
						Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)",
								"Stop Schedule(Error 5-15 mins)"));
				tvContent.setText(Html.fromHtml(mStopSchedule));
				View customTitle = activity.getLayoutInflater().inflate(
						R.layout.custom_title_busschedule, null);

				LinearLayout linearLayout = (LinearLayout) customTitle
						.findViewById(R.id.layoutCustomDialogTitle);
				linearLayout.setBackgroundColor(Config
						.getTitleColor(mContext));

				TextView tvTitle = (TextView) customTitle
						.findViewById(R.id.tvCustomTitle);
				tvTitle.setText(mStopInfo.name());
				builderSingle.setCustomTitle(customTitle);

				dialogArrivalTimeList = builderSingle.show();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Loads stop arrival times for one route, departure and direction and passes them to
	 * showStopArrivalTime. A null departure is requested as "lastbus", and type "2" directions use
	 * "*" as the weekday.
	 */
	private class loadStopScheduleTask extends
			AsyncTask<String, Void, JSONArray> {
		String mDirection;
		String mRouteId;
		String mArrivalTime;

		public loadStopScheduleTask(String routeId, String arrivalTime,
				String direction) {
			mRouteId = routeId;
			mArrivalTime = arrivalTime;
			mDirection = direction;

		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jArr = null;
			try {
				String[] routeList = { mRouteId };
				String weekDay = getWeekDay(stopScheduleDate);
				String weekDayIn;

				if (mArrivalTime == null)
					mArrivalTime = "lastbus";

				weekDayIn = weekDay;
				String schType = null;
				if (mDirHasArrivalTime != null)
					schType = mDirHasArrivalTime.get(mDirection);

				if (schType != null && schType.equals("2"))
					weekDayIn = "*";

				if (mRouteId.startsWith("wil")) {
					GetWillingtonBusData gb = new GetWillingtonBusData();
					String strFreq = gb.downloadSchedule(mRouteId,
							stopScheduleDate, mArrivalTime, 0);
					jArr = new JSONArray(strFreq);
				} else {
					jArr = GtfsStopScheduleLookup
							.getBusSchedule(
									routeList,
									mArrivalTime,
									weekDayIn,
									stopScheduleDate.replace("-", ""),
									Config.sn);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jArr;
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				HashMap<String, String> stopArrivalTime = new HashMap<String, String>();
				ArrayList<String> stopArrivalTimeSeq = new ArrayList<String>();
				// The direction-0 entry carries optional notes "cm" and "em" for the hint. For the
				// selected direction, GTFS schedule cities key times by "%03d@@name" ("007@@X" for
				// stop 7). Other cities key them by stop id, storing a repeated id as id+"_1", and
				// stopArrivalTimeSeq keeps "id@time" pairs in order.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					String d = jObj.get("d").toString();
					if (d.equals("0")) {
						String cmsg = "";
						if (jObj.has("cm"))
							cmsg = jObj.getString("cm");

						String emsg = "";
						if (jObj.has("em"))
							emsg = jObj.getString("em");

						mScheduleMsg = new ArrayList<String>();
						mScheduleMsg.add(cmsg);
						mScheduleMsg.add(emsg);
					}

					if (d.equals(mDirection)) {
						JSONArray jStopTime = jObj.getJSONArray("s");
						for (int j = 0; j < jStopTime.length(); j++) {
							JSONObject jStop = jStopTime.getJSONObject(j);
							try {
								// Rows missing "s" or "n" make this block throw and fall through
								// to the stop-id form below.
								if (DownloadEstimateTime
										.isSupportedGFTSScheduleCity(mRouteId)) {

									String stopTime = jStop.getString("t");
									int seq = jStop.getInt("s");
									String stopName = jStop.getString("n");

									String key = String.format("%03d", seq)
											+ "@@" + stopName;
									stopArrivalTime.put(key, stopTime);
									continue;
								}
							} catch (Exception e) {

							}
							String stopTime = jStop.getString("t");
							if (!jStop.has("i"))
								continue;

							String stopId = jStop.getString("i");
							stopArrivalTimeSeq.add(stopId + "@" + stopTime);
							// A third occurrence of the same id overwrites the "_1" entry.
							if (stopArrivalTime.get(stopId) != null)
								stopId += "_1";
							stopArrivalTime.put(stopId, stopTime);
						}
					}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime,
						stopArrivalTime, stopArrivalTimeSeq);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads one vehicle's driving log and shows it. A null plate leaves the choice to the lookup,
	 * and dateIndex is 0 for today and 1 for yesterday.
	 */
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		int mDateIndex;
		String mPlateNum;
		String mRouteId;

		public loadCarInfoTask(String routeId, String plateNum, int dateIndex) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObj = null;

			try {
				jObj = GtfsStopScheduleLookup.getCarInfo(mRouteId, mPlateNum,
						mDateIndex, Config.pName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				showCarInfo(mRouteId, jObj, mDateIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the plates logged for a route on an "MM-dd" day and shows the picker.
	 */
	private class loadPlateNumInfoTask
			extends
			AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;

		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(
				String... params) {
			HashMap<String, HashMap<String, ArrayList<String>>> carLog = null;
			try {
				carLog = GtfsStopScheduleLookup.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return carLog;
		}

		@Override
		protected void onPostExecute(
				HashMap<String, HashMap<String, ArrayList<String>>> carLog) {
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {
				showCarLog(mRouteId, carLog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads fares for one origin and shows them. doInBackground turns the shown origin into the
	 * name the lookup expects. That is the part after a space for most routes, the source name
	 * found from the sequence before " : " for hkb, and the source name matching the display name
	 * for intercity routes.
	 */
	private class loadMRTFareInfoTask extends
			AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {

		int mPosition;
		String mRouteId;
		String mStopName;

		public loadMRTFareInfoTask(String routeId, String stopName,
				int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected HashMap<String, ArrayList<String>> doInBackground(
				String... params) {

			HashMap<String, ArrayList<String>> mrtFareInfo = null;

			try {

				String stopName = mStopName;

				if (!Config.isIntercityFareCity(mRouteId)) {

					if (!mRouteId.startsWith("hkb")) {
						String temp[] = mStopName.split(" ");
						if (temp.length == 2)
							stopName = temp[1];

					} else {

						String temp[] = mStopName.split(" : ");
						if (temp.length == 2) {

							stopName = temp[1];
							int seq = Integer.parseInt(temp[0].trim());
							String stopNameSrc = findStopNameSrcBySeq(mRouteId,
									seq);
							if (stopNameSrc != null)
								stopName = stopNameSrc;
						}

					}

				} else {

					stopName = findStopNameSrcByStopName(mRouteId, stopName);
					if (stopName == null)
						stopName = mStopName;
				}

				mrtFareInfo = GtfsStopScheduleLookup.getMRTFare(mRouteId.substring(0, 3), stopName, mRouteId);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Returning from finally yields the map even after an error, or null if the lookup
				// failed.
				return mrtFareInfo;
			}
		}

		@Override
		protected void onPostExecute(
				HashMap<String, ArrayList<String>> mrtFareInfo) {

			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			try {

				// Passes the original mStopName on, so the dialog keeps the form the user sees.
				showMRTFareInfoDetail(mRouteId, mStopName, mrtFareInfo,
						mPosition);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
