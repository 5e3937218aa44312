/*
 * Hosts the app's home screen. It loads configuration and the route database, tracks the device
 * position, and turns taps on four main tiles, the options menu and a row of favourite-group tabs
 * into queries or other activities. Which tiles, menus and labels appear depends on the first
 * entry of Config.cityId and on mLanguage ("En" or "Zh_tw"). Most actions go through doClickJob:
 * it runs at once when the database, the ShowEventAndMotcSourceType flag and GPS are ready, and
 * otherwise WaitForDBInitialTask polls for them first. Position is refreshed on demand by
 * reGetGPS, which builds a fresh GPSTracker, copies its fix into the static latitude/longitude
 * fields and shows the geocoded address. Several background tasks share one barProgressDialog
 * field, and the static context, activity and mMenu fields let static helpers such as
 * changeMenuIcon reach this screen.
 */
package com.calretro.busquerysystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.FavoriteStop;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystem.recentinfo.MaskedRouteId;
import com.calretro.busquerysystem.recentinfo.NewMenuItem;
import com.calretro.busquerysystem.recentinfo.RecentBusTrackerServiceAlert;
import com.calretro.busquerysystem.recentinfo.RecentLanguage;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopHint;
import com.calretro.busquerysystem.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystem.service.BusTrackerService;
import com.calretro.busquerysystem.service.SpeedCameraDetection;
import com.calretro.busquerysystem.service.SpeedCameraDetectionAPI;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity
{
    /**
     * Tracker for the current position. It is null before location permission is granted, and null
     * again after reGetGPS releases it while speed-camera detection is off.
     */
    private GPSTracker gps = null;
    
    /**
     * Set true once a click job or WaitForDBInitialTask gets past the GPS wait. From then on
     * isGPSInitialized returns true without asking the tracker.
     */
    private boolean gpsInitialized = false;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on RESULT_SPEECH and
     * RESULT_INTRODUCTION, so a reply under RESULT_ROUTESTOP from RouteInputActivity gets no
     * handling here.
     */
    public final static int          RESULT_SPEECH = 1;
    public final static int          RESULT_INTRODUCTION = 2;
    public final static int            RESULT_ROUTESTOP = 4;
    public final static int            RESULT_ROUTELIST = 5;
    /**
     * Keys for Intent extras passed to the activities started from here. Spellings such as
     * "lagitude" are the keys themselves, so the receiving side must read exactly these strings.
     */
    public static final String        AUTOCOMPLETE = "AutoComplete";
    public static final String        LAGITUDE = "lagitude";
    public static final String        LOGITUDE = "logitude";
    public static final String        COPYRIGHT = "CopyRightD"; 
    public static final String        SPEECHINPUT = "speechinput";
    
    public static final String        QUERYTYPE = "querytype";
    public static final String        QUERY = "query";
    public static final String        FROMSTATION = "fromStation";
    public static final String        TOSTATION = "toStation";
    public static final String        DEDICATETRAINSTATION = "DedicateStation";
    public static final String        DEDICATETRAINDATE = "DedicateDate";
    public static final String        TRAILTYPE = "TRAILTYPE";
    public static final String        FAVORITETRAIN = "FAVORITETRAIN";
    public static final String        PLACELAGITUDE = "placelagitude";
    public static final String        PLACELOGITUDE = "placelogitude";
    public static final String        TITLE = "Title";
    public static final String        ROUTENAME = "RouteName";
    public static final String        SCHEDULE = "Schedule";
    public static final String        ALTERNATIVE = "ALTERNATIVE";
    public static final String        ROUTEID = "ROUTEID";
    public static final String        ADDRESS = "address";
    public static final String        SHOWONMAP = "ShowOnMap";
    public static final String        SHOWINSTRUCTION = "showInstruction";
    public static final String        LANGUAGE = "Language";
    public static final String        RADIUS = "RADIUS";
    public static final String        SHORTADDRESS = "ShortAddress";
    
    
    
    /**
     * Set in onCreate to this instance and read through getContext()/getActivity() and by the
     * inner tasks. Because they are static, they hold the most recently created instance.
     */
    static Context context = null;
    static Activity activity = null;
    
    /**
     * Last known position and its geocoded address. reGetGPS and reGetGPSNowPostTask write 0.0/0.0
     * when no fix is available. The values go out as extras to most screens started from here.
     */
    static public double latitude = 0.0;
    static public double longitude = 0.0;
    static public String mAddress = "";
    
    /**
     * Options menu kept static so that the static changeMenuIcon can update it. It stays null
     * until onCreateOptionsMenu runs.
     */
    private static Menu mMenu = null;
    static View mView = null;
    
    private TextView tvAddress = null;
    private static boolean bNewVersion = false;
    
    /**
     * While true, reGetGPS and reGetGPSNowPostTask keep their new GPSTracker running instead of
     * stopping it. This way speed-camera detection keeps receiving positions.
     */
    public boolean bSpeedCameraDetectionOpen = false;
    /**
     * Time in milliseconds of the last reGetGPS refresh. The value 0 means none yet, which lets
     * the next reGetGPS run at once regardless of the 30-second throttle.
     */
    private long lastGetGPSTime = 0;
    SpeedCameraDetectionAPI speedDetectionAPI = null;
    
    /**
     * Filled by simulatedMyLocation from a string resource. When the flag is set, each tracker
     * built by reGetGPS, reGetGPSNowPostTask and showFavoriteStop is given
     * simulatedLat/simulatedLog.
     */
    public static boolean mUseSimulatedMyLocation = false;
    public static double simulatedLat = 0.0;
    public static double simulatedLog = 0.0;
    
    /**
     * Holds either "En" or "Zh_tw" on the paths of this class. Many branches compare with "En"
     * exactly, while others lower-case the value or test its prefix first.
     */
    private String mLanguage = "Zh_tw";
    private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
    
    /**
     * One dialog field shared by initial(), DownloadNewDBTask, GetGPSTask and both wait tasks.
     * Each task overwrites it when showing, and each dismiss acts on whichever dialog the field
     * holds at that moment.
     */
    ProgressDialog barProgressDialog  = null;
    
    private GoogleApiClient mGoogleApiClient;
    /**
     * Decides whether the favourite-stop panel is built after startup. onCreate picks a per-city
     * default, and a stored "1" or "0" setting overrides it.
     */
    private boolean enableShowFavoriteStopOnMainScreen = true;
    /**
     * Created in ProcessFavoriteStopTask once the database wait ends. It stays null while the
     * panel is disabled, so onResume and onPause skip their favourite-stop work.
     */
    private MainFavoriteStop mainFavoriteStop = null;
    LinearLayout llFavoriteStop = null;
    
    /**
     * Stays true until the first onResume, which follows onCreate directly. That first call is
     * skipped because initial() already starts the favourite-stop loading.
     */
    private boolean onCreateFlag = true;
    
    
    /**
     * Startup order: set the static references, read the configuration, wire tile listeners per
     * city, load the language and labels, then locate. After that it starts kernel loading in
     * initial(), schedules the ad/GPS reset, builds the tabs and asks for permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // The static references must be set before anything below calls getContext(), including
        // DBResource and the tasks started later.
        context = this;
        activity = this;
        bBusyCheckAndDownload = false;
        
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        HMAC_SHA1.init();
        
        // The configuration is read before any Config.cityId test below, because every listener
        // and label choice depends on its first entry.
        Config.enableAPI(null);
        DBResource.readConfig(context, false);
        
        try
        {
        	Config.pName = this.getPackageName();
        }
        catch (Exception e)
        {}
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layoutMainBusRoute);
        // When the first city is "hkb", the route tile opens the location-route view. Every other
        // city opens route input, which is doClickJob(2). Each test checks for null and empty
        // before calling get(0).
        if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
            linearLayout.setOnClickListener(clickLocationRouteReal);
        else
            linearLayout.setOnClickListener(clickRouteInput);
        
        // FavoriteStop
        ImageView iv = (ImageView) findViewById(R.id.imgMainScreenFavoriteStopHint);
        // Both hint images and both favourite panels start hidden. ProcessFavoriteStopTask shows
        // them only when favourites exist.
        iv.setVisibility(View.GONE);
        ImageView iv1 = (ImageView) findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
        iv1.setVisibility(View.GONE);
        
        linearLayout = (LinearLayout) findViewById(R.id.layoutMainNearBus);
        llFavoriteStop = (LinearLayout) findViewById(R.id.llMainScreenFavoriteStop);
        llFavoriteStop.setVisibility(View.GONE);
        LinearLayout llFavoriteStop2 = (LinearLayout) findViewById(R.id.llMainScreenRouteFavoriteStop);
        llFavoriteStop2.setVisibility(View.GONE);
        // For "any", the near-bus tile opens the TRA timetable. The panel reference also switches
        // to the route-layout panel, so later visibility changes act on that layout.
        if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
        {
        	linearLayout.setOnClickListener(clickTRA);
        	llFavoriteStop = llFavoriteStop2;
        }
        else if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
        	linearLayout.setOnClickListener(clickRouteInput);
        else
        	linearLayout.setOnClickListener(clickNearBus);
        
        linearLayout = (LinearLayout) findViewById(R.id.layoutMainNearStop);
        // For "any", the near-stop tile opens the THSR timetable and the favourite panel defaults
        // to on. Other cities run the near-stop query, with the panel off by default.
        if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
        {
            linearLayout.setOnClickListener(clickHSR);
            enableShowFavoriteStopOnMainScreen = true;
        }
        else
        {
        	linearLayout.setOnClickListener(clickNearStop);
           	enableShowFavoriteStopOnMainScreen = false;
        }

        // A stored "1" turns the panel on and "0" turns it off. Null or any other value keeps the
        // city default chosen above.
        String strShowFavoriteStopOnMain = RecentShowFavoriteStopOnMain.readRecentLanguage();
        if (strShowFavoriteStopOnMain != null)
        {
            if (strShowFavoriteStopOnMain.equals("1"))
            	enableShowFavoriteStopOnMainScreen = true;
            else if (strShowFavoriteStopOnMain.equals("0"))
                enableShowFavoriteStopOnMainScreen = false;
        }
        
        linearLayout = (LinearLayout) findViewById(R.id.layoutMainLocateRoute);
        linearLayout.setOnClickListener(clickLocationRoute);
        
        // The language must be known before showMainScreen and the title are set, because both
        // pick translated text from it.
        mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this);
        FontFace.init(context, mLanguage);
        showMainScreen(); // show main screen
        getActionBar().setTitle(Translation.translation(getTitleString()));
        
        
        
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvAddress.setOnClickListener(clickMyLocation);
        // Placeholder text shown until a position arrives. initialGPSandAds later clears it.
        tvAddress.setText("定位中");
        
        // The simulated location is read here, before initial() and before any later reGetGPS call
        // consults mUseSimulatedMyLocation.
        simulatedMyLocation();
        
        this.initial();
        mView = findViewById(android.R.id.content);
        
        // Defers initialGPSandAds through timerAds by passing 50 as the delay to
        // Util.scheduleOnce, so it runs after onCreate returns.
        Util.scheduleOnce(new timerAds(), 50); // Set the schedule function and rate

        // The ShowEventAndMotcSourceType.bInitialized flag, which doClickJob and the wait tasks
        // poll, belongs to the class started here; 0 is passed as its third argument.
        showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 0, mLanguage);
        
        // rotate main screen images
        rotateMainScreenImage();
        
        // Tab
        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();
        
        // The TabHost must be set up before showTab adds the favourite-group tabs.
        showTab();
        
        // Permission answers arrive in onRequestPermissionsResult, which creates the tracker when
        // location is granted.
        GetPermission gp = new GetPermission();
        gp.checkPermission(this,this);
    }
        
    /**
     * Loads the zoomout animation resource and starts it on the given view. What the animation
     * does is defined in that resource.
     */
    public void rotateImage(ImageView iv)
    {
        Animation zoomOutAnimation =
                AnimationUtils.loadAnimation(
                        this.getApplicationContext(),
                        R.anim.zoomout);

        iv.startAnimation(zoomOutAnimation);
    }
    
    /**
     * Starts that animation on the four main tile images in turn. An exception at any step skips
     * the remaining tiles.
     */
    public void rotateMainScreenImage()
    {
    	try 
    	{
            // rotate main screen images (1/4)
    		ImageView iv = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            rotateImage(iv);
            
            // rotate main screen images (2/4)
            ImageView iv1 = (ImageView) findViewById(R.id.ImgMainNearbyStop);
            rotateImage(iv1);
            
            // rotate main screen images (3/4)
            ImageView iv2 = (ImageView) findViewById(R.id.ImgMainBusRoute);
            rotateImage(iv2);
            
            // rotate main screen images (4/4)
            ImageView iv3 = (ImageView) findViewById(R.id.ImgMainLocateRoute);
            rotateImage(iv3);
		} 
    	catch (Exception e) {}
    }
    
    /**
     * Returns true as soon as any entry of Config.cityId equals "tam", "tmr" or "kmr". It returns
     * false when the list is null, holds none of them, or contains a null entry that makes the
     * comparison throw.
     */
    public boolean hasMRTRoute()
    {
        try
        {
            if (Config.cityId != null)
            {
                for (String cityCode : Config.cityId)
                    if (cityCode.equals("tam") || cityCode.equals("tmr") ||  cityCode.equals("kmr"))
                        return true;
            }
        }
        catch (Exception e) {	}
    	return false;
    }
    
    /**
     * Sets tile images and translated labels for three layouts, chosen by the first city id:
     * "hkb", "any" and all others. The last layout also picks an English or Chinese bus image with
     * a case-insensitive check on mLanguage. It is called again on resume and after a language
     * change, so the labels follow mLanguage.
     */
    public void showMainScreen()
    {
    	// Show Main Screen
        if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
        {
        	ImageView iv = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            iv.setImageResource(R.drawable.busroute256);
            
            ImageView iv1 = (ImageView) findViewById(R.id.ImgMainNearbyStop);
            iv1.setImageResource(R.drawable.arrivaltime256);
            
            TextView tv = (TextView) findViewById(R.id.tvMainArrivalBus);
            tv.setText(Translation.translation("路線查詢"));
            FontFace.setFont(mLanguage, context, tv);
            
            TextView tv1 = (TextView) findViewById(R.id.tvMainNearbyStop);
            tv1.setText(Translation.translation("附近站牌"));
            FontFace.setFont(mLanguage, context, tv1);
            
            TextView tv2 = (TextView) findViewById(R.id.tvMainBusRoute);
            iv = (ImageView) findViewById(R.id.ImgMainBusRoute);
            iv.setImageResource(R.drawable.departuredestination256);
            tv2.setText(Translation.translation("交通路線規劃"));
            FontFace.setFont(mLanguage, context, tv2);
            
            TextView tv3 = (TextView) findViewById(R.id.tvMainDirectionPlan);
            iv = (ImageView) findViewById(R.id.ImgMainLocateRoute);
            iv.setImageResource(R.drawable.store256);
            tv3.setText(Translation.translation("搜尋附近商店"));
            FontFace.setFont(mLanguage, context, tv3);
        }
        else if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
        {
        	ImageView iv = (ImageView) findViewById(R.id.ImgMainArrivalBus);
            iv.setImageResource(R.drawable.train256);
            
            iv = (ImageView) findViewById(R.id.ImgMainNearbyStop);
            iv.setImageResource(R.drawable.hsr256);
            
            TextView tv = (TextView) findViewById(R.id.tvMainArrivalBus);
            tv.setText(Translation.translation("台鐵火車時刻表"));
            FontFace.setFont(mLanguage, context, tv);
            
            TextView tv1 = (TextView) findViewById(R.id.tvMainNearbyStop);
            tv1.setText(Translation.translation("高鐵時刻表"));
            FontFace.setFont(mLanguage, context, tv1);
            
            TextView tv2 = (TextView) findViewById(R.id.tvMainBusRoute);
            tv2.setText(Translation.translation(mLanguage, "台灣全省公車及捷運","Taiwan Bus/MRT"));
            FontFace.setFont(mLanguage, context, tv2);
            
            TextView tv3 = (TextView) findViewById(R.id.tvMainDirectionPlan);
            tv3.setText(Translation.translation("搜尋附近商店"));
            FontFace.setFont(mLanguage, context, tv3);
            
        }
        else 
        {
        	ImageView iv = (ImageView) findViewById(R.id.ImgMainArrivalBus);
        	if (mLanguage.toLowerCase().equals("en"))
                iv.setImageResource(R.drawable.bus256en);
        	else
        		iv.setImageResource(R.drawable.bus256zh);
            
            TextView tv = (TextView) findViewById(R.id.tvMainArrivalBus);
            tv.setText(Translation.translation("最近一班公車"));
            FontFace.setFont(mLanguage, context, tv);
            
            TextView tv1 = (TextView) findViewById(R.id.tvMainNearbyStop);
            tv1.setText(Translation.translation("附近站牌"));
            FontFace.setFont(mLanguage, context, tv1);
            
            TextView tv2 = (TextView) findViewById(R.id.tvMainBusRoute);
            tv2.setText(Translation.translation("路線查詢"));
            FontFace.setFont(mLanguage, context, tv2);
            
            TextView tv3 = (TextView) findViewById(R.id.tvMainDirectionPlan);
            tv3.setText(Translation.translation("搜尋附近商店"));
            FontFace.setFont(mLanguage, context, tv3);
        }
        
    }
    
    /**
     * Applies a new mLanguage everywhere: translation table, tiles, address line, title, stored
     * language, menu and tabs. Last of all, the route database is reloaded in that language.
     */
    public void changeLanguage()
    {
        // This must come first, because every Translation.translation call below reads the
        // language set here.
        Translation.setLanguage(mLanguage);
        
        // Show Main Screen
        showMainScreen();
        // Redraws the address line in the new language. The 30-second throttle in reGetGPS skips
        // the redraw when a refresh ran recently.
        reGetGPS();
        
        getActionBar().setTitle(Translation.translation(getTitleString()));
        RecentLanguage.writeRecentLanguage(mLanguage);
        
        // Needs onCreateOptionsMenu to have run so that mMenu is set. Clearing first stops
        // changeMainMenu from inflating a second copy of the items.
        mMenu.clear();
        changeMainMenu(mMenu);
        showTab();
        // The true flag makes WaitForDBInitialTask clear and re-initialize the database with the
        // new language and mask list. Type -1 means no click job follows.
        new WaitForDBInitialTask(-1, true).execute(new String[]{"ok"});
    }
    
    /**
     * Inflates the menu resource for the first city id, using the English one only when mLanguage
     * is exactly "En". The chain is tested top-down, so the first matching branch wins and a city
     * matching none gets the default menu. Config.cityId must be non-null and non-empty here,
     * because get(0) is called without a guard.
     */
    public void changeMainMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (Config.cityId.get(0).equals("hkb"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuhkben, menu);
            else
                inflater.inflate(R.menu.mainmenuhkb, menu);
        }
        else if (Config.cityId.get(0).equals("ptl"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuportlanden, menu);
            else
                inflater.inflate(R.menu.mainmenuportland, menu);
        }
        else if (Config.cityId.get(0).equals("syd"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusyden, menu);
            else
                inflater.inflate(R.menu.mainmenusyd, menu);
        }
        else if (Config.cityId.get(0).equals("sin"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusinen, menu);
            else
                inflater.inflate(R.menu.mainmenusin, menu);
        }
        else if (Config.cityId.get(0).equals("los"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenulosangelen, menu);
            else
                inflater.inflate(R.menu.mainmenulosangel, menu);
        }
        else if (Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenusfmunien, menu);
            else
                inflater.inflate(R.menu.mainmenusfmuni, menu);
        }
        else if (Config.cityId.get(0).equals("cta"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuchicagoen, menu);
            else
                inflater.inflate(R.menu.mainmenuchicago, menu);
        }
        else if (Config.cityId.get(0).equals("oct"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuottawaen, menu);
            else
                inflater.inflate(R.menu.mainmenuottawa, menu);
        }
        else if (Config.cityId.get(0).equals("dub"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuireen, menu);
            else
                inflater.inflate(R.menu.mainmenuire, menu);
        }
        else if (Config.cityId.get(0).equals("tou"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuottawaen, menu);
            else
                inflater.inflate(R.menu.mainmenuottawa, menu);
        }
        else if (Config.cityId.get(0).equals("bar"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenugftsen, menu);
            else
                inflater.inflate(R.menu.mainmenugfts, menu);
        }
        else if (Config.cityId.get(0).equals("ire"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuireen, menu);
            else
                inflater.inflate(R.menu.mainmenuire, menu);
        }
        else if (Config.cityId.get(0).equals("wil"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuwilen, menu);
            else
                inflater.inflate(R.menu.mainmenuwil, menu);
        }
        else if (Config.cityId.get(0).equals("ttc")) // TTC
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutorontoen, menu);
            else
                inflater.inflate(R.menu.mainmenutoronto, menu);
        }
        else if (Config.cityId.get(0).equals("nyc")) //nyc
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenunewyorken, menu);
            else
                inflater.inflate(R.menu.mainmenunewyork, menu);
        }
        else if (Config.cityId.get(0).equals("wdc")) //wdc
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuwashingtonen, menu);
            else
                inflater.inflate(R.menu.mainmenuwashington, menu);
        }
        else if (Config.cityId.get(0).equals("lon")) // london
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenulondonen, menu);
            else
                inflater.inflate(R.menu.mainmenulondon, menu);
        }
        else if (Config.cityId.get(0).equals("tpe") || Config.cityId.get(0).equals("twn"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutpeen, menu);
            else
                inflater.inflate(R.menu.mainmenutpe, menu);
        	
        }
        else if (Config.cityId.get(0).equals("tao"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuparkingen, menu);
            else
                inflater.inflate(R.menu.mainmenuparking, menu);
            
        }
        else if (Config.cityId.get(0).equals("ksn"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenuksen, menu);
            else
                inflater.inflate(R.menu.mainmenuks, menu);
            
        }
        else if (Config.cityId.get(0).equals("ksn") || Config.cityId.get(0).equals("tch") || Config.cityId.get(0).equals("tan"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutrafficen, menu);
            else
                inflater.inflate(R.menu.mainmenutraffic, menu);
            
        }
        else if (Config.cityId.get(0).equals("any"))
        {
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenutrainen, menu);
            else
                inflater.inflate(R.menu.mainmenutrain, menu);
            
        }
        else if (Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
        {
            // Reached for "bru" or for any city that DownloadEstimateTime.isSupportedGFTSCity
            // accepts, unless an earlier branch already matched it.
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.mainmenugftsen, menu);
            else
                inflater.inflate(R.menu.mainmenugfts, menu);
            
        }
        else
        {
            if (mLanguage.equals("En"))
            inflater.inflate(R.menu.mainmenuen, menu);
            else
            inflater.inflate(R.menu.mainmenu, menu);
        }

        // The map-mode title is also set in onCreateOptionsMenu. A failure here is ignored so that
        // the submenu translation below still runs.
        try 
        {
	    	showMenuMapMode(menu);
		} 
        catch (Exception e) 
        {}
        
        
        // Every menu resource chosen above is expected to hold mainmenu_itemlist with a submenu.
        // That submenu's titles are run through Translation.
        MenuItem mi = menu.findItem(R.id.mainmenu_itemlist);
        Menu subMenu = mi.getSubMenu();
        Translation.translateMenu(subMenu);
    }
    
    // Set the map mode menu title
    public void showMenuMapMode(Menu menu)
    {
    	// Only some menu resources contain this item, and the title step is skipped when it is
    	// absent. The two-line title labels the item that onOptionsItemSelected maps to
    	// doClickJob(4).
    	try
    	{
	    	MenuItem mi = menu.findItem(R.id.mainmenu_favoritestopservice);
	    	if (mi != null)
	    	{
	            if (mLanguage.equals("En"))
	            {
	            mi.setTitle("MAP\nSearch");
	            }
	            else
	            {
	            mi.setTitle("地圖\n模式");
	            }
	    	}
    	}
    	catch (Exception e){}
    }
    
    /**
     * Returns the title string resource for the current language. Only an exact "En" picks the
     * English one.
     */
    public String getTitleString()
    {
        if (mLanguage.equals("En"))
        	return getResources().getString(R.string.languagetitleen);
        else
        	return getResources().getString(R.string.languagetitlezh);
    }
    
    /**
     * Called from onResume. It refreshes the favourite panel, resumes the estimate downloader and
     * restarts the favourite download with the stored position. It then redraws the tiles, the
     * settings marker and the tabs.
     */
    public void doResumeAction()
    {
    	 try 
         {
              
              if (mainFavoriteStop != null)
              {
                    mainFavoriteStop.reLoadFavoriteStop();
                    // The panel is shown only while at least one favourite remains, so removals
                    // made on other screens hide it here.
                    if (mainFavoriteStop.bHasFavoriteStop())
                    {
                        llFavoriteStop.setVisibility(View.VISIBLE);
                    }
                    else
                        llFavoriteStop.setVisibility(View.GONE);
                    
                    ListView lv = null;
                    // Chooses the same list view as ProcessFavoriteStopTask, because for "any" the
                    // panel lives in the route layout.
                    if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
                    	lv = (ListView) findViewById(R.id.lvMainScreenRouteFavoriteStop);
                    else
                        lv = (ListView) findViewById(R.id.lvMainScreenFavoriteStop);
                    
                    // onPause paused the downloader and emptied its queue, so it must be resumed
                    // before new favourite requests are queued.
                    Config.downloadEstimateTime.resumeDownload();
                    mainFavoriteStop.startDownloadFavoriteStop(lv, latitude, longitude);
            	}
            
              // Runs even when the favourite panel was never built.
              showMainScreen();
              changeMenuIcon();
              showTab();
         } 
         catch (Exception e) 
         {e.printStackTrace();}
    }
    
    /**
     * The first call after onCreate only clears onCreateFlag. Later calls, after a pause, run
     * doResumeAction.
     */
    @Override
    public void onResume()  // After the "PAUSE" status, this function is re-called to display and acquire new information
    {
        super.onResume();
        if (onCreateFlag)
        	onCreateFlag = false;
        else
        {
	        try 
	        {
	             doResumeAction();
	        } 
	        catch (Exception e) {}
        }
    }
    
    /**
     * Stops the favourite downloads, then pauses and empties the estimate-time queue so nothing
     * downloads while the screen is hidden. This happens only once the favourite panel has been
     * built.
     */
    @Override
    public void onPause() // pause the download process
    {   
        super.onPause();
        try 
        {
        	if (mainFavoriteStop != null)
        	{
                mainFavoriteStop.stopDownloadFavoriteStop();
                Config.downloadEstimateTime.pauseDownload();
                Config.downloadEstimateTime.clearDownloadQueue();
        	}
		} 
        catch (Exception e) {}
    }
    
    // create floating menu when long press item in listView or GridView
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The header is set before super and before inflation. Only the two favourite list views
    	// get the item menu; any other view gets a header with no items.
    	menu.setHeaderTitle(Translation.translation("常用站牌"));
    	menu.setHeaderIcon(R.drawable.favoriteempty48);
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lvMainScreenFavoriteStop || v.getId() == R.id.lvMainScreenRouteFavoriteStop)
        {
            MenuInflater inflater = getMenuInflater();
            if (mLanguage.equals("En"))
            	inflater.inflate(R.menu.arrivalbusitemmenuen, menu);
            else
            	inflater.inflate(R.menu.arrivalbusitemmenu, menu);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu info comes from the AdapterView and gives the position of the long-pressed row,
        // which the removal uses.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean bHandled = false;
        
        switch (item.getItemId())
        {
        // Removes the favourite at that row through MainFavoriteStop. The item counts as handled
        // even when the panel has not been built.
        case R.id.arrivalbusitemmenu_remove:
            if (mainFavoriteStop != null)
                mainFavoriteStop.removeFavoriteStop(info.position);

            bHandled = true;
            break;
        }
        
        if (!bHandled)
            bHandled = super.onContextItemSelected(item);
        return bHandled;
    }

    
    /**
     * Keeps the menu in mMenu for later rebuilds, then inflates the city menu. It also copies the
     * speed-camera state into the check mark, hides the tracker item on old Android versions, and
     * marks settings when an update is waiting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	mMenu = menu;
        changeMainMenu(menu);
        MenuItem subItem = menu.findItem(R.id.mainmenu_speedcamera);
         if (subItem != null)
         {
                subItem.setChecked(SpeedCameraDetection.getOnOff());
         }
        
         try
         {
        	 showMenuMapMode(menu);
        	 
             MenuItem menuItem = menu.findItem(R.id.mainmenu_bustrackerservice);
             if (menuItem != null)
             {
                 // The bus tracker item needs Android 5.0 (API 21) or later.
                 if (Build.VERSION.SDK_INT < 21)
                 	menuItem.setVisible(false);
             }
         }
         catch (Exception e){}
         changeMenuIcon();
         
         // Relies on mMenu, which was assigned at the top of this method.
         setMaskedRouteIdMenuItemCheck();
         
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
            // The map-mode item opens the nearby-stop screen through the usual readiness checks in
            // doClickJob.
            case R.id.mainmenu_favoritestopservice:
                doClickJob(4);
                break;

            case R.id.mainmenu_nearbysight:
            {
                // Get the GPS data
                reGetGPS();
                ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
                break;
            }
            
            // City "any" starts the train variant of the tracker service, and other cities start
            // the bus variant. The note shown afterwards follows the stored never-show-again
            // choice.
            case R.id.mainmenu_bustrackerservice:
            {
                if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
                {
                    BusTrackerService.startServiceTrain(this);
                    showBusTrackerServiceAlertMessage("火車時刻表功能可從螢幕上方狀態列直接開啟 即使關閉APP 也可使用","Train timatable functions can be accessed from the notification toolbar even if the APP is closed.");
                }
                else
                {
                    BusTrackerService.startService(this);
                    showBusTrackerServiceAlertMessage("公車何時來功能可從螢幕上方狀態列直接開啟 即使關閉APP 也可使用","Bus tracker functions can be accessed from the notification toolbar even if the APP is closed.");
                }
                break;
            }
            
            case R.id.mainmenu_trainschedule:
                doClickTrainScheduleJob("TRA");
                break;
            case R.id.mainmenu_trainschedulethsr:
                doClickTrainScheduleJob("THSR");
                break;
            
            // Each nearby item refreshes the position, then opens NearbyActivity on one type tab
            // with its own radius. The radius is 2000 for subway, points of interest and traffic,
            // 7000 for highway, and 3000 for parking lots.
            case R.id.mainmenu_nearbysubway:
                reGetGPS();
                nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
                break;
            
            case R.id.mainmenu_nearbyubike:
            {
                reGetGPS();
                ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
                break;
            }
            
            case R.id.mainmenu_nearbypoi:
            {
                reGetGPS();
                nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
                break;
            }
            
            case R.id.mainmenu_nearbyhighway:
            {
                reGetGPS();
                nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex], 7000);
                break;
            }
            
            case R.id.mainmenu_nearbytraffic:
            {
                reGetGPS();
                nearbySight(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], 2000);
                break;
            }
            
            
            case R.id.mainmenu_nearbyparkinglot:
            {
                reGetGPS();
                nearbySight(NearbyTypes.AllTypeName[NearbyTypes.parkingLotIndex], 3000);
                break;
            }
           
            case R.id.mainmenu_speedcamera:
            {
                // Flips the stored speed-camera state, so on becomes off and off becomes on. The
                // check mark, the detector and the address suffix all take the new value.
                // showPosition2 reuses mAddress, so no new geocoding happens.
                boolean enableSpeedCamera = SpeedCameraDetection.getOnOff();
                if (enableSpeedCamera)
                    enableSpeedCamera = false;
                else
                    enableSpeedCamera = true;
                
                item.setChecked(enableSpeedCamera);
                performEnableSpeedCamera(enableSpeedCamera);
                showPosition2(enableSpeedCamera);
                
                break;
            }

            case R.id.mainmenu_setting:
            {
                // Settings
                Intent intent = new Intent(getContext(), SettingActivity.class);
                intent.putExtra(LANGUAGE, mLanguage);
                startActivity(intent);
                break; 
            }
            
            case R.id.mainmenu_copyright:
            {
                Intent intent4 = new Intent(getContext(), IntroductionActivity.class);
                if (Config.cityId.get(0).equals("hkb"))
                    intent4.putExtra(COPYRIGHT, "copyrighthongkong");
                else if (Config.cityId.get(0).equals("sin"))
                    intent4.putExtra(COPYRIGHT, "copyrightsingapore");
                else if (Config.cityId.get(0).equals("ptl"))
                    intent4.putExtra(COPYRIGHT, "copyrightportland");
                else if (Config.cityId.get(0).equals("lon"))
                    intent4.putExtra(COPYRIGHT, "copyrightlondon");
                else if (Config.cityId.get(0).equals("ttc"))
                    intent4.putExtra(COPYRIGHT, "copyrighttoronto");
                else if (Config.cityId.get(0).equals("nyc"))
                    intent4.putExtra(COPYRIGHT, "copyrightnewyork");
                else if (Config.cityId.get(0).equals("wdc"))
                    intent4.putExtra(COPYRIGHT, "copyrightwashington");
                else if (Config.cityId.get(0).equals("los") || Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep"))
                    intent4.putExtra(COPYRIGHT, "copyrightlosangel");
                else if (Config.cityId.get(0).equals("cta"))
                    intent4.putExtra(COPYRIGHT, "copyrightchicago");
                else if (Config.cityId.get(0).equals("oct"))
                    intent4.putExtra(COPYRIGHT, "copyrightottawa");
                else if (Config.cityId.get(0).equals("dub"))
                    intent4.putExtra(COPYRIGHT, "copyrightdublin");
                else if (Config.cityId.get(0).equals("tou"))
                    intent4.putExtra(COPYRIGHT, "copyrighttoulouse");
                else if (Config.cityId.get(0).equals("bar"))
                    intent4.putExtra(COPYRIGHT, "copyrightbarcelona");
                else if (Config.cityId.get(0).equals("ire"))
                    intent4.putExtra(COPYRIGHT, "copyrightire");
                else if (Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
                    intent4.putExtra(COPYRIGHT, "copyright" + Config.cityId.get(0));
                else
                    intent4.putExtra(COPYRIGHT, "copyright");
                intent4.putExtra(LANGUAGE, mLanguage);
                startActivity(intent4);
                break;
            }
            
            // Toggles between exactly "En" and "Zh_tw". A value in any other form becomes "En" on
            // the first tap.
            case R.id.mainmenu_languageswitch:
            {
                if (mLanguage.equals("En"))
                    mLanguage = "Zh_tw";
                else
                    mLanguage = "En";

                changeLanguage();
                break;
            }
            
            case R.id.mainmenu_exit:
            {
                // appExit stops GPS and speed detection, then moves the task to the back. The
                // activity is not finished here.
                appExit();
                
                break;
            }
            
            case R.id.mainmenu_maskrouteiddubl:
            case R.id.mainmenu_maskrouteidirel:
            {
                // Both route-mask items toggle their entry in the mask file. The database is then
                // rebuilt by WaitForDBInitialTask in re-initialize mode so the new mask takes
                // effect.
                setMaskedRouteIdMenuItemChecked(item);
                
                // Load DB again
                new WaitForDBInitialTask(-1, true).execute(new String[]{"ok"});
                break;
            }

        }

        // Returns true for every id, including ones not listed above, so the superclass is not
        // consulted.
        return true;
    }
    
    /**
     * Both mask items are kept hidden, and their check marks mirror the mask file. Checked means
     * the id ("ireDUBL" or "ireIREL") is absent, so those routes load; unchecked means the id is
     * masked.
     */
    public void setMaskedRouteIdMenuItemCheck()
    {
        try
        {
             MenuItem item = mMenu.findItem(R.id.mainmenu_itemlist);
             Menu menu2 = item.getSubMenu();
             ArrayList<String> maskedRouteId = MaskedRouteId.readFile();
            
             MenuItem subItem = menu2.findItem(R.id.mainmenu_maskrouteiddubl);
             if (subItem != null)
             {
                 subItem.setVisible(false);
                 if (maskedRouteId.contains("ireDUBL"))
                     subItem.setChecked(false);
                 else
                     subItem.setChecked(true);
             }
            
             subItem = menu2.findItem(R.id.mainmenu_maskrouteidirel);
             if (subItem != null)
             {
                 subItem.setVisible(false);
                 if (maskedRouteId.contains("ireIREL"))
                     subItem.setChecked(false);
                 else
                     subItem.setChecked(true);
             }
         }
         catch (Exception e){}
    }
    
    /**
     * Inverts the item's check mark and keeps the mask file in step: unchecking adds the id to
     * MaskedRouteId and checking removes it. The caller reloads the database afterwards.
     */
    public void setMaskedRouteIdMenuItemChecked(MenuItem item)
    {
        try
        {
            if (item.isChecked())
            {
                item.setChecked(false);
                
                int id = item.getItemId();
                
                if (id == R.id.mainmenu_maskrouteiddubl)
                    MaskedRouteId.add("ireDUBL");
                else if (id == R.id.mainmenu_maskrouteidirel)
                    MaskedRouteId.add("ireIREL");
            }
            else
            {
                item.setChecked(true);
                int id = item.getItemId();
                
                if (id == R.id.mainmenu_maskrouteiddubl)
                    MaskedRouteId.remove("ireDUBL");
                else if (id == R.id.mainmenu_maskrouteidirel)
                    MaskedRouteId.remove("ireIREL");
            }
        }
        catch (Exception e){}
    }
    
    /**
     * Back does not call super. askForRating either finishes the activity or, at certain use
     * counts, shows the rating dialog first.
     */
    @Override 
    public void onBackPressed()
    {
    	askForRating();
    }
    
    /**
     * Stops the scheduled estimate downloads, logs out the event source and releases GPS and speed
     * detection through appExit. A failure in the termination step is ignored so the rest still
     * runs.
     */
    @Override 
    public void onDestroy()
    {
        super.onDestroy();
        try
		{
        	Config.downloadEstimateTime.terminateScheduledDownloadThread();
		}
		catch(Exception e)
		{
		}
        
        ShowEventAndMotcSourceType.logout();
        appExit();
    }
    
    /**
     * Creates the detector on first use and keeps it for later toggles and for appExit.
     */
    public void performEnableSpeedCamera(boolean enableFlag)
    {
    	if (speedDetectionAPI == null)
    	{
        	speedDetectionAPI = new SpeedCameraDetectionAPI();
    	}
        bSpeedCameraDetectionOpen = enableFlag;
        // Zeroing the timestamp bypasses the 30-second throttle, so reGetGPS builds a tracker now.
        // When enabling, bSpeedCameraDetectionOpen is already true, so that tracker stays running.
        lastGetGPSTime = 0;
        reGetGPS();
        // Config.cityId must be non-empty here, because its first entry is passed to the detector.
        speedDetectionAPI.performEnableSpeedCamera(this, this,  enableFlag, Config.cityId.get(0));
    }

    /**
     * Marks the settings item new (⚡, as the settings list marks its rows) while a DB update or
     * a new display-font item waits there.
     */
    public static void changeMenuIcon()
    {
        // Returns quietly until the options menu exists. This matters because doResumeAction and
        // ProcessFavoriteStopTask can call it before the menu is created.
        if (mMenu == null)
            return;
        MenuItem item = mMenu.findItem(R.id.mainmenu_setting);
        if (item == null)
            return;
        boolean bNew = Config.getDBStatus() || NewMenuItem.readFile().contains(NewMenuItem.DISPLAYFONT);
        // The marker is stripped before it is re-added, so repeated calls never stack it. For
        // example, "Settings⚡" becomes "Settings", then "Settings⚡" again while an update is still
        // waiting.
        String title = item.getTitle().toString().replace("⚡", "");
        item.setTitle(bNew ? title + "⚡" : title);
    }
    
    /**
     * Called from initial()'s worker thread once the kernel is loaded; the setting (or the city
     * default) decides whether favourites show on the main screen.
     */
    public void startShowFavoriteStop()
    {
        // Posts to the main thread because initial() calls this from its worker thread, and an
        // AsyncTask must be created and executed on the main thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (enableShowFavoriteStopOnMainScreen)
                    new ProcessFavoriteStopTask().execute();
            }
        });
    }
    
    /**
     * In the background, waits for the database (up to 1000 × 20 ms = 20 s) and for the event flag
     * (up to 100 × 20 ms = 2 s). Both waits also end on timeout, so what follows can run before
     * the database is ready. Then, on the main thread, it builds MainFavoriteStop; if favourites
     * exist, it shows and animates the panel and starts their downloads.
     */
    private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String>
    {
        @Override 
        protected String doInBackground(Void... paraString) 
        {
            int count = 0;
            while (!ReadBusInfoDB.isInitialized())
            {
                try 
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){}
                    
                if (++count >= 1000)
                    break;
            }

            count = 0;
            while (!ShowEventAndMotcSourceType.bInitialized)
            {
                try 
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){}
            
                if (++count >= 100)
                    break;
            }
            
        	return null;
        }
        
        @Override 
        protected void onPostExecute(String str)
        {
        	// onPostExecute already runs on the main thread, so the block executes at once. Any
        	// exception inside silently skips the rest of the panel setup.
        	runOnUiThread(new Runnable()
            {
                public void run() 
                {
                	try
                	{
	                    changeMenuIcon();
	                    // Assigned before the check so that onResume and onPause see the object
	                    // even when there are no favourites yet.
	                    mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);

	                    if (mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop())
	                    {
	                        ListView lv = null;
	                        ImageView iv = null;
	                        
	        	            if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
	        	            {
	            	            lv = (ListView) activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
	            	            iv = (ImageView) activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
	        	            }
	        	            else
	        	            {
		                        lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
		                        iv = (ImageView) activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
	        	            }
	        	            int imgId;
	        	            // The English hint image is chosen whenever the lower-cased language
	        	            // contains "en".
	        	            if (mLanguage.toLowerCase().contains("en"))
	        	            	imgId = R.drawable.favoritestophinten;
	        	            else
	        	            	imgId = R.drawable.favoritestophint;
	        	            
	        	            llFavoriteStop.setVisibility(View.VISIBLE);
                                            
	                        // The panel background in the layout must be an AnimationDrawable.
	                        // Otherwise the cast fails, and the catch below skips the download and
	                        // the hint.
	                        AnimationDrawable animationDrawable = (AnimationDrawable)llFavoriteStop.getBackground();

	                        animationDrawable.setEnterFadeDuration(500);
	                        animationDrawable.setExitFadeDuration(500);
	                        animationDrawable.start();
	                        
	                        // Starts with 0.0/0.0 rather than the stored position. doResumeAction
	                        // later restarts the download with latitude/longitude.
	                        mainFavoriteStop.startDownloadFavoriteStop(lv, 0.0, 0.0);
		            		
	                        // nShowed counts how often the panel has appeared, kept in storage. A
	                        // missing or unreadable value counts from 0.
	                        String sShowed = RecentShowFavoriteStopHint.readRecentLanguage();
	                        int nShowed = 0;
	                        if (sShowed != null)
	                        {
	                            try { nShowed = Integer.parseInt(sShowed);} catch (Exception e) {}
	                        }
	                        // After the counter reaches 20 it drops back to 10, so it cycles
	                        // through 10..19. Trace: appearances 1, 2, 3 and 10 show the hint and
	                        // 11..19 do not. The twentieth becomes 10 and shows it again, so from
	                        // then on the hint appears every tenth time.
	                        if (++nShowed == 20)
	                        	nShowed = 10;
	                        RecentShowFavoriteStopHint.writeRecentLanguage(nShowed + "");
	                        
	                        if (nShowed <= 3 || (nShowed % 10) == 0)
	                        	ShowDetailInfo.animate(iv, imgId, false, true);
	                            
	                    }
                	}
                	catch (Exception e)
                	{}
                }
            });
        }
    }

    
    /**
     * Starts a speech recognizer for up to three web-search results, with a "zh-tw" preference and
     * a Chinese prompt. The reply comes back to onActivityResult under RESULT_SPEECH. If no
     * recognizer is installed, a short toast is shown instead.
     */
    public void clickSpeech()
    {
        try 
        {
            Intent intent = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請問你要查什麼公車資訊\n(例如: 到士林的公車)");

            startActivityForResult(intent, RESULT_SPEECH);
        } 
        catch (ActivityNotFoundException a) 
        {
            ToastCompat.makeText(getApplicationContext(),
                    "Recognizer not present",
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {}
        catch (Throwable e) {e.printStackTrace();}
    }
    
    /**
     * Opens NearbyActivity at the stored position with a radius extra. A null tab name leaves out
     * the QUERY extra; the callers here pass radii from 1000 to 7000.
     */
    public void nearbySight(String defaultTabName, int radius)
    {
    	Intent intent = new Intent(context, NearbyActivity.class);
    	intent.putExtra(LAGITUDE, latitude);
        intent.putExtra(LOGITUDE, longitude);
        intent.putExtra(LANGUAGE, mLanguage);
        if(defaultTabName != null)
            intent.putExtra(QUERY, defaultTabName);
        
    	intent.putExtra(RADIUS, radius);
        
        context.startActivity(intent); 
    }
    
    /**
     * Stops location updates and the speed detector, then moves the whole task to the background
     * without finishing this activity.
     */
    public void appExit()
    {
        if (gps != null)
        	gps.stopUsingGPS();
        
        if (speedDetectionAPI != null)
        {
            speedDetectionAPI.shutdown();
        }
        
        moveTaskToBack(true);
    }

    /**
     * Returns true when there is no tracker, when the GPS wait has already passed once
     * (gpsInitialized), or when asking the tracker throws. Only a tracker that has not yet passed
     * that first wait is asked isReady().
     */
    public boolean isGPSInitialized()
    {try 
    {
        if (gps != null && !gpsInitialized)
        {
            return gps.isReady();
        }
        return true; 
    } 
    catch (Exception e){}
    return true;
    }
    
    /**
     * Entry point for tile, menu and tab actions; see doClickJobInside for the types. If the
     * database, the event flag and GPS are all ready, the job runs now. Otherwise
     * WaitForDBInitialTask waits and then makes the same choice.
     */
    public void doClickJob(int type)
    {
        if (ReadBusInfoDB.isInitialized() && ShowEventAndMotcSourceType.bInitialized && isGPSInitialized())
        {
            gpsInitialized = true;
            // A forced sync update, or a city accepted by isSupportedGFTSCity, downloads any
            // pending database behind a dialog before the job runs. Other cities start a silent
            // download and run the job at once on the current data.
            if (Config.forceUpdateDBSync
                || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))))
                checkAndDownloadNewDBTaskSync(type);
            else
            {
                checkAndDownloadNewDB();
                doClickJobInside(type);
            }
        }
        else
            new WaitForDBInitialTask(type, false).execute(new String[]{"ok"});
    }
    
    /**
     * Types 0 and 1 refresh the position and run the default NearestBus or NearStop query. Type 2
     * opens RouteInputActivity for a result, 3 opens the favourite list, and 4 refreshes the
     * position and opens the nearby-stop screen. Any other value, such as -1, does nothing.
     */
    public void doClickJobInside(int type)
    {
        if (type == 0)
        {
            ArrayList<String> queryList = DefaultIntention.getDefautIntention("最近一班公車何時來", "NearestBus");
            reGetGPS();
            // Type 1 marks these default-intention queries; the speech and introduction queries in
            // onActivityResult use type 0.
            performQuery(queryList, 1);
        }
        else if (type == 1)
        {
            ArrayList<String> queryList = DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop");
            reGetGPS();
            performQuery(queryList, 1);
        }
        else if (type == 2)
        {
        	Intent intent = new Intent(context, RouteInputActivity.class);
            intent.putExtra(LAGITUDE, latitude);
            intent.putExtra(LOGITUDE, longitude);
            intent.putExtra(LANGUAGE, mLanguage);
            startActivityForResult(intent, RESULT_ROUTESTOP);
        }
        else if (type == 3)
        {// show favorite stop
            showFavoriteStop();
        }
        else if (type == 4)
        {
            reGetGPS();
            showNearbyStop();
        }
         
    }

    
    /**
     * Runs the train job at once when the event flag is set. Otherwise
     * WaitForHostMonsterInitialTask waits up to about 2 s and then runs it anyway.
     */
    public void doClickTrainScheduleJob(String trailType)
    {
        if (ShowEventAndMotcSourceType.bInitialized)
            doClickTrainScheduleJobInside(trailType);
        else
            new WaitForHostMonsterInitialTask(trailType).execute(new String[]{"OK"});
    }
    
    /**
     * FAVORITETRAIN opens the favourite list at mFavoriteStopGroupIndex, which clickTab set. Any
     * other value ("TRA" or "THSR" from the callers) opens TrainActivity with that type and the
     * stored position.
     */
    public void doClickTrainScheduleJobInside(String trailType)
    {
        if (trailType.equals(FAVORITETRAIN))
        {// Show favorite train
            showFavoriteStop();
        }
        else
        {
                reGetGPS();
                Intent intent = new Intent(context, TrainActivity.class);
                intent.putExtra(TRAILTYPE, trailType);
                intent.putExtra(LANGUAGE, mLanguage);
                intent.putExtra(LAGITUDE, latitude);
                intent.putExtra(LOGITUDE, longitude);
                startActivity(intent);
        }
        
    }
    
    /**
     * Runs on the DownloadNewDBTask worker thread after a sync download. It empties both caches
     * and rebuilds the database with the mask list. It then waits up to 1000 × 20 ms = 20 s and
     * clears the pending-update status.
     */
    public void reloadDB()
    {
        try
        {
            ReadBusInfoDB.clear();
            ReadStopInfo.clear();
            
            ArrayList<String> maskedRouteId = MaskedRouteId.readFile();
            // An empty mask file is passed on as null rather than as an empty list.
            if (maskedRouteId != null && maskedRouteId.size() == 0)
                maskedRouteId = null;
            
            // If "wil" is any entry of Config.cityId, the stored masks are replaced by the list
            // GetWillingtonBusData gives for today.
            if (Config.cityId.contains("wil"))
            	maskedRouteId = GetWillingtonBusData.getMaskedRouteIdToday();
            
            ReadBusInfoDB.initialize (Config.sqlDBFile, mLanguage, maskedRouteId);
            int count = 0;
            while (!ReadBusInfoDB.isInitialized())
            {
                try 
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){ e.printStackTrace();}
                    
                if (++count >= 1000)
                    break;
            }
            // Reached however the wait ended, so the status is cleared even when the 20 s limit
            // was hit.
            Config.clearDBStatus();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Set while DownloadNewDBTask runs. A click arriving in that time is dropped by
     * checkAndDownloadNewDBTaskSync rather than queued.
     */
    private boolean bBusyCheckAndDownload = false;
    
    /**
     * Shows a download dialog, then downloads and reloads a pending database in the background.
     * Afterwards it runs the click job for mType and frees the busy flag. The job runs whether or
     * not the download succeeded.
     */
    private class DownloadNewDBTask  extends AsyncTask<String, Void, Boolean>
    {
    	
    	public int mType;
    	
    	public DownloadNewDBTask(int type)
        {
    		mType = type;
        }

        @Override
        protected void onPreExecute() 
        {
            barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (mLanguage.toLowerCase().equals("en"))
                barProgressDialog.setContentView(R.layout.progress_bar_downloaddben);
            else
                barProgressDialog.setContentView(R.layout.progress_bar_downloaddb);
        
        }
        
        @Override 
        protected Boolean doInBackground(String... params) 
        {
            // The status is read again here. reloadDB runs only when downloadDBSync reports
            // success.
            if(Config.getDBStatus())
                if (SettingActivity.downloadDBSync())
                    reloadDB();
            return true;
        }

        @Override 
        protected void onPostExecute(Boolean result)
        {
            if(barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
            
            doClickJobInside(mType);
            
            bBusyCheckAndDownload = false;
        } 
    }
    
    /**
     * Starts DownloadNewDBTask when an update is pending and no download is running. With no
     * pending update, the job runs at once.
     */
    public void checkAndDownloadNewDBTaskSync(int type)
    {
        if(Config.getDBStatus())
        {
            if (!bBusyCheckAndDownload)
            {
                bBusyCheckAndDownload = true;
                new DownloadNewDBTask(type).execute(new String[]{});
            }
        }
        else
            doClickJobInside(type);
    }
    
    /**
     * When an update is pending, starts the silent download through a SettingActivity object built
     * here with the current language. Otherwise it does nothing, and the caller runs its job on
     * the current data.
     */
    public void checkAndDownloadNewDB()
    {
        if(Config.getDBStatus())
        {
            SettingActivity sa = new SettingActivity();
            sa.SetLanguage(mLanguage);
            sa.downloadDraviNiaInSilentMode();
        }
    }

    /**
     * A speech result runs a query with the first recognized phrase after a position refresh. An
     * introduction result runs a query with the returned QUERY string. Both use type 0; other
     * request codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == RESULT_SPEECH) 
        {
            if (resultCode == RESULT_OK) {
                // Only the first result reaches the toast and the query. An empty list therefore
                // shows an empty toast and runs no query.
                ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String text = "";
                int count = 0;
                // only the first recognized result is shown
                Iterator<String> iterator = matches.iterator();
                if (iterator.hasNext())
                {
                    String result = iterator.next();
                    if (count > 0)
                        text += ",";
                      
                    text += result;
                }
                
                ToastCompat.makeText(context,
                            text,
                            Toast.LENGTH_LONG).show();
                
                if (matches.size() > 0)
                {
                    ArrayList<String> queryList = new ArrayList<String>();
                    queryList.add(matches.get(0));
                    
                    reGetGPS();
                    performQuery(queryList, 0);
                }
            }
        }
        else if (requestCode == RESULT_INTRODUCTION)
        {
            if (resultCode == RESULT_OK)
            {
                String query = data.getStringExtra(QUERY);
                ArrayList<String> queryList = new ArrayList<String>();
                queryList.add(query);
                performQuery(queryList, 0);
            }
        }
    }
    
    /**
     * Uses the live tracker's position when there is one; otherwise the stored latitude/longitude
     * stay in use. The list is sent in its toString form, so a list holding abc is passed as
     * "[abc]".
     */
    public void performQuery(ArrayList<String> query, int type)
    {
        // Get the GPS data
        if (gps != null && gps.canGetLocation())
        {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
       QueryTask queryTask = new QueryTask();
       queryTask.doQuery(context, activity, type, query.toString(), latitude, longitude, mLanguage);
        
    }
    
    /**
     * Reads a fresh fix from the live tracker, geocodes it into mAddress and shows it with a
     * tap-to-refresh prefix, plus a notice when speed detection is on. With no tracker or no fix,
     * it shows the GPS-off message and leaves mAddress unchanged.
     */
    public void showPosition()
    {
    	if (tvAddress != null)
    	{
        	FontFace.setFont(mLanguage, context, tvAddress);
        	if (gps != null && gps.canGetLocation())
        	{
	    		latitude = gps.getLatitude();
	        	longitude = gps.getLongitude();
	        	// getAddress calls the Geocoder on the calling thread and gives "" when nothing is
	        	// found.
	        	String address = getAddress(latitude,longitude);
	        	mAddress = address;
	        	if (SpeedCameraDetection.getOnOff())
                {
                    if (mLanguage.equals("En"))
                        address += "(Speed camera detection is enabled)";
                    else
                        address += Translation.translation("(測速照相機偵測已啟動)");
                }
	        	
	        	if (mLanguage.equals("En"))
	        	{
	        		tvAddress.setText("Click to reset GPS: " + address);
	        	}
	        	else
                tvAddress.setText(Translation.translation("按此重新定位: " + address));
        	}
    		else
    		{
    			tvAddress.setText(Translation.translation("GPS裝置未開啟,無法定位!"));
    		}
    	}
    }
    
    /**
     * Rebuilds the label from the cached mAddress without touching GPS or the Geocoder. The
     * argument decides the notice, not the stored switch, so the caller can pass the state it is
     * about to apply.
     */
    public void showPosition2(boolean bSpeedCameraDetection)
    {
        if (tvAddress != null)
        {
            String address = mAddress;
            if (bSpeedCameraDetection)
            {
                if (mLanguage.equals("En"))
                    address += "(Speed Camera detection enabled)";
                else
                    address += Translation.translation("(測速照相機偵測已啟動)");
            }
            
            if (mLanguage.equals("En"))
            {
                tvAddress.setText("Click to reset GPS: " + address);
            }
            else
                tvAddress.setText(Translation.translation("按此重新定位: " + address));
        }
    }

    /**
     * Asks the Geocoder for one result, in an English or Traditional Chinese locale, and returns
     * its first address line. No result or an IOException gives an empty string.
     */
    public String getAddress(double latitude,double longitude)
    {
        String returnAddress = "";
        Geocoder gc = null;
        if (mLanguage.equals("En")) 
        	gc = new Geocoder(this, Locale.ENGLISH);  // create a Geocoder object
        else
        	gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);  // create a Geocoder object
        	
        try 
        {
            List<Address> lstAddress = gc.getFromLocation(latitude, longitude, 1);
            if (lstAddress != null && lstAddress.size() > 0)
            {
                returnAddress = lstAddress.get(0).getAddressLine(0);
            }
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    
        return returnAddress;
    }

    public void initial()  // Initializes location, map resources and the kernel
    {
        // Initial GPS module
        initialLocationService();
        
        this.initializeGoogleMapResource();
        
        // The new-version flag only chooses which progress layout appears while
        // DBResource.initialKernel runs.
        bNewVersion = DBResource.readConfigAndNewVersion(context);
        
        barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
        barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        if (bNewVersion)
        {
	        if (mLanguage.equals("En"))
	        	barProgressDialog.setContentView(R.layout.progress_bar_newversionen);
	        else
	        	barProgressDialog.setContentView(R.layout.progress_bar_newversion);
        }
        else
        	barProgressDialog.setContentView(R.layout.progress_bar);
        
        // Kernel loading runs off the main thread so onCreate can return. The worker then
        // dismisses the progress dialog and calls startShowFavoriteStop, which hands the panel
        // work back to the main thread.
        Thread dThread = new Thread(new Runnable () {

            @Override
            public void run ()
            {
            	DBResource.initialKernel(context, mLanguage);
                
                // In debug configuration, it also asks for permission to write external storage.
                if(Config.bDEBUG)
                {
                	GetPermission gp = new GetPermission();
                	gp.requestWriteExternalStorage(context, activity);
                }
                
                if (barProgressDialog != null && barProgressDialog.isShowing())
                {
                    barProgressDialog.dismiss();
                }
                startShowFavoriteStop();
            }
        });
        dThread.start();
    }
    
    /**
     * The tracker is created only if fine location is already granted. Otherwise gps stays null
     * until onRequestPermissionsResult creates it.
     */
    public void initialLocationService()
    {
        try
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) 
                gps = new GPSTracker(this, null);
        }
        catch (Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        // Only the location request code is handled. The tracker is created when the first requested
        // permission was granted.
        case GetPermission.PERMISSIONS_REQUEST_CODE_LOCATION:
        {
            try
            {
                // An empty result array, which Android delivers when the request is interrupted,
                // leaves gps unchanged.
                if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED)
                {
                    gps = new GPSTracker(context, null);
                }
            }
            catch (Exception e)
            {}
            break;
        }
        }
    }
    
    /**
     * Static accessors for the instance stored in onCreate. They return null before the first
     * onCreate.
     */
    public static Context getContext()
    {
    	return context;
    }
    
    public static Activity getActivity()
    {
        return activity;
    }

    /**
     * Runs once through timerAds after onCreate. It clears the address placeholder and hides the
     * ad view.
     */
    public void initialGPSandAds()
    {
        GPSInitial();        
        hideAds();

    }
    
    public void GPSInitial() 
	{
		tvAddress.setText("");
	}
    
    
    /**
     * The layout must contain adView, since the lookup and cast are not checked.
     */
    public void hideAds()
    {
    	((AdView)this.findViewById(R.id.adView)).setVisibility(View.GONE);
    }
	
	/**
	 * Refreshes the position at most once per 30 s. A refresh replaces the tracker, then reads its
	 * fix or stores 0.0/0.0. It also updates the address line and shows a toast when no fix is
	 * available.
	 */
	public void reGetGPS()
	{
		long now = System.currentTimeMillis();
		// Example: after a refresh at t = 100000 ms, calls before 130000 ms return with no effect
		// and the coordinates keep their old values. performEnableSpeedCamera zeroes
		// lastGetGPSTime to force a refresh, and reGetGPSNow sets it to now.
		if (lastGetGPSTime == 0 || (now - lastGetGPSTime) >= 30000)
		{
			lastGetGPSTime = now;
			if (gps != null)
	        	gps.stopUsingGPS();
			tvAddress.setText("定位中");
			// A new tracker is built each time, with the simulated location applied when
			// configured, so the fix read next is fresh.
			gps = new GPSTracker(this, null);
			if (mUseSimulatedMyLocation)
				gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
			
			if (gps != null && gps.canGetLocation())
			{
	        	latitude = gps.getLatitude();
	        	longitude = gps.getLongitude();
			}
			else
			{
				this.latitude = 0.0;
				this.longitude = 0.0;
			}
			
			showPosition();

			if (gps == null || !gps.canGetLocation())
			{// Notify user to open GPS/LBS device
				if (mLanguage.equals("En"))
					ToastCompat.makeText(this, Translation.translation("GPS device not opened!"), Toast.LENGTH_SHORT).show();
				else
					ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
			}
				
			// Speed-camera detection needs continuous updates, so the tracker is kept only in that
			// case. Otherwise it is stopped and cleared, and later readers fall back to the stored
			// coordinates.
			if (gps != null && !bSpeedCameraDetectionOpen)
			{
	        	gps.stopUsingGPS();
	        	gps = null;
			}
		}
	}
	
	/**
	 * Tile listeners, attached in onCreate according to the city. Each one forwards to a click job
	 * or to a train or nearby screen.
	 */
	View.OnClickListener clickNearBus = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            doClickJob(0);
        }
    };
    
    View.OnClickListener clickNearStop = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	doClickJob(1);
        }
    };
    
    /**
     * Tapping the address bypasses the throttle by calling reGetGPSNow.
     */
    View.OnClickListener clickMyLocation = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            reGetGPSNow();
        }
    };
    
    View.OnClickListener clickTRA = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	doClickTrainScheduleJob("TRA");
        }
    };
    
    View.OnClickListener clickHSR = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	doClickTrainScheduleJob("THSR");
        }
    };
    
    /**
     * Opens NearbyActivity with no preset tab and a radius of 1000.
     */
    View.OnClickListener clickLocationRoute = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	reGetGPS();
        	nearbySight(null, 1000);
        }
    };
    
    /**
     * Serves as the route tile for "hkb": it refreshes the position and opens the location-route
     * view at the cached address.
     */
    View.OnClickListener clickLocationRouteReal = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            reGetGPS();
            ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
        }
    };
    
    View.OnClickListener clickQuestion = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	 Intent intent = new Intent(getContext(), IntroductionActivity.class);
             startActivityForResult(intent, RESULT_INTRODUCTION);
        }
    };
    
    View.OnClickListener clickRouteInput = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	doClickJob(2);
        }
    };

    View.OnClickListener clickExit = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	appExit();
        }
    };
    
    /**
     * Shows a progress dialog and waits up to 100 × 50 ms = 5 s for isGPSInitialized. It then
     * reads the fix in reGetGPSNowPostTask on the main thread.
     */
    private class GetGPSTask  extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected void onPreExecute() 
        {
            barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
        @Override 
        protected Boolean doInBackground(String... params) 
        {
            try
            {
                int count = 0;
                // Ends at once when gpsInitialized is already true, because isGPSInitialized then
                // returns true without asking the new tracker.
                while (!isGPSInitialized())
                {
                    try 
                    {
                        Thread.sleep(50);
                    } catch (InterruptedException e){ e.printStackTrace();}
                    
                    if (++count >= 100)
                    {
                        break;
                    }
                }
            }
            catch (Exception e){}
            
            return true;
        }

        @Override 
        protected void onPostExecute(Boolean result)
        {
            if(barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
       
            reGetGPSNowPostTask();
        } 
    }
    
    /**
     * Unthrottled refresh. Recording now as the last refresh time makes reGetGPS wait another 30
     * s. It replaces the tracker and lets GetGPSTask give it time before the fix is read.
     */
    public void reGetGPSNow()
    {
        long now = System.currentTimeMillis();
            lastGetGPSTime = now;
            if (gps != null)
                gps.stopUsingGPS();
            tvAddress.setText("定位中");
            gps = new GPSTracker(this, null);
                new GetGPSTask().execute(new String[]{});
    }
    
    public void reGetGPSNowPostTask()
    {
        try
        {
            // The simulation is applied after the wait, just before the fix is read from the
            // tracker that reGetGPSNow created.
            if (mUseSimulatedMyLocation)
                gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
            
            if (gps != null && gps.canGetLocation())
            {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
            }
            else
            {
                this.latitude = 0.0;
                this.longitude = 0.0;
            }
            
            showPosition();

            if (gps == null || !gps.canGetLocation())
            {// Notify user to open GPS/LBS device
            	ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
            }
            if (gps != null)
            {
                // Location type 1 also gets a toast warning that indoor fixes are less accurate.
                if (gps.getLocationType() == 1)
                {
                    if (mLanguage.equals("En"))
                        ToastCompat.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT).show();
                    else
                        ToastCompat.makeText(this, Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT).show();
                }
            }
                
            // Same release rule as reGetGPS: the tracker is kept only while speed detection is
            // open.
            if (gps != null && !bSpeedCameraDetectionOpen)
            {
                gps.stopUsingGPS();
                gps = null;
            }
        }
        catch (Exception e){}
    }
    
    /**
     * Counts back presses in the "progress" preferences. Counts 3, 5, 10, 50, 100, 200 and 300
     * show the rating dialog, and any other count finishes the activity. For example, the third
     * press asks and the fourth exits.
     */
    public void askForRating()
    {
        SharedPreferences prefs = getSharedPreferences("progress", 0);
        int appUsedCount = prefs.getInt("appUsedCount", 0);
        appUsedCount++;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appUsedCount", appUsedCount);
        editor.apply();
        
        if (appUsedCount == 3 || appUsedCount == 5 || appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100 || appUsedCount == 200 || appUsedCount == 300)
        {
            //Calling AlertDialog to ask for rating...
            AskForRating(appUsedCount);
        }
        else
            finish();
    }

      
      /**
       * The positive button opens this package's store page through a market URI, only when some
       * installed app can handle it, and leaves the activity open. The negative button finishes
       * the activity.
       */
      private void AskForRating(int _appUsedCount)
      {
          AlertDialog.Builder alert = new AlertDialog.Builder(this);
          String titlePositive = "";
          String titleNegative = "";
          String msg = "";
          
          if (mLanguage.equals("En"))
          {
              alert.setTitle("Please rate us");
              titlePositive = "Go ahead";
              titleNegative = "Later";
              msg = "Thank you for using this APP. If you like this APP, please rate for us. Your comments are very important for us.";
          }
          else
          {
              alert.setTitle(Translation.translation("請給予評分"));
              titlePositive = Translation.translation("前往給分");
              titleNegative = Translation.translation("現在先不用");
              msg = Translation.translation("謝謝您使用本APP 如果您喜歡這個APP 請幫我們評語及給分 我們非常重視您的寶貴意見");
          }
          
          alert.setMessage(msg);

          alert.setPositiveButton(titlePositive, new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int whichButton) 
              {
                  Uri uri=Uri.parse("market://details?id="+getApplicationContext().getPackageName());
                  Intent rateAppIntent=new Intent(Intent.ACTION_VIEW, uri);
                  if(getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0)
                    startActivity(rateAppIntent);

              }
          });

          alert.setNegativeButton(titleNegative, new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int which)
              {
                  // close this activity
                  finish();
              }
          });

          alert.show();
      }
      
      /**
       * Reads the simulatedlocation string resource as "lat,lng". For example, "1.5,2.5" gives
       * simulatedLat 1.5 and simulatedLog 2.5 and turns simulation on. An empty resource or any
       * parse failure leaves simulation off.
       */
      public void simulatedMyLocation()
      {
      	String location = getResources().getString(R.string.simulatedlocation);
          if (location != null && !location.isEmpty())
          {
        	  try
        	  {
        		  String[] temp = location.split(",");
        		  simulatedLat = Double.parseDouble(temp[0]);
        		  simulatedLog = Double.parseDouble(temp[1]);
        		  mUseSimulatedMyLocation = true;
        	  }catch(Exception e){}
          }
      }
      
      /**
       * Timer task that moves its work to the main thread, because initialGPSandAds touches views.
       */
      public class timerAds extends TimerTask{

          @Override
          public void run() {
              runOnUiThread(new Runnable() {
                  @Override
                  public void run(){
                          initialGPSandAds();
                  }
              });
          }
      }

	/**
	 * Runs on a background thread so that MapView creation does not hold up onCreate. Failures are
	 * only printed.
	 */
	public void initializeGoogleMapResource()
	{
        Thread dThread = new Thread(new Runnable () {

            @Override
            public void run ()
            {
				try
				{
					// create and release a MapView once to warm up the map resources
					MapView mv = new MapView(getApplicationContext());
		            mv.onCreate(null);
		            mv.onPause();
		            mv.onDestroy();
				}
				catch (Exception e)
				{
						e.printStackTrace();
				}
            }
        });
        
        dThread.start();
		
	}
	
	/**
	 * Opens ArrivalTimeActivity in favourite-only mode for the group in mFavoriteStopGroupIndex.
	 * It passes an empty stop list and a position taken from a short-lived tracker of its own.
	 */
	public void showFavoriteStop()
    {
    	try
    	{
    		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
            Intent intent = new Intent(this, ArrivalTimeActivity.class);
            
            double lat = 0.0;
            double log = 0.0;
            try
            {
                // This local tracker shadows the field, so the field gps is not touched. Without a
                // fix the extras carry 0.0/0.0, and the tracker is stopped before the activity
                // starts.
                GPSTracker gps = new GPSTracker(this, null);
                if (mUseSimulatedMyLocation)
                    gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);
                if (gps != null && gps.canGetLocation())
                {
                    lat = gps.getLatitude();
                    log = gps.getLongitude();
                }
                gps.stopUsingGPS();
            }
            catch (Exception e){}
            // These extras use literal keys ("Lagitude", "Logitude", "Language" and others) rather
            // than the class constants, so the receiver must read these exact strings.
            intent.putExtra("Lagitude", lat);
            intent.putExtra("Logitude", log);
            intent.putExtra("StopInfoList", stopInfoList);
            intent.putExtra("favoriteStopGroupIndex", mFavoriteStopGroupIndex);
            intent.putExtra("Query", "FAVORITESTOPONLY");
            intent.putExtra("Language", mLanguage);
            startActivity(intent);
    	}
    	catch (Exception e){}
    }
    
    /**
     * Once the user has ticked never-show-again, only a short toast appears. Otherwise a
     * non-cancelable dialog shows the text for the current language, with a never-show-again box
     * and a confirm button.
     */
    public void showBusTrackerServiceAlertMessage(final String msgTw, final String msgEn)
    {
        try
        {
            String noteMsg = RecentBusTrackerServiceAlert.readRecentLanguage();
            
            if (noteMsg != null)
            {
                ToastCompat.makeText(context,Translation.translation(mLanguage, "公車何時來功能顯示於通知狀態列中", "Bus Tracker function is shown on notification toolbar"), Toast.LENGTH_SHORT).show();
            }
            else
            {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                LayoutInflater inflater = activity.getLayoutInflater();

                // Can not be cancelled
                builderSingle.setCancelable(false);
                builderSingle.create();
                // Inflate the custom layout/view
                final View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
                builderSingle.setView(dialogView);
                TextView textView = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
                textView.setText(Translation.translation(mLanguage, msgTw, msgEn));
                
                CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
                cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
                
                Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm); 
                btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
                // The checkbox is stored as the button's tag so that the click handler can read it
                // from the clicked view.
                btn.setTag(cb);
                
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        final Button btn = (Button) arg0;
                        CheckBox cb = (CheckBox) btn.getTag();
                        if (cb.isChecked())
                            RecentBusTrackerServiceAlert.writeRecentLanguage("1");
                        // The dialog field is assigned from show() below, and the button can only
                        // be clicked after that assignment.
                        dialogXiaoMi.dismiss();
                    }
                 });

                
                View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
                TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
                tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
                builderSingle.setCustomTitle(customTitle);

                dialogXiaoMi = builderSingle.show();
            }
        }
        catch (Exception e){}
    }
    
    /**
     * Dialog from showBusTrackerServiceAlertMessage, kept so its button can dismiss it.
     */
    public Dialog dialogXiaoMi;
    /**
     * allTabNames lists the tab titles in tab order, without the trailing hidden tab. clickTab
     * uses its size to ignore that hidden tab.
     */
    TabHost mTabHost;
    ArrayList<String> allTabNames;
    
    /**
     * Removes every tab view with the change listener detached, so moving the current tab during
     * removal does not open a favourite group. clickTab is attached again afterwards.
     */
    public void clearTab()
    {
        try
        {
            TabHost.OnTabChangeListener backuplistener = null;
            mTabHost.setOnTabChangedListener(backuplistener);

            // Each pass removes the first tab view, until the widget reports zero tabs.
            while (true)
            {
                int nTabs = mTabHost.getTabWidget().getTabCount();
                if (nTabs == 0)
                    break;
                
                mTabHost.setCurrentTab(0);
                mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
            }
            mTabHost.setOnTabChangedListener(clickTab);
        }
        catch (Exception e){}
    }
    
    /**
     * Tab index of the last non-empty group chosen in clickTab, passed on by showFavoriteStop.
     * Index 0 is the All tab.
     */
    int mFavoriteStopGroupIndex = 0;
    
    /**
     * Rebuilds the tab row: "All" at 0, one tab per favourite folder, then TRA and THSR tabs for
     * "any", and last an invisible tab. Selecting the invisible tab means no real tab starts
     * selected. With two folders under "any", the indices are All 0, folders 1–2, TRA 3, THSR 4
     * and hidden 5.
     */
    public void showTab()
    {
        try
        {
            allTabNames = new ArrayList<String>();
            
            ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList = FavoriteStop.getFolder();
            allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
            for (FavoriteStop.FavoriteStopFolderInfo f : favoriteStopFolderList)
            {
                if (mLanguage.toLowerCase().startsWith("en"))
                    allTabNames.add(f.getEnglish());
                else
                    allTabNames.add(f.getChinese());
            }
              
            // These stay -1 outside "any", so no tab index matches them in the icon loop or in
            // showHideTabWidget.
            int traIndex = -1;
            int thsrIndex = -1;
            if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
            {
                traIndex = allTabNames.size();
                allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
                thsrIndex = allTabNames.size();
                allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
            }
        
            // Existing tabs are cleared first, so a rebuild after a language or folder change does
            // not append a second set.
            if(mTabHost.getTabWidget().getTabCount() > 0)
                clearTab();

            for(int i = 0; i < allTabNames.size(); i++)
            {
                String name = allTabNames.get(i);
                TabHost.TabSpec photospec = mTabHost.newTabSpec(name);
              
                photospec.setIndicator(name); 
                photospec.setContent(R.id.lvMain); // the lvMain is what mTabHost is included
                mTabHost.addTab(photospec);
            }
              
            TabWidget viewWidget = mTabHost.getTabWidget();
            viewWidget.setDividerDrawable(null);                        //不要divider
            viewWidget.setBackgroundColor(Color.parseColor("#55aabb"));
              
            for(int i=0;i<allTabNames.size();i++)
            {
                View view = viewWidget.getChildAt(i);
                TextView x = (TextView)view.findViewById(android.R.id.title);
                // Tab height is 50 converted with ShowDetailInfo.toPixel. English uses the small
                // text size and Chinese the medium one.
                view.getLayoutParams().height = ShowDetailInfo.toPixel(context, 50);
                x.setTextColor(Color.parseColor("#ffffff"));                       
                if (mLanguage.toLowerCase().startsWith("en"))
                    x.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                else
                    x.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_medium_material));
                // All, TRA and THSR share the favourite icon. Folder tabs 1..n use their folder's
                // icon, and a null icon becomes resource 0, meaning none.
                if (i == 0|| i == traIndex || i == thsrIndex)
                    x.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
                else if(i <= favoriteStopFolderList.size())
                {
                    Integer icon = favoriteStopFolderList.get(i - 1).getIcon();
                    if(icon == null)
                    	icon = 0;
                       
                    x.setCompoundDrawablesWithIntrinsicBounds(icon.intValue(), 0, 0, 0);
                }
                    
                x.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                x.setAllCaps(false);
                x.setTypeface(null, Typeface.NORMAL);
            }
            // The hidden tab's index equals allTabNames.size(), so clickTab's range check ignores
            // it.
            int hiddenTabIndex = allTabNames.size();
            TabHost.TabSpec photospec = mTabHost.newTabSpec("");
            photospec.setIndicator("");
            photospec.setContent(R.id.lvMain);
            mTabHost.addTab(photospec);
            mTabHost.getTabWidget().getChildTabViewAt(hiddenTabIndex).setVisibility(View.GONE);
            try
            {
            	mTabHost.setCurrentTab(hiddenTabIndex); // select the hidden tab so that no visible tab is selected
            }
            catch (Exception e){}
            // Attached after the hidden tab is selected. A tap on any visible tab, including All,
            // is then a change and reaches clickTab.
            mTabHost.setOnTabChangedListener(clickTab);
            showHideTabWidget(mTabHost, mLanguage, traIndex, thsrIndex);
        }
        catch (Exception e)
        {e.printStackTrace();}
	
    }

    /**
     * For "any", hides the All tab, every folder tab with no stops, and the TRA or THSR tab when
     * it has no saved trains. It hides the whole row only when all three sources are empty. For
     * other cities it hides the row when there are no folders and does not make it visible again
     * in that branch.
     */
    public static void showHideTabWidget(TabHost mTabHost, String mLanguage, int traIndex, int thsrIndex)
    {
        try
        {
            ArrayList<String> traFavoriteStops = FavoriteTrain.getFavoriteStopList(mLanguage, "TRA");
            ArrayList<String> thsrFavoriteStops = FavoriteTrain.getFavoriteStopList(mLanguage, "THSR");
            
            ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList = FavoriteStop.getFolder();
            HashMap<String, String> allFavoriteStops = FavoriteStop.readFavoriteStop();
            if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
            {
                for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); ++i)
                {
                    if (i == 0)
                    {
                        mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
                    }
                    else if (i > 0 && i <= favoriteStopFolderList.size())
                    {
                        HashMap<String, String> groupFavoriteStops = FavoriteStop.readFavoriteStop(favoriteStopFolderList.get(i-1).getFolder());
                        if(groupFavoriteStops.size() == 0)
                            mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
                    }
                    else if(i == traIndex)
                    {
                        if (traFavoriteStops.size() == 0)
                            mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
                    }
                    else if(i == thsrIndex)
                    {
                        if (thsrFavoriteStops.size() == 0)
                            mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
                    }
                }
                
                if (allFavoriteStops.size() == 0 && traFavoriteStops.size() == 0 && thsrFavoriteStops.size() == 0)
                    mTabHost.getTabWidget().setVisibility(View.GONE); 
                else
                    mTabHost.getTabWidget().setVisibility(View.VISIBLE); 
            }
            else
            {
                if (favoriteStopFolderList.size() == 0)
                    mTabHost.getTabWidget().setVisibility(View.GONE); 
            }
        }
        catch (Exception e){}
    }
    
    /**
     * Opens the group of the tapped tab. Index 0 reads all favourites, the two indices after the
     * folders read TRA or THSR trains, and any other index reads that folder. An empty group gives
     * a toast; otherwise the index is stored and the train or stop favourites open.
     */
    TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener()
    {

        @Override
        public void onTabChanged(String tabId)
        {
            try{
                int index = mTabHost.getCurrentTab();
                if (index >= 0 && index < allTabNames.size())
                {
                    ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList = FavoriteStop.getFolder();
                    
                    // Derived from the folder count: with n folders, TRA is n + 1 and THSR is n +
                    // 2, matching showTab under "any". For other cities these indices lie outside
                    // allTabNames and never match.
                    int traIndex = favoriteStopFolderList.size() + 1;
                    int thsrIndex = favoriteStopFolderList.size() + 2;
                    HashMap<String,String> favoriteStop = new HashMap<String,String>();
    
                    ArrayList<String> favoriteTrain = new ArrayList<String>();
                    String groupName = "";
    
                    if (index == 0)
                    {
                        favoriteStop = FavoriteStop.readFavoriteStop();
                        if (mLanguage.toLowerCase().startsWith("en"))
                            groupName = "All";
                        else
                            groupName = "全部";
                    }
                    else if(index == traIndex)
                    {
                        favoriteTrain = FavoriteTrain.getFavoriteStopList(mLanguage, "TRA");
                        groupName = Translation.translation(mLanguage, "台鐵", "TRA");
                    }
                    else if(index == thsrIndex)
                    {
                        favoriteTrain = FavoriteTrain.getFavoriteStopList(mLanguage, "THSR");
                        groupName = Translation.translation(mLanguage, "高鐵", "THSR");
                    }
                    else
                    {
                        String folderName = favoriteStopFolderList.get(index - 1).getFolder();
                        
                        favoriteStop = FavoriteStop.readFavoriteStop(folderName);
                        if (mLanguage.toLowerCase().startsWith("en"))
                            groupName = favoriteStopFolderList.get(index - 1).getEnglish();
                        else
                            groupName = favoriteStopFolderList.get(index - 1).getChinese();
                    }
                    // The toast names the group in the current language and tells the user it has
                    // no favourites yet.
                    if (favoriteStop.size() <= 0 && favoriteTrain.size() <= 0)
                    {
                        ToastCompat.makeText(context, Translation.translation(mLanguage, groupName + " 群組中尚未加入常用路線/站牌", "No favorite route/stop in group " + groupName), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Stored before the job so that showFavoriteStop, reached through either
                        // path, opens this group.
                        mFavoriteStopGroupIndex = index;
                        if (index == thsrIndex || index == traIndex)
                            doClickTrainScheduleJob(FAVORITETRAIN);
                        else
                            doClickJob(3);
                    }
                }
            }
            catch (Exception e){}
        }
        
    };
    
    /**
     * Opens MainNearStopActivity with the stored position and cached address. Its callers refresh
     * the position first.
     */
    public void showNearbyStop()
    {
        try
        {
            Intent intent = new Intent(context, MainNearStopActivity.class);
            intent.putExtra(LANGUAGE, mLanguage);
            intent.putExtra(LAGITUDE, latitude);
            intent.putExtra(LOGITUDE, longitude);
            intent.putExtra(ADDRESS, mAddress);

            startActivity(intent);
        }
        catch(Exception e){}
    }
    
    /**
     * Works in two modes. With mDoInitial, it clears the database, rebuilds it with the current
     * language and masks, waits for it, and runs nothing afterwards. Without it, it waits for the
     * database (up to 20 s), the event flag (up to 2 s) and GPS (up to 100 × 40 ms = 4 s), starts
     * a silent update for cities that use one, and then runs the click job mType.
     */
    private class WaitForDBInitialTask extends AsyncTask<String, Void, Boolean>
    {
        public int mType = -1;
        public boolean mDoInitial = false;
            
        public WaitForDBInitialTask(int type, boolean doInitial)
        {
            mType = type;
            mDoInitial = doInitial;
        }
        
        @Override
        protected void onPreExecute() 
        {
            barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
        @Override
        protected Boolean doInBackground(String... params) 
        {
            int count = 0;
            ReadBusInfoDB.log("waiting for DB complete start...");
            
            if (mDoInitial)
            {
                ReadBusInfoDB.clear();
                ReadStopInfo.clear();
                
                ArrayList<String> maskedRouteId = MaskedRouteId.readFile();
                if (maskedRouteId != null && maskedRouteId.size() == 0)
                    maskedRouteId = null;
                
                if (Config.cityId.contains("wil"))
                	maskedRouteId = GetWillingtonBusData.getMaskedRouteIdToday();
                
                ReadBusInfoDB.initialize(Config.sqlDBFile, mLanguage, maskedRouteId);
            }
            while (!ReadBusInfoDB.isInitialized())
            {
                try 
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){ e.printStackTrace();}
                    
                if (++count >= 1000)
                {
                    break;
                }
            }

            ReadBusInfoDB.log("DB complete!!");
            
            if (!mDoInitial)
            {
                ReadBusInfoDB.log("waiting for Hostmonster complete start...");
                count = 0;
                while (!ShowEventAndMotcSourceType.bInitialized)
                {
                    try 
                    {
                        Thread.sleep(20);
                    } catch (InterruptedException e){ e.printStackTrace();}
                
                    if (++count >= 100)
                        break;
                }
                ReadBusInfoDB.log("Hostmonster completed!!!!");

                // Cities without the sync download path get the silent update started here, posted
                // to the main thread.
                if (!(Config.forceUpdateDBSync
                    || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run() 
                        {
                            checkAndDownloadNewDB();
                        }
                    });
                }
                
                ReadBusInfoDB.log("waiting for GPS complete start...");
                count = 0;
                while (!isGPSInitialized())
                {
                    try 
                    {
                        Thread.sleep(40);
                    } catch (InterruptedException e){ e.printStackTrace();}
                    
                    if (++count >= 100)
                    {
                        break;
                    }
                }
                ReadBusInfoDB.log("GPS completed!!");
            }

            // Set in both modes, so later calls to isGPSInitialized stop asking the tracker.
            gpsInitialized = true;
            return true;
        }
        
        @Override 
        protected void onPostExecute(Boolean result)
        {
            if(barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
            
            // Makes the same choice as doClickJob once ready: for sync cities, download first; for
            // the others, run the job directly, since their silent update was already started.
            if (!mDoInitial)
            {
                        if (Config.forceUpdateDBSync
                            || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))))
                    checkAndDownloadNewDBTaskSync(mType);
                else
                	doClickJobInside(mType);
            }
            
        } 
    }
    
    /**
     * Waits up to 100 × 20 ms = 2 s for the event flag behind a progress dialog. It then runs the
     * train job for mTrailType whether or not the flag came up.
     */
    private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean>
    {
        public String mTrailType = "";
            
        public WaitForHostMonsterInitialTask(String tailType)
        {
            mTrailType = tailType;
        }
        
        @Override
        protected void onPreExecute() 
        {
            barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
        @Override
        protected Boolean doInBackground(String... params) 
        {
            int count = 0;
            while (!ShowEventAndMotcSourceType.bInitialized)
            {
                try 
                {
                    Thread.sleep(20);
                } catch (InterruptedException e){ e.printStackTrace();}
                    
                if (++count >= 100)
                    break;
            }
            
            return true;
        }

        @Override 
        protected void onPostExecute(Boolean result)
        {
            if(barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
            
            doClickTrainScheduleJobInside(mTrailType);
        } 
    }
    
}
