package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fare and travel-time map: route 300's fare menu opens MRTMapActivity with the direction's stops
 * numbered on the map, fares from the server's table for the chosen start; a tapped stop becomes the start.
 */
@RunWith(RobolectricTestRunner.class)
public class MrtFareMapJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void fareMenuOpensTheFareMap() throws Exception {
		server = StandInServer.start();
		StartApp.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class)
				.putExtra("RouteID", "tch300").putExtra("Language", "Zh_tw");
		RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);

		MenuBuilder menu = new MenuBuilder(rsa);
		rsa.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.routestopmenu_busfare).isVisible()); // the server's fare routes name tch
		rsa.onOptionsItemSelected(menu.findItem(R.id.routestopmenu_busfare));
		Intent next = shadowOf(rsa).getNextStartedActivity();
		assertEquals(MRTMapActivity.class.getName(), next.getComponent().getClassName());

		MRTMapActivity a = Robolectric.buildActivity(MRTMapActivity.class, next).setup().get();
		StartApp.idle(() -> a.mMap != null && a.mMap.getMarkers().size() > 0, 5000);
		StartApp.idle(() -> false, 1000);
		assertEquals("公車票價行車時間及票價", a.getActionBar().getTitle().toString());
		assertEquals("點車站名稱可設定票價起始站", ((TextView) a.findViewById(R.id.tvMRTMapHint)).getText().toString());
		// the route's outbound stops in order, the first one the start; every other stop shows its fare
		List<Marker> markers = a.mMap.getMarkers();
		assertEquals(10, markers.size());
		assertEquals("台中車站", markers.get(0).getSnippet());
		assertEquals("台中榮總", markers.get(9).getSnippet());
		assertEquals(10, a.mMap.getPolylines().get(0).getPoints().size());
		int withFare = a.mMap.getMarkers().get(1).getIcon().bitmap.getHeight();

		// 科博館 becomes the start: the stops before it have no fare, the ones after it have
		a.mMap.getOnMarkerClickListener().onMarkerClick(markers.get(3));
		StartApp.idle(() -> a.mMap.getMarkers().size() == 10 && height(a, 1) < withFare, 5000);
		assertTrue(height(a, 1) < withFare);
		assertEquals(height(a, 0), height(a, 1));
		assertEquals(height(a, 0), height(a, 2));
		assertTrue(a.mMap.getMarkers().get(3).getIcon().bitmap.getHeight() >= 48); // the "here" icon
		for (int i = 4; i < 10; i++)
			assertEquals(withFare, height(a, i));
	}

	static int height(MRTMapActivity a, int i) {
		return a.mMap.getMarkers().get(i).getIcon().bitmap.getHeight();
	}
}
