/*
 * Main train menu screen. On creation it picks the display language (last saved, else the string
 * resource), loads the translation dictionary, labels and wires four tiles, and copies bundled raw
 * resources to storage on a worker thread behind a progress dialog. The current location lives in
 * static latitude, longitude and mAddress. reGetGPS (throttled) and reGetGPSNow refresh them, and
 * the click handlers pass them as extras to the nearby, train and route screens. Train schedule
 * clicks wait up to a bounded time for ShowEventAndMotcSourceType.bInitialized. The options menu
 * switches language, speed-camera detection and nearby searches, and Back may ask for a rating.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.RecentLanguage;
import com.calretro.busquerysystem.service.SpeedCameraDetection;
import com.calretro.busquerysystem.service.SpeedCameraDetectionAPI;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class TrainMainActivity extends Activity {
	/**
	 * Keys for Intent extras read by other activities; the string value is the key actually
	 * written, so changing one changes what receivers must look up.
	 */
	public final static String TRAILTYPE = "TRAILTYPE";
	public final static String QUERYTYPE = "querytype";
	public final static String QUERY = "query";
	public final static String SPEECHINPUT = "speechinput";
	public final static String ROUTENAME = "RouteName";
	public final static String TOSTATION = "toStation";
	public final static String FROMSTATION = "fromStation";

	public final static String LAGITUDE = "lagitude";
	public final static String LOGITUDE = "logitude";
	public final static String TITLE = "Title";
	public final static String PLACELAGITUDE = "placelagitude";
	public final static String PLACELOGITUDE = "placelogitude";
	public final static String ADDRESS = "address";
	public final static String RADIUS = "RADIUS";
	public final static String ALTERNATIVE = "ALTERNATIVE";
	public final static String SHOWINSTRUCTION = "showInstruction";


	/**
	 * Shared statically and read by the click handlers; reGetGPS and reGetGPSNow write 0 to both
	 * when no location is available, and those zeros are still passed on as extras.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public static String mAddress = "";

	/**
	 * Held only while speed-camera detection is open; otherwise reGetGPS and reGetGPSNow stop and
	 * null it after reading a position.
	 */
	public GPSTracker gps = null;
	public boolean bSpeedCameraDetectionOpen = false;
	/**
	 * Time of the last location refresh in milliseconds; 0 means never, so the next reGetGPS is
	 * not throttled. performEnableSpeedCamera resets it to 0 to force a refresh.
	 */
	public long lastGetGPSTime = 0;

	/**
	 * Compared only against "En"; any other value takes the Chinese branches throughout.
	 */
	public String mLanguage;

	private SpeedCameraDetectionAPI speedDetectionAPI = null;
	ProgressDialog barProgressDialog;
	/**
	 * Set on the UI thread in initial() before the install thread starts, then read by
	 * installResource on that thread.
	 */
	private boolean bNewVersion = false;
	static View mView;

	private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
	private GoogleApiClient mGoogleApiClient;
	public TextView tvAddress;
	/**
	 * context and activity are set to the current instance in onCreate and returned by getContext
	 * and getActivity; they stay null until the first onCreate.
	 */
	static Context context;
	static Activity activity;
	public Menu mMenu;

	static {
		// Runs once at class load, before any onCreate of this activity.
		DownloadEstimateTime.downloadSourceType = 0;
	}

	/**
	 * mLanguage and Translation must be set before getTitleString and showMainScreen, which read
	 * them. context must be assigned before initial(), because readConfig passes the static
	 * context to Config.readConfig.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trainmain);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
		getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        this.mLanguage = RecentLanguage.readRecentLanguage();
		if (this.mLanguage == null)
			this.mLanguage = this.getResources().getString(R.string.language);
        // The dictionary is loaded before setLanguage and before any Translation.translation call
        // in showMainScreen.
        Translation.readDict(this, "translationglobal");
        Translation.setLanguage(this.mLanguage);
		getActionBar().setTitle(getTitleString());
		LinearLayout layoutNearby = (LinearLayout) findViewById(R.id.layoutMainTrainNearby);
		layoutNearby.setOnClickListener(clickNearby);
		LinearLayout layoutTRA = (LinearLayout) findViewById(R.id.layoutMainTrainTRA);
		layoutTRA.setOnClickListener(clickTRA);
		LinearLayout layoutHSR = (LinearLayout) findViewById(R.id.layoutMainTrainHSR);
		layoutHSR.setOnClickListener(clickHSR);
		LinearLayout layoutLocateRoute = (LinearLayout) findViewById(R.id.layoutMainTrainLocateRoute);
		layoutLocateRoute.setOnClickListener(clickLocationRoute);

		this.showMainScreen();

		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvAddress.setOnClickListener(clickMyLocation);
		context = this;
		activity = this;

		// Placeholder shown while initial() runs; GPSInitial clears it when the scheduled timerAds
		// task fires.
		tvAddress.setText("定位中");
		initial();

		mView = findViewById(android.R.id.content);

		// timerAds hops to the UI thread and calls initialGPSandAds after the delay passed to
		// Util.scheduleOnce.
		Util.scheduleOnce(new timerAds(), 50);

		showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 1, this.mLanguage);
	}

    /**
     * Each tile label is a fixed Chinese key passed through Translation.translation, so the text
     * shown follows the language set in Translation.
     */
    public void showMainScreen()
    {
        TextView tvMainTrainTRA = (TextView) findViewById(R.id.tvMainTrainTRA);
        tvMainTrainTRA.setText(Translation.translation("台鐵火車時刻表"));
        TextView tvMainTrainHSR = (TextView) findViewById(R.id.tvMainTrainHSR);
        tvMainTrainHSR.setText(Translation.translation("高鐵時刻表"));
        TextView tvMainTrainNearby = (TextView) findViewById(R.id.tvMainTrainNearby);
        tvMainTrainNearby.setText(Translation.translation("附近美食景點"));
        TextView tvMainTrainLocationRoute = (TextView) findViewById(R.id.tvMainTrainLocationRoute);
        tvMainTrainLocationRoute.setText(Translation.translation("交通路線規劃"));
    }

    /**
     * Order matters: Translation's language is set before the labels, address line and title are
     * rebuilt, and the new choice is saved for the next launch. mMenu must already be set by
     * onCreateOptionsMenu, which holds because this is reached from a menu item.
     */
    public void changeLanguage()
    {
        Translation.setLanguage(this.mLanguage);
        this.showMainScreen();
		this.reGetGPS();
        getActionBar().setTitle(getTitleString());

        RecentLanguage.writeRecentLanguage(this.mLanguage);
		// The menu is cleared and re-inflated from the language-specific resource so item titles
		// switch with the language.
		this.mMenu.clear();
		MenuInflater inflater = getMenuInflater();
		if (this.mLanguage.equals("En"))
			inflater.inflate(R.menu.mainmenutrainen, this.mMenu);
		else
			inflater.inflate(R.menu.mainmenutrain, this.mMenu);
    }

    public String getTitleString()
    {
        if (this.mLanguage.equals("En"))
            return this.getResources().getString(R.string.languagetitleen);
        else
            return this.getResources().getString(R.string.languagetitlezh);
    }

	/**
	 * The menu is kept in mMenu so changeLanguage can rebuild it later.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		if (this.mLanguage.equals("En"))
			inflater.inflate(R.menu.mainmenutrainen, menu);
		else
			inflater.inflate(R.menu.mainmenutrain, menu);
		// findItem returns null when the inflated menu has no such item; otherwise the check mark
		// mirrors the current detection state.
		MenuItem subItem = menu.findItem(R.id.mainmenu_speedcamera);
		if (subItem != null)
			subItem.setChecked(SpeedCameraDetection.getOnOff());
		return true;
	}


    /**
     * Each nearby item refreshes the location, then opens NearbyActivity on a fixed tab with a
     * radius: subway 2000, bike 1000, points of interest 2000, highway 7000.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainmenu_nearbysubway:
                this.reGetGPS();
                this.nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
                break;
            case R.id.mainmenu_nearbyubike:
                this.reGetGPS();
                this.nearbySight(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex], 1000);
                break;
            case R.id.mainmenu_nearbypoi:
                this.reGetGPS();
                this.nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
                break;
            case R.id.mainmenu_nearbyhighway:
                this.reGetGPS();
                this.nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex], 7000);
                break;
            case R.id.mainmenu_speedcamera:
                // Flips the stored state. showPosition2 gets the new flag directly instead of
                // reading SpeedCameraDetection again.
                boolean	enableSpeedCamera = SpeedCameraDetection.getOnOff();
                if (enableSpeedCamera) {
                    enableSpeedCamera = false;
                } else {
                    enableSpeedCamera = true;
                }
                item.setChecked(enableSpeedCamera);
                this.performEnableSpeedCamera(enableSpeedCamera);
                this.showPosition2(enableSpeedCamera);
                break;
            case R.id.mainmenu_copyright:
                Intent copyrightIntent = new Intent(this.getContext(), IntroductionActivity.class);
                copyrightIntent.putExtra("CopyRightD", "copyrighttrain");
                startActivity(copyrightIntent);
                break;
            case R.id.mainmenu_languageswitch:
                // Only "En" maps to "Zh_tw"; any other value, including "Zh_tw", becomes "En".
                if (this.mLanguage.equals("En"))
                    this.mLanguage = "Zh_tw";
                else
                    this.mLanguage = "En";
                this.changeLanguage();
                break;
            case R.id.mainmenu_exit:
                this.appExit();
                break;
        }

        // Returns true for every item, including ids not matched above.
        return true;
    }
	
   /**
    * super.onBackPressed is not called; askForRating either finishes the activity or shows the
    * rating dialog.
    */
   public void onBackPressed() {
      askForRating();
   }

	@Override
	public void onDestroy() {
		super.onDestroy();
		appExit();
	}
   /**
    * Releases the GPS tracker and the speed-camera API before ending the process, so those calls
    * must stay ahead of killProcess.
    */
   public void appExit()
   {
      if (gps != null)
         gps.stopUsingGPS();

      if (speedDetectionAPI != null)
      {
         speedDetectionAPI.shutdown();
      }
      
      this.moveTaskToBack(true);
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(1);


   }

   /**
    * Trail-type values passed under TRAILTYPE to TrainActivity.
    */
   final private static String TRA = "TRA";
   final private static String HSR = "THSR";
   
   
   View.OnClickListener clickTRA = new View.OnClickListener() {
      public void onClick(View v) {
         doClickTrainScheduleJob(TRA);
      }
   };
   
   View.OnClickListener clickHSR = new View.OnClickListener() {
      public void onClick(View v) {
         doClickTrainScheduleJob(HSR);
      }
   };


   /**
    * Tapping the address line calls reGetGPSNow, which skips the 30-second throttle.
    */
   View.OnClickListener clickMyLocation = new View.OnClickListener() {
      public void onClick(View v) {
   		reGetGPSNow();
      }
   };

   /**
    * reGetGPS may return early inside its 30-second window; the cached static coordinates and
    * mAddress are then used.
    */
   View.OnClickListener clickLocationRoute = new View.OnClickListener() {
      public void onClick(View v) {
   		reGetGPS();
   		ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
      }
   };
   
   
   View.OnClickListener clickNearby = new View.OnClickListener() {
      public void onClick(View v) {
   		reGetGPS();
         Intent intent = new Intent(context, NearbyActivity.class);
         intent.putExtra(LAGITUDE, latitude);
         intent.putExtra(LOGITUDE, longitude);
         intent.putExtra("Language", mLanguage);
         context.startActivity(intent);
      }
   };

   
   
	/**
	 * When initialization has already finished, the schedule screen opens at once. Otherwise an
	 * AsyncTask waits for it off the UI thread and then opens the schedule screen.
	 */
	public void doClickTrainScheduleJob(String trailType)
	{
	    if (ShowEventAndMotcSourceType.bInitialized == true)
		    doClickTrainScheduleJobInside(trailType);
	    else
	    {
	        WaitForHostMonsterInitialTask waitTask = new WaitForHostMonsterInitialTask(trailType);
	        waitTask.execute("OK");
	    }
	}
	/**
	 * Sends the trail type, language and current coordinates to TrainActivity.
	 */
	public void doClickTrainScheduleJobInside(String trailType)
	{
		this.reGetGPS();
		Intent intent = new Intent(context, TrainActivity.class);
		intent.putExtra(TrainMainActivity.TRAILTYPE, trailType);
	    intent.putExtra("Language", this.mLanguage);
		intent.putExtra(LAGITUDE, latitude);
		intent.putExtra(LOGITUDE, longitude);
		this.startActivity(intent);
	}
	/**
	 * The API object is created lazily on first use. bSpeedCameraDetectionOpen is set before
	 * reGetGPS so that, when enabling, reGetGPS keeps the new tracker instead of releasing it.
	 * Zeroing lastGetGPSTime makes that refresh bypass the throttle.
	 */
	public void performEnableSpeedCamera(boolean enableFlag)
	{
		if (speedDetectionAPI == null)
			speedDetectionAPI = new SpeedCameraDetectionAPI();
	    this.bSpeedCameraDetectionOpen = enableFlag;
		this.lastGetGPSTime = 0;
		this.reGetGPS();
    	speedDetectionAPI.performEnableSpeedCamera(this, this, enableFlag, "tpe");
	}


   /**
    * A null defaultTabName leaves out the QUERY extra; the radius and language are always sent.
    */
   public void nearbySight(String defaultTabName, int radius)
   {
      Intent intent = new Intent(context, NearbyActivity.class);
      intent.putExtra(LAGITUDE, latitude);
      intent.putExtra(LOGITUDE, longitude);
      if (defaultTabName != null)
         intent.putExtra(QUERY, defaultTabName);
      intent.putExtra(RADIUS, radius);
      intent.putExtra("Language", this.mLanguage);
      context.startActivity(intent);
   }

   
	/**
	 * Reads the tracker again, reverse-geocodes the position and stores the plain address in
	 * mAddress before the speed-camera suffix is appended. When tvAddress is null or no location
	 * is available, the coordinates are left unchanged.
	 */
	public void showPosition() {
       if (tvAddress == null)
          return;
		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			String address = getAddress(latitude, longitude);
			mAddress = address;
			if (SpeedCameraDetection.getOnOff())
			{
               if (this.mLanguage.equals("En"))
                  address += "(Speed Camera detection enabled)";
               else
                  address += "(測速照相機偵測已啟動)";
			}
            if (this.mLanguage.equals("En"))
               tvAddress.setText("Click to reset GPS: "+address);
            else
               tvAddress.setText("按此重新定位: "+address);
		} else {			
            if (this.mLanguage.equals("En"))
               tvAddress.setText("GPS is turned off");
            else
               tvAddress.setText("GPS裝置未開啟,無法定位!");
		}
	}
   /**
    * Reuses the stored coordinates without touching the tracker or mAddress, and appends the
    * suffix according to the flag given.
    */
   public void showPosition2(boolean bSpeedCameraDetection) {
      if (tvAddress == null)
         return;
      String address = getAddress(latitude, longitude);
      if (bSpeedCameraDetection)
      {
         if (this.mLanguage.equals("En"))
            address += "(Speed Camera detection enabled)";
         else
            address += "(測速照相機偵測已啟動)";
      }
      if (this.mLanguage.equals("En"))
         tvAddress.setText("Click to reset GPS: "+address);
      else
         tvAddress.setText("按此重新定位: "+address);
   }
	/**
	 * Asks Geocoder for at most one result in English or Traditional Chinese, chosen by mLanguage,
	 * and returns its first address line. It returns "" when there is no result or the lookup
	 * throws IOException.
	 */
	public String getAddress(double latitude, double longitude){
	    String returnAddress = "";
	    
	    Locale localLoc; 
	    if (this.mLanguage.equals("En"))
	       localLoc = Locale.ENGLISH;
	    else
	       localLoc = Locale.TRADITIONAL_CHINESE;
	    Geocoder geocoder = new Geocoder(this, localLoc);
	    List<Address> addresses = null;		
		try {
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses!=null && addresses.size()>0){
				returnAddress = addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
	}		
		return returnAddress;	
	}	 

	/**
	 * readConfig runs first because isNewVersion and installResource use Config paths. The dialog
	 * layout depends on whether an install is about to happen, and the worker thread dismisses the
	 * dialog once installResource returns.
	 */
	public void initial()
	{		
		readConfig();
		bNewVersion = isNewVersion();
		barProgressDialog = ProgressDialog.show( this, null, null, true);			
		barProgressDialog.getWindow( ).setBackgroundDrawable( new ColorDrawable( 0 ) );
		if (bNewVersion)
			barProgressDialog.setContentView( R.layout.progress_bar_newversion );
		else
			barProgressDialog.setContentView( R.layout.progress_bar );

		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				initialKernel();			
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}
		});
		thread.start();
	}
	public void initialKernel() {
		installResource();
	}	 
		  
	public void readConfig() 
	{
		try {
		      String configFile = getResources().getString(R.string.config_file);
				InputStream codeStream = getResources().openRawResource(getResources().getIdentifier(configFile, "raw",
	                    getPackageName()));
	            Config.readConfig(context, codeStream);
	            codeStream.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	  
	/**
	 * Returns true when the stored version file is missing or its contents differ from the bundled
	 * "version" raw resource, so a first run or an upgraded package triggers installResource.
	 */
	public boolean isNewVersion() {
		boolean bRet;
		File versionFileHandle = new File(Config.versionFile);
		if (versionFileHandle.exists() == false)
			bRet = true;
		else
		{
			String oldVersion = FileUtil.readBig5File(Config.versionFile);
			InputStream codeStream = getResources().openRawResource(getResources().getIdentifier("version", "raw",
                    getPackageName()));
	    	String newVersion = FileUtil.readBig5Stream(codeStream);
	    	if (oldVersion.equals(newVersion))
	    		bRet = false;
	    	else
	    		bRet = true;
		}
		return bRet;
	}	 

	/**
	 * Does nothing unless isNewVersion reported a change. Otherwise it deletes Config.rootBusPath
	 * recursively, recreates it, then copies the version file and the intro file into it. On
	 * IOException the version file is deleted so the next launch sees a new version again and
	 * retries the install.
	 */
	public void installResource() {
		if (bNewVersion == false)
			return;
	    try{
	   		File rootHdl = new File(Config.rootBusPath);
			if(rootHdl.exists() == true)
		    	FileUtil.delete(Config.rootBusPath, true);
			File rootHdl2 = new File(Config.rootBusPath);
    		rootHdl2.mkdirs();
	    				
			File out_file1 = new File(Config.versionFile);
    		FileOutputStream targetStream1;	 
    		targetStream1 = new FileOutputStream(out_file1);
			InputStream codeStream = getResources().openRawResource(getResources().getIdentifier("version", "raw",
					  getPackageName()));
	        copyStream(codeStream, targetStream1);
	        targetStream1.close();  
	        codeStream.close();  
	    				
			File out_file2 = new File(Config.introFile);
    		FileOutputStream targetStream2;	 
    		targetStream2 = new FileOutputStream(out_file2);
			codeStream = getResources().openRawResource(getResources().getIdentifier(Config.introMainFile, "raw",
					  getPackageName()));
	        copyStream(codeStream, targetStream2);
	        targetStream2.close();  
	        codeStream.close();  
	  	} catch (IOException e) {
	  		e.printStackTrace();
	  		new File(Config.versionFile).delete();
	    }
	}

	/**
	 * Copies in 1024-byte chunks. Read and write errors are printed here and then rethrown to
	 * the caller. The streams are left
	 * open for the caller to close.
	 */
	public void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
	        try {
	            final byte[]	buffer = new byte[1024];
	            for (int n; (n = inputStream.read(buffer)) != -1; ) {
	            	outputStream.write(buffer, 0, n);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e;
	        }
	}

	

	/**
	 * Polls bInitialized in 20 ms sleeps for up to 100 rounds while a progress dialog is shown. It
	 * then opens the schedule screen even if initialization never finished; the Boolean result is
	 * unused.
	 */
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean> {
	    public String mTrailType;

	    public WaitForHostMonsterInitialTask(String trailType) {
	        super();
	        mTrailType = trailType;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	         // Reuses the barProgressDialog field, replacing the reference left by initial().
	         barProgressDialog = ProgressDialog.show( TrainMainActivity.this, null, null, true);			
	   		 barProgressDialog.getWindow( ).setBackgroundDrawable( new ColorDrawable( 0 ) );
	         barProgressDialog.setContentView( R.layout.progress_bar );               
	    }
	    @Override
	    protected Boolean doInBackground(String... data) {
	    	// wait at most about 2 seconds for initialization to finish
	    	int count = 0;
	        while (ShowEventAndMotcSourceType.bInitialized == false)
	        {
	    		try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		count++;
	    		if (count >= 100)
	    			break;
	    	}
	 
	        return true;
	    }
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	if (barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			// Runs on the UI thread, so starting the activity here is allowed.
			doClickTrainScheduleJobInside(this.mTrailType);
	    }
	}
	
	
	public static Context getContext() {

		return context;
	}
	public static Activity getActivity() {

		return activity;
	}

	
	 /**
	  * TimerTask.run executes off the UI thread, so the work that touches tvAddress is posted with
	  * runOnUiThread.
	  */
	 public class timerAds extends TimerTask {
	       @Override
	       public void run() {
	             runOnUiThread(new Runnable() {
	                   public void run() {
	           				initialGPSandAds();	                   
	         
	                   }
	             });
	       }
	 };
	 
	 public void initialGPSandAds() {
		 
		GPSInitial();
	 
		showAds();
	}	 

	
	 /**
	  * Clears the placeholder text set in onCreate.
	  */
	 public void GPSInitial()	
	    {
	        tvAddress.setText("");
	    }	 


	 public void showAds()	
	 {
	 }
	 

	/**
	 * Example: with lastGetGPSTime 0, a call at t=0 runs; a call at t=10000 returns early because
	 * 10000 < 30000; a call at t=31000 runs again. Any previous tracker is stopped before a new
	 * one is created. With no location, the coordinates become 0 and a toast is shown. The tracker
	 * is released at the end unless speed-camera detection is open.
	 */
	public void reGetGPS()
	{
		// re-read the location at most once every 30 seconds
		long now = System.currentTimeMillis();
		if (lastGetGPSTime != 0)
			if ((now - lastGetGPSTime) < 30000)
				return;

		lastGetGPSTime = now;
		
		if (gps != null)
		{
			gps.stopUsingGPS();
		}
        if (this.mLanguage.equals("En"))
		   tvAddress.setText("Locating");
        else
           tvAddress.setText("定位中");
		gps = new GPSTracker(this, null);
		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
		else
		{
			latitude = 0;
			longitude = 0;
		}   
		showPosition();
		
		if (gps == null || gps.canGetLocation() == false)
		{     
		    if (this.mLanguage.equals("En"))
		       ToastCompat.makeText(this, Translation.translation("GPS device not opened!"), Toast.LENGTH_SHORT).show();
		    else
	           ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
		}
		
		if (gps != null && bSpeedCameraDetectionOpen == false)
		{
			gps.stopUsingGPS();
			gps = null;
		}
	}
	
	/**
	 * Same refresh as reGetGPS but never throttled. It still records the time, so a reGetGPS
	 * within the next 30 seconds is skipped. When getLocationType() returns 1, a toast about
	 * indoor accuracy is shown instead of the no-GPS toast.
	 */
	public void reGetGPSNow()
	{
		long now = System.currentTimeMillis();
		lastGetGPSTime = now;
		
		if (gps != null)
		{
			gps.stopUsingGPS();
		}
        if (this.mLanguage.equals("En"))
		   tvAddress.setText("Locating");
        else
           tvAddress.setText("定位中");
		gps = new GPSTracker(this, null);
		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
		else
		{
			latitude = 0;
			longitude = 0;
		}   
		showPosition();
		
		if (gps != null && gps.getLocationType() == 1)
		{     
		    if (this.mLanguage.equals("En"))
		       ToastCompat.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT).show();
		    else
               ToastCompat.makeText(this, Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT).show();
		}		
		if (gps != null && bSpeedCameraDetectionOpen == false)
		{
			gps.stopUsingGPS();
			gps = null;
		}
	}	

   /**
    * Each Back press raises a counter kept in the "progress" preferences. On counts 3, 5, 10, 50,
    * 100, 200 and 300 the rating dialog is shown instead of finishing; for example the 4th press
    * finishes and the 5th shows the dialog. apply() writes the counter asynchronously.
    */
   public void askForRating()
   {
      int appUsedCount = 0;
      SharedPreferences prefs = getSharedPreferences("progress",
            Context.MODE_PRIVATE);
      appUsedCount = prefs.getInt("appUsedCount", 0);
      appUsedCount++;

      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("appUsedCount", appUsedCount);
      editor.apply();

      if (appUsedCount == 3 || appUsedCount == 5 || appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100 || appUsedCount == 200 || appUsedCount == 300) {
         this.AskForRating(appUsedCount);
      } else {
         this.finish();
      }
   }
   
   /**
    * The positive button opens the store page for this package via a market-scheme URI, but only
    * if some activity can handle it, and it leaves the activity open. Only the negative button
    * finishes it; dismissing the dialog another way keeps the screen open.
    */
   private void AskForRating(int _appUsedCount) {
      AlertDialog.Builder alert = new AlertDialog.Builder(
            this);
      String titleNo, titleLowScore, msgLowScore;
      if (this.mLanguage.equals("En"))
      {
         alert.setTitle("Please rate us");
         titleNo = "Later";
         alert.setMessage("Thank you for using this APP. If you like this APP, please rate for us. Your comments are very important for us.");
         titleLowScore = "Go ahead";
      }
      else
      {
         alert.setTitle("請給予評分");
         titleNo = "現在先不用";
         alert.setMessage("謝謝您使用本APP 如果您喜歡這個APP 請幫我們評語及給分 我們非常重視您的寶貴意見");
         titleLowScore = "前往給分";
      }
      alert.setPositiveButton(titleLowScore, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            Uri uri = Uri.parse("market://details?id="
                  + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            if (getPackageManager().queryIntentActivities(goToMarket, 0)
                  .size() > 0)
               startActivity(goToMarket);
         }
      });
      alert.setNegativeButton(titleNo, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            finish();
         }
      });

      alert.show();
   }
}
