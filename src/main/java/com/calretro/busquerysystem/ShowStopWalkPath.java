/*
 * Fetches a walking route between two coordinates in the background and opens BasicMapDemoActivity
 * to draw it. processWalkPath copies its arguments into the public fields and runs
 * ProcessWalkTask. That task shows a spinner, asks QueryDirection for a walking route off the main
 * thread, and back on the main thread parses the reply with AdaptorDirection. The first parsed
 * route, or null when none came back, goes to showStopWalkPathOnMap, which reads the same fields
 * to build marker names, coordinates and icons. The fields are shared by every call on one
 * instance, so a second processWalkPath before the first task finishes changes what the first one
 * shows.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquerysystem.adaptor.AdaptorDirection;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ShowStopWalkPath {
	
	public Activity mActivity;
	public Context mContext;
	/**
	 * When true, the two-marker fallback map lists the stop first and the current position second;
	 * the route branch ignores this flag.
	 */
	public boolean bReverseFocus;
	public String mStopName;
	/**
	 * mLat/mLog are the start point, labelled as the current position in the fallback map, and
	 * mLat2/mLog2 are the stop.
	 */
	public double mLat;
	public double mLog;
	public double mLat2;
	public double mLog2;
	public String mLanguage;
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; a later task on the same instance
	 * replaces this reference.
	 */
	public ProgressDialog barProgressDialog;
	
	private class ProcessWalkTask extends AsyncTask<ArrayList<Double>, Void, String>{
       
	    protected void onPreExecute(){
	    	// Indeterminate spinner with no title or message; the transparent window background
	    	// and the custom layout leave only the progress_bar view visible.
	    	barProgressDialog = ProgressDialog.show(mContext, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    	barProgressDialog.setContentView(R.layout.progress_bar);
	    }
	    
		@Override
		protected String doInBackground(ArrayList<Double>... params) {						                   
            // The list holds start latitude, start longitude, end latitude and end longitude, in
            // the order processWalkPath adds them.
            ArrayList<Double> cc = params[0];
			QueryDirection qd = new QueryDirection(mLanguage);
            qd.queryDirectionRouteInfo(cc.get(0), cc.get(1), cc.get(2), cc.get(3), "walking", false);
            
            // The reply is passed on as the query object's string form, which AdaptorDirection
            // parses in onPostExecute.
            return qd.toString();
		}

        protected void onPostExecute(String directionResponse){
        	if (barProgressDialog!=null && barProgressDialog.isShowing()){
        		barProgressDialog.dismiss();
        	}
        	AdaptorDirection adapter = new AdaptorDirection(mContext, mActivity, directionResponse, mLanguage);
        	// Only the first parsed route is drawn; with no route the map falls back to plain
        	// markers for the two end points.
        	if (adapter.getCount()>0){
        		AdaptorDirection.DirectionItemInfo itemInfo = (AdaptorDirection.DirectionItemInfo) adapter.getItem(0);
        	
        		showStopWalkPathOnMap(mContext, itemInfo);
        	}
        	else{
        		showStopWalkPathOnMap(mContext, null);
        	}
        }
	}
	
	public void processWalkPath(Context context, Activity activity, String stopName, double lat, double log, double lat2, double log2, String language){
		// Uses the normal marker order, with the current position first.
		processWalkPath(context, activity, stopName, lat, log, lat2, log2, language, false);
	}
	
	public void processWalkPath(Context context, Activity activity, String stopName, double lat, double log, double lat2, double log2, String language, boolean bReverseFocus){
		ProcessWalkTask psTask = new ProcessWalkTask();
		ArrayList<Double> ll = new ArrayList<Double>(); 
		// Fields are set before execute so the task's callbacks, which read them, see this call's
		// values.
		mContext = context;
  		mActivity = activity;
  		mStopName = stopName;
  		mLanguage = language;
  		this.bReverseFocus = bReverseFocus;
  		mLat = lat;
  		mLog = log;
  		mLat2 = lat2;
  		mLog2 = log2;
    	ll.add(lat);
    	ll.add(log);
    	ll.add(lat2);
    	ll.add(log2);	
		psTask.execute(ll);
	}
	
	public void showStopWalkPathOnMap(Context context, AdaptorDirection.DirectionItemInfo itemInfo){
   	 
		if (itemInfo==null){
			// Fallback with exactly two markers, the current position at mLat/mLog and the stop at
			// mLat2/mLog2; bReverseFocus swaps which one takes index 0 and the [1] label.
			int listCount = 2;
			String [] stopName = new String[listCount];
	     	double [] lat = new double[listCount];
	     	double [] log = new double[listCount];
	     	
	     	if (bReverseFocus){
	     		stopName[1] = "[2] " + Translation.translation("目前位置");
	     		lat[1] = mLat;
	     		log[1] = mLog;			
	     		stopName[0] = "[1] " + mStopName;
	     		lat[0] = mLat2;
	     		log[0] = mLog2;
	     	}
	     	else{
	     		stopName[0] = "[1] " + Translation.translation("目前位置");
	     		lat[0] = mLat;
	     		log[0] = mLog;			
	     		stopName[1] = "[2] " + mStopName;
	     		lat[1] = mLat2;
	     		log[1] = mLog2;
	     	}
						
			// KeepSnippet and LocationIcon are sent only in this fallback, and no polyline is
			// passed.
			Intent i = new Intent(context, BasicMapDemoActivity.class);			
			 
			i.putExtra("Title", mStopName + " " + Translation.translation("站牌位置") );						
			i.putExtra("StopName", stopName);
			i.putExtra("Lagitude", lat);
			i.putExtra("Logitude", log);
			i.putExtra("KeepSnippet", true);			
			i.putExtra("DetailMarker", true);
			i.putExtra("LocationIcon", true);
			context.startActivity(i);
	     	
		}
		else{
			ArrayList<LatLng> stepInfoList = itemInfo.stepLocations;
			double [] polyLine = itemInfo.polyLine;
			ArrayList<String> stepTypes =  itemInfo.stepTypes;
			ArrayList<String> stepRoutes =  itemInfo.stepRoutes;
	     	
	     	// Step locations come in pairs, so each pair is one step and one extra slot is kept
	     	// for the destination; for example, six locations give three steps and a listCount of
	     	// 4.
	     	int listCount = stepInfoList.size()/2+1;
	     	int [] listIcon = new int[listCount];
	     	
	     	// With fewer than two locations there is no complete step, so no map is opened; the
	     	// spinner has already been dismissed.
	     	if (listCount<=1){
	     		return;
	     	}
	     	int i=0; 
	     	// One icon per step, bounded by both the step type count and the step count; any type
	     	// not listed gets the final icon.
	     	for (i=0; i<stepTypes.size() && i<listCount-1; i++){
				String type =  stepTypes.get(i);				
	     		
				if (type.equals("WALK")){
	     			listIcon[i] = R.layout.map_icon_walk;
	     		}
				else if (type.equals("SUBWAY")){
					listIcon[i] = R.layout.map_icon_metro;	
				}
				else if (type.equals("TRAIN")){
					listIcon[i] = R.layout.map_icon_train;	
				}
				else if (type.equals("FERRY")){
					listIcon[i] = R.layout.map_icon_ferry;	
				}
				else if (type.equals("BUS")){
					listIcon[i] = R.layout.map_icon_bus;		
				}
	     		else{
	     			listIcon[i] = R.layout.map_icon_final;
	     		}
	     	}
	     	// i is where the loop stopped, normally listCount-1, so that slot gets the destination
	     	// icon.
	     	listIcon[i] = R.layout.map_icon_final;

	     	String [] stopName = new String[listCount];
	     	double [] lat = new double[listCount];
	     	double [] log = new double[listCount];
	     	
	     	// Each step's marker uses the first location of its pair, and stepTypes and stepRoutes
	     	// need an entry for every step. The first marker is always labelled as the current
	     	// position, non-walking steps get the ride label before the route, and walking steps
	     	// show only the route.
	     	for (i=0; i<stepInfoList.size()/2; i++){
				String type =  stepTypes.get(i);
	     		if (i==0){
	     			stopName[i] = "[1] " + Translation.translation("目前位置");
	     		}
	     		else if (!type.equals("WALK")){
	     			stopName[i] = "[" + (i+1) + "] " + Translation.translation("搭") + stepRoutes.get(i);
	     		}
	     		else{
	     			stopName[i] = "[" + (i+1) + "] " + stepRoutes.get(i);
	     		}
	     		lat[i] = stepInfoList.get(i*2).latitude;
		     	log[i] = stepInfoList.get(i*2).longitude;
	     	}
	     	// Destination marker: i now equals the step count, so index i*2-1 is the second
	     	// location of the last pair, e.g. index 5 of six locations; it carries the stop name.
	     	stopName[i]="[" + (i+1) + "] " +  mStopName;
	     	lat[i] = stepInfoList.get(i*2-1).latitude;
	     	log[i] = stepInfoList.get(i*2-1).longitude;
						
			Intent i1 = new Intent(context, BasicMapDemoActivity.class);			

			i1.putExtra("Title", mStopName + " " + Translation.translation("站牌位置步行路線"));						
			i1.putExtra("StopName", stopName);
			i1.putExtra("Lagitude", lat);
			i1.putExtra("Logitude", log);			
			// The map focuses on the first marker, the start of the route.
			i1.putExtra("FocusLagitude", lat[0]);
			i1.putExtra("FocusLogitude", log[0]);
			i1.putExtra("PolyLine", polyLine);
			// The icon layout ids travel as PolyLineTypes alongside the polyline, one per marker.
			i1.putExtra("PolyLineTypes", listIcon);
			i1.putExtra("DetailMarker", true);
			i1.putExtra("ShowLine", true);					
			context.startActivity(i1);
		}

   }

}
