package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Route search: main button 3 opens RouteInputActivity; the keypad types a route number and the live
 * search lists the matching routes; a route row opens RouteStopActivity and is kept as a recent route;
 * group keys, stop-name hits, hot routes (word cloud from the server) and a POI dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchJobTest {

	static void key(Activity a, String label) {
		for (int id : new int[] {R.id.btnRouteInput1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11, R.id.button12,
				R.id.button13, R.id.button14, R.id.button15, R.id.button16, R.id.button17, R.id.button18}) {
			Button b = (Button) a.findViewById(id);
			if (b.getText().toString().equals(label)) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no key " + label);
	}

	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			RouteInfo ri = (RouteInfo) lv.getAdapter().getItem(i);
			sb.append(ri.routeId).append(':').append(ri.name).append(" | ")
					.append(NearestBusJobTest.texts(lv.getAdapter().getView(i, null, lv)).trim()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void routeSearch() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			main.findViewById(R.id.layoutMainBusRoute).performClick();
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(RouteInputActivity.class.getName(), intent.getComponent().getClassName());


			RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, intent).setup().get();
			ListView lv = (ListView) input.findViewById(R.id.lvRouteInputDetaiInfo);
			EditText ed = (EditText) input.findViewById(R.id.edRouteInputRouteName);
			assertEquals("公車路線", input.getActionBar().getTitle().toString());
			assertEquals("", rows(lv));
			// keypad "3", "0": the live search lists route 300; its row opens RouteStopActivity
			key(input, "3");
			key(input, "0");
			assertEquals("30", ed.getText().toString());
			assertEquals("tch300:300 | 300  台中車站-台中榮總 台中市\n", rows(lv));
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			Intent next = shadowOf(input).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("tch300", next.getStringExtra("RouteID"));
			// group keys from the city's dictionary: trunk routes, routes through a stop
			key(input, "幹線");
			assertEquals("tch160:160 | 160  中興大學-東海大學 台中市\ntch300:300 | 300  台中車站-台中榮總 台中市\n", rows(lv));
			key(input, "台中車站");
			assertEquals(3, lv.getAdapter().getCount());
			// a typed stop name: a stop row that opens ShowOneStopActivity
			ed.setText("逢甲");
			assertEquals("STOPID:逢甲大學 | 站牌 逢甲大學\n", rows(lv));
			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			next = shadowOf(input).getNextStartedActivity();
			assertEquals(ShowOneStopActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("逢甲大學", next.getStringArrayExtra("StopName")[1]);
			// map key: search a stop on the map
			input.findViewById(R.id.button20).performClick();
			next = shadowOf(input).getNextStartedActivity();
			assertEquals(BasicMapDemoActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra("SearchLocation", false));
			assertEquals(StartApp.LAT, next.getDoubleExtra("FocusLagitude", 0), 1e-6);

			// hot routes: the server's word cloud in the WebView; a word opens that route
			key(input, "熱門");
			WebView wv = (WebView) input.findViewById(R.id.wvRouteInput);
			StartApp.idle(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null, 5000);
			assertEquals(View.VISIBLE, input.findViewById(R.id.llWvRouteInput).getVisibility());
			assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("JWordCloud.showPopularRoute('tch75')"));
			((RouteInputActivity) shadowOf(wv).getJavascriptInterface("JWordCloud")).showPopularRoute("tch75");
			assertEquals("tch75", shadowOf(input).getNextStartedActivity().getStringExtra("RouteID"));

			// the POI keys of the other panel, from the server's "routebuttontext": the places of a key, the POI
			// dialog with its mini map, its routes, and a route opened at the POI's stop in its direction
			key(input, "其它");
			Button poiKey = (Button) input.findViewById(R.id.Button24);
			assertTrue(poiKey.isShown());
			assertEquals("夜市", poiKey.getText().toString());
			assertEquals(View.GONE, input.findViewById(R.id.Button26).getVisibility());
			poiKey.performClick();
			assertEquals("POI:一中街@一中街#一中街商圈 | 景點  一中街商圈\nPOI:逢甲大學@逢甲大學#逢甲夜市 | 景點  逢甲夜市\n", rows(lv));
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
			android.app.Dialog poi = ShadowDialog.getLatestDialog();
			assertTrue(poi.isShowing());
			GoogleMap[] map = new GoogleMap[1];
			((SupportMapFragment) input.getFragmentManager().findFragmentById(R.id.poimap)).getMapAsync(m -> map[0] = m);
			StartApp.idle(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 2000);
			assertEquals("逢甲夜市", map[0].getMarkers().get(0).getTitle());
			poi.findViewById(R.id.btnAdaptorSearchPOIRoutes).performClick();
			assertEquals("POIDESC:逢甲大學@逢甲大學#逢甲夜市 | 公車路線經過: 逢甲夜市\ntch35:35 | 35  大慶車站-水湳 台中市\n"
					+ "tch75:75 | 75  台中車站-逢甲大學 台中市\n", rows(lv));
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
			next = shadowOf(input).getNextStartedActivity();
			assertEquals("tch35", next.getStringExtra("RouteID"));
			assertEquals("tch35006_0", next.getStringExtra("StopID"));
			assertEquals(Integer.valueOf(0), next.getExtras().get("GoBack")); // an int, as RouteStopActivity reads it

			// the routes opened from the list are the recent routes on the next visit, newest first
			RouteInputActivity again = Robolectric.buildActivity(RouteInputActivity.class, intent).setup().get();
			assertEquals("tch35:35 | 35  大慶車站-水湳 台中市\ntch300:300 | 300  台中車站-台中榮總 台中市\n",
					rows((ListView) again.findViewById(R.id.lvRouteInputDetaiInfo)));
		} finally {
			server.stop(0);
		}
	}
}
