package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.IntroductionActivity;
import com.calretro.busquerysystem.ShowEventAndMotcSourceType;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.StartApp;
import com.calretro.busquerysystem.TrainMainActivity;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtch.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J29-J33: the train home (a second launcher), the TRA/THSR timetables, one train, the booking pages and
 * their history, bus transfer and directions from a station, on TrainTest's setup (stand-in server,
 * stations and trains from stubs/server/data/rail.txt). Live delays and seats follow the time now.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainJobsTest {
	final TrainTest base = new TrainTest();

	@Before
	public void start() throws Exception {
		base.start();
		FavoriteTrain.setfile(Config.rootPath + "/favoriteTrain.txt");
	}

	@After
	public void stop() {
		base.stop();
	}

	/** the device's location (GPS and network) at the given place */
	static void locate(double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** the next Activity the screen starts, waiting for its AsyncTasks */
	static Intent next(Activity a) throws InterruptedException {
		TrainTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static String target(Intent i) {
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the trains live now (the stand-in's delay board): train number -> [station id, delay] */
	static HashMap<String, String[]> live(String stationId) throws Exception {
		HashMap<String, String[]> m = new HashMap<String, String[]>();
		JSONArray a = GetTRAInfo.downloadDelayInfo(null, stationId);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			m.put(o.getString("TrainNo"), new String[] { o.getString("StationID"), o.getString("DelayTime") });
		}
		return m;
	}

	@Test
	public void j29TrainHomeTilesAddressAndMenu() throws Exception {
		locate(TrainTest.LAT, TrainTest.LON);
		Application app = RuntimeEnvironment.getApplication();
		Intent own = new Intent(Intent.ACTION_MAIN).setClass(app, TrainMainActivity.class);
		TrainMainActivity home = Robolectric.buildActivity(TrainMainActivity.class, own).setup().get();
		StartApp.idle(() -> ShowEventAndMotcSourceType.bInitialized, 10000);
		StartApp.idle(() -> false, 300); // the 50 ms timer clears the address line
		assertEquals("台鐵火車時刻表 高鐵時刻表 附近美食景點 交通路線規劃", text(home, R.id.tvMainTrainTRA) + " "
				+ text(home, R.id.tvMainTrainHSR) + " " + text(home, R.id.tvMainTrainNearby) + " " + text(home, R.id.tvMainTrainLocationRoute));

		home.tvAddress.performClick(); // a fix now; Robolectric's Geocoder has no address for it
		assertTrue(home.tvAddress.getText().toString().startsWith("按此重新定位: "));
		assertEquals(TrainTest.LAT, TrainMainActivity.latitude, 1e-6);

		home.findViewById(R.id.layoutMainTrainTRA).performClick();
		Intent tra = next(home);
		assertEquals(TrainActivity.class.getName(), target(tra));
		assertEquals("TRA Zh_tw " + TrainTest.LAT, tra.getStringExtra("TRAILTYPE") + " " + tra.getStringExtra("Language") + " " + tra.getDoubleExtra("lagitude", 0));
		home.findViewById(R.id.layoutMainTrainHSR).performClick();
		assertEquals("THSR", next(home).getStringExtra("TRAILTYPE"));
		home.findViewById(R.id.layoutMainTrainNearby).performClick();
		assertEquals(NearbyActivity.class.getName(), target(next(home)));

		Menu menu = home.mMenu; // the action bar's options menu
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbyhighway));
		Intent near = next(home);
		assertEquals(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex] + " 7000", near.getStringExtra("query") + " " + near.getIntExtra("RADIUS", 0));
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_speedcamera));
		assertTrue(home.tvAddress.getText().toString().endsWith("(測速照相機偵測已啟動)"));
		assertTrue(menu.findItem(R.id.mainmenu_speedcamera).isChecked());
		StartApp.idle(() -> false, 500);
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_copyright));
		Intent copyright = next(home);
		assertEquals(IntroductionActivity.class.getName() + " copyrighttrain", target(copyright) + " " + copyright.getStringExtra("CopyRightD"));

		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_languageswitch));
		assertEquals("Taichung Bus", home.getActionBar().getTitle().toString());
		assertEquals("En", home.mLanguage);
		assertEquals("中文", home.mMenu.findItem(R.id.mainmenu_languageswitch).getTitle().toString());
	}
}
