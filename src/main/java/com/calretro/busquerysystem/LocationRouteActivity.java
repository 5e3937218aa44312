/*
 * Plans a trip between two points and shows it either as a map web page inside a WebView or as a
 * list of route steps, chosen by Config.enableAPIFlag. Departure and destination coordinates live
 * in the shared fields lag/log and lag2/log2. They are set from the launching intent, from place
 * pickers that return through onActivityResult, or from spoken sentences parsed by
 * processSpeechResult. Query work runs in two AsyncTasks: ProcessSpeechResultTask parses speech
 * and may call search, while ProcessSearchTask calls search directly. Both hand their result
 * string back on the UI thread to showDirectionResult or showGoogleLocationRoute. Menu items set
 * the travel mode and transit flags that the next search reads.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.PlaceAPI;
import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.googleplace.PlaceLocation;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquery.prepareData.CityGroups;
import com.calretro.busquerysystem.adaptor.AdaptorDirection;
import com.calretro.busquerysystem.adaptor.AdaptorDirectionInstruction;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationRouteActivity extends Activity {

	WebView wvLocationRoute;
	public ListView lvLocationRouteList;
	/**
	 * lag and log hold the departure latitude and longitude. They start as the position sent in
	 * the intent (0 when absent) and are replaced by the departure picker or by a place lookup
	 * from speech.
	 */
	public double lag;
	public double log;
	public EditText edDeparture;
	public EditText edDestination;

	public String mAddress;
	public String mDestination;
	/**
	 * Written on a worker thread by processSpeechResult and read afterwards in
	 * ProcessSpeechResultTask.onPostExecute to fill the fields or build the web route.
	 */
	String fromAddress = "";
	String toAddress = "";
	public String mLanguage;
	public Context mContext;
	public Activity mActivity;

	/**
	 * mModeList and mModeId are parallel arrays indexed by currentModeIndex (0 transit, 1 driving,
	 * 2 walking), so choosing driving sets mMode to mModeList[1], "driving".
	 */
	public String[] mModeList = { "transit", "driving", "walking" };
	public int[] mModeId = { R.id.locationroutemenu_modetransit,
			R.id.locationroutemenu_modedriving,
			R.id.locationroutemenu_modewalking };
	public String mMode = "transit";
	public int currentModeIndex = 0; /* transit=0, driving=1,walking=2 */
	/**
	 * These check items are kept in step with mAlternative, bTransitBus and bTransitRail by
	 * setTransitItemCheck and setTransitItemChecked.
	 */
	public int[] mTransitModeId = { R.id.locationroutemenu_alternative,
			R.id.locationroutemenu_modetransitrail,
			R.id.locationroutemenu_modetransitbus };
	/**
	 * With these defaults (rail off, bus on) search sends "bus" as the transit mode string.
	 */
	boolean bTransitRail = false;
	boolean bTransitBus = true;

	public String mSpeechResult = "";
	public boolean mAlternative = true;
	/**
	 * Shared by both AsyncTasks: each onPreExecute replaces it and each onPostExecute dismisses it
	 * if it is still showing.
	 */
	ProgressDialog barProgressDialog;

	public Menu mMenu;
	/**
	 * Plain-text summary of the last route, filled by search and sent by doShare; empty means
	 * there is nothing to share yet.
	 */
	public String mRouteString = "";

	/**
	 * Static, so the value outlives one instance, but onCreate resets it so each new screen loads
	 * its ad once.
	 */
	public static boolean adsShowed = false;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public final static int RESULT_CHOOSEDESTINATION = 1;
	public final static int RESULT_CHOOSEDEPARTURE = 2;
	public final static int RESULT_SPEECH = 3;
	public final static int RESULT_POSITION = 4;
	public final static String TITLE = "title";
	public final static String ADDRESS = "address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_route);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));

		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		getActionBar().setDisplayHomeAsUpEnabled(true);
		adsShowed = false;

		mContext = this;
		mActivity = this;
		Intent i = getIntent();
		// The intent default of false overrides the field's initial true.
		mAlternative = i.getBooleanExtra("ALTERNATIVE", false);
		mSpeechResult = i.getStringExtra("speechinput");
		mAddress = i.getStringExtra(ADDRESS);
		mLanguage = i.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		lag = i.getDoubleExtra("lagitude", 0);
		log = i.getDoubleExtra("logitude", 0);
		// The sentinel address "USELATLOG" or "USELATLOGGOOGLEMAP" means the destination comes
		// from the placelagitude/placelogitude extras. Any other address makes lag2/log2 copy the
		// departure.
		boolean bUseLatLog = false;
		if (mAddress != null
				&& (mAddress.equals("USELATLOG") || mAddress
						.equals("USELATLOGGOOGLEMAP"))) {
			bUseLatLog = true;
			lag2 = i.getDoubleExtra("placelagitude", 0);
			log2 = i.getDoubleExtra("placelogitude", 0);
		} else {
			lag2 = lag;
			log2 = log;
		}
		edDeparture = (EditText) findViewById(R.id.edLocationRouteDeparture);
		edDeparture.setText(Translation.translation("目前位置"));
		edDeparture.setHint(Translation.translation("輸入起點位置"));
		// Tapping either field opens ChoosePlaceActivity instead of editing, and the choice comes
		// back through onActivityResult.
		edDeparture.setOnClickListener(clickChooseDeparture);
		edDestination = (EditText) findViewById(R.id.edLocationRouteDestination);
		edDestination.setHint(Translation.translation("輸入終點位置"));
		edDestination.setOnClickListener(clickChooseDestination);

		TextView tv = (TextView) findViewById(R.id.tvDirectionRouteDeparture);
		tv.setText(Translation.translation("起點"));
		tv = (TextView) findViewById(R.id.tvDirectionRouteDestination);
		tv.setText(Translation.translation("終點"));

		lvLocationRouteList = (ListView) findViewById(R.id.lvLocationRouteDetaiInfo);
		ImageButton btn = (ImageButton) findViewById(R.id.imgBtnLocationRouteSearch);
		btn.setOnClickListener(clickSearch);

		LinearLayout llLocationRouteList = (LinearLayout) findViewById(R.id.llLocationRouteList);
		LinearLayout llLocationRouteWebView = (LinearLayout) findViewById(R.id.llLocationRouteWebView);
		// Only one pane stays visible: the list pane in API mode, the WebView pane otherwise.
		if (Config.enableAPIFlag) {
			llLocationRouteWebView.setVisibility(View.GONE);

		} else {
			llLocationRouteList.setVisibility(View.GONE);
		}
		if (Config.enableAPIFlag == false) {
			if (mSpeechResult != null) {
				getActionBar().setTitle(
						Translation.translation(mLanguage, "路線規劃到", "Direction to ")
								+ mSpeechResult);
			} else {
				getActionBar().setTitle(Translation.translation("路線規劃"));
			}
			wvLocationRoute = (WebView) findViewById(R.id.wvLocationRoute);
			// Both points are reverse-geocoded to addresses for the map URL. If either lookup
			// returns empty, the raw coordinates are sent instead as text such as "25.04,121.51",
			// built by double-to-string concatenation.
			if (bUseLatLog) {
				String departure = ShowDetailInfo.getAddress(mContext,
						mLanguage, lag, log);
				String destination = ShowDetailInfo.getAddress(mContext,
						mLanguage, lag2, log2);

				if (!departure.isEmpty() && !destination.isEmpty()) {
					showGoogleLocationRoute(wvLocationRoute, departure,
							destination);
				} else {
					showGoogleLocationRoute(wvLocationRoute, lag + "," + log,
							lag2 + "," + log2);
				}

			} else {
				// The intent address is passed as the departure, with an empty destination.
				showGoogleLocationRoute(wvLocationRoute, mAddress, "");
			}
		} else {
			// In API mode a phrase from the intent is treated as a one-element candidate list and
			// parsed in the background. Without one, the instruction list is shown until the user
			// acts.
			if (mSpeechResult != null) {
				getActionBar().setTitle(mSpeechResult);
				ArrayList<String> candidateList = new ArrayList<String>();
				candidateList.add(mSpeechResult);
				processSpeechRecognitionResult(candidateList);
			} else {
				getActionBar().setTitle(Translation.translation("路線規劃"));
				showDirectionInstruction("", "");
			}

		}

		writeRouteLog();
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the WebView page history, so pages opened inside the map view
		// are undone one at a time. The activity closes only when no history is left, or in list
		// mode, where the WebView field is never looked up and stays null.
		try {
			if (wvLocationRoute != null) {
				if (wvLocationRoute.canGoBack()) {
					wvLocationRoute.goBack();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The menu resource depends on the mode and on whether mLanguage is exactly "En". The menu is
	 * stored in mMenu and its checks are synced from the fields, which hold the real state.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (Config.enableAPIFlag == false) {
			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.locationroutemenugoogleen, menu);
			} else {
				inflater.inflate(R.menu.locationroutemenugoogle, menu);
			}
		} else {
			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.locationroutemenuen, menu);
			} else {
				inflater.inflate(R.menu.locationroutemenu, menu);
			}
		}
		mMenu = menu;
		setMenuItemCheck();
		setTransitItemCheck();
		return true;
	}

	public void doShare() {
		// Share needs a completed search. mRouteString is empty until search has run at least
		// once.
		if (mRouteString.isEmpty()) {
			ToastCompat
					.makeText(this, Translation.translation("尚無規劃路徑可供分享"),
							Toast.LENGTH_SHORT).show();
			return;
		}
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		String title = getResources().getString(R.string.app_name);
		title = title + " " + Translation.translation("路線規劃");

		String subject = title;
		String text = mRouteString;

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		this.startActivity(Intent.createChooser(sharingIntent,
				Translation.translation("選擇分享的應用程式")));
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.locationroutemenu_speechrecognition:
			clickMic();
			return true;
		// Mode items only change mMode and the checks. The new mode takes effect on the next
		// search, not immediately.
		case R.id.locationroutemenu_modedriving:
			currentModeIndex = 1;
			mMode = mModeList[currentModeIndex];
			setMenuItemCheck();
			ToastCompat
					.makeText(this, Translation.translation("路線規劃使用自行開車"),
							Toast.LENGTH_LONG).show();
			return true;
		case R.id.locationroutemenu_modewalking:
			currentModeIndex = 2;
			mMode = mModeList[currentModeIndex];
			setMenuItemCheck();
			ToastCompat.makeText(this, Translation.translation("路線規劃步行"),
					Toast.LENGTH_LONG).show();
			return true;
		case R.id.locationroutemenu_modetransit:
			currentModeIndex = 0;
			mMode = mModeList[currentModeIndex];
			setMenuItemCheck();
			ToastCompat.makeText(this, Translation.translation("路線規劃大眾運輸工具"),
					Toast.LENGTH_LONG).show();
			return true;
		case R.id.locationroutemenu_modetransitbus:
		case R.id.locationroutemenu_modetransitrail:
		case R.id.locationroutemenu_alternative:
			setTransitItemChecked(item);
			return true;
		case R.id.locationroutemenu_introduction:
			showDirectionInstruction("", "");
			return true;
		case R.id.locationroutemenu_onmap:
			searchStopOnMap();
			return true;
		case R.id.locationroutemenu_share:
			doShare();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Checks the mode item at currentModeIndex and enables the bus and rail items only in transit
	 * mode (index 0). The items live in the submenu of locationroutemenu_itemlist. If that item is
	 * absent, nothing changes, and an exception from a null mMenu is swallowed.
	 */
	public void setMenuItemCheck() {
		try {
			MenuItem item = mMenu.findItem(R.id.locationroutemenu_itemlist);
			if (item == null)
				return;
			Menu menu = item.getSubMenu();
			for (int i = 0; i < mModeId.length; i++) {
				if (i == currentModeIndex) {
					item = menu.findItem(mModeId[i]);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}

			if (currentModeIndex == 0) {
				item = menu.findItem(R.id.locationroutemenu_modetransitbus);
				if (item != null) {
					item.setEnabled(true);
				}
				item = menu.findItem(R.id.locationroutemenu_modetransitrail);
				if (item != null) {
					item.setEnabled(true);
				}
			} else {
				item = menu.findItem(R.id.locationroutemenu_modetransitbus);
				if (item != null) {
					item.setEnabled(false);
				}
				item = menu.findItem(R.id.locationroutemenu_modetransitrail);
				if (item != null) {
					item.setEnabled(false);
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Copies the three flag fields onto the transit check items once after inflation.
	 */
	public void setTransitItemCheck() {
		try {
			MenuItem item = mMenu.findItem(R.id.locationroutemenu_itemlist);
			if (item == null)
				return;
			Menu menu = item.getSubMenu();
			for (int i = 0; i < mTransitModeId.length; i++) {
				item = menu.findItem(mTransitModeId[i]);
				if (item != null) {
					if (mTransitModeId[i] == R.id.locationroutemenu_alternative) {
						if (mAlternative) {
							item.setChecked(true);
						} else {
							item.setChecked(false);
						}
					} else if (mTransitModeId[i] == R.id.locationroutemenu_modetransitbus) {
						if (bTransitBus) {
							item.setChecked(true);
						} else {
							item.setChecked(false);
						}
					} else if (mTransitModeId[i] == R.id.locationroutemenu_modetransitrail) {
						if (bTransitRail) {
							item.setChecked(true);
						} else {
							item.setChecked(false);
						}
					}
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Flips the item's check and the matching flag together, so the checked state and the field
	 * stay equal. search reads the flags on its next run.
	 */
	public void setTransitItemChecked(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (item.getItemId() == R.id.locationroutemenu_alternative) {
				mAlternative = false;
			} else if (item.getItemId() == R.id.locationroutemenu_modetransitbus) {
				bTransitBus = false;
			} else if (item.getItemId() == R.id.locationroutemenu_modetransitrail) {
				bTransitRail = false;
			}
		} else {
			item.setChecked(true);
			if (item.getItemId() == R.id.locationroutemenu_alternative) {
				mAlternative = true;
			} else if (item.getItemId() == R.id.locationroutemenu_modetransitbus) {
				bTransitBus = true;
			} else if (item.getItemId() == R.id.locationroutemenu_modetransitrail) {
				bTransitRail = true;
			}
		}
	}

	AdapterView.OnItemClickListener lvClickBusRoute = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			AdaptorDirection.DirectionItemInfo itemInfo = (AdaptorDirection.DirectionItemInfo) parent
					.getItemAtPosition(position);

			// For a bus step, the route ids are looked up by the displayed route name and the stop
			// list opens for the first id at the current departure. With no id found, nothing
			// happens.
			if (itemInfo.type.equals("BUS")) {
				String busRouteName = itemInfo.routeName;
				ArrayList<String> routeIdList = ReadBusInfoDB
						.getRouteId(busRouteName);
				if (routeIdList != null) {
					if (routeIdList.size() != 0) {
						showRouteStopActivity(mContext, routeIdList.get(0),
								lag, log, 0);
					}
				}
			} else if (itemInfo.type.equals("ENDSTOP")) {
				// The end stop opens nearby places around that point, titled with the destination
				// name or a default label when no destination was chosen.
				String locationName = mDestination != null ? mDestination
						: Translation.translation("目的地");
				showNearbySight(itemInfo.lat, itemInfo.log, locationName);
			} else {
				// Any other step opens the step geometry on a map, but only when stepLocations is
				// present.
				if (itemInfo.stepLocations != null) {
					BasicMapDemoActivity.showDirectionMap(mContext,
							itemInfo.stepLocations, itemInfo.polyLine,
							itemInfo.stepTypes, itemInfo.stepRoutes, mLanguage);
				}
			}

		}

	};

	public void showRouteStopActivity(Context context, String routeId, double lag,
			double log, int GoToBus) {

		Intent busStopIntent = new Intent(context, RouteStopActivity.class);
		// GoToBus is sent under the key "GoBack".
		busStopIntent.putExtra("GoBack", GoToBus);
		busStopIntent.putExtra("RouteID", routeId);
		busStopIntent.putExtra("Lagitude", lag);
		busStopIntent.putExtra("Logitude", log);
		busStopIntent.putExtra("Language", mLanguage);
		context.startActivity(busStopIntent);
	}

	OnClickListener clickSearch = new OnClickListener() {

		@Override
		public void onClick(View v) {
			searchRoute();
		}
	};

	/**
	 * The ad is requested first. The search starts only when the destination field has text, even
	 * if lag2/log2 are already set.
	 */
	public void searchRoute() {

		showADS();
		getActionBar().setTitle(Translation.translation("路線規劃"));
		String destination = edDestination.getText().toString();
		if (!destination.isEmpty()) {
			searchTask();
		}
	}

	/**
	 * Called only from worker threads: ProcessSearchTask and processSpeechResult inside
	 * ProcessSpeechResultTask. mRouteString is cleared first so sharing reflects only this query.
	 */
	public String search() {

		mRouteString = "";
		QueryDirection qd = new QueryDirection(mLanguage);
		StringBuilder transitModes = new StringBuilder();
		// The transit modes are joined with "|": both flags on gives "bus|rail", rail only gives
		// "rail", and neither gives "".
		if (bTransitBus) {
			transitModes.append("bus");
		}
		if (bTransitRail) {
			if (transitModes.toString().isEmpty() == false) {
				transitModes.append("|");
			}
			transitModes.append("rail");
		}
		qd.queryDirectionRouteInfo(lag, log, lag2, log2, mMode, mAlternative,
				transitModes.toString());
		String jStr = qd.toString();
		mRouteString = qd.toSimpleString();
		return jStr;

	}

	public void showDirectionResult(String jStr) {
		/* show list */
		AdaptorDirection adaptor = new AdaptorDirection(mContext, mActivity,
				jStr, mLanguage);
		// A result with zero rows shows the instruction list with a not-found message instead of
		// an empty list.
		if (adaptor.getCount() == 0) {
			showDirectionInstruction("", Translation.translation("找不到規劃路線"));
		} else {
			lvLocationRouteList.setAdapter(adaptor);

			lvLocationRouteList.setOnItemClickListener(lvClickBusRoute);

			lvLocationRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvLocationRouteList.setItemsCanFocus(true);
		}
	}

	public void showNearbySight(double lag, double log, String Departure) {

		Intent intent = new Intent(mContext, NearbyActivity.class);
		intent.putExtra("lagitude", lag);
		intent.putExtra("logitude", log);
		intent.putExtra("Title", Departure);
		intent.putExtra("Language", mLanguage);

		intent.putExtra("query", NearbyTypes.AllTypeName[0]);
		mContext.startActivity(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == RESULT_SPEECH) {
			if (resultCode == RESULT_OK) {
				showADS();

				// The action bar shows the top candidate, but all candidates go to the parser.
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches.size() > 0) {
					getActionBar().setTitle(matches.get(0));
				}
				processSpeechRecognitionResult(matches);

			}

		} else if (requestCode == RESULT_CHOOSEDESTINATION) {
			if (resultCode == Activity.RESULT_OK) {
				// The destination picker returns a short name, shown when present, and coordinates
				// that default to 0 when missing.
				mAddress = data.getStringExtra("ShortAddress");
				if (mAddress != null) {
					edDestination.setText(mAddress);
				}
				mDestination = mAddress;
				lag2 = data.getDoubleExtra("lagitude", 0);
				log2 = data.getDoubleExtra("logitude", 0);

				// A blank adapter clears the previous route before searchRoute fills the list
				// again.
				AdaptorDirection adaptor = new AdaptorDirection(mContext,
						mActivity, "", mLanguage);
				lvLocationRouteList.setAdapter(adaptor);
				searchRoute();
			}
		} else if (requestCode == RESULT_CHOOSEDEPARTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// The departure choice also overwrites mAddress.
				mAddress = data.getStringExtra("ShortAddress");
				if (mAddress != null) {
					edDeparture.setText(mAddress);
				}
				lag = data.getDoubleExtra("lagitude", 0);
				log = data.getDoubleExtra("logitude", 0);

				AdaptorDirection adaptor = new AdaptorDirection(mContext,
						mActivity, "", mLanguage);
				lvLocationRouteList.setAdapter(adaptor);
				searchRoute();
			}
		} else if (requestCode == RESULT_POSITION) {
			if (resultCode == Activity.RESULT_OK) {
				// A point picked on the map routes from the current departure in the WebView, with
				// the same coordinate fallback as onCreate. The picked point is not stored in
				// lag2/log2.
				try {
					double tempLag = data.getDoubleExtra("Lagitude", 0);
					double tempLog = data.getDoubleExtra("Logitude", 0);
					String departure = ShowDetailInfo.getAddress(mContext,
							mLanguage, lag, log);
					String destination = ShowDetailInfo.getAddress(mContext,
							mLanguage, tempLag, tempLog);

					if (!departure.isEmpty() && !destination.isEmpty()) {
						showGoogleLocationRoute(wvLocationRoute, departure,
								destination);
					} else {
						showGoogleLocationRoute(wvLocationRoute, lag + ","
								+ log, tempLag + "," + tempLog);
					}
				} catch (Exception e) {

				}
			}

		}

	}

	public void startSpeechRecognition() {
		try {
			Intent intent;
			intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			// The recognizer is asked for up to three candidates in en-us when mLanguage is "En",
			// else zh-tw. Results come back as RESULT_SPEECH, and a device with no recognizer gets
			// a toast.
			if (mLanguage.equals("En")) {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						"en-us");
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						"zh-tw");
			}

			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

			if (mLanguage.equals("En")) {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						"Say your direction plan\n(Ex: 'From Taipei to Tainan')");
			} else {
				intent.putExtra(
						RecognizerIntent.EXTRA_PROMPT,
						Translation.translation("請問要哪裡到哪裡的路線\n(例如: 台北火車站到宜蘭)"));
			}

			startActivityForResult(intent, RESULT_SPEECH);

		} catch (ActivityNotFoundException a) {
			ToastCompat.makeText(getApplicationContext(),
					"Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void clickMic() {
		try {
			// The list is reset to the instruction rows before listening starts.
			showDirectionInstruction("", "");
			startSpeechRecognition();
		} catch (Exception e) {

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries three stages in order and stops at the first success: a from-to pattern across all
	 * candidates, then a to-only pattern, then the first candidate as a plain place name. On
	 * success in API mode it returns search's result. In non-API mode the regex stages return
	 * "from@to", and failure returns "NOMATCH" plus the first candidate.
	 */
	public String processSpeechResult(ArrayList<String> candidateList_in) {
		// The copy keeps the caller's list unchanged while candidates are rewritten.
		ArrayList<String> candidateList = new ArrayList<String>();
		candidateList.addAll(candidateList_in);

		for (int i = 0; i < candidateList.size(); i++) {
			String queryWord = candidateList.get(i);
			String modifyQueryWords = ShowDetailInfo
					.reformQueryForDirectionMap(queryWord);
			if (modifyQueryWords != null) {
				candidateList.set(i, modifyQueryWords);
			}
		}

		Pattern startPattern;
		Pattern endPattern;

		if (mLanguage.equals("En")) {
			// Greedy groups: "from taipei to tainan" gives group 1 "taipei " (with trailing space)
			// and group 2 "tainan", and "from a to b to c" gives "a to b " and "c".
			startPattern = Pattern.compile("from\\s(.*)to\\s(.*)");
			endPattern = Pattern.compile("to\\s(.*)");
		} else {
			startPattern = Pattern.compile("從(.*)到(.*)");
			endPattern = Pattern.compile("到(.*)");
		}

		for (String candidateString : candidateList) {
			Matcher matcher = startPattern.matcher(candidateString);

			while (matcher.find()) {
				String startPlace = matcher.group(1);
				String endPlace = matcher.group(2);

				// Without the API, no lookup happens and the coordinates stay as they were. The
				// caller builds the web route from fromAddress and toAddress, not from the
				// returned text.
				if (Config.enableAPIFlag == false) {
					fromAddress = startPlace;
					toAddress = endPlace;
					mDestination = toAddress;

					return fromAddress + "@" + toAddress;
				}

				/* use API */
				PlaceAPI pa = new PlaceAPI(mLanguage);

				// Each name resolves to its first place hit. Only when both locations resolve do
				// their coordinates and names replace departure and destination. Otherwise the
				// next match or candidate is tried.
				ArrayList<PlaceInfo> startPlaceList = pa.queryPlaceInfo(
						startPlace, "any");
				ArrayList<PlaceInfo> endPlaceList = pa.queryPlaceInfo(endPlace,
						"any");
				if (startPlaceList.size() > 0 && endPlaceList.size() > 0) {
					PlaceLocation startPl = pa
							.queryPlaceLocation(startPlaceList.get(0).placeId);
					PlaceLocation endPl = pa.queryPlaceLocation(endPlaceList
							.get(0).placeId);

					if (startPl != null && endPl != null) {

						lag = startPl.lat;
						log = startPl.log;
						lag2 = endPl.lat;
						log2 = endPl.log;

						fromAddress = startPl.name;
						toAddress = endPl.name;
						mDestination = toAddress;

						return search();
					}
				}

			}
		}

		// The destination-only pass keeps the current departure coordinates. fromAddress stays
		// empty, so onPostExecute leaves the departure field untouched.
		for (String candidateString : candidateList) {
			Matcher matcher = endPattern.matcher(candidateString);

			while (matcher.find()) {
				String endPlace = matcher.group(1);

				if (Config.enableAPIFlag == false) {
					fromAddress = "";
					toAddress = endPlace;
					mDestination = toAddress;
					return fromAddress + "@" + toAddress;
				}

				/* use API */
				PlaceAPI pa = new PlaceAPI(mLanguage);

				ArrayList<PlaceInfo> endPlaceList = pa.queryPlaceInfo(endPlace,
						"any");
				if (endPlaceList.size() > 0) {
					PlaceLocation endPl = pa.queryPlaceLocation(endPlaceList
							.get(0).placeId);

					if (endPl != null) {

						lag2 = endPl.lat;
						log2 = endPl.log;

						fromAddress = "";
						toAddress = endPl.name;
						mDestination = toAddress;

						return search();
					}
				}

			}
		}

		/* only the first candidate is looked up as a place name */
		Iterator<String> iterator = candidateList.iterator();
		// This stage has no enableAPIFlag check, so it queries the place service in either mode.
		if (iterator.hasNext()) {
			String endPlace = iterator.next();

			/* use API */
			PlaceAPI pa = new PlaceAPI(mLanguage);

			ArrayList<PlaceInfo> endPlaceList = pa.queryPlaceInfo(endPlace,
					"any");
			if (endPlaceList.size() > 0) {
				PlaceLocation endPl = pa.queryPlaceLocation(endPlaceList.get(0).placeId);

				if (endPl != null) {

					lag2 = endPl.lat;
					log2 = endPl.log;

					fromAddress = "";
					toAddress = endPl.name;
					mDestination = toAddress;

					return search();
				}
			}
		}

		// The "NOMATCH" marker is recognised by onPostExecute, and the rest carries the reformed
		// first candidate to echo back.
		return "NOMATCH" + candidateList.get(0);
	}

	/**
	 * The list rows are static instructions; tapping any row starts speech recognition.
	 */
	public void showDirectionInstruction(String InSpeechTxt, String ErrorTxt) {
		AdaptorDirectionInstruction adaptor = new AdaptorDirectionInstruction(
				mActivity, InSpeechTxt, ErrorTxt, mLanguage);
		lvLocationRouteList.setAdapter(adaptor);

		lvLocationRouteList.setOnItemClickListener(lvClickInstructionItem);

	}

	AdapterView.OnItemClickListener lvClickInstructionItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			startSpeechRecognition();
		}

	};

	OnClickListener clickChooseDestination = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChoosePlaceActivity.class);
			intent.putExtra("Title", Translation.translation("輸入終點位置"));
			intent.putExtra("Language", mLanguage);
			intent.putExtra("querytype", "BUSSTOP");
			startActivityForResult(intent, RESULT_CHOOSEDESTINATION);
		}
	};

	OnClickListener clickChooseDeparture = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChoosePlaceActivity.class);
			intent.putExtra("Title", Translation.translation("輸入起始位置"));
			intent.putExtra("Language", mLanguage);
			intent.putExtra("querytype", "BUSSTOP");
			startActivityForResult(intent, RESULT_CHOOSEDEPARTURE);
		}
	};

	/**
	 * Adds transit mode and the navigate action, plus origin and destination only when non-empty,
	 * each percent-encoded; for example "Taipei Station" becomes "Taipei%20Station".
	 */
	public static String getDirectionUrlOld(String from, String to) {
		String urlOrigin = "";
		if (from.isEmpty() == false) {
			urlOrigin = "&origin=" + Uri.encode(from);
		}
		String urlDest = "";
		if (to.isEmpty() == false) {
			urlDest = "&destination=" + Uri.encode(to);
		}
		String urlTravelMode = "&travelmode=transit";
		String urlAction = "&dir_action=navigate";
		String url = "https://www.google.com/maps/dir/?api=1" + urlTravelMode
				+ urlAction + urlOrigin + urlDest;
		return url;
	}

	/**
	 * Encodes each non-empty end and leaves the URL layout to CityGroups.getMap; an empty end is
	 * passed as "".
	 */
	public static String getDirectionUrl(String from, String to) {
		String urlOrigin = "";
		if (from.isEmpty() == false) {
			urlOrigin = Uri.encode(from);
		}
		String urlDest = "";
		if (to.isEmpty() == false) {
			urlDest = Uri.encode(to);
		}
		return CityGroups.getMap(urlOrigin, urlDest);
	}

	/**
	 * Opens the route outside this app through ACTION_VIEW, with the address as the departure.
	 */
	public static void showGoogleLocationRouteUseGoogleMapApp(Context context,
			String address) {
		showGoogleLocationRouteUseGoogleMapAppDepartDest(context, address, "");
	}

	public static void showGoogleLocationRouteUseGoogleMapAppDepartDest(
			Context context, String departure, String destination) {
		String url = getDirectionUrl(departure, destination);

		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(webIntent);
	}

	/**
	 * JavaScript is enabled for the map page, and wvClient keeps link navigation inside the view
	 * so onBackPressed can walk its history.
	 */
	public void showGoogleLocationRoute(WebView wv, String departure,
			String destination) {

		String url = getDirectionUrl(departure, destination);
		showADS();
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(wvClient);
		wv.loadUrl(url);

	}

	/**
	 * Loads each followed link in the same WebView rather than handing it to another app.
	 */
	WebViewClient wvClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;
		}
	};

	public void processSpeechRecognitionResult(
			ArrayList<String> candidateList_in) {
		ProcessSpeechResultTask processSpeechResult = new ProcessSpeechResultTask();
		// The list is wrapped in a one-element array for the varargs execute call, an unchecked
		// generic array.
		ArrayList<String>[] inputArrayList = new ArrayList[1];
		inputArrayList[0] = candidateList_in;
		processSpeechResult.execute(inputArrayList);
	}

	private class ProcessSpeechResultTask extends
			AsyncTask<ArrayList<String>, Void, String> {

		@Override
		protected void onPreExecute() {

			barProgressDialog = ProgressDialog.show(LocationRouteActivity.this,
					null, null, true);

			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(ArrayList<String>... params) {

			ArrayList<String> candidateList = params[0];
			return processSpeechResult(candidateList);

		}

		@Override
		protected void onPostExecute(String jStr) {

			if (barProgressDialog != null) {
				if (barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			}

			// In non-API mode the web route uses the parsed names. In API mode the list is filled
			// and the fields show the resolved names, each only when non-empty.
			if (jStr.startsWith("NOMATCH") == false) {
				if (Config.enableAPIFlag == false) {
					showGoogleLocationRoute(wvLocationRoute, fromAddress,
							toAddress);
				} else {
					showDirectionResult(jStr);
					if (fromAddress.isEmpty() == false) {
						edDeparture.setText(fromAddress);
					}
					if (toAddress.isEmpty() == false) {
						edDestination.setText(toAddress);
					}
				}

			} else {
				// Removing the marker leaves the heard text to show with the could-not-understand
				// message.
				String ErrorTxt = jStr.replace("NOMATCH", "");
				showDirectionInstruction(ErrorTxt,
						Translation.translation("抱歉,輸入句子無法理解,請再重說一次"));
			}

		}

	}

	public void searchTask() {
		ProcessSearchTask processSearch = new ProcessSearchTask();
		processSearch.execute();
	}

	private class ProcessSearchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

			barProgressDialog = ProgressDialog.show(LocationRouteActivity.this,
					null, null, true);

			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {

			return search();

		}

		@Override
		protected void onPostExecute(String jStr) {

			if (barProgressDialog != null) {
				if (barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			}

			showDirectionResult(jStr);
		}

	}

	/**
	 * An ad loads only when the showads resource is "1" and Config.SHOWADS is set; otherwise the
	 * ad view is hidden. adsShowed stops a reload on every search.
	 */
	public void showADS() {
		if (getResources().getString(R.string.showads).equals("1")
				&& Config.SHOWADS) {

			if (adsShowed == false) {
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				adsShowed = true;
			}
		} else {

			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);

		}
	}

	/**
	 * Destination latitude and longitude, set in onCreate before any use despite being declared
	 * here.
	 */
	public double lag2;
	public double log2;

	/**
	 * Logs a visit for the first city id with the departure coordinates. Nothing is written when
	 * cityId is null or empty, and errors are ignored.
	 */
	public void writeRouteLog() {
		try {
			if (Config.cityId != null) {
				if (Config.cityId.size() > 0) {
					GtfsStopScheduleLookup.writeRouteLog(4, Config.cityId.get(0),
							Config.mSerialNo, "", "", lag, log);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the map with one marker at the current position in pick-a-location mode. The tapped
	 * point returns through onActivityResult as RESULT_POSITION.
	 */
	public void searchStopOnMap() {

		try {
			Intent intent;
			String name[] = new String[1];
			double lati[] = new double[1];
			double logi[] = new double[1];

			name[0] = Translation.translation("目前位置");
			lati[0] = lag;
			logi[0] = log;

			intent = new Intent(mContext, BasicMapDemoActivity.class);
			intent.putExtra(
					"Title",
					Translation.translation(mLanguage, "在地圖上找目的地",
							"Search Location On Map"));
			intent.putExtra("StopName", name);
			intent.putExtra("Lagitude", lati);
			intent.putExtra("Logitude", logi);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("FocusLagitude", lag);
			intent.putExtra("FocusLogitude", log);
			intent.putExtra("DetailMarker", false);
			intent.putExtra("SearchLocationOnly", true);
			String instruction = Translation.translation(mLanguage,
					"移動地圖並在目的地附近點一下", "Move map and click the destination location");
			intent.putExtra("ShowInstruction", instruction);
			intent.putExtra("ReturnPosition", true);
			mActivity.startActivityForResult(intent, RESULT_POSITION);
		} catch (Exception e) {

		}
	}
}
