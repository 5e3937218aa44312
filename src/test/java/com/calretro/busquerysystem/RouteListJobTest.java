/*
 * Feeds a spoken sentence through MainActivity's speech result into RouteListActivity, then checks
 * its single route row, its refresh countdown, its kept selection after a refresh, and the row's
 * click. The server is stopped in finally whether or not an assertion fails.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Route list for a query: a spoken "到水湳的公車" goes through QueryTask and the api.ai stand-in; no bus
 * near Taichung Station goes there, so RouteListActivity lists the routes through 水湳, with its countdown
 * to the next refresh; a row opens the route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListJobTest {

	@Test
	public void routeListForQuery() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			MainActivity main = (MainActivity) StartApp.launch();
			// The recognizer is never run; its Intent is taken from what main recorded and
			// answered through receiveResult below.
			main.clickSpeech();
			Intent speech = shadowOf(main).getNextStartedActivity();
			ArrayList<String> said = new ArrayList<String>();
			said.add("到水湳的公車");
			shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(RouteListActivity.class.getName(), intent.getComponent().getClassName());

			RouteListActivity a = Robolectric.buildActivity(RouteListActivity.class, intent).setup().get();
			assertEquals("到水湳的公車", a.getActionBar().getTitle().toString());
			ListView lv = (ListView) a.findViewById(R.id.lvShowInfoDetaiInfo);
			// Exactly one route, tch35, is expected for this query.
			assertEquals(1, lv.getAdapter().getCount());
			assertEquals("tch35", ((StopInfo) lv.getAdapter().getItem(0)).routeId);
			System.out.println("row: " + NearestBusJobTest.texts(lv.getAdapter().getView(0, null, lv)));

			TextView countdown = (TextView) a.findViewById(R.id.tvShowInfoUpdateMsg);
			// The first wait only needs some countdown text; the second needs that text to change,
			// which shows the countdown ticks.
			StartApp.idle(() -> countdown.getText().length() > 0, 3000);
			String first = countdown.getText().toString();
			StartApp.idle(() -> !countdown.getText().toString().equals(first), 3000);
			System.out.println("countdown: " + first + " -> " + countdown.getText());
			assertTrue(first.startsWith("離下次資料更新"));
			// This assertion fails the test if the text never changed during the wait above.
			assertTrue(!countdown.getText().toString().equals(first));

			// a refresh keeps the chosen row
			lv.setItemChecked(0, true);
			// Row 0 is checked before refresh, so the next assertion tests that refreshing keeps
			// the choice.
			a.refresh();
			assertEquals(0, lv.getCheckedItemPosition());

			lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
			Intent route = shadowOf(a).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), route.getComponent().getClassName());
			// The opened route's RouteID matches the row's routeId checked earlier.
			assertEquals("tch35", route.getStringExtra("RouteID"));
		} finally {
			server.stop(0);
		}
	}
}
