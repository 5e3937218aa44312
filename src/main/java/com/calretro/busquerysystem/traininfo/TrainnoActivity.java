/*
 * Shows one train's stop-by-stop timetable, which arrives as a JSON string in the launching
 * Intent, in a vertical list or a horizontal one depending on the orientation at creation.
 * onCreate copies the Intent extras into fields and calls showTrainnoSchedule, which parses the
 * JSON, fills mPriceInfo through getNormalPrice, builds the row adapter and, in portrait, builds
 * the share text. Tapping a station resolves its name to a TrainStationInfo, and clickTrainStop
 * opens a dialog whose buttons all read mClickedStopInfo, so that field must be set before any of
 * those listeners run. The dialog view is inflated once and reused, and the map marker is drawn in
 * onMapReady or directly once mMap is cached. Ticket ordering asks for an ID number, stores it and
 * hands it, with the route data, to TrainMapActivity.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.train.Facility;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.LocationRouteActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystem.image.HorizontalListView;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.RecentTrainOrderID;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainnoActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Both mContext and mActivity are set to this in onCreate, before any listener or dialog can
	 * use them.
	 */
	Context mContext = null;
    Activity mActivity = null;

    /**
     * Falls back to "Zh_tw" when the Intent has no language. Different methods test it as an exact
     * "Zh_tw", an exact "En", or a case-insensitive contains("en").
     */
    String mLanguage = null;
    /**
     * Some code compares this with "TRA" exactly and some with "tra" after lower-casing. Any other
     * value takes the high-speed-rail branch.
     */
    String mTrailType = null;
    /**
     * Newline-separated lines of the form "ticketType\t$fare". getNormalPrice rebuilds it, and
     * formatHTMLPrice and showDetailPrice split it back apart.
     */
    String mPriceInfo = "";
    String mTrainClassName = "";
    String mCurrentStation = "";
    String mStationTitle = "";
    String mTrainNo = "";
    /**
     * Share text. Only the portrait path of showTrainnoSchedule fills it, so it stays the empty
     * string until then.
     */
    String mTrainSchedule = "";
    TrainStation mSelectedTrainStation = null;
    /**
     * The coordinates come from the launching Intent and default to 0. clickTrainStationSchedule
     * forwards them unchanged.
     */
    double lat = 0;
    double log = 0;
    String mFromStation = null;
    String mToStation = null;
    String selectedDate = "";
    /**
     * The station whose dialog is open. Every station-dialog listener and the map marker code read
     * it.
     */
    TrainStationInfo mClickedStopInfo = null;

    GoogleMap mMap = null;
    /**
     * True once dialogViewTrainStop has been inflated. It says nothing about whether the map is
     * ready, which is tracked by mMap being non-null.
     */
    boolean bMapInitialized = false;

    Dialog dialogTrainStop = null;
    public View dialogViewTrainStop=null;
    
    /**
     * Fixed from the orientation seen in onCreate. It picks both the layout and the branch taken
     * in showTrainnoSchedule.
     */
    boolean bLandScape = false;
    
    ProgressDialog barProgressDialog = null;
    
    /**
     * Maps a tapped row to station data by its displayed name. A name that GetTRAInfo cannot
     * resolve returns null and the tap is ignored.
     */
    AdapterView.OnItemClickListener lvClickTrainnoSchedule = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation trainStation = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) adapterView.getItemAtPosition(position);
			String stationName = trainStation.station;
			TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(stationName);
			if (tsi != null) {
				clickTrainStop(tsi);
			}
		}
	};
    
    /**
     * In portrait this listener is attached to both the title bar and the extra-fares button.
     */
    View.OnClickListener clickPriceMore = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showDetailPrice();
			
		}
	};

    View.OnClickListener clickShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doShare();
		}
	};
    
    View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
		
    View.OnClickListener clickOrderTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			orderTicket();
		}
	};
    
    /**
     * Any exception, including one from a null mClickedStopInfo, is swallowed, so a failed launch
     * simply does nothing.
     */
    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent(mContext,NearbyStreetViewActivity.class);
				intent.putExtra("lagitude", mClickedStopInfo.lat);
				intent.putExtra("logitude", mClickedStopInfo.log);
				intent.putExtra("Title", Translation.translation(mLanguage, mClickedStopInfo.name, mClickedStopInfo.nameEng));
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			} catch(Exception e) {}
			
		}
	}; 
	
    /**
     * BasicMapDemoActivity takes parallel arrays of names and coordinates, so a single station is
     * sent as one-element arrays.
     */
    View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try { 
				String[] nameList = new String[1];
				double[] lag = new double[1];
				double[] log = new double[1];
				nameList[0] = Translation.translation(mLanguage, mClickedStopInfo.name, mClickedStopInfo.nameEng);
				lag[0] = mClickedStopInfo.lat;
				log[0] = mClickedStopInfo.log;
				
				Intent intent = new Intent(mContext,BasicMapDemoActivity.class);
				intent.putExtra("Title",nameList[0]+" "+Translation.translation(mLanguage,"火車站位置","Train Station Location"));
				intent.putExtra("StopName",nameList);
				intent.putExtra("Lagitude",lag);
				intent.putExtra("Logitude",log);
				intent.putExtra("KeepSnippet", true);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("LocationIcon", true);
				mContext.startActivity(intent);
			} catch(Exception e) {
			}
		}
	};

	/**
	 * Adds a station suffix to the name before searching nearby places. In Zh_tw the Chinese
	 * suffix depends on mTrailType; any other language gets " Station", so English name "X"
	 * becomes "X Station". The first entry of NearbyTypes.AllTypeName is used as the initial
	 * query.
	 */
	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try { 
				TrainStationInfo tsi = mClickedStopInfo;
				Intent intent = new Intent(mContext,NearbyActivity.class);
				intent.putExtra("lagitude", tsi.lat);
				intent.putExtra("logitude", tsi.log);
				String stationName = Translation.translation(mLanguage, tsi.name, tsi.nameEng);
				if (mLanguage.equals("Zh_tw")) {
					if (mTrailType.equals("TRA")) {
						stationName += "火車站";
					} else {
						stationName += "高鐵站";
					}
				} else {
					stationName += " Station";
				}
				intent.putExtra("Title", stationName);
				intent.putExtra("query", NearbyTypes.AllTypeName[0]);
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			} catch(Exception e) {
			}
		}
	};
	
    View.OnClickListener clickRouteStopBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogTrainStop.dismiss();
		}
	};
	
	/**
	 * Unlike the other listeners, this passes the untranslated station name.
	 */
	View.OnClickListener clickTrainStopBusTransferRoute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				TrainStationInfo tsi = mClickedStopInfo;
				if (tsi != null) {
					TrainActivity.showTransferRoute(mContext, mLanguage, tsi.name, tsi.lat,tsi.log);
				}
			} catch(Exception e) {
			}
		}
	};
	
	View.OnClickListener clickTrainStationBike = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			TrainStationInfo tsi = mClickedStopInfo;
			if (tsi != null) {
				ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, Translation.translation(mLanguage,tsi.name,tsi.nameEng), tsi.lat, tsi.log);
			}
		}
	};
	    
	View.OnClickListener clickStopFacility = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			showFacility(mClickedStopInfo);
		}
	};
		
	/**
	 * Opens the station timetable focused on the clicked station and the selected date. The
	 * coordinates sent are the activity's own Intent values, not the station's.
	 */
	View.OnClickListener clickTrainStationSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent3 = new Intent(mContext, TrainActivity.class);
			intent3.putExtra("TRAILTYPE", mTrailType);
            intent3.putExtra("Language", mLanguage);
            intent3.putExtra("lagitude",lat);
            intent3.putExtra("logitude",log);
            intent3.putExtra("DedicateStation", Translation.translation(mLanguage,mClickedStopInfo.name,mClickedStopInfo.nameEng));
            intent3.putExtra("DedicateDate", selectedDate);
	    	startActivity(intent3);
		}
	};

    /**
     * The tapped position indexes tsi.facility directly. This works because showFacility builds
     * its list in the same order as that list.
     */
    AdapterView.OnItemClickListener clickFacilityItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				TrainStationInfo tsi = mClickedStopInfo;
				Facility facility = (Facility) tsi.facility.get(position);
				String url = facility.url;
				
				Intent intent = new Intent(mContext,TrainMapActivity.class);
	    		intent.putExtra("TRAILtype", mTrailType);
	    		intent.putExtra("Language", mLanguage);
	    		intent.putExtra("facility", url);
	    		intent.putExtra("fromstation", Translation.translation(mLanguage,tsi.name,tsi.nameEng) + "-" + facility.name);
	    		mContext.startActivity(intent);
			} catch(Exception e) {
			}
		}
	};

    /**
     * Adds the railway-specific suffix, chosen case-insensitively by trail type, so the direction
     * planner gets a full station name.
     */
    View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String stationName = Translation.translation(mLanguage, mClickedStopInfo.name, mClickedStopInfo.nameEng);
				if (mTrailType.toLowerCase().equals("tra")) {
					stationName = Translation.translation(mLanguage, stationName + "火車站", stationName + " Station");
				} else {
					stationName = Translation.translation(mLanguage, stationName + "高鐵站", stationName + " Station");
				}
				ShowDetailInfo.showDirectionPlanFromCurrentLocation(mContext, mLanguage, mClickedStopInfo.lat, mClickedStopInfo.log, stationName);
			} catch(Exception e) {
			}
		}
	};
	
    /**
     * The nearest-station lookup runs in the background so the UI thread is not blocked while it
     * runs.
     */
    View.OnClickListener clickTrainTransfer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new ProcessToNearestStationTask(mClickedStopInfo.lat, mClickedStopInfo.log).execute();
		}
	};
	
    /**
     * Finds the nearest station of the other rail system to a given point, then opens map
     * directions from that point to it. A progress spinner covers the lookup.
     */
    private class ProcessToNearestStationTask extends AsyncTask<Void, Void, JSONObject> {
    	double mLat = 0;
    	double mLon = 0;
    	public ProcessToNearestStationTask(double lat, double lon) {
    		mLat = lat;
    		mLon = lon;
    	}
    	
    	@Override
    	protected void onPreExecute() {
			//Create a new progress bar
			barProgressDialog = ProgressDialog.show(TrainnoActivity.this, null, null, true);
			// A transparent window background leaves only the custom progress_bar layout visible.
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
    	}
    	
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on the worker thread. A null or malformed result is caught in onPostExecute,
			// which then does nothing more.
			return GetTRAInfo.getNearestStation(mLat,mLon);
		}
		@Override
		protected void onPostExecute(JSONObject jObj) {
			// The spinner is dismissed before parsing, so it closes even when parsing fails.
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			
			try {
				// The target is the other system: "tra" gives "thsr", and anything else gives
				// "tra".
				String targetTrailType = null;
				if (mTrailType.toLowerCase().equals("tra")) {
					targetTrailType = "thsr";
				} else {
					targetTrailType = "tra";
				}
				String stationName = null;
				String[] tmp = null;
				// The "info" value is split on '^'. Field 2 or 3 gives the Chinese or English
				// name, and fields 4 and 5 are parsed as latitude and longitude. For example
				// "a^b^名^Name^25.0^121.5" gives (25.0, 121.5).
				tmp = jObj.getJSONObject(targetTrailType).getString("info").split("\\^");
				double targetLat = Double.parseDouble(tmp[4]);
				double targetLon = Double.parseDouble(tmp[5]);
				if (mLanguage.toLowerCase().contains("en")) {
					stationName = tmp[3];
				} else {
					stationName = tmp[2];
				}
				if (targetTrailType.toLowerCase().equals("tra")) {
					stationName = Translation.translation(mLanguage, stationName + "火車站", stationName + " Station");
				} else {
					stationName = Translation.translation(mLanguage, stationName + "高鐵站", stationName + " Station");
				}
				// Both ends are passed as "lat,lon" strings, from the clicked station to the found
				// station.
				LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(mContext, mLat + "," + mLon, targetLat + "," + targetLon);
			} catch(Exception e) {
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads the orientation before allowing free sensor rotation, so the layout choice below
        // reflects the current physical orientation.
        try {
        	bLandScape = false;
        	int orientationMode = this.getResources().getConfiguration().orientation;
        	if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
        		bLandScape = true;
        	}
    		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    	} catch (Exception e) {
    	}
        
        if (bLandScape) {
        	setContentView(R.layout.activity_trainnohorizontal);	
        } else {
        	setContentView(R.layout.activity_trainno);	
        }

        // The action bar takes the configured title colour and a transparent icon, leaving only
        // the title and up arrow.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));

        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
		getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mActivity = this;
        
        Intent intent = getIntent();  

        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null) {
        	mLanguage = "Zh_tw";
        }
        mTrailType = intent.getStringExtra("TRAILTYPE");
        lat = intent.getDoubleExtra("lagitude",0);
        log = intent.getDoubleExtra("logitude",0);
        mFromStation = intent.getStringExtra("fromstation");
        mToStation = intent.getStringExtra("tostation");
        mCurrentStation = intent.getStringExtra("CurrentStation");
        mTrainClassName = intent.getStringExtra("TRAINCLASS");
        mStationTitle = intent.getStringExtra("STATIONTITLE");
        mTrainNo = intent.getStringExtra("trainno");
        // Kept only for WriteOrderLog when a ticket is ordered.
        mSelectedTrainStation = (TrainStation)intent.getSerializableExtra("SELECTEDSTATION"); 
        selectedDate = intent.getStringExtra("SELECTEDDATE");
        String jStr = intent.getStringExtra("SCHEDULEJSTR");

        getActionBar().setTitle(mStationTitle);

        // Landscape hides the action bar, so the share and up menu items are not reachable in that
        // layout.
        if (bLandScape) {
          getActionBar().hide();
        }
        
        // Every view is filled here. Nothing further happens if the JSON extra is missing or
        // invalid, because showTrainnoSchedule swallows the error.
        showTrainnoSchedule(jStr, mFromStation,mToStation);
        
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trainnomenu, menu);
		return true;
	}
	 
	/**
	 * Share and the up arrow are handled here and report the event as consumed. Any other item
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch(item.getItemId()) {
			case R.id.trainnomenu_share:
				doShare();
				bReturn = true;
				break;
			case android.R.id.home:
			bReturn = true;
    		finish();
			break;
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}
		return bReturn;
	}
	    
    /**
     * Returns the headline price from TrainActivity.getNormalPrice and rebuilds mPriceInfo from
     * the fare rows. The class prefix is two characters for data version v3 and one otherwise.
     * Prefixes 電 and 區 are matched against fare types as 復, and the original prefix is restored in
     * the text. For example, type "復X" with Price 100 becomes "區X\t$100". For non-TRA data every
     * row is kept. An empty class gives an empty prefix, which every type contains.
     */
    public String getNormalPrice(JSONArray jFareArray, String trainClass) {
    	String price = "";
    	String  firstChar = "";
    	String originalFirstChar = "";
    	mPriceInfo = "";
    	if (trainClass.length() > 0) {
    		if (GtfsStopScheduleLookup.getTRAVersion(mTrailType).equals("v3")) {
    		  firstChar = trainClass.substring(0,2);
    		} else {
    		  firstChar = trainClass.substring(0,1);
    		}
    		originalFirstChar = firstChar;
        	if (firstChar.equals("電") || firstChar.equals("區")){
        		firstChar = "復";
        	}
    	}
    	try { 
    		price = TrainActivity.getNormalPrice(jFareArray,mTrailType,trainClass,true);
    		String type = "";
    		int fare = 0;
    		int count = 0;
    		// If a fare row fails to parse, the loop stops and mPriceInfo keeps only the lines
    		// added before it.
    		for (int i=0;i<jFareArray.length();i++) {
    			type = jFareArray.getJSONObject(i).getString("TicketType");
    			fare = jFareArray.getJSONObject(i).getInt("Price");
    			if (type.contains(firstChar) || mTrailType.equals("TRA") == false) {
    				if (count > 0) {
    					mPriceInfo += "\n";
    				}
    				mPriceInfo += type.replace(firstChar, originalFirstChar) + "\t$" + fare;
    				count++;
    			}
			}
    	} catch(Exception e) {
    		
    	}
    	return price;
    }
    
    /**
     * Produces plain text, not HTML. Each "type\t$fare" line gets its type translated. A line
     * without a tab adds nothing, although the newline before it is still added.
     */
    public String formatHTMLPrice() {
    	String strPrice = "";
    	try { 
    		String[] temp = mPriceInfo.split("\n");
    		String[] temp2 = null;
    		for (int i=0;i<temp.length;i++) {
    			if (i > 0) {
    				strPrice += "\n";
    			}
    			temp2 = temp[i].split("\t");
    			if (temp2.length > 1) {
    			  strPrice += translation(temp2[0]) + "\t" + temp2[1];
    			}
    		}
    	} catch(Exception e) {
    	}
    	return strPrice;
    }
    
    /**
     * The JSON must contain "trainfo", "delayinfo" and "fare" arrays; if any is missing, the
     * exception is swallowed and the screen stays unfilled. Delay times are parsed only for TRA,
     * and otherwise null is passed to the adapter. delayInfo is never reassigned, so the subtitle
     * always ends with a trailing space.
     */
    public void showTrainnoSchedule(String jStr, String fromStation, String toStation)
    {
    	try {
	    	String price = "";
    		String delayInfo = "";
    		
    		AdaptorAlertDialogTrainnoSchedule adapter = null;
  	    	JSONObject jObj = new JSONObject(jStr);
    		JSONArray jArray = jObj.getJSONArray("trainfo");
    		JSONArray jArrayDelayInfo = jObj.getJSONArray("delayinfo");
    		JSONArray jArrayFareInfo = jObj.getJSONArray("fare");
    		
    		HashMap<String,Integer> delayTime = null;
    		if (mTrailType.equals("TRA")) { 
    			delayTime = TrainActivity.parsingDelayTime(jArrayDelayInfo,1);
    		} 

        	price = getNormalPrice(jArrayFareInfo,mTrainClassName);

	    	String currentStation = mCurrentStation;
	    	adapter = new AdaptorAlertDialogTrainnoSchedule(mActivity,jArray,currentStation,toStation,delayTime,mLanguage,bLandScape);

	    	String scrollMsg = Translation.translation(mLanguage, "點選站名可看車站附近的公車轉乘資訊和美食景點啦", "Cick on station name to show bus transfer information and nearby information");
	
        	if (bLandScape) {
        		scrollMsg = Translation.translation(mLanguage, "手機轉回直向 恢復一般顯示方式 ", "Vertically rotate phone to back to normal displaying. ") + scrollMsg;
        		
        		HorizontalListView lv = (HorizontalListView)findViewById(R.id.lvAdaptorTrainStationListHorizontal);
		    	lv.setAdapter(adapter);
		    	lv.setOnItemClickListener(lvClickTrainnoSchedule);
		    	
				try {
					// Scrolls so the current station's row is shown first. The horizontal view
					// needs both setSelection and an explicit scrollToIndex.
					int startStationIndex = findStartStationIndex(jArray,currentStation);
					if (startStationIndex != -1) {
						lv.setSelection(startStationIndex);
						lv.scrollToIndex(startStationIndex);
					}
				} catch(Exception e) {}
				
		    	TextView tvFare = (TextView)findViewById(R.id.tvCustomDialogFareList);
		    	tvFare.setTextColor(Color.parseColor("#555555"));
		    	tvFare.setText(formatHTMLPrice());
		    	
	    		TextView title = (TextView) findViewById(R.id.tvCustomDialogTitle);
	    		title.setText(mStationTitle);
	    		
	    		TextView subTitle = (TextView) findViewById(R.id.tvCustomDialogSubTitle);
	    		String className = mTrainClassName;
				// In English, only the first two characters of the class name are translated.
				// Names of two characters or fewer are shown as they are.
				if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
					className = mTrainClassName.substring(0,2);
					className = translation(className);
		    	}
	    		subTitle.setText(mTrainNo + " " + className + " " + delayInfo);
	    		
	    		TextView tvTravel = (TextView) findViewById(R.id.tvCustomDialogTravelTime);
	    		String travelTime = adapter.getTravelTime();
	    		tvTravel.setText(Translation.translation(mLanguage, "行車時間: ", "Travel Time: ") + travelTime);
	    		TextView tv2 = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
	    		tv2.setText(scrollMsg);
	    		// Scroll time is 200 ms per character beyond 15, plus 10 s. For example, a
	    		// 40-character message gives 25*200+10000 = 15000 ms.
	    		int len = scrollMsg.length() - 15;
	    		if (len < 0) {
	    			len = 0;
	    		}
	    		int duration = len*200 + 10000;
	    		Animation animation = AnimationUtils.loadAnimation(this,R.anim.lefttoright);
	    		animation.setDuration(duration); //in milliseconds            
	    		tv2.startAnimation(animation);

				showADS();	    		

        	} else {

        		Button btn2 = (Button) findViewById(R.id.btnAdaptorTrainnoBack);
        		btn2.setText(translation("返回"));
        		btn2.setOnClickListener(clickBack);
	    		
	    		ListView lv = (ListView)findViewById(R.id.lvAdaptorTrainStationList);
		    	lv.setAdapter(adapter);
		    	lv.setOnItemClickListener(lvClickTrainnoSchedule);
		    	lv.setDivider(null);
		    	lv.setDividerHeight(0);
				
				try {
					int startStationIndex = findStartStationIndex(jArray,currentStation);
					if (startStationIndex != -1) {
						lv.setSelection(startStationIndex);
					}
				} catch(Exception e) {}

				TextView tv2 = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				tv2.setHint(translation(""));

	    		TextView tv21 = (TextView) findViewById(R.id.tvAdaptorTrainStationListName);
				tv21.setText(translation("站名"));
				
				TextView tv22 = (TextView) findViewById(R.id.tvAdaptorTrainStationListArrivalTime);
				tv22.setText(translation("抵達時間"));
				
	    		TextView tv23 = (TextView) findViewById(R.id.tvAdaptorTrainStationListDepartureTime);
				tv23.setText(translation("開車時間"));
				
	    		TextView tv24 = (TextView) findViewById(R.id.tvAdaptorTrainStationListDelayTime);
				tv24.setText(Translation.translation(mLanguage, "誤點","Delay"));
	    		
				TextView tv25 = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
	    		scrollMsg = Translation.translation(mLanguage, "手機轉橫向 可一次看更多車站時刻 ", "Horizontally rotate phone to view more stations at one time. ") + scrollMsg;
	    		tv25.setText(scrollMsg); 
	    		
	    		// Same timing rule as the landscape branch, applied to the message with the rotate
	    		// hint added in front.
	    		int len = scrollMsg.length() - 15;
	    		if (len < 0) {
	    			len = 0;
	    		}
	    		int duration = len*200 + 10000;
	    		Animation animation = AnimationUtils.loadAnimation(this,R.anim.lefttoright);
	    		animation.setDuration(duration); //in milliseconds            
	    		tv25.startAnimation(animation);
	    		
	    		Button btn = (Button)findViewById(R.id.btnAdaptorTrainnoOrder);
	    		if (mTrailType.equals("TRA")) {
	    			btn.setText(translation("台鐵官網訂票"));
	    		} else {
	    			btn.setText(translation("高鐵官網訂票"));
	    		}
	    		btn.setOnClickListener(clickOrderTicket);
	    		
	    		// prepareTrainScheduleString reads these fields to mark the rows, so they must be
	    		// set before that call.
	    		mFromStation = fromStation;
	    		mToStation = toStation;
	    		prepareTrainScheduleString(adapter);
	    		
	    		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layoutCustomDialogTitle);
	    		// TRA colours come from the train class. Any other rail type uses one fixed
	    		// colour.
	    		int color = TrainColor.getTrainColor(mTrainClassName);
	    		if (mTrailType.equals("TRA")== false) {
	    			color = Color.parseColor("#55aabb");
	    		}
	    		linearLayout.setBackgroundColor(color);
	    		linearLayout.setOnClickListener(clickPriceMore);
	    		
	    		TextView subTitle = (TextView) findViewById(R.id.tvCustomDialogSubTitle);
	    		String className = mTrainClassName;
				if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
					className = mTrainClassName.substring(0,2);
					className = translation(className);
		    	}
	    		subTitle.setText(mTrainNo + " " + className + " " + delayInfo);
	    		
	    		TextView subTitlePrice = (TextView) findViewById(R.id.tvCustomDialogSubTitlePrice);
	    		if (price.isEmpty()) {
	    			price = "";
	    		}
	    		subTitlePrice.setText(price);
	    		
	    		Button subTitlePriceMore = (Button) findViewById(R.id.btnCustomDialogSubTitlePriceMore);
	    		subTitlePriceMore.setText(translation("查詢其它票價"));
	    		subTitlePriceMore.setOnClickListener(clickPriceMore);

				showADS();	    		
        	}
    	} catch(Exception e) {
    		
    	}
    }

    /**
     * Searches the first train's StopTimes for a name in the display language. The "Zh_tw" key is
     * used only for Zh_tw and "En" for everything else. The first match wins, and the result is -1
     * when nothing matches or the JSON is malformed.
     */
    public int findStartStationIndex(JSONArray jArrRoot, String startStation) {
    	int startIndex = -1;
    	try { 
    		JSONArray jArr = jArrRoot.getJSONObject(0).getJSONArray("StopTimes");
    		JSONObject jObj = null;
    		String stationName = "";
    		for (int i=0;i<jArr.length();i++) {  
    			jObj = jArr.getJSONObject(i);
    			if (mLanguage.equals("Zh_tw")) {
    				stationName = jObj.getJSONObject("StationName").getString("Zh_tw");
    			} else {
					stationName = jObj.getJSONObject("StationName").getString("En");
    			}
				if (stationName.equals(startStation)) {
					startIndex = i;
					break;
				}
    		}
    	} catch(Exception e) {}
    	return startIndex;
    }

    /**
     * Builds tab-separated share text with a header line and one line per adapter row. The
     * boarding and alighting stations start with "==>", and other rows start with three spaces so
     * the columns line up, for example "==>StationA\t08:00\t08:02".
     */
    public void prepareTrainScheduleString(AdaptorAlertDialogTrainnoSchedule adapter) {
    	int count = adapter.getCount();
    	AdaptorAlertDialogTrainnoSchedule.TrainnoStation ts = null;
    	StringBuilder sb = new StringBuilder();
    	sb.append("   " + translation("站名") + "\t" + translation("抵達時間") + "\t" + translation("開車時間") + "\n");
    	for (int i=0;i<count;i++) {
    		ts = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation)adapter.getItem(i);
    		if (ts.station.equals(mFromStation) || ts.station.equals(mToStation)) {
        		sb.append("==>");
    		} else {
    			sb.append("   ");
    		}
    		sb.append(ts.station + "\t" + ts.arrivalTime + "\t" +ts.departureTime + "\n");
    	}
    	mTrainSchedule = sb.toString();
    }
    
    /**
     * The subject is "from - to" plus the translated word for timetable, and the body repeats the
     * subject above mTrainSchedule.
     */
    public void doShare() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
			
		String subject = mFromStation + " - " + mToStation + " " + translation("時刻表");
		
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
		
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,subject + "\n" + mTrainSchedule);
		startActivity(Intent.createChooser(sharingIntent,translation("選擇分享的應用程式")));
	}
    
    /**
     * Shows mPriceInfo as two parallel columns, types on the left and fares on the right. A
     * newline is added for every line, even one without a tab, which keeps both columns on the
     * same rows.
     */
    public void showDetailPrice() {
    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
    			   	
	  	LayoutInflater inflater = mActivity.getLayoutInflater();
	  	View dialogView = inflater.inflate(R.layout.adaptor_trainprice, null);
	  	
        String className = mTrainClassName;
		if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
			className = mTrainClassName.substring(0,2);
			className = translation(className);
  		}
	  	builderSingle.setTitle(mFromStation + "-" + mToStation + "\n" + className + " " + translation("票價"));
	  	
	  	builderSingle.setView(dialogView);
	  	    		
        builderSingle.setPositiveButton(translation("確定"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
         });
        
	  	TextView tvType = (TextView) dialogView.findViewById(R.id.tvAdaptorTrainPriceType);
	  	TextView tvFare = (TextView) dialogView.findViewById(R.id.tvAdaptorTrainPriceFare);
        
	  	String[] temp = mPriceInfo.split("\n");
	  	String[] temp2 = null;
	  	String p1 = "";
	  	String p2 = "";
		for (int i=0;i<temp.length;i++) {
			if (i > 0) {
				p1 += "\n";
				p2 += "\n";
			}
			temp2 = temp[i].split("\t");
			if (temp2.length > 1) {
				p1 += translation(temp2[0]);
				p2 += temp2[1];
			}
		}
		tvType.setText(p1);
		tvFare.setText(p2);
        Dialog dialog = builderSingle.show();
        
		// The size is set after show() because the dialog window is laid out then. A 1080x1920
		// screen gives 756x768 pixels.
		int width = (int) (this.getResources().getDisplayMetrics().widthPixels*0.7);
		int height = (int) (this.getResources().getDisplayMetrics().heightPixels*0.4);
		
		dialog.getWindow().setLayout(width, height);
}
   
    /**
     * The order is logged first. For non-TRA, each station is sent as its index in the sorted
     * synonym keys, taken from the first key that contains the name. With keys [A, B, C], "B"
     * gives "1", and a name with no match gives "-1". TRA sends the station names, and its
     * orderticket extra carries the language string.
     */
    public void startOrderTicket(String personalId) {
    	
		WriteOrderLog.writeOrderInfo(selectedDate, mSelectedTrainStation, mTrailType,mLanguage);

		Intent intent = new Intent(mContext,TrainMapActivity.class);
		if (mTrailType.equals("TRA") == false) {
			ArrayList<String> allStation = new ArrayList<String>();
			allStation.addAll(TrainActivity.spStation.getSynonymSet().keySet());
			// Natural String ordering gives a stable index for each station name.
			Collections.sort(allStation, new Comparator<String>() {
				@Override
				public int compare(String arg0, String arg1) {
					return arg0.compareTo(arg1);
				}
			});
			int startIndex = -1;
			for (int i=0;i<allStation.size();i++) {
				if (allStation.get(i).contains(mFromStation)) {
					startIndex = i;
					break;
				}
			}
			int endIndex = -1;
			for (int i=0;i<allStation.size();i++) {
				if (allStation.get(i).contains(mToStation)) {
					endIndex = i;
					break;
				}
			}
			intent.putExtra("fromstation", ""+startIndex);
			intent.putExtra("tostation", ""+endIndex);
		} else {
			intent.putExtra("fromstation", mFromStation);
			intent.putExtra("tostation", mToStation);
		}
		intent.putExtra("PERSONALID", personalId);
		intent.putExtra("trainno", mTrainNo);
		intent.putExtra("scheduledate", selectedDate);
		intent.putExtra("TRAILtype", mTrailType);
		intent.putExtra("Language", mLanguage);
		String orderURL;
		if (mTrailType.equals("TRA") == true) {
			orderURL = mLanguage;
		} else {
			orderURL = "https://irs.thsrc.com.tw/IMINT/";
		}
		intent.putExtra("orderticket", orderURL);
		mContext.startActivity(intent);
    	
    }
    /**
     * Asks for an ID number before ordering and pre-fills the last one stored. Both dialog
     * variants store whatever was typed, even an empty string, and start the order. Cancel does
     * nothing.
     */
    public void orderTicket() {

    	String oldId = RecentTrainOrderID.readRecentID();
    	final EditText taskEditText =  new EditText(this);
        taskEditText.setTextColor(Color.parseColor("#0000ff"));
        // getDimension returns pixels, so the unit is set to pixels to keep the dimension's scaled
        // size.
        taskEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        if (oldId != null) {
        	taskEditText.setText(oldId);
        }
        AlertDialog dialog = null;
        if (oldId != null) {
        	dialog = new AlertDialog.Builder(this)
	            .setTitle(Translation.translation(mLanguage,"身份證號碼","ID Number"))
	            .setMessage(Translation.translation(mLanguage,"請確認身份證號碼或輸入新的號碼","Confirm your ID Number or input new number"))
	            .setView(taskEditText)
	            .setPositiveButton(Translation.translation(mLanguage,"確認","OK"), 
	            new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				String Id = String.valueOf(taskEditText.getText());
	    				RecentTrainOrderID.writeRecentID(Id);
	    				startOrderTicket(Id);
	    	        }})
	            .setNegativeButton(Translation.translation(mLanguage,"取消","Cancel"), null)
	            .create();
        } else {
        	dialog = new AlertDialog.Builder(this)
	            .setTitle(Translation.translation(mLanguage,"身份證號碼","ID Number"))
	            .setMessage(Translation.translation(mLanguage,"請輸入身份證號碼","Input your ID Number") + "\n(" + Translation.translation(mLanguage,"輸入的號碼僅會存在您個人的手機中,加速下次訂票使用,若不想加速,請留空白即可","ID number will save in your phone only.") + ")")
	            .setView(taskEditText)
	            .setPositiveButton(Translation.translation(mLanguage,"確認","OK"), 
	            new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				String Id = String.valueOf(taskEditText.getText());
	    				RecentTrainOrderID.writeRecentID(Id);
	    				startOrderTicket(Id);
	    	        }})
	            .setNegativeButton(Translation.translation(mLanguage,"取消","Cancel"), null)
	            .create();

        }
        
        dialog.show();
    }
    
    /**
     * Inflates the station-menu layout on the first call, choosing the English variant when the
     * language contains "en", and returns the cached view on later calls. It returns null if
     * inflation throws.
     */
    public View initializeGoogleMap() {
    	View view = null;
    	try {
    		if (bMapInitialized) {
    			view = dialogViewTrainStop;
    		} else {
		    	LayoutInflater inflater = getLayoutInflater();

		    	if (mLanguage.toLowerCase().contains("en")) { 
			    	dialogViewTrainStop = inflater.inflate(R.layout.adaptor_trainstopmenuen,null);
		    	} else {
		    		dialogViewTrainStop = inflater.inflate(R.layout.adaptor_trainstopmenu,null);		    		
		    	}

		    	view = dialogViewTrainStop;
    			
	    		bMapInitialized = true;
    		}
	    } catch(Exception e) {}
    	return view;    	

	}

    /**
     * Builds and shows the station action dialog. mClickedStopInfo is assigned first because every
     * button listener and the map marker read it.
     */
    public void clickTrainStop(TrainStationInfo stopInfo) {
    	
    	try { 
	    	mClickedStopInfo = stopInfo;
	    	
	    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
	        
	    	// Reuse the previously inflated dialogViewTrainStop if there is one
	    	dialogViewTrainStop = initializeGoogleMap();
	    	if (dialogViewTrainStop != null) {
		    	// Remove the view from its parent before adding it to the new parent
		    	ViewGroup parent = (ViewGroup) dialogViewTrainStop.getParent();
		    	if (parent != null) {
		    		parent.removeView(dialogViewTrainStop);
		    	}
	    	}

	    	builderSingle.setView(dialogViewTrainStop);
	  	  	    	
	    	Button btn0 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainTransferRoute);
	    	btn0.setOnClickListener(clickTrainStopBusTransferRoute);
			// The bus-transfer button is shown only when the first configured city is "any" or
			// "twn".
			if (Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))) {
				btn0.setVisibility(View.VISIBLE);
			} else {
				btn0.setVisibility(View.GONE);
			}

			Button btn2 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopNearShop);
			btn2.setOnClickListener(clickNearShop);
			
			Button btn21 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainFacility);
			// The facility button appears only when the station has at least one facility.
			if (stopInfo.facility != null && stopInfo.facility.size() > 0) {
				btn21.setOnClickListener(clickStopFacility);
				btn21.setVisibility(View.VISIBLE);
			} else {
				btn21.setVisibility(View.GONE);
			}
			
	    	btn21 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopSchedule);
	    	btn21.setOnClickListener(clickTrainStationSchedule);
	    	
	    	TextView btn5 = (TextView) dialogViewTrainStop.findViewById(R.id.tvBtnTrainStopFullMap);
	    	btn5.setOnClickListener(clickStopMap);
	    	
	    	// This inner try covers buttons that may not be present in both language layouts, so a
	    	// missing one does not stop the street-view and map setup below.
	    	try { 
				btn21 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainBikeInfo);
				if (btn21 != null) {
					btn21.setOnClickListener(clickTrainStationBike);
					// A non-empty bikekeyword resource replaces the default word in the label.
					// Cities without bike support have the button hidden.
					if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
						String bikeKeyword = mContext.getResources().getString(R.string.bikekeyword);
						String name = Translation.translation(mLanguage,"腳踏車","Bike");
						if (bikeKeyword != null && !bikeKeyword.isEmpty()) {
							name = bikeKeyword;
						}
						btn21.setText(Translation.translation(mLanguage,"附近的" + name + "租借站即時資訊","Nearby "+ name + " Station"));
					} else {
						btn21.setVisibility(View.GONE);
					}
				}

	    		TextView btnDirectionPlan = (TextView) dialogViewTrainStop.findViewById(R.id.tvBtnTrainStopDirection);
	    		btnDirectionPlan.setOnClickListener(clickDirectionPlan);
	    		
	    		Button btnTrainTransfer = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainTransfer);
	    		if (mTrailType.toLowerCase().equals("tra")) {
		    		btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘高鐵路線規劃","Direction plan for THSR Transfer"));
	    		} else {
		    		btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘台鐵路線規劃","Direction plan for TRA Transfer"));
	    		}
	    		btnTrainTransfer.setOnClickListener(clickTrainTransfer);
	    	} catch(Exception e) {}
			
			Button btn22 = (Button) dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopStreetView);
			btn22.setOnClickListener(clickStopStreetView);

			try {
				// The first time, the map is requested asynchronously and onMapReady draws the
				// marker. After the map is cached, the marker is redrawn directly for the new
				// station.
				if (mMap == null) {
				      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trainstopmap);
				      mapFragment.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
	    	} catch(Exception e) {}
	    	
			View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
	    	linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			String name = Translation.translation(mLanguage, stopInfo.name, stopInfo.nameEng);
			title.setText(name);
			builderSingle.setCustomTitle(customTitle);
			
	    	dialogTrainStop = builderSingle.show();
			// Width is forced to full screen after show(), because the window only exists at that
			// point.
			dialogTrainStop.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	} catch(Exception e) { 
    	}
    }
    
	/**
	 * Caches the map so later station taps skip the asynchronous request.
	 */
	@Override
  	public void onMapReady(GoogleMap map) {
		try {
			mMap = map;
			map.setIndoorEnabled(false);
		    showMapMarkerInfo(map);
		} catch(Exception e) {
		}
    }
	
	/**
	 * Does nothing until a station has been tapped. Otherwise it marks that station and centres
	 * the camera on it at zoom 15.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		try { 
		    if (map != null && mClickedStopInfo != null) {
		    	showMarkerInfo(map,mClickedStopInfo);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mClickedStopInfo.lat, mClickedStopInfo.log), 15));
		    } 		    
		} catch(Exception e) {
		}
	}
	
	/**
	 * Clears the map first so only one marker is ever shown. The icon is generated with the
	 * station name as its label.
	 */
	public void showMarkerInfo(GoogleMap map,TrainStationInfo stopInfo)
    {
    	try { 
	    	map.clear();
    		  MarkerOptions mOptions = new MarkerOptions();

    		  mOptions.position(new LatLng(stopInfo.lat, stopInfo.log));
    		  String name = Translation.translation(mLanguage, stopInfo.name, stopInfo.nameEng);

    		  mOptions.snippet(name);

    		  IconGenerator ig = new com.calretro.busquerysystem.image.IconGenerator(mContext);
    		  ig.setImageType(R.drawable.markerhere48);
  			  ig.setBackground(null);
  			  ig.setTextColor(Color.parseColor("#0000aa"));
  			  ig.setTextSize(10);
  			  ig.setContentPadding(2, 0, 2, 0);
  			  mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
  			  
    		map.addMarker(mOptions);
    	} catch(Exception e) {}
    }
	
	/**
	 * Loads a banner only when the showads resource is "1" and Config.SHOWADS is true. Otherwise
	 * the ad view is hidden.
	 */
	public void showADS() {
		try { 
			if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {      	
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				AdView mAdView = (AdView) findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	

    /**
     * Returns the empty string when TrainActivity.translation throws.
     */
    public String translation(String txt) {
    	String s = "";
    	try {
    		s = TrainActivity.translation(mLanguage, txt);
    	} catch(Exception e) { }
    	return s;
    }
   
    /**
     * Lists facility names in tsi.facility order, which clickFacilityItem depends on to map a tap
     * back to its Facility. The title uses the configured colour.
     */
    public void showFacility(TrainStationInfo tsi) {
    	try { 
	    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
	    	ArrayList<String> stringList = new ArrayList<String>();
	    	Facility facility;
	    	for (int i=0;i<tsi.facility.size();i++) {
	    		facility = (Facility) tsi.facility.get(i);
	    		stringList.add(facility.name);
	    	}
	    	
	    	AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(mActivity,mContext,stringList,mLanguage);
	    	View dialogView = mActivity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);

	    	builderSingle.setView(dialogView);
	    	
	    	ListView lv = (ListView)dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
	    	lv.setAdapter(adapter);
	    	lv.setOnItemClickListener(clickFacilityItem);
	  	    
			View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
	    	linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			
			tvTitle.setText(Translation.translation(mLanguage,tsi.name + " 車站設施", tsi.nameEng + " Station Facility"));
			builderSingle.setCustomTitle(customTitle);
	    	
	    	builderSingle.show();
    	} catch(Exception e) {
    	}
    }
    
}
