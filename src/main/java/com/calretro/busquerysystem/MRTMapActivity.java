/*
 * Shows a metro line's stations on a Google map, labelling each with the fare or travel time from
 * a chosen departure station. onCreate reads the intent and sets up the radio groups. The first
 * showStation call only requests the map, and onMapReady calls it again to load stops and start a
 * GetMRTFareTask. The task fetches fares off the UI thread, then showStationMarker redraws every
 * marker. Tapping a marker or switching the fare type only re-runs the fare task. Switching
 * direction re-runs showStation. The fields mSrcStation, mDirection, allStopInfo and stopCenter
 * carry state between these steps.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MRTMapActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Makes the first showStation call request the map and return; later calls do the drawing work
	 * once mMap is set.
	 */
	boolean bMapInitialized = false;
	ProgressDialog barProgressDialog;
	GoogleMap mMap;
	Activity activity;
	Context context;
	
	/**
	 * Stops drawn as markers; onPostExecute of the fare task always passes this field, so it must
	 * be filled before the task finishes.
	 */
	ArrayList<StopInfo> allStopInfo = new ArrayList<StopInfo>();
	
	RadioGroup rgGroup;
	RadioGroup rgDirection;
	
	double mLat;
	double mLog;
	/**
	 * Camera target chosen by getAllMRTStopInfo: the stop nearest the device for a whole line, or
	 * the first stop of a single route.
	 */
	LatLng stopCenter;
	/**
	 * First three characters of the RouteID extra; it selects the fare label group, fare parsing
	 * and marker styling.
	 */
	String mrtLine;
	String mLanguage;
	/**
	 * Name of the departure station used for the fare query; it is compared with each marker's
	 * source name to choose the highlighted marker.
	 */
	String mSrcStation = "";
	String mRouteId = "";

	/**
	 * Labels in groups of four (three fare kinds, then travel time) per line: tmr starts at index
	 * 0, tam at 4, kmr at 8 and tch at 12, as used in showRadioGroup.
	 */
	String fareType[] = new String[]{"現金(元)","刷卡(元)","優待(元)","行車時間(分鐘)","全票(元)","兒童票(元)","優待票(元)","行車時間(分鐘)","現金(元)","刷卡(元)","優待(元)","行車時間(分鐘)", "現金全票(元)","現金半票(元)","刷卡全票(元)","刷卡半票(元)"};
	String fareTypeEn[] = new String[]{"Cash","Card","Discount","Travel Time(Minute)","Adult","Child","Discount","Travel Time(Minute)","Cash","Card","Discount","Travel Time(Minute)","Cash","Cash Discount","Card","Card Discount"};
    
	/**
	 * "0" or "1", compared against each stop's goBack when one route is shown; set from the
	 * direction radio group in showStation.
	 */
	String mDirection = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrtmap);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent cin = getIntent();
		mLanguage = cin.getStringExtra("Language");
		if ( mLanguage == null )
			mLanguage = "Zh_tw";
		
		LatLng curLocation = getCurrentLocation();
		mLat = curLocation.latitude;
		mLog = curLocation.longitude;
		
		String routeId = cin.getStringExtra("RouteID");
		
		if ( routeId != null ) {
			// Line prefix: for a RouteID of "tamX01" this gives "tam"; mRouteId is kept only when
			// the ID is longer than the prefix alone.
			mrtLine = routeId.substring(0, 3);
		}
		else
			mrtLine = "";
		
		if ( routeId != null && routeId.length() > 3 )
			mRouteId = routeId;
		
		rgDirection = (RadioGroup)findViewById(R.id.radioMRTMapDirectionGroup);		
		// The direction choice only makes sense for a single route, so a line-wide view hides it.
		if ( mRouteId == null || mRouteId.isEmpty() ) {
			rgDirection.setVisibility(View.GONE);
		}
		else {
			// 設定 radio group 的 action listener
			rgDirection.setOnCheckedChangeListener(clickRgDirection);
			// If this changes the checked button, the listener calls showStation, which at this
			// point only starts the map request.
			rgDirection.check(R.id.radioMRTMapDirectionGo);
			rgDirection.setVisibility(View.VISIBLE);
			
			RadioButton radio = (RadioButton)findViewById(R.id.radioMRTMapDirectionGo);
			radio.setText(Translation.translation(mLanguage,"去程","Go"));
			
			RadioButton radio1 = (RadioButton)findViewById(R.id.radioMRTMapDirectionBack);
			radio1.setText(Translation.translation(mLanguage,"返程","Back"));
		}
		
		rgGroup = (RadioGroup)findViewById(R.id.radioMRTMapGroup);
		// 設定 radio group 的 action listener
		rgGroup.setOnCheckedChangeListener(clickRgGroup);
		// Checking the fare button may fire changeStation before the map exists; showStationMarker
		// then does nothing because mMap is still null.
		rgGroup.check(R.id.radioMRTMapFareNormal);
		
		showRadioGroup();
		
		activity = this;
		context = this;
		
		String title = cin.getStringExtra("Title");
		if ( title == null )
			title = Translation.translation(mLanguage,"捷運","MRT");
		
		// A title starting with "FULL" is used verbatim minus that prefix; otherwise a translated
		// suffix is added.
		if ( title.startsWith("FULL") ) {
			title = title.substring(4);
			getActionBar().setTitle(title);
		}
		else {
			getActionBar().setTitle(Translation.translation(mLanguage,title+"行車時間及票價",title+" Travel Time and Fare"));
		}
		
		showStation();
	}
	
	public void showRadioGroup() {
		try {
			int fareTypeIndex = 0;
			// An unknown prefix keeps index 0, so the buttons fall back to the first group's
			// labels.
			if ( mrtLine.equals("tmr") ) {
				fareTypeIndex = 0;
			}
			else if ( mrtLine.equals("tam") ) {
				fareTypeIndex = 4;
			}
			else if ( mrtLine.equals("kmr") ) {
				fareTypeIndex = 8;
			}
			else if ( mrtLine.equals("tch") ) {
				fareTypeIndex = 12;
			}
			
			RadioButton rBtn = (RadioButton)findViewById(R.id.radioMRTMapFareNormal);
			rBtn.setText(Translation.translation(mLanguage,fareType[fareTypeIndex],fareTypeEn[fareTypeIndex]));
			RadioButton rBtn1 = (RadioButton)findViewById(R.id.radioMRTMapFareEasy);
			rBtn1.setText(Translation.translation(mLanguage,fareType[fareTypeIndex+1],fareTypeEn[fareTypeIndex+1]));
			RadioButton rBtn2 = (RadioButton)findViewById(R.id.radioMRTMapFareDiscount);
			rBtn2.setText(Translation.translation(mLanguage,fareType[fareTypeIndex+2],fareTypeEn[fareTypeIndex+2]));
			RadioButton rBtn3 = (RadioButton)findViewById(R.id.radioMRTMapTravel);
			rBtn3.setText(Translation.translation(mLanguage,fareType[fareTypeIndex+3],fareTypeEn[fareTypeIndex+3]));
		}
		catch ( Exception ex ) {}
	}
	
    public void showADS() {
    	try {
	        // Ads appear only when the showads string resource is "1" and Config.SHOWADS is also
	        // set; otherwise the banner is hidden.
	        if ( getResources().getString(R.string.showads).equals("1") && Config.SHOWADS ) {
	        	// create admob banner ads
	        	AdView mAdView = (AdView)findViewById(R.id.adView);
	        	
	        	mAdView.setVisibility(View.VISIBLE);
	        	
	        	AdRequest adRequest = new AdRequest.Builder().build();
	        	mAdView.loadAd(adRequest);
	        }
	        else {
	        	AdView mAdView = (AdView)findViewById(R.id.adView);
	        	
	        	mAdView.setVisibility(View.GONE);
	        }
    	}
    	catch ( Exception ex ) {}
    }
	
	public void showStation() {
		try {
			// Only the first call reaches this branch. The map loads asynchronously, and
			// onMapReady calls back into this method once mMap is set.
			if ( bMapInitialized == false ) {
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapmrt);
				mapFragment.getMapAsync(this);
				bMapInitialized = true;
				return;
			}
		}
		catch ( Exception ex ) {}
		
		try {
			// Runs again on every direction change: the stop list and camera target are rebuilt,
			// and the fare task moves the camera.
			if ( mMap != null ) {
		        if ( rgDirection.getCheckedRadioButtonId() == R.id.radioMRTMapDirectionGo ) {
		        	mDirection = "0";
		        }
		        else {
		        	mDirection = "1";
		        }
		        
				getAllMRTStopInfo();
				new GetMRTFareTask(mrtLine,mSrcStation,true).execute();
				
			    showADS();
			}
		}
		catch ( Exception ex ) {}
	}
	
	/**
	 * A fare-type change only re-fetches fares for the current departure station, without
	 * reloading stops or moving the camera.
	 */
	RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			changeStation();
		}
	};

	RadioGroup.OnCheckedChangeListener clickRgDirection = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showStation();
		}
	};

	@Override
	public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // The style is applied before showStation so the first markers are drawn on the styled
        // map.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                MRTMapActivity.this, R.raw.mrtmapstyle));
        
        showStation();
	}
	
	public void getAllMRTStopInfo() {
		StopInfo minSi = null;
		try {
			// Sentinel larger than any real distance, so the first stop examined always becomes
			// the nearest.
			double minDistance = 1E30;
			
			// Without a single route, stops from every route whose ID starts with the line prefix
			// are merged into one list.
			if ( mRouteId == null || mRouteId.isEmpty() ) {
				HashSet<String> stopLocationPool = new HashSet<String>();
				HashSet<String> routeList = ReadBusInfoDB.allRouteIdList;
				
				for(String routeId : routeList) {
					if ( routeId.startsWith(mrtLine) ) {
						ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
						
						for ( StopInfo si : siList ) {
							// Stops shared by several routes are added once, keyed by
							// stopLocationId; the first route that lists a location wins.
							if ( !stopLocationPool.contains(si.stopLocationId) ) {
								stopLocationPool.add(si.stopLocationId);
								
								double distance = GPSDistance.GetDistance(mLat,mLog,si.lat(),si.log());
								if ( distance < minDistance ) {
									minDistance = distance;
									minSi = si;
								}
								
								allStopInfo.add(si);
							}
						}
					}
				}
			}
			else {
				// A fresh list is built here, keeping only stops whose goBack matches the current
				// direction.
				allStopInfo = new ArrayList<StopInfo>();
				ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
				
				for ( StopInfo si : siList ) {
					if ( si.goBack.equals(mDirection)) {
						allStopInfo.add(si);
					}
				}
				
				if ( allStopInfo.size() > 0 ) {
					// For a single route the departure defaults to the first stop in that
					// direction, not the nearest one.
					minSi = allStopInfo.get(0);
				}
			}
			
			if ( minSi != null ) {
				stopCenter = new LatLng(minSi.lat(),minSi.log());
				mSrcStation = minSi.nameSrc();
				
				// For tmr the part up to the first space is dropped, e.g. "X1 Name" becomes
				// "Name"; showStationMarker trims marker names the same way so they still match.
				if ( mrtLine.equals("tmr") ) {
					int index = mSrcStation.indexOf(" ");
					if ( index > 0 )
						mSrcStation = mSrcStation.substring(index + 1);
				}
			}
			else if ( allStopInfo != null && allStopInfo.size()>0 ) {
				stopCenter = new LatLng(allStopInfo.get(0).lat(), allStopInfo.get(0).log());
			}
		}
		catch ( Exception ex ) {}
	}

	/**
	 * Returns (0,0) when no fix is available or the tracker throws, so nearest-stop distances are
	 * then measured from that point.
	 */
	public LatLng getCurrentLocation() {
		double lag = 0.0;
		double log = 0.0;
		
		try {
			GPSTracker gps = new GPSTracker(this, null);
			// Substitutes the location configured in MainActivity when simulation is on.
			if ( MainActivity.mUseSimulatedMyLocation )
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			
			// Check if GPS enabled
			if(gps!=null && gps.canGetLocation()) {
				lag = gps.getLatitude();
				log = gps.getLongitude();
			}
		
			gps.stopUsingGPS();
		}
		catch ( Exception ex ) {}
		
		return new LatLng(lag,log);
	}
	
	/**
	 * Reduces one stop's fare rows to "fare1_fare2_fare3_minutes", or "" if they cannot be parsed.
	 * Note that String.split drops trailing empty fields, so "a_b_c_" yields three parts and gives
	 * "".
	 */
	public String getFareInfoFareAndTravelTime(ArrayList<String> fareInfo) {
		try {
			if ( mrtLine.equals("tmr") ) {
				String temp[] = fareInfo.get(0).split("_");
				// tmr rows already carry the four values in order, so only the first row is used.
				if ( temp.length == 4 ) {
					return temp[0]+"_"+temp[1]+"_"+temp[2]+"_"+temp[3];
				}
				else {
					return "";
				}
			}
			else if ( mrtLine.equals("tch") ) {
				String temp[] = fareInfo.get(0).split("_");
				if ( temp.length == 4 ) {
					// For tch the first three characters of the first field are removed before
					// returning, e.g. "abc12_..." becomes "12_...".
					if ( temp[0].length() > 3 )
						temp[0] = temp[0].substring(3);
					
					return temp[0]+"_"+temp[1]+"_"+temp[2]+"_"+temp[3];
				}
				else {
					return "";
				}
			}
			else {
				String normal = "";
				String easy = "";
				String discount = "";
				String travel = "";
				
				// kmr and tam deliver one row per fare category. Field 1 names the category, which
				// picks the slot; field 2 is its fare; field 3 is travel time, taken from the last
				// well-formed row.
				for ( int i=0;i<fareInfo.size();i++ ) {
					if ( mrtLine.equals("kmr") ) {
						String temp[] = fareInfo.get(i).split("_");
						
						if ( temp.length == 4 ) {
							if ( temp[1].equals("成人") ) {
								normal = temp[2];
							}
							else if ( temp[1].equals("學生") ) {
								easy = temp[2];
							}
							else if ( temp[1].equals("孩童")  ) {
								discount = temp[2];
							}
							
							travel = temp[3];
						}
					}
					
					if ( mrtLine.equals("tam") ) {
						String temp[] = fareInfo.get(i).split("_");
						
						if ( temp.length == 4 ) {
							if ( temp[1].equals("成人") ) {
								normal = temp[2];
							}
							else if ( temp[1].equals("孩童") ) {
								easy = temp[2];
							}
							else if ( temp[1].equals("愛心")  ) {
								discount = temp[2];
							}
							
							travel = temp[3];
						}
					}
				}
				
				// All four slots must be filled, so a missing category blanks the whole label for
				// that stop.
				if ( normal.isEmpty() || easy.isEmpty() || discount.isEmpty() || travel.isEmpty() )
					return "";
				else
					return normal+"_"+easy+"_"+discount+"_"+travel;
			}
		}
		catch ( Exception ex ) {}
		
		return "";
	}

	
	/**
	 * Redraws everything, since the map is cleared first. fareInfo maps stopId to raw fare rows,
	 * and the checked fare button picks which of the four parsed values each marker shows.
	 */
	public void showStationMarker(ArrayList<StopInfo> allStopInfo,boolean bMoveCamera,HashMap<String,ArrayList<String>> fareInfo) {
		try {
			if ( mMap != null ) {
		    	// 先清除原有物件再重繪
		    	mMap.clear();
		    	int fareTypeIndex = 0;
		        int checkedId = rgGroup.getCheckedRadioButtonId();
		        if (checkedId == R.id.radioMRTMapFareNormal) {
		        	fareTypeIndex = 0;
		        }
		        else if (checkedId == R.id.radioMRTMapFareEasy) {
		        	fareTypeIndex = 1;
		        }
		        else if (checkedId == R.id.radioMRTMapFareDiscount) {
		        	fareTypeIndex = 2;
		        }
		        else if (checkedId == R.id.radioMRTMapTravel) {
		        	fareTypeIndex = 3;
		        }
		        
		        TextView tvHint = (TextView)findViewById(R.id.tvMRTMapHint);
		        if ( mrtLine.equals("tch") ){
		        	tvHint.setText(Translation.translation(mLanguage,"點車站名稱可設定票價起始站","Click station to show bus fare"));
		        }
		        else if ( fareTypeIndex == 3 ) {
		        	tvHint.setText(Translation.translation(mLanguage,"點車站名稱可設定行車時間起始站","Click station to set departure for travel time"));
		        }
		        else {
		        	tvHint.setText(Translation.translation(mLanguage,"點車站名稱可設定票價起始站","Click station to set departure for fare"));
		        }
		        
		    	int seq = 1;
		        // 取得所有路線站牌            
		    	for ( StopInfo si : allStopInfo ) {
		            // 取得站牌名稱與座標
		            String stopName = si.name();
		            String stopNameSrc = si.nameSrc();
		            
		            String showText = "";
		            try {
			            // A null result map or a stop with no rows leaves showText empty, so that
			            // marker shows no number.
			            ArrayList<String> siFareInfo = fareInfo.get(si.stopId);
			            if ( siFareInfo != null && siFareInfo.size() > 0 ) {
			            	String fareTravel = getFareInfoFareAndTravelTime(siFareInfo);
			            	String fi[] = fareTravel.split("_");
			            	
			            	if ( fi.length == 4 ) {
			            		// fareTypeIndex 0–3 lines up with the four fields returned by
			            		// getFareInfoFareAndTravelTime, e.g. the travel-time button shows
			            		// fi[3].
			            		showText = fi[fareTypeIndex];
			            	}
			            }
		            }
		            catch ( Exception ex ) {}
		            
		            double lat = si.lat();
		            double log = si.log();

		            MarkerOptions mOptions = new MarkerOptions();
		            mOptions.position(new LatLng(lat, log));
		            
		            if ( mrtLine.equals("tmr") ) {
		            	int index = stopName.indexOf(" ");
		            	if ( index > 0 )
		            		stopName = stopName.substring(index + 1);

		            	index = stopNameSrc.indexOf(" ");
		            	if ( index > 0 )
		            		stopNameSrc = stopNameSrc.substring(index + 1);
		            }
		            
		            if ( mrtLine.equals("tch" ) ){
		            	// tch stations are numbered in list order, starting at 1 on each redraw.
		            	stopName = seq+". "+stopName;
		            	seq++;
		            }
		        	
		            IconGenerator ig = new IconGenerator(context);
		            ig.setContentPadding(2,0,2,0);
		            ig.setTextSize(10);
		            
		            // The departure station gets the position icon instead of a number, since its
		            // own fare is not meaningful.
		            if ( mSrcStation.equals(stopNameSrc) ) {
		            	ig.setTextColor(Color.parseColor("#a276eb"));
		            	ig.setImageType(R.drawable.markerhere48);
		        	}
		            else {
		            	ig.setTextColor(Color.parseColor("#32001f"));
		        		ig.setCircleText(showText);
			        }

	        		ig.setBackground(null);
		            Bitmap bmp = ig.makeIcon(stopName);
		            mOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		            mOptions.title("");
		            // The snippet stores the trimmed source name; the click listener copies it
		            // into mSrcStation, so it must match the form stored there.
		            mOptions.snippet(stopNameSrc);
		            
		            Marker marker = mMap.addMarker(mOptions);
		            // Only the numbered markers get this anchor; the departure marker keeps the
		            // default anchor.
		            if ( !mSrcStation.equals(stopNameSrc) )
		            	marker.setAnchor(0.5f, 0.7f);
		        }
		        
			    // Only tch draws a connecting line, joining stops in list order.
			    if ( mrtLine.equals("tch" ) ){
			    	ArrayList<LatLng> points = new ArrayList<LatLng>();
			        for ( int i=0;i<allStopInfo.size();i++ ) {
			        	LatLng ll = new LatLng(allStopInfo.get(i).lat(),allStopInfo.get(i).log());
			        	points.add(ll);
			        }
			        
			        PolylineOptions lineOptions = new PolylineOptions();
			        lineOptions.addAll(points);
			        lineOptions.width(8);
			        lineOptions.color(Color.parseColor("#55aabb"));
			        mMap.addPolyline(lineOptions);
			    }
		        
	            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	
	                @Override
	                public boolean onMarkerClick(Marker arg0) {
	                	// A tap makes the tapped station the departure and re-fetches fares
	                	// without moving the camera.
	                	if ( arg0 != null ) {
	                        try {
	                        	String stationName = arg0.getSnippet();
	                        	mSrcStation = stationName;
	                        	changeStation();
	                        }
	                        catch ( Exception ex ) {}
	                	}
	
	                        // Returning true consumes the click, so the map skips its default info
	                        // window and camera move.
	                        return true;
	                }
	            });
	
	            // Only the task started from showStation moves the camera; tch uses a closer zoom
	            // (16) than other lines (13).
	            if ( bMoveCamera ) {
	            	if ( mrtLine.equals("tch" ) ){
	            		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter, 16));
	            	}
	            	else {
	            		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter, 13));
	            	}
	            }
			}
		}
		catch ( Exception ex ) {}
	}
	
	public void changeStation() {
		try {
    		new GetMRTFareTask(mrtLine,mSrcStation,false).execute();
		}
		catch ( Exception ex ) {}
	}
	
	/**
	 * mCityCode holds the line prefix. The task also reads the outer mRouteId when it runs and the
	 * outer allStopInfo when it finishes, so later changes to those fields are visible to a task
	 * already started.
	 */
	private class GetMRTFareTask extends AsyncTask<String, Void, HashMap<String,ArrayList<String>>> {
		public String mCityCode;
		public String mSrc;
		boolean mMoveCamera;
		
		// constructor
		public GetMRTFareTask(String cityCode,String src,boolean bMoveCamera) {
			mCityCode = cityCode;
			mSrc = src;
			mMoveCamera = bMoveCamera;
		}

		@Override
		protected void onPreExecute() {
	        // Create a progressdialog
	    	barProgressDialog = ProgressDialog.show(MRTMapActivity.this,null,null, true);
	    	// The dialog's default window is made transparent so only the custom progress layout
	    	// shows.
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
	    	barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected HashMap<String,ArrayList<String>> doInBackground(String... urls) {
			return GtfsStopScheduleLookup.getMRTFare(mCityCode, mSrc,mRouteId);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(HashMap<String,ArrayList<String>> result) {
			// Dismissed before drawing; the result may be null, which showStationMarker treats as
			// no fare data.
			if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			
			showStationMarker(allStopInfo,mMoveCamera,result);
		}
	}	
}
