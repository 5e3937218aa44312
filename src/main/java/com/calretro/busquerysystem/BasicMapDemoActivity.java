/*
 * Displays a map of points passed in through Intent extras, such as stops, direction steps or a
 * single location, and can add a route polyline, live bus markers with heading arrows, and ads.
 * onCreate copies the extras into fields and requests the map. onMapReady draws everything through
 * showMarkerInfo, wires map taps in search mode, then either fits the camera with
 * setProperZoomLevel or jumps to the focus point. A map tap returns the position as an activity
 * result, or opens a nearby-stop list or direction planning. A marker tap opens a stop page,
 * returns the stop name, or starts the arrival-distance dialog, which ends in setupDistance.
 * showDirectionMap turns direction steps into extras for this same activity.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystem.adaptor.ServiceAlertDialog;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.recentinfo.CarTracking;
import com.calretro.busquerysystem.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystem.service.CarTrackingNotification;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class BasicMapDemoActivity extends FragmentActivity implements
		OnMapReadyCallback {

	/**
	 * When true, markers get transport icons from polyLineTypes, polyLine is drawn, and onMapReady
	 * auto-zooms instead of using a fixed zoom.
	 */
	boolean bShowLine = false;
	/**
	 * When true, each stop marker carries a snippet that the marker click listener parses, so the
	 * snippet format and that parser must stay in step.
	 */
	boolean bKeepSnippet = false;

	/**
	 * Centre for the delayed setProperZoomLevel call; set in onMapReady just before that call is
	 * scheduled.
	 */
	public LatLng mLoc;
	
	/**
	 * These starting values are overwritten in onMapReady with the map's own limits before
	 * setProperZoomLevel reads them.
	 */
	private static float MAP_ZOOM_MAX = 3;
	private static float MAP_ZOOM_MIN = 21;

	String mInstruction = "";

	private GoogleMap mMap;

	/**
	 * Stop markers and bus markers in the order they were added, rebuilt on every showMarkerInfo
	 * call; heading arrows are not kept here, so they never count toward the zoom fit.
	 */
	private List<Marker> mListMarkers = new ArrayList<Marker>();

	public RadioButton rdDirection;
	public RadioButton rdRoute;
	public RadioGroup rgGroup;

	/**
	 * Null means no live bus markers are drawn.
	 */
	public ArrayList<BusLocationInfo> mBusLocationInfoList = null;
	
	public boolean bShowDetailMarkerInfo = false;
	
	public boolean bShowLocationIcon = false;

	public boolean bAutoZoom = false;
	
	public boolean bRequestSelectedMarker = false;
	
	public boolean bSearchLocation = false;
	
	public boolean bSearchLocationOnly = false;

	public boolean bReturnPosition = false;
	
	/**
	 * -1 makes the first stop the red one; any other value marks that index in red instead. This
	 * only applies when bShowLine is false.
	 */
	public int highLightMarkIndex = -1;
	
	/**
	 * Replaced in onCreate by the extra, which is null when absent. A non-null value selects the
	 * colon snippet format and the arrival-notification path on marker tap.
	 */
	public String busTracking = "";
	
	public String[] mStopIdList = null;

	public String mRouteId = "";
	
	Context mContext;
	Activity mActivity;
	public String mLanguage;
	
	/**
	 * Snippet of the last tapped marker; the dialog listeners append the chosen distance to it.
	 */
	String mClickedStopInfo = null;
	/**
	 * Position p of both label arrays means 500 * (p + 1) metres in
	 * clickSetArrivalTimeNotification (index 0 is 500, index 9 is 5000), so both arrays must keep
	 * this length and order.
	 */
	public String[] arrivalNotificationDistance = { "500公尺", "1公里", "1.5公里",
			"2公里", "2.5公里", "3公里", "3.5公里", "4公里", "4.5公里", "5公里" };

	public String[] arrivalNotificationDistanceEn = { "500m", "1km", "1.5km",
			"2km", "2.5km", "3km", "3.5km", "4km", "4.5km", "5km" };
	
	/**
	 * Set by showListView and dismissed by both dialog listeners.
	 */
	AlertDialog dialogArrivalTimeList;
	/**
	 * Assigned only when showListView gets a non-null customMsg.
	 */
	EditText edCustomDistance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		// The map callback runs later on the main thread, so every field read below is set before
		// onMapReady uses it.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		Intent intent = getIntent();
		String title = intent.getStringExtra("Title");
		getActionBar().setTitle(title);
		TextView tvInstruction = (TextView) findViewById(R.id.tvMapInstruction);

		// These keys must match the ones written by showDirectionMap and other callers.
		polyLineTypes = intent.getIntArrayExtra("PolyLineTypes");

		polyLine = intent.getDoubleArrayExtra("PolyLine");
		mStopName = intent.getStringArrayExtra("StopName");
		lag = intent.getDoubleArrayExtra("Lagitude");
		log = intent.getDoubleArrayExtra("Logitude");
		// Zero means no focus point was given; onMapReady then falls back to the first stop.
		focusLag = intent.getDoubleExtra("FocusLagitude", 0);
		focusLog = intent.getDoubleExtra("FocusLogitude", 0);
		
		bShowLine = intent.getBooleanExtra("ShowLine", false);
		bKeepSnippet = intent.getBooleanExtra("KeepSnippet", false);
		
		bAutoZoom = intent.getBooleanExtra("AutoZoom", false);
		bRequestSelectedMarker = intent.getBooleanExtra("RequestSelectedMarker", false);
		bShowDetailMarkerInfo = intent.getBooleanExtra("DetailMarker", false);
		bShowLocationIcon = intent.getBooleanExtra("LocationIcon", false);
		mInstruction = intent.getStringExtra("ShowInstruction");
		bSearchLocation = intent.getBooleanExtra("SearchLocation", false);
		bSearchLocationOnly = intent.getBooleanExtra("SearchLocationOnly", false);

		bReturnPosition = intent.getBooleanExtra("ReturnPosition", false);
		highLightMarkIndex = intent.getIntExtra("HighLightMark", -1);


		busTracking = intent.getStringExtra("BusTracking");
		mRouteId = intent.getStringExtra("RouteID");
		mStopIdList = intent.getStringArrayExtra("StopID");


		if (mInstruction == null) {
			tvInstruction.setVisibility(View.GONE);
		} else {
			tvInstruction.setText(mInstruction);
		}
		mLanguage = intent.getStringExtra("Language");
		// Falls back to the default language when the caller sends none.
		if (mLanguage == null)
			mLanguage = "Zh_tw";

		rgGroup = (RadioGroup) findViewById(R.id.radioMapGroup);
		rgGroup.setOnCheckedChangeListener(clickRgGroup);

		rdRoute = (RadioButton) findViewById(R.id.radioMapRoute);
		rdDirection = (RadioButton) findViewById(R.id.radioMapDirection);

		// The route/direction choice only matters for map taps in search mode, so it stays hidden
		// otherwise.
		if (bSearchLocation == false) {
			rgGroup.setVisibility(View.GONE);
		} else {
			rdRoute.setText(Translation.translation(mLanguage,
					"顯示經過目的地站牌的公車路線", "Show Bus Routes"));
			rdDirection
					.setText(Translation.translation(mLanguage,
							"顯示從目前位置出發到目的地的路線規劃",
							"Show Direction Planning"));
			showHint();
		}

		// The extra must hold an ArrayList of BusLocationInfo, or null for no buses.
		mBusLocationInfoList = (ArrayList<BusLocationInfo>) intent
				.getSerializableExtra("BusLocation");

		setupTimerShowADS();
		// The info button toggles between full stop names and short index labels.
		ImageButton btn = (ImageButton) findViewById(R.id.imgShowInfo);
		btn.setOnClickListener(clickShowInfo);
	}

	RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int id) {

			showHint();

		}
	};

	/**
	 * Does nothing until the map exists. Otherwise it flips the label mode and redraws all
	 * markers, lines and listeners.
	 */
	View.OnClickListener clickShowInfo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mMap != null) {
				bShowDetailMarkerInfo = !bShowDetailMarkerInfo;
				showMarkerInfo(mMap);
			}
		}
	};

	/**
	 * Shows a toast telling the user to tap the destination; it runs at start in search mode and
	 * on every radio change.
	 */
	public void showHint() {
		ToastCompat.makeText(
				mContext,
				Translation.translation(mLanguage, "移動地圖並在目的地位置上點一下",
						"Move map and click the destination location"),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	String[] mStopName;
	double[] lag;
	double[] log;
	int[] polyLineTypes;
	double[] polyLine;
	double focusLag;
	double focusLog;
	/**
	 * Stores the map, reads its real zoom limits, draws the content, then sets the camera.
	 * showMarkerInfo needs mMap and the zoom limits, so the order matters.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
		MAP_ZOOM_MIN = mMap.getMinZoomLevel();
		showMarkerInfo(map);

		// Map taps are handled only in the two search modes.
		if ((bSearchLocation || bSearchLocationOnly) == true) {
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {

					// Return mode puts "ShowLine" as the string "1" or "0", plus the tapped
					// coordinates, into the result and closes the screen.
					if (bReturnPosition == true) {
						Intent resultIntent = new Intent();
						if (rdDirection.isChecked() == true) {
							resultIntent.putExtra("ShowLine", "1");
						} else {
							resultIntent.putExtra("ShowLine", "0");
						}

						resultIntent.putExtra("Lagitude", point.latitude);
						resultIntent.putExtra("Logitude", point.longitude);

						setResult(RESULT_OK, resultIntent);
						finish();
					} else {
						if (rdDirection.isChecked() == true) { // show in
																// direction
							// planning
							showDirectionOnMap(point);
						} else { // get stop info
							showNearbyStopOnMap(point);
						}
					}
				}
			});
		}

		LatLng myLocation;

		// Without a focus point the first stop is used, so lag and log must have at least one
		// entry here.
		if (focusLag != 0) {
			myLocation = new LatLng(focusLag, focusLog);
		} else {
			myLocation = new LatLng(lag[0], log[0]);
		}

		if (bShowLine == true || bAutoZoom == true) {

			mLoc = myLocation;

			try {
				// Turning on the my-location layer can throw, for example a SecurityException when
				// location permission is missing; the map still works without it.
				mMap.setMyLocationEnabled(true);
			} catch (Exception e) {

			}

			// zoom once the markers are on the map
			Util.scheduleOnce(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProperZoomLevel(mLoc, 50, mListMarkers.size() - 1);
						}
					});
				}
			}, 50);
			
		} else {
			// With no line and no auto-zoom, the camera jumps to the focus point at zoom 17.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 17));
		}

	}

	/**
	 * Clearing the map and the marker list together keeps mListMarkers in step with what is drawn.
	 * Every call adds the click listeners again.
	 */
	public void showMarkerInfo(GoogleMap map) {
		mListMarkers.clear();
		map.clear();

		// One marker per stop name; lag and log must have at least as many entries as mStopName.
		for (int i = 0; i < mStopName.length; i++) {

			MarkerOptions mOptions = new MarkerOptions();
			mOptions.position(new LatLng(lag[i], log[i]));
			if (bKeepSnippet == true) {
				try {
					if (busTracking != null) { // bus tracking
						// The regex removes bracketed parts, so "[3] Main St" becomes "Main St".
						// The snippet is route:tracking:name:lat:lon, and getOffBusNotification
						// reads field 2 as the dialog title, so a name containing ':' would shift
						// the fields.
						String name = mStopName[i].replaceAll("(\\[.*?\\])", "").trim();
						mOptions.snippet(mRouteId + ":" + busTracking + ":"+name + ":" + lag[i]+":"+log[i]);
					} else {
						// The format is name@lat@lon, which the click listener splits on '@', so
						// stop names must not contain '@'.
						mOptions.snippet(mStopName[i] + "@" + lag[i] + "@"
								+ log[i]);
					}
				} catch (Exception e) {

				}
			}
			// polyLineTypes holds layout ids used as type tags, as set by showDirectionMap. Any
			// other value keeps the default marker image.
			if (bShowLine == true) {

				IconGenerator ig = new IconGenerator(mContext);
				int id = R.drawable.marker48;
				if (polyLineTypes[i] == R.layout.map_icon_walk) {
					id = R.drawable.walk32;

				} else if (polyLineTypes[i] == R.layout.map_icon_metro) {
					id = R.drawable.metro32;

				} else if (polyLineTypes[i] == R.layout.map_icon_train) {
					id = R.drawable.train32;

				} else if (polyLineTypes[i] == R.layout.map_icon_ferry) {
					id = R.drawable.ferry32;

				} else if (polyLineTypes[i] == R.layout.map_icon_bus) {
					id = R.drawable.bus32;

				} else if (polyLineTypes[i] == R.layout.map_icon_final) {
					id = R.drawable.markerhere48;

				} else if (polyLineTypes[i] == R.layout.map_icon_driving) {
					id = R.drawable.car32;

				}

				ig.setImageType(id);
				ig.setBackground(null);
				ig.setTextColor(Color.parseColor("#008800"));
				ig.setTextSize(10);

				// Detail mode shows the full step text; otherwise only "[i+1]", so the third step
				// reads "[3]".
				if (bShowDetailMarkerInfo) {
					mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig
							.makeIcon(mStopName[i])));
				} else {
					mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig
							.makeIcon("[" + (i + 1) + "]")));
				}

				mOptions.title(mStopName[i]);
			} else {
				// && binds tighter than ||, so this is (first stop with no highlight given) or
				// (the given index). With index 3, stop 3 is red and stop 0 is green.
				if (i == 0 && highLightMarkIndex == -1
						|| i == highLightMarkIndex) {

					IconGenerator ig = new IconGenerator(mContext);
					ig.setStyle(IconGenerator.STYLE_RED);
					ig.setContentPadding(2, 0, 2, 0);
					// The location icon mode swaps the bubble background for a pin image with
					// green text.
					if (bShowLocationIcon == true) {
						ig.setImageType(R.drawable.markerhere48);
						ig.setBackground(null);
						ig.setTextColor(Color.parseColor("#008800"));
					}
					ig.setTextSize(10);

					mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig
							.makeIcon(mStopName[i])));

					mOptions.title(mStopName[i]);

				} else {
					IconGenerator ig = new IconGenerator(mContext);
					ig.setStyle(IconGenerator.STYLE_GREEN);
					ig.setContentPadding(2, 0, 2, 0);
					if (bShowLocationIcon == true) {
						ig.setImageType(R.drawable.marker48);
						ig.setBackground(null);
						ig.setTextColor(Color.parseColor("#008800"));

					}
					ig.setTextSize(10);

					if (bShowDetailMarkerInfo) {
						mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig
								.makeIcon(mStopName[i])));
					} else {
						// Short labels here use the 0-based index, so the second stop reads "1",
						// unlike the 1-based labels in line mode.
						mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig
								.makeIcon(Integer.toString(i))));
					}

					mOptions.title(mStopName[i]);
				}
			}

			Marker marker = map.addMarker(mOptions);
			mListMarkers.add(marker);
		}

		// Each live bus becomes a marker drawn from an inflated layout showing its plate number,
		// turned into a bitmap.
		if (mBusLocationInfoList != null) {

			for (BusLocationInfo bl : mBusLocationInfoList) {

				MarkerOptions mOptions = new MarkerOptions();
				mOptions.position(new LatLng(bl.lat, bl.log));
				mOptions.snippet(bl.plateNum);
				
				LayoutInflater layoutInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View markerView = layoutInflater.inflate(
						R.layout.map_icon_buslocation, null);
				TextView tvMarkerText = (TextView) markerView
						.findViewById(R.id.tvBusLocationPlatenum);

				tvMarkerText.setText(bl.plateNum);

				ImageView iv = (ImageView) markerView
						.findViewById(R.id.ivBusLocationIcon);

				if (bl.direction == 0) {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.car56));
				} else {
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.car56));
				}

				mOptions.icon(BitmapDescriptorFactory
						.fromBitmap(createDrawableFromView(this, markerView)));

				
				Marker busMarker = map.addMarker(mOptions);
				// Opens the bus marker's info window right away.
				busMarker.showInfoWindow();
				mListMarkers.add(busMarker);


				// The azimuth string is cut to whole degrees ("123.7" gives 123) and used as the
				// rotation of an arrow icon at the bus position. An empty value draws no arrow,
				// and a value that cannot be parsed is skipped.
				try {
					if (bl.azimuth.isEmpty() == false)
					{
						int angel = (int) Double.parseDouble(bl.azimuth); 
						// arrow marker rotated to the bus heading
						map.addMarker(new MarkerOptions()
								.position(new LatLng(bl.lat, bl.log)).title("")
								.snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.arrowup))
								.rotation(angel));

						
					}
				} catch (Exception e) {

				}
			}

		}

		// polyLine is flat [lat0, lon0, lat1, lon1, ...]; integer division by 2 drops an odd
		// trailing value.
		if (bShowLine == true) {

			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (int i = 0; i < polyLine.length / 2; i++) {
				LatLng ll = new LatLng(polyLine[i * 2], polyLine[i * 2 + 1]);
				points.add(ll);
			}

			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.addAll(points);
			lineOptions.width(8);
			lineOptions.color(Color.BLUE);
			map.addPolyline(lineOptions);

		}
		
		// Returning true below stops the map's default camera move and info window on tap.
		if (bKeepSnippet == true) {
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {

					if (marker != null) {
						String snippet = marker.getSnippet();
						// With tracking, the tap opens the arrival-distance dialog; otherwise the
						// name@lat@lon snippet opens the single-stop screen.
						if (busTracking != null) {		
							getOffBusNotification(snippet);
						}
						else
						{

							String[] temp = snippet.split("@");
							showOneStopActivity(mActivity, temp[0], Double.parseDouble(temp[1]), Double.parseDouble(temp[2]));
						}
					}

					return true;// disable the default behavior
				}
			});
		}
		
		// The map keeps only one marker click listener, so when both flags are set this one
		// replaces the snippet listener above. It returns the marker title as "StopName".
		if (bRequestSelectedMarker == true) {
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {

					if (marker != null) {
						try
						{
						String station = marker.getTitle();
						Intent resultIntent = new Intent();
						resultIntent.putExtra("StopName", station);
						setResult(RESULT_OK, resultIntent);
						finish();
						}
						catch (Exception e)
						{
							
						}
					}

					return true;// disable the default behavior
				}
			});
		}

	}

	/**
	 * Starts at maximum zoom and zooms out one level at a time, counting markers that have entered
	 * the visible bounds. The radius is in km and is compared against the rounded distance from
	 * loc to the northeast corner. Within the radius, the loop stops once more than nbPoi markers
	 * have been seen. Past the radius, it stops at the first marker seen or when the next level
	 * would fall below the minimum. The camera stays at the level where it stopped.
	 */
	void setProperZoomLevel(LatLng loc, int radius, int nbPoi) {

		int currentFoundPoi = 0;
		float currentZoomLevel = MAP_ZOOM_MAX;
		List<Marker> foundMarkers = new ArrayList<Marker>();
		Location location = latlngToLocation(loc);
		boolean keepZoomingOut = true;

		while (keepZoomingOut == true) {

			// Each move is applied at once so that getProjection below reflects this zoom level.
			mMap.moveCamera(CameraUpdateFactory
					.newLatLngZoom(loc, currentZoomLevel));
			float nextZoomLevel = currentZoomLevel - 1.0f;
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			// Distance is in metres, so dividing by 1000 and rounding gives km. For example, 49
			// 600 m gives 50, which is still within radius 50.
			boolean keepSearchingForWithinRadius = Math.round(location
					.distanceTo(latlngToLocation(bounds.northeast)) / 1000.0f) > radius ? false
					: true;

			for (Marker marker : mListMarkers) {
				boolean foundMarker = bounds.contains(marker.getPosition());

				// foundMarkers lasts across iterations, so the count is cumulative and each marker
				// is counted once.
				if (foundMarker == true && !foundMarkers.contains(marker)) {
					currentFoundPoi++;
					foundMarkers.add(marker);
				}

				if (keepSearchingForWithinRadius) {
					if (currentFoundPoi > nbPoi) {
						keepZoomingOut = false;
						break;
					}
				} else {
					if (currentFoundPoi > 0) {
						keepZoomingOut = false;
						break;
					} else if (nextZoomLevel < MAP_ZOOM_MIN) {
						keepZoomingOut = false;
						break;
					}
				}
			}
			// The loop also ends when the next level would be 0 or below.
			keepZoomingOut = nextZoomLevel > 0 && keepZoomingOut ? true : false;

			currentZoomLevel = nextZoomLevel;

		}
	}

	/**
	 * Wraps the point in a Location so that Location.distanceTo can give metres; the provider name
	 * is not used.
	 */
	private Location latlngToLocation(LatLng dest) {
		Location loc = new Location("");
		loc.setLatitude(dest.latitude);
		loc.setLongitude(dest.longitude);
		return loc;
	}

	/**
	 * context must be an Activity because of the cast. Passing raw pixel counts to measure gives
	 * MeasureSpecs in UNSPECIFIED mode, so the view takes its wrap-content size, and the bitmap is
	 * exactly that measured size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * stepInfoList holds two points per step, a start and an end. Each step start becomes a marker
	 * and the last step's end becomes the destination. With fewer than two points, nothing is
	 * launched.
	 */
	public static void showDirectionMap(Context context,
			ArrayList<LatLng> stepInfoList, double[] polyLine,
			ArrayList<String> stepTypes,
			ArrayList<String> stepRoutes, String mLanguage
			) {

		// Example: 6 points give 3 steps plus the destination, so nSteps is 4.
		int nSteps = stepInfoList.size() / 2+1;
		
		if (nSteps>1) {

		int[] types = new int[nSteps];
		int i = 0;
		// Step types map to icon layout ids; unknown types get the final icon. The slot after the
		// last mapped type is always the destination.
		for ( i=0; i<stepTypes.size() && i<nSteps-1; i++) {

			String type = stepTypes.get(i);
			if (type.equals("WALK") == true) {
				types[i] = R.layout.map_icon_walk;
			} else if (type.equals("DRIVING") == true) {
				types[i] = R.layout.map_icon_driving;
			} else if (type.equals("SUBWAY") == true) {
				types[i] = R.layout.map_icon_metro;
			} else if (type.equals("TRAIN") == true) {
				types[i] = R.layout.map_icon_train;
			} else if (type.equals("FERRY") == true) {
				types[i] = R.layout.map_icon_ferry;
			} else if (type.equals("BUS") == true) {
				types[i] = R.layout.map_icon_bus;
			} else
				types[i] = R.layout.map_icon_final;

		}
		types[i] = R.layout.map_icon_final;

		String[] name = new String[nSteps];

		double[] latList = new double[nSteps];
		double[] logList = new double[nSteps];

	

		// stepTypes and stepRoutes must have at least size/2 entries, since get(i) is read for
		// every step. Walk steps show only the route text, driving steps only the number, and
		// other modes add "Take".
		for (i = 0; i < stepInfoList.size() / 2; i++) {
			String type = stepTypes.get(i);
			if (type.equals("DRIVING") == true) {
				name[i] = ("[" + (i + 1) + "]");
			} else if (type.equals("WALK") == true) {
				name[i] = ("[" + (i + 1) + "] " + stepRoutes
						.get(i));
			} else {
				if (mLanguage.equals("En")) {
					name[i] = ("[" + (i + 1) + "] Take " + stepRoutes
							.get(i));
				} else {
					name[i] = ("[" + (i + 1) + "] 搭" + stepRoutes
							.get(i));
				}
			}

			latList[i] = stepInfoList.get(i * 2).latitude;
			logList[i] = stepInfoList.get(i * 2).longitude;
		}

		if (mLanguage.equals("En")) {
			name[i] = ("[" + (i + 1) + "] Destination");
		} else {
			name[i] = ("[" + (i + 1) + "] 終點");
		}

		// After the loop i is size/2, so i*2-1 is the final point. With 6 points, index 5 is the
		// end of the last step.
		latList[i] = stepInfoList.get(i * 2 - 1).latitude;
		logList[i] = stepInfoList.get(i * 2 - 1).longitude;

		Intent intent = new Intent(context, BasicMapDemoActivity.class);

		if (mLanguage.equals("En")) {
			intent.putExtra("Title", "Direction Plan Route");
		} else {
			intent.putExtra("Title", "路線規劃地圖");
		}

		intent.putExtra("StopName", name);
		intent.putExtra("Lagitude", latList);
		intent.putExtra("Logitude", logList);
		// The camera focuses on the first step's start. DetailMarker and ShowLine enable full
		// labels, icons and the polyline.
		intent.putExtra("FocusLagitude", latList[0]);
		intent.putExtra("FocusLogitude", logList[0]);
		intent.putExtra("PolyLine", polyLine);
		intent.putExtra("PolyLineTypes", types);

		intent.putExtra("DetailMarker", true);
		intent.putExtra("ShowLine", true);
		context.startActivity(intent);
		}

	}

	/**
	 * Opens the single-stop screen with two points: this map's first stop, labelled as the current
	 * position, and the tapped stop.
	 */
	public void showOneStopActivity(Context context, String stopName, double latStop, double logStop) {
		Intent intent = new Intent(
				context,
				ShowOneStopActivity.class);

		String[] name = { Translation.translation("目前位置"), stopName };

		double[] latList = new double[2];
		double[] logList = new double[2];


		latList[0] = lag[0];
		logList[0] = log[0];

		latList[1] = latStop;
		logList[1] = logStop;


		intent.putExtra("StopName", name);
		intent.putExtra("Lagitude", latList);
		intent.putExtra("Logitude", logList);
		intent.putExtra("Language", mLanguage);

		context.startActivity(intent);
	}

	/**
	 * Looks up stops near the tapped point and lists them. A null result becomes an empty map so
	 * the next screen always gets the extra. Any failure leaves the map as it is.
	 */
	public void showNearbyStopOnMap(LatLng latLng) {
		try {
			double lat = latLng.latitude;
			double log = latLng.longitude;

			HashMap<String, ArrayList<StopInfo>> nearStop = Util.getNearestStop(
					lat, log);

			if (nearStop == null)
				nearStop = new HashMap<String, ArrayList<StopInfo>>();

			Intent intent = new Intent(mContext, NearStopActivity.class);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", log);
			intent.putExtra("StopInfoList", nearStop);
			intent.putExtra(
					"Query",
					Translation.translation(mLanguage,
							"目的地點附近的站牌", "Route Stops at the Location"));
			intent.putExtra("Language", mLanguage);
			intent.putExtra("ShowTransferRoute", "1");
			mContext.startActivity(intent);
		} catch (Exception e) {

		}

	}

	/**
	 * Plans a route from the focus point to the tapped point by coordinates.
	 */
	public void showDirectionOnMap(LatLng latLng) {
		ShowDetailInfo.showLocationRoute(
				mContext,
				mLanguage,
				"USELATLOG",
				focusLag,
				focusLog,
				latLng.latitude,
				latLng.longitude);

	}
	

	/**
	 * The snippet is route:tracking:name:lat:lon; field 2, the stop name, becomes the dialog
	 * title.
	 */
	public void getOffBusNotification(String routeIdStopId) {
		try {
			mClickedStopInfo = routeIdStopId;
			final String[] temp = routeIdStopId.split(":");
			
			try {
				// Below API 26, when no earlier record is stored, the isMiUi check passes and
				// floating windows are not allowed, a setup hint is shown instead and no dialog
				// opens.
				if (Build.VERSION.SDK_INT < 26) {
					String noteMsg = RecentXiaoMiServiceAlert.
							readRecentLanguage();
					if (noteMsg == null) {
						if (ShowDetailInfo.isMiUi()) { // Xiaomi
							if (!MIUIUtils.isFloatWindowOptionAllowed(
									mContext)) // XiaoMi
							{
								ServiceAlertDialog.
										showArrivalServiceAlertXiaoMiHint(
												mActivity, mContext, mLanguage,
												"小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒",
												"XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");

								return;
							}
						}
					}
				}
			} catch (Exception ee) {

			}
			
			ArrayList<String> minList = new ArrayList<String>();

			for (int i = 0; i < arrivalNotificationDistance.length; i++) {
				String msg = "";
				{
					// A case-insensitive "en" match chooses the English labels; the same test is
					// used in both dialog listeners.
					if (mLanguage.toLowerCase().contains("en")) {
						msg = "Distance < "
								+ arrivalNotificationDistanceEn[i];
					} else {
						msg = "距離小於 " + arrivalNotificationDistance[i]
								+ " 時提醒";
					}
				}
				minList.add(msg);
			}

			
			showListView(temp[2],
				minList, clickSetArrivalTimeNotification,
				"自訂距離(公尺)", "Distance(Meter)", clickCustomDistance);
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the typed metres. Text that is not a number stays -1 and only shows a toast. Zero or
	 * more closes the dialog and registers the snippet with the distance appended.
	 */
	View.OnClickListener clickCustomDistance = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			try {

				String sDistance = edCustomDistance.getText()
						.toString();

				int iDistance = -1;
				try {
					iDistance = Integer.parseInt(sDistance);
				} catch (Exception e) {

				}
				if (iDistance < 0) {

					ToastCompat.makeText(
							mContext,
							Translation.translation(mLanguage,
									"請設定適當的距離,以公尺為單位",
									"Setup a valid distance value(meters)"),
							Toast.LENGTH_SHORT).show();
				} else {
					dialogArrivalTimeList.dismiss();
					String si = mClickedStopInfo;
					if (mLanguage.toLowerCase().contains("en")) {
						si += ":" + iDistance + "meter";
					} else {
						si += ":" + iDistance + "公尺";
					}

					setupDistance(si, iDistance);
				}

			} catch (Exception e) {

			}

		}

	};

	/**
	 * The list position sets the distance: position 2 gives 1500 m and the label "1.5km" is
	 * appended to the snippet.
	 */
	AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			dialogArrivalTimeList.dismiss();

			String si = mClickedStopInfo;

			int distance = 500 * (position + 1);

			if (mLanguage.toLowerCase().contains("en")) {
				si += ":" + arrivalNotificationDistanceEn[position];
			} else {
				si += ":" + arrivalNotificationDistance[position];
			}

			setupDistance(si, distance);

		}

	};

	/**
	 * Builds the choice dialog. The custom-distance row is shown only when customMsg is non-null.
	 * The shown dialog is stored in dialogArrivalTimeList so the listeners can dismiss it.
	 */
	public void showListView(String title,
			ArrayList<String> stringList, AdapterView.OnItemClickListener clickAction,
			
			String customMsg,String customMsgEn, View.OnClickListener clickBtn			
			)
	{
		
		try {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
					mContext);

			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(
					this,
					mContext, stringList, mLanguage);

			LayoutInflater getInflater = getLayoutInflater();
			View dialogView = getInflater.inflate(
					R.layout.activity_stopschedulearrivaltimelist, null);

			builderSingle.setView(dialogView);

			if (customMsg != null) {
				(
						(LinearLayout) dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra)).
							setVisibility(View.VISIBLE);
				Button btnCustom = (Button) dialogView
						.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
				btnCustom
						.setText(Translation.translation(mLanguage, customMsg, customMsgEn));
				btnCustom
						.setOnClickListener(clickBtn);
				edCustomDistance = (EditText) (dialogView
						.findViewById(R.id.edStopScheduleArrivalTimeListExtra));
			}

			ListView lv = (ListView) dialogView
					.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(clickAction);
			
			View customTitle = getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
			

			TextView tvTitle = (TextView) (customTitle
					.findViewById(R.id.tvCustomTitle));
			tvTitle.setText(title);

			builderSingle.setCustomTitle(customTitle);

			dialogArrivalTimeList = builderSingle.show();
		} catch (Exception e) {

		}
	}
	

	
	/**
	 * Saves the tracking entry (snippet plus distance label, with the metres as a string), starts
	 * the notification service, then explains the background behaviour to the user.
	 */
	public void setupDistance(String msg, int distance) {
		try {
			CarTracking.add(msg,distance+"");
	
			CarTrackingNotification.startService(mContext);
			ServiceAlertDialog.showArrivalServiceAlertMessage(
					mActivity, mContext, mLanguage,
					"公車上下車到站提醒資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍可隨時檢視公車動態\n注意:使用此功能會在背景偵測公車動態,所以會多耗一些電力,請在不需此功能時,點選全部取消來關閉本項背景服務",
					"Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
		} catch (Exception e) {

		}
	}
	
	/**
	 * Ads are set up 50 ms after creation.
	 */
	public void setupTimerShowADS ()
	{
		// show ads after a short delay
		Util.scheduleOnce(new timerAds(), 50);
	}
	
	/**
	 * runOnUiThread keeps the view work on the main thread, whatever thread runs the timer task.
	 */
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
	
	public void showADS() {

		// showads other than "1" ==> Remove ADS
		if (getResources().getString(R.string.showads).equals("1")
				&& Config.SHOWADS == true) {
			AdView mAdView;
			mAdView = (AdView) findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		} else {
			AdView mAdView;
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);

		}
	}
	
}
