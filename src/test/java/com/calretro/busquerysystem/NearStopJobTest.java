package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Nearby stops: main button 2 (QueryTask NearStop) opens NearStopActivity with the stops near Taichung
 * Station and their routes; the radius menu widens the search; a stop row opens ShowOneStopActivity and a
 * route row RouteStopActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NearStopJobTest {

	@Test
	public void nearStopListsStopsAndRoutes() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			main.findViewById(R.id.layoutMainNearStop).performClick();
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertNotNull(intent);
			assertEquals(NearStopActivity.class.getName(), intent.getComponent().getClassName());

			NearStopActivity near = Robolectric.buildActivity(NearStopActivity.class, intent).setup().get();
			ListView lv = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
			assertEquals("附近有什麼公車站牌", near.getActionBar().getTitle().toString());
			// 500 m: the stop at the station, its header row with the distance, then its routes
			assertEquals(500, near.radius);
			assertEquals(2, lv.getAdapter().getCount());
			assertEquals("台中車站(0公尺)", NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv)).trim());
			assertEquals("160, 300, 75", NearestBusJobTest.texts(lv.getAdapter().getView(1, null, lv)).trim());
			// radius menu: 1500 m adds the farther stops, nearest first, and checks the item
			shadowOf(near).clickMenuItem(R.id.nearstopmenu_1500);
			assertTrue(near.mMenu.findItem(R.id.nearstopmenu_1500).isChecked());
			assertTrue(lv.getAdapter().getCount() > 2);
			assertEquals("第一廣場(572公尺)", NearestBusJobTest.texts(lv.getAdapter().getView(2, null, lv)).trim());
			// font menu: the style/size dialog
			shadowOf(near).clickMenuItem(R.id.nearstopmenu_fontsize);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().dismiss();

			// a stop row: ShowOneStopActivity of that stop, whose route rows open RouteStopActivity
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			Intent one = shadowOf(near).getNextStartedActivity();
			assertEquals(ShowOneStopActivity.class.getName(), one.getComponent().getClassName());
			assertEquals("台中車站", one.getStringArrayExtra("StopName")[1]);
			Activity stop = Robolectric.buildActivity(ShowOneStopActivity.class, one).setup().get();
			ListView routes = (ListView) stop.findViewById(R.id.lvOneStopDetaiInfo);
			StartApp.idle(() -> routes.getAdapter() != null && routes.getAdapter().getCount() > 0, 5000);
			StopInfo route = (StopInfo) routes.getAdapter().getItem(0);
			routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
			Intent next = shadowOf(stop).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(route.routeId, next.getStringExtra("RouteID"));
			assertEquals(route.stopId, next.getStringExtra("StopID"));
			assertEquals(Integer.parseInt(route.goBack), next.getIntExtra("GoBack", -1));
		} finally {
			server.stop(0);
		}
	}
}
