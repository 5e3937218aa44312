package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.GetPermission;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

// Adapter for the bus stop list; this section holds the click handlers and dialog logic
// for stop schedules, fares, plate numbers and car information.
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	
	Activity activity;
	Context mContext;
	String mLanguage;
	public HashMap<String, String> favoriteStop;

	Dialog dialogArrivalTimeList;

	String mStopScheduleDialogRouteId;
	String mStopScheduleDialogDirection;
	String mStopScheduleDialogArrivalTime;
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;
	HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;

    ArrayList<String> mFareInfoSrcList = null;

    AdaptorFareInfoList fareInfoAdapter;

    int mCarInfoDateIndex = 0;

    StopInfo mClickedStopInfo;

	OnItemClickListener clickChangeDirection = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,
				long id){
			try{
				String newDirection = (String)adapterView.getItemAtPosition(position);
				String oldDirection = mStopScheduleDialogDirection;
				// A label starting with "去" or "Go" maps to direction "0"; any other label maps to
				// "1".
				if(newDirection.startsWith("去") || newDirection.startsWith("Go"))
					mStopScheduleDialogDirection = "0";
				else
					mStopScheduleDialogDirection = "1";

				// The picker is closed before either the task runs or a new list dialog opens for
				// the chosen direction.
				dialogArrivalTimeList.dismiss();

				// mAllSchedule is keyed by direction "0"/"1" and must be loaded before this list
				// can be clicked.
				ArrayList<String> arrivalTimeList = mAllSchedule.get(mStopScheduleDialogDirection);
				if(arrivalTimeList != null && arrivalTimeList.size() > 0){

                    String schType = null;
                    if(mDirHasArrivalTime != null) {
                        schType = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                    }
                    // Schedule types starting with "3" reload through the task instead of showing
                    // a pick list.
                    if(schType != null && schType.startsWith("3")) {
                        dialogArrivalTimeList.dismiss();
                        // Only codes longer than two characters are parsed. A two-digit prefix
                        // from 30 to 39, such as "35x" giving 35, resets the arrival time to the
                        // first entry. A parse failure leaves 0, which keeps the previous time.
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
					// The previous direction is restored so a direction with no schedule does not
					// become the dialog's current state.
					mStopScheduleDialogDirection = oldDirection;
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	};

    OnClickListener clickDirectionGo = new OnClickListener(){
        @Override
        public void onClick(View arg0){
            mStopScheduleDialogDirection = "0";
            clickDirectionAction();
        }
    };

    OnClickListener clickDirectionBack = new OnClickListener(){
        @Override
        public void onClick(View arg0){
            mStopScheduleDialogDirection = "1";
            clickDirectionAction();
        }
    };

    OnClickListener clickFareInfoStopName = new OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                HashSet<String> allRouteId = ReadBusInfoDB.allRouteIdList;
                ArrayList<String> allStopName = new ArrayList<String>();
                // The first three characters of the route id act as the city code; an id shorter
                // than three throws here and the handler swallows it, so no dialog opens.
                String cityCode = mFareInfoDialogRouteId.substring(0, 3);

                if(Config.isIntercityFareCity(mFareInfoDialogRouteId)) {
                    // When a source-name list is present, it drives the choices; names with no
                    // match are dropped rather than shown raw.
                    if(mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
                        for (String stopNameSrc : mFareInfoSrcList) {
                            String stopName = findStopNameByStopNameSrc(mFareInfoDialogRouteId, stopNameSrc);
                            if (stopName != null)
                                allStopName.add(stopName);
                        }
                    }else{
                        ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
                        for (StopInfo si : siList) {
                            // Names are de-duplicated here because several stops can share one
                            // name.
                            if (!allStopName.contains(si.name()))
                                allStopName.add(si.name());
                        }
                    }
                }else if(mFareInfoDialogRouteId.startsWith("hkb")){
                    ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
                    // These are sentinels, so the first real sequence number replaces them; if a
                    // direction has no stops, its bound keeps the sentinel and only the other
                    // direction's entries use it.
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
                            // Direction-1 stops are renumbered to continue after the highest
                            // direction-0 sequence so both directions sort into one list. For
                            // example, direction 0 ending at 20 and direction 1 starting at 1
                            // gives direction-1 sequence 5 the number 5 - 1 + 20 = 24.
                            seq = si.sequenceNo - minD1Base + maxD0Base;
                        }
                        // Entries use the "seq : name" format, which the comparator below parses
                        // and the fare list click rebuilds.
                        allStopName.add(seq + " : " + si.name());
                    }

                    try {
                        // Sorting is by the numeric prefix, not the text, so 10 sorts after 9. If
                        // any prefix fails to parse, the exception is swallowed and the list may
                        // stay unsorted.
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
                    for (String routeId : allRouteId) {
                        if (routeId.startsWith(cityCode)) {
                            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
                            for (StopInfo si : siList) {
                                // Only direction "0" stops are listed, by source name and without
                                // de-duplication.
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

    OnItemClickListener clickChangeFareInfoStopName = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                String newStopName = (String)adapterView.getItemAtPosition(position);
                mFareInfoDialogStopName = newStopName;

                dialogArrivalTimeList.dismiss();

                // The list position is passed along with the name so the fare task knows which row
                // was chosen.
                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position);
                task.execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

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

    OnItemClickListener clickChangeFareInfoDstRoute = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                String newRouteName = (String)adapterView.getItemAtPosition(position);

                HashSet<String> allRouteId = ReadBusInfoDB.allRouteIdList;
                String cityCode = mFareInfoDialogRouteId.substring(0, 3);
                String newRouteId = null;
                // The first route whose name matches wins; the set's iteration order decides among
                // duplicate names.
                for(String routeId : allRouteId) {
                    if (!routeId.startsWith(cityCode))
                        continue;
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    if (ri.nameSrc.equals(newRouteName)){
                        newRouteId = ri.routeId;
                        break;
                    }
                }
                // If no route matches, the current route is kept and the picker stays open.
                if(newRouteId == null)
                    return;

                mFareInfoDialogRouteId = newRouteId;

                dialogArrivalTimeList.dismiss();

                // Position 0 is passed because a route change has no row in the new route's list
                // yet.
                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, 0);
                task.execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };

    OnItemClickListener lvclickChangeFareInfoSrc = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
            try{
                AdaptorFareInfoList.MRTFareInfo mfi = (AdaptorFareInfoList.MRTFareInfo) fareInfoAdapter.getItem(position);

                if(mFareInfoDialogRouteId.startsWith("hkb")){
                    // This rebuilds the same "seq : name" key the stop picker produces for these
                    // routes, so both paths pass the fare task an identical stop name.
                    mFareInfoDialogStopName = mfi.sequence + " : " + mfi.stop;
                }else{
                    mFareInfoDialogStopName = mfi.stop;
                }

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position);
                task.execute();
            }catch(Exception e){}
        }

    };

	Dialog dialogPlateNumList;

	public Dialog dialogPlateNum;

    public String mClickedPlateNumRouteId;
	public String mClickedPlateNum = "";

	OnClickListener clickShowPlateNum = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                // A null plate with date index 0 asks the task for today's data without a chosen
                // vehicle.
                loadCarInfoTask task = new loadCarInfoTask(mStopScheduleDialogRouteId, null, 0);
                task.execute();
            }catch(Exception e){}
        }
	};

	OnClickListener clickPlateNum = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                StopInfo stopInfo = (StopInfo) v.getTag();
                TextView tv = (TextView) v;
    			String plateNum = tv.getText().toString();
                try {
                    // The text shows the plate number on its first line; only that line is used.
                    plateNum = plateNum.split("\n")[0];
                } catch (Exception e2) {
                }

                String cityId = null;
                // Only the first configured city id is consulted.
                if(Config.cityId != null)
                    cityId = Config.cityId.get(0);
                if(cityId != null) {
                    String mRouteId = stopInfo.routeId;
                    // The route prefix is checked before the city id, so these routes always go to
                    // live tracking. Cities not named in either branch do nothing on click.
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

	OnClickListener clickPlateNumList = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                Date now = new Date();
                long time = now.getTime();
                if(mCarInfoDateIndex == 1) {
                    // A date index of 1 means yesterday: 86400000 ms is 24 hours.
                    time = time - 86400000;
                    now = new Date(time);
                }
                // Date.getMonth() is zero-based, hence +1. The key is "MM-dd", for example 5 March
                // gives "03-05".
                int month = now.getMonth() + 1;
                int day = now.getDate();
                String carInfoDate = String.format("%02d", month) + "-" + String.format("%02d", day);

                loadPlateNumInfoTask task = new loadPlateNumInfoTask(mClickedPlateNumRouteId, carInfoDate);
    	        task.execute();
            }catch(Exception e){}
        }
	};

	OnClickListener clickCarInfoDateList = new OnClickListener(){
		@Override
		public void onClick(View v){
			try{
                ArrayList<String> dateList = new ArrayList<String>();
                // The order matters: position 0 (today) and 1 (yesterday) is passed straight to
                // the task as the date index.
                dateList.add(Translation.translation(mLanguage,"今日", "Today"));
                dateList.add(Translation.translation(mLanguage,"昨日", "Yesterday"));
                showListView(Translation.translation(mLanguage,"請選擇日期", "Select date"), dateList, clickChangeCarInfoDate);
            }catch(Exception e){}
        }
	};

	OnItemClickListener clickChangePlateNum = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                String newPlateNum = (String)adapterView.getItemAtPosition(position);
                dialogPlateNum.dismiss();
                // Both dialogs are closed before the task opens fresh ones for the new plate.
                dialogArrivalTimeList.dismiss();

                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, newPlateNum, mCarInfoDateIndex);
                task.execute();
            }catch(Exception e){}
        }

	};

	OnItemClickListener clickChangeCarInfoDate = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                dialogPlateNum.dismiss();
                dialogArrivalTimeList.dismiss();

                // The clicked position doubles as mCarInfoDateIndex for the task.
                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, null, position);
                task.execute();
            }catch(Exception e){}
        }

	};

	AdaptorCarInfo carInfoArrivalTimeAdapter;
	OnItemClickListener lvclickCarInfoItem = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			// The adapter exists only after car info has been shown; clicks before that are
			// ignored.
			if(carInfoArrivalTimeAdapter != null){
				try{
                    carInfoArrivalTimeAdapter.reCalculateTravelTime(position);
                    carInfoArrivalTimeAdapter.notifyDataSetChanged();
                }catch(Exception e){}
            }
        }
	};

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
                GetPermission gp = new GetPermission();
                // If the permission helper returns false, the notification is not set up. An
                // exception in the check falls through and sets it up anyway.
                if(!gp.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 102))
                    return;
            }catch(Exception e){}
            getOnOffNotification();
        }
    };

	OnItemClickListener clickCarLogItem = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id){
			try{
                // Both the log list and the plate dialog are closed before the chosen plate's car
                // info loads.
                dialogPlateNumList.dismiss();
                dialogPlateNum.dismiss();

                AdaptorCarLog.CarLog cl = (AdaptorCarLog.CarLog)adapterView.getItemAtPosition(position);
                loadCarInfoTask task = new loadCarInfoTask(mClickedPlateNumRouteId, cl.plateNum, mCarInfoDateIndex);
                task.execute();
            }catch(Exception e){}
        }

	};

    OnClickListener clickTrainTransfer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo sd = new ShowDetailInfo();
            // mClickedStopInfo must be set before this button can be clicked; nothing here catches
            // a null.
            sd.showTrainTransferMenu(mLanguage, activity, mContext, mClickedStopInfo.lat(), mClickedStopInfo.log(), mClickedStopInfo.name());
        }
    };


	
}
