/*
 * Shows a Google Maps search for a title around given coordinates in a WebView. The map scale
 * comes from the RADIUS extra, which defaults to 300 m. Back steps through the WebView's history
 * while the WebView has focus. Two one-shot timers run after creation: ads after 50 ms, and a hint
 * toast after 2 s that appears once per process. onDestroy cancels both. getAddress
 * reverse-geocodes with a language-based locale, and the static showStreetViewOnWebView loads a
 * panorama view into any WebView.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyGoogleMapActivity extends Activity{
	Context mContext;
	Activity mActivity;
	String mTitle, mLanguage;
	public WebView wvMap;
	double mLat,mLog;
	int mRadius = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_google_map);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().hide();
        
        mContext = this;
        mActivity = this;
		
        Intent i = getIntent();
        mTitle = i.getStringExtra("Title");
        mLanguage = i.getStringExtra("Language");
        mLat = i.getDoubleExtra("lagitude", 0);
		mLog = i.getDoubleExtra("logitude", 0);
		// The intent value overrides the field's default; with no extra it stays 300.
		mRadius = i.getIntExtra("RADIUS", 300);
		
		wvMap = (WebView)findViewById(R.id.wvNearbyGoogleMap);
		showGoogleMap(wvMap, mLat, mLog, mTitle);
		
		setupTimerShowADS();
		setupTimerHint();
	}
	
	WebViewClient wvClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Links load in this same WebView instead of opening another app.
        	view.loadUrl(url);
        	return false;
        }
	};
	
	public void onBackPressed(){
		// Any exception thrown while handling back is swallowed, so in that case the activity
		// neither navigates nor closes.
		try{
		if(wvMap != null){
			// Back moves through map history only when the WebView has focus and has history;
			// otherwise the activity closes.
			if(wvMap.isFocused() && wvMap.canGoBack())
				wvMap.goBack();
			else
				super.onBackPressed();
		}else
			super.onBackPressed();
		}catch(Exception ex){
			
		}
	}
	
	public void showGoogleMap(WebView wv, double lat, double log, String name){
        try{
        	wv.getSettings().setJavaScriptEnabled(true);
        	wv.getSettings().setLoadWithOverviewMode(true);
            wv.setWebChromeClient(new WebChromeClient());
            wv.setWebViewClient(wvClient);
            
            String urlString="https://www.google.com/maps/search/";
    		// Example: name "Bus Stop", lat 25.0, log 121.5 and radius 300 give
    		// ".../search/Bus%20Stop/@25.0,121.5,300m", where the "m" value sets the visible span.
    		String url = urlString+Uri.encode(name)+"/@"+lat+","+log+","+mRadius+"m";
    		
            wv.loadUrl(url);
        }catch(Exception ex){
        }
    }
	
	public String getAddress(double latitude, double longitude)
    {
        String returnAddress = "";
        try
        {
            Geocoder gc;
            // "En" selects an English geocoder and any other language selects Traditional Chinese.
            if(mLanguage.equals("En"))
            	gc = new Geocoder(this, Locale.ENGLISH);
            else
            	gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
            
            // At most one result is requested; only its first address line is used, and an empty
            // string is returned on no result or on any exception.
            List<Address> lstAddress = gc.getFromLocation(latitude, longitude, 1);
            if (lstAddress != null && lstAddress.size() > 0)
            {
            	returnAddress = lstAddress.get(0).getAddressLine(0);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return returnAddress;
    }
	
	/**
	 * The timers are kept in fields so that onDestroy can cancel any task still pending.
	 */
	Timer mTimerAds, mTimerHint;
	
	@Override
	protected void onDestroy() {
		if(mTimerAds != null)
			mTimerAds.cancel();
		if(mTimerHint != null)
			mTimerHint.cancel();
		super.onDestroy();
	}
	
	public void setupTimerShowADS(){
    	Timer timer = new Timer();
    	mTimerAds = timer;
    	timerAds ta = new timerAds();
    	timer.schedule(ta, 50);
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
		if(Config.SHOWADS && getResources().getString(R.string.showads).equals("1")){
			AdView mAdView = (AdView)findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else{
			AdView mAdView = (AdView)findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	
	public void setupTimerHint(){
		Timer timer = new Timer();
    	mTimerHint = timer;
    	timerHint th = new timerHint();
    	// The hint is delayed 2000 ms so that it appears after the map has started loading.
    	timer.schedule(th, 2000);
	}
	
	// the hint toast is shown only once per process
	public static boolean bShowHint = false;
	public class timerHint extends TimerTask{
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	if(!bShowHint){
	            		// Translation.translation is given the language plus a Chinese and an
	            		// English wording of the hint.
	            		ToastCompat.makeText(mContext, 
	            				Translation.translation(mLanguage,
	            				"稍微移動地圖 再按下'搜尋這個區域'按鈕 可獲得更多資訊",
	            				"Move the map, click 'search area' button to get more info!"), Toast.LENGTH_LONG).show();
	            	}
	            	// The flag is set after the first run, so later instances of this activity
	            	// skip the toast.
	            	bShowHint = true;
	            }
	        });
		}
		
	}
	

    public static void showStreetViewOnWebView(WebView wv,double lat, double log){
        try{
    		// Example: lat 25.0 and log 121.5 produce "...&viewpoint=25.0,121.5".
    		String urlString="https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=";
            urlString+=lat+","+log;
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.setWebChromeClient(new WebChromeClient());
            // A plain WebViewClient keeps link navigation inside the WebView; any exception during
            // setup is ignored and leaves the WebView as it was.
            wv.setWebViewClient(new WebViewClient());
            wv.loadUrl(urlString);
        }catch(Exception ex){
        }
    }
	
}
