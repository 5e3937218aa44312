/*
 * Shows a map centred on a position passed in the launching intent and, whenever the camera
 * changes, queries NearbyAPI for places of the chosen type or keyword inside the visible radius,
 * adding a marker for each result not already shown. Each result marker carries its data in the
 * snippet as "@@"-joined fields, written by composeSnippet and read back by decomposeSnippet in
 * the marker-click, info-window-click and info-window-content handlers. existMarkers tracks result
 * markers so off-screen ones are dropped and repeated coordinates are skipped. Info-window photos
 * download on a background executor into the infoImages cache, and the finished download reopens
 * the last marker's window so the picture appears. Speech input replaces the query type and
 * restarts the map through showStartMap.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MapSearchActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Set in onMapReady; the camera, marker and info-window listeners are registered only there,
	 * so they can rely on it being assigned.
	 */
	private GoogleMap mMap;
	Context mContext;
	Activity mActivity;
	private double mLat;
	private double mLog;
	private String mTitle;
	private String mLanguage;
	private String mShowMap;
	private String mInstruction;
	private String mCityCode;
	/**
	 * True while lastMarker's info window is meant to be open; set by a marker click, flipped by
	 * the info button, cleared by showStartMap.
	 */
	public boolean bShowDetailMarker=false;	
	
	private String mType;	
	private String mTypeName;	
	private String mNearbyParameter;   
	/**
	 * Result markers only; the start-position marker is never added, so removeNonVisibleMarkers
	 * never removes it and hasMarkerFor ignores it.
	 */
	ArrayList<Marker> existMarkers=new ArrayList<Marker>();   
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));  
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext=this;
		mActivity=this;
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady later calls showStartMap, which uses mLat, mLog and mTitle read from the
		// intent below.
		mapFragment.getMapAsync(this);

		Intent intent=this.getIntent();
		this.mTitle=intent.getStringExtra("Title");
		// A missing extra defaults to 0, so the map would centre on latitude 0, longitude 0.
		this.mLat=intent.getDoubleExtra("lagitude", 0);
		this.mLog=intent.getDoubleExtra("logitude", 0);
		this.mCityCode=intent.getStringExtra("address");
		this.mLanguage=intent.getStringExtra("Language");
		mShowMap=intent.getStringExtra("ShowOnMap");	
		mInstruction=intent.getStringExtra("showInstruction");
		mType = intent.getStringExtra("querytype");	
		mTypeName = intent.getStringExtra("ALTERNATIVE");		

		getActionBar().setTitle(mTitle+" - "+Translation.translation("附近的")+" "+mTypeName);
		// Recomputed in onActivityResult whenever speech input changes mType.
		mNearbyParameter=NearbyActivity.getNearbySearchParameter(mContext, mCityCode, mType);

		TextView tvInstruction=(TextView)this.findViewById(R.id.tvMapInstruction);
		if (mInstruction!=null) {
			tvInstruction.setText(mInstruction);
		}
		else {
			tvInstruction.setVisibility(View.GONE);
		}
		//檔案中搜尋bike，只適用UBike流程
		if (mType!=null && mType.equals("bike")) {
			LinearLayout llbikeHint=(LinearLayout)this.findViewById(R.id.LinearLayoutBikeHint);
			llbikeHint.setVisibility(View.VISIBLE);
			TextView tv=(TextView)this.findViewById(R.id.tvBikeNormal);
			tv.setText(Translation.translation(mLanguage, "可借可還", "Normal"));
			TextView tv1=(TextView)this.findViewById(R.id.tvBikeNoBike);
			tv1.setText(Translation.translation(mLanguage, "無車可借", "No Bike"));
			TextView tv2=(TextView)this.findViewById(R.id.tvBikeNoSpace);
			tv2.setText(Translation.translation(mLanguage, "已無空位", "No Space"));
			TextView tv3=(TextView)this.findViewById(R.id.tvBikeNoService);
			tv3.setText(Translation.translation(mLanguage, "停止服務", "No Service"));
			getActionBar().setTitle(mTitle+" - "+Translation.translation(mLanguage, "附近的腳踏車租借站", "Nearby Bike Station"));
		}
		
			RadioGroup rgMap=(RadioGroup)this.findViewById(R.id.radioMapGroup);
			rgMap.setVisibility(View.GONE);
		// Later checks such as mLanguage.equals("En") need a non-null value, so a missing extra
		// becomes "Zh_tw".
		if (this.mLanguage == null) {
			this.mLanguage = "Zh_tw";
		}
		
		// Ads are loaded 50 ms later on the UI thread through timerAds.
		this.setupTimerShowADS();
		
		ImageButton btn =(ImageButton)this.findViewById(R.id.imgShowInfo);
		btn.setOnClickListener(clickShowHideInfo);
		
	}

	/**
	 * Request code sent with the recognizer intent and matched in onActivityResult.
	 */
	static final int RESULT_SPEECH = 1;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mapsearch, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret=true;
	    switch (item.getItemId())
	    {
	    	//增加NearbyActivity動作列首頁可點按功能
	    	case android.R.id.home:
		        finish();
		        break;
	        case R.id.mapsearchmenu_speechrecognition:
	        	speechRecognition();
	            break;
	        default:
	        	ret=super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return ret;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.mMap = map;
		mMap.setOnCameraChangeListener(onCameraChangeNow);
		mMap.setOnMarkerClickListener(clickMarker);
		mMap.setOnInfoWindowClickListener(clickInfoWindow);	
		mMap.setInfoWindowAdapter(adapter);	
		showStartMap(map);
	}
	/**
	 * The marker whose info window was last opened by a click; used by the info button and by
	 * MyDownloadThread to refresh the window.
	 */
	private Marker lastMarker=null;
	View.OnClickListener clickShowHideInfo=new View.OnClickListener() {
		public void onClick(View view) {                         
				try {
					// Until a marker has been clicked the button does nothing.
					if (lastMarker==null) return;
					bShowDetailMarker=!bShowDetailMarker;
					if (bShowDetailMarker) {
						lastMarker.showInfoWindow();
					}
					else {
						lastMarker.hideInfoWindow();
					}				
				}
				catch (Exception ex) {
	
				}
		}
	};
	
	/**
	 * Returning true consumes the click, so the map's default centring and window opening do not
	 * happen; this handler opens windows itself. The start marker has an empty snippet and is
	 * ignored.
	 */
	GoogleMap.OnMarkerClickListener clickMarker=new GoogleMap.OnMarkerClickListener () {
		@Override
		public boolean onMarkerClick(Marker marker) {
			try {
				String snippet=marker.getSnippet();
				if (!snippet.isEmpty()) {
					//title無值時, 需以place id 查詢補齊資料
					if (marker.getTitle().isEmpty()) {
						// After a successful lookup the title is filled, so a second click on the
						// same marker skips the place-id query.
						NearbyInfo ni=decomposeSnippet(snippet);
						String placeId=ni.placeId;
						NearbyAPI napi=new NearbyAPI(mLanguage,mCityCode);
						JSONObject jObj=napi.queryPlaceDetail(placeId);
						if (jObj!=null) {
							String cityCode="";
							// Uses the first configured city id, or "" when there is none.
							if (Config.cityId!=null && Config.cityId.size()>0) {
								cityCode=Config.cityId.get(0);
							}
							NearbyDetailInfo ndi=napi.parseNearbyDetailInfo(cityCode, jObj, Config.mSerialNo);
							if (ndi!=null) {
								marker.setSnippet(composeSnippet(ndi));
								marker.setTitle(ndi.name);
								marker.showInfoWindow();
							}
						}
					}
					else marker.showInfoWindow();
					// Runs even when the detail lookup fails, so the info button can still toggle
					// this marker.
					bShowDetailMarker=true;
					lastMarker=marker;
				}
			}
			catch (Exception ex) {
				
			}
			return true;
		}
	};
	/**
	 * Opens the detail screen for a result marker; the start marker's empty snippet skips it.
	 */
	GoogleMap.OnInfoWindowClickListener clickInfoWindow=new GoogleMap.OnInfoWindowClickListener () {
		@Override
		public void onInfoWindowClick(Marker marker) {
			try {
				String snippet=marker.getSnippet();
				if (!snippet.isEmpty()) {
					NearbyInfo ni=decomposeSnippet(snippet);
					showNearbyDetail(ni);
				}
			}
			catch (Exception ex) {
				
			}
		}
	};

	GoogleMap.InfoWindowAdapter adapter=new GoogleMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker arg0) {
			//使用預設外框, 內容由getInfoContents提供
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View v=getLayoutInflater().inflate(R.layout.adaptor_infowindow, null);
			try {


				TextView note=(TextView)v.findViewById(R.id.tvMapSearch);
				note.setText(marker.getTitle());
				LinearLayout llImage=(LinearLayout)v.findViewById(R.id.layoutMapSearchImage);
				ImageView iv=(ImageView)v.findViewById(R.id.ivMapSearch);

				String snippet=marker.getSnippet();
				if (!snippet.isEmpty()) {
					NearbyInfo ni=decomposeSnippet(snippet);
					showImageIcon(llImage,iv, ni);
					ImageView ivl[]=new ImageView[5];
		    	    ivl[0]=(ImageView)v.findViewById(R.id.ivNearbyRating1);
		    	    ivl[1]=(ImageView)v.findViewById(R.id.ivNearbyRating2);
		    	    ivl[2]=(ImageView)v.findViewById(R.id.ivNearbyRating3);
		    	    ivl[3]=(ImageView)v.findViewById(R.id.ivNearbyRating4);
		    	    ivl[4]=(ImageView)v.findViewById(R.id.ivNearbyRating5);
		    	    // A rating of 3.6 rounds to 4: stars 0 to 3 get the full image at alpha 1,
		    	    // star 4 the empty image at alpha 0.3. A rounded value above 5 would index
		    	    // past the array and land in the catch, which still returns the view.
		    	    int iRating=(int)Math.round(ni.rating);
		    	    //無place id 不顯示評分
		    	    if (ni.placeId.isEmpty()) iRating=0; 
		    	    for(int i=0;i<5;i++) {
		    	    	ivl[i].setVisibility(View.GONE);
		    	    }
		    	    for(int i=0;i<iRating;i++) {
		    	    	ivl[i].setImageResource(R.drawable.star32);
		    	    	ivl[i].setAlpha(1f);

		    	    }
		    	    for(int i=iRating;i<5;i++) {

		    	    	ivl[i].setAlpha(0.3f);
		    	    	ivl[i].setImageResource(R.drawable.starempty32);
		    	    }

				}

			}
			catch (Exception ex) {

			}			
			return v;			
			
		}
		
	};	
	/**
	 * Resets the click state and removes every marker, then centres on mLat/mLog at zoom 17; the
	 * camera move starts a fresh search. Used on map ready and after speech input.
	 */
	public void showStartMap(GoogleMap map) {
		this.bShowDetailMarker=false;
		lastMarker=null;
		existMarkers.clear();
		map.clear();
		LatLng myLocation=new LatLng(this.mLat,this.mLog);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
				myLocation, 17.0f));
		setCurrentLocationMarker(map,myLocation);		
	}	
	/**
	 * Draws mTitle in a red text bubble; the empty snippet is what the click handlers use to tell
	 * this marker apart from results.
	 */
	public void setCurrentLocationMarker(GoogleMap mMap, LatLng latLng) {     
		MarkerOptions mOptions=new MarkerOptions();    
		IconGenerator ig=new IconGenerator(mContext); 
		ig.setStyle(IconGenerator.STYLE_RED) ;   
		ig.setContentPadding(2, 0, 2, 0);    
		ig.setTextSize(10);   
		Bitmap bi=ig.makeIcon(mTitle);   
		BitmapDescriptor icon = BitmapDescriptorFactory    .fromBitmap(bi);    
		mOptions.position(latLng);    
		mOptions.icon(icon);    
		mOptions.title(mTitle);  
		mOptions.snippet("");    
		mMap.addMarker(mOptions);    
	}
	public void setupTimerShowADS() {
		//setup ads after 50 ms
		Util.scheduleOnce(new timerAds(), 50);
	}	
	/**
	 * Runs on the timer's thread, so the view work is posted to the UI thread.
	 */
	public class timerAds extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	}
	public void showADS() {
		// Ads load only when the showads string resource is "1" and Config.SHOWADS is true;
		// otherwise the ad view is hidden.
		if (this.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {		
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);        	
		}        
	}	
	
    GoogleMap.OnCameraChangeListener onCameraChangeNow = new GoogleMap.OnCameraChangeListener()
    {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        	//更新地圖
    		int id=NearbyTypes.getTypeIcon(mType);
    		BitmapDescriptor icon;
    		// NearbyTypes returns -1 for an unknown type, which falls back to the generic gps32
    		// icon.
    		if (id==-1) {
    			icon=BitmapDescriptorFactory.fromResource(R.drawable.gps32);
    		}
    		else icon=BitmapDescriptorFactory.fromResource(id);
    		
    		//specail for bike
    		if (mTypeName.toLowerCase().contains("bike")) icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
    		
    		//更新地圖，取得Radius and 現在Center
    		VisibleRegion visibleRegion=mMap.getProjection().getVisibleRegion();
    		LatLngBounds mapBounds = visibleRegion.latLngBounds;
    		// Markers outside the new bounds are removed first, so the duplicate check below only
    		// compares against visible markers.
    		removeNonVisibleMarkers(mapBounds);
        	double visibleRadius=calculateVisibleRadius(visibleRegion);
        	//要使用cameraPosition.target
        	LatLng center=cameraPosition.target;


 			NearbyAPI nbi=new NearbyAPI(mLanguage,mCityCode);
 			
 			//判斷是否為 keyword
 			String typeName=NearbyTypes.getName(mType);
 			// A type unknown to NearbyTypes is sent as a keyword, e.g. speech input "Bakery"
 			// becomes "KEYWORD:Bakery".
 			String keywordOrType=mType;
			if (typeName==null || typeName.isEmpty()) {
			keywordOrType="KEYWORD:"+mType;;
			}      		
			
			NearbyQueryInfo nqi = nbi.queryNearbyInfo(center.latitude,center.longitude,keywordOrType,visibleRadius,null,2,mNearbyParameter);				
			// A null result or list adds no markers; markers already on the map stay.
			if (nqi!=null && nqi.nearbyInfoList!=null) {
				// The query can return places beyond the visible radius, so they are trimmed
				// before markers are added.
				filterNearbyInfoByDistance(center.latitude, center.longitude, visibleRadius, nqi);
				for(int i=0;i<nqi.nearbyInfoList.size();i++) {
					NearbyInfo ni=nqi.nearbyInfoList.get(i);
					// Skips a place whose coordinates exactly equal those of a marker already
					// shown.
					if (hasMarkerFor(ni)) continue;
					MarkerOptions mOptions=new MarkerOptions();      				
					mOptions.position(new LatLng(ni.lat,ni.log));     				
					String name=ni.name;
					//檔案中搜尋bike，只適用UBike流程
					if (ni.placeId.startsWith("bike")) {
						// For these entries address holds "@@"-separated parts. With five parts,
						// temp[2] and temp[3] fill the text and the icon is gray if temp[4] is
						// "0", else orange if temp[3] is "0", else yellow if temp[2] is "0". For
						// "Main St@@x@@5@@0@@1" the text shows 5 bikes and space "-" with an
						// orange icon. Two parts show temp[1] as a total; any other count keeps
						// only the first part.
						String[] temp=(ni.address.split("@@"));
						String address=temp[0];
						if (temp.length==5) {
							String rentOut=temp[3];
							if (rentOut.equals("0")) rentOut="-";
							if (mLanguage.equals("En")) 
								address="Available Bike:"+temp[2]+"\n"+"Available Space:"+rentOut+"\n"+address+"\n"+"(Street View)";
							else address="可借車輛:"+temp[2]+"\n"+"剩餘空位:"+rentOut+"\n"+address+"\n"+"(查看街景)";	
							icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
							if (temp[4].equals("0")) icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32gray); //grey
							else if (temp[3].equals("0")) icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32orange); //orange
							else if (temp[2].equals("0")) icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32yellow); //yellow;
							else icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32); //normal
						}
						else if (temp.length==2) {
							if (mLanguage.equals("En")) 
								address="Total Bikes:"+temp[1]+"\n"+address+"\n"+"(Street View)";
							else address="全部車輛:"+temp[1]+"\n"+address+"\n"+"(查看街景)";							
							icon=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
						}

						// Distance is measured from the start position mLat/mLog, not the camera
						// centre, and rounded to whole metres, e.g. 123.6 becomes "124".
						String sDistance=String.format("%.0f",GPSDistance.GetDistance(ni.lat,ni.log,mLat,mLog));
						sDistance=Translation.translation(mLanguage, "距離:", "Distance:")+sDistance+Translation.translation(mLanguage, "公尺", "m");
						name+="\n"+sDistance+"\n"+address;

					}

					// For bike entries the title carries name, distance and address on separate
					// lines; the snippet still holds the unmodified name.
					mOptions.title(name);
					mOptions.snippet(composeSnippet(ni));
					mOptions.icon(icon);
					Marker marker= mMap.addMarker(mOptions);				
					existMarkers.add(marker);
				}
			}  


        }
    };	  
	public String composeSnippet(NearbyInfo ni) {
		return ni.name+"@@"+ni.lat+"@@"+ni.log+"@@"+ni.photoReference+"@@"+ni.placeId+"@@"+ni.rating+"@@"+ni.address;
	}
	public String composeSnippet(NearbyDetailInfo ni) {
		String photoRef="";
		// Only the first photo reference is kept, or "" when the list is empty.
		if (ni.photoReference.size()>0) photoRef=ni.photoReference.get(0);
		return ni.name+"@@"+ni.lat+"@@"+ni.log+"@@"+photoRef+"@@"+ni.placeId+"@@"+ni.rating+"@@"+ni.address;
		
	}
	public NearbyInfo decomposeSnippet(String snippet) {
		// String.split drops trailing empty strings, so an empty address leaves six parts; hence
		// the length check. Any "@@" inside a field shifts the parts, so an address containing
		// "@@" keeps only its first piece.
		String temp[]=snippet.split("@@");
		String address="";
		if (temp.length>6) address=temp[6];//可能沒有address
		return new NearbyInfo(Double.parseDouble(temp[1]),Double.parseDouble(temp[2]),temp[0],temp[3],temp[4],Double.parseDouble(temp[5]),address);
	}	
	/**
	 * Linear scan with exact double comparison, so a place a tiny distance away from an existing
	 * marker still gets its own.
	 */
	private boolean hasMarkerFor(NearbyInfo ni) {
		for (Marker m : existMarkers) {
			LatLng p=m.getPosition();
			if (p.latitude==ni.lat && p.longitude==ni.log) return true;
		}
		return false;
	}
	/**
	 * Each removal shifts later items left, so i is stepped back to recheck that index; with
	 * markers A, B, C and only B outside, B is removed and C is then checked at index 1.
	 */
	public void removeNonVisibleMarkers(LatLngBounds bounds) {
		for(int i=0;i<existMarkers.size();i++) {
			Marker marker=existMarkers.get(i);
			if (!bounds.contains(marker.getPosition())) {
				marker.remove();
				existMarkers.remove(i);
				i--;
			}
		}
	}
    /**
     * Width runs between the midpoints of the left and right edges, height between the top and
     * bottom midpoints, both in metres from Location.distanceBetween. A view 800 m wide and 1400 m
     * tall gives 400.
     */
    private double calculateVisibleRadius(
            VisibleRegion visibleRegion) {
            // Visible length and visible width.
            float[] distanceWidth = new float[1];
            float[] distanceHeight = new float[1];

            LatLng farRight = visibleRegion.farRight;
            LatLng farLeft = visibleRegion.farLeft;
            LatLng nearRight = visibleRegion.nearRight;
            LatLng nearLeft = visibleRegion.nearLeft;

            Location.distanceBetween(
                    (farLeft.latitude + nearLeft.latitude) / 2,
                    farLeft.longitude, (farRight.latitude + nearRight.latitude)
                            / 2, farRight.longitude, distanceWidth);

            Location.distanceBetween(farRight.latitude,
                    (farRight.longitude + farLeft.longitude) / 2,
                    nearRight.latitude,
                    (nearRight.longitude + nearLeft.longitude) / 2,
                    distanceHeight);

            // half of the shorter side gives r.
            return (distanceWidth[0] < distanceHeight[0]) ? distanceWidth[0]/2 : distanceHeight[0]/2;
    }	
    //需再次過濾不在計算Radius內的地點
    public void filterNearbyInfoByDistance(double lat,double log,double radius, NearbyQueryInfo nearbyQueryInfo) {
    	// With radius 400, a place 450 m from the centre is removed; i is stepped back as in
    	// removeNonVisibleMarkers. Any removal also clears nextToken, so no further page is
    	// indicated for this query.
    	ArrayList<NearbyInfo> nearbyInfoList=nearbyQueryInfo.nearbyInfoList;
    		for(int i=0;i<nearbyInfoList.size();i++) {
    			NearbyInfo ni=nearbyInfoList.get(i);
    			double distance=GPSDistance.GetDistance(lat,log,ni.lat,ni.log);
    			if (distance>radius) {
    				nearbyQueryInfo.nextToken=null;
    				nearbyInfoList.remove(i);
    				i--;
    			}
    		}
    }
    /**
     * Passes the start position, the place coordinates, the place id under "speechinput" and the
     * whole NearbyInfo under "address".
     */
    public void showNearbyDetail(NearbyInfo ni) {
		Intent intent=new Intent(this.mContext,NearbyDetailActivity.class);
    	intent.putExtra("lagitude", mLat);
    	intent.putExtra("logitude", mLog);
    	intent.putExtra("placelagitude", ni.lat);
    	intent.putExtra("placelogitude", ni.log);
    	intent.putExtra("speechinput", ni.placeId);
      	intent.putExtra("Title", ni.name);
    	intent.putExtra("address", ni);
    	intent.putExtra("Language", mLanguage);
    	intent.putExtra("querytype",mType); //查詢的類別 ex gas,toilet etc   
    	// An empty mTitle sends a fixed current-location label instead.
    	if (!mTitle.isEmpty()) intent.putExtra("query",mTitle);
    	else intent.putExtra("query","目前位置");
    	startActivity(intent);
    }
    
    //Directly show ImageIcon at info window
    public void showImageIcon(LinearLayout llImage,ImageView mImage,NearbyInfo item) {
    	try {
        	if (item.photoReference.isEmpty() && !item.placeId.startsWith("speedcamera") && !item.placeId.startsWith("toilet") && !item.placeId.startsWith("parkinglot")) {
        		llImage.setVisibility(View.GONE);
        		mImage.setImageResource(R.drawable.noimage256);
        		return;
        	}
    		String url=AdaptorNearby.getImageUrl(item);    		
    		Bitmap logo=downloadImageAsync(url);
    		
    		if (logo!=null) {
    			mImage.setImageBitmap(logo);
    		}
    		else mImage.setImageResource(R.drawable.noimage256);
    	}
    	catch(Exception ex) {
    		
    	}    	
    }    
    /**
     * Maps an image URL to its bitmap; a null value means the download is running or failed.
     * Shared by the UI thread and download threads, so every access is synchronized on it.
     */
    HashMap<String, Bitmap> infoImages = new HashMap<String, Bitmap>();
    public Bitmap downloadImageAsync(String url) {
    	Bitmap logo=null;
    	try {
    		// The cached bitmap is handed back, or null while it downloads or after a failure. The
    		// first call starts the download, which opens the window again once it is done.
    		synchronized (infoImages) {
    			if (infoImages.containsKey(url)) return infoImages.get(url);
    			infoImages.put(url, null);
    		}
    		// A new single-thread pool per download; shutdown lets the submitted task finish and
    		// then the thread ends.
    		ExecutorService executor = Executors.newFixedThreadPool(1); // pool size can be more then one if needed 
    		Callable<Bitmap> worker = new MyDownloadThread(url); // calling Callable  with url
    		executor.submit(worker);
    		executor.shutdown();
    	}
    	catch(Exception ex) {

    	}    
    	return logo;
    }    
    /**
     * Downloads and decodes one image, stores the result in infoImages, then reopens lastMarker's
     * window on the UI thread if it is still showing so getInfoContents runs again.
     */
    public class MyDownloadThread implements Callable<Bitmap> {
		String url;
		public MyDownloadThread(String url){
			this.url= url; // here we assign url string to local field url
		}

		@Override
		public Bitmap call() throws Exception {
			Bitmap logo=null;
			try {                
				// A null or empty URL stores null, so that URL is not requested again.
				if (url!=null && !url.isEmpty()) {
					InputStream is = new URL(url).openStream();
					try {
						logo= BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}  
			synchronized (infoImages) {
				// A failed download also stores null, so it is not retried while the activity
				// lives.
				infoImages.put(url, logo);
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (lastMarker != null && lastMarker.isInfoWindowShown()) lastMarker.showInfoWindow();
				}
			});
			return logo;
		}
	}
    //====================================================================
    //Speech Recognition
    public void speechRecognition() {
    	try {
    		try {
    			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    			if (this.mLanguage.equals("En")) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"en-us");
    			else intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"zh-tw");
    			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
    			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
    			if (this.mLanguage.equals("En")) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
    			else intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));
    			startActivityForResult(intent, RESULT_SPEECH);
    		}
    		catch (ActivityNotFoundException a) {
    			ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();
    		}
    		catch (Exception ex) {

    		}
    		
    	}
    	catch(Throwable ex) {
    		ex.printStackTrace();
    	}
    	
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        case RESULT_SPEECH: 
            if (resultCode == RESULT_OK) {
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, best-ranked match is used; it replaces both mType and
                    // mTypeName, so unless it matches a known type name the next search runs as a
                    // keyword query.
                    String searchString = matches.get(0);
            		ToastCompat.makeText(mContext,searchString,Toast.LENGTH_SHORT).show();
                    mType=searchString;
                    mTypeName=searchString;
                    getActionBar().setTitle(mTitle+" - "+Translation.translation("附近的")+" "+mTypeName);
                    mNearbyParameter=NearbyActivity.getNearbySearchParameter(mContext, mCityCode, mType);
                    this.showStartMap(mMap);
            } 
            break;
        }
            
    }
    

}
