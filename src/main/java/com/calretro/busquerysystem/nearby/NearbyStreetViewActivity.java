/*
 * Shows a street view of a stop inside a WebView, using the coordinates, stop name and language
 * from the launching Intent; the action bar's up button closes the screen.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtch.R;

public class NearbyStreetViewActivity extends FragmentActivity{
	
	public Context mContext;
	public Activity mActivity;
	
	double lat, log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       	setContentView(R.layout.activity_nearby_street_view);
       	
       	getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
	    getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		mActivity = this;
		
		Intent intent = getIntent();
		// The extra keys must match the sender's spelling exactly, and a missing coordinate
		// becomes 0.
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		String stopName = intent.getStringExtra("Title");
		String Language = intent.getStringExtra("Language");
		// With no language extra the default is used, and only the exact value "En" gives the
		// English title; any other value gets the Chinese suffix.
		if(Language == null)
			Language = "Zh_tw";
		if(Language.equals("En"))
			getActionBar().setTitle(stopName + " street view");
		else
			getActionBar().setTitle(stopName + " 附近街景");
		
		WebView wv = (WebView)findViewById(R.id.wvStreetMap);
		LinearLayout mapLayout = (LinearLayout) findViewById(R.id.llNearbyStreetViewWebView);
		
		// Rendering is handed to the static helper of NearbyGoogleMapActivity, which loads the
		// view for these coordinates into wv.
		NearbyGoogleMapActivity.showStreetViewOnWebView(wv, lat, log);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:

	            // The up button ends this activity.
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}
