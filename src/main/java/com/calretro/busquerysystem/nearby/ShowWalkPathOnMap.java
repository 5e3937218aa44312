/*
 * Draws either a single place or a transit route on a Google map. For camera types,
 * processWalkPathOnMap only drops one marker. Otherwise it stores the end points and the map, and
 * ProcessWalkTask shows a progress dialog, queries transit directions in the background, then
 * passes the first direction item, or null, to showStopWalkPathOnMap. That method fills
 * mListMarkers with numbered markers, draws the route line, and schedules setProperZoomLevel,
 * which zooms out from the map's maximum until the markers fit. mMap and the stored coordinates
 * must be set by processWalkPathOnMap before these later steps run.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorDirection;
import com.calretro.busquerysystem.adaptor.AdaptorDirection.DirectionItemInfo;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ShowWalkPathOnMap {
	public Context mContext;
	public Activity mActivity;
	
	/**
	 * Start (mLat, mLog) and destination (mLat2, mLog2); the start-and-destination fallback reads
	 * them when no direction item comes back.
	 */
	public double mLat, mLog, mLat2, mLog2;
	public String mStopName, mStartName, mLanguage, mType;
	
	public ProgressDialog barProgressDialog;
	
	// Controlling map's zoom level
	private static float MAP_ZOOM_MAX = 3.0f;
	/**
	 * Static, so every instance shares them; showStopWalkPathOnMap overwrites both from the map
	 * before any zooming.
	 */
	private static float MAP_ZOOM_MIN = 21.0f;
	GoogleMap mMap;
	
	public LatLng mLoc;
	
	/**
	 * Markers placed for the current route; setProperZoomLevel counts them to decide when to stop
	 * zooming.
	 */
	private List<Marker> mListMarkers = new ArrayList<Marker>();

	/**
	 * When false, marker icons show only the step number, like "[2]", while the marker title keeps
	 * the full name.
	 */
	public boolean bShowDetailMarkerInfo = true;
	/**
	 * Camera types skip the directions query, so in that case mMap and the stored coordinates are
	 * left as they were.
	 */
	public void processWalkPathOnMap(GoogleMap map, Context context, Activity activity, String startname, String stopname, double lat, double log, double lat2, double log2, String language, String Type)
	{
		ProcessWalkTask psTask = new ProcessWalkTask();
		ArrayList<Double> ll = new ArrayList<Double>();
		
		mContext = context;
		mActivity = activity;
		mStopName = stopname;
		mStartName = startname;
		mLanguage = language;
		mType = Type;
		
		// For camera types, only mark the place location
		if(mType != null &&
			(mType.equals("trafficcamera") || mType.equals("highwaycamera") || mType.equals("speedcamera")))
		{
			showPlaceLocation(map, mStopName, lat2, log2);
		}
		else
		{
			//Query route
			mLat = lat;
			mLog = log;
			mLat2 = lat2;
			mLog2 = log2;
			mMap = map;
			ll.add(lat);
			ll.add(log);
			ll.add(lat2);
			ll.add(log2);
			
			// Values are packed as start latitude, start longitude, destination latitude,
			// destination longitude, and doInBackground reads them back by index.
			psTask.execute(ll);
		}

	}

	/**
	 * Marks a single place with a labeled icon and centers the camera on it at zoom 16, without
	 * drawing a route.
	 */
	private void showPlaceLocation(GoogleMap map, String placeName, double lat, double log){
		try{
			// -- Create a marker for place
			MarkerOptions mOptions = new MarkerOptions();
			LatLng placeLoc = new LatLng(lat, log);
			mOptions.position(placeLoc);
	    	
    		IconGenerator ig = new IconGenerator(mContext);
    		int id = R.drawable.marker48;

    		ig.setImageType(id);
			ig.setBackground(null);
			ig.setTextColor(Color.parseColor("#008800"));
			ig.setTextSize(10);
			mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(placeName)));

			mOptions.title(placeName);
			
			//Marker place 
			map.addMarker(mOptions);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLoc, 16));
		}catch(Exception e){
			
		}
	}
    /**
     * Builds parallel arrays of marker names, positions and icon types, then draws them and the
     * route line. A null itemInfo means only the start and destination are marked.
     */
    public void showStopWalkPathOnMap(Context context, DirectionItemInfo itemInfo)
    {
		
		double[] polyLine = null;
		int[] types;
		double[] latList, logList;		
		String[] name;
		if(itemInfo != null)
    	{
			ArrayList<LatLng> stepInfoList = itemInfo.stepLocations;
			polyLine = itemInfo.polyLine;
			ArrayList<String> stepTypes = itemInfo.stepTypes;
			ArrayList<String> stepRoutes = itemInfo.stepRoutes;
			
	    	// Locations COunt is (Start, Stop, Transfer n-1), total=2+n-1
	    	int vCount = stepInfoList.size() / 2 + 1;
	    	// Fewer than two step locations give vCount 1, and nothing is drawn.
	    	if(vCount <= 1)
	    	{
				return;
	    	}
			types = new int[vCount];
			int i;
			// R.layout ids serve only as type tags and are mapped to drawables below. Example: 6
			// locations give vCount 4, so types[0..2] come from stepTypes and types[3] is final.
			// If stepTypes is shorter, the unfilled slots keep 0 and fall back to marker48.
			for(i=0;i<stepTypes.size() && i<vCount-1;i++)
			{
				String type = stepTypes.get(i);
				
				if(type.equals("WALK"))
				{
					types[i] = R.layout.map_icon_walk;
				}
				else if(type.equals("SUBWAY"))
				{
					types[i] = R.layout.map_icon_metro;
				}
				else if(type.equals("TRAIN"))
				{
					types[i] = R.layout.map_icon_train;
				}
				else if(type.equals("FERRY"))
				{
					types[i] = R.layout.map_icon_ferry;
				}
				else if(type.equals("BUS"))
				{
					types[i] = R.layout.map_icon_bus;
				}
				else
				{
					types[i] = R.layout.map_icon_final;
				}
			}
				
			types[i] = R.layout.map_icon_final;
			name = new String[vCount];
			
			latList = new double[vCount];
			logList = new double[vCount];
			// Step i's marker uses location 2i, the start of that step; stepTypes and stepRoutes
			// need an entry for every step.
			for(i=0;i<stepInfoList.size()/2;i++)
			{
				String type = stepTypes.get(i);

				
				// The first marker always uses the start name, whatever its step type.
				if(i == 0)
				{
					name[i] = "[1] " + mStartName;
				}
				else if(!type.equals("WALK"))
				{
					// Non-walking steps get a fixed prefix before the route text, while walking
					// steps show the route text alone.
					name[i] = "[" + (i+1) + "] " + "搭" + stepRoutes.get(i);
				}
				else
				{
					name[i] = "[" + (i+1) + "] " + stepRoutes.get(i);
				}
				
				latList[i] = stepInfoList.get(i*2).latitude;
				logList[i] = stepInfoList.get(i*2).longitude;
			}

			name[i] = "[" + (i+1) + "] " + mStopName;
			
			// After the loop, i equals the step count, so i*2-1 is the last location, the end of
			// the final step; with 6 locations that is index 5.
			latList[i] = stepInfoList.get(i*2-1).latitude;
			logList[i] = stepInfoList.get(i*2-1).longitude;
    	}
		else
		{
			// Only generate start and destination
			int vCount = 2;
			
			// Without a route, both end points use the stored coordinates and the final icon, and
			// their names carry no "[n]" prefix.
			types = new int[vCount];
			name = new String[vCount];
			latList = new double[vCount];
			logList = new double[vCount];
			
			int i = 0;
			
			name[i] = mStartName;
			latList[i] = mLat;
			logList[i] = mLog;
			types[i] = R.layout.map_icon_final;
			i++;
			name[i] = mStopName;
			latList[i] = mLat2;
			logList[i] = mLog2;
			types[i] = R.layout.map_icon_final;
		}
		
		// Save maximum/minimum zoom level
		
		MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
		// setProperZoomLevel starts from MAP_ZOOM_MAX, so the field must hold the map's real
		// maximum before the zoom runs.
		MAP_ZOOM_MIN = mMap.getMinZoomLevel();
		// Resets the list that setProperZoomLevel counts, so only this route's markers affect the
		// zoom.
		mListMarkers.clear();
	    	for(int i=0;i<name.length;i++)
	    	{
    		MarkerOptions mOptions = new MarkerOptions();
	    		mOptions.position(new LatLng(latList[i], logList[i]));
	    	
	    		IconGenerator ig = new IconGenerator(mContext);
	    		int id = R.drawable.marker48;
	    		if(types[i] == R.layout.map_icon_walk){
	    			id = R.drawable.walk32;
	    		} else if(types[i] == R.layout.map_icon_metro){
	    			id = R.drawable.metro32;
	    		} else if(types[i] == R.layout.map_icon_train){
	    			id = R.drawable.train32;
	    		} else if(types[i] == R.layout.map_icon_ferry){
	    			id = R.drawable.ferry32;
	    		} else if(types[i] == R.layout.map_icon_bus){
	    			id = R.drawable.bus32;
	    		} else if(types[i] == R.layout.map_icon_final){
	    			id = R.drawable.markerhere48;
	    		} else if(types[i] == R.layout.map_icon_driving){
	    			id = R.drawable.car32;
	    		}
	    		ig.setImageType(id);
	    		
	    		ig.setBackground(null);
	    		ig.setTextColor(Color.parseColor("#008800"));
	    		ig.setTextSize(10);
				if(bShowDetailMarkerInfo)
					mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name[i])));
				else
					mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon("["+(i+1)+"]")));
				mOptions.title(name[i]);
				
				Marker marker2 = mMap.addMarker(mOptions);
				mListMarkers.add(marker2);
	    	}
	    	
	    	// polyLine is a flat array of latitude and longitude pairs; a length of 6 gives 3
	    	// points, and the integer division ignores any odd trailing value.
	    	if(polyLine != null)
	    	{
	    		ArrayList<LatLng> points = new ArrayList<LatLng>();
			for(int i=0;i<polyLine.length/2;i++)
			{
				LatLng ll = new LatLng(polyLine[i*2],
						polyLine[i*2+1]);
				
				points.add(ll);

			}
			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.addAll(points);
			lineOptions.width(8);
			lineOptions.color(Color.BLUE);
			
			mMap.addPolyline(lineOptions);
	    	}

		
		LatLng myLocation = new LatLng(latList[0], logList[0]);
		mLoc = myLocation;
		// Turning on the my-location layer can throw, for example without location permission; the
		// route stays drawn either way.
		try{
			mMap.setMyLocationEnabled(true);
		}catch(Exception e)
		{
			
		}
		
		// The zoom runs after a delay of 50 and is posted to the UI thread, where map camera calls
		// must run. nbPoi is the marker count minus one, so within the radius, zooming stops once
		// every marker is visible.
		Util.scheduleOnce(new TimerTask() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProperZoomLevel(mLoc, 400, mListMarkers.size()-1);
					}
				});
			}}, 50);
    }

	/***
	 * Zooms the map out step by step from the maximum zoom level
	 * until enough markers are visible around the given location.
	 * 
	 * @param loc
	 *            The current fragement location
	 * @param radius
	 *            Fragement visible area [km]
	 * @param nbPoi
	 *            Geographic location of poi to be included in the fragment
	 */
	void setProperZoomLevel(LatLng loc, int radius, int nbPoi) {
		// Each pass moves the camera to the current level and then lowers it by one, so the first
		// view is at full zoom. foundMarkers counts each marker once, so currentFoundPoi stays
		// cumulative as the view widens.
		float currentZoomLevel = MAP_ZOOM_MAX;
		boolean keepZoomingOut = true;
		int currentFoundPoi = 0;
		List<Marker> foundMarkers = new ArrayList<Marker>();
		Location gpsloc = latlngToLocation(loc);
		while (keepZoomingOut) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, currentZoomLevel--));
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			// distanceTo gives metres, so dividing by 1000 compares the distance from the center
			// to the north-east corner in kilometres. Once that exceeds radius, one visible marker
			// or a level below MAP_ZOOM_MIN ends the search. Example: with radius 400 and 4
			// markers (nbPoi 3), zooming continues until all 4 are in view or the corner lies
			// beyond 400 km.
			boolean keepSearchingForWithinRadius = (Math.round(gpsloc.distanceTo(latlngToLocation(bounds.northeast)) / 1000) > radius) ? false
					: true;
			for (Marker k : mListMarkers) {
				if (bounds.contains(k.getPosition()) && !foundMarkers.contains(k)) {
					currentFoundPoi++;
					foundMarkers.add(k);
				}
				if (keepSearchingForWithinRadius) {
					if (currentFoundPoi > nbPoi) {
						keepZoomingOut = false;
						break;
					}
				} else if (currentFoundPoi > 0) {
					keepZoomingOut = false;
					break;
				} else if (currentZoomLevel < MAP_ZOOM_MIN) {
					keepZoomingOut = false;
					break;
				}
			}
			// Level 0 ends the loop in every case, and it is the only exit when mListMarkers is
			// empty.
			if (currentZoomLevel <= 0) {
				keepZoomingOut = false;
			}
		}
	}
	private Location latlngToLocation(LatLng dest)
	{
		Location loc = new Location("");
		loc.setLatitude(dest.latitude);
		loc.setLongitude(dest.longitude);
		
		return loc;
	}
	
    private class ProcessWalkTask extends AsyncTask<ArrayList<Double>, Void, String>{

    	@Override
    	protected void onPreExecute() {
    		// The dialog's own background is made transparent and its content replaced by the
    		// progress_bar layout.
    		barProgressDialog = ProgressDialog.show(mContext,null, null, true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		barProgressDialog.setContentView(R.layout.progress_bar);
    	}
          
		@Override
		protected String doInBackground(ArrayList<Double>... params) {
			
			String directionResponse;
			ArrayList<Double> cc = params[0];
			QueryDirection qd = new QueryDirection(mLanguage);
			
			// The coordinates come back out in the order processWalkPathOnMap packed them;
			// "transit" selects public-transport routing.
			qd.queryDirectionRouteInfo(cc.get(0).doubleValue(), cc.get(1).doubleValue(), cc.get(2).doubleValue(), cc.get(3).doubleValue(), "transit", false);
			
			directionResponse = qd.toString();
			
			return directionResponse;
		}
          
		@Override
		protected void onPostExecute(String directionResponse) {
			if(barProgressDialog!=null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			
			// This runs on the UI thread, so the dialog can be dismissed and markers added
			// directly; an adapter with no items falls back to the start-and-destination markers.
			AdaptorDirection adapter = new AdaptorDirection(mContext, mActivity, directionResponse, mLanguage);
			if(adapter.getCount() > 0)
			{
				DirectionItemInfo itemInfo = (DirectionItemInfo) adapter.getItem(0);
				showStopWalkPathOnMap(mContext, itemInfo);
				
			}
			else
			{
				// Show start and destination only
				showStopWalkPathOnMap(mContext, null);
			}
		}
    }    

	/**
	 * Renders a view into an ARGB_8888 bitmap sized to its measured width and height. context is
	 * cast to Activity, so any other Context fails with a ClassCastException.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}
}
