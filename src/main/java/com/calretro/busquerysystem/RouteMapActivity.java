/*
 * Shows a zoomable map image for a route named in the launching Intent. onCreate loads or hides
 * the ad, sets the title and starts DownLoadImageTask. That task shows a progress dialog, looks up
 * the image URL and decodes the image on a background thread. Back on the UI thread it either
 * shows the bitmap or hides the image and shows a "no route map" message.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.prepareData.MrtNearestStationLookup;
import com.calretro.busquerysystem.nearby.TouchImageView;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;

public class RouteMapActivity extends Activity {
	TouchImageView ivRouteMap;
	ProgressDialog barProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS==true) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}		
		
        Intent intent = getIntent();
		String routeName = intent.getStringExtra("RouteName");
		// The key is upper-case "ROUTEID", unlike the "RouteID" key RouteListActivity sends to
		// RouteStopActivity, so callers must use this exact spelling.
		String routeId = intent.getStringExtra("ROUTEID");
		
		getActionBar().setTitle(routeName+"路線圖");

		ivRouteMap = (TouchImageView)findViewById(R.id.ivRouteMap);
		new DownLoadImageTask(ivRouteMap).execute(routeId);
		
	}
	
    /**
     * Kept as an inner class so onPostExecute can reach the activity's views and its
     * barProgressDialog field.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>{
       TouchImageView imageView;

       @Override
   		protected void onPreExecute() {	        
   	        // The dialog is stored on the activity so onPostExecute can dismiss it; the background
   	        // is made transparent and its content replaced with the progress_bar layout.
   	        barProgressDialog = ProgressDialog.show(RouteMapActivity.this, null, null, true);
   	        barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
   	        barProgressDialog.setContentView(R.layout.progress_bar);
   		}
       
       public DownLoadImageTask(TouchImageView imageView){
           this.imageView = imageView;
       }

       /**
        * Gives null when the URL lookup gives null or an empty string, when opening or decoding
        * throws, or when BitmapFactory cannot decode the data; the finally block closes the stream
        * even if decoding fails.
        */
       protected Bitmap doInBackground(String...urls){
           String routeId = urls[0];
           Bitmap logo = null;
           String urlOfImage=MrtNearestStationLookup.downloadRouteMapUrl(routeId);
           if (urlOfImage != null) {
        	   try{
            	   if (!urlOfImage.isEmpty()) {
                       InputStream is = new URL(urlOfImage).openStream();
                       /*
                        *  next we create bitmap from input stream
                        */
                       try {
                           logo = BitmapFactory.decodeStream(is);
                       } finally {
                           is.close();
                       }
            	   } 			   
        	   } catch(Exception e){ // Catch the download exception 
        		   e.printStackTrace();
        	   }
           }
           return logo;
           }
       
       protected void onPostExecute(Bitmap result){
    	       // Dismisses the dialog only if it still exists and is showing.
    	       if( barProgressDialog!= null && barProgressDialog.isShowing() ){
    	    	   barProgressDialog.dismiss();
    	       }
    	       
    	       TextView tv = (TextView)findViewById(R.id.tvRouteMapNoImage);
    	       
    	       // On success the "no image" label is hidden; on failure the image view is hidden
    	       // and the label shows the translated message instead.
    	       if (result != null) {
    	    	   imageView.setImageBitmap(result);
    	    	   tv.setVisibility(View.GONE);
    	       } else {
    	    	   imageView.setVisibility(View.GONE);
    	    	   tv.setText(Translation.translation("查無路線圖"));
    	       }
       }
   }	
}
