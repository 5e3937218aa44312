/*
 * Runs the route search screen: the user types a route or stop name, or taps buttons on a custom
 * on-screen keypad, and sees matching routes, stops and places of interest in a list, then opens
 * route, stop, map or transit-line screens. Keypad taps either edit the search box, which fires
 * twChanged and then showRouteList, or expand a labelled group through Translation into
 * showGroupRouteNames. Every list builder replaces the shared adapter and attaches
 * lvclickRouteList, which dispatches on special routeId values such as "POI", "POIDESC", "MRTLINE"
 * and "STOPID". Menu items filter rail or ferry lines, and a hot-line item swaps the list for a
 * web view that is filled in the background and calls back through a JavaScript interface.
 * Place-of-interest entries are compound strings split on "#", "!" and "@" by several helpers that
 * must agree on that format.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystem.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentMode;
import com.calretro.busquerysystem.recentinfo.RecentRoute;
import com.calretro.busquerysystem.recentinfo.RecentShowEstimateTimeType;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback so the map fragment in the place-of-interest dialog can hand its
 * GoogleMap back to this activity, which then draws the chosen stop's marker.
 */
public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback
{
	/**
	 * Reentrancy guard for twChanged: while true, text changes made by this class, such as
	 * clearing the box after a route click or replacing a command word, do not start another
	 * search.
	 */
	boolean skipOnChange = false;
	/**
	 * Defaults to "Zh_tw" and is overwritten from the "Language" extra in onCreate; other methods
	 * only test whether its lowercase form contains "en" to pick English layouts and menus.
	 */
	String mLanguage = "Zh_tw";
	
	/**
	 * Selects which keypad panel is visible: 0 shows LinearLayout2 and 1 shows
	 * LinearLayoutKeyboard2; the "其它" button flips it with 1 - value, so it only ever holds 0 or
	 * 1.
	 */
	int activeKeyboardSet = 0;
    public EditText edRouteName;
    public ListView lvRouteList;
    LinearLayout llWebView;
    LinearLayout llListView;
    
    /**
     * Replaced by every list builder; after onCreate it holds the recent-route adapter, and the
     * font-size refresh paths still check it for null before use.
     */
    AdaptorSearchRouteList adapter = null;
    AdaptorRouteDemo2 adapterRouteDemo;
    Dialog dialogRouteDemo;
    /**
     * Caller-supplied position from the "lagitude"/"logitude" extras; 0,0 means none was passed,
     * and searchStopOnMap then tries GPS and stores the result back here.
     */
    double lat, log;	

    public Context mContext;
    public Activity mActivity;
    public String mSearchText;
    
    /**
     * Saved in onCreateOptionsMenu so the font-size icon can be refreshed later; it is null until
     * the menu has been created, and changeFontSizeIcon catches the resulting exception.
     */
    Menu mMenu;
    AlertDialog.Builder builderSingle;
    /**
     * The place-of-interest dialog currently shown; the "routes" button inside it dismisses this
     * field before listing routes.
     */
    Dialog dialog;
    /**
     * Inflated once on the first place-of-interest click and reused afterwards, so it must be
     * detached from its previous dialog before being given to a new builder.
     */
    View dialogView;
    /**
     * Full compound place-of-interest string from the last tapped "POI" row; the dialog buttons
     * and onMapReady read it at the time they run, not when they are attached.
     */
    public String mPOIName = "";
    /**
     * Null until onMapReady runs; clickPOIRoutes uses this to decide between requesting the map
     * asynchronously and redrawing on the map it already has.
     */
    GoogleMap mMap;
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_input);
        // The root layout reports soft-keyboard visibility so the two keypad panels do not compete
        // with the system keyboard for screen space.
        Softkeyboard layout = (Softkeyboard)findViewById(R.id.LinearLayout1);
        layout.addSoftKeyboardLsner(new Softkeyboard.SoftKeyboardLsner()
        {

            // While the system keyboard is up, both keypad panels are hidden regardless of which
            // set is active.
            @Override
            public void onSoftKeyboardShow()
            {
                LinearLayout ll2 = (LinearLayout)findViewById(R.id.LinearLayout2);
                ll2.setVisibility(View.GONE);
                LinearLayout ll21 = (LinearLayout)findViewById(R.id.LinearLayoutKeyboard2);
                ll21.setVisibility(View.GONE);

            }

            // On hide, only the panel matching activeKeyboardSet is restored; the other panel was
            // already gone and stays gone.
            @Override
            public void onSoftKeyboardHide()
            {
            	if(activeKeyboardSet == 0)
            	{
	                LinearLayout ll2 = (LinearLayout)findViewById(R.id.LinearLayout2);
	                ll2.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                    LinearLayout ll2 = (LinearLayout)findViewById(R.id.LinearLayoutKeyboard2);
                    ll2.setVisibility(View.VISIBLE);            		
            	}
            }
            
        });
	    // Tints the action bar from Config and replaces its icon with a transparent drawable so
	    // only the title and up arrow show.
	    getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
	    getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;
		
		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		// A missing "Language" extra falls back to the same default as the field, so mLanguage is
		// never null after this point.
		if( mLanguage == null)
			mLanguage = "Zh_tw";
		
		// Every keypad button shares clickBtn, which decides what to do from the button's visible
		// label, so the translated text set here is exactly what clickBtn later compares.
		Button btn = null;
		btn = (Button)findViewById(R.id.btnRouteInput1);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		
		btn = (Button)findViewById(R.id.button2);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		
		btn = (Button)findViewById(R.id.button3);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button4);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button5);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button6);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button7);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button8);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button9);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button10);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button11);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button12);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button13);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button14);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button15);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button16);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		
		btn = (Button)findViewById(R.id.button17);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		
		btn = (Button)findViewById(R.id.button18);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button19);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		

		btn = (Button)findViewById(R.id.button20);
		btn.setOnClickListener(clickBtn);
		// This label is set explicitly in both languages; its "地圖" or "Map" text is what clickBtn
		// matches to open searchStopOnMap.
		btn.setText(Translation.translation(mLanguage, "地圖上\n找車站", "Search\nOn Map"));		

		// Buttons from Button21 onward also pass through hideButton, so any whose translated label
		// is empty take no space on the keypad.
		btn = (Button)findViewById(R.id.Button21);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button22);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button23);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button24);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button25);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button26);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button27);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button28);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button29);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button30);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);
		
		btn = (Button)findViewById(R.id.Button31);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button32);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button33);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button34);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button35);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);

		btn = (Button)findViewById(R.id.Button36);
		btn.setOnClickListener(clickBtn);
		btn.setText(Translation.translation(btn.getText().toString()));		
		hideButton(btn);
		
		// Applies the starting panel visibility for activeKeyboardSet 0 before any keyboard event
		// arrives.
		showKeyboardSet();
		
		// The extra keys are spelled "lagitude" and "logitude"; a sender using any other spelling
		// would leave both values at 0.
		lat = intent.getDoubleExtra("lagitude", 0);
        log = intent.getDoubleExtra("logitude", 0);
		
        edRouteName = (EditText)findViewById(R.id.edRouteInputRouteName); 
        // The keyboard's search action starts a search only for non-empty text, yet returns true
        // for any search action so the IME treats it as handled even when the box is empty.
        edRouteName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  
            {  
        		boolean ret = false;
            	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            		String searchText = edRouteName.getText().toString();
            		if(!searchText.isEmpty())
            		{
            			showRouteList(searchText);
            		}
            		ret= true;  
            	}  
                return ret;  
            }  
        });		
        // Every edit to the box, including keypad taps that call setText, reaches showRouteList
        // through this watcher unless skipOnChange is set.
        edRouteName.addTextChangedListener(twChanged);
        edRouteName.setHint(Translation.translation("輸入公車號碼或按此輸入站名"));
        
		llWebView = (LinearLayout)findViewById(R.id.llWvRouteInput);
		llListView = (LinearLayout)findViewById(R.id.llLvRouteInput);
		// Starts with the result list visible and the hot-line web view hidden.
		showHotLineWebView(false);

        FontFace.setFont(mLanguage, mContext, edRouteName);
        // The title wording depends only on whether the first configured city id is "hkb"; a null
        // or empty city list falls through to the default wording.
        if(Config.cityId != null && Config.cityId.size() > 0 &&
           Config.cityId.get(0).equals("hkb"))
        	getActionBar().setTitle(Translation.translation(mLanguage, "巴士路線", "Bus Route"));        	
        else
        	getActionBar().setTitle(Translation.translation(mLanguage, "公車路線", "Bus Route"));
        lvRouteList = (ListView)findViewById(R.id.lvRouteInputDetaiInfo);
        // Fills the list with recently opened routes so the screen is not empty before the user
        // types anything.
        showRecentRoute();

	    // Passing null lets the persisted launch counter advance and possibly show a font-size
	    // hint on this visit.
	    showEstimateTimeTypeHint(null);
	    // Ad setup is deferred through Util.scheduleOnce with 50 instead of running directly in
	    // onCreate.
	    setupTimerShowADS();
	}
	/**
	 * Hides a button whose label is empty after translation; any exception, such as a null button,
	 * is swallowed so one bad button does not stop onCreate.
	 */
	public void hideButton(Button btn)
	{
		try
		{
    		String text = btn.getText().toString();
    		if(text.isEmpty())
    			btn.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{}
	}
	/**
	 * Shows exactly one of the two keypad panels according to activeKeyboardSet.
	 */
	public void showKeyboardSet()
	{
        LinearLayout ll1 = (LinearLayout)findViewById(R.id.LinearLayout2);
        LinearLayout ll2 = (LinearLayout)findViewById(R.id.LinearLayoutKeyboard2);
        if(activeKeyboardSet == 0)
        {
        	ll1.setVisibility(View.VISIBLE);
        	ll2.setVisibility(View.GONE);
        }
        else
        {
        	ll1.setVisibility(View.GONE);
        	ll2.setVisibility(View.VISIBLE);
        }				
	}
	/**
	 * Reports whether any ";"-separated code has data: a code counts if it is itself a configured
	 * city id, if city "ire" is configured and some route id starts with it, or if city "wil" is
	 * configured and some route id with its first four characters dropped starts with it. For
	 * "kmr;tam;tmr" it returns true as soon as any one of the three codes matches, and it returns
	 * false when Config.cityId is null.
	 */
	public boolean existMRT(String mrtCodeIn)
	{
		boolean ret = false;
		if(Config.cityId == null)
			return ret;
		String mrtCodes[] = mrtCodeIn.split(";");
		for(String mrtCode:mrtCodes)
		{
			if(Config.cityId.contains(mrtCode))
			{			
				ret = true;
				break;
			}
			if(Config.cityId.contains("ire"))
			{
		        HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
		        for(String routeId : routeIdList)
		        {
		        	if(routeId.startsWith(mrtCode))
		        	{
			        	ret = true;
			        	break;
		        	}
		        }
		        if(ret)
		        	break;
			}
			if(Config.cityId.contains("wil"))
			{
				HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
				for(String routeId : routeIdList)
				{
					if(routeId.substring(4).startsWith(mrtCode))
					{
						ret = true;
						break;
					}
				}
				if(ret)
					break;
			}
		}
		return ret;
	}
	/**
	 * Returns true when the first configured city is one of the listed ones or a GTFS-supported
	 * city and some route's company name contains the type, compared in lowercase; for example
	 * "Ferry" becomes "ferry" and matches a company named "Harbour Ferry Services". Routes with a
	 * null company name are skipped, and any exception yields false.
	 */
	public boolean existGTFSType(String type)
	{
		try 
		{
			if(Config.cityId == null)
				return false;
			if(Config.cityId.get(0).equals("tou") || Config.cityId.get(0).equals("syd") ||
			   Config.cityId.get(0).equals("oct") || Config.cityId.get(0).equals("dub") ||
			   Config.cityId.get(0).equals("bru") ||					
			   DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))	
			{
	        	type = type.toLowerCase();
		        HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
		        for(String routeId : routeIdList)
		        {
		        	RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		        	String companyName = ri.getCompanyName();
		        	if(companyName == null)
		        		continue;
		        	companyName = companyName.toLowerCase();
		        	if(companyName.contains(type))
		        		return true;
		        }
			}
		}
		catch(Exception ex)
		{}
		return false;
	}
    /**
     * Builds the action-bar menu and hides every transit item whose data is absent for the current
     * city, so the visible items always lead to a non-empty listing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        try
        {
            // The English menu is chosen whenever the language string contains "en" in any case.
            if(mLanguage.toLowerCase().contains("en"))
            	inflater.inflate(R.menu.routeinputmenuen, menu);
            else
            	inflater.inflate(R.menu.routeinputmenu, menu);
            mMenu = menu;
            changeFontSizeIcon(menu);
	        // The train item is checked in its own try so a null or empty city list hides nothing
	        // here yet still lets the remaining visibility checks run.
	        try
	        {
	            if(!TrainActivity.supportedTrainCity.contains(Config.cityId.get(0)))
	                menu.findItem(R.id.routeinputmenu_traintransfer).setVisible(false);
	        }
	        catch(Exception ex)
	        {}
	        
    		// The same code strings are later given to showMRTRoute from onOptionsItemSelected to
    		// list the matching routes.
    		if(!existMRT("kmr;tam;tmr"))
    		{
    			menu.findItem(R.id.routeinputmenu_twnmrt).setVisible(false);
    		}    		
    		if(!existMRT("hkt"))
    		{
    			menu.findItem(R.id.routeinputmenu_hkt).setVisible(false);
    		}
    		if(!existMRT("hkf"))
    		{
    			menu.findItem(R.id.routeinputmenu_hkf).setVisible(false);
    		}
    		if(!existMRT("los"))
    		{
    			menu.findItem(R.id.routeinputmenu_mla).setVisible(false);
    		}
    		if(!existMRT("lot"))
    		{
    			menu.findItem(R.id.routeinputmenu_lot).setVisible(false);
    		}
    		if(!existMRT("cta"))
    		{
    			menu.findItem(R.id.routeinputmenu_cra).setVisible(false);
    		}
    		if(!existMRT("smr"))
    		{
    			menu.findItem(R.id.routeinputmenu_smr).setVisible(false);
    		}
    		if(!existMRT("ireLUAS"))
    		{
    			menu.findItem(R.id.routeinputmenu_ireland_luas).setVisible(false);
    		}    		
    		if(!existMRT("ireKILB"))
    		{
    			menu.findItem(R.id.routeinputmenu_ireland_kildare).setVisible(false);
    		}  
    		if(!existMRT("ireRAIL"))
    		{
    			menu.findItem(R.id.routeinputmenu_ireland_rail).setVisible(false);
    		}
    		if(!existMRT("TR"))
    		{
    			menu.findItem(R.id.routeinputmenu_willington_train).setVisible(false);
    		}
    		if(!existMRT("OT"))
    		{
    			menu.findItem(R.id.routeinputmenu_willington_cabel).setVisible(false);
    		}
    		
    		// GTFS items are matched by company-name keyword through existGTFSType rather than by
    		// route-id prefix.
    		if(!existGTFSType("tram"))
    		{
    			menu.findItem(R.id.routeinputmenu_gtfs_tram).setVisible(false);
    		}    		

    		if(!existGTFSType("rail"))
    		{
    			menu.findItem(R.id.routeinputmenu_gtfs_rail).setVisible(false);
    		}    		
    		if(!existGTFSType("subway"))
    		{
    			menu.findItem(R.id.routeinputmenu_gtfs_subway).setVisible(false);
    		}    		
    		if(!existGTFSType("metro"))
    		{
    			menu.findItem(R.id.routeinputmenu_gtfs_metro).setVisible(false);
    		}    		
    		if(!existGTFSType("ferry"))
    		{
    			menu.findItem(R.id.routeinputmenu_gtfs_ferry).setVisible(false);
    		}
    		if(!existMRT("wdt"))
    		{
    			menu.findItem(R.id.routeinputmenu_wdctrain).setVisible(false);
    		}    		    		    		
    		
    		// The hot-line item stays visible only for first city ids "ksn" and "kee".
    		if(Config.cityId != null)
    		{
	    		if(!Config.cityId.get(0).equals("ksn") &&
	    		   !Config.cityId.get(0).equals("kee"))
	    		{
	    			menu.findItem(R.id.routeinputmenu_hotline).setVisible(false);
	    		}    		    
    		}
        }
        catch(Exception e)
        {}
        // Returns true even if building the menu threw midway, so the menu is still shown with
        // whatever visibility had been applied by then.
        return true;
    }
    /**
     * Moves to the next stored font size, refreshes the menu icon and list rows, then records 10
     * in the hint counter so the font-size tips stop appearing.
     */
    public void changeFontSize()
    {
        try
        {
            RecentFontSize.setNextFont();
            changeFontSizeIcon(mMenu);
            if(adapter != null)
            {
                adapter.setFontSize();
                adapter.notifyDataSetChanged();
            }

            showEstimateTimeTypeHint(10);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Sets the font-size item's icon from the stored font choice; a null menu or missing item only
     * prints a stack trace.
     */
    public void changeFontSizeIcon(Menu menu)
    {
        try
        {
            MenuItem menuItem = menu.findItem(R.id.routeinputmenu_fontsize);
            if(menuItem != null)
            {
                int icon = RecentFontSize.getFontIcon(mLanguage);
                menuItem.setIcon(icon);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Routes each menu choice to its screen or listing; it returns true for every item, including
     * unknown ones, so none fall through to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
        	case android.R.id.home:
        	    finish();
                break;
        	// The font item opens the route demo dialog; the font and list refresh happen in
        	// onDismissListener once that dialog closes.
        	case R.id.routeinputmenu_fontsize:
        		showRouteDemo();
                break;	            	
            case R.id.routeinputmenu_traintransfer:
                ShowDetailInfo sd = new ShowDetailInfo();
                sd.showTrainTransferMenuFromCurrentLocation(mLanguage, mActivity, mContext);
                break;
            case R.id.routeinputmenu_hotline:
                showHotLineWebView(true);
                break;
            
            // A code string given to showMRTRoute is a prefix of route ids; ";" separates several
            // prefixes listed together.
            case R.id.routeinputmenu_twnmrt:
            	showMRTRoute("kmr;tam;tmr");
            	break;
            	
            case R.id.routeinputmenu_hkt:
            	showMRTRoute("hkt");
            	break;
            case R.id.routeinputmenu_hkf:
            	showMRTRoute("hkf");
            	break;
            case R.id.routeinputmenu_mla:
            	showMRTRoute("lat");
            	break;
            case R.id.routeinputmenu_lot:
            	showMRTRoute("lot");
            	break;
            case R.id.routeinputmenu_cra:
            	showMRTRoute("ctaL");
            	break;      
            case R.id.routeinputmenu_smr:
            	showMRTRoute("smr");
            	break;
            case R.id.routeinputmenu_ireland_luas:
            	showMRTRoute("ireLUAS");
            	break;
            case R.id.routeinputmenu_ireland_kildare:
            	showMRTRoute("ireKILB");
            	break;  
            case R.id.routeinputmenu_ireland_rail:
            	showMRTRoute("ireRAIL");
            	break;        
            case R.id.routeinputmenu_willington_train:
            	showMRTRoute("TR");
            	break;        
            case R.id.routeinputmenu_willington_cabel:
            	showMRTRoute("OT");
            	break;
            case R.id.routeinputmenu_gtfs_ferry:
            	showGTFSRoute("ferry");
            	break;    
            case R.id.routeinputmenu_gtfs_tram:
            	showGTFSRoute("tram");
            	break;    
            case R.id.routeinputmenu_gtfs_rail:
            	showGTFSRoute("rail");
            	break;    
            case R.id.routeinputmenu_gtfs_subway:
            	showGTFSRoute("subway");
            	break;    
            case R.id.routeinputmenu_gtfs_metro:
            	showGTFSRoute("metro");
            	break;                                        
            case R.id.routeinputmenu_wdctrain:
            	showMRTRoute("wdt");
            	break;    
            	    
        	default:
        		break;
        }
        
        return true;
    }
    /**
     * Case-insensitively matches the text against route names and returns exact matches first,
     * then names starting with the text, then names merely containing it, each group sorted on its
     * own. For "12", a route named "12" comes first, then "120", then "312". Empty text returns an
     * empty list and leaves mSearchText unchanged.
     */
    public ArrayList<RouteInfo> getPossibleRoute(String text)
    {
        ArrayList<RouteInfo> possibleRoute = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> exactlyRoute = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> startsWithRoute = new ArrayList<RouteInfo>();
        if(!text.isEmpty())
        {
            // The raw, non-lowercased text is remembered as the latest search before matching
            // begins.
            mSearchText = text;
            text = text.toLowerCase();
            HashMap<String, ArrayList<RouteInfo>> routeInfoByName = ReadBusInfoDB.routeInfoMapByName;
            for(String routeName : routeInfoByName.keySet())
            {
                ArrayList<RouteInfo> riList = routeInfoByName.get(routeName);
                try
                {
                    if(Config.cityId != null && Config.cityId.size() > 0)
                    {
                        // For city "ptl" only the part of each name key before the first space is
                        // compared, so a key "10 Downtown" matches a search for "10" exactly.
                        if(Config.cityId.get(0).equals("ptl"))
                        {
                            String[] temp = routeName.split(" ");
                            routeName = temp[0];
                        }
                    }
                }
                catch(Exception ex)
                {}
                // The branches are exclusive, so each name key lands in at most one of the three
                // buckets; keys whose list is null are skipped.
                if(riList != null && routeName.toLowerCase().equals(text))
                {
                    exactlyRoute.addAll(riList);

                }
                else if(riList != null && routeName.toLowerCase().startsWith(text))
                {
                    startsWithRoute.addAll(riList);
                }
                else if(riList != null && routeName.toLowerCase().contains(text))
                {
                    possibleRoute.addAll(riList);
                }
            }
            // Exact matches share a name, so they are ordered only by longName; a null longName on
            // either side compares as equal.
            Collections.sort(exactlyRoute, new Comparator<RouteInfo>()
            {
                @Override
                public int compare(RouteInfo first, RouteInfo second)
                {
                    if(first.longName != null && second.longName != null)
                        return (first.longName.compareTo(second.longName));
                    else
                        return 0;
                }
            });
            // Orders by name, then by longName when names match; a null name throws inside the try
            // and is treated as equal instead of failing the sort.
            Collections.sort(startsWithRoute, new Comparator<RouteInfo>()
            {
                @Override
                public int compare(RouteInfo first, RouteInfo second)
                {
                	int ret = 0;
                	try
                	{
	                    if(first.name.equals(second.name))
	                    {
	                        if(first.longName != null && second.longName != null)
	                            ret = (first.longName.compareTo(second.longName));
	                    }
	                    else
	                    {
	                    	ret = (first.name.compareTo(second.name));
	                    }
                	}
                	catch(Exception ex)
                	{}
                    return ret;
                }
            });
            // Unlike the other two comparators this one has no try, so a route with a null name
            // here would abort the whole search with an exception.
            Collections.sort(possibleRoute, new Comparator<RouteInfo>()
            {
                @Override
                public int compare(RouteInfo first, RouteInfo second)
                {
                    if(first.name.equals(second.name))
                    {
                        if(first.longName != null && second.longName != null)
                            return (first.longName.compareTo(second.longName));
                        else
                            return 0;
                    }
                    else
                    {
                        return (first.name.compareTo(second.name));
                    }
                }
            });
            // Concatenation fixes the final order as exact, then prefix, then substring matches.
            exactlyRoute.addAll(startsWithRoute);
            exactlyRoute.addAll(possibleRoute);
            possibleRoute = exactlyRoute;
        }
        return possibleRoute;
    }
    /**
     * Builds the list for a keypad group label from the lists Translation produced. If
     * groupPossibleRouteNames is non-null it alone decides the result, the concatenated
     * getPossibleRoute output of each name; otherwise, if groupPOIStops is non-null, each name
     * becomes a synthetic "POI" row. Failing both, routes are gathered from stop names, exact ids,
     * id prefixes, exact names, name prefixes and name substrings, in that order, with
     * addedRouteId keeping each route once. Any exception leaves the previous list on screen.
     */
    public void showGroupRouteNames(ArrayList<String> routeNames, ArrayList<String> exactRouteNames, ArrayList<String> exactRouteIdList, ArrayList<String> groupStopNames, ArrayList<String> groupContainRouteNames, ArrayList<String> groupStartswithRouteIds, ArrayList<String> groupPOIStops, ArrayList<String> groupPossibleRouteNames)
    {
    	try
    	{
        HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
        ArrayList<RouteInfo> possibleRoutes = new ArrayList<RouteInfo>();
        HashSet<String> addedRouteId = new HashSet<String>();
        
        if(groupPossibleRouteNames != null)
        {
            for(String name : groupPossibleRouteNames)
            {
                // Each call also overwrites mSearchText, so after the loop it holds the last group
                // name.
                ArrayList<RouteInfo> riList = getPossibleRoute(name);
                possibleRoutes.addAll(riList);
            }
	        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoutes, new HashSet<String>(), new HashSet<String>(), mLanguage);
	        lvRouteList.setAdapter(adapter);
	        lvRouteList.setOnItemClickListener(lvclickRouteList);
	        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
	        lvRouteList.setItemsCanFocus(true);
            return;
        }
        if(groupPOIStops != null)
        {
            for(String name : groupPOIStops)
            {
                // The "POI" routeId makes lvclickRouteList open the place-of-interest dialog, and
                // the full compound string travels in the name field.
                RouteInfo ri = new RouteInfo("POI", name, "", "", "", "", "", null, null);
                possibleRoutes.add(ri);
            }
            Collections.sort(possibleRoutes, new Comparator<RouteInfo>()
            {
                @Override
                public int compare(RouteInfo first, RouteInfo second)
                {
                    int ret = 0;
                    try
                    {
                        if(first.name.equals(second.name))
                        {
                            if(first.longName != null && second.longName != null)
                                ret = (first.longName.compareTo(second.longName));
                        }
                        else
                        {
                            ret = (first.name.compareTo(second.name));
                        }
                    }
                    catch(Exception ex)
                    {}
                    return ret;
                }
            });
	        
            adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoutes, new HashSet<String>(), new HashSet<String>(), mLanguage);
	        lvRouteList.setAdapter(adapter);
	        lvRouteList.setOnItemClickListener(lvclickRouteList);            	
	        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
	        lvRouteList.setItemsCanFocus(true);
            return;        	
        }
        
        if(groupStopNames != null)
        {
	        // Entries may carry "#extra": "Blue#Express" searches for "Blue" and attaches
	        // "Express" to every route it adds; without "#" the extra stays empty and nothing is
	        // attached.
	        for(String name : groupStopNames)
	        {
	        	String temp[] = name.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		name = temp[0];
	        		extraInfo = temp[1];
	        	}
	            for (String routeId : routeIdList)
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
	                    ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
	                    if(siList != null)
	                    {
	                        for (StopInfo si : siList)
	                        {
	                            // Stop matching is a case-sensitive substring test on the stop's
	                            // source name, scanning every stop of every route once per group
	                            // name.
	                            if(si.nameSrc().contains(name))
	                            {
	                                // The first list that adds a route decides which extra info it
	                                // carries; a later match for the same route is skipped
	                                // entirely.
	                                if(!addedRouteId.contains(routeId))
	                                {
	                                    if(!extraInfo.isEmpty())
	                                    	ri.setExtracRouteInfo(extraInfo);
	                                	possibleRoutes.add(ri);
	                                    addedRouteId.add(routeId);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
        }
        
        if(exactRouteIdList != null)
        {
	        for(String eRouteId : exactRouteIdList)
	        {
	        	String temp[] = eRouteId.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		eRouteId = temp[0];
	        		extraInfo = temp[1];
	        	}
	            for (String routeId : routeIdList)	        
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
		                // Exact route-id lists match whole ids only; the prefix list that follows
		                // uses startsWith on the id instead.
		                if(eRouteId.equals(routeId))
		                {
		                    if(!addedRouteId.contains(routeId))
		                    {
		                        if(!extraInfo.isEmpty())
		                        	ri.setExtracRouteInfo(extraInfo);
		                        possibleRoutes.add(ri);	    
		                    	addedRouteId.add(routeId);
		                    }
		                }
	                }
	            }
	        }
        }
        
        if(groupStartswithRouteIds != null)
        {
        	for(String eRouteId : groupStartswithRouteIds)
        	{
	        	String temp[] = eRouteId.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		eRouteId = temp[0];
	        		extraInfo = temp[1];
	        	}
	            for (String routeId : routeIdList)	        
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
		                if(routeId.startsWith(eRouteId))
		                {
		                    if(!addedRouteId.contains(routeId))
		                    {
		                        if(!extraInfo.isEmpty())
		                        	ri.setExtracRouteInfo(extraInfo);
		                        possibleRoutes.add(ri);		                    	
		                        addedRouteId.add(routeId);
		                    }
		                }
	                }
	            }        		
        	}
        }
        if(exactRouteNames != null)
        {
	        for(String name : exactRouteNames)
	        {
	        	String temp[] = name.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		name = temp[0];
	        		extraInfo = temp[1];
	        	}	        	
	            for (String routeId : routeIdList)
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
	                    String routeName = ri.getNameSrc();
	                    // Route-name matching here uses getNameSrc and is case-sensitive, unlike
	                    // getPossibleRoute, which lowercases both sides.
	                    if(routeName.equals(name))
	                    {
	                        if(!addedRouteId.contains(routeId))
	                        {
	                            if(!extraInfo.isEmpty())
	                            	ri.setExtracRouteInfo(extraInfo);
	                        	possibleRoutes.add(ri);
	                            addedRouteId.add(routeId);	           
	                        }
	                    }
	                }
	            }
	        }
        }
        if(routeNames != null)
        {
	        for(String name : routeNames)
	        {
	        	String temp[] = name.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		name = temp[0];
	        		extraInfo = temp[1];
	        	}	        			            
	            for (String routeId : routeIdList)
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
	                    String routeName = ri.getNameSrc();
	                    if(routeName.startsWith(name))
	                    {
	                        if(!addedRouteId.contains(routeId))
	                        {
	                            if(!extraInfo.isEmpty())
	                            	ri.setExtracRouteInfo(extraInfo);
	                        	possibleRoutes.add(ri);
	                            addedRouteId.add(routeId);	                        
	                      }
	                    }
	                }
	            }
	        }
        }        
        if(groupContainRouteNames != null)
        {
	        for(String name : groupContainRouteNames)
	        {
	        	String temp[] = name.split("#");
	        	String extraInfo = "";
	        	if(temp.length > 1)
	        	{
	        		name = temp[0];
	        		extraInfo = temp[1];
	        	}	        			            
	            for (String routeId : routeIdList)
	            {
	                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	                if(ri != null)
	                {
	                    String routeName = ri.getNameSrc();
	                    if(routeName.contains(name))
	                    {
	                        if(!addedRouteId.contains(routeId))
	                        {
	                            if(!extraInfo.isEmpty())
	                            	ri.setExtracRouteInfo(extraInfo);
	                        	possibleRoutes.add(ri);
	                            addedRouteId.add(routeId);	                        
	                      }
	                    }
	                }
	            }
	        }
        }
        
        // One final sort by name and then longName mixes routes from all the match kinds, so their
        // gathering order is not kept on screen.
        Collections.sort(possibleRoutes, new Comparator<RouteInfo>()
        {
            @Override
            public int compare(RouteInfo first, RouteInfo second)
            {
                int ret = 0;
            	try
            	{
	                if(first.name.equals(second.name))
	                {
	                    if(first.longName != null && second.longName != null)
	                        ret = (first.longName.compareTo(second.longName));
	                }
	                else
	                {
	                    ret = (first.name.compareTo(second.name));
	                }
            	}
            	catch(Exception ex)
            	{}
                return ret;
            }
        });
        
        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoutes, new HashSet<String>(), new HashSet<String>(), mLanguage);
        lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
        lvRouteList.setItemsCanFocus(true);    
    	}
    	catch(Exception ex)
    	{}
    }
    /**
     * Lists every route with a stop whose name contains the place-of-interest search word,
     * case-insensitively, and places a "POIDESC" header row first. The string is cut at "#", then
     * "!" separates the search word from excluded keywords, then any "@" part is dropped:
     * "park!gate" lists routes having a stop that contains "park" but not "gate".
     */
    public void showPOIRoutes(String name)
    {
    	try
    	{
            // The untouched string is kept for the header row, because lvclickRouteList later
            // passes it to findPOIStopInfoInRoute, which parses it again.
            String nameSrc = name;
        	String temp[] = name.split("#");
        	if(temp.length > 1)
        	{
        		name = temp[0];
        	}
        	String temp2[] = name.split("!");
        	if(temp2.length > 1)
        	{
        		name = temp2[0];
        	}
        	String temp3[] = name.split("@");
        	if(temp3.length > 1)
        	{
        		name = temp3[0];
        	}        	
	        HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
	        ArrayList<RouteInfo> possibleRoutes = new ArrayList<RouteInfo>();
	        HashSet<String> addedRouteId = new HashSet<String>();
	
	        for (String routeId : routeIdList)
	        {
	            RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	            if(ri != null)
	            {
	                ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
	                if(siList != null)
	                {
	                    for (StopInfo si : siList)
	                    {
	                        if(si.nameSrc().toLowerCase().contains(name.toLowerCase()))
	                        {
	                            if(!addedRouteId.contains(routeId))
	                            {
	                            	boolean bValid = true;
	                                // Exclusion is checked per stop, so a route is still listed
	                                // when another of its stops contains the search word without
	                                // any excluded keyword.
	                                for(int j = 1; j < temp2.length; j++)
	                                {	                            		
	                                	if(si.nameSrc().toLowerCase().contains(temp2[j].toLowerCase()))
	                                	{
	                                		// stop name contains an excluded keyword
	                                		bValid = false;
	                                		break;
	                                	}	                                		
	                                }
	                                if(bValid)
	                                {
	                                	possibleRoutes.add(ri);
	                                	addedRouteId.add(routeId);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        
	        Collections.sort(possibleRoutes, new Comparator<RouteInfo>()
	        {
	            @Override
	            public int compare(RouteInfo first, RouteInfo second)
	            {
	                int ret = 0;
	            	try
	            	{
		                if(first.name.equals(second.name))
		                {
		                    if(first.longName != null && second.longName != null)
		                        ret = (first.longName.compareTo(second.longName));
		                }
		                else
		                {
		                    ret = (first.name.compareTo(second.name));
		                }
	            	}
	            	catch(Exception ex)
	            	{}
	                return ret;
	            }
	        });
	        
	        // add information for POI search
	        RouteInfo ri = new RouteInfo("POIDESC", nameSrc, "", "", "", "", "", null, null);
	        // Inserted at index 0 after sorting so the header always stays first; lvclickRouteList
	        // checks position 0 for "POIDESC" to know the list came from here.
	        possibleRoutes.add(0, ri);
	        
	        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoutes, new HashSet<String>(), new HashSet<String>(), mLanguage);
	        lvRouteList.setAdapter(adapter);
	        lvRouteList.setOnItemClickListener(lvclickRouteList);
	        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
	        lvRouteList.setItemsCanFocus(true);    
    	}
    	catch(Exception ex)
    	{}
    }
    /**
     * Finds a stop for a compound place-of-interest string by the same "#", "!", "@" parsing as
     * showPOIRoutes. With "@", the part after it must equal a stop name in any case, so
     * "central@central station" looks for exactly "central station"; without it, the first stop
     * containing the name wins. Routes are scanned in HashSet order, so which route's stop is
     * returned among several matches is not fixed, and null means no match or an exception.
     */
    public StopInfo findPOIStopInfo(String name)
    {
    	try
    	{
        	String temp[] = name.split("#");
        	if(temp.length > 1)
        	{
        		name = temp[0];
        	}

        	temp = name.split("!");
        	if(temp.length > 1)
        	{
        		name = temp[0];
        	}
        	
        	String sameStopName = null;
        	temp = name.split("@");
        	if(temp.length > 1)
        	{
        		sameStopName = temp[1];
        		name = temp[0];        		
        	}	        		        	
	        HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
	        ArrayList<RouteInfo> possibleRoutes = new ArrayList<RouteInfo>();
	        HashSet<String> addedRouteId = new HashSet<String>();

	        StopInfo foundStopInfo = null;
	        for (String routeId : routeIdList)
	        {
	            RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
	            if(ri != null)
	            {
	                ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
	                if(siList != null)
	                {
	                    for (StopInfo si : siList)
	                    {
                        // With an "@" target only exact-name matches count here; there is no
                        // fallback to the partial name in this method.
                        if(sameStopName != null)
                        {
	                            if(si.nameSrc().toLowerCase().equals(sameStopName.toLowerCase()))
	                            {
	                                foundStopInfo = si;
	                                break;
	                            }
                        }
                        else
                        {
                            if(si.nameSrc().toLowerCase().contains(name.toLowerCase()))
                            {
                                foundStopInfo = si;
                                break;
                            }
                        }
	                    }
	                	// Returns as soon as any route yields a match instead of scanning the
	                	// remaining routes.
	                	if(foundStopInfo != null)
	                		return foundStopInfo;
	                }
	            }
	        }
    	}
    	catch(Exception ex)
    	{}
        return null;
    }
    /**
     * Looks for the place-of-interest stop within one route only, with the same parsing as
     * findPOIStopInfo. When an "@" exact name is given and no stop equals it, a second pass
     * retries with the partial name before the "@", so "central@central stn" can still find
     * "Central Square" on a route lacking "Central Stn". Returns null for an unknown route, a
     * route without stops, no match or any exception.
     */
    public StopInfo findPOIStopInfoInRoute(String routeId, String name)
    {
	    try
	    {
            String temp[] = name.split("#");
            if(temp.length > 1)
            {
                name = temp[0];
            }

            temp = name.split("!");
            if(temp.length > 1)
            {
                name = temp[0];
            }
            String sameStopName = null;
            temp = name.split("@");
            if(temp.length > 1)
            {
                sameStopName = temp[1];
                name = temp[0];
            }
	        StopInfo foundStopInfo = null;
	        RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            if(ri != null)
            {
                ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
                if(siList == null)
                    return foundStopInfo;
                // At most two passes: exact "@" name first, then substring; without "@" the loop
                // breaks after the single substring pass.
                int tryCount = 2;
                while(tryCount > 0)
                {
                    for (StopInfo si : siList)
                    {
                        if(sameStopName != null)
                        {
                            if(si.nameSrc().toLowerCase().equals(sameStopName.toLowerCase()))
                            {
                                foundStopInfo = si;
                                break;
                            }
                        }
                        else
                        {
                            if(si.nameSrc().toLowerCase().contains(name.toLowerCase()))
                            {
                                foundStopInfo = si;
                                break;
                            }
                        }
                    }
                    if(foundStopInfo != null)
                        return foundStopInfo;
                    if(sameStopName == null)
                        break;
                    // retry once by partial name match
                    sameStopName = null;
                    tryCount--;
                }
            }
	    }
	    catch(Exception ex)
	    {}
        return null;
    }
    /**
     * Opens directions from the current location to the stop found by findPOIStopInfo, titled with
     * the display label. For "park@park stn#City Park" the stop lookup uses "park" and "park stn",
     * while the title becomes "City Park", the part after "#" with any "!" and "@" parts removed.
     */
    public void showPOIDirection(String name)
    {
    	try
    	{
	    	StopInfo foundStopInfo = findPOIStopInfo(name);
	    	if(foundStopInfo != null)
	    	{
	        	String temp[] = name.split("#");
	        	if(temp.length > 1)
	        	{
	        		name = temp[1];
	        	}

	        	temp = name.split("!");
	        	if(temp.length > 1)
	        	{
	        		name = temp[0];
	        	}	    		    		
	    		
	        	String sTitle = name;
	        	temp = name.split("@");
	        	if(temp.length > 1)
	        	{
	        		sTitle = temp[0];
		        }
		        ShowDetailInfo.showDirectionPlanFromCurrentLocation(mContext, mLanguage, foundStopInfo.lat(), foundStopInfo.log(), sTitle);
	    	}
    	}
    	catch(Exception ex)
    	{}
    }
	/**
	 * Runs the search after each edit; only afterTextChanged does work.
	 */
	TextWatcher twChanged = new TextWatcher() 
    {  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
              
        }  
          
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
              
        }  
          
        @Override  
        public void afterTextChanged(Editable s) 
        {  
        	// The flag is raised before any setText below, so the replacement text written for a
        	// command word does not re-enter this method and trigger a search.
        	if(skipOnChange == false)
        	{
        		skipOnChange = true;
        		try
        		{
        			if(edRouteName != null && edRouteName.getText() != null)
        			{
        				String searchText = edRouteName.getText().toString();
        				
        				// These exact command words store a mode or server choice through
        				// RecentMode and replace the box text with a confirmation instead of
        				// searching.
        				if(searchText.equals("testmode0"))
        				{
        					RecentMode.writeRecentMode("0");
        					edRouteName.setText("turn off testing mode");	
        				}
        				else if(searchText.equals("testmode1"))
        				{
        					RecentMode.writeRecentMode("1");
        					edRouteName.setText("turn on testing mode");
        				}
        				else if(searchText.equals("svr0") || searchText.equals("svr1") || searchText.equals("svrx"))
        				{
        					RecentMode.writeTestingServer(searchText);
        					edRouteName.setText("set connect server to " + searchText);
        				}
        				else
        					showRouteList(searchText);
        			}
        		}
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
        		finally
        		{
        			// Reset in finally so a failed search cannot leave the watcher permanently
        			// disabled.
        			skipOnChange = false;
        		}
        	}
        }  
    };
    /**
     * Combines route-name matches from getPossibleRoute, stop names from ReadBusInfoDB for the
     * first configured city and, only for city "wil", no-service route names starting with the
     * text, then shows all three in a new adapter. Empty text produces an empty route list and
     * empty sets, which is how the reset button clears the list.
     */
    public void showRouteList(String text)
    {
        ArrayList<RouteInfo> possibleRoute = getPossibleRoute(text);

        HashSet<String> possibleStopName;
        if(text.isEmpty())
        {
            possibleStopName = new HashSet<String>();
        }
        else
        {
            possibleStopName = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), text);
        }
        HashSet<String> possibleNoServiceRouteName = new HashSet<String>();
        try
        {
            // The no-service prefix test is case-sensitive, and any failure in this block just
            // leaves that set empty.
            if(Config.cityId.contains("wil"))
            {
                if(!text.isEmpty())
                {
                    HashSet<String> noServiceRouteNameList = ReadBusInfoDB.getNoServiceRouteName();
                    if(noServiceRouteNameList != null && noServiceRouteNameList.size() > 0)
                    {
                        Iterator itr = noServiceRouteNameList.iterator();
                        while(itr.hasNext())
                        {
                            String routeName = (String) itr.next();
                            if(routeName.startsWith(text))
                            {
                                possibleNoServiceRouteName.add(routeName);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoute, possibleStopName, possibleNoServiceRouteName, mLanguage);
        lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
        lvRouteList.setItemsCanFocus(true);
    }
    /**
     * Maps stored recent route ids to route info, keeping their stored order and skipping ids no
     * longer present in the route data.
     */
    public void showRecentRoute()
    {
        ArrayList<RecentRoute.RecentRecord> recentRoute = RecentRoute.readRecentRoute();
        ArrayList<RouteInfo> possibleRoute = new ArrayList<RouteInfo>();
        HashSet<String> possibleNoServiceRouteName = new HashSet<String>();
        for(int i = 0; i < recentRoute.size(); i++)
        {
        	RouteInfo ri = ReadBusInfoDB.getRouteInfo(recentRoute.get(i).routeId);
        	if(ri != null)
        		possibleRoute.add(ri);
        }
        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoute, new HashSet<String>(), possibleNoServiceRouteName, mLanguage);
        lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
        lvRouteList.setItemsCanFocus(true);   
    }
    /**
     * Lists routes whose ids start with any ";"-separated code and sorts them by name. For city
     * "wil" the first four characters of each id are skipped before comparing, and routes whose
     * name is in the no-service list go into a separate set shown by the adapter. For codes
     * beginning "kmr", "tam" or "tmr", a header row with routeId "MRTLINE" is added that opens the
     * line map.
     */
    public void showMRTRoute(String mrtCodeIn)
    {
        ArrayList<RouteInfo> possibleRoute = new ArrayList<RouteInfo>();
        HashSet<String> possibleNoServiceRouteName = new HashSet<String>();
        HashSet<String> noServiceRouteName = ReadBusInfoDB.getNoServiceRouteName();
        HashMap<String, RouteInfo> routeInfoMap = ReadBusInfoDB.getRouteInfoMap();
        String mrtCodes[] = mrtCodeIn.split(";");
        
        for(String routeId : routeInfoMap.keySet())
        {
            for(String mrtCode : mrtCodes)
            {
                // For city "wil" an id failing the shortened test is still tried against the full
                // id by the else branch.
                if(Config.cityId.contains("wil") && routeId.substring(4).startsWith(mrtCode))
                {
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    if(ri != null)
                    {
                    	if(noServiceRouteName != null && noServiceRouteName.contains(ri.name))
                    		possibleNoServiceRouteName.add(ri.name);
                    	else
                    		possibleRoute.add(ri);
                    }
                }
                else if(routeId.startsWith(mrtCode))
                {
                    RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                    if(ri != null)
                    	possibleRoute.add(ri);
                }
            }
        }
        Collections.sort(possibleRoute, new Comparator<RouteInfo>()
        {
            @Override
            public int compare(RouteInfo first, RouteInfo second)
            {
	            return (first.name.compareTo(second.name));
            }
        }); 
        
        for(String mrtCode : mrtCodes)
        {
        	if(mrtCode.startsWith("kmr") || mrtCode.startsWith("tam") || mrtCode.startsWith("tmr"))
        	{
	        	String subTitle = Translation.translation(mLanguage, "全部路線地圖及行車時間和票價", "All operation route Map/Travel Time/Fare");
	        	String title = "";
	        	if(mrtCode.startsWith("tmr"))
	        		title = Translation.translation(mLanguage, "台北捷運", "Taipei MRT");
	        	else if(mrtCode.startsWith("tam"))
	        		title = Translation.translation(mLanguage, "桃園機場捷運", "Taoyuan Airport MRT");
	        	else if(mrtCode.startsWith("kmr"))
	        		title = Translation.translation(mLanguage, "高雄捷運", "Kaohsuang MRT");
	        		
	        	// The code goes into the third constructor argument, which lvclickRouteList reads
	        	// back as departure and sends as the map's RouteID.
	        	RouteInfo ri = new RouteInfo("MRTLINE", title, mrtCode, subTitle, "", "", "", null, null);
	        	// Each header is inserted at index 0, so for "kmr;tam;tmr" the headers appear in
	        	// reverse order, "tmr" first, then "tam", then "kmr", above the sorted routes.
	        	possibleRoute.add(0, ri);
        	}
        }
        
        adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoute, new HashSet<String>(), possibleNoServiceRouteName, mLanguage);
        lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
        lvRouteList.setItemsCanFocus(true);   
    }

    /**
     * Lists routes whose company name contains the type in lowercase, the same test existGTFSType
     * uses to show the menu item, sorted by name; any exception leaves the previous list
     * unchanged.
     */
    public void showGTFSRoute(String type)
    {
    	try
    	{
            ArrayList<RouteInfo> possibleRoute = new ArrayList<RouteInfo>();
            HashSet<String> possibleNoServiceRouteName = new HashSet<String>();
        	String s1 = type.toLowerCase();
            HashSet<String> routeIdList = ReadBusInfoDB.allRouteIdList;
            for(String routeId:routeIdList)
            {
            	RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            	String companyName = ri.getCompanyName();
            	if(companyName != null && companyName.toLowerCase().contains(s1))
            	{
            		possibleRoute.add(ri);
            	}
            	
            }
            Collections.sort(possibleRoute, new Comparator<RouteInfo>()
            {
                @Override
                public int compare(RouteInfo first, RouteInfo second)
                {
                    try
                    {
	                    // For a GTFS-supported first city, equal names are further ordered by
	                    // longName; otherwise, or when a longName is null, equal names compare as
	                    // 0 through the final return.
	                    if(Config.cityId != null && Config.cityId.size() > 0 &&
	                       DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
	                    {
		                    int o = first.name.compareTo(second.name);
		                    if (o > 0)  
		                        return 1;  
		                    else if (o < 0)  
		                        return -1;  
		                    else  if (first.longName != null && second.longName != null)
		                    {	
		                        return (first.longName.compareTo(second.longName));
		                    }
	                    }
                    }
                    catch(Exception ex)
                    {}
                    return (first.name.compareTo(second.name));
                }
            });
            adapter = new AdaptorSearchRouteList(mContext, mActivity, possibleRoute, new HashSet<String>(), possibleNoServiceRouteName, mLanguage);
            lvRouteList.setAdapter(adapter);
            lvRouteList.setOnItemClickListener(lvclickRouteList);
            lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
            lvRouteList.setItemsCanFocus(true);            
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    /**
     * Opens the route list for a stop name, passing an empty list rather than null when no stops
     * match, along with this screen's coordinates.
     */
    public void showRouteListActivity(String stopName)
    {
    	ArrayList<StopInfo> stopInfoList = Util.getStopInfoByStopName(stopName);
    	if(stopInfoList == null)
    		stopInfoList = new ArrayList<StopInfo>();
    	Intent intent = new Intent(mContext, RouteListActivity.class);
		intent.putExtra("Lagitude", lat);
		intent.putExtra("Logitude", log);
		intent.putExtra("StopInfoList", stopInfoList);	
		intent.putExtra("Query", stopName);
		mContext.startActivity(intent);
    }
    /**
     * Opens the single-stop screen with a two-point path, the current location first and the first
     * matching stop second; it returns silently when no stop matches the name. The RouteID extra
     * carries the stop location id, which is "" for cities that do not build one.
     */
    public void showOneStopActivity(String stopName, String stopLocationId)
    {
        ArrayList<StopInfo> stopInfoList = Util.getStopInfoByStopName(stopName);
        if(stopInfoList == null || stopInfoList.isEmpty())
            return;
        double latStop = stopInfoList.get(0).lat();
        double logStop = stopInfoList.get(0).log();

        Intent intent = new Intent(mContext, ShowOneStopActivity.class);
        String name[] = {Translation.translation("目前位置"), stopName};
        double latList[] = {lat, latStop};
        double logList[] = {log, logStop};
        intent.putExtra("StopInfoList", stopInfoList);
        intent.putExtra("RouteID", stopLocationId);
        
        intent.putExtra("StopName", name);
        intent.putExtra("Lagitude", latList);
        intent.putExtra("Logitude", logList);
        intent.putExtra("Language", mLanguage);
        mContext.startActivity(intent);
    }
	/**
	 * Stores the map for reuse by later dialog openings and draws the marker for the current
	 * mPOIName; failures leave the map blank.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
		mMap = map;
        try
        {
            mMap.setIndoorEnabled(false);
            showMapMarkerInfo(mMap);
        }
        catch(Exception e)
        {
        }		
	}
    /**
     * Marks and centres the map on the stop for mPOIName at zoom 15, labelled with the same "#",
     * "!", "@" trimming as showPOIDirection; nothing is drawn when the map is null or no stop
     * matches.
     */
    public void showMapMarkerInfo(GoogleMap map)
    {
    	if(map != null)
    	{
    		try
    		{
    			StopInfo foundStopInfo = findPOIStopInfo(mPOIName);
    			if(foundStopInfo != null)
    			{
    				String showText = mPOIName;
    				String temp[] = showText.split("#");
    	        	if(temp.length > 1)
    	        	{
    	        		showText = temp[1];
    	        	}
    	        	
    	        	temp = showText.split("!");
    	        	if(temp.length > 1)
    	        	{
    	        		showText = temp[0];
    	        	}    	        	    				
    				temp = showText.split("@");
    				if(temp.length > 1)
    					showText = temp[0];
			    	showMarkerInfo(map, foundStopInfo.lat(), foundStopInfo.log(), showText);  		    
	                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(foundStopInfo.lat(), foundStopInfo.log()), 15));
    			}
    		}
    		catch(Exception ex)
    		{}
    	}
    }
    public void showMarkerInfo(GoogleMap map, double lat, double log, String name)
    {
    	try
    	{
    		map.clear();
    		MarkerOptions mOptions = new MarkerOptions();
    		mOptions.position(new LatLng(lat, log));
    		mOptions.snippet(name + "@" +lat + "@" + log);
	        IconGenerator ig = new IconGenerator(mContext);
	        ig.setStyle(IconGenerator.STYLE_RED);
	        ig.setContentPadding(2, 0, 2, 0);
	        ig.setTextSize(10);
	        
	        mOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
	        mOptions.title(name);
            map.addMarker(mOptions);
    	}
    	catch(Exception ex)
    	{}
    }
    /**
     * Schedules a single run of timerAds through Util.scheduleOnce.
     */
    public void setupTimerShowADS()
    {
        Util.scheduleOnce(new timerAds(), 50);
    }
    /**
     * The timer thread must not touch views, so the ad work is posted to the UI thread with
     * runOnUiThread.
     */
    public class timerAds extends TimerTask
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showADS();
                }
            });
        }
    }    
	/**
	 * Loads a banner only when the showads string resource is "1" and Config.SHOWADS is true;
	 * otherwise the ad view and its text container are hidden so they take no space.
	 */
	public void showADS()
	{
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			AdView mAdView = (AdView) findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);		
		}	
		else
		{
			try
			{
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlAdviewText);
				rl.setVisibility(View.GONE);
			}
			catch(Exception ex)
			{}
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	/**
	 * Opens the map search screen centred on the current position with one "current location"
	 * point. When no position was passed in, GPS is tried once and its result stored in lat and
	 * log for later use; if that fails too, both stay 0 and the map is centred there. Any
	 * exception means nothing opens.
	 */
	public void searchStopOnMap()
	{
		try
		{
			String name[] = new String[1];
			double lati[] = new double[1];
			double logi[] = new double[1];
			name[0] = Translation.translation("目前位置");
			if(lat == 0.0 && log == 0.0)
			{
				// no location passed in, try the GPS
				try
				{
					GPSTracker gps = new GPSTracker(this, null);
					// When MainActivity's simulated-location flag is on, the tracker is given the
					// simulated coordinates instead of a real fix.
					if(MainActivity.mUseSimulatedMyLocation)
						gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
					if(gps != null && gps.canGetLocation())
					{
						lat = gps.getLatitude();
						log = gps.getLongitude();
					}
					gps.stopUsingGPS();
				}
				catch(Exception ex)
				{}
			}
			lati[0] = lat;
			logi[0] = log;
			Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
			intent.putExtra("Title", Translation.translation(mLanguage, "地圖上找公車站牌", "Search Bus Stops On Map"));
			intent.putExtra("StopName", name);
			intent.putExtra("Lagitude", lati);
			intent.putExtra("Logitude", logi);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("FocusLagitude", lat);
			intent.putExtra("FocusLogitude", log);
			intent.putExtra("DetailMarker", false);
			intent.putExtra("SearchLocation", true);
			String instruction = Translation.translation(mLanguage, "移動地圖並在目的站牌附近的地圖上點一下", "Move map and click the location for searching bus stops");
			intent.putExtra("ShowInstruction", instruction);
			mContext.startActivity(intent);
		}
		catch(Exception ex)
		{}
	}
    /**
     * Opens street view at the stop found for mPOIName at click time, titled with the stop's name;
     * nothing happens when no stop matches.
     */
    View.OnClickListener clickPOIStreetView = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
        	try
        	{
                StopInfo mClickedStopInfo = findPOIStopInfo(mPOIName);
                if(mClickedStopInfo != null)
                {
                    Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
                    intent.putExtra("lagitude", mClickedStopInfo.lat());
                    intent.putExtra("logitude", mClickedStopInfo.log());
                    intent.putExtra("Title", mClickedStopInfo.name());
                    intent.putExtra("Language", mLanguage);
                    mContext.startActivity(intent);	    		    		
                }    		
        	}
        	catch(Exception ex)
        	{}
        }
    };	
    /**
     * Opens the nearby-places screen around the place-of-interest stop, using the first entry of
     * NearbyTypes.AllTypeName as the initial query.
     */
    View.OnClickListener clickPOINearShop = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            StopInfo stopInfo = findPOIStopInfo(mPOIName);
            if(stopInfo != null)
            {
                Intent intent = new Intent(mContext, NearbyActivity.class);
                intent.putExtra("lagitude", stopInfo.lat());
                intent.putExtra("logitude", stopInfo.log());
                intent.putExtra("Title", stopInfo.name());
                intent.putExtra("Language", mLanguage);
                intent.putExtra("query", NearbyTypes.AllTypeName[0]);
                mContext.startActivity(intent);
            }
        }
    };
    /**
     * Shows the place-of-interest action dialog with a map, titled with the part after "#" minus
     * any "@" part; "park@park stn#City Park" is titled "City Park". Its buttons list routes,
     * nearby shops, directions or street view, each reading mPOIName when tapped.
     */
    public void clickPOIRoutes(String name)
    	{
    	try
    	{
        mPOIName = name;

		builderSingle = new AlertDialog.Builder(mActivity);
		if(dialogView != null)
		{
		    // A view can have only one parent, so the reused dialogView is removed from the
		    // previous dialog's container before setView attaches it again.
		    ViewGroup parent = (ViewGroup) dialogView.getParent();
		    if (parent != null)
		    {
		        parent.removeView(dialogView);
		    }
		}
		else
		{
    		LayoutInflater inflater = mActivity.getLayoutInflater();
            if(mLanguage.toLowerCase().contains("en"))
            	dialogView = inflater.inflate(R.layout.adaptor_searchpoimenuen, null);
            else
            	dialogView = inflater.inflate(R.layout.adaptor_searchpoimenu, null);
		}
		builderSingle.setView(dialogView);

		Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorSearchPOIRoutes);
		// Listeners are set again on every call, replacing the ones from the previous opening of
		// the same view.
		btn.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		        dialog.dismiss();
		        showPOIRoutes(mPOIName);
		    }
		});
        btn = (Button) dialogView.findViewById(R.id.btnAdaptorPOINearShop);
        btn.setOnClickListener(clickPOINearShop);

        TextView btn2 = (TextView) dialogView.findViewById(R.id.tvBtnPOIDirection);
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPOIDirection(mPOIName);
            }
        });
        btn2 = (TextView) dialogView.findViewById(R.id.tvBtnPOIStreetView);
        btn2.setOnClickListener(clickPOIStreetView);		
		View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
		LinearLayout linearLayout = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
		linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));

        TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);

        String temp[] = name.split("#");
        if(temp.length > 1)
        {
            name = temp[1];
        }
        temp = name.split("@");
        if(temp.length > 1)
            title.setText(temp[0]);
        else
            title.setText(name);
        
        builderSingle.setCustomTitle(customTitle);

        try
        {
            if(mMap == null)
            {
	            // The first time, the fragment loads its map asynchronously with this activity as
	            // callback, and onMapReady draws the marker; later openings redraw directly on the
	            // stored map.
	            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
	                    .findFragmentById(R.id.poimap);
	            mapFragment.getMapAsync((OnMapReadyCallback) mContext);
            }
            else
            {
            	showMapMarkerInfo(mMap);
            }
        }
        catch(Exception ex)
        {}     
		
		dialog = builderSingle.show();
		// Widens the dialog to the full screen width after show, since the window exists only once
		// shown.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back dismisses the dialog, and returning true for every key also consumes all
                // other keys while it is open.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                }
                return true;
            }
        });    		
    	}
    	catch(Exception ex)
    	{
            ex.printStackTrace();
    	}
    	}
    /**
     * Dispatches keypad taps by label. A label containing "熱門" or "hot" opens the hot-line view;
     * any other tap first brings the list back. Reset and delete edit the box, a map label opens
     * the map search, "更多" and empty labels do nothing, and "其它" swaps keypad panels. Any other
     * label is looked up in Translation's group tables: a non-empty group shows that listing,
     * otherwise the label is appended to the search text.
     */
    View.OnClickListener clickBtn = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	Button btn = (Button)v;
        	String text = btn.getText().toString();
        	String routeName = edRouteName.getText().toString();
        	// Tested before all other cases, so a hot-line label never reaches the group lookup.
        	if(text.contains("熱門") || text.toLowerCase().contains("hot"))
        	{
                showHotLineWebView(true);
        	}
        	else
        	{
            	showHotLineWebView(false);
	        	if(text.equals(Translation.translation("重設")))
	        	{
	        		// reset
	        		{
	        			// Setting empty text fires twChanged, which runs showRouteList with "" and
	        			// clears the list.
	        			edRouteName.setText("");
	        		}
	        	}
	        	else if(text.equals(Translation.translation("刪除")))
	        	{
	        		// delete the last character
	        		if(!routeName.isEmpty())
	        		{
	        			routeName = routeName.substring(0, routeName.length() - 1);
	        			edRouteName.setText(routeName);
	        		}
	        	}
	        	else if(text.contains("地圖") || text.contains("Map"))
	        	{
	        		searchStopOnMap();
	        	}
	        	else if(text.equals(Translation.translation("更多")) || text.equals(""))
	        	{
	        		// nothing to do
	        	}
	        	else if(text.equals(Translation.translation("其它")))
	        	{
	                activeKeyboardSet = 1 - activeKeyboardSet;
	                showKeyboardSet();
	        	}
	        	else
	        	{
	        		ArrayList<String> groupRouteNames = Translation.getGroupRouteNames(text);
	        		ArrayList<String> groupExactRouteNames = Translation.getExactGroupRouteNames(text);
	        		ArrayList<String> groupExactRouteIds = Translation.getExactGroupRouteIds(text);	        		
	        		ArrayList<String> groupStopNames = Translation.getGroupStopNames(text);
	        		ArrayList<String> groupContainRouteNames = Translation.getGroupContainRouteNames(text);
                    ArrayList<String> groupStartswithRouteIds = Translation.getStartswithGroupRouteIds(text);
                    ArrayList<String> groupPOIStops = Translation.getPOIStopNames(text);
                    ArrayList<String> groupPossibleRouteNames = Translation.getPossibleRouteNames(text);

                    // Only one non-empty group list is needed to treat the label as a group;
                    // showGroupRouteNames then decides which lists actually apply.
                    if(((groupRouteNames != null) && (groupRouteNames.size() > 0)) || 
                       ((groupExactRouteNames != null) && (groupExactRouteNames.size() > 0)) ||
                       ((groupStopNames != null) && (groupStopNames.size() > 0)) ||
                       ((groupContainRouteNames != null) && (groupContainRouteNames.size() > 0)) || 
                       ((groupStartswithRouteIds != null) && (groupStartswithRouteIds.size() > 0)) ||
                       ((groupPOIStops != null) && (groupPOIStops.size() > 0)) ||
                       ((groupPossibleRouteNames != null) && (groupPossibleRouteNames.size() > 0)) ||
                       ((groupExactRouteIds != null) && (groupExactRouteIds.size() > 0)))
                    {
                    	// group Information
                    	showGroupRouteNames(groupRouteNames, groupExactRouteNames, groupExactRouteIds, groupStopNames, groupContainRouteNames, groupStartswithRouteIds, groupPOIStops, groupPossibleRouteNames);
                    }
                    else
                    {
	                    // Appending goes through setText, so tapping "2" then "5" yields "25" and
	                    // triggers a search for each intermediate value.
	                    routeName = routeName + text;
	            		edRouteName.setText(routeName);
                    }
	        	}
        	}
        }
    };
    
    /**
     * Handles a tap on a result row according to its routeId: "NOSERVICE" and "POIDESC" rows do
     * nothing, "MRTLINE" opens the line map, "POI" opens the place-of-interest dialog, "STOPID"
     * opens a stop, and any other id opens that route's stop list.
     */
    AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener()
    {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// show route stop
			RouteInfo routeInfo = (RouteInfo)adapterView.getItemAtPosition(position);
			// check NO SERVICE string
			if(routeInfo.routeId.equals("NOSERVICE"))
			{
				return;
			}
			// check POI description
			if(routeInfo.routeId.equals("POIDESC"))
			{
                // do nothing
			}
            else if(routeInfo.routeId.equals("MRTLINE"))
            {
                String mrtLine = routeInfo.departure;
                String title = routeInfo.name;

                Intent intent = new Intent(mContext, MRTMapActivity.class);
                intent.putExtra("RouteID", mrtLine);
                intent.putExtra("Title", title);
                intent.putExtra("Language", mLanguage);
                mContext.startActivity(intent);
            }
            else if(routeInfo.routeId.equals("POI"))	    	
			{
				// show route list
				clickPOIRoutes(routeInfo.name);
			}
	        else if(routeInfo.routeId.equals("STOPID"))
	        {
                // show one stop information
                String name = routeInfo.name;
                String stopLocationId = "";
                // Only these cities encode a stop location id in the row name; for others
                // stopLocationId stays "" and only the name is passed on.
                if(Config.cityId.get(0).equals("rom") ||
                        DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
                        DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
                        Config.cityId.get(0).equals("bar") ||
                        Config.cityId.get(0).equals("ire") ||
                        Config.cityId.get(0).equals("wil") ||
                        Config.cityId.get(0).equals("ptl") ||
                        Config.cityId.get(0).equals("sin"))
                {
                    // A name like "Main St#1234@@abc" yields the stop name "Main St" and
                    // stopLocationId "abc1234", the part after "@@" followed by the part before
                    // it.
                    String temp[] = routeInfo.name.split("#");
                    if(temp.length > 1)
                    {
                        name = temp[0].trim();
                        temp = temp[1].trim().split("@@");
                        if(temp.length == 2)
                        {
                            // When that suffix is an OCT-group city, the stop id is first replaced
                            // through londonStopIdLaptId if a mapping exists; unmapped ids are
                            // kept as they are.
                            if(DownloadEstimateTime.isOCTGroupCity(temp[1]))
                            {
                                String locId = (String) ReadBusInfoDB.londonStopIdLaptId.get(temp[0]);
                                if(locId != null)
                                {
                                    temp[0] = locId;
                                }
                            }
                            stopLocationId = temp[1] + temp[0];
                        }
                        // For city "sin", if no stop has the built location id, "smr" plus the
                        // bare id is tried, and a hit opens that stop's route screen directly and
                        // skips showOneStopActivity.
                        if(Config.cityId.get(0).equals("sin"))
                        {
                            ArrayList<String> tmpList = new ArrayList<String>();
                            tmpList.add(stopLocationId);
                            ArrayList<StopInfo> stList = Util.getStopInfoByStopLocationId(tmpList, 0);
                            if((stList == null || stList.size() == 0))
                            {
                                tmpList.clear();
                                tmpList.add("smr" + temp[0]);
                                stList = Util.getStopInfoByStopLocationId(tmpList, 0);
                                if(stList != null && stList.size() > 0)
                                {
                                    Intent intent = new Intent(mContext, RouteStopActivity.class);
                                    intent.putExtra("RouteID", stList.get(0).routeId);
                                    intent.putExtra("StopID", stList.get(0).stopId);
                                    intent.putExtra("Lagitude", MainActivity.latitude);
                                    intent.putExtra("Logitude", MainActivity.longitude);
                                    intent.putExtra("Language", mLanguage);
                                    mContext.startActivity(intent);
                                    return;
                                }
                            }

                        }
                    }
                }
	        	showOneStopActivity(name, stopLocationId);
	        }
			else
			{
				// show route stop activity
				String routeName = routeInfo.name;
				RecentRoute.addRecentRoute(routeInfo.routeId, routeName);
		        // The box is cleared with the guard raised so clearing does not run a search; the
		        // current list stays as it is behind the new screen.
		        skipOnChange = true;
		        edRouteName.setText("");
		        skipOnChange = false;
				
				Intent intent = new Intent(mContext, RouteStopActivity.class);
				intent.putExtra("RouteID", routeInfo.routeId);
				intent.putExtra("Lagitude", MainActivity.latitude);
				intent.putExtra("Logitude", MainActivity.longitude);
				intent.putExtra("Language", mLanguage);
				try
				{
			        // When row 0 is a "POIDESC" header, the list came from showPOIRoutes, so the
			        // place-of-interest stop is located within this route and its direction, stop
			        // id and coordinates replace the current-location extras.
			        RouteInfo riType = (RouteInfo)adapterView.getItemAtPosition(0);
					if(riType.routeId.equals("POIDESC"))
					{
	                    StopInfo stopInfo = findPOIStopInfoInRoute(routeInfo.routeId, riType.name);
	                    if(stopInfo != null)
	                    {
                            // A goBack value that fails parseInt throws before StopID and the stop
                            // coordinates are added, and the route screen still opens with the
                            // current-location extras.
                            intent.putExtra("GoBack", Integer.parseInt(stopInfo.goBack));
                            intent.putExtra("StopID", stopInfo.stopId);
                            intent.putExtra("Lagitude", stopInfo.lat());
                            intent.putExtra("Logitude", stopInfo.log());
	                    }
					}
				}
				catch(Exception ex)
				{}
				// Started even if the place-of-interest lookup failed, in which case the route
				// opens without a preselected stop.
				mContext.startActivity(intent);
			}
		}
    };
    /**
     * Advances a persisted counter and shows font-size tips. With null, a stored count of 3 shows
     * a dialog, 6 or 9 show a toast, and the count plus one is written back, so "9" becomes "10"
     * and ends the tips. A non-null setCount shows nothing and writes its value instead, 10 in
     * practice, which stops tips at once. Once the stored count reaches 10, nothing is shown or
     * written, and a non-numeric value is caught with nothing written.
     */
    public void showEstimateTimeTypeHint(Integer setCount)
    {
        try
        {

            String sTime = RecentShowEstimateTimeType.readRecentLanguage();
            int count = 0;
            if(sTime != null)
            {
                count = Integer.parseInt(sTime);
            }
            if(count < 10)
            {
                if(setCount != null || (count % 3 == 0 && count != 0))
                {
                    if(setCount == null)
                    {
                        if(count == 3)
                        {
                            showFontSizeAlertMessage(Translation.translation(mLanguage, "點螢幕上方的字型圖示可更換字型大小和選擇顯示樣式", "Click on the font icon on the top of the screen to change font size"));
                        }
                        else
                        {
                            ToastCompat.makeText(this, Translation.translation(mLanguage, "試著點螢幕上方的字型圖示看看有什麼改變", "Click on Font icon on screen top to find out more new functions"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                count++;
                if(setCount != null)
                {

                    RecentShowEstimateTimeType.writeRecentLanguage("" +setCount);
                }
                else
                {
                    RecentShowEstimateTimeType.writeRecentLanguage("" +count);
                }
            }
        }
        catch(Exception ex)
        {}
    }
    /**
     * Holds the latest hint dialog so its OK button can dismiss it.
     */
    Dialog dialogHint = null;
    /**
     * Shows a hint dialog that cannot be cancelled by back or outside taps, so only the OK button
     * closes it.
     */
    public void showFontSizeAlertMessage(String msg)
    {
        try
        {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builderSingle.setCancelable(false);
            View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builderSingle.setView(dialogView);
            TextView textView = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(msg);
            CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
            Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "知道了", "OK"));
            btn.setTag(cb);

            // The "never show again" checkbox is pre-checked and hidden, so the user never sees or
            // changes it.
            cb.setChecked(true);
            cb.setVisibility(View.GONE);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Button button = (Button)v;

                    if(dialogHint != null)
                    {
                        dialogHint.dismiss();
                    }
                }
            });

            View customTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage,"🔔 溫馨小提示","🔔 A little hint"));
            builderSingle.setCustomTitle(customTitle);

            dialogHint = builderSingle.show();
        }
        catch(Exception ex)
        {
        }

    }
    /**
     * Shows the route display demo; onDismissListener applies any font change once it closes, and
     * failures are ignored.
     */
    public void showRouteDemo()
    {
        try
        {
            ShowRouteStopExample showRSE = new ShowRouteStopExample();
            showRSE.showRouteDemo(mActivity, mContext, mLanguage, onDismissListener);
        }
    	catch(Exception ex)
    	{
    	}
    }
    
    /**
     * After the demo closes, refreshes the font icon and visible rows and records 10 in the hint
     * counter so the font tips stop.
     */
    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
            changeFontSizeIcon(mMenu);
            if(adapter != null)
            {
                adapter.setFontSize();
                adapter.notifyDataSetChanged();
            }
            showEstimateTimeTypeHint(10);
        }
    };    
    /**
     * True hides the list, shows the web view and starts a fresh download on every call; false
     * restores the list without cancelling a running download.
     */
    public void showHotLineWebView(boolean flag)
    {
    	try
    	{
	    	if(flag)
	    	{
	    		llListView.setVisibility(View.GONE);
	    		llWebView.setVisibility(View.VISIBLE);
	    		loadingWordCloudTask();
	    	}
	    	else
	    	{
	    		llListView.setVisibility(View.VISIBLE);
	    		llWebView.setVisibility(View.GONE);
	    	}    		
    	}
    	catch(Exception ex)
    	{}
    }
    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    public void loadingWordCloudTask()
    {
        WordCloudTask psTask = new WordCloudTask();
        psTask.execute();
    }                       
    /**
     * Downloads the popular-route page for the first configured city in doInBackground, off the
     * main thread, and renders it in onPostExecute on the UI thread.
     */
    private class WordCloudTask extends AsyncTask<Void, Void, String>
    {
        public WordCloudTask()
        {
        }
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            String html = "";

            try
            {
                String cityCode = Config.cityId.get(0);
                html = Cc.downloadPopularRoute(cityCode);
            }
            catch(Exception ex)
            {
            }

            // Any download failure, including a null or empty city list, returns "" and the empty
            // page is still rendered.
            return html;
        }

        @Override
        protected void onPostExecute(final String html)
        {
            try
            {
            	showPopularRouteWebView(html);
            }
            catch(Exception ex)
            {
            }
        }
    }
    /**
     * Converts pixels to density-independent units: 1080 px at density 3.0 gives 360 dp.
     */
    public float dpFromPx(final Context context, final float px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }    
    /**
     * Fills the downloaded page's "WIDTH" and "HEIGHT" placeholders with the container size in dp
     * minus margins, so a 1080 x 1500 px container at density 3.0 gives 350 and 495. JavaScript is
     * enabled and this activity is exposed as "JWordCloud", so the page calls showPopularRoute;
     * the asset base URL lets relative references load from the app's assets.
     */
    public void showPopularRouteWebView(String html)
    {
        try
        {
	        int width = llWebView.getWidth();
	        int height = llWebView.getHeight();	        
            width  =  (int)dpFromPx(mContext, width);
            height = (int)dpFromPx(mContext, height);
            width = width - 10;
            height = height - 5;
            html = html.replace("WIDTH", "" + width);
            html = html.replace("HEIGHT", "" + height);
            WebView wv = (WebView)findViewById(R.id.wvRouteInput);
            wv.setWebChromeClient(new WebChromeClient());
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setAllowFileAccess(false);
            wv.getSettings().setAllowContentAccess(false);
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wv.addJavascriptInterface(this, "JWordCloud");
            wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        catch(Exception ex)
        {}
    }
    /**
     * Called by the page through the "JWordCloud" bridge, on a WebView background thread rather
     * than the UI thread, with a route id. It opens that route's stop list at MainActivity's last
     * position; if no route info comes back for the id, dereferencing it throws and the catch
     * leaves the screen unchanged.
     */
    @JavascriptInterface
    public void showPopularRoute(String item)
    {
    	try
    	{
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(item);
			Intent intent = new Intent(mContext, RouteStopActivity.class);
			intent.putExtra("RouteID", routeInfo.routeId);
			intent.putExtra("Lagitude", MainActivity.latitude);
			intent.putExtra("Logitude", MainActivity.longitude);
			intent.putExtra("Language", mLanguage);
			mContext.startActivity(intent);    		
    	}
    	catch(Exception ex)
    	{}
    }
}
