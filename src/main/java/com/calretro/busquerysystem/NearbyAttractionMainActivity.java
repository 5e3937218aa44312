/*
 * Serves as a launcher screen for nearby searches. It picks a display language, labels eight tiles
 * that each open a search, and keeps the current position in static latitude and longitude fields
 * that every launch reads. On create it reads the config and, if the bundled version differs from
 * the stored one, reinstalls resource files on a worker thread behind a progress dialog; 50 ms
 * later a timer task starts the GPS tracker on the UI thread and shows the reverse-geocoded
 * address. Tile taps throttle GPS restarts to one per 30 seconds, then pass coordinates, a
 * category name, a radius and the language to the next screen in an Intent. Back counts uses and
 * may ask for a rating before finishing.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class NearbyAttractionMainActivity extends Activity {
	/**
	 * Keys for Intent extras; QUERY, RADIUS, TRAILTYPE, LAGITUDE and LOGITUDE are used here as
	 * such, with their spellings kept as they stand.
	 */
	public static final String QUERY = "query";
	public static final String ADDRESS = "address";
	public static final String RADIUS = "RADIUS";
	public static final String SHOWINSTRUCTION = "showInstruction";
	public static final String FROMSTATION = "fromStation";
	public static final String TOSTATION = "toStation";
	public static final String PLACELAGITUDE = "placelagitude";
	public static final String PLACELOGITUDE = "placelogitude";
	public static final String TITLE = "Title";
	public static final String TRAILTYPE = "TRAILTYPE";
	public static final String ALTERNATIVE = "ALTERNATIVE";
    public static final String QUERYTYPE = "querytype";
	public static final String LAGITUDE = "lagitude";
	public static final String LOGITUDE = "logitude";
	public static final String ROUTENAME = "RouteName";
    static public final String SPEECHINPUT = "speechinput";

	/**
	 * Shared last known position, refreshed whenever the tracker can locate; until then launches
	 * send 0.0 or the previous fix.
	 */
	public static double latitude = 0.0f;
	public static double longitude = 0.0f;
	public static String mAddress = "";

	ProgressDialog barProgressDialog;
	public TextView tvAddress;
	public Menu mMenu;
	static View mView;
	public GPSTracker gps = null;
	/**
	 * Start time of the last GPS restart; reGetGPS skips any restart within 30 seconds of it.
	 */
	public long lastGetGPSTime = System.currentTimeMillis();
	public SpeedCameraDetectionAPI speedDetectionAPI = null;
    /**
     * Set in initial() before the worker thread starts, then read by installResource on that
     * thread.
     */
    public boolean bNewVersion = false;
    /**
     * Either "En" or "Zh_tw"; every language branch tests only for "En", so any other value is
     * handled as Chinese.
     */
    public String mLanguage;
    public String mChineseEncoding = "tw";

    private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();

	// The Google API client
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearbyattractionmain);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		Config.enableAPI(null);

        // The locale default is set first and then replaced by a saved choice when one exists;
        // mLanguage must be non-null before the Translation and title calls below.
        setDefaultLanguage();
        String language = RecentLanguage.readRecentLanguage();
        if (language != null) {
            mLanguage = language;
        }

        // The dictionary is loaded before any Translation.translation call, including those in
        // showMainScreen.
        Translation.readDict(this, "translationglobal");
        Translation.setLanguage(mLanguage);
        Translation.setEncoding(mChineseEncoding);
        getActionBar().setTitle(Translation.translation(getTitleString()));

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutMainTrainNearby);
        layout.setOnClickListener(clickNearby);

        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutMainTrainLocateRoute);
        layout2.setOnClickListener(clickLocationRoute);

        LinearLayout layout3 = (LinearLayout) findViewById(R.id.layoutMainNearbyFood);
        layout3.setOnClickListener(clickFood);

        LinearLayout layout4 = (LinearLayout) findViewById(R.id.layoutMainNearbyCoffee);
        layout4.setOnClickListener(clickCoffee);

        LinearLayout layout5 = (LinearLayout) findViewById(R.id.layoutMainNearbyPOI);
        layout5.setOnClickListener(clickPOI);

        LinearLayout layout6 = (LinearLayout) findViewById(R.id.layoutMainNearbySubway);
        layout6.setOnClickListener(clickSubway);

        LinearLayout layout7 = (LinearLayout) findViewById(R.id.layoutMainNearbyBike);
        layout7.setOnClickListener(clickBike);

        LinearLayout layout8 = (LinearLayout) findViewById(R.id.layoutMainNearbyGasStation);
        layout8.setOnClickListener(clickGasStation);

        showMainScreen();

		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvAddress.setOnClickListener(clickMyLocation);

		// These statics must be set before initial(), because readConfig passes context to
		// Config.readConfig and later launches start activities through it.
		context = this;
		activity = this;
		// Placeholder text shown until GPSInitial replaces it with an address or a GPS-off
		// message.
		tvAddress.setText("定位中");
		initial();
		mView = findViewById(android.R.id.content);
		// GPS setup is deferred 50 ms past onCreate; the timer runs off the UI thread, so timerAds
		// posts back to it.
		Util.scheduleOnce(new timerAds(), 50);

        //check MOTC source type
        showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity,0,mLanguage);
	}

    public void showMainScreen() {
        TextView tvTitle = (TextView) findViewById(R.id.tvMainTrainNearby);
        tvTitle.setText(Translation.translation("搜尋附近商店"));

        TextView tvTitle2 = (TextView) findViewById(R.id.tvMainTrainLocationRoute);
        tvTitle2.setText(Translation.translation("交通路線規劃"));

        TextView tvTitle3 = (TextView) findViewById(R.id.tvMainNearbyFood);
        tvTitle3.setText(Translation.translation("美食小吃"));

        TextView tvTitle4 = (TextView) findViewById(R.id.tvMainNearbyCoffee);
        tvTitle4.setText(Translation.translation("咖啡店"));

        TextView tvTitle5 = (TextView) findViewById(R.id.tvMainNearbyPOI);
        tvTitle5.setText(Translation.translation("特色景點"));

        TextView tvTitle6 = (TextView) findViewById(R.id.tvMainNearbySubway);
        tvTitle6.setText(Translation.translation("捷運站"));

        TextView tvTitle7 = (TextView) findViewById(R.id.tvMainNearbyBike);
        tvTitle7.setText(Translation.translation("U-Bike"));

        TextView tvTitle8 = (TextView) findViewById(R.id.tvMainNearbyGasStation);
        tvTitle8.setText(Translation.translation("加油站"));
    }

    /**
     * Encoding and language are set before relabeling so that every translated string uses the new
     * pair. showPosition geocodes again in the new locale, and the choice is saved for the next
     * launch. mMenu must already exist; it is set in onCreateOptionsMenu, which runs before any
     * menu item can be selected.
     */
    public void changeLanguage() {
        Translation.setEncoding(mChineseEncoding);
        Translation.setLanguage(mLanguage);

        showMainScreen();

        //set pos. information
        showPosition();
        getActionBar().setTitle(Translation.translation(getTitleString()));

        RecentLanguage.writeRecentLanguage(mLanguage);

        mMenu.clear();
        MenuInflater inflater = getMenuInflater();
        if (mLanguage.equals("En")) {
            inflater.inflate(R.menu.mainmenunearbyen, mMenu);
        } else {
            inflater.inflate(R.menu.mainmenunearby, mMenu);
        }
    }

    public String getTitleString() {
        if (mLanguage.equals("En"))
            return getResources().getString(R.string.languagetitleen);
        return getResources().getString(R.string.languagetitlezh);
    }

    @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
		   // Kept so changeLanguage can clear and re-inflate the menu later.
		   mMenu = menu;
           MenuInflater inflater = getMenuInflater();
           if (mLanguage.equals("En")) {
               inflater.inflate(R.menu.mainmenunearbyen, menu);
           } else {
               inflater.inflate(R.menu.mainmenunearby, menu);
           }
           // findItem returns null when the inflated menu lacks this item; otherwise its check
           // mark mirrors the current detection flag.
           MenuItem subItem = menu.findItem(R.id.mainmenu_speedcamera);
           if (subItem != null) {
              subItem.setChecked(SpeedCameraDetection.getOnOff());
           }
		   return true;
	   }


	/**
	 * Every branch, including an unknown item id, reports the event as handled. Subway, POI and
	 * gas station searches use radius 2000; bike, food and coffee use 1000.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.mainmenu_languageswitch:
            if (mLanguage.equals("En")) {
                mLanguage = "Zh_tw";
            } else {
                mLanguage = "En";
            }
            changeLanguage();
            break;
		case R.id.mainmenu_nearbysubway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
			break;
			case R.id.mainmenu_nearbyubike:
				reGetGPS();
				nearbySight(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex], 1000);
				break;

			case R.id.mainmenu_nearbypoi:
				reGetGPS();
				nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
				break;
		case R.id.mainmenu_speedcamera: {
			// The flag is flipped locally and passed to showPosition2, which runs before
			// performEnableSpeedCamera changes the detection state, so getOnOff would still report
			// the old value at that point.
			boolean enableSpeedCamera = SpeedCameraDetection.getOnOff();
			if (enableSpeedCamera) {
				enableSpeedCamera = false;
			} else {
				enableSpeedCamera = true;
			}
			item.setChecked(enableSpeedCamera);
            showPosition2(enableSpeedCamera);
			performEnableSpeedCamera(enableSpeedCamera);
			break;
		}
		case R.id.mainmenu_copyright: {
			Intent i = new Intent(getContext(), IntroductionActivity.class);
			i.putExtra("CopyRightD", "copyrighttrain");
			startActivity(i);

			break;
		}
		case R.id.mainmenu_exit:
			appExit();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		askForRating();
	}

	/**
	 * Destroying this activity ends the whole process through appExit.
	 */
	public void onDestroy() {
		super.onDestroy();
		appExit();
	}

	/**
	 * The tracker and the detection service are stopped first, because the process is killed right
	 * after and nothing later would run.
	 */
	public void appExit() {
		if (gps != null) {
			gps.stopUsingGPS();
		}

		if (speedDetectionAPI != null) {
			speedDetectionAPI.shutdown();
		}

		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	public class timerAds extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initialGPSandAds();
				}
			});
		}
	}

	/**
	 * Also refreshes the static coordinates as a side effect. The address comes from a synchronous
	 * Geocoder lookup and is empty when the lookup finds nothing.
	 */
	public void showPosition() {
		if (tvAddress != null) {
			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
				String address = getAddress(latitude, longitude);

				if (SpeedCameraDetection.getOnOff()) {
					if (mLanguage.equals("En")) {
						address += "(Speech Camera detection enabled)";
					} else {
						address += "(測速照相機偵測已啟動)";
					}
				}
				if (mLanguage.equals("En")) {
					tvAddress.setText("Click to reset GPS: " + address);
				} else {
					tvAddress.setText(Translation.translation("按此重新定位: " + address));
				}

			} else {
				// GPS is not enabled
				if (mLanguage.equals("En")) {
					tvAddress.setText("GPS is turned off");
				} else {
					tvAddress.setText("GPS裝置未開啟,無法定位!");
				}
			}
		}
	}

	/**
	 * Same output as showPosition, but the detection suffix depends on the argument rather than on
	 * SpeedCameraDetection.getOnOff.
	 */
	public void showPosition2(boolean bSpeedCameraDetection) {
		if (tvAddress != null) {
			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
				String address = getAddress(latitude, longitude);
                if (bSpeedCameraDetection) {
                    if (mLanguage.equals("En")) {
                        address += "(Speech Camera detection enabled)";
                    } else {
                        address += "(測速照相機偵測已啟動)";
                    }
                }
				if (mLanguage.equals("En")) {
					tvAddress.setText("Click to reset GPS: " + address);
				} else {
					tvAddress.setText("按此重新定位: " + address);
				}
			} else {
				// GPS is not enabled
                if (mLanguage.equals("En")) {
                    tvAddress.setText("GPS is turned off");
                } else {
                    tvAddress.setText("GPS裝置未開啟,無法定位!");
                }
			}
		}
	}

	/**
	 * The Geocoder locale follows mLanguage. Only the first line of the first match is returned;
	 * with no match, or on an IOException such as a failed network lookup, the result is "".
	 */
	public String getAddress(double latitude, double longitude) {
		String returnAddress = "";
        Geocoder gc = null;
        if (mLanguage.equals("En")) {
            gc = new Geocoder(this, Locale.ENGLISH);
        } else {
            gc = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
        }
		try {
			List<Address> lstAddress = gc.getFromLocation(latitude, longitude,
					1);
			if (lstAddress != null && lstAddress.size() > 0) {
				returnAddress = lstAddress.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnAddress;
	}

	/**
	 * When the tracker cannot locate, the stored static coordinates are sent unchanged. QUERY is
	 * left out for a null tab name, and the radius is passed as given.
	 */
	public void nearbySight(String defaultTabName, int radius) {
		if (gps != null && gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra(LAGITUDE, latitude);
		intent.putExtra(LOGITUDE, longitude);
		if (defaultTabName != null) {
			intent.putExtra(QUERY, defaultTabName);
		}
		intent.putExtra(RADIUS, radius);
        intent.putExtra("Language", mLanguage);
		context.startActivity(intent);
	}

	View.OnClickListener clickTRA = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Opens the train screen for the "TRA" type with the stored coordinates.
			Intent i = new Intent(context, TrainActivity.class);
			i.putExtra(TRAILTYPE,"TRA");
			i.putExtra(LAGITUDE,latitude);
			i.putExtra(LOGITUDE,longitude);
            i.putExtra("Language", mLanguage);
			startActivity(i);
		}
	};

	View.OnClickListener clickHSR = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Same as clickTRA but with the "THSR" type.
			Intent i = new Intent(context, TrainActivity.class);
			i.putExtra(TRAILTYPE,"THSR");
			i.putExtra(LAGITUDE,latitude);
			i.putExtra(LOGITUDE,longitude);
            i.putExtra("Language", mLanguage);
			startActivity(i);
		}
	};

	/**
	 * One detection API instance is created lazily and reused for every toggle; appExit shuts it
	 * down.
	 */
	public void performEnableSpeedCamera(boolean enableFlag) {
		if (speedDetectionAPI == null) {
			speedDetectionAPI = new SpeedCameraDetectionAPI();
		}
		speedDetectionAPI.performEnableSpeedCamera(this, this, enableFlag,"tpe");
	}

	/**
	 * A tap on the address line restarts GPS at once, bypassing the 30-second throttle.
	 */
	View.OnClickListener clickMyLocation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPSNow();
		}
	};

	/**
	 * readConfig runs first because isNewVersion and installResource use Config paths. The
	 * indeterminate dialog gets a transparent window, and its layout depends on whether a new
	 * version is being installed.
	 */
	public void initial() {
		readConfig();
        bNewVersion = isNewVersion();
		barProgressDialog = ProgressDialog.show(this, null, null, true);
		barProgressDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));// transparent
        if (bNewVersion) {
            barProgressDialog.setContentView(R.layout.progress_bar_newversion);
        } else {
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

		// installResource runs off the UI thread; the dialog is dismissed when it returns, whether
		// or not the install succeeded.
		Thread dThread = new Thread(new Runnable() {
			@Override
			public void run() {
				initialKernel();
				if (null != barProgressDialog
						&& barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			}
		});
		dThread.start();
	}

	public void initialKernel() {
		installResource();
	}

	/**
	 * The config file name comes from a string resource and is resolved to a raw resource id. An
	 * IOException is printed and the config is left unread.
	 */
	public void readConfig() {
		try {
			String configFile = this.getResources().getString(
					R.string.config_file);
			InputStream cs = getResources().openRawResource(
					getResources().getIdentifier(configFile, "raw",
							getPackageName()));
			Config.readConfig(context, cs);
			cs.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns true when no stored version file exists or its text differs from the bundled version
     * resource; for example, stored "1.2" against bundled "1.3" gives true. Only equal texts give
     * false.
     */
    public boolean isNewVersion() {
        boolean bRet = true;
        File f = new File(Config.versionFile);
        if (!f.exists()) {
            bRet = true;
        }
        else {
            String oldVersion = FileUtil.readBig5File(Config.versionFile);
            InputStream versionStream =
                    getResources().openRawResource(
                            getResources().getIdentifier("version", "raw",
                                    getPackageName()));
            String newVersion = FileUtil.readBig5Stream(versionStream);
            if (oldVersion.equals(newVersion)) {
                    bRet = false;
            }
        }

        return bRet;
    }

	/**
	 * On a new version the bus root directory is wiped and recreated, then the version file and
	 * the intro file are copied from raw resources. Any IOException deletes the version file, so
	 * the next launch sees a new version and installs again.
	 */
	public void installResource() {
		try {
            if (this.bNewVersion) {
                File fRoot = new File(Config.rootBusPath);
                if (fRoot.exists()) {
                    FileUtil.delete(Config.rootBusPath, true);
                }
                File fRoot1 = new File(Config.rootBusPath);
                fRoot1.mkdirs();

                File file = new File(Config.versionFile);
                OutputStream fVer = new FileOutputStream(file);
                InputStream versionStream = getResources().openRawResource(
                        getResources().getIdentifier("version", "raw",
                                getPackageName()));

                copyStream(versionStream, fVer);
                fVer.close();
                versionStream.close();

                file = new File(Config.introFile);
                fVer = new FileOutputStream(file);
                versionStream = getResources().openRawResource(
                        getResources().getIdentifier(
                                Config.introMainFile, "raw", getPackageName()));

                copyStream(versionStream, fVer);
                fVer.close();
                versionStream.close();
            }
		} catch (IOException e) {
			e.printStackTrace();
			new File(Config.versionFile).delete();
		}
	}

	/**
	 * Neither stream is closed here; the caller closes both. A read or write error is printed and
	 * rethrown to the caller.
	 */
	public void copyStream(InputStream in, OutputStream out)
			throws IOException {
		try {
			// copy 1K bytes at a time
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, and the last chunk may be short, so only len bytes
			// are written; 2500 bytes go out as 1024, 1024 and 452.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	static Context context;
	static Activity activity;

	public static Context getContext() {
		return context;
	}

	public static Activity getActivity() {
		return activity;
	}

	public void initialGPSandAds() {
		GPSInitial();
		showAds();
	}

	public void GPSInitial() {

		// The timestamp is set after the tracker starts, so reGetGPS calls in the next 30 seconds
		// do nothing.
		gps = new GPSTracker(this, null);
		showPosition();
		lastGetGPSTime = System.currentTimeMillis();
	}

	public void showAds() {

	}

	/**
	 * Throttled restart: with the last restart at t=0, a call at 20 s returns at once; a call at
	 * 35 s stops the old tracker, starts a new one, shows the address and records 35 s.
	 */
	public void reGetGPS() {
		long now = System.currentTimeMillis();
		if (now - lastGetGPSTime < 30 * 1000) {
			return;
		}
		lastGetGPSTime = now;
		if (gps != null) {
			gps.stopUsingGPS();
		}
        if (mLanguage.equals("En")) {
            tvAddress.setText("Locating");
        } else {
            tvAddress.setText("定位中");
        }
		gps = new GPSTracker(this, null);
		showPosition();
	}

	/**
	 * Same restart without the throttle; it still records the time, so reGetGPS calls in the
	 * following 30 seconds are skipped.
	 */
	public void reGetGPSNow() {
		long now = System.currentTimeMillis();
		lastGetGPSTime = now;
		if (gps != null) {
			gps.stopUsingGPS();
		}
        if (mLanguage.equals("En")) {
            tvAddress.setText("Locating");
        } else {
            tvAddress.setText("定位中");
        }
		gps = new GPSTracker(this, null);
		showPosition();
	}

	/**
	 * Uses local coordinates that stay 0 with an empty address when there is no fix; the static
	 * fields are not updated here.
	 */
	View.OnClickListener clickLocationRoute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			double lat = 0;
			double lng = 0;
			String address = "";
			if (gps != null && gps.canGetLocation()) {
				lat = gps.getLatitude();
				lng = gps.getLongitude();
				address = getAddress(lat, lng);
			}
			ShowDetailInfo.showLocationRoute(context, mLanguage,address, lat, lng,
					null, null);
		}
	};

	View.OnClickListener clickFood = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.foodIndex], 1000);
		}
	};
	View.OnClickListener clickCoffee = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.coffeeIndex], 1000);
		}
	};
	View.OnClickListener clickPOI = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
		}
	};
	View.OnClickListener clickSubway = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
		}
	};
	View.OnClickListener clickBike = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex], 1000);
		}
	};
    View.OnClickListener clickGasStation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reGetGPS();
            nearbySight(NearbyTypes.AllTypeName[NearbyTypes.gasStationIndex], 2000);
        }
    };
	/**
	 * Like nearbySight but sends no QUERY or RADIUS extra.
	 */
	View.OnClickListener clickNearby = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reGetGPS();
			if (gps != null && gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
			}

			Intent intent = new Intent(context, NearbyActivity.class);
			intent.putExtra(LAGITUDE, latitude);
			intent.putExtra(LOGITUDE, longitude);
            intent.putExtra("Language", mLanguage);
			context.startActivity(intent);
		}
	};

	/**
	 * The use count lives in the "progress" preferences and grows by one on each Back press.
	 * Counts 3, 5, 10, 50, 100, 200 and 300 show the rating dialog instead of finishing; for
	 * example, a stored 2 becomes 3 and shows it, and the next press makes 4 and finishes.
	 */
	public void askForRating() {

		SharedPreferences prefs = getSharedPreferences("progress", 0);

		int appUsedCount = prefs.getInt("appUsedCount", 0);
		appUsedCount = appUsedCount + 1;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("appUsedCount", appUsedCount);
		// apply changes
		edit.apply();
		if (appUsedCount == 3 || appUsedCount == 5 || appUsedCount == 10
				|| appUsedCount == 50 || appUsedCount == 100
				|| appUsedCount == 200 || appUsedCount == 300) {
			AskForRating(appUsedCount);
		} else {
			finish();
		}

	}

	/**
	 * The positive button opens the store page but leaves the activity open; only the negative
	 * button finishes it.
	 */
	private void AskForRating(final int _appUsedCount) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String titlePositive;
        String titleNegative;
        String msg;
        if (mLanguage.equals("En")) {
            alert.setTitle("Please rate us");
            titlePositive = "Go ahead";
            titleNegative = "Later";
            msg = "Thank you for using this APP. If you like this APP, please rate for us. Your comments are very important for us.";
        } else {
            alert.setTitle("請給予評分");
            titlePositive = "前往給分";
            titleNegative = "現在先不用";
            msg = "謝謝您使用本APP 如果您喜歡這個APP 請幫我們評語及給分 我們非常重視您的寶貴意見";
        }

		alert.setMessage(msg);

		alert.setPositiveButton(titlePositive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// go to rate page
						Uri uri = Uri.parse("market://details?id="
								+ getApplicationContext().getPackageName());
						Intent rateAppIntent = new Intent(Intent.ACTION_VIEW,
								uri);

						// The store page opens only if some installed activity can handle the
						// market URI; without this check, startActivity would throw
						// ActivityNotFoundException.
						if (getPackageManager().queryIntentActivities(
								rateAppIntent, 0).size() > 0) {
							startActivity(rateAppIntent);
						}
					}
				});

		alert.setNegativeButton(titleNegative,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		alert.show();

	}

    /**
     * Any "zh" locale selects "Zh_tw", but the "tw" encoding is chosen only when the locale equals
     * Locale.TRADITIONAL_CHINESE exactly; zh_HK, for example, gets "cn". Other locales select "En"
     * with "cn".
     */
    public void setDefaultLanguage() {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            mLanguage = "Zh_tw";
            Locale locale = Locale.getDefault();
            if (locale!=null && locale.equals(Locale.TRADITIONAL_CHINESE)) {
                mChineseEncoding = "tw";
            } else {
                mChineseEncoding = "cn";
            }
        } else {
            mLanguage = "En";
            mChineseEncoding = "cn";
        }
    }
}
