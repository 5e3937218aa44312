package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Stop map search: the main menu's map mode opens MainNearStopActivity with the grouped stops near the
 * user; a stop marker opens the panel with its live times, "search this area" regroups around the map's
 * centre, and a spoken stop name moves the map there (two stops of that name: the similar-stop list).
 */
@RunWith(RobolectricTestRunner.class)
public class StopMapSearchJobTest {

	/** An arrival state computed from the stand-in's timetable: minutes or seconds, arriving, not departed, or last bus gone. */
	static boolean estimated(String text) {
		return text.contains("分") || text.contains("秒") || text.contains("即將進站") || text.contains("末班已過")
				|| text.contains("未發車");
	}

	static Marker marker(GoogleMap map, String snippet) {
		for (Marker m : map.getMarkers())
			if (snippet.equals(m.getSnippet()))
				return m;
		return null;
	}

	@Test
	public void stopMapSearch() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			MainActivity main = (MainActivity) StartApp.launch();
			MenuBuilder menu = new MenuBuilder(main);
			main.onCreateOptionsMenu(menu);
			main.onOptionsItemSelected(menu.findItem(R.id.mainmenu_favoritestopservice)); // "地圖模式"
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(MainNearStopActivity.class.getName(), intent.getComponent().getClassName());
			MainNearStopActivity a = Robolectric.buildActivity(MainNearStopActivity.class, intent).setup().get();
			StartApp.idle(() -> a.mMap != null, 3000);
			GoogleMap map = a.mMap;
			assertEquals("方圓300公尺內", ((TextView) a.findViewById(R.id.tvMainRadius)).getText().toString());
			assertTrue(marker(map, "A") != null && marker(map, "") != null); // stop groups and "my location"

			// a stop marker: the panel with the live times of that group
			map.getOnMarkerClickListener().onMarkerClick(marker(map, "A"));
			ListView lv = (ListView) a.findViewById(R.id.lvMainScreenNearStop);
			StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
					&& estimated(NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv))), 15000);
			assertEquals(View.VISIBLE, a.findViewById(R.id.llMainScreenNearStop).getVisibility());
			System.out.println("panel: " + ((TextView) a.findViewById(R.id.tvMainScreenNearStopStopName)).getText()
					+ " / " + NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv)));
			assertTrue(estimated(NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv))));
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			assertEquals(RouteStopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

			// move the map to 逢甲大學: "search this area" regroups there
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.1789, 120.6466), 17));
			StartApp.idle(() -> false, 200);
			View search = a.findViewById(R.id.btnMainMapSearchArea);
			assertEquals(View.VISIBLE, search.getVisibility());
			search.performClick();
			assertEquals(View.GONE, a.findViewById(R.id.llMainScreenNearStop).getVisibility());
			assertEquals(24.1789, map.getCircles().get(0).getCenter().latitude, 1e-6);
			assertEquals(24.1789, marker(map, "A").getPosition().latitude, 1e-3);

			// speech: "台中車站" names two stops; the map goes to the first, the similar-stop list shows both
			MenuBuilder mapMenu = new MenuBuilder(a);
			a.onCreateOptionsMenu(mapMenu);
			a.onOptionsItemSelected(mapMenu.findItem(R.id.mapsearchmenu_speechrecognition));
			Intent speech = shadowOf(a).getNextStartedActivity();
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
			ArrayList<String> said = new ArrayList<String>();
			said.add("台中車站");
			shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
			StartApp.idle(() -> false, 200);
			assertEquals(24.137, map.getCircles().get(0).getCenter().latitude, 1e-3);
			assertEquals(View.VISIBLE, a.findViewById(R.id.llMainScreenSimilarStop).getVisibility());
			assertEquals(2, ((ListView) a.findViewById(R.id.lvMainScreenSimilarStop)).getAdapter().getCount());
		} finally {
			server.stop(0);
		}
	}
}
