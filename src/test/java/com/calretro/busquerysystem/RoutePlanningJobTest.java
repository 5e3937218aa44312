package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Route planning with Google's web APIs off (Config.enableAPI's date): the main menu's route
 * planning opens LocationRouteActivity with Google Maps' directions page in its WebView (the API mode's
 * from/to boxes hidden); a destination tapped on the map reloads it; the place picker, by its Intent, lists
 * local stop names and the recent places.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	static String text(ListView lv, int row) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tvAdaptorPlaceListPlaceName))
				.getText().toString();
	}

	/** Types into the picker and picks the row showing name; returns the picker's result. */
	static Intent pick(Intent request, String typed, String name) throws Exception {
		ChoosePlaceActivity picker = Robolectric.buildActivity(ChoosePlaceActivity.class, request).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.lvChoosePlaceDetaiInfo);
		if (typed != null) {
			((EditText) picker.findViewById(R.id.edChoosePlaceKeyword)).setText(typed);
			StartApp.idle(() -> !picker.skipOnChange, 10000);
		}
		int row = 0;
		while (!text(lv, row).equals(name))
			row++;
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		StartApp.idle(picker::isFinishing, 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void directionsPageAndPlacePicker() throws Exception {
		server = StandInServer.start();
		Activity main = StartApp.launch();
		Config.enableAPI(true); // the date check keeps the APIs off
		assertFalse(Config.enableAPIFlag);
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_nearbysight));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LocationRouteActivity.class.getName(), intent.getComponent().getClassName());

		LocationRouteActivity a = Robolectric.buildActivity(LocationRouteActivity.class, intent).setup().get();
		assertEquals("路線規劃", a.getActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llLocationRouteWebView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.llLocationRouteList).getVisibility());
		WebView wv = (WebView) a.findViewById(R.id.wvLocationRoute);
		String page = shadowOf(wv).getLastLoadedUrl();
		// from the address line (empty: the host's Geocoder has no addresses)
		assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=transit&dir_action=navigate", page);

		// a destination tapped on the map: the page from here to there
		MenuBuilder routeMenu = new MenuBuilder(a);
		a.onCreateOptionsMenu(routeMenu);
		a.onOptionsItemSelected(routeMenu.findItem(R.id.locationroutemenu_onmap));
		Intent onMap = shadowOf(a).getNextStartedActivity();
		assertEquals(BasicMapDemoActivity.class.getName(), onMap.getComponent().getClassName());
		shadowOf(a).receiveResult(onMap, Activity.RESULT_OK,
				new Intent().putExtra("Lagitude", 24.1789).putExtra("Logitude", 120.6466));
		assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=transit&dir_action=navigate&origin="
				+ StartApp.LAT + "%2C" + StartApp.LNG + "&destination=24.1789%2C120.6466", shadowOf(wv).getLastLoadedUrl());

		// the from/to boxes and their search fill the API mode's list: hidden with it
		for (int id : new int[] {R.id.edLocationRouteDeparture, R.id.edLocationRouteDestination, R.id.imgBtnLocationRouteSearch})
			assertFalse(a.findViewById(id).isShown());

		// the place picker by the Intent the boxes build: the local stop names, then the recent places
		Intent request = new Intent(a, ChoosePlaceActivity.class).putExtra("Title", "輸入終點位置")
				.putExtra("Language", "Zh_tw").putExtra("querytype", "BUSSTOP");
		Intent place = pick(request, "秋紅", "秋紅谷");
		assertEquals("秋紅谷", place.getStringExtra("ShortAddress"));
		assertEquals(24.1680, place.getDoubleExtra("lagitude", 0), 1e-4);
		pick(request, "逢甲", "逢甲大學");
		ChoosePlaceActivity picker = Robolectric.buildActivity(ChoosePlaceActivity.class, request).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.lvChoosePlaceDetaiInfo);
		assertEquals("逢甲大學", text(lv, 0));
		assertEquals("秋紅谷", text(lv, 1));
	}
}
