/*
 * Shows the details of one nearby place or facility: its photo, name, address, rating stars,
 * website, opening hours and reviews, plus a map with a walking path to it. onCreate reads the
 * launch intent and requests the map. Loading starts only in onMapReady, so mMap is set when the
 * walk path is drawn. The prefix of the place id decides the source: a synchronous NearbyAPI call,
 * an object built from the NearbyInfo passed in, or a background JSON query. Every route ends in
 * showNearbyDetail, which stores the result in ndi and the share text in mDetailText. The photo
 * dialog, the pager adapter, the share action and the full-screen screen all read those two fields
 * afterwards.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as the map callback, so onMapReady is the entry point for loading the place
 * details.
 */
public class NearbyDetailActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Set in showImage and read by the previous and next buttons, so those buttons only work after
	 * the photo dialog has been opened.
	 */
	public ExtendedViewPager extendedPageViewer;	
	/**
	 * Inflated again each time the photo dialog opens; showImage and showPageIndex look up their
	 * views inside it, so they must not run before that inflation.
	 */
	public View dialogView;
	private static float MAP_ZOOM_MIN = 21.0f;
	private static float MAP_ZOOM_MAX = 3.0f;
	/**
	 * Shared by both async tasks; whichever task shows a dialog last overwrites this reference.
	 */
	ProgressDialog barProgressDialog;
	/**
	 * Index into ndi.photoReference for the page shown in the photo dialog; it is reset to 0 each
	 * time the dialog opens.
	 */
	public int mCurrentPhotoIndex = 0; 
	Context mContext;
	Activity mActivity;
	/**
	 * When true, DownLoadImageTask shows a spinner while downloading; each caller in this class
	 * sets it to false just before starting a download.
	 */
	public boolean bShowProgressBarOnLoadImage = false;
	/**
	 * Comes from the "address" extra and may be null; for camera ids a non-null value avoids a
	 * network query.
	 */
	public NearbyInfo mNearbyInfo;
	/**
	 * Current place details, written by loadingDetailPlaceScheduleTask and the JSON overload of
	 * showNearbyDetail; the listeners and the pager adapter dereference it without a null check.
	 */
	public NearbyDetailInfo ndi;
	/**
	 * Plain text used for sharing and handed to the full-screen screen; it stays empty until
	 * showNearbyDetail has run.
	 */
	public String mDetailText = "";
	/**
	 * lag/log are the walk path's start point; placeLag/placeLog are the place itself. Each
	 * defaults to 0.0 when its extra is absent.
	 */
	double lag;
	double log;
	double placeLag;
	double placeLog;
	/**
	 * Only the exact value "En" selects English text; any other value selects Chinese text.
	 */
	public String mLanguage;
	private GoogleMap mMap;
	String mName ;
	String mStartName;
	String mType;
	/**
	 * Read from the "speechinput" extra; its prefix ("speedcamera", "toilet", "parkinglot",
	 * "trafficcamera", "highwaycamera", "bike" or anything else) selects how the details are
	 * loaded.
	 */
	String mPlaceId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_detail);
		// Show the Up button in the action bar.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(
				getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;
	    // The map is requested asynchronously; the details are loaded in onMapReady rather than
	    // here.
	    SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.nearbydetailmap);
	    mapFragment.getMapAsync(this);
		Intent intent = getIntent();
		mName = intent.getStringExtra("Title");
		mStartName = intent.getStringExtra("query");
		mType = intent.getStringExtra("querytype");
		mPlaceId = intent.getStringExtra("speechinput");
		mNearbyInfo = (NearbyInfo) intent.getSerializableExtra("address");
		lag = intent.getDoubleExtra("lagitude", 0.000);
		log = intent.getDoubleExtra("logitude", 0.000);
		placeLag = intent.getDoubleExtra("placelagitude", 0.000);
		placeLog = intent.getDoubleExtra("placelogitude", 0.000);
		mLanguage = intent.getStringExtra("Language");
		if(mLanguage == null){
			mLanguage = "Zh_tw";
		}
		getActionBar().setTitle(mName);
		
		ImageButton imgBtn = (ImageButton) findViewById(R.id.imgBtnFullScreen);
		imgBtn.setOnClickListener(clickFullScreen);
		TextView tv = (TextView)findViewById(R.id.tvNearbyDetailHint);
		// The "more photos" hint appears only for a non-null id outside the speed camera, toilet
		// and parking lot categories, and it slides in with an animation.
		if (mPlaceId != null && !mPlaceId.startsWith("speedcamera") && !mPlaceId.startsWith("toilet") && !mPlaceId.startsWith("parkinglot")) {
			if (mLanguage.equals("En")) {
				tv.setText("Click here for more photos");
			} else {
				tv.setText("點這裡可看更多照片哦");
			}
			tv.startAnimation(AnimationUtils.loadAnimation( mContext, R.anim.lefttoright ));
		} else {
			tv.setVisibility(View.GONE);
		}		
		// Schedules showADS to run once after a delay of 50 in Util.scheduleOnce's units.
		setupTimerShowADS();
	}
	
	/**
	 * Passes mDetailText under the "address" key, so a tap before the details load sends an empty
	 * string.
	 */
	View.OnClickListener clickFullScreen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, NearbyDetailFullScreenActivity.class);
			intent.putExtra("lagitude", lag );
			intent.putExtra("logitude", log);
			intent.putExtra("placelagitude", placeLag);
			intent.putExtra("placelogitude", placeLog);
			intent.putExtra("Title", mName);
			intent.putExtra("address", mDetailText);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("query", mStartName);
			intent.putExtra("querytype", mType);
			startActivity(intent);
		}		
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if ( mLanguage.equals("En") ) {
			getMenuInflater().inflate(R.menu.nearby_detailen, menu);
		} else {
			getMenuInflater().inflate(R.menu.nearby_detail, menu);
		}
		return true;
	}

	/**
	 * Home closes the screen, and share sends mDetailText. Street view is opened at the place's
	 * coordinates, not at the start point.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch( item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.nearbydetailmenu_share:
				doShare();
				break;
			case R.id.nearbydetailmenu_showstreetmap:
				intent = new Intent(mContext, NearbyStreetViewActivity.class);
				intent.putExtra("lagitude", placeLag);
				intent.putExtra("logitude", placeLog);
				intent.putExtra("Title", mName);
				intent.putExtra("Language", mLanguage);
				startActivity(intent);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	@Override
	public void onMapReady(GoogleMap map) {
		// Centres the camera on the place at zoom level 11, then stores the map for the walk path
		// drawn later.
		map.moveCamera(CameraUpdateFactory
	            .newLatLngZoom(new LatLng(placeLag, placeLog), 11));
		mMap = map;
		loadingDetailPlaceScheduleTask(mPlaceId);
	}  
	

	/**
	 * Prefixes are tested in order. Speed cameras, parking lots and toilets are fetched
	 * synchronously from NearbyAPI. Traffic and highway cameras are built from mNearbyInfo when it
	 * is present, otherwise queried in the background like an ordinary place. Bike stations use
	 * mNearbyInfo when the first city id is "sin", and NearbyAPI otherwise. Example:
	 * "parkinglot12" goes to getParkingLotDetail, and its result is rendered at once.
	 */
	public void loadingDetailPlaceScheduleTask (String placeId) {
		if (placeId.startsWith("speedcamera")) {
			NearbyAPI napi = new NearbyAPI(this.mLanguage);
			ndi = napi.getSpeedCameraDetail(placeId);				
			showNearbyDetail(ndi);
			
		}else if (placeId.startsWith("parkinglot")) {
			NearbyAPI napi = new NearbyAPI(this.mLanguage);
			ndi = napi.getParkingLotDetail(placeId);				
			showNearbyDetail(ndi);
		} else if (placeId.startsWith("toilet")) {
			NearbyAPI napi = new NearbyAPI(this.mLanguage);
			ndi = napi.getToiletDetail(placeId);				
			showNearbyDetail(ndi);
		} else if (placeId.startsWith("trafficcamera") || placeId.startsWith("highwaycamera")) {
			if (mNearbyInfo != null) {
				ArrayList<String> photoReference = new ArrayList<String>();
				photoReference.add(mNearbyInfo.photoReference);
				ArrayList<String> reviews = new ArrayList<String>();
				ArrayList<String> openHours = new ArrayList<String>();	
				// Reverse-geocodes the camera position; an empty result falls back to the camera's
				// name. The value goes into the argument where getBikeDetailInside passes the
				// name.
				String address = getAddress(mNearbyInfo.lat, mNearbyInfo.log);
				if (address == null || address.isEmpty()) {
					address = mNearbyInfo.name; 
				}
				ndi = new NearbyDetailInfo( mNearbyInfo.lat,  mNearbyInfo.log, mNearbyInfo.placeId, address,  mNearbyInfo.rating, mNearbyInfo.address, "", photoReference, reviews,
						openHours, "", "");
				showNearbyDetail(ndi);
			} else {
				ProcessDetailPlaceTask psTask = new ProcessDetailPlaceTask();
				psTask.execute(placeId);
			}
		} else if (placeId.startsWith("bike")) {
			NearbyAPI napi = new NearbyAPI(this.mLanguage);
			String cityCode = "";
			// The city code is the first entry of Config.cityId, or "" when the list is null or
			// empty.
			if (Config.cityId != null && Config.cityId.size() > 0 ) {
				cityCode = Config.cityId.get(0);
			}
			if (cityCode.equals("sin")) {
				ndi = getBikeDetailInside();
			} else {
				ndi = napi.getBikeDetail(placeId);
			}
			showNearbyDetail(ndi);
		} else {
			ProcessDetailPlaceTask psTask = new ProcessDetailPlaceTask();
			psTask.execute(placeId);
		}
	}
	/**
	 * Builds details from mNearbyInfo without any request. It returns null when mNearbyInfo is
	 * null or when building throws, and showNearbyDetail ignores a null argument.
	 */
	private NearbyDetailInfo getBikeDetailInside() {
		NearbyDetailInfo ndi = null;
		try {
			NearbyInfo nbi = mNearbyInfo;
			if (nbi != null) {
				ArrayList<String> photoReference = new ArrayList<String>();
				// An empty reference is not added, so the photo list stays empty and the no-image
				// branch is taken later.
				if (!nbi.photoReference.isEmpty()) {
					photoReference.add(nbi.photoReference);
				}
				ArrayList<String> reviews = new ArrayList<String>();
				ArrayList<String> openHours = new ArrayList<String>();	
				ndi = new NearbyDetailInfo( nbi.lat,  nbi.log, nbi.placeId, nbi.name , nbi.rating, nbi.address, "",
						photoReference, reviews,
						openHours, "", "");
			}
		} catch (Exception e) {
			
		}
		return ndi;
	}
	/**
	 * Parses the place-detail JSON using the current city code and Config.mSerialNo, then renders
	 * it through the other overload.
	 */
	public void showNearbyDetail(JSONObject jObj) {
		NearbyAPI napi = new NearbyAPI(this.mLanguage);
		String cityCode = "";
		if (Config.cityId != null && Config.cityId.size() > 0 ) {
			cityCode = Config.cityId.get(0);
		}
		ndi = napi.parseNearbyDetailInfo(cityCode, jObj, Config.mSerialNo);
		showNearbyDetail(ndi);
	}
	
	/**
	 * Does nothing for null. Otherwise it fills the photo thumbnail, address, stars, website, info
	 * list and map path from the argument. The parameter shadows the field, and the listeners read
	 * the field, so callers set ndi before calling.
	 */
	public void showNearbyDetail(NearbyDetailInfo ndi) {
		String url = "";
		ImageView[] ivl;
		if (ndi != null) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutNearbyDetail); 
			ImageView iv = (ImageView) findViewById(R.id.ivNearbyDetail);
			// The photo area is shown when photos exist, or for categories whose image is built
			// from street view or a camera URL.
			if (ndi.photoReference.size() > 0 || ndi.placeId.startsWith("speedcamera") || ndi.placeId.startsWith("toilet") || ndi.placeId.startsWith("parkinglot") || ndi.placeId.startsWith("trafficcamera") || ndi.placeId.startsWith("highwaycamera")) {
				ArrayList<String> photoList = ndi.photoReference;
				if ( ndi.placeId.startsWith("speedcamera") || ndi.placeId.startsWith("toilet") || ndi.placeId.startsWith("parkinglot")) {
					String photoUrl;
					// Appends four 512x512 street view URLs at headings 0, 90, 180 and 270 (i*90),
					// which become the pages of the photo dialog.
					for(int i = 0 ; i < 4; i++) {
						photoUrl = StreetViewAPI.getPhotoUrl(512,512,ndi.lat, ndi.log, i*90, 0);
						ndi.photoReference.add(photoUrl);
					}
					url = StreetViewAPI.getPhotoUrl(256,256,ndi.lat,ndi.log,0,0);
				} else if (ndi.placeId.startsWith("trafficcamera") && Config.cityId != null && Config.cityId.size() > 0 
							&& (Config.cityId.get(0).startsWith("tpe") || Config.cityId.get(0).startsWith("ksn") || Config.cityId.get(0).startsWith("tch")  || Config.cityId.get(0).startsWith("tan")) ) {
					url = StreetViewAPI.getPhotoUrl(256,256,ndi.lat,ndi.log,0,0);
				} else if (ndi.placeId.startsWith("highwaycamera") ) {
					url = StreetViewAPI.getPhotoUrl(256,256,ndi.lat,ndi.log,0,0);
				} else if (ndi.placeId.startsWith("trafficcamera") ) {
					url = photoList.get(0);
				} else {
					// For ordinary places the list holds photo references, which ndi.getPhotoUrl
					// turns into a 256x256 image URL.
					url = ndi.getPhotoUrl(256,256, photoList.get(0));
				}
				bShowProgressBarOnLoadImage = false;
				new DownLoadImageTask(iv).execute(url);
				// Tapping the detail area opens the photo dialog, except for speed cameras.
				if (!ndi.placeId.startsWith("speedcamera") ) {
					ll.setOnClickListener(clickShopImage);
				}
			} else {
				LinearLayout llImage = (LinearLayout) findViewById(R.id.LinearLayoutImage); 
				llImage.setVisibility(View.GONE);
				iv.setImageResource(R.drawable.noimage256);
				ll.setOnClickListener(null);
			}
			String address = ndi.address; 
			if (ndi.placeId.startsWith("bike")) {
				// Bike addresses are "@@"-separated fields: field 0 is the address, 2 the
				// available bikes and 3 the free spaces. Counts are prepended only when there are
				// exactly five fields. Example: "Main St@@a@@7@@0@@b" gives "Available
				// Bike:7\nAvailable Space:-\nMain St", because a space count of "0" is shown as
				// "-".
				String[] temp = address.split("@@");
				address = temp[0];
				if (temp.length == 5) {
					String rentout = temp[3];
					if (rentout.equals("0") ) {
						rentout = "-";
					}									
					if (mLanguage.equals("En")) {
						address = "Available Bike:" + temp[2] + "\nAvailable Space:" + rentout + "\n" + address;
					} else {
						address = "可借車輛:" + temp[2] + "\n剩餘空位:" + rentout + "\n" + address;
					}
				}
			}
			// Rating is formatted with one decimal, e.g. 4.25 becomes "4.3"; the info list text is
			// appended to this string further down.
			if (mLanguage.equals("En")) {
				mDetailText = ndi.name + "\nAddress: " + address + "\nTel: " + ndi.tel + "\nScore: " + String.format("%.1f", ndi.rating) + "\nWebsite: " + ndi.webSite + "\n";
			} else {
				mDetailText = ndi.name + "\n地址: " + address + "\n電話: " + ndi.tel + "\n評價: " + String.format("%.1f", ndi.rating) + "\n網址: " + ndi.webSite + "\n";
			}
			TextView tv = (TextView) findViewById(R.id.tvNearbyDetailName);

			tv.setText(ndi.name);			
			TextView tv1 = (TextView) findViewById(R.id.tvNearbyDetailAddress);
			tv1.setText(address);
			ivl = new ImageView[5];
			ivl[0] = (ImageView) findViewById(R.id.ivNearbyDetailRating1);
			ivl[1] = (ImageView) findViewById(R.id.ivNearbyDetailRating2);
			ivl[2] = (ImageView) findViewById(R.id.ivNearbyDetailRating3);
			ivl[3] = (ImageView) findViewById(R.id.ivNearbyDetailRating4);
			ivl[4] = (ImageView) findViewById(R.id.ivNearbyDetailRating5);
			// Math.round picks the number of full stars: a rating of 3.6 gives 4 bright stars and
			// 1 dimmed empty star, and 0 gives five empty stars.
			int iRating = (int)Math.round(ndi.rating);
			for(int i = 0; i < 5; i++) {
				ivl[i].setVisibility(View.INVISIBLE);
			}
			for(int i = 0; i < iRating; i++) {
				ivl[i].setImageResource(R.drawable.star48);
				ivl[i].setAlpha(1.0f);
			}
			for(int i = iRating; i < 5; i++) {
				ivl[i].setAlpha(0.3f);
				ivl[i].setImageResource(R.drawable.starempty48);
			}
			
			TextView tv2 = (TextView) findViewById(R.id.tvNearbyDetailWebSite);
			// The website is shown as an HTML anchor, and LinkMovementMethod makes it tappable.
			tv2.setText(Html.fromHtml("<a href=\""+ ndi.webSite + "\">"+ ndi.webSite + "</a>"));
			tv2.setMovementMethod(LinkMovementMethod.getInstance());
			// With no website, the label links to ndi.url when there is one. Otherwise it becomes
			// an underlined blue label that starts a web search for the place name.
			if (ndi.webSite.isEmpty()) {
				if (mLanguage.equals("En")) {
					tv2.setText("<Related Web site>");
				} else {
					tv2.setText("<相關網頁>");
				}
	
				if (!ndi.url.isEmpty()) {
					if (mLanguage.equals("En")) {
						tv2.setText(Html.fromHtml("&lt;<a href=\""+ ndi.url + "\">" + "Related Web Search</a>&gt;"));
					} else {
						tv2.setText(Html.fromHtml("&lt;<a href=\""+ ndi.url + "\">" + "相關網頁</a>&gt;"));
					}
				} else {
					tv2.setPaintFlags(tv2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					tv2.setTextColor(Color.parseColor("#0000ff"));
					tv2.setOnClickListener(clickWebSearch);
				}
			}
			
			// Each line starts with a bracketed tag ([H1], [H2], [D1], [D2]) that
			// AdaptorNearbyDetail receives with the text; the tags are stripped again when the
			// text is added to mDetailText.
			StringBuilder sb = new StringBuilder();
			String strRating = "";
			if ( ndi.reviews.size() == 1 &&  ndi.reviews.get(0).equals("SHOWLINK") ) {
				strRating = "";				
			}			
			if (mLanguage.equals("En")) {
				sb.append("[H1]Open Hour\n");
				// With no opening hours, a placeholder and three blank rows still give four [D1]
				// rows.
				if (ndi.openHours.size() == 0) {
					sb.append("[D1]"+"<No data><br>\n");
					sb.append("[D1]"+"<br>\n");
					sb.append("[D1]"+"<br>\n");
					sb.append("[D1]"+"<br>\n");
				}
				
				// The first four opening-hour entries are tagged [D1] and any further entries
				// [D2]; the phone line always follows as [D2].
				for(int i = 0; i < ndi.openHours.size() && i < 4; i++) {	
					sb.append("[D1]" + ndi.openHours.get(i) + "<br>\n");
				}
				for(int i = 4; i < ndi.openHours.size(); i++) {	
					sb.append("[D2]" + ndi.openHours.get(i) + "<br>\n");
				}
				sb.append("[D2]" + "Tel: " + ndi.tel + "<br>\n");
				// A review heading is added only when reviews exist; the Google link is used when
				// ndi.url is non-empty.
				if (ndi.reviews.size() > 0 ) {
					sb.append("[H2]Rev.\n");
					if (ndi.url.isEmpty()) {
						sb.append("[D1]"+"User Review on Google Place" + strRating + "<br>\n");										
					} else {
						sb.append("[D1]"+"<a href=\"" + ndi.url + "\" style=\"color: #cccccc\"><b>User Review on Google Place<b></a>" + strRating + "<br>\n");
					}
				}	
			} else {
				sb.append("[H1]營業時間\n");
				if (ndi.openHours.size() == 0) {
					sb.append("[D1]"+"<無資料><br>\n");
					sb.append("[D1]"+"<br>\n");
					sb.append("[D1]"+"<br>\n");
					sb.append("[D1]"+"<br>\n");
				}
				for(int i = 0; i < ndi.openHours.size() && i < 4; i++) {	
					sb.append("[D1]" + ndi.openHours.get(i) + "<br>\n");
				}
				for(int i = 4; i < ndi.openHours.size(); i++) {	
					sb.append("[D2]" + ndi.openHours.get(i) + "<br>\n");
				}
				sb.append("[D2]" + "電話: " + ndi.tel + "<br>\n");
				if (ndi.reviews.size() > 0 ) {
					sb.append("[H2]資訊\n");
					if (ndi.url.isEmpty()) {
						sb.append("[D1]"+"Google上的相關資訊" + strRating + "<br>\n");										
					} else {
						sb.append("[D1]"+"<a href=\"" + ndi.url + "\" style=\"color: #cccccc\"><b>Google上的相關資訊<b></a>" + strRating + "<br>\n");
					}
				}
			}
			// A "SHOWLINK" entry is a marker and is not printed. Newlines are removed so that each
			// review fills one row.
			for(int i = 0; i < ndi.reviews.size(); i++) {
				String review = ndi.reviews.get(i);
				if (!review.equals("SHOWLINK")) {
					review = review.replace("\n", "");
					sb.append("[D1]" + review + "<br>\n");	
				}
			}	
			// Adds one blank row for each review beyond the fourth; for example, 6 reviews add 2
			// blank rows.
			for(int i = 4; i < ndi.reviews.size(); i++) {
				sb.append("[D1]"+"<br>\n");	
			}
			ListView lv = (ListView) findViewById(R.id.lvNearbyDetailInfo);
			VideoView videoView = (VideoView)findViewById(R.id.wvNearbyDetailInfo);
			WebView webView = (WebView)findViewById(R.id.wvNearbyDetailInfo2);
			LinearLayout svLl = (LinearLayout) findViewById(R.id.svDetailInfo);
			// Chooses the content view. Traffic cameras in "lon" play video. Traffic cameras in
			// the listed cities, and every highway camera, load the first photo URL in the web
			// view. Parking lots in ksn, tpe and tao keep the list. Other facility types get
			// street view. Everything else shows the list, which opens ndi.url when tapped.
			if (ndi.placeId.startsWith("trafficcamera") && Config.cityId != null && Config.cityId.size() > 0 
					&& Config.cityId.get(0).startsWith("lon") ) {
				lv.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				svLl.setVisibility(View.GONE);
				ArrayList<String> photoList = ndi.photoReference;
				showTrafficVideo(videoView, (photoList.get(0)));
			} else if (ndi.placeId.startsWith("trafficcamera") && Config.cityId != null && Config.cityId.size() > 0 
					&& (Config.cityId.get(0).startsWith("syd") || Config.cityId.get(0).startsWith("sin") || Config.cityId.get(0).startsWith("hkb") || Config.cityId.get(0).startsWith("tpe") || Config.cityId.get(0).startsWith("ksn") || Config.cityId.get(0).startsWith("tch")  || Config.cityId.get(0).startsWith("tan")) ) {
				lv.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				svLl.setVisibility(View.GONE);
				ArrayList<String> photoList = ndi.photoReference;
				showTrafficWebView(webView, (photoList.get(0)));
			} else if (ndi.placeId.startsWith("highwaycamera")) {
				lv.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				svLl.setVisibility(View.GONE);
				ArrayList<String> photoList = ndi.photoReference;
				showTrafficWebView(webView, (photoList.get(0)));
			} else if (ndi.placeId.startsWith("parkinglot") && Config.cityId != null && Config.cityId.size() > 0 
					&&  (Config.cityId.get(0).startsWith("ksn") || Config.cityId.get(0).startsWith("tpe") || Config.cityId.get(0).startsWith("tao")) ) {
				videoView.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				svLl.setVisibility(View.GONE);
			} else if (ndi.placeId.startsWith("speedcamera") || ndi.placeId.startsWith("toilet") || ndi.placeId.startsWith("parkinglot")
					|| (ndi.placeId.startsWith("bike") && Config.cityId != null && Config.cityId.size() > 0 && NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0)))) {
				try {
					videoView.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
					lv.setVisibility(View.GONE);
					svLl.setVisibility(View.GONE);
					// The web view is hidden with the others and then shown again, so it is the
					// only visible content; failures while loading street view are ignored.
					webView.setVisibility(View.VISIBLE);
					NearbyGoogleMapActivity.showStreetViewOnWebView(webView, placeLag, placeLog);
				} catch (Exception e) {
					
				}
			} else {
				videoView.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				svLl.setVisibility(View.GONE);
				lv.setOnItemClickListener(clickGoogleUrl);
			}
			AdaptorNearbyDetail adaptor = new AdaptorNearbyDetail(mActivity, sb.toString());
			// The non-greedy pattern removes each bracket tag, e.g. "[D1]Tel: 123<br>" becomes
			// "Tel: 123<br>"; angle-bracket markup stays in the share text.
			mDetailText += sb.toString().replaceAll("\\[.*?\\]","");    
			lv.setAdapter(adaptor);
			// Draws the walking route from the start point (lag, log) to the place on mMap, which
			// onMapReady set before loading began.
			ShowWalkPathOnMap showWalkPathOnMap = new ShowWalkPathOnMap();
			if (ndi != null) {
				showWalkPathOnMap.processWalkPathOnMap( mMap, mContext, mActivity, mStartName, ndi.name, lag, log, ndi.lat, ndi.log, mLanguage, mType);
			}
		}
	}
	
	/**
	 * Opens ndi.url in a browser when it is non-empty and otherwise shows a translated notice; a
	 * failure to start the browser is ignored.
	 */
	AdapterView.OnItemClickListener clickGoogleUrl = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position,
	        long id) {
			String url = ndi.url;
			if (url != null && !url.isEmpty()) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}catch (Exception e) {
				}
			} else {
				ToastCompat.makeText(mContext, Translation.translation("無相關資訊"), Toast.LENGTH_SHORT).show();
			}
	    }
	};


	
	View.OnClickListener tvClickWebSite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	TextView tv = (TextView) findViewById(R.id.tvNearbyDetailWebSite);
        	tv.getText().toString();
		}
	};

	/**
	 * Starts a web search whose query is the title from the intent.
	 */
	View.OnClickListener clickWebSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("android.intent.action.WEB_SEARCH");
			intent.putExtra("query", mName);
			startActivity(intent);
		}		
	};

	/**
	 * Builds a new dialog on each tap. showImage has to run after dialogView is inflated, because
	 * it looks up the pager and arrows inside it, and before the dialog is shown.
	 */
	View.OnClickListener clickShopImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
			        NearbyDetailActivity.this);
			String title = mName;
			builderSingle.setTitle(title);
			mCurrentPhotoIndex=0;
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogView = inflater.inflate(R.layout.adaptor_nearbyshoplargeview, null);
		    
			builderSingle.setView(dialogView);
			String back;
			if (mLanguage.equals("En")) {
				back = "Back";
			} else {
				back = "返回";
			}
			builderSingle.setPositiveButton(back, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
				});
			showImage();
			builderSingle.show();
		}		
	};
	/**
	 * Attaches a fresh adapter and keeps the arrow visibility in step with the selected page,
	 * starting at mCurrentPhotoIndex.
	 */
	public void showImage() {
		extendedPageViewer = (ExtendedViewPager)dialogView.findViewById(R.id.ivNearbyShopLarge);
		extendedPageViewer.setAdapter(new TouchImageAdapter());		
		extendedPageViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showPageIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
		ImageButton imgBtn = (ImageButton) dialogView.findViewById(R.id.imgBtnNearbyShopLargePrev);
		imgBtn.setOnClickListener(clickPrevImage);
		ImageButton imgBtn1 = (ImageButton) dialogView.findViewById(R.id.imgBtnNearbyShopLargeNext);
		imgBtn1.setOnClickListener(clickNextImage);
		showPageIndex(mCurrentPhotoIndex);		
	}
	
	/**
	 * Moves back one page and stops at page 0.
	 */
	View.OnClickListener clickPrevImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCurrentPhotoIndex = extendedPageViewer.getCurrentItem();
			if (mCurrentPhotoIndex != 0 ) {
				mCurrentPhotoIndex--;
				extendedPageViewer.setCurrentItem(mCurrentPhotoIndex);
			}
		}		
	};

	/**
	 * Moves forward one page and stops at the last index of ndi.photoReference.
	 */
	View.OnClickListener clickNextImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCurrentPhotoIndex = extendedPageViewer.getCurrentItem();
			if (mCurrentPhotoIndex != ndi.photoReference.size() - 1 ) {
				mCurrentPhotoIndex++;
				extendedPageViewer.setCurrentItem(mCurrentPhotoIndex);
			}
		}		
	};
	
	
	class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
        	// Reports at least one page, so the no-image placeholder still has a page to appear
        	// on.
        	return (ndi.photoReference.size() == 0 ? 1: ndi.photoReference.size());  
        }
        
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			TouchImageView iv = new TouchImageView(container.getContext());
			// Uses the same condition as the thumbnail. For the facility and camera categories the
			// list already holds full URLs; for ordinary places each reference becomes a 512x512
			// URL.
			if (! (ndi.photoReference.size() > 0 || ndi.placeId.startsWith("speedcamera")|| ndi.placeId.startsWith("toilet") || ndi.placeId.startsWith("parkinglot") || ndi.placeId.startsWith("trafficcamera") || ndi.placeId.startsWith("highwaycamera"))) {
				iv.setImageResource(R.drawable.noimage256);            	
            } else {
            	ArrayList<String> photoList = ndi.photoReference;
            	String url;
				if ( ndi.placeId.startsWith("speedcamera") || ndi.placeId.startsWith("parkinglot") || ndi.placeId.startsWith("toilet") || ndi.placeId.startsWith("trafficcamera") || ndi.placeId.startsWith("highwaycamera")) {
					url = photoList.get(position);
				} else {
					url = ndi.getPhotoUrl(512,512, photoList.get(position));
				}
				bShowProgressBarOnLoadImage = false;
				new DownLoadImageTask(iv).execute(url);
            }	
            // The page view itself is returned as the key object, which is why isViewFromObject
            // compares by identity.
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return iv;
	    }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
		
	}	
		
			

    
    /**
     * Downloads one image off the UI thread and sets it on the given view; a failed download or an
     * empty URL yields a null bitmap, which clears the image.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>{
        ImageView imageView;
        
        @Override
	    protected void onPreExecute(){
	    	if (bShowProgressBarOnLoadImage) {
		    	barProgressDialog = ProgressDialog.show(NearbyDetailActivity.this,null, null,true);
		    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    	barProgressDialog.setContentView(R.layout.progress_bar);
	    	}
	    }
 
        public DownLoadImageTask(ImageView imageView){
            this.imageView = imageView;
        }
 
        protected Bitmap doInBackground(String...urls){
            String urlOfImage = urls[0];
            Bitmap logo = null;
            // A null or empty URL skips the network entirely. Download errors are only logged, and
            // the stream is closed in finally whether or not decoding succeeded.
            if (urlOfImage != null && ! urlOfImage.isEmpty()) {
	            InputStream is = null;
	            try{
	            is = new URL(urlOfImage).openStream();
	            logo = BitmapFactory.decodeStream(is);
	            }catch(Exception e){ // Catch the download exception
	                e.printStackTrace();
	            } finally {
	                if (is != null) {
	                    try { is.close(); } catch (IOException e) { }
	                }
	            }
            }
            return logo;
        }
        
        protected void onPostExecute(Bitmap result){
        	if (bShowProgressBarOnLoadImage && barProgressDialog != null && barProgressDialog.isShowing()) {
	           	barProgressDialog.dismiss();
	        }
            imageView.setImageBitmap(result);
        }
  }
    
	/**
	 * The previous arrow is hidden on page 0 and the next arrow on the last index of
	 * ndi.photoReference; for example, with 4 photos the next arrow disappears at position 3.
	 */
	public void showPageIndex(int position) {
		ImageButton imgBtn = (ImageButton) dialogView.findViewById(R.id.imgBtnNearbyShopLargePrev);
		if (position > 0) {
			imgBtn.setVisibility(View.VISIBLE);			
		} else {
			imgBtn.setVisibility(View.GONE);
		}
		imgBtn = (ImageButton) dialogView.findViewById(R.id.imgBtnNearbyShopLargeNext);		
		if (position == (ndi.photoReference.size() - 1)) {
			imgBtn.setVisibility(View.GONE);			
		} else {
			imgBtn.setVisibility(View.VISIBLE);			
		}		
	}
	

	/**
	 * Shows a spinner, queries the place-detail JSON in the background, then dismisses the spinner
	 * and renders the result; a null JSON leaves the screen unfilled.
	 */
	private class ProcessDetailPlaceTask extends AsyncTask<String, Void, JSONObject> {
		@Override
	    protected void onPreExecute(){
    	  	barProgressDialog = ProgressDialog.show(NearbyDetailActivity.this,null, null,true);
        	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        	barProgressDialog.setContentView(R.layout.progress_bar);
	    }
		protected JSONObject doInBackground(String...params){
			String placeId = params[0];
			NearbyAPI nearbyAPI = new NearbyAPI(mLanguage);
			return nearbyAPI.queryPlaceDetail(placeId);
		}
		protected void onPostExecute(JSONObject jObj){
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			if (jObj != null) {
				showNearbyDetail(jObj);			
			}
		}
	}

	/**
	 * Runs on a timer thread, so showADS is posted to the UI thread because it touches views.
	 */
	public class timerAds extends TimerTask { 
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public  void run() {
					showADS();
				}
			});
		}
	}	
	public void setupTimerShowADS() {
		Util.scheduleOnce(new timerAds(), 50);
	}
	/**
	 * Ads load only when the showads string resource is "1" and Config.SHOWADS is true; otherwise
	 * the ad view is hidden.
	 */
	public void showADS() {
		boolean bRunADS = true;
		String showADS = getResources().getString(R.string.showads);
		if ( showADS.equals("1") && Config.SHOWADS) {
			bRunADS = true;
		} else  {
			bRunADS = false;
		}
		if (bRunADS){
			AdView mAdView ;
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
	    	mAdView.loadAd(adRequest);
		} else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}	
	
	
	/**
	 * Shares plain text with the title as subject and mDetailText as body; the chooser title
	 * follows the language.
	 */
	public void doShare() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mName    );
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDetailText);
		if (mLanguage.equals("En")) {
			startActivity(Intent.createChooser(sharingIntent, "Choose App to share"));
		} else {
			startActivity(Intent.createChooser(sharingIntent, "選擇分享的應用程式"));
		}
	}
	/**
	 * Returns the first address line of the first geocoder match, using English or Traditional
	 * Chinese by language. It returns "" when there is no match or the lookup throws.
	 */
	public String getAddress(double latitude, double longitude) {
        String returnAddress = "";
        try {
            Geocoder gc;
            if (mLanguage.equals("En")) {
            	gc = new Geocoder(mContext, Locale.ENGLISH);
        	} else {
            	gc = new Geocoder(mContext, Locale.TRADITIONAL_CHINESE);
        	}
            List<Address> lstAddress = gc.getFromLocation(latitude, longitude, 1);
            if (lstAddress != null && lstAddress.size() > 0) {
                returnAddress = lstAddress.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnAddress;
    }
	
	/**
	 * Loads each tapped link inside the same WebView instead of handing it to another app.
	 */
	WebViewClient wvClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;
		}
	};

	/**
	 * JavaScript and overview mode are enabled before the camera page is loaded.
	 */
	public void showTrafficWebView(WebView wv, String url) {
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(wvClient);
		wv.loadUrl(url);
	}

	
	/**
	 * Swaps ".jpg" for ".mp4" and plays the result in a loop with media controls. Example:
	 * "cam.jpg" becomes "cam.mp4" and plays, while "cam.png" is left unchanged, so the video view
	 * is hidden.
	 */
	public void showTrafficVideo(VideoView videoView, String url) {
		String s = url.replace(".jpg", ".mp4");
		if (s.endsWith(".mp4")) {
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true);
				}
			});
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			Uri video = Uri.parse(s);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			videoView.start();
		} else {
			videoView.setVisibility(View.GONE);
		}
	}
}
