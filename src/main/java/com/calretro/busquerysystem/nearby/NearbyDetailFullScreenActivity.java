/*
 * Shows a full-screen map for one place, with the walking path from a starting point drawn by
 * ShowWalkPathOnMap. onCreate reads the names, both coordinate pairs, the address, the type and
 * the language from the Intent, then requests the map asynchronously. onMapReady centres on the
 * place and passes those values on. The menu offers sharing, with the name as subject and the
 * address as text, and a street view of the place. An ad is loaded 50 ms after creation through a
 * Timer whose task posts to the UI thread; onDestroy cancels that timer.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class NearbyDetailFullScreenActivity extends FragmentActivity
implements OnMapReadyCallback{
	Context mContext;
	Activity mActivity;
	String mStartName,mName,mLanguage;
	double lag,log;
	double placeLag,placeLog;
	String mDetailText,mType;
	private GoogleMap mMap;
	private Timer mAdsTimer;
	String[] mStopName;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon((new ColorDrawable(getResources().getColor(android.R.color.transparent))));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		mActivity = this;
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		Intent i = getIntent();
		mName = i.getStringExtra("Title");
		mStartName = i.getStringExtra("query");
		// Missing coordinate extras default to 0.
		lag = i.getDoubleExtra("lagitude", 0);
		log = i.getDoubleExtra("logitude", 0);
		placeLag = i.getDoubleExtra("placelagitude", 0);
		placeLog = i.getDoubleExtra("placelogitude", 0);
		mDetailText = i.getStringExtra("address");
		mType = i.getStringExtra("querytype");
		
		// A missing address becomes empty, so doShare never puts null into the share text.
		if(mDetailText == null)
			mDetailText = "";
		
		
		mLanguage = i.getStringExtra("Language");
		// Without a Language extra, the default is "Zh_tw"; any value other than "En" selects the
		// Chinese menu and chooser title.
		if(mLanguage == null)
			mLanguage = "Zh_tw";
		
		getActionBar().setTitle(mName);
		
		TextView tv = (TextView)findViewById(R.id.tvMapInstruction);
		// The map instruction text from the shared layout is not used on this screen.
		tv.setVisibility(View.GONE);
		
		setupTimerShowADS();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(mLanguage.equals("En"))
			getMenuInflater().inflate(R.menu.nearby_detailen, menu);
		else
			getMenuInflater().inflate(R.menu.nearby_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.nearbydetailmenu_share:
			doShare();
			break;	
		case R.id.nearbydetailmenu_showstreetmap:
			// Street view opens at the place's coordinates, not at the starting location.
			Intent i = new Intent(mContext, NearbyStreetViewActivity.class);
			i.putExtra("lagitude", placeLag);
			i.putExtra("logitude", placeLog);
			i.putExtra("Title", mName);
			i.putExtra("Language", mLanguage);
			startActivity(i);
			break;
		
		default:
			// Unhandled ids go to the superclass and return its result; the handled cases fall
			// through to return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		LatLng loc = new LatLng(placeLag, placeLog);
		// Zoom level 11 centred on the place.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 11));
		mMap = map;
		
		
        ShowWalkPathOnMap wp = new ShowWalkPathOnMap();
        // Passes the start name, the place name, both coordinate pairs, the language and the query
        // type.
        wp.processWalkPathOnMap(mMap, mContext,mActivity, mStartName, mName, lag,log,
        		placeLag, placeLog, mLanguage,mType);
        
	}
	
	public void doShare(){
    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mName);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDetailText);
		if(mLanguage.equals("En")){
			startActivity(Intent.createChooser(sharingIntent, "Choose App to share"));
		}else{
			startActivity(Intent.createChooser(sharingIntent, "選擇分享的應用程式"));
		}
    }
	
	public void setupTimerShowADS(){
    	mAdsTimer = new Timer();
    	timerAds ta = new timerAds();
    	// Runs once after 50 ms on the Timer's own thread, which is why timerAds posts showADS to
    	// the UI thread.
    	mAdsTimer.schedule(ta, 50);
    }
	
	@Override
	protected void onDestroy() {
		// Cancelling drops the task if it has not run yet, so showADS does not run against a
		// destroyed activity.
		if(mAdsTimer != null)
			mAdsTimer.cancel();
		super.onDestroy();
	}
	
	public class timerAds extends TimerTask{
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	showADS();
	            }
	        });
		}
		
    }
	
	public void showADS(){
		// Ads load only when Config.SHOWADS is true and the showads string resource equals "1";
		// otherwise the ad view is removed from the layout.
		if(Config.SHOWADS && getResources().getString(R.string.showads).equals("1")){
			AdView mAdView = (AdView)findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else{
			AdView mAdView = (AdView)findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
}
