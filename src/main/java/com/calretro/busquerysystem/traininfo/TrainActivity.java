/*
 * Runs the train timetable screen for the mode passed in the "TRAILTYPE" extra, where "TRA" and
 * "THSR" take their own branches and "IND" swaps in a letter-grouped station list. onCreate loads
 * the synonym tables and starts ProcessSearchTask. That task's onPostExecute translates the
 * station keys, finds the nearest station, restores a saved route and may open a requested route
 * or station. Station pickers, buttons, the date picker and speech results all lead to
 * performQuery, changeStation or onActivityResult. Those start AsyncTasks that download schedules
 * and fill the single list lvDetailInfo. The list swaps between introduction, favorites, station
 * and two-station adapters, with selectedDate, mTrailType and one shared progress dialog holding
 * state between steps.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.time.TimeNormalizer;
import com.calretro.busquery.train.Facility;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.IntentionParser;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.train.TrainInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ShowEventAndMotcSourceType;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all query state in instance fields that the listeners and the inner AsyncTasks read
 * directly. Only one schedule view is live at a time, because each result replaces the
 * lvDetailInfo adapter.
 */
public class TrainActivity extends Activity {

	/**
	 * Intent extra keys shared with the activities launched from here (TrainnoActivity,
	 * TrainMapActivity). The receiving side must use the same strings.
	 */
	final static String TRAINNO = "trainno";
	final static String SCHEDULEDATE = "scheduledate";
	final static String TRAILTYPE = "TRAILtype";
	final static String FACILITYURL = "facility";
	final static String CHECKSEATURL = "checkseat";
	final static String ORDERURL = "orderticket";
	final static String CANCELORDERURL = "cancelorderticket";
	final static String FROMSTATION = "fromstation"; 
	final static String TOSTATION = "tostation";
	final static String SCHEDULEJSTR = "SCHEDULEJSTR";
	final static String PERSONALID = "PERSONALID";
	final static String STATIONTITLE = "STATIONTITLE";
	final static String TRAINCLASSNAME = "TRAINCLASS";
	final static String CURRENTSTATION = "CurrentStation";
	final static String SELECTEDSTATION = "SELECTEDSTATION";
    final static String URLTYPE = "URLTYPE";
    final static String SELECTEDDATE = "SELECTEDDATE";
    /**
     * Static so that the static translation() can reach spTranslation. sp feeds IntentionParser
     * for speech and spStation holds the grouped station map behind the picker. Each onCreate
     * replaces all three.
     */
    public static SynonymProcess sp;
    public static SynonymProcess spStation;
    public static SynonymProcess spTranslation;
    
    /**
     * Extra keys read in onCreate; a caller that sets SpecFromStation makes ProcessSearchTask open
     * that route or station once loading ends.
     */
    public static String SPECIFYFROMSTATION = "SpecFromStation";
    public static String SPECIFYTOSTATION = "SpecToStation";
    public static String SPECIFYTYPE = "SpecType";
    public static String TRAINTRANSFER = "TrainTransfer";
    
    
    /**
     * Paths under Config.rootPath handed to every GetTRAInfo download call, so the archive, its
     * unpacked folder and the database stay in one place.
     */
    public static String zipFile = Config.rootPath + "/station.zip";
    public static String zipFolder = Config.rootPath + "/station";
    public static String dbFile = Config.rootPath + "/train.db";
    /**
     * Reassigned in onCreate to the title for the current mode and run through translation()
     * whenever the action bar title is rebuilt.
     */
    public static String TrainSchedule = "火車時刻表";
    public static String SpeechRecognition = "語音辨識";
    /**
     * Static and overwritten from the intent in onCreate, so it reflects the most recently created
     * instance; GetTRAInfo.TrailType is set to the same value.
     */
    public static String mTrailType = "TRA";
    
	public static ArrayList<String> supportedTrainCity = new ArrayList<String>(Arrays.asList(new String[]{"any","twn","kee","tpe","hsn","tao","tch","tan","ksn", "int", "yil"}));

	Dialog dialog;
	Button edTrainStart, edTrainEnd;
    Button btnQueryCancel, btnShowTransferRoute;
    public Button btnShowFacility;
    public Button btnDirectionToNearestStation;
	LinearLayout llChooseStartEnd, llChooseOtherStation;
	
	AlertDialog.Builder builderSingle;
	/**
	 * Two-station adapter. It is set by showTwoStationTrainnoSchedule and nulled before each
	 * rebuild, and DownloadPriceInfo and DownloadAvailableSeat update it only when it is non-null
	 * when they finish.
	 */
	AdaptorTrainStation adapter;
	RadioGroup rg;
	ListView lvTrainStationSelectionMain, lvTrainStationSelectionDetail;
	AdaptorAlertDialogTrainStationSelection adaptorMainStation;
	AdaptorAlertDialogTrainStationSelection adaptorDetailStation;
	/**
	 * Request codes that onActivityResult uses to tell a speech result from a station picked on
	 * the map.
	 */
	final static int RESULT_SPEECH = 1;
	final static int RESULT_STATION = 2;
	/**
	 * Captured once when the activity is constructed and never advanced, so getToday() and every
	 * "now" string below refer to that moment rather than to the time of the call.
	 */
	final Calendar calendar = Calendar.getInstance();
	/**
	 * Static flag that stops showADS() from requesting an ad more than once; onCreate resets it so
	 * each new screen loads one.
	 */
	public static boolean adsShowed = false;

	public Activity mActivity;
	ProgressDialog barProgressDialog;
	public double lat;
	public double log;
    public Context mContext;
    public View dialogView;
    public TextView tvTrainStationMsg, tvTrainUp, tvTrainDown;
    public String title;
    public String selectedDate;
    public ImageButton imgBtnSearch;
    
    public ListView lvDetailInfo;
    public LinearLayout layoutTrainStationMsg;
    /**
     * Index into GetTRAInfo.getAllTrainStation(); -1 means no station was located, and callers
     * check for -1 before indexing.
     */
    public int nearStationIndex = -1;
    public String mCurrentStation = "";
    static String mLanguage = "";
    public String mFromStation;
    public String mToStation;
    public String mStationTitle;
    public String mTrainNo;
    public String mTrainClassName;
    public String mSpecifyFromStation;
    public String mSpecifyToStation;
    public String mSpecifyType;
    
    public TrainStationInfo mClickedTrainStationInfo;
    /**
     * Set while a ProcessTrainnoTask runs so repeated taps on a train row do not start overlapping
     * loads.
     */
    boolean bTrainnoInLoading = false;
    /**
     * True from ProcessTwoStationTask.onPreExecute to its onPostExecute;
     * processTwoStationTrainInfo drops any request made in between.
     */
    public boolean reEntry = false;
    public TrainStation mSelectedTrainStation = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        adsShowed = false;
		Intent intent=getIntent();
        // Any missing language extra falls back to "Zh_tw", the value for which translation()
        // returns text unchanged.
        mLanguage=intent.getStringExtra("Language");
        if(mLanguage==null)
        	mLanguage="Zh_tw";
        
        // The rest of onCreate calls equals() on this value, so callers must always supply the
        // TRAILTYPE extra.
        mTrailType = intent.getStringExtra("TRAILTYPE");
        lat = intent.getDoubleExtra("lagitude", 0);
        log = intent.getDoubleExtra("logitude", 0);
        mSpecifyFromStation = intent.getStringExtra(SPECIFYFROMSTATION);
        mSpecifyToStation = intent.getStringExtra(SPECIFYTOSTATION);
        mSpecifyType = intent.getStringExtra(SPECIFYTYPE);
        mTrainTransfer = intent.getStringExtra(TRAINTRANSFER);
        
        // Gives GetTRAInfo's static lookups the same mode before any station data is loaded.
        GetTRAInfo.TrailType = mTrailType;
        sp = new SynonymProcess();
        spStation = new SynonymProcess();
        rg = (RadioGroup) findViewById(R.id.rgTrainType);
        
        
        spTranslation = new SynonymProcess();
        // Loaded first because translation() reads spTranslation, and the hints set further down
        // already call it.
        spTranslation.readSynonym(getResources().openRawResource(getResources().getIdentifier("translationtrain",
                "raw", getPackageName())));
        
        // Only "TRA" takes this branch; "THSR", "IND" and any other value load the second set of
        // tables.
        if(mTrailType.equals("TRA"))
        {
        	TrainSchedule = "火車時刻表";
        	
        	if(mLanguage.equals("En"))
        		mTrainIntroductionHint = "Taiwan Railway Time Table" +
	        			"\n\nSelect departure and destination station";	
        	else
        		mTrainIntroductionHint = "火車時刻表查詢方法" +
	        			"\n\n輸入起程和到達站名後再按搜尋按鈕" +
	        			"\n\n也可按麥克風按鈕直接說" +
	        			"\n'站名'或 '到什麼站'或'起始站名到終點站名'" +
	        			"\n例如:" +
	        			"\n\n台北" +
	        			"\n到瑞芳" +
	        			"\n台北到台南" +
	        			"\n\n進階說法可指定查詢日期時間和車種, 例如:" +
	        			"\n\n後天下午兩點從台北到台中" +
	        			"\n2月10號從台北到台南的自強號"; 
        	
            sp.readSynonym(getResources().openRawResource(getResources().getIdentifier("synonymtra",
                    "raw", getPackageName())));
            
            // The resource name is the fixed prefix plus the version string GtfsStopScheduleLookup
            // returns for this mode, so a new data version needs a matching raw resource.
            spStation.readSynonym(getResources().openRawResource(getResources().getIdentifier("traintrastation" + GtfsStopScheduleLookup.getTRAVersion(mTrailType),
                    "raw", getPackageName())));
            
            
        }
        else
        {
        	TrainSchedule = "高鐵時刻表";
        	
        	if(mLanguage.equals("En"))
        		mTrainIntroductionHint = "Taiwan High Speed Railway Time Table" +
	        			"\n\nSelect departure and destination station";	
        	else
        		mTrainIntroductionHint = "高鐵時刻表查詢方法" +
	        			"\n\n輸入起程和到達站名後再按搜尋按鈕" +
	        			"\n\n也可按麥克風按鈕直接說" +
	        			"\n'站名'或 '到什麼站'或'起始站名到終點站名'" +
	        			"\n例如:" +
	        			"\n\n台北" +
	        			"\n到台中" +
	        			"\n台北到台南" +
	        			"\n\n進階說法可指定查詢日期時間, 例如:" +
	        			"\n\n後天下午兩點從台北到台中"; 
        	sp.readSynonym(getResources().openRawResource(getResources().getIdentifier("synonymhsr",
                    "raw", getPackageName())));
            
            spStation.readSynonym(getResources().openRawResource(getResources().getIdentifier("trainhsrstation",
                    "raw", getPackageName())));
            
            // 高鐵時刻表不顯示車種選擇
        	rg.setVisibility(View.GONE);
        }
        
        
        // Registered after the branch above; every later change of the checked radio button reruns
        // performQuery(false), which stays silent when a station is missing.
        rg.setOnCheckedChangeListener(clickChangeTrainType);
    		
		mContext = this;
		mActivity = this;
		TimeNormalizer.loadModel();
		ImageButton imgBtnSearch = (ImageButton) findViewById(R.id.imgTrainSearch);
		imgBtnSearch.setOnClickListener(clickSearch);
		
		ImageButton imgBtnExchange = (ImageButton) findViewById(R.id.imgTrainExchange);
		imgBtnExchange.setOnClickListener(clickExchange);
		
		if(mLanguage.toLowerCase().equals("en"))
		{
			imgBtnExchange.setImageResource(R.drawable.exchange48e);
		}
			
		// The picker opens on the date held by the shared calendar; datePickerListener writes the
		// chosen day to selectedDate.
		dPicker = new DatePickerDialog(this, 4, datePickerListener, 
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		lvDetailInfo = (ListView) findViewById(R.id.lvTrainTab);
		tvTrainStationMsg = (TextView) findViewById(R.id.tvTrainStationMsg);
		tvTrainStationMsg.setText("");
		
		tvTrainUp = (TextView) findViewById(R.id.tvTrainStationUp);
		tvTrainDown = (TextView) findViewById(R.id.tvTrainStationDown);
		tvTrainUp.setText("");
		tvTrainDown.setText("");
		layoutTrainStationMsg = (LinearLayout) findViewById(R.id.layoutTrainStationMsg);
		// Tapping the nearest-station message opens that station's own timetable through
		// clickNearStation, once mMainStation is known.
		layoutTrainStationMsg.setOnClickListener(clickNearStation);
		
		edTrainStart = (Button) findViewById(R.id.edTrainStart);
		edTrainStart.setHint(translation("輸入起始站名"));
	    edTrainStart.setOnClickListener(clickTrainStart);
		
	    edTrainEnd = (Button) findViewById(R.id.edTrainEnd);
	    edTrainEnd.setOnClickListener(clickTrainEnd);
	    edTrainEnd.setHint(translation("輸入到達站名"));
	    
	    llChooseStartEnd = (LinearLayout) findViewById(R.id.llTrainChooseStartEnd);
	    llChooseOtherStation = (LinearLayout) findViewById(R.id.llTrainChooseStation);
	    // The start/end panel and the single-station panel are shown one at a time; changeStation
	    // and the Back button flip between them.
	    llChooseStartEnd.setVisibility(View.VISIBLE);
	    llChooseOtherStation.setVisibility(View.GONE);
	    
	    Button btn = (Button) findViewById(R.id.btnTrainChooseOtherStation);
	    btn.setOnClickListener(clickChooseOtherStation);
	    btn.setText(Translation.translation(mLanguage, "選擇其它車站", "Other Station"));
	    
	    Button btn1 = (Button) findViewById(R.id.btnTrainChooseStartEnd);
	    btn1.setOnClickListener(clickChooseStartEndStation);
	    btn1.setText(Translation.translation(mLanguage, "返回", "Back"));
	    
	    RadioButton rd = (RadioButton) findViewById(R.id.rdTrainTypeAll);
	    rd.setText(translation("所有車種"));
	    
	    RadioButton rd1 = (RadioButton) findViewById(R.id.rdTrainTypeSeat);
	    rd1.setText(translation("對號列車"));
	    
	    
	    RadioButton rd2 = (RadioButton) findViewById(R.id.rdTrainTypeNonSeat);
	    rd2.setText(translation("非對號列車"));
	    
	    
	    ImageButton imgBtn = (ImageButton) findViewById(R.id.imgTrainFavorite);
	    imgBtn.setOnClickListener(clickFavorite);
	    
	    
	    btnQueryCancel = (Button) findViewById(R.id.btnQueryCancel);
	    btnQueryCancel.setText(translation("查詢與取消訂票"));
	    // In "TRA" mode the button opens the order history activity; in other modes it opens the
	    // queryCancel menu dialog.
	    if(mTrailType.equals("TRA"))
	    	btnQueryCancel.setOnClickListener(clickOCHistoryLog);
	    else
	    	btnQueryCancel.setOnClickListener(clickQueryCancel);
	    
	    btnShowTransferRoute = (Button) findViewById(R.id.btnShowTransferRoute);
	    btnShowTransferRoute.setText(Translation.translation(mLanguage, "本站公車轉乘資訊", "Bus Transfer information"));
	    btnShowTransferRoute.setOnClickListener(clickBusTransferRoute);
	    btnShowTransferRoute.setVisibility(View.GONE);
	    
	    btnShowFacility = (Button) findViewById(R.id.btnShowFacility);
	    btnShowFacility.setText(Translation.translation(mLanguage, "車站平面設施", "Station Facility"));
	    btnShowFacility.setOnClickListener(clickShowFacility);
	    btnShowFacility.setVisibility(View.GONE);
	    
	    btnDirectionToNearestStation = (Button) findViewById(R.id.btnDirectionToNearestStation);
	    if(mTrailType.toLowerCase().equals("tra"))
	    {	    
	    	btnDirectionToNearestStation.setText(Translation.translation(mLanguage, "路線規劃到最近的火車站", "Direction plan to nearest station"));
	    }else
	    {
	    	btnDirectionToNearestStation.setText(Translation.translation(mLanguage, "路線規劃到最近的高鐵站", "Direction plan to nearest station"));
	    }
	    btnDirectionToNearestStation.setOnClickListener(clickDirectionPlan);
	    
	    // Zero-padded year-month-day, the same format onDateSet and the download calls use.
	    selectedDate = getToday();
	    
	    // A dedicated station hides the class filter; ProcessSearchTask then skips the basic data
	    // load, unless a transfer extra is present, and opens that station when it finishes.
	    mDedicateStation = intent.getStringExtra("DedicateStation");
	    if(mDedicateStation != null)
	    {
	    	rg.setVisibility(View.GONE);
	    }
	    String dedicateDate = intent.getStringExtra("DedicateDate");
	    if(dedicateDate != null)
		{
			selectedDate = dedicateDate;
		}
	    getActionBar().setTitle(selectedDate+" "+ translation(TrainSchedule));
	    // The remaining setup depends on station data, so it runs in this task's onPostExecute
	    // rather than here.
	    loadingScheduleTask();
	    
	    writeRouteLog(mTrailType);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.train, menu);
        
        // Speech is hidden for English because the recognizer prompt is Chinese and the language
        // preference is fixed to "zh-tw".
        if(mLanguage.equals("En"))
        {
        	MenuItem item = menu.findItem(R.id.trainmenu_speechrecognition);
        	if(item != null)
        		item.setVisible(false);
        }
        return true;
    }
	
	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.trainmenu_datepicker:
            	dPicker.show();
            	break;
            case R.id.trainmenu_speechrecognition:
            	speechRecognition();
            	break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	 
	 public DatePickerDialog dPicker;
	 /**
	  * Rebuilds selectedDate from the picker and reruns the two-station query only when both
	  * station buttons already hold text; otherwise only the title changes.
	  */
	 private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when a date is picked, below method will be called.
		 @Override
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // DatePicker months are zero-based, hence the +1: month 1, day 5 becomes "-02-05"
                // after the year.
                selectedDate = selectedYear + "-"+String.format("%02d",(selectedMonth + 1) )+"-"+String.format("%02d",(selectedDay) );
                getActionBar().setTitle(selectedDate+" "+ translation(TrainSchedule));
                
                String startStation = edTrainStart.getText().toString();
                String endStation = edTrainEnd.getText().toString();
                if(startStation == null || startStation.isEmpty() || 
                   endStation == null || endStation.isEmpty() )
                {
                
                }
                else
                {
                	performQuery(true);
                }
		 	}
		};
    
		
	/**
	 * Formats the fixed calendar instant, not the current clock, so a screen left open past
	 * midnight still reports the earlier day.
	 */
	public String getToday()
	{
		String today = calendar.get(Calendar.YEAR) +
	 			   "-"+String.format("%02d",(calendar.get(Calendar.MONTH) + 1))+
	 			   "-"+String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH) );
		return today;
	}
	
	
	/**
	 * The argument 0 marks the picker as filling the start button, 1 the end button and 2 a single
	 * station for changeStation.
	 */
	View.OnClickListener clickTrainStart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTrainStationSelection(0);
		}
	};
	
	View.OnClickListener clickTrainEnd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTrainStationSelection(1);
		}
	};
	View.OnClickListener clickSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			performQuery(true);
		}
	};
	
	/**
	 * Swaps the two button texts and requeries with false, so an empty side produces no toast.
	 */
	View.OnClickListener clickExchange = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 交換起訖站後重新查詢
			String start = edTrainStart.getText().toString();
			String end = edTrainEnd.getText().toString();
			edTrainStart.setText(end);
			edTrainEnd.setText(start);
			performQuery(false);
		}
	};
	
	/**
	 * Opens one station's timetable. It records the station as a favorite, switches to the
	 * single-station panel, shows the transfer and facility buttons for city "any" or "twn", and
	 * starts ProcessStationTrainInfoTask for selectedDate.
	 */
	public void changeStation(String stationName)
	{
		showADS();
		
		mMainStation = stationName;
		// A non-null name makes addFavoriteTrain store the route with both ends equal to this
		// station and type 0.
		addFavoriteTrain(stationName);
		
		if (mDedicateStation != null)
			tvTrainStationMsg.setText(stationName+" "+translation("站時刻表"));
		else
			tvTrainStationMsg.setText(translation("顯示")+" "+stationName+" "+translation("站時刻表"));
		llChooseStartEnd.setVisibility(View.GONE);
		llChooseOtherStation.setVisibility(View.VISIBLE);
		// Only the first configured city id is checked.
		if( Config.cityId != null && 
		    Config.cityId.size() > 0 && 
		    (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn")) )
	        {
	        	btnQueryCancel.setVisibility(View.GONE);
	        	btnShowTransferRoute.setVisibility(View.VISIBLE);
	        	try
	        	{
		        	TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(mMainStation);
		        	// The facility button is shown only when the station has at least one
		        	// facility; a lookup exception leaves the button as it was.
		        	if(tsi != null && tsi.facility.size()>0)
		        		btnShowFacility.setVisibility(View.VISIBLE);
		        	else
		        		btnShowFacility.setVisibility(View.GONE);
	        	}catch(Exception e)
	        	{}
	        }
	        btnDirectionToNearestStation.setVisibility(View.GONE);
		
	        mCurrentStation = stationName;
		showStationTrainInfo(stationName, selectedDate);
	}
	
	/**
	 * Builds the four-element list [from, to, date, class filter] that ProcessTwoStationTask reads
	 * by index. The speech path builds the same list. The flag decides whether a missing station
	 * shows a toast.
	 */
	public void performQuery(boolean bCheckStation)
	{
		String fromStation = edTrainStart.getText().toString();
		String toStation = edTrainEnd.getText().toString();
		btnDirectionToNearestStation.setVisibility(View.GONE);
    	if(fromStation.isEmpty())
    	{
    		if(bCheckStation)
    			ToastCompat.makeText(mContext,"請設定出發站", Toast.LENGTH_SHORT).show();
    	}
    	else if(toStation.isEmpty())
    	{
    		if(bCheckStation)
    			ToastCompat.makeText(mContext,"請設定到達站", Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		ArrayList<String> candidate = new ArrayList<String>();
    		candidate.add(fromStation);
    		candidate.add(toStation);
    		candidate.add(selectedDate);
    		int id = rg.getCheckedRadioButtonId();
    		// An empty filter means all train classes; the other two radio buttons supply
    		// pipe-separated class names for the adapter to match.
    		String trainClass = "";
    		if(id == R.id.rdTrainTypeSeat)
    		{
    			trainClass = "自強|莒光|復興|普悠瑪|太魯閣";
    		}
    		else if(id == R.id.rdTrainTypeNonSeat)
    		{
    			trainClass = "區間|電車|普通|電聯車|柴聯";
    		}
    		candidate.add(trainClass);
    		showADS();
    		
    		mCurrentStation = fromStation;
    		// Saves the route with the checked class type before the query starts, so every search
    		// also becomes a favorite.
    		addFavoriteTrain(null);
    		
    		processTwoStationTrainInfo(candidate, "");
    	}
	}
	
	/**
	 * Groups the full station list by first letter, ignoring case, so "agra" and "Agra" both land
	 * under "A". All 26 letter keys are present even when empty, and a name not starting with a
	 * Latin letter goes into no group.
	 */
	public HashMap<String, ArrayList<String>> getIndiaStationMap()
	{
		HashMap<String, ArrayList<String>> stationMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
		String head = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for(int i=0; i<head.length(); i++)
		{
			String hc = ""+head.charAt(i);
			String hcl = hc.toLowerCase();
			ArrayList<String> subStationList = new ArrayList<String>();
			for(String station : allStation)
			{
				if(station.toLowerCase().startsWith(hcl))
				{
					subStationList.add(station);
				}
			}
			stationMap.put(hc, subStationList);
		}
		
		return stationMap;
	}
	
	int mTrainStationType;
	/**
	 * Shows the picker dialog. Both adapters share one map: the main list shows the groups and the
	 * detail list starts on the placeholder key "xxx" until a group is tapped. mTrainStationType
	 * records which field the choice fills.
	 */
	public void showTrainStationSelection(int type)
	{
		builderSingle = new AlertDialog.Builder(this);
		mTrainStationType = type;
		HashMap<String, ArrayList<String>> stationMap = spStation.getSynonymSet();
		if(mTrailType.equals("IND"))
		{
			stationMap = getIndiaStationMap();
		}
		adaptorMainStation = new AdaptorAlertDialogTrainStationSelection(mActivity, 
        		stationMap, null, mTrailType);
		adaptorDetailStation = new AdaptorAlertDialogTrainStationSelection(mActivity, 
        		stationMap, "xxx", mTrailType);
		dialogView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_trainstationselection, null);
		builderSingle.setView(dialogView);
		
        builderSingle.setPositiveButton(translation("返回"),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });    
        
        
        View customTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_trainstation, null);
        TextView title = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleNetworkTitle);
     	if(type == 2)
    		title.setText(Translation.translation(mLanguage, "請選擇車站", "Choose Station"));    		
 		else if(type == 0)
 			title.setText(translation("請選擇出發站名"));
 		else
 			title.setText(translation("請選擇到達站名"));
     	builderSingle.setCustomTitle(customTitle);
     	Button btnShowNetwork = (Button) customTitle.findViewById(R.id.btnCustomDialogTitleNetworkMap);
     	btnShowNetwork.setText(Translation.translation(mLanguage, "在地圖上找車站", "Station Map"));
     	btnShowNetwork.setOnClickListener(clickShowNetwork);
        
 		
 		
        lvTrainStationSelectionMain = (ListView) dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
        lvTrainStationSelectionMain.setAdapter(adaptorMainStation); 
        lvTrainStationSelectionMain.setOnItemClickListener(lvClickTrainStationSelectionMain);
        
        lvTrainStationSelectionDetail = (ListView) dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
        lvTrainStationSelectionDetail.setAdapter(adaptorDetailStation);
        lvTrainStationSelectionDetail.setOnItemClickListener(lvClickTrainStationSelectionDetail);
        
        dialog=builderSingle.show();
        
        // The cast truncates, so on a 1080 px wide screen the dialog gets 1069 px; height is 80
        // percent of the screen.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.99);
        int height = (int)(getResources().getDisplayMetrics().heightPixels*0.8);
        dialog.getWindow().setLayout(width, height);
        
	}
	
	/**
	 * Sends every station plus the current location to the map activity. Index 0 is the user's
	 * position and station i sits at i+1, so the arrays are one longer than the list. The picked
	 * name returns through onActivityResult under RESULT_STATION. Any exception, such as missing
	 * station info, ends silently.
	 */
	View.OnClickListener clickShowNetwork = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			try{
 				ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
 				String[] nameList = new String[allStation.size()+1];
 				double[] lagList = new double[allStation.size()+1];
 				double[] logList = new double[allStation.size()+1];
 				
 				nameList[0] = Translation.translation("目前位置");
				lagList[0] = lat;
				logList[0] = log;
				
 				for(int i=0; i<allStation.size(); i++){
 					TrainStationInfo ti = GetTRAInfo.getTrainStationInfo(allStation.get(i));
 					nameList[i+1] = allStation.get(i); 
 					lagList[i+1] = ti.lat;
 					logList[i+1] = ti.log;
 				}
 				
 				Intent intent = new Intent(mContext, 
						BasicMapDemoActivity.class);
 				intent.putExtra("Title", Translation.translation(mLanguage, "車站位置","Station location"));
				intent.putExtra("StopName", nameList);
				intent.putExtra("Lagitude", lagList);
				intent.putExtra("Logitude", logList);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("AutoZoom",true);
				intent.putExtra("RequestSelectedMarker",true);
				
				if(mTrainStationType == 2)
					intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇車站", "Select Station"));
				else if(mTrainStationType == 0)
					intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇出發車站", "Select Departure station"));	
				else
					intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇目的地車站", "Select destination station"));

				mActivity.startActivityForResult(intent, RESULT_STATION);
				
 			}catch(Exception e){}
 		}
 	}; 
 	
 	/**
 	 * Non-null only when the intent supplied a DedicateStation; it changes the Back button into
 	 * finishing the activity and shortens the message text.
 	 */
 	public String mDedicateStation = null;
 	String mMainStation;
 	View.OnClickListener clickChooseOtherStation = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showTrainStationSelection(2);
		}
 	};
 	/**
 	 * Returns to start/end mode, restoring the order button for city "any" or "twn"; with a
 	 * dedicated station there is no such mode, so the screen closes.
 	 */
 	View.OnClickListener clickChooseStartEndStation = new View.OnClickListener() {
 		@Override
 		public void onClick(View arg0) {
 			if(mDedicateStation != null)
 			{
 				finish();
 			}else
 			{
 				llChooseStartEnd.setVisibility(View.VISIBLE);
 				llChooseOtherStation.setVisibility(View.GONE);
 				if( Config.cityId != null && 
 					    Config.cityId.size() > 0 && 
 					    (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn")) )
 				{
 					btnQueryCancel.setVisibility(View.VISIBLE);
 		        	btnShowTransferRoute.setVisibility(View.GONE);
 		        	btnShowFacility.setVisibility(View.GONE);
 				}
 				btnDirectionToNearestStation.setVisibility(View.GONE);
 			}
 		}
  	};
  	
 	RadioGroup.OnCheckedChangeListener clickChangeTrainType = new RadioGroup.OnCheckedChangeListener() {

	 	@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1) {
			performQuery(false);
		}
 	};
	 	
 	
	/**
	 * Creates a fresh task per call, as an AsyncTask instance can execute only once.
	 */
	public void loadingScheduleTask()
	{
		ProcessSearchTask psTask = new ProcessSearchTask();
		psTask.execute();
	}
	
	private class ProcessSearchTask extends AsyncTask<Void, Void, Integer>
    {
    	@Override
    	protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
	        barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        
	     	barProgressDialog.setContentView(R.layout.progress_bar); 
	   }

		/**
		 * For "IND" the raw CSV lines are rejoined with "\n" and no trailing newline, so
		 * GetTRAInfo receives that resource's text as one string. Other modes pass the language
		 * instead, and both calls pass the same cache path prefix.
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {
			if(mDedicateStation != null && mTrainTransfer==null)
			{
				return 1;
			}
			String cacheFileHead = Config.rootPath+"/trainBasicInfo";
			if(mTrailType.equals("IND"))
			{
				String csvFile = "indiatrainstationlist";
				String[] temp = FileUtil.readLine(mContext.getResources().openRawResource( mContext.getResources().getIdentifier(csvFile, 
	                    "raw", mContext.getPackageName())) );
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<temp.length; i++)
				{
					if(i>0)sb.append("\n");
					sb.append(temp[i]);
				}
				GetTRAInfo.getBasicTrainInfo(sb.toString(), cacheFileHead);
				
			}else
				GetTRAInfo.getBasicTrainInfo(mLanguage, cacheFileHead);
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer iCode) 
		{
			if(barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			// Order matters: station keys must be translated before the picker reads them, and
			// showNearStationMsg must set nearStationIndex before it is used as the default start
			// station.
			translateStation();
			showTrainIntroduction("", "");
			showNearStationMsg();
			String fromStation = "";
			if(nearStationIndex != -1)
			{
				ArrayList<String> allTrainStation = GetTRAInfo.getAllTrainStation();
				fromStation = allTrainStation.get(nearStationIndex);
			}
			// A saved route starting at the nearest station, or else the first saved route, wins;
			// only when none exists does the start button get the nearest station's name.
			if(!autoShowLastFavoriteTrain(fromStation))
				edTrainStart.setText(fromStation);
        	showADS();
        	
        	// A specified route from the intent takes precedence over a dedicated station; both
        	// run only after the station data above is ready.
        	if(mSpecifyFromStation != null)
        		startSpecifySchedule();
        	else if(mDedicateStation != null)
        	{
        		changeStation(mDedicateStation);
        	}
		}
    }
	
	public void loadingTrainnoScheduleTask(String trainNo, String fromStation, String toStation)
	{
		if(!bTrainnoInLoading)
		{
			bTrainnoInLoading = true;
			ProcessTrainnoTask psTask = new ProcessTrainnoTask(fromStation, toStation);
			psTask.execute(trainNo);
		}
	}
	
	/**
	 * The constructor runs on the calling thread and checks the local database for selectedDate. A
	 * missing date selects the longer download layout, and "THSR" never does.
	 */
	private class ProcessTrainnoTask extends AsyncTask<String, Void, JSONObject>
    {
		String mFromStation;
		String mToStation;
		boolean bLongDownload = false;
		
    	public ProcessTrainnoTask(String fromStation, String toStation)
    	{
    		mFromStation = fromStation;
    		mToStation = toStation;
    		if(!mTrailType.equals("THSR"))
    		{
    			bLongDownload = !GetTRAInfo.checkDateDataExist(dbFile, selectedDate, true);
    		}
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		 
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
	        barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        if(bLongDownload)
  	        {
  	        	if(mLanguage.equals("En"))
  	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
  	        	else
  	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlong); 
  	        }else
  	        	barProgressDialog.setContentView(R.layout.progress_bar);
	   }

		@Override
		protected JSONObject doInBackground(String... params) {
			
			String trainId = params[0];
			// Stored on the activity so showTrainnoSchedule can forward the train number to
			// TrainnoActivity.
			mTrainNo = trainId;
			JSONArray jArray = GetTRAInfo.downloadTrainIdDateTraInfo(trainId, selectedDate, zipFile, zipFolder, dbFile, true);
			JSONArray jArray2 = null;
			if(mTrailType.equals("THSR"))
				jArray2 = new JSONArray();
			else
				jArray2 = GetTRAInfo.downloadDelayInfo(trainId, null);
			
			String stationId1 = GetTRAInfo.getTrainStationId(mFromStation);
			String stationId2 = GetTRAInfo.getTrainStationId(mToStation);
			JSONArray jArray3 = GetTRAInfo.downloadTicketInfo(mTrailType, stationId1, stationId2);
			// Packs the stop list, delay records and fares under "trainfo", "delayinfo" and
			// "fare"; the whole object travels to TrainnoActivity as one string. A failed put is
			// only logged, and the missing key is then absent.
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("trainfo", jArray);
				jObj.put("delayinfo", jArray2);
				jObj.put("fare", jArray3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jObj;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) 
		{
			if(barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			showTrainnoSchedule(jObj, mFromStation, mToStation);
			
			// Cleared only after the next activity is launched, so taps during the load are
			// ignored by loadingTrainnoScheduleTask.
			bTrainnoInLoading = false;
		}
    }
	
	/**
	 * Delays are looked up by train number (mapType 0) and only in "TRA" mode; other modes pass
	 * null to the adapter. The list scrolls to the adapter's row nearest the fixed "now".
	 */
	public void showStationTrainInfoListView(JSONArray jArr, JSONArray jArrDelay)
	{        
        
		tvTrainUp.setText(translation("上行"));
		tvTrainDown.setText(translation("下行"));
		HashMap<String, Integer> delayTime = null;
		if(mTrailType.equals("TRA"))				
			delayTime = parsingDelayTime(jArrDelay, 0);
		
		// 1. pass context and data to the custom adapter
		AdaptorTrainStation adapter = 
        		new AdaptorTrainStation(mActivity, selectedDate, 
        				                jArr, mTrailType, mLanguage, delayTime);
        
        lvDetailInfo.setAdapter(adapter);
        lvDetailInfo.setOnItemClickListener(lvClickTrainno);
        lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDetailInfo.setItemsCanFocus(true);
        
        // yyyy-MM-dd HH:mm
        String now = calendar.get(Calendar.YEAR) +
				   "-"+String.format("%02d",(calendar.get(Calendar.MONTH) + 1))+
				   "-"+String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH) )+" " +
				   String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))+
				   ":"+String.format("%02d",calendar.get(Calendar.MINUTE))   ;
		// "now" has the form year-month-day hour:minute, zero-padded, for example "-03-07 09:05"
		// after the year.
		int newIndex = adapter.getNearNowTrainIndex(now);
        lvDetailInfo.setSelection(newIndex);
	}
	
	String mTrainIntroductionHint;
	/**
	 * Shows the mode's usage hint along with two optional messages, such as the last heard
	 * sentence and an error, and makes any row tap start speech input.
	 */
	public void showTrainIntroduction(String msg, String msg2)
	{
		AdaptorTrainInstruction adapter = 
        		new AdaptorTrainInstruction(mActivity, 
        				                msg, msg2,
        				                mTrainIntroductionHint);
        
        lvDetailInfo.setAdapter(adapter);
        lvDetailInfo.setOnItemClickListener(lvClickMic2);
         
        
	}
	
	
	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			
 			new ProcessToNearestDirectionTask(lat, log).execute();
 		}
 	};
 	
 	
 	/**
 	 * Asks GetTRAInfo for the nearest station to the given position and opens a route to it in the
 	 * map app.
 	 */
 	private class ProcessToNearestDirectionTask extends AsyncTask<Void, Void, JSONObject>
    {
    	double mLat;
    	double mLon;
    	public ProcessToNearestDirectionTask(double lat, double log)
    	{
    		mLat = lat;
    		mLon = log;
    	}
    	@Override
    	protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
	        barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        
	        barProgressDialog.setContentView(R.layout.progress_bar);
	        
	   }

		@Override
		protected JSONObject doInBackground(Void... arg0) {
				
			return GetTRAInfo.getNearestStation(mLat, mLon);
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) 
		{
			if(barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			
			try{
				// info 以 ^ 分隔: [2] 中文站名, [3] 英文站名, [4] 緯度, [5] 經度
				String[] tmp = jObj.getJSONObject(mTrailType.toLowerCase()).getString("info").split("\\^");
				double targetLat = Double.parseDouble(tmp[4]);
				double targetLon = Double.parseDouble(tmp[5]);
				String stationName;
				
				// Any language containing "en" takes field 3, all others field 2.
				if(mLanguage.toLowerCase().contains("en"))
					stationName = tmp[3];
				else
					stationName = tmp[2];
				
				if(mTrailType.toLowerCase().equals("tra"))
				{
					stationName = Translation.translation(mLanguage,
							stationName + "火車站", 
							stationName + " Station"); 
				}
				else
				{
					stationName = Translation.translation(mLanguage,
							stationName + "高鐵站", 
							stationName + " Station"); 
				}
				
				ShowDetailInfo.showDirectionPlanFromCurrentLocationGoogleMap(mContext, mLanguage, targetLat, targetLon, stationName);
	        }catch(Exception e){}
		}
    }
 	 				
	
	
	/**
	 * Forwards the current query and the tapped train to TrainnoActivity. mSelectedTrainStation
	 * goes through putExtra, so TrainStation must be Serializable or Parcelable for that overload.
	 * Any exception is swallowed and nothing opens.
	 */
	public void showTrainnoSchedule(JSONObject jScheduleStr, String fromStation, String toStation)
	{
		try{
			mFromStation = fromStation;
			mToStation = toStation;
			Intent intent = new Intent(mContext, 
					TrainnoActivity.class);
			
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("TRAILTYPE", mTrailType);
			intent.putExtra(FROMSTATION, mFromStation);
			intent.putExtra(TOSTATION, mToStation);
			
			intent.putExtra(TRAINCLASSNAME, mTrainClassName);
			intent.putExtra(STATIONTITLE, mStationTitle);
			intent.putExtra(TRAINNO, mTrainNo);
			intent.putExtra(SELECTEDSTATION, mSelectedTrainStation);
			intent.putExtra(SELECTEDDATE, selectedDate);
			intent.putExtra(SCHEDULEJSTR, jScheduleStr.toString());
			intent.putExtra(CURRENTSTATION, mCurrentStation);
			mContext.startActivity(intent);
		}catch(Exception e){}
	}
	
	// mapType 0: 以車次為鍵, 1: 以車站代碼為鍵
	public static HashMap<String, Integer> parsingDelayTime(JSONArray jArray, int mapType)
	{
		HashMap<String, Integer> delayInfo = new HashMap<String, Integer>();
		try {
	        for(int i=0; i<jArray.length(); i++){
	        	JSONObject jObj = jArray.getJSONObject(i);
	        	int delayTime = 0;
	        	try{
	        		delayTime = jObj.getInt("DelayTime");
	        	}catch(Exception e){}
	        	
	        	String trainNo = jObj.getString("TrainNo");
	        	String stationId = jObj.getString("StationID");
	        	if(mapType == 0 && trainNo != null)
	        		delayInfo.put(trainNo, delayTime);
	        	else if(mapType == 1 && stationId != null)
	        		delayInfo.put(stationId, delayTime);	        	
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return delayInfo;
	}
	/**
	 * Does nothing until a nearest station or a picked station has set mMainStation.
	 */
	View.OnClickListener clickNearStation = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			if(mMainStation != null)
 				changeStation(mMainStation);
 		}
 	};
 	
 	/**
 	 * Row 0 is the header built in showFavorite. For other rows it restores the route and class,
 	 * then opens either the station timetable, when the end is empty, or the two-station query.
 	 */
 	AdapterView.OnItemClickListener lvClickFavoriteTrain = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	
        	int count = adapterView.getCount();  
        	if(position == 0) // title
        	{
        		
        	}else
        	{
	            AdaptorTrainFavorite.FavoriteTrainInfo trainStation = (AdaptorTrainFavorite.FavoriteTrainInfo)adapterView.getItemAtPosition(position);
	            
	            edTrainStart.setText(trainStation.start);
	            edTrainEnd.setText(trainStation.end);
	            int trainTypeId = R.id.rdTrainTypeAll;
	            if(trainStation.type.equals("1"))
	            	trainTypeId=R.id.rdTrainTypeSeat; 
	            else if(trainStation.type.equals("2"))
	            	trainTypeId=R.id.rdTrainTypeNonSeat; 
	            
	            // If this changes the selection, clickChangeTrainType fires and may start a query
	            // first; the explicit performQuery below is then dropped by reEntry while that one
	            // runs.
	            rg.check(trainTypeId);
	            
	            if(trainStation.end.isEmpty())
	            {
	            	llChooseStartEnd.setVisibility(View.GONE);
					llChooseOtherStation.setVisibility(View.VISIBLE);
					changeStation(trainStation.start);
	            }
	            else
	            {
	            	llChooseStartEnd.setVisibility(View.VISIBLE);
					llChooseOtherStation.setVisibility(View.GONE);
					performQuery(true);
	            }
			}
        }
     };
	
	/**
	 * Fills the start and end buttons from saved routes of the current mode. Entries must have the
	 * form "MODE|from@to@type"; malformed ones and single-station entries, where from equals to,
	 * are skipped. The first pass wants a route starting at the preferred station, and the second
	 * takes the first valid route in stored order.
	 */
	public boolean autoShowLastFavoriteTrain(String preferredFromStation)
	{
		boolean result = false;
		ArrayList<String> favoriteTrain = FavoriteTrain.readFavoriteTrain(mLanguage);
		if(favoriteTrain == null || favoriteTrain.size()==0)
		{
			result = false;
		}
		else
		{
			boolean bFound = false;
			String fromStation = "";
			String toStation = "";
			String type = "";
			for(String s : favoriteTrain) {
				String[] temp0 = s.split("\\|");
				// split drops trailing empty fields, so an entry with an empty type has fewer than
				// three parts and is skipped here.
				if(temp0.length != 2)continue;
				if(!temp0[0].equals(mTrailType))continue;
				String[] temp = temp0[1].split("@");
				if(temp.length != 3)continue;
				fromStation = temp[0];
				toStation = temp[1];
				if(fromStation.equals(toStation))continue;
	        	type = temp[2];
	        	if(fromStation.equals(preferredFromStation))
	        	{
	        		bFound = true;
	        		break;
	        	}
			}
			
			if(!bFound)
			{
				for(String s : favoriteTrain) {
					String[] temp0 = s.split("\\|");
					if(temp0.length != 2)continue;
					if(!temp0[0].equals(mTrailType))continue;
					String[] temp = temp0[1].split("@");
					if (temp.length != 3)continue;
					fromStation = temp[0];
					toStation = temp[1];
					type = temp[2];
					if(fromStation.equals(toStation))continue;
					bFound = true;
					break;
				}
			}
			
			if(!bFound)
				result = false;
			else
			{
				// Only the buttons are filled; the class radio is left unchanged and no query is
				// started here.
				edTrainStart.setText(fromStation);
				edTrainEnd.setText(toStation);
				if(type.equals("1"))
				{
					
				}else if(type.equals("2"))
            	{
					
				}
				result = true;
			}
		}
		return result;
	}
	
	public String mTrainTransfer = null;
	/**
	 * Downloads the timetable between two stations. The parameter list has the performQuery
	 * layout: from, to, date, class filter. The constructor checks the local database for that
	 * date to choose the long-download layout.
	 */
	private class ProcessTwoStationTask extends AsyncTask<ArrayList<String>, Void, JSONArray>
    {	
		public String planTime;
		public ArrayList<String> stationNameList;
		public String startStationId;
		public String endStationId;
		boolean bLongDownload = false;
		
    	public ProcessTwoStationTask(String planTime, String date)
    	{
    		this.planTime = planTime;
    		if(!mTrailType.equals("THSR"))
    		{
    			bLongDownload = !GetTRAInfo.checkDateDataExist(dbFile, date, true);
    		}
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		reEntry = true;
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
	        barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        if(bLongDownload)
	        {
	        	if(mLanguage.equals("En"))
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
	        	else
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlong); 
	        }else
	        	barProgressDialog.setContentView(R.layout.progress_bar);
	        
	   }

		@Override
		protected JSONArray doInBackground(ArrayList<String>... params) {
			stationNameList = params[0];
			
			startStationId = GetTRAInfo.getTrainStationId(stationNameList.get(0));
			endStationId = GetTRAInfo.getTrainStationId(stationNameList.get(1));
			String s = stationNameList.get(3);
			// An unknown station name yields a null id, and the task returns null; the current
			// list then stays on screen.
			if(startStationId != null && endStationId != null)
			{	
				// 下載兩站間的時刻表
				return GetTRAInfo.downloadTwoStationDateTraInfo(startStationId, endStationId, stationNameList.get(2), zipFile, zipFolder, dbFile, true);
			}
			else return null;
		}
		
		@Override
		protected void onPostExecute(JSONArray jArray) 
		{
			if(barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			
			String trainClass = stationNameList.get(3);
			// Cleared before the rebuild so the price and seat tasks started below update only the
			// new adapter, or nothing when the download failed.
			adapter = null;
			showTwoStationTrainnoSchedule(jArray, trainClass,planTime);
			// Seat status is requested only in "THSR" mode and only for today's date; prices are
			// requested in every mode.
			if(mTrailType.equals("THSR") && selectedDate.equals(getToday()))
				new DownloadAvailableSeat(startStationId, endStationId).execute("");
			new DownloadPriceInfo(startStationId, endStationId).execute("");
			reEntry = false;
		}
    }
	
	
	
	View.OnClickListener clickFavorite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFavorite();
		}
	};
	
	/**
	 * In "THSR" mode the main list already holds stations, so a tap closes the dialog and uses the
	 * name after its two-character key prefix. Other modes treat the tap as a group, highlight it
	 * and refill the detail list with that group's stations.
	 */
	AdapterView.OnItemClickListener lvClickTrainStationSelectionMain = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	String mainStation = (String)adapterView.getItemAtPosition(position);
        	if(mTrailType.equals("THSR"))
            {
            	dialog.dismiss();
    			mainStation = mainStation.substring(2);
    			if(mTrainStationType == 2){
    				changeStation(mainStation);
    			}
    			else
    			{
    				if(mTrainStationType == 0 )
            			edTrainStart.setText(mainStation);
				else
					edTrainEnd.setText(mainStation);
	        		performQuery(false);
    			}
            }
            else
            {
                adaptorMainStation.setSelectedIndex(position);
                adaptorMainStation.notifyDataSetChanged();
                HashMap<String, ArrayList<String>> stationMap = spStation.getSynonymSet();
                if(mTrailType.equals("IND"))
				{
					stationMap = getIndiaStationMap();
				}
                adaptorDetailStation.setData(stationMap, mainStation, mTrailType);
                adaptorDetailStation.notifyDataSetChanged();
            }
        }
     };
     
     /**
      * A detail tap closes the picker and either opens the station timetable (type 2) or fills the
      * chosen field and requeries silently.
      */
     AdapterView.OnItemClickListener lvClickTrainStationSelectionDetail = new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	 String station = (String)adapterView.getItemAtPosition(position);
        	 dialog.dismiss();
        	 
        	 if(mTrainStationType == 2)
        		 changeStation(station);
        	 else
        	 {
	        	 if(mTrainStationType == 0 )
	     			edTrainStart.setText(station);
	 			else
	 				edTrainEnd.setText(station);
	        		performQuery(false);
        	 }
         }
      };
     
     
     /**
      * Rows whose note is "xxx" do not open a train; other rows save the title, class and row,
      * then load the train's stop list.
      */
     AdapterView.OnItemClickListener lvClickTrainno = new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
         {
        	 TrainStation trainStation = (TrainStation)adapterView.getItemAtPosition(position);
        	 if(!trainStation.note.equals("xxx"))
	         {
	        	String trainNo = trainStation.trainId;
	     		mStationTitle = trainStation.startStation+" - "+trainStation.endStation;
	     		mTrainClassName = trainStation.trainClassName;
	     		mSelectedTrainStation = trainStation;
	     		loadingTrainnoScheduleTask(trainNo, trainStation.startStation, trainStation.endStation);
         	}
         }
      };
     
		/**
		 * Lists the station's facility names in a dialog. The station is kept in
		 * mClickedTrainStationInfo because clickFacilityItem maps the tapped position back into
		 * the same facility list. Any exception means no dialog.
		 */
		public void showFacility(TrainStationInfo tsi )
		{
			try{
			mClickedTrainStationInfo = tsi;
			AlertDialog.Builder  builderSingle = new AlertDialog.Builder(mContext);
			@SuppressWarnings("unchecked")
			ArrayList<String> stringList = new ArrayList<String>();
			for(int i =0; i<tsi.facility.size(); i++) 
			{
				Facility facility = (Facility) tsi.facility.get(i);
				stringList.add(facility.name);
			}
			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(mActivity, mContext, stringList, mLanguage);
			
			View dialogView = mActivity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
	        builderSingle.setView(dialogView);
	        
	        ListView lv = (ListView)dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
	        lv.setAdapter(adapter);
	        lv.setOnItemClickListener(clickFacilityItem);
	        View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
	        LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
	        linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
	        TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
	        tvTitle.setText(Translation.translation(mLanguage, tsi.name+" 車站設施", tsi.nameEng+" Station Facility" ));
	        builderSingle.setCustomTitle(customTitle);
	        
	        builderSingle.show();
	        
			}catch(Exception e){}
		}
		
		 /**
		  * Opens the facility map page for the tapped entry, labelled with the station name in the
		  * current language and the facility name.
		  */
		 AdapterView.OnItemClickListener clickFacilityItem = new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	         {
	        	 try{
		        	 TrainStationInfo tsi = mClickedTrainStationInfo;
		        	 Facility facility = (Facility) tsi.facility.get(position);
		        	 String url = facility.url;
		        	 Intent intent = new Intent(mContext, TrainMapActivity.class);
						intent.putExtra("TRAILtype", mTrailType);    	
						intent.putExtra("Language", mLanguage);
						intent.putExtra(FACILITYURL, url);
						intent.putExtra(FROMSTATION, Translation.translation(mLanguage, tsi.name, tsi.nameEng)+"-"+facility.name);    		
	                    mContext.startActivity(intent);
	        	 }catch(Exception e){}
	         }
	     };
	
	public void showStationTrainInfo(String stationName, String date)
	{
		ProcessStationTrainInfoTask psTask = new ProcessStationTrainInfoTask(date);
		ArrayList<String> params = new ArrayList<String>();
		params.add(stationName);
		params.add(date);
		psTask.execute(params);
	}
	
	/**
	 * Loads one station's timetable and, except in "THSR" mode, its delay records, packed under
	 * "schedule" and "delay". An unknown station returns null, and the exception that follows in
	 * onPostExecute is caught, leaving the list unchanged.
	 */
	private class ProcessStationTrainInfoTask extends AsyncTask<ArrayList<String>, Void, JSONObject>
    {
		boolean bLongDownload = false;
		
		public ProcessStationTrainInfoTask(String date)
    	{
    		if(!mTrailType.equals("THSR"))
    		{
    			bLongDownload = !GetTRAInfo.checkDateDataExist(dbFile, date, true);
    		}
    	}
		
		@Override
    	protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
	        barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        if(bLongDownload)
	        {
	        	if(mLanguage.equals("En"))
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
	        	else
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlong); 
	        }else
	        	barProgressDialog.setContentView(R.layout.progress_bar);
	        
	   }

		@Override
		protected JSONObject doInBackground(ArrayList<String>... params) {
			JSONObject jObj = null;
			ArrayList<String> param = params[0];
			String stationName = param.get(0);
			String date = param.get(1);
			String stationId = GetTRAInfo.getTrainStationId(stationName);
			if(stationId != null)
			{	
				// 下載延誤資訊
				JSONArray jArray2;
				if(mTrailType.equals("THSR"))
					jArray2 = new JSONArray();
				else
					jArray2 = GetTRAInfo.downloadDelayInfo(null, stationId);

				// 下載該站時刻表
				JSONArray jArray = GetTRAInfo.downloadStationDateTraInfo(stationId, date, zipFile, zipFolder, dbFile, true);
				jObj = new JSONObject();
				try{
					jObj.put("delay", jArray2);
					jObj.put("schedule", jArray);
				}catch(Exception e){}
				return jObj;
			}
			else return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject jObj) 
		{
			if(barProgressDialog != null && barProgressDialog.isShowing())
				barProgressDialog.dismiss();
			
			try {
				JSONArray jArr = jObj.getJSONArray("schedule");
				JSONArray jArrDelay = jObj.getJSONArray("delay");
				showStationTrainInfoListView(jArr, jArrDelay);
			} catch (Exception e) {
			}
			
		}
    }
	
	/**
	 * Starts the recognizer for up to three results. The catch order is required by Java:
	 * ActivityNotFoundException, the only one that shows a toast, must precede Exception, which
	 * must precede Throwable.
	 */
	public void speechRecognition()
	{
		try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                    "zh-tw");

			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			if(mTrailType.equals("TRA"))
			{
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	    					"請問你要到哪裡(例如)\n\n"+
	    							"到瑞芳\n"+
	    							"台北到台南\n"+
	    							"下午4點到台中的自強號");
			}else
			{
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	    					"請問你要到哪裡(例如)\n\n"+
	    							"到台中\n"+
	    							"台北到新竹\n"+
	    							"下午2點到台中");
			}
							

			startActivityForResult(intent, RESULT_SPEECH);

        } catch (ActivityNotFoundException a) {
        	ToastCompat.makeText(getApplicationContext(),
            		"Recognizer not present",
                        Toast.LENGTH_SHORT).show();
        }catch(Exception e){}
		catch(Throwable e)
		{ 
			e.printStackTrace();
		}
	}
	/**
	 * Builds the two-station list in the adapter's mode 2 with the class filter. A spoken time
	 * replaces "now" when choosing the row to scroll to. A null array leaves the list untouched.
	 */
	public void showTwoStationTrainnoSchedule(JSONArray jArr, String trainClassName, String planTime)
	{	
		if(jArr != null )
		{
			adapter = 
       		new AdaptorTrainStation(mActivity, selectedDate, 
       				                jArr, 
       				                2, 
       				                mTrailType, 
       				                trainClassName,
       				                mLanguage);
       
			lvDetailInfo.setAdapter(adapter);
			lvDetailInfo.setOnItemClickListener(lvClickTrainno);
			lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvDetailInfo.setItemsCanFocus(true);
			
			String now;
			
			if(planTime.isEmpty())
			{
				// yyyy-MM-dd HH:mm
				now = calendar.get(Calendar.YEAR) +
						   "-"+String.format("%02d",(calendar.get(Calendar.MONTH) + 1))+
						   "-"+String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH) )+" " +
						   String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))+
						   ":"+String.format("%02d",calendar.get(Calendar.MINUTE))      ;
			}else
			{
				now = planTime;
			}
			
			int newIndex = adapter.getNearNowTrainIndex(now);
			lvDetailInfo.setSelection(newIndex);
		}
	}

	/**
	 * Speech results are parsed across all matches with the mode's synonyms, but only the top
	 * match is echoed. A RESULT_STATION result closes the picker and fills a field or opens a
	 * station, like a detail-list tap.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_SPEECH) {
			if (resultCode == RESULT_OK) {
				showADS();
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				if (matches != null && matches.size() != 0) {
					String top1 = matches.get(0);
			        ToastCompat.makeText(mContext, top1, Toast.LENGTH_SHORT).show();
					IntentionParser ip = new IntentionParser();
					TrainInfo trainInfo = ip.parseSentence(sp, matches);
					
	
					ArrayList<String> stationCandidate = new ArrayList<String>();
					if (trainInfo != null) {
						stationCandidate.add(trainInfo.fromStation);
						stationCandidate.add(trainInfo.toStation);   
						
						// Only the first space-separated token of the parsed time is used as the
						// date; the array is empty only for a time made of spaces, which leaves
						// the date empty.
						String[] temp = trainInfo.time.split(" ");
	            		if(temp.length > 0)
	            			stationCandidate.add(temp[0]);
	            		else
	            			stationCandidate.add("");
	            		
	            		stationCandidate.add(trainInfo.trainClass);
					}
					int size = stationCandidate.size();

					// A null parse leaves the list with no elements, and that case, like an empty
					// from and to, shows the introduction with the heard sentence and an error
					// message.
					if (size != 4 ||(stationCandidate.get(1).isEmpty() && 
							         stationCandidate.get(0).isEmpty()) ) {
						showTrainIntroduction(top1, "抱歉 輸入句子無法理解 請再重說一次");
					}
					else
					{
						String station1 = stationCandidate.get(0);
						String station2 = stationCandidate.get(1);
						String speechDate = stationCandidate.get(2);
	        			
	        			// An empty spoken date falls back to today and is also written into the
	        			// candidate list, which ProcessTwoStationTask reads at index 2.
	        			if(!speechDate.isEmpty())
						{
							selectedDate = speechDate;
						}else
						{
							selectedDate = getToday();
							stationCandidate.set(2, selectedDate);
						}
						getActionBar().setTitle(selectedDate+" "+
										 translation(TrainSchedule));
	        			// A sentence naming only one station opens that station's timetable; a
	        			// sentence with a destination but no origin uses the nearest station, when
	        			// one was found.
	        			if( station2.isEmpty() ) {	        			
	        				
	        				changeStation(station1);
	        			}
						else
						{
							if(station1.isEmpty() && nearStationIndex != -1)
							{
								ArrayList<String> allTrainStation = GetTRAInfo.getAllTrainStation();
								station1 = allTrainStation.get(nearStationIndex);
								
								stationCandidate.set(0, station1);
							}
							showADS();
							
		            		mCurrentStation = station1;
							edTrainStart.setText(station1);
				            edTrainEnd.setText(station2);
				            // The full parsed time, not just the date, is passed on as planTime so
				            // the list scrolls near the spoken time.
				            processTwoStationTrainInfo(stationCandidate, trainInfo.time);
						}
						
					}
				}
			}
		}
		else if(requestCode == RESULT_STATION && resultCode == RESULT_OK) {
    		try{
    			String station=data.getStringExtra("StopName");
    			dialog.dismiss();
    			
    			if(mTrainStationType == 2){
    				changeStation(station);
    			}
    			else
    			{
    				if(mTrainStationType == 0 )
    					edTrainStart.setText(station);
    				else
    					edTrainEnd.setText(station);
    	        		performQuery(false);
    			}
    		}catch(Exception e){}
    	}
	}
	
	// 下載票價資訊
    private class DownloadPriceInfo extends AsyncTask<String, Void, JSONArray> {
    	public String startStationId;
    	public String endStationId;
    	public DownloadPriceInfo(String startId, String endId)
    	{
    		startStationId = startId;
    		endStationId = endId;
    	}
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected JSONArray doInBackground(String... params) {
        	if(startStationId != null && endStationId != null) 
	        {
	        		return GetTRAInfo.downloadTicketInfo(mTrailType, startStationId, endStationId);
	    	}else return null; 
        }
 
        @Override
        protected void onPostExecute(JSONArray jTicketInfo) {
			if(adapter != null && jTicketInfo != null)
			{
	        		adapter.updateTicketInfo(jTicketInfo);
				adapter.notifyDataSetChanged();
			}
        }
    }
	
	 // 下載剩餘座位資訊
    private class DownloadAvailableSeat extends AsyncTask<String, Void, HashMap<String, String>> {
    	public String startStationId;
    	public String endStationId;
    	public DownloadAvailableSeat(String startId, String endId)
    	{
    		startStationId = startId;
    		endStationId = endId;
    	}
    	
    	@Override
        protected void onPreExecute() {
			
			if(mTrailType.toLowerCase().equals("tra"))
			{
		        barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
		        barProgressDialog.getWindow().setBackgroundDrawable(
		                new ColorDrawable(android.graphics.Color.TRANSPARENT));
		        if(mLanguage.equals("En"))
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
	        	else
	        		barProgressDialog.setContentView(R.layout.progress_bar_downloadlong); 
			}
        }
        
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
        	if(startStationId != null && endStationId != null) 
	        {
	        	if(mTrailType.toLowerCase().equals("tra"))
	        	{
	        		return GetTRAInfo.getAvailableTRASeat(selectedDate, startStationId, endStationId);
	        	}
	        	else
	        	{
	        		return GetTRAInfo.getSeatStatus(startStationId, endStationId);
				}
	    	}else return null; 
        }
 
        @Override
        protected void onPostExecute(HashMap<String, String> seatStatus) {
        	if(mTrailType.toLowerCase().equals("tra"))
	        {
	        	if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}
			if(adapter != null && seatStatus != null && seatStatus.size()>0)
			{
					adapter.updateSeatStatus(mTrailType, seatStatus);
				adapter.notifyDataSetChanged();
			}
        }
    }
	
	/**
	 * Loads one ad per screen while the showads string resource is "1" and Config.SHOWADS is set;
	 * otherwise it hides the ad view on every call.
	 */
	public void showADS()
	{
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
        {
			if(!adsShowed)
	        {
				AdView mAdView = (AdView) findViewById(R.id.adView);
		        // 建立 Ad Request
				AdRequest adRequest = new AdRequest.Builder()
		        .build();
		        mAdView.loadAd(adRequest);
		        adsShowed = true;
			}
	        
        }else
		{
			
			((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Linear scan for the closest station with known coordinates. Ties keep the earlier index,
	 * stations without info are skipped, and -1 is returned when none qualifies. 999999999 is only
	 * a starting bound for the minimum.
	 */
	public int locateNearestStation(double lat, double log)
    {
    	int result = -1;
    	double minDistance = 999999999;  
    	
    	ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
    	if(allStation != null)
    	{
	    	for(int i=0; i<allStation.size(); i++)
	        {
	            String station = allStation.get(i);
	            TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(station);
	            if(tsi != null)
	            {
		            double distance = GPSDistance.GetDistance(lat, log,
			                tsi.lat, tsi.log);
		            if( distance < minDistance )
		            {
		                minDistance = distance;
		                result = i;
		            }  
	            }
	        }
    	}
    	
    	return result;
    }
	
	/**
	 * Sets nearStationIndex and mMainStation, and the message shown above the list, from the lat
	 * and log received in the intent.
	 */
	public void showNearStationMsg()
	{
		ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
		if(allStation != null && allStation.size()>0)
		{
			nearStationIndex = locateNearestStation(lat, log);
			if(nearStationIndex>=0)
			{
				mMainStation = allStation.get(nearStationIndex);
				
				tvTrainStationMsg.setText(translation("顯示")+" "+mMainStation+" "+translation("站時刻表"));
			}
		}
	}
	
	/**
	 * Uses the static language of the most recently created screen.
	 */
	public static String translation(String text)
	{
		return translation(mLanguage, text);
	}
	/**
	 * "Zh_tw" returns the text as is. Otherwise a translation-table entry wins, with its values
	 * joined by single spaces, so ["A", "B"] gives "A B". Then comes the station-name translation,
	 * and finally the original text.
	 */
	public static String translation(String mLanguage, String text)
	{
		String s;
		if(mLanguage.equals("Zh_tw"))
		{
			s = text;
		}
		else
		{
			HashMap<String, ArrayList<String>> synSet = spTranslation.getSynonymSet();
			ArrayList<String> temp = synSet.get(text);
			if(temp != null)
			{
				StringBuilder sb = new StringBuilder();
				for(String str :temp)
				{
					if(!sb.toString().isEmpty()) sb.append(" ");
					sb.append(str);
				}
				return sb.toString();
			}
			else
			{
				s = GetTRAInfo.getStationTranslation(text);
				if(s == null) s = text;
			}
			
		}
		return s;
	}
	
	/**
	 * Rewrites spStation's map in place for non-"Zh_tw" languages. The keys are copied first
	 * because the map is modified during the loop. Each key keeps its two-character prefix and
	 * translates the rest, and every value is translated. Two keys translating alike leave only
	 * the one processed last.
	 */
	public void translateStation()
	{
		if(!mLanguage.equals("Zh_tw"))
		{
			HashMap<String, ArrayList<String>> stationMap = spStation.getSynonymSet();
			
			Set<String> keySet = stationMap.keySet();
			HashSet<String> oldKeySet = new HashSet<String>(keySet);
			
			for(String oldKey : oldKeySet)
			{
				ArrayList<String> temp = stationMap.get(oldKey);
				ArrayList<String> newP = new ArrayList<String>();
				for(String text : temp)
				{
					text = translation(text);
					newP.add(text);
				}
				String oldStation = oldKey.substring(2);
				String newKey = translation(oldStation);
				
				stationMap.remove(oldKey);
				stationMap.put(oldKey.substring(0, 2)+newKey, newP);
			}
		}
	}
	
	/**
	 * A request made while a two-station task is running is silently dropped; index 2 supplies the
	 * date for the database check.
	 */
	@SuppressWarnings("unchecked")
	public void processTwoStationTrainInfo(ArrayList<String> stationList, String planTime)
	{	
		if(!reEntry)
		{
			ProcessTwoStationTask psTask = new ProcessTwoStationTask(planTime, stationList.get(2));
			psTask.execute(stationList);
		}
	} 
	
	
	AdapterView.OnItemClickListener lvClickMic2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			speechRecognition();
		}
	};
	
	
	
	/**
	 * Shows bus stops around the selected station's coordinates; any failure is silent.
	 */
	View.OnClickListener clickBusTransferRoute = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			try {
 				TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(mMainStation);
				if(tsi != null)
				{
				
 					showTransferRoute(mContext, mLanguage, mMainStation, tsi.lat, tsi.log);
				}}catch(Exception e){}
 		}
 	};
 	View.OnClickListener clickShowFacility = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			try {
 				TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(mMainStation);
 				if(tsi != null)
 				{
 					showFacility(tsi);
 				}}catch(Exception e){}
 		}
 	};
 	
 	/**
 	 * Row 0 is a header in the same "a@b@c$label" shape as the entries, which are
 	 * "from@to@type$class label" for the current mode only. Saved single-station routes appear
 	 * with both ends equal.
 	 */
 	public void showFavorite()
	{
		showADS();
		ArrayList<String> favoriteTrain = FavoriteTrain.readFavoriteTrain(mLanguage);
		ArrayList<String> favoriteList = new ArrayList<String>();
		
		String title = translation("起始車站")+"@"+
                translation("到達車站")+"@"+
                translation("刪除")+"$"+
                translation("車種");
		
		favoriteList.add(title);
		
		for(String s : favoriteTrain) {
			String[] temp0 = s.split("\\|");
			if (temp0.length != 2)
				continue;
			if (!temp0[0].equals(mTrailType))
				continue;
        	String[] temp = temp0[1].split("@");
            if (temp.length == 3)
            {
            	String type = temp[2];
            	String typeStr = translation("所有車種");
            	if(type.equals("1"))
            		typeStr = translation("對號列車"); 
            	else if(type.equals("2"))
            		typeStr = translation("非對號列車"); 
                
            	favoriteList.add(temp[0]+"@"+temp[1]+"@"+type+"$"+typeStr);
            }
		}
		AdaptorTrainFavorite adaptor= 
	        		new AdaptorTrainFavorite(mActivity, mTrailType, favoriteList, translation("將目前搜尋路線加至常用路線"), mLanguage);
		
		lvDetailInfo.setAdapter(adaptor);
    	lvDetailInfo.setOnItemClickListener(lvClickFavoriteTrain);
    	lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	lvDetailInfo.setItemsCanFocus(true);
	}
 	
 	/**
 	 * Saves "MODE|from@to@type", for example "TRA|A@B@1". A station name saves it as both ends
 	 * with type 0; otherwise both buttons must hold text, and the class type is taken from the
 	 * radio only in "TRA" mode.
 	 */
 	public void addFavoriteTrain(String stationName)
	{
    	String fromStation = edTrainStart.getText().toString();
		String toStation = edTrainEnd.getText().toString();
		int type = 0;
		if(stationName != null)
		{
			fromStation = stationName;
			toStation = stationName;
		}
		else
		{
			if(fromStation.isEmpty())return;
			if(toStation.isEmpty())return;
			if(mTrailType.equals("TRA"))
	    	{
		    	int id = rg.getCheckedRadioButtonId();
			    	
				if(id == R.id.rdTrainTypeSeat)
		    	{
		    		type=1;
		    	}
					    	
				else if(id == R.id.rdTrainTypeNonSeat)
				{
					type=2;
				}
	    	}
		}
    	
		FavoriteTrain.add(mTrailType+"|"+fromStation+"@"+toStation+"@"+type, mLanguage);
	}
    
    boolean bMapInitialized = false;
    GoogleMap mMap = null;
    /**
     * Waits on the calling thread for the bus database, up to 1000 polls of 20 ms, about 20 s, and
     * then for the event source flag, up to 100 polls, about 2 s. It then opens
     * ShowOneStopActivity when any stops lie within the 500 radius. Entry 0 is the current
     * location with zero coordinates and entry 1 is the station.
     */
    public static void showTransferRoute(Context context, String language, String name, double lat, double log) {
    	try{
		int count = 0;
		while(!ReadBusInfoDB.isInitialized())
		{
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			count++;
			if(count >= 1000)break;
		}
		
		count = 0;
		while(!ShowEventAndMotcSourceType.bInitialized)
		{
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			count++;
			if(count >= 100)break;
		}
		
		String showTransferRoute = "1";
		double radius = 500;
		ArrayList<StopInfo> newStopInfoList =  Util.getTransferStopInfo(lat, log, radius);
		if(newStopInfoList == null || newStopInfoList.isEmpty()) return;
		
		double latStop = lat;
		double logStop = log;
		String[] names = new String[2];
		names[0] = Translation.translation("目前位置");
		names[1] = name;
		
		double[] latList=new double[2];
		double[] logList=new double[2];
		latList[0] = 0;
		logList[0] = 0;
		
		latList[1] = latStop;
		logList[1] = logStop;
		
		Intent intent = new Intent(context, 
				ShowOneStopActivity.class);
		
		intent.putExtra("StopInfoList", newStopInfoList);
		intent.putExtra("ShowTransferRoute", showTransferRoute);
		intent.putExtra("Radius", radius);
		intent.putExtra("StopName", names);
		intent.putExtra("Lagitude", latList);
		intent.putExtra("Logitude", logList);
		intent.putExtra("Language", language);
        context.startActivity(intent);
    	}catch(Exception e){}
	}
    
    /**
     * Logs the visit only when a city id is configured; any failure is ignored.
     */
    public void writeRouteLog(String traType)
    {
    	try{
    		if(Config.cityId != null && Config.cityId.size()>0)
    		{
    			GtfsStopScheduleLookup.writeRouteLog(5,
    	        		Config.cityId.get(0), 
    	        		Config.mSerialNo, 
    	        		traType, 
    	        		"",
    	        		lat,
    	        		log);
    		}
    	}catch(Exception e){}
    }
 	 
    /**
     * Builds the ticket menu dialog. It reassigns the shared dialog field so clickBack dismisses
     * this dialog; each button opens a page or activity for the current mode and language.
     */
    public void queryCancel()
	{
		
		try{
		
			AlertDialog.Builder  builderSingle = new AlertDialog.Builder(this);
			
	        dialogView = mActivity
	                .getLayoutInflater()
	                .inflate(R.layout.adaptor_trainquerycancel, null);
	        builderSingle.setView(dialogView);
	        
	        
	        
	        Button btn2 = (Button) dialogView.findViewById(R.id.btnAdaptorOCTrainnoBack);
			btn2.setText(translation("返回"));
			btn2.setOnClickListener(clickBack);
			
			Button btn21 = (Button) dialogView.findViewById(R.id.btnAdaptorOCQueryOrder);
			btn21.setText(translation("查詢訂票紀錄"));
			btn21.setOnClickListener(clickOCQueryOrder);
			
			Button btn22 = (Button) dialogView.findViewById(R.id.btnAdaptorOCTrainnoCancelOrder);
			btn22.setText(translation("取消訂票紀錄"));
			btn22.setOnClickListener(clickCancelOrderTicket);
			
			Button btn23 = (Button) dialogView.findViewById(R.id.btnAdaptorOCTrainnoCheckSeat);
			btn23.setText(translation("查詢剩餘座位"));
			btn23.setOnClickListener(clickOCCheckSeat);
			
			Button btn24 = (Button) dialogView.findViewById(R.id.btnAdaptorOCQueryOrderNo);
			btn24.setText(translation("查詢電腦代碼"));
			btn24.setOnClickListener(clickOCQueryOrderNo);
			
			Button btn25 = (Button) dialogView.findViewById(R.id.btnAdaptorOCHistoryLog);
			btn25.setText(translation("歷史訂票紀錄及重試訂票"));
			btn25.setOnClickListener(clickOCHistoryLog);
			
			
			
	        View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
	        LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
	        linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
	        TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
	        title.setText(translation("請選擇所需的功能"));
	        builderSingle.setCustomTitle(customTitle);
		     
	        dialog=builderSingle.show();
		}catch(Exception e){}
		
	}
    
    /**
     * Dismisses whichever dialog was stored last in the shared field.
     */
    View.OnClickListener clickBack = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			dialog.dismiss();

		}
	};

	/**
	 * In modes other than "TRA", stations are passed as indexes into the sorted station keys,
	 * using the first key containing the name, or -1 when none does. "TRA" passes the names
	 * themselves.
	 */
	View.OnClickListener clickCheckSeat = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TrainMapActivity.class);
			if(!mTrailType.equals("TRA"))
			{
				// 高鐵以排序後車站清單中的索引傳遞起訖站
				ArrayList<String> allStation = new ArrayList<String>();
				allStation.addAll(spStation.getSynonymSet().keySet());
				Collections.sort(allStation, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});
				int startIndex = -1;
				for(int i=0; i<allStation.size(); i++)
				{
					if(allStation.get(i).contains(mFromStation))
					{
						startIndex = i;
						break;
					}
				}
				int endIndex = -1;
				for(int i=0; i<allStation.size(); i++)
				{
					if(allStation.get(i).contains(mToStation))
					{
						endIndex = i;
						break;
					}
				}
				intent.putExtra(FROMSTATION, ""+startIndex);
				intent.putExtra(TOSTATION, ""+endIndex);
			}
			else
			{
				intent.putExtra(FROMSTATION, mFromStation);
				intent.putExtra(TOSTATION, mToStation);
			}
			intent.putExtra(TRAINNO, mTrainNo);
			intent.putExtra(SCHEDULEDATE, selectedDate);
			intent.putExtra(TRAILTYPE, mTrailType);
			intent.putExtra("Language", mLanguage);
			String checkSeatURL;
			if(mTrailType.equals("TRA"))
			{
				if(mLanguage.equals("Zh_tw"))
					checkSeatURL = "http://railway1.hinet.net/csearch.htm";
				else
					checkSeatURL = "http://210.71.181.60/OrderTicketOperation/ecsearch.htm";
			}else
			{
				checkSeatURL = "https://irs.thsrc.com.tw/IMINT/";
			}
			intent.putExtra(CHECKSEATURL, checkSeatURL);
			String orderURL;
			if(mTrailType.equals("TRA"))
			{
				if(mLanguage.equals("Zh_tw"))
					orderURL = "http://railway.hinet.net/ctno1.htm";
				else
					orderURL = "http://railway.hinet.net/etno1.htm";
			}else
			{
				orderURL = "https://irs.thsrc.com.tw/IMINT/";
			}
			intent.putExtra(ORDERURL, orderURL);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Opens the order lookup page for the mode and language in the device browser; a failure is
	 * only logged.
	 */
	View.OnClickListener clickOCQueryOrder = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				String orderURL;
				if(mTrailType.equals("TRA"))
				{
					if(mLanguage.equals("Zh_tw"))
						orderURL = "http://railway.hinet.net/coquery.htm";
					else
						orderURL = "http://railway.hinet.net/Foreign/US/eoquery.html";
				}else
				{
					orderURL = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
				}
		 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(orderURL));
		    	startActivity(browserIntent);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    } 
};
    
    
	/**
	 * Opens the order number lookup page for the mode and language in the device browser; other
	 * modes share the order history page with the order lookup.
	 */
	View.OnClickListener clickOCQueryOrderNo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				String orderURL;
				if(mTrailType.equals("TRA"))
				{
					if(mLanguage.equals("Zh_tw"))
						orderURL = "http://railway.hinet.net/cfind.htm";
					else
						orderURL = "http://railway.hinet.net/Foreign/US/efind.html";
				}else
				{
					orderURL = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
				}
		 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(orderURL));
		    	startActivity(browserIntent);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    } 
};
	/**
	 * Opens the seat lookup page for the mode and language in the device browser.
	 */
	View.OnClickListener clickOCCheckSeat = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				String checkSeatURL;
				if(mTrailType.equals("TRA"))
				{
					if(mLanguage.equals("Zh_tw"))
						checkSeatURL = "http://railway1.hinet.net/csearch.htm";
					else
						checkSeatURL = "http://210.71.181.60/OrderTicketOperation/ecsearch.htm";
				}else
				{
					checkSeatURL = "https://irs.thsrc.com.tw/IMINT/";
				}
		 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(checkSeatURL));
		    	startActivity(browserIntent);
		        
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		}
	};
	
	/**
	 * Opens the round-trip booking page in "TRA" mode, or the booking site in other modes.
	 */
	View.OnClickListener clickOrderRunTripTicket = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				String checkSeatURL;
				if(mTrailType.equals("TRA"))
				{
					if(mLanguage.equals("Zh_tw"))
						checkSeatURL = "http://railway.hinet.net/ctno2.htm";
					else
						checkSeatURL = "http://railway.hinet.net/Foreign/US/etno_roundtrip.html";
				}else
				{
					checkSeatURL = "https://irs.thsrc.com.tw/IMINT/";
				}
		 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(checkSeatURL));
		    	startActivity(browserIntent);
		        
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		}
	};
	
	/**
	 * Opens TrainOrderLogActivity with the mode and language.
	 */
	View.OnClickListener clickOCHistoryLog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				Intent intent2 = new Intent(mContext, TrainOrderLogActivity.class);
				intent2.putExtra("TRAILTYPE", mTrailType);
				intent2.putExtra("Language", mLanguage);
				startActivity(intent2);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
    
    /**
     * Opens the cancel page inside TrainMapActivity rather than the browser.
     */
    View.OnClickListener clickCancelOrderTicket = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TrainMapActivity.class);
			String orderURL;
			if(mTrailType.equals("TRA"))
			{
				if(mLanguage.equals("Zh_tw"))
					orderURL = "http://railway.hinet.net/ccancel.htm";
				else
					orderURL = "http://railway.hinet.net/ecancel.htm";
			}else
			{
				orderURL = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			}
			intent.putExtra("TRAILtype", mTrailType);	
			intent.putExtra("Language", mLanguage);	
			intent.putExtra(CANCELORDERURL, orderURL);
	        mContext.startActivity(intent);
    }};
    
    
    View.OnClickListener clickQueryCancel = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			queryCancel();
    }};
    
	/**
	 * Fills the buttons from the intent's route and picks the class radio from "1" or "2", then
	 * opens the station timetable or runs the two-station query. A null type throws, and the catch
	 * ends the method with only the buttons filled.
	 */
	public void startSpecifySchedule()
    {
    	try{
    		edTrainStart.setText(mSpecifyFromStation);
            edTrainEnd.setText(mSpecifyToStation);
            int trainTypeId = R.id.rdTrainTypeAll;
            if(mSpecifyType.equals("1"))
            	trainTypeId=R.id.rdTrainTypeSeat; 
            else if(mSpecifyType.equals("2"))
            	trainTypeId=R.id.rdTrainTypeNonSeat; 
            
            rg.check(trainTypeId);
            if(mSpecifyToStation==null || mSpecifyToStation.isEmpty())
            {
            	llChooseStartEnd.setVisibility(View.GONE);
				llChooseOtherStation.setVisibility(View.VISIBLE);
				changeStation(mSpecifyFromStation);
            }else
            {
            	llChooseStartEnd.setVisibility(View.VISIBLE);
				llChooseOtherStation.setVisibility(View.GONE);
				performQuery(true);
            }
    	}catch(Exception e){}
    }
	
	
	/**
	 * Loads an ad into the given view on every call, with no adsShowed check; when ads are off it
	 * hides that view and the activity's rlAdviewText layout.
	 */
	public void showADS(View view) {
		try 
		{
			if(mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
	        {
				AdView mAdView = (AdView) view.findViewById(R.id.adView);
		        // 建立 Ad Request
		        AdRequest adRequest = new AdRequest.Builder()
		        .build();
		        mAdView.loadAd(adRequest);
			}
	        else
	        {
	        	try{
	        	RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlAdviewText);
	        	layout.setVisibility(View.GONE);
	        	}catch(Exception e){}
	        	((AdView) view.findViewById(R.id.adView)).setVisibility(View.GONE);
	        	
	        }
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first fare matching the train class, as "$fare", or "TicketType $fare" when
	 * bAttachTitle is set, and "" when nothing matches or the array is null.
	 */
	public static String getNormalPrice(JSONArray jFareArray, String mTrailType, String trainClass, boolean bAttachTitle)
    {
    	String price = "";
    	String firstChar = "";
    	String firstTwoChar = "";
    	
    	if(jFareArray != null)
    	{
	    	try{
		    	// A one-character class name throws on the two-character substring, and the catch
		    	// returns "".
		    	if(trainClass.length()>0)
		    	{
		    		firstChar = trainClass.substring(0, 1);
		    		firstTwoChar = trainClass.substring(0, 2);
		    	}
		    	
		    	String priceType;
		    	if(!mTrailType.equals("TRA"))
		    	{
		    		priceType = "標準";
		    	}
		    	else
		    	{
		    		// In "TRA" mode with data version "v3", the prefix is built from the class's
		    		// first character. The loop below then matches the first two characters plus
		    		// the adult marker instead.
		    		if(GtfsStopScheduleLookup.getTRAVersion(mTrailType).equals("v3"))
			        {
			        	priceType = "成人" + firstChar;
			        }
				    	else if(trainClass.equals("太魯閣") || trainClass.equals("普悠瑪"))
				    	{
				    		priceType = "成自";
				    	}
				    	else
				    	{
				    		// Two leading characters are remapped before the prefix is built, so a
				    		// class starting with "區" searches for "成復". An empty class gives "成",
				    		// which matches the first fare of that family.
				    		if(firstChar.equals("電") ||firstChar.equals("區"))
				    			firstChar = "復";
				    		priceType = "成" + firstChar;
				    	}
		    	}
		    	
		    	
		    	
		    	if(!priceType.isEmpty())
		    	{
			    	for(int i=0; i<jFareArray.length(); i++)
			    	{
			    		String type = jFareArray.getJSONObject(i).getString("TicketType");
			    		int fare = jFareArray.getJSONObject(i).getInt("Price");
			    		
			    		if(GtfsStopScheduleLookup.getTRAVersion(mTrailType).equals("v3"))
				        {
				    		if(type.startsWith(firstTwoChar) && type.contains("成人"))
				    		{
				    			if(bAttachTitle)
				    				price = type+" $"+fare;
				    			else
				    				price = "$"+fare;
				    			break;
				    		}
				    	}
			    		else
			    		{
			    			// The first ticket type starting with the prefix wins, so the order of
			    			// the fare array decides between several matches.
			    			if(type.startsWith(priceType))
				    		{
			    				if(bAttachTitle)
			    					price = type+" $"+fare;
			    				else
				    				price = "$"+fare;
			    				break;
				    		}
			    		}
			    	}
		    	}
	    	}catch(Exception e){
	    		
	    	}
    	}
    	return price;
    }
}
