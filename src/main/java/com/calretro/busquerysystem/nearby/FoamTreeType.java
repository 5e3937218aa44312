/*
 * Serves as the object that WebView JavaScript calls into. showType resolves a type name and, on
 * the UI thread, sets NearbyActivity's radius to 2000 before calling showNearbyName.
 * showNearbyInfo instead starts a new NearbyActivity, carrying the stored location, the language,
 * the query and the radius as extras.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class FoamTreeType {
	public Context mContext;
	public NearbyActivity mNearbyActivity;
	public Activity mActivity;
	public double mLat, mLog;
	public String mLanguage;
	
	public FoamTreeType(Context c, Activity a, NearbyActivity nearbyActivity, double lat, double log, String language){
		mContext = c;
		mActivity = a;
		mNearbyActivity = nearbyActivity;
		mLat = lat;
		mLog = log;
		mLanguage = language;
	}
	
	@JavascriptInterface
	public void showType(String type,String index){
		// A non-numeric index makes parseInt throw NumberFormatException.
		int i = Integer.parseInt(index);
		
		// An out-of-range index, such as -1, keeps the type string that the page passed in.
		if(i >= 0 && i < NearbyTypes.AllTypeName.length){
			type = NearbyTypes.AllTypeName[i];
		}
		
		
		final String name = type;
		// JavaScript interface calls arrive on a WebView background thread, so the activity is
		// updated through runOnUiThread.
		mNearbyActivity.runOnUiThread(new Runnable() {
			public void run() {
		mNearbyActivity.radius = 2000;
		
		mNearbyActivity.showNearbyName(name);
			}
		});
	}
		
		
	public void showNearbyInfo(String tabName, int radius){
		Intent i = new Intent(mContext,NearbyActivity.class);
		i.putExtra("lagitude", mLat);
		i.putExtra("logitude", mLog);
		i.putExtra("Language", mLanguage);
		i.putExtra("query", tabName);
		i.putExtra("RADIUS", radius);
	
		mContext.startActivity(i);
	}
}
