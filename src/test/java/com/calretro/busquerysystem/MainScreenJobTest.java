/*
 * Drives the main launcher screen against a local HttpServer that is started before each test and
 * stopped after it. The first test checks the Chinese titles, that the bus database and server
 * config were loaded, the new-version banner and its store link, the options menu, and the rating
 * prompt on back. The second test switches the language from the menu, opens the screen behind
 * each of the three main buttons to check its English title, then switches back. StartApp.launch
 * builds the activity, and StartApp.idle holds the assertions that depend on loading until their
 * condition is met.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.ApiHelper;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and main screen, language switch. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

	/**
	 * A new server is created for each test, and it must be running before StartApp.launch reads
	 * the server config.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Casts the view found by id to TextView, so an id that names another kind of view throws
	 * ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheMainScreenWithTheSampleCityAndServerEvent() throws Exception {
		Activity main = StartApp.launch();
		assertEquals("台中等公車", main.getActionBar().getTitle().toString());
		assertEquals("最近一班公車", text(main, R.id.tvMainArrivalBus));
		assertEquals("附近站牌", text(main, R.id.tvMainNearbyStop));
		assertEquals("路線查詢", text(main, R.id.tvMainBusRoute));
		assertTrue(ReadBusInfoDB.bInitialized);
		// the server config sets the arrival source and the MOTC root
		assertEquals(0, DownloadEstimateTime.downloadSourceTypeTch);
		assertEquals("http://" + System.getProperty("busquery.server"), ApiHelper.getRootUrl());
		// the event banner is the stand-in's, computed from the sample timetable, after the new-version
		// hint: the store page (through the stand-in's https proxy) names a version newer than the manifest's
		assertTrue(text(main, R.id.tvTrafficAccident).startsWith("App有新版本! 可按此進行更新"));
		assertTrue(text(main, R.id.tvTrafficAccident).contains("300"));
		// Clicking the banner starts an activity; the intent it starts must carry the market URI
		// built from this package name.
		main.findViewById(R.id.tvTrafficAccident).performClick();
		assertEquals("market://details?id=" + main.getPackageName(),
				shadowOf(main).getNextStartedActivity().getData().toString());
		// A MenuBuilder lets the test run onCreateOptionsMenu itself and then look items up by id.
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.mainmenu_itemlist).getSubMenu());
		assertNotNull(menu.findItem(R.id.mainmenu_languageswitch));

		// back: the third press asks for a rating instead of leaving
		main.getSharedPreferences("progress", 0).edit().putInt("appUsedCount", 2).commit();
		// With appUsedCount stored as 2, this press shows the rating dialog and leaves the
		// activity open; the next press finishes it.
		main.onBackPressed();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(rating);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageSwitchRebuildsTitlesInEnglishAndBack() throws Exception {
		Activity main = StartApp.launch();
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		shadowOf(main).clickMenuItem(R.id.mainmenu_languageswitch);
		// The switch reloads the bus database, so the test waits until it is initialised and no
		// longer being read before it checks the titles.
		StartApp.idle(() -> ReadBusInfoDB.bInitialized && !ReadBusInfoDB.mIsReadingDB, 10000);
		assertEquals("Nearest Bus", text(main, R.id.tvMainArrivalBus));
		// the screens of main buttons 1-3: the titles their queries carry, the keypad's hot-routes key
		String[] english = {"Nearest Bus Arrivals", "Nearby Bus Stops", "Hot"};
		int[] buttons = {R.id.layoutMainNearBus, R.id.layoutMainNearStop, R.id.layoutMainBusRoute};
		// For each button: click it, wait for the intent it starts, build the target activity from
		// that intent and compare its English title.
		for (int i = 0; i < 3; i++) {
			main.findViewById(buttons[i]).performClick();
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			android.content.Intent intent = shadowOf(main).getNextStartedActivity();
			Activity screen = org.robolectric.Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Buttons 1 and 2 are checked through the action-bar title, and button 3 through the
			// text of button13 on its screen.
			assertEquals(english[i], i < 2 ? screen.getActionBar().getTitle().toString() : text(screen, R.id.button13));
		}
		// The second switch restores Chinese, and the title is checked right away with no wait.
		shadowOf(main).clickMenuItem(R.id.mainmenu_languageswitch);
		assertEquals("最近一班公車", text(main, R.id.tvMainArrivalBus));
	}
}
