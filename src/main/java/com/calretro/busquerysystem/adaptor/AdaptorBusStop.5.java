package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystem.ArrivalTimeColor;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback   {
	public ArrayList<StopInfo> stopInfoList;
	/**
	 * Shown in an expanded row when the stop has no platform text.
	 */
	public static String noOtherRoute = "No other prediction";
	Context mContext;
	
	int mShowType = 0;
	Activity activity;
	String mLanguage;
	String mGoBack = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;

	EstimatedDepart mEstimatedDepart = null;

	GoogleMap mMap = null;
	
	StopInfo mClickedStopInfo;
	ViewHolder mClickedViewHolder;
	Dialog dialog;
	
	boolean mShowNextBusFlag = false;
	
	public void updateShowNextBusFlag() {
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
	}
	
	/**
	 * A missing ":" means ets holds only minutes, so the minute unit is appended. For ids starting
	 * with "SG", the third character picks the dot colour: "1" amber, "2" red, anything else
	 * green. Such ids need at least three characters, or substring throws. For example, "SG2…"
	 * with ets "5" gives a red dot followed by 5 and the minute unit. Other ids are shown in
	 * parentheses after the time.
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
			// The match is case-insensitive, so "AtDepot" and "ATDEPOT" both get the translated
			// label.
			if (tplaId.toLowerCase().contains("atdepot")) {
				tplaId = Translation.translation(language, "未發車", "AtDepot");
			}
			ret = "<font color=\"" + col + "\">●</font>" + ets + "(" + tplaId + ")";
		}
		return ret;
	}

	/**
	 * A null mEstimatedDepart counts as no departure info.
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
	 * A positive getScheduleType starts a download whatever the row state, and leaves nameEng as
	 * it is. With zero, this behaves like the other toggles: "0" becomes "1" while loading, and
	 * "2" collapses back to "0".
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
			// The schedule icon comes back only if the current direction has a stop schedule or
			// the route is in a supported GTFS city.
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
	 * Only the exact state "2" collapses here, not any value starting with "2". Collapsing also
	 * takes the stop out of the route download queue.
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
			// In show type 0 the per-row action buttons are hidden whenever a row collapses.
			if (mShowType == 0) {
				holder.mFavorite.setVisibility(View.GONE);
				holder.mRefresh.setVisibility(View.GONE);
				holder.mShowSchedule.setVisibility(View.GONE);
			}

			si.nameEng = "0";
		}
	}
	
	/**
	 * Returns "" unless a lookup succeeds. OCT-group stops look up only when the schedule type is
	 * 1. CTA-group stops always look up, and their result wins if both groups match. Any exception
	 * yields the value set so far.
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

	public void clickStop(View view, final StopInfo stopInfo) {
		try {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			clickStop(viewHolder, stopInfo);
		} catch (Exception ie) {}
	}

	public void clickStop(final ViewHolder viewHolder, final StopInfo stopInfo) {
		try {
			mClickedViewHolder = viewHolder;
			mClickedStopInfo = stopInfo;
			RouteStopActivity rsa = (RouteStopActivity) activity;
			View dialogView = rsa.initializeGoogleMap();
			if (dialogView != null) {
				// A view can have only one parent, and the map view comes from the activity and
				// may still be attached to an earlier dialog. Detaching it first keeps setView
				// below from throwing. If dialogView is null, the next lookup throws and the outer
				// catch skips the dialog.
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
	    			// The bike button only appears for cities in supportedBikeCity, checked
	    			// against the first configured city. A non-empty bikekeyword resource replaces
	    			// the translated word.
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
    		if (mHasStopSchedule != null && 
    			mHasStopSchedule.containsKey(mGoBack) &&
    			mDirHasArrivalTime != null) {
    			// Direction "1" falls back to direction "0"'s arrival type when it has none of its
    			// own. The button shows only for type "1".
    			String schType = mDirHasArrivalTime.get(mGoBack);
    			if (schType == null && mGoBack.equals("1")) {
    				schType = mDirHasArrivalTime.get("0");
    			}
	        	if (schType != null && schType.equals("1")) {
	        		btn2.setOnClickListener(clickRouteStopSchedule);
	        		btn2.setVisibility(View.VISIBLE);
	        	}
    		}
        	// GTFS cities and "lon" routes always get the schedule button, whatever the checks
        	// above decided.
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
				if ((osVersion.compareTo("5.0") < 0) || 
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
			// The first three characters of the route id act as the city code. A shorter routeId
			// throws, and the outer catch skips the dialog.
			String cityCode = stopInfo.routeId.substring(0, 3);
			try {				
				if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || 
					DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("bar")) {
					LinearLayout arrivalLayout = (LinearLayout) dialogView.findViewById(R.id.llAdaptorRouteStopArrivalTime);
					arrivalLayout.setVisibility(View.VISIBLE);
					TextView arrivalTime = (TextView) dialogView.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
					// For estimateTime -98 with a platform string, the first five characters of
					// the first "@@" segment are shown. For example, "12:34:00@@x" shows "12:34".
					// That segment must be at least five characters long.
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
				JSONObject jObj = new JSONObject();
				MrtNearestStationLookup.getMRTNearestStation(mClickedStopInfo.lat(), mClickedStopInfo.log(), jObj, ShowDetailInfo.NearestMRTDistance);
				// The label switches to the wording with the extra rail type when the
				// nearest-station lookup fills in any of the "tmr", "tam" or "kmr" keys.
				if (jObj != null && (jObj.has("tmr") || jObj.has("tam") || jObj.has("kmr"))) {
					btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵/捷運規劃", "Direction to Nearest Train Station"));
				} else {
					btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵路線規劃", "Direction to Nearest Train Station"));
				}
			} catch(Exception ie) {}
            // Only the part of the name before the first "#" is used as the title.
            String name = stopInfo.name().split("#")[0];
			if (DownloadEstimateTime.isOCTGroupCity(cityCode)) {
				// The 3-character city prefix is dropped. If the remaining id has an entry in
				// londonLaptIdStopId, the mapped id is shown instead.
				String locId = stopInfo.stopLocationId.substring(3);
				String locIdEx = (String) ReadBusInfoDB.londonLaptIdStopId.get(locId);
				if (locIdEx != null) {
					locId = locIdEx;
				}
            	titleTV.setText(name + "\n#" + locId);
			} else if (DownloadEstimateTime.isCTAGroupCity(cityCode) || 
					cityCode.equals("bar") || cityCode.equals("ire") || cityCode.equals("wil") ||
					cityCode.equals("ptl") ||  cityCode.equals("sin")) {
				// The split is on a literal dot. For example, "bar123.456" shows "#456", and an id
				// with no dot shows the whole remainder.
				String[] temp = stopInfo.stopLocationId.substring(3).split("\\.");
				if (temp.length >= 2)
					titleTV.setText(name + "\n#" + temp[1]);
				else if (temp.length > 0)
					titleTV.setText(name + "\n#" + temp[temp.length-1]);
			} else {
				titleTV.setText(name);
			}
        	builderSingle.setCustomTitle(titleView);

			try {
				// The first open fetches the map asynchronously and onMapReady draws the markers.
				// Later opens reuse the stored map directly.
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
			// The size is set after show() so the dialog's own layout does not replace it.
			dialog = builderSingle.show();
			// set dialog to full size
			try {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e1) {}
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface arg0, final int keyCode, final KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					// Every key is consumed, not just back, so other keys do nothing while the
					// dialog is open.
					return true;
				}
			});
			
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}
	
	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (mClickedStopInfo != null) {
				showNearbySight(mClickedStopInfo);
			}
		}
	};


	/**
	 * The two MIUI permission editors are tried in order, then the app's system settings page. A
	 * failure of that last step is not caught here.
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
	 * Markers cover the clicked stop plus other stops in the same direction. A stop is included if
	 * it is within 500 distance units, or within a few sequence numbers of the clicked stop.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		if (map != null) {
			try {
				StopInfo startStopInfo = mClickedStopInfo;
				if (startStopInfo != null) {
					// This ends as the lowest sequence number among direction "1" stops, or stays
					// 10000 if there are none below it.
					int d1Base = 10000;
					ArrayList<StopInfo> arrStopInfo = new ArrayList<StopInfo>();
					arrStopInfo.add(startStopInfo);
					double gpsRange = 500.0d;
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
								// The sequence window is ±2, or ±1 when the language contains
								// "en". For clicked stop 10 that means stops 8–12, or 9–11.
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
					// The camera centres on the clicked stop at zoom 15.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startStopInfo.lat(), startStopInfo.log()), 15));
				}
			} catch (Exception ie) {
			}
		}
	}

	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showOneStop(mClickedStopInfo);
		}
	};
}
