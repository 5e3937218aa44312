package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.MIUIUtils;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.SelectFavoriteStopFolder;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * List adapter for a route's stops. The click listener fields act on mClickedStopInfo,
 * mClickedViewHolder and mClickedFavoriteStopView. These must be set to the tapped row before any
 * of the listeners fire.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Activity activity;
    Context mContext;
    public ArrayList<StopInfo> stopInfoList;
    public HashMap<String, HashSet<String>> mBusNearStopInfo;
    public ArrayList<String> nearStopLocationId;
    public HashMap<String, String> favoriteStop;
    String mLanguage;
    public static String noService = "No current prediction";
    public static String noEnRoute = "No current prediction";
    public static String noOtherRoute = "No other prediction";
    ProgressDialog barProgressDialog;
    Dialog dialog;
    Dialog dialogStopArrivalTime;
    public View dialogViewStopArrivalTime;
    public View customTitleStopArrivalTime;
    AlertDialog.Builder builderSingleStopArrivalTime;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    AdaptorFareInfoList fareInfoAdapter;
    Dialog dialogArrivalTimeList;
    ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
    public ArrayList<String> mClickedPlateNumList;
    public String mClickedPlateNumRouteId;
    public Dialog dialogPlateNum;
    Dialog dialogPlateNumList;
    public Dialog dialogXiaoMi;
    public int mMinutes;
    EditText edCustomArrivalTime;
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    DatePickerDialog dPicker;
    public ArrayList<String> mNextBusTime = null;
    ArrayList<String> mFareInfoSrcList = null;
    String stopScheduleDate = "";
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    RouteStopActivity parentRouteStopActivity = null;
    int mCarInfoDateIndex = 0;
    public String mClickedPlateNum="";
    boolean bShowedCarInfoHint = false;
    boolean mShowHorizontal = false;
    int selectedStop=-1;
    boolean mShowNextBusFlag = false;
    boolean bShowTravelTime = false;
    HashMap<String, Integer> mStopTravelTime = null;

	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				// The folder dialog may have added or removed the stop, so favorites are read
				// again before the icon is redrawn. The clicked view must be an ImageButton tagged
				// with its StopInfo. Any failure is swallowed and leaves the icon unchanged.
				favoriteStop = FavoriteStop.readFavoriteStop();
				View v = mClickedFavoriteStopView;
				StopInfo stopInfo = (StopInfo) v.getTag();

				Drawable d2;
				// The key must match the stopId:routeId form used when the stop is saved in
				// clickAddFavoriteStop, or the icon never shows as a favorite.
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

	private DatePickerDialog.OnDateSetListener datePickerListener 
							= new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			int year = selectedYear;
			int month = selectedMonth;
			int day = selectedDay;

			// DatePicker months are zero-based, hence the +1. Month 0 and day 5 of year Y give
			// "Y-01-05", always zero-padded as yyyy-MM-dd.
			stopScheduleDate = year + "-" + String.format("%02d", month + 1)
					+ "-" + String.format("%02d", day);
			new DownloadAllScheduleTask().execute();
		}
	};

	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOneStop(mClickedStopInfo);
			
		}
	};

    View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, 
					mClickedStopInfo.name(), 
					mClickedStopInfo.lat(), 
					mClickedStopInfo.log());
		}
	};
		
	int mShowType = 0;
	int mRecentFontIndex=0;
	String mGoBack=null;
	String mHkSchedule=null;
	String mStopSchedule="";	
	HashMap<String, ArrayList<String>> mAllSchedule = null;
	HashMap<String, String> mDirHasArrivalTime = null;	
	HashMap<String, String> mHasStopSchedule = null;	
	HashMap<String, String> mHasCarInfo = null;	
	ArrayList<String> mScheduleMsg = null;
	
	View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Closes the stop action menu before the schedule is loaded.
			dialog.dismiss();
			// Horizontal layout loads the schedule through GetStopScheduleTask. Otherwise it goes
			// through enableDownloadLondonBusStatus with argument 1.
			if(mShowHorizontal){
				new GetStopScheduleTask(mClickedViewHolder).execute();
			}
			else {
				enableDownloadLondonBusStatus(mClickedViewHolder, 1);
			}
		}
	};

	String mUsedGoBack = "";
	HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
	public Integer mPlateNumHeight = null;
	View mClickedFavoriteStopView;
	StopInfo mClickedStopInfo;
	ViewHolder mClickedViewHolder;

    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
				// These extra keys differ in case from the ones sent to the map activity. Each key
				// must match the one its receiving activity reads.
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
    GoogleMap mMap = null;

    View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// keep only the stops of the currently shown direction
				ArrayList<StopInfo> stopInfoListFilter = new ArrayList<StopInfo>();
				for(StopInfo stopInfo: stopInfoList){
					// Only stops whose goBack equals mGoBack go to the map. If mGoBack is null, no
					// stop matches and empty arrays are sent.
					if(stopInfo.goBack.equals(mGoBack)){
						stopInfoListFilter.add(stopInfo);
					}
				}
				
				String[] name = new String[stopInfoListFilter.size()];
				double[] lati = new double[stopInfoListFilter.size()];
				double[] logi = new double[stopInfoListFilter.size()];
				// Stays -1 when the clicked stop is not in the filtered direction. The map then
				// gets -1 as the highlight index.
				int stopIndex = -1;
				for(int i = 0; i < stopInfoListFilter.size(); i++){
					// Labels carry the 1-based position along the direction, for example "[1]
					// name" for the first stop.
					name[i] = "[" + (i+1) + "] " + stopInfoListFilter.get(i).name();
					lati[i] = stopInfoListFilter.get(i).lat();
					logi[i] = stopInfoListFilter.get(i).log();
					// Matches by sequenceNo, not by object identity, so a stop of another
					// direction with the same number could also match. The last match wins.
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
	
	View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			SelectFavoriteStopFolder sfs  = new SelectFavoriteStopFolder();
			// Same stopId:routeId key form that the dismiss listener looks up when it refreshes
			// the star icon.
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
				// The float-window hint is only checked below API 26, and only when
				// readRecentLanguage returns null. When it is shown, the method returns before the
				// lead-time list is built.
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
				ArrayList<String> minList = new ArrayList<String>();
				// Offers 13 fixed lead times of i*2+1 minutes: 1, 3, 5 and so on up to 25. The
				// item click handler maps the position back with the same formula.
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
				showListView(mClickedStopInfo.name(), minList,
						clickSetArrivalTimeNotification, "自訂時間(分鐘)", 
						"Specific Time(Min)", clickCustomArrivalTime);
			}
			catch(Exception e){				
			}
		}
	};

	View.OnClickListener clickCustomArrivalTime = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String sMinutes = edCustomArrivalTime.getText().toString();
				// An empty or non-numeric field leaves -1. That is rejected with a toast and the
				// list dialog stays open. Zero is accepted.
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
					// The list dialog closes only after a valid minute count is entered.
					dialogArrivalTimeList.dismiss();
					setArrivalTimeNotification(iMinute);
				}
			} 
			catch(Exception e){					
			}				
		}
	};

	AdapterView.OnItemClickListener clickSetArrivalTimeNotification =
						new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			dialogArrivalTimeList.dismiss();
			// Inverts the labels built in clickBusStopArrivalNotification, so position 0 means 1
			// minute and position 12 means 25 minutes. Change both places together.
			int minutes = position * 2 + 1;
			setArrivalTimeNotification(minutes);
		}
	};
	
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
			// The action is ignored when no stop has been recorded as clicked yet.
			if(mClickedStopInfo != null){
				showNearbySight(mClickedStopInfo);
			}
		}
	};
	
	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Schedule display is delegated to the hosting RouteStopActivity. Without one, the
			// click does nothing.
			if(parentRouteStopActivity != null){
				parentRouteStopActivity.showRouteSchedule();
			}
		}
	};

	AdapterView.OnItemClickListener lvclickChangeDeparture = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {		
			// position : Zero based index of the selected item
			if(stopArrivalTimeAdapter != null){
				// Position is the zero-based row picked as the new departure. The adapter
				// recalculates travel times from that row and is then redrawn.
				stopArrivalTimeAdapter.reCalculateTravelTime(position);
				stopArrivalTimeAdapter.notifyDataSetChanged();
			}
		}
	};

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
    
    View.OnClickListener clickDirection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	ArrayList<String> dirList = new ArrayList<String>();
            	ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            	boolean bGo = false, bBack = false;
            	for(StopInfo si : siList){
            		// goBack "0" marks the outbound direction and "1" the return. Only directions
            		// that actually have stops are offered.
            		if(si.goBack.equals("0")){
            			bGo = true;
            		}
            		if(si.goBack.equals("1")){
            			bBack = true;
            		}
            	}
            	
            	RouteInfo ri = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
            	// Without route info, the direction entries are shown without endpoints. The
            	// return label swaps departure and destination.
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
    
    View.OnClickListener clickArrivalTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	ArrayList<String> arrivalTimeList = 
            			mAllSchedule.get(mStopScheduleDialogDirection);
            	// A direction with no schedule for the chosen date shows a toast instead of an
            	// empty list.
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
            	// Type "2" only changes the dialog title. Both branches list the same times with
            	// the same click handler.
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
    
    View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Button btn = (Button) v;
                String newArrivalTime = btn.getText().toString();
                dialogArrivalTimeList.dismiss();
                // Buttons with empty text do nothing except close the dialog.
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

    AdapterView.OnItemClickListener clickChangeArrivalTime
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// position : Zero based index of the selected item
			String newArrivalTime = (String) adapterView
					.getItemAtPosition(position);

			// The task is built from these fields, so the chosen time is stored before the reload
			// starts.
			mStopScheduleDialogArrivalTime = newArrivalTime;
			dialogArrivalTimeList.dismiss();

			new loadStopScheduleTask(
					   mStopScheduleDialogRouteId, 
					   mStopScheduleDialogArrivalTime, 
					   mStopScheduleDialogDirection).execute();
		}
	};

    String mFareInfoDialogRouteId;
    String mFareInfoDialogStopName;
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogDirection;
    String mStopScheduleDialogArrivalTime;
}
