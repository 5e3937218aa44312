/*
 * Lets the user pick a place by typing or speaking a keyword, and lists matching local stop names
 * followed by place-search results. The chosen place's coordinates and name go back to the caller
 * through setResult, and then the activity finishes. Searches run in ProcessSearchTask and
 * location lookups in ProcessPlaceLocationTask, both off the UI thread, and both reuse the single
 * barProgressDialog field. The skipOnChange flag keeps text-change autocomplete from starting
 * overlapping searches. The static bSimulatedGPS flag, turned on by a typed or spoken prefix,
 * makes the chosen coordinates also be written to MainActivity's simulated-location fields.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.PlaceAPI;
import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.googleplace.PlaceLocation;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorPlaceList;
import com.calretro.busquerysystem.recentinfo.RecentLocation;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimerTask;

public class ChoosePlaceActivity extends Activity {

	public static final int RESULT_SPEECH = 1;	
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whichever dialog is current.
	 */
	ProgressDialog barProgressDialog;	
	ListView lvPlaceList;
	Context mContext;
	Activity mActivity;
		
	/**
	 * Loaded once in onCreate and shown until the first search; the chosen place is added to it
	 * when a lookup succeeds.
	 */
	ArrayList<PlaceInfo> recentLocation;
	
	/**
	 * Set on the worker thread in ProcessPlaceLocationTask.doInBackground and read in its
	 * onPostExecute.
	 */
	public String mPlaceName;
	EditText edKeyword;
	/**
	 * While true, afterTextChanged ignores edits. It is cleared when a ProcessSearchTask finishes
	 * or when searchTask returns early on an empty query.
	 */
	boolean skipOnChange = false;
	public String mLanguage;
	public boolean mAutocomplete = true;
	public String mQueryType="";
	/**
	 * Reset in onCreate and set by the simulation prefix in searchTask or onActivityResult. It is
	 * checked when a location is returned.
	 */
	public static boolean bSimulatedGPS = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_place);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		mActivity = this;

        Intent intent = getIntent();	        
        mLanguage = intent.getStringExtra("Language");	 
        // A missing Language extra falls back to Zh_tw. mQueryType may stay null, which the hint
        // check below treats like any type other than BUSSTOP.
        if( mLanguage == null)
        	mLanguage = "Zh_tw";
        
        mAutocomplete = intent.getBooleanExtra("AutoComplete", true);
        mQueryType = intent.getStringExtra("querytype");
        
        String title = intent.getStringExtra("Title");
        getActionBar().setTitle(title);
		
		edKeyword = (EditText)findViewById(R.id.edChoosePlaceKeyword);
		if( mQueryType != null && mQueryType.equals("BUSSTOP"))
		{
			edKeyword.setHint(Translation.translation(mLanguage, "輸入站牌名字或其它地名關鍵字", "Input stop name or place keyword"));
		}	
		else
		{
			edKeyword.setHint(Translation.translation("輸入世界各地地名或地標關鍵字"));
		}	
		
		edKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handle = false;
				
				// Only the IME search action is consumed, and an empty keyword is consumed without
				// searching.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                String keyword = edKeyword.getText().toString();	                	                		                
	                if( !keyword.isEmpty())
	                	searchTask(keyword);	                	                
	                handle = true;         
	            }
	            return handle;
			}
		});		
		
		edKeyword.addTextChangedListener(twChanged);

    	lvPlaceList = (ListView)findViewById(R.id.lvChoosePlaceDetaiInfo);
    		
    	ImageButton btn2 = (ImageButton)findViewById(R.id.imgBtnSearch);
        btn2.setOnClickListener(clickSearch);
        
    	ImageButton btn21 = (ImageButton)findViewById(R.id.imgBtnChoosePlaceMic);
        btn21.setOnClickListener(clickMic);              
    	
    	recentLocation = RecentLocation.readRecentLocation();
    	setupTimerShowADS();
    	showPlaceList(recentLocation);
    	
    	// Each new instance starts without simulation, even if an earlier one left the static flag
    	// set.
    	bSimulatedGPS = false;
	}
	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean bRet;
 
        switch (item.getItemId()) {
            // Finishing without setResult returns RESULT_CANCELED to the caller.
            case android.R.id.home:
            	finish();
                bRet = true;
                break;
 
            default:
                bRet = super.onOptionsItemSelected(item);
        }
 
        return(bRet);
    }	    
	
    public void showPlaceList(ArrayList<PlaceInfo> placeList)
    {
    	// A new adapter replaces the list contents on every call.
    	AdaptorPlaceList adapter = new AdaptorPlaceList(mActivity, placeList);
    	lvPlaceList.setAdapter(adapter);    	
    	lvPlaceList.setOnItemClickListener(lvclickPlaceList);         	
    	lvPlaceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	lvPlaceList.setItemsCanFocus(true);       	
    }
    
    /**
     * Called from ProcessSearchTask.doInBackground, so it runs off the UI thread. An empty keyword
     * returns an empty list without creating a PlaceAPI.
     */
    public ArrayList<PlaceInfo> search(String keyword)
    {
		if( !keyword.isEmpty())
		{						
			PlaceAPI pa = new PlaceAPI(mLanguage);
    		ArrayList<PlaceInfo> placeInfo = pa.queryPlaceInfo(keyword, "any");         
			return(placeInfo);    		        		   
		}	
		else
		{
			return(new ArrayList<PlaceInfo>());
		}		    	
    }
 

	
    TextWatcher twChanged = new TextWatcher()
	{
	    public void afterTextChanged(Editable s) {
	    	if( !skipOnChange)
	    	{
	    		// Set before searching so that edits made while the search runs start no second
	    		// search. It is set even when autocomplete is off, and it then stays set until a
	    		// search started from the button, keyboard or speech finishes.
	    		skipOnChange = true;
	    		try
	    		{	    		
	    			if( mAutocomplete == true)
	    			{
			    		String keyword = edKeyword.getText().toString();	    		
			    		searchTask(keyword);
	    			}
	    		}
	    		catch (NumberFormatException e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};    

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		

	    // Other request codes and cancelled recognition are ignored.
	    if (requestCode == RESULT_SPEECH && resultCode == RESULT_OK) {
	     
	      ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);	      
	      String bigString = "";
	      int i = 0;
	      // Only the first recognition result is used
	      for(String n : text) {
	        if (i > 0) {
	          bigString += ",";
	        }
	        
	        bigString += n;	        
	        i++;
	        break;
	      }	      
	      // The simulation prefix is stripped before the text is shown.
	      if( bigString.startsWith("我要模擬"))
	      {
	    	  bSimulatedGPS = true;
	    	  bigString = bigString.replace("我要模擬", "");
	      }
	      
	      // setText fires twChanged, so with autocomplete on, the search starts there; the
	      // explicit call below covers autocomplete off.
	      edKeyword.setText(bigString);
	     
	      if( mAutocomplete == false)	      
	    	  searchTask(bigString);	    	  
	     
	    }
	   
	  }	
		

	
	public void searchTask(String query)
	{
		// The length check treats a query that is only the prefix as an ordinary search. A query
		// made of the prefix plus a place name sets the flag and searches the name alone. If
		// nothing remains after every prefix occurrence is removed, the autocomplete gate is
		// reopened, since no task will reopen it.
		if( query.startsWith("模擬") && query.length() > 2)
		{
    		bSimulatedGPS = true;
    		query = query.replace("模擬", "");
    		if( query.isEmpty())
    		{
    			skipOnChange = false;
    			return;
    		}
		}
		
		ProcessSearchTask psTask = new ProcessSearchTask();
    	psTask.execute(query);  
	}
	
	
	
	public void queryPlaceLocationTask(PlaceInfo pi)
	{
		ProcessPlaceLocationTask psTask = new ProcessPlaceLocationTask();
    	psTask.execute(pi);  
	}	
	
	View.OnClickListener clickSearch = new View.OnClickListener()	
	{	
		@Override
		public void onClick(View v) {
			String keyword = edKeyword.getText().toString();
			
			searchTask(keyword);
		}		
	};
	
	
	View.OnClickListener clickMic = new View.OnClickListener()	
	{	
		@Override
		public void onClick(View v) {
	
		 try {
	      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	      // Any language other than En requests zh-tw recognition.
	      if( mLanguage.equals("En"))
	      	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-us");
	      else
	    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");

	     
	      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	      // Up to three results are requested, but onActivityResult keeps only the first.
	      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
	      if( mLanguage.equals("En"))
	      	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say city or place name\n(Ex: Taipei)");
	      else
	      	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請說出地名或詳細路標\n(例如: 士林夜市)");      
	     
	      startActivityForResult(intent, RESULT_SPEECH);
		  }
  		catch (ActivityNotFoundException a)
  		{
  			// Reached when no activity handles the speech-recognition intent.
  			ToastCompat.makeText(getApplicationContext(), "Recognizer not present",Toast.LENGTH_SHORT).show();  					
  		}
  		catch (Exception ex)
  		{
  		}  
    	catch (Throwable tr)
    	{
    		tr.printStackTrace();
    	}		
			
		}
	};	
	
	AdapterView.OnItemClickListener lvclickPlaceList = new AdapterView.OnItemClickListener()
    {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// Items are PlaceInfo objects, either local stop names or place-search results.
			PlaceInfo pi = (PlaceInfo)adapterView.getItemAtPosition(position);					
			
			queryPlaceLocationTask(pi);		
		}	
    };    
    
	private class ProcessSearchTask extends AsyncTask<String, Void, ArrayList<PlaceInfo>>
	{	
    	@Override
        protected void onPreExecute() 
		{
        	barProgressDialog = ProgressDialog.show(ChoosePlaceActivity.this, null, null, true);
        	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        	barProgressDialog.setContentView(R.layout.progress_bar);        	
        } 

	    @Override
	    protected ArrayList<PlaceInfo> doInBackground(String... params)
	    {	    		    		    	
		    String query = params[0];		   
		    
		    // Local stop names for the first entry of Config.cityId come first in the list. Each
		    // is tagged with STOPNAME as its placeId, so ProcessPlaceLocationTask resolves it from
		    // local data instead of PlaceAPI.
		    HashSet<String> possibleStopName = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), query);		    
		    ArrayList<PlaceInfo> allPlaceInfo = new ArrayList<PlaceInfo>();
		    
		    for( String stopName: possibleStopName)
		    {
		    	allPlaceInfo.add(new PlaceInfo(stopName, "STOPNAME"));		    	
		    }
		    
		    ArrayList<PlaceInfo> placeInfoList = search(query);
	    	// A null place-search result still leaves the stop-name matches to show.
	    	if( placeInfoList != null)
	    		allPlaceInfo.addAll(placeInfoList);	 	    	
	    	
   			return(allPlaceInfo);	   	    	
	    }

    	@Override
        protected void onPostExecute(ArrayList<PlaceInfo> placeInfoList) 
		{
    		if( barProgressDialog != null && barProgressDialog.isShowing())
    			barProgressDialog.dismiss();
    		
    		if( placeInfoList != null)
    			showPlaceList(placeInfoList);
    		// Reopens the autocomplete gate set in afterTextChanged.
    		skipOnChange = false;
		}		
	}
	
   
    
    private class ProcessPlaceLocationTask extends AsyncTask<PlaceInfo, Void, PlaceLocation>
    {
    	@Override
        protected void onPreExecute() 
		{
    		barProgressDialog = ProgressDialog.show(ChoosePlaceActivity.this, null, null, true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		barProgressDialog.setContentView(R.layout.progress_bar);  
		}
    	 
    	@Override
        protected PlaceLocation doInBackground(PlaceInfo... params)
        {
	    	PlaceInfo query = params[0];
		    mPlaceName = query.placeName;
		    
		    PlaceLocation pl; 
		    
		    // A STOPNAME entry takes the coordinates of the first stop with that name.
		    if( query.placeId.equals("STOPNAME"))
		    {
		    	ArrayList<StopInfo> siList = Util.getStopInfoByStopName(mPlaceName);
		    	if( siList != null && siList.size() > 0)
		    	{
		    		pl = new PlaceLocation("STOPNAME", mPlaceName, siList.get(0).lat(), siList.get(0).log());
		    	}
		    	else
		    	{
		    		// When no stop matches, a location with 0.0 coordinates is still returned, so
		    		// onPostExecute finishes with it.
		    		pl = new PlaceLocation("xxx", mPlaceName, 0.0, 0.0);
		    	}
		    	
		    }	 		    		    	
		    else
		    {
				PlaceAPI pa = new PlaceAPI(mLanguage);  		    	
		        // A null result makes onPostExecute skip everything, which leaves this screen
		        // open.
		        pl = pa.queryPlaceLocation(query.placeId);
		    }
	    
		    return(pl);
        }
        
        @Override
        protected void onPostExecute(PlaceLocation pl) 
		{
        	if( barProgressDialog != null && barProgressDialog.isShowing())
    			barProgressDialog.dismiss();

    		if( pl != null)
    		{                		    
    			RecentLocation.addRecentLocation(recentLocation, mPlaceName, pl.placeId);
    			Intent resultIntent = new Intent();              			                
    			// The key strings lagitude and logitude must match what the calling activity
    			// reads.
    			resultIntent.putExtra("lagitude", pl.lat);              			                
    			resultIntent.putExtra("logitude", pl.log);
    			resultIntent.putExtra("address", mPlaceName);   
    			resultIntent.putExtra("ShortAddress", pl.name);   
    			        			                
    			setResult(RESULT_OK, resultIntent);

    			// The chosen coordinates also become MainActivity's simulated location, and
    			// simulation is switched on.
    			if( bSimulatedGPS)
    			{
    				MainActivity.simulatedLat = pl.lat;
    				MainActivity.simulatedLog = pl.log;
    				MainActivity.mUseSimulatedMyLocation = true;
    			}
    			
    			finish(); 	
    		}

		}

	}	       
               
    
	public class timerAds extends TimerTask {
		 
		@Override
		public void run() {
			// TimerTask runs on a timer thread, so the view work is posted to the UI thread.
			runOnUiThread(new Runnable(){
				public void run() {
					showADS();
				}});
		}
	}
	
	public void setupTimerShowADS()
	{
		// Schedules a single showADS run, passing 50 as the delay.
		Util.scheduleOnce(new timerAds(), 50);			
	}
	
	public void showADS()
    { 
    	// Ads load only when the showads string resource is 1 and Config.SHOWADS is true;
    	// otherwise the ad view is set to GONE.
    	if( getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
    	{    		
	    	AdView mAdView= (AdView) findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();       
	        mAdView.loadAd(adRequest);    
    	}
    	else
    	{ 
    		AdView mAdView = (AdView) findViewById(R.id.adView);
    		mAdView.setVisibility(View.GONE);
    	}	    	   
    }         	        	
    
	
}
