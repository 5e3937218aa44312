package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.TextView;

import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.service.SpeedCameraDetection;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The nearby-places edition's home, started as its own launcher on a Taiwanese device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class NearbyHomeJobTest {

	/**
	 * Started before and stopped after each test, so every test gets a server of its own.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static String text(NearbyAttractionMainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent next(NearbyAttractionMainActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** What a tile opens: "screen query radius". */
	static String opens(NearbyAttractionMainActivity a, int tile) {
		// Clicking the tile starts an activity, which the test reads back from the shadow as the
		// next started intent.
		a.findViewById(tile).performClick();
		Intent i = next(a);
		// The greedy regex removes everything up to the last dot, leaving the bare class name, and
		// absent extras print as null and 0, for example "NearbyActivity null 0".
		return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("query") + " "
				+ i.getIntExtra("RADIUS", 0);
	}

	@Test
	public void nearbyEditionHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without these grants the activity would not receive the simulated locations below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both GPS and network are enabled and given the same fix, so whichever provider the
		// activity reads reports StartApp.LAT and StartApp.LNG.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(StartApp.LAT);
			l.setLongitude(StartApp.LNG);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
		// An explicit MAIN/LAUNCHER intent makes the activity start as its own launcher entry.
		Intent own = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, NearbyAttractionMainActivity.class);
		NearbyAttractionMainActivity home = Robolectric.buildActivity(NearbyAttractionMainActivity.class, own).setup().get();
		// Waits until event and source setup has finished and the gps helper exists, since the
		// title and address checks rely on both.
		StartApp.idle(() -> ShowEventAndMotcSourceType.bInitialized && home.gps != null, 10000);
		assertEquals(app.getString(R.string.languagetitlezh), home.getActionBar().getTitle().toString());
		assertEquals("搜尋附近商店 交通路線規劃 美食小吃 咖啡店 特色景點 捷運站 U-Bike 加油站",
				text(home, R.id.tvMainTrainNearby) + " " + text(home, R.id.tvMainTrainLocationRoute) + " "
						+ text(home, R.id.tvMainNearbyFood) + " " + text(home, R.id.tvMainNearbyCoffee) + " "
						+ text(home, R.id.tvMainNearbyPOI) + " " + text(home, R.id.tvMainNearbySubway) + " "
						+ text(home, R.id.tvMainNearbyBike) + " " + text(home, R.id.tvMainNearbyGasStation));
		assertTrue(home.tvAddress.getText().toString().startsWith("按此重新定位: "));
		// The static latitude shows that the simulated location reached the activity.
		assertEquals(StartApp.LAT, NearbyAttractionMainActivity.latitude, 1e-6);

		// the tiles
		assertEquals("NearbyActivity null 0", opens(home, R.id.layoutMainTrainNearby));
		assertEquals("NearbyActivity 美食小吃 1000", opens(home, R.id.layoutMainNearbyFood));
		assertEquals("NearbyActivity 咖啡點心 1000", opens(home, R.id.layoutMainNearbyCoffee));
		assertEquals("NearbyActivity 景點 2000", opens(home, R.id.layoutMainNearbyPOI));
		assertEquals("NearbyActivity 捷運站 2000", opens(home, R.id.layoutMainNearbySubway));
		assertEquals("NearbyActivity 加油站 2000", opens(home, R.id.layoutMainNearbyGasStation));
		assertEquals("LocationRouteActivity null 0", opens(home, R.id.layoutMainTrainLocateRoute));
		// the bike tile lists the bundled stations near the user
		home.findViewById(R.id.layoutMainNearbyBike).performClick();
		Intent bike = next(home);
		// The bike query is compared through NearbyTypes.AllTypeName at bikeIndex rather than
		// through a literal.
		assertEquals(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex] + " 1000", bike.getStringExtra("query") + " " + bike.getIntExtra("RADIUS", 0));
		NearbyActivity stations = Robolectric.buildActivity(NearbyActivity.class, bike).setup().get();
		// The adaptor is set only after loading, so the test waits for it before reading the
		// station list.
		StartApp.idle(() -> stations.adaptor != null, 5000);
		assertEquals("台中車站站", stations.adaptor.itemInfo.get(0).name);
		// Exactly one bundled station lies within the radius around the simulated position.
		assertEquals(1, stations.adaptor.itemInfo.size());

		// the menu
		Menu menu = home.mMenu;
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbysubway));
		assertEquals("捷運站 2000", next(home).getStringExtra("query") + " 2000");
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbypoi));
		assertEquals("景點", next(home).getStringExtra("query"));
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbyubike));
		assertEquals("YouBike", next(home).getStringExtra("query"));
		// Turning on speed-camera detection checks the item, adds a status note to the address
		// line and starts SpeedCameraDetection as a service. The service start is awaited before
		// its intent is read.
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_speedcamera));
		assertTrue(menu.findItem(R.id.mainmenu_speedcamera).isChecked());
		assertTrue(home.tvAddress.getText().toString().endsWith("(測速照相機偵測已啟動)"));
		StartApp.idle(() -> shadowOf(home).peekNextStartedService() != null, 5000);
		assertEquals(SpeedCameraDetection.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_copyright));
		assertEquals("copyrighttrain", next(home).getStringExtra("CopyRightD"));
		// Each switch rebuilds the tile titles and the action-bar title in the other language.
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_languageswitch));
		assertEquals("Nearby Shops", text(home, R.id.tvMainTrainNearby));
		assertEquals(app.getString(R.string.languagetitleen), home.getActionBar().getTitle().toString());
		home.onOptionsItemSelected(menu.findItem(R.id.mainmenu_languageswitch));
		assertEquals("搜尋附近商店", text(home, R.id.tvMainTrainNearby));

		// back: the third use asks for a rating instead of leaving
		home.getSharedPreferences("progress", 0).edit().putInt("appUsedCount", 2).commit();
		// With appUsedCount stored as 2, the first press shows the rating dialog and leaves the
		// activity open, and the second press finishes it.
		home.onBackPressed();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(rating);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
