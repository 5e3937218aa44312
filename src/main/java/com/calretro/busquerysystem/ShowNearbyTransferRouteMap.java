/*
 * Shows the bus stops around a focus point on a Google map, grouped into lettered transfer
 * platforms, and hands a tapped group to MainNearStop to load its data. showNearStopMapByGroup is
 * the entry point: it installs the camera-move and map-click listeners, widens the search radius
 * until stops are found, sorts them from near to far, groups them in getTransferRouteStopInfo and
 * draws them in makeStopMarker. The focus fields are shared by every step. A map tap or the
 * search-area button moves the focus and reruns the whole pipeline without moving the camera. Each
 * marker keeps its platform letter in its snippet, and the marker-click listener uses it to
 * collect the matching stops.
 */
package com.calretro.busquerysystem;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.image.IconGenerator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShowNearbyTransferRouteMap {

	final Context mContext;
	final String mLanguage;
	final TextView mTvRadius;
	/**
	 * Centre of the current search, first set by the constructor and later replaced by a map tap
	 * or the search-area button; the search, sort, circle and user marker all read it.
	 */
	double mFocusLat;
	double mFocusLog;
	final Button mBtnSearchArea;
	MainNearStop mMainNearStop;

	/**
	 * Set only in showNearStopMapByGroup; the listeners below read it, and any failure from using
	 * it earlier is swallowed by their catch blocks.
	 */
	GoogleMap mMap;
	
	public ShowNearbyTransferRouteMap(Context context, String language, double latStart, double logStart, 
			 TextView tvRadius, Button btnSearchArea, MainNearStop mainNearStop) {
		this.mContext = context;
		this.mLanguage=language;
		this.mTvRadius = tvRadius;
		mFocusLat = latStart;
		mFocusLog = logStart;
		mBtnSearchArea = btnSearchArea; 
		mMainNearStop = mainNearStop;
		// The button stays hidden until the camera drifts more than 100 m from the focus.
		btnSearchArea.setVisibility(View.GONE);
		btnSearchArea.setOnClickListener(clickSearchArea);		
	}
	
	GoogleMap.OnCameraMoveListener onCameraMove = new GoogleMap.OnCameraMoveListener() {
		public void onCameraMove() {
			try {
				CameraPosition cp = mMap.getCameraPosition();
				LatLng ll = cp.target; //取得目前鏡頭中心座標物件LatLng
			    double nowLat = ll.latitude;  //取得緯度
			    double nowLog = ll.longitude; //取得經度
			    double dis = GPSDistance.GetDistance(nowLat, nowLog, mFocusLat, mFocusLog);
			    // GetDistance is in metres here, the same unit as the 5 m grouping test. Moving
			    // the view only ever reveals the button; only a new search hides it again.
			    if(dis>100) {
			    	mBtnSearchArea.setVisibility(View.VISIBLE);
			    }
			}catch(Exception ex) {
				;
			}
		}
	}; 
	
	View.OnClickListener clickSearchArea = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				CameraPosition cp = mMap.getCameraPosition();
				LatLng ll = cp.target; //取得目前鏡頭中心座標物件LatLng
			    double nowLat = ll.latitude;  //取得緯度
			    double nowLog = ll.longitude; //取得經度
			    mFocusLat = nowLat;
			    mFocusLog = nowLog;
			    mBtnSearchArea.setVisibility(View.GONE);
			    // Redraws around the new centre without moving the camera, which is already there,
			    // and without the my-location marker. The old stop panel and its queued estimate
			    // downloads are dropped because the set of stops has changed.
			    showNearStopMapByGroup(mMap, false, false);
				if (mMainNearStop != null) {
					mMainNearStop.hide();
					mMainNearStop.stopDownloadNearStop();
					Config.downloadEstimateTime.clearDownloadQueue();
				}
			}catch(Exception ex) {
				;
			}
		}
	};
	
	GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
		 @Override
		 public void onMapClick(LatLng latLng) {
			 try {
				 // Same steps as the search-area button, but the tapped point becomes the new
				 // centre.
				 mFocusLat = latLng.latitude;
				 mFocusLog = latLng.longitude;
				 mBtnSearchArea.setVisibility(View.GONE);
				 showNearStopMapByGroup(mMap, false, false);
				 if (mMainNearStop != null) {
					 mMainNearStop.hide();
					 mMainNearStop.stopDownloadNearStop();
					 Config.downloadEstimateTime.clearDownloadQueue();
				 }
			 }catch(Exception ex) {
				 ;
			 }
		 }
	};
	
	/**
	 * Stops found around the focus, sorted near to far; getTransferRouteStopInfo gives each one
	 * its platform letter, and marker clicks filter this list by that letter.
	 */
	ArrayList<StopInfo> stopInfoList;
	
	public void showNearStopMapByGroup(GoogleMap map, boolean bMoveCamera, boolean bShowCenter) {
		try {
			// Final copies let the comparator capture the centre.
			final double lat = mFocusLat;
			final double log = mFocusLog;
			mMap = map;
			map.setOnCameraMoveListener(onCameraMove);
			map.setOnMapClickListener(clickOnMap);
			//尋找該地點附近的所有站牌
			double radius = 300;
			int nTry=0;
			ArrayList<StopInfo> newStopInfoList;
			// Starts at 300 m and grows by 500 m after each empty result, making at most four
			// queries: 300, 800, 1300, 1800. If all four are empty, the loop ends with an empty
			// list, and 1800 is the radius that gets drawn and shown.
			while(true) {
				final boolean groupBusNumber = false;
				newStopInfoList = Util.getTransferStopInfo(lat, log, radius, groupBusNumber);
				// A null result counts as empty, so the loop and later steps need no null check.
				if (newStopInfoList == null) newStopInfoList = new ArrayList<StopInfo>();
				if ((newStopInfoList.size()!=0) || (++nTry>=4)) {
					break;
				}
				radius = radius + 500;
			}
			stopInfoList = newStopInfoList;
			//距離由近到遠排序
			Collections.sort(stopInfoList, new Comparator<StopInfo>(){
				public int compare(StopInfo s0, StopInfo s1)
				{
					int i=0;
				    try {
					    double d0 = GPSDistance.GetDistance(lat, log, s0.lat(), s0.log());
					    double d1 = GPSDistance.GetDistance(lat, log, s1.lat(), s1.log());
					    // If a distance fails, the pair is treated as equal.
					    i = (d0>d1) ? 1 : ((d0<d1) ? -1 : 0);
				    }catch(Exception ex) {
				    	;
				    }
				    return i;
				} 
			});
			//找出所有轉乘的站牌資料(過濾相服站名及位置相近又去回程的站牌)
			getTransferRouteStopInfo();
			//在地圖上標示各站牌群組
			makeStopMarker(map, bMoveCamera, radius, bShowCenter);
		}catch(Exception ex) {
			;
		}
	}

	/**
	 * Group key mapped to the stops that share one platform letter.
	 */
	HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo;
	
	public void getTransferRouteStopInfo(){
		try {
			transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>();
			transferRouteCenter = null;
			//所有站牌定位
			int platformIndex = 0;
			for (StopInfo si : stopInfoList) {
				String bearing = si.bearing();
				String key = si.name();
				// The first stop, which is the nearest after sorting, seeds the centre.
				if ((platformIndex == 0) && (transferRouteCenter==null)){ //初始化站牌中心點
					transferRouteCenter = new LatLng(si.lat(), si.log());
				}
				// With no bearing, the direction flag is used instead: a stop named X with goBack
				// 1 gets the key X_1.
				if((bearing==null) || (bearing.isEmpty())) bearing=si.goBack+"";
				if (!bearing.isEmpty()) key=key+"_"+bearing;
				//比對站名及距離5公尺以內
				for (String eKey : transferRouteStopInfo.keySet()) {
					ArrayList<StopInfo> siList2 = transferRouteStopInfo.get(eKey);
					boolean bFound=false;
					for (StopInfo si2 : siList2) {
						if ((GPSDistance.GetDistance(si2.lat(), si2.log(), si.lat(), si.log())<5) &&
							(si.name().equals(si2.name()))) {
							key = eKey;
							bFound = true;
							break;
						}
					}
					if (bFound) break;
				}
				//找出轉乘的關鍵站名
				ArrayList<StopInfo> siList = transferRouteStopInfo.get(key);
				if (siList==null) {
					siList = new ArrayList<StopInfo>();
					// Each new group takes the next letter in order of first appearance: the
					// nearest group is A, the next B.
					si.transferPlatform = String.format("%c", platformIndex+'A');
					platformIndex++;
					siList.add(si);
					transferRouteStopInfo.put(key, siList);
				}else {
					// Joined stops inherit the group's letter, so every member answers to the same
					// marker snippet.
					si.transferPlatform = siList.get(0).transferPlatform;
					siList.add(si);
				}
			}
		} catch (Exception ex) {}
	}

	LatLng transferRouteCenter;

	public void makeStopMarker(GoogleMap map, boolean bMoveCamera, double radius, boolean bShowCenter) {
		try {
			// getTransferRouteStopInfo must have run first.
			if ((transferRouteStopInfo==null) || (map==null)) return; //參數不正確
			// Clearing removes the old markers and circle, so redraws do not pile up.
			map.clear();
			// The circle and camera centre on the search point, not on the first stop.
			transferRouteCenter = new LatLng(mFocusLat, mFocusLog);
			for (String sl : transferRouteStopInfo.keySet()) {
				final ArrayList<StopInfo> siList = transferRouteStopInfo.get(sl);
				final String stopName=siList.get(0).name();
				ArrayList<LocationInfo> loList = new ArrayList<LocationInfo>();
				for(int i=0; i<siList.size(); i++) {
					loList.add(new LocationInfo(siList.get(i).lat(), siList.get(i).log()));
				}
				// One marker per group, placed at the central coordinate of its members, so paired
				// platforms show as a single marker between them.
				LocationInfo lo = GPSDistance.GetCentralGeoCoordinate(loList);
			    double lat_ = lo.latitude;
			    double log_ = lo.longitude;
			    String platform = siList.get(0).transferPlatform;
			    MarkerOptions mOptions = new MarkerOptions();
				mOptions.position(new LatLng(lat_, log_));
				IconGenerator ig = new IconGenerator(mContext);
				ig.setStyle(IconGenerator.STYLE_WHITE);
				ig.setContentPadding(2, 0, 2, 0);
				ig.setTextSize(12);
				ig.setTextColor(Color.parseColor("#32001f"));
				mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(platform, stopName)));
				mOptions.title("");
				// The snippet carries the platform letter that the click listener matches.
				mOptions.snippet(platform);
				map.addMarker(mOptions);
			}
			if (bShowCenter) {
				//新增使用者目前位置
				final String name = Translation.translation(mLanguage, "目前位置", "My Location");
				MarkerOptions mOptions = new MarkerOptions();
				mOptions.position(new LatLng(mFocusLat, mFocusLog));
				IconGenerator ig = new IconGenerator(mContext);
				ig.setStyle(IconGenerator.STYLE_PURPLE);
				ig.setContentPadding(2, 0, 2, 0);
				ig.setTextSize(10);
				mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
				mOptions.title("");
				// An empty snippet matches no platform letter, so tapping this marker opens
				// nothing.
				mOptions.snippet("");
				map.addMarker(mOptions);
			}
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
				// Returning true consumes the click, so the map does not show an info window or
				// recentre.
				public boolean onMarkerClick(Marker marker) {
					try {
						if (marker==null) return (true);
						String snippet=marker.getSnippet();
						final ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
						// The list is in distance order, so the first match is the group's nearest
						// stop, and its name and position are passed on.
						for (StopInfo si : stopInfoList) {
							if (si.transferPlatform.equals(snippet)) {
								mStopInfoList.add(si);
							}
						}
						if (mStopInfoList.size()>0) {
							StopInfo si = mStopInfoList.get(0);
							showOneStopActivity(mContext, si.name(), si.lat(), si.log(), mStopInfoList);
						}
						return (true);
					}catch(Exception ex) {
						return (true);
					}
				}
			});
			if (transferRouteCenter != null) {
				// The camera zooms to 17 only on request, but the circle and radius text are
				// always refreshed; a radius of 800 reads "Radius: 800m".
				if (bMoveCamera) map.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, 17.0f));
				drawCircle(map, transferRouteCenter, radius);
				String sRadius = String.format("%.0f", radius); 
				mTvRadius.setText(Translation.translation(mLanguage, "方圓"+sRadius+"公尺內", "Radius: "+sRadius+"m"));
			}			
		}catch(Exception ex) {
			;
		}
	}
	
	/**
	 * Gray 1-pixel outline with a transparent fill; the next makeStopMarker clears it.
	 */
	public void drawCircle(GoogleMap map, LatLng center, double radius) {
		try {
			CircleOptions circleOptions=new CircleOptions();
			circleOptions.center(center);
			circleOptions.radius(radius);
			circleOptions.strokeColor(Color.GRAY);
			circleOptions.fillColor(Color.TRANSPARENT); //0x00000000
			circleOptions.strokeWidth(1.0f);
			map.addCircle(circleOptions);
		}catch(Exception ex) {
			;
		}
	}
	
	public void showOneStopActivity(Context context, String stopName, double latStop, double logStop, ArrayList<StopInfo> stopInfoList) {
		try {
			// Does nothing without a MainNearStop or with an empty list. Otherwise it clears
			// queued estimate downloads before loading the new group.
			if ((mMainNearStop != null) && (stopInfoList!=null) && (stopInfoList.size()>0)) {
				Config.downloadEstimateTime.clearDownloadQueue();
				mMainNearStop.resetNearStop(stopInfoList);
				mMainNearStop.startDownloadNearStop(latStop, logStop);
			}
		}catch(Exception ex) {
			;
		}
	}
		
}
