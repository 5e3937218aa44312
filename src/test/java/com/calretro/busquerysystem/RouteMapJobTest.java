package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.RuntimeEnvironment;

/**
 * Route map image: route 300's menu 路線圖 asks the server for the map's address
 * (MrtNearestStationLookup.downloadRouteMapUrl, BusRouteMap.getUrl when it has none) and opens it. RouteMapActivity, the
 * in-app viewer nothing in the code starts, is opened by intent as its host would: it shows the image,
 * or "查無路線圖" for a route without one.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapJobTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void routeMapImage() throws Exception {
		server = StandInServer.start();
		StartApp.launch();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RouteStopActivity.class).putExtra("RouteID", "tch300").putExtra("Language", "Zh_tw");
		RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
		MenuBuilder menu = new MenuBuilder(rsa);
		rsa.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.routestopmenu_routemap).isVisible());
		rsa.onOptionsItemSelected(menu.findItem(R.id.routestopmenu_routemap));
		StartApp.idle(() -> shadowOf(rsa).peekNextStartedActivity() != null, 5000);
		Intent view = shadowOf(rsa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String url = "http://" + System.getProperty("busquery.server") + "/routemap/tch300.png";
		assertEquals(url, view.getDataString());

		// the viewer: the server's image of route 300
		RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, new Intent(app, RouteMapActivity.class)
				.putExtra(MainActivity.ROUTENAME, "300").putExtra(MainActivity.ROUTEID, "tch300")).setup().get();
		assertEquals("300路線圖", map.getActionBar().getTitle().toString());
		ImageView image = (ImageView) map.findViewById(R.id.ivRouteMap);
		StartApp.idle(() -> image.getDrawable() != null, 5000);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(View.GONE, map.findViewById(R.id.tvRouteMapNoImage).getVisibility());

		// a route the server has no map for
		RouteMapActivity none = Robolectric.buildActivity(RouteMapActivity.class, new Intent(app, RouteMapActivity.class)
				.putExtra(MainActivity.ROUTENAME, "999").putExtra(MainActivity.ROUTEID, "tch999")).setup().get();
		StartApp.idle(() -> none.findViewById(R.id.ivRouteMap).getVisibility() == View.GONE, 5000);
		TextView text = (TextView) none.findViewById(R.id.tvRouteMapNoImage);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("查無路線圖", text.getText().toString());
	}
}
