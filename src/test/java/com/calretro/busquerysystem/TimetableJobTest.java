package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.SampleData;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J20 route timetables (the stop timetable and schedule dialog are J7's): route 300's menu 時刻表 opens
 * the route's timetable page (tch: its url), and for a route the server names in showstaticscheduleroutes
 * RouteStopActivity takes each stop's time of the next trip from the server (getBusSchedule2).
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableJobTest {
	HttpServer server;

	@After
	public void stop() {
		Config.setShowStaticScheduleRoute("htp");
		server.stop(0);
	}

	@Test
	public void routeTimetables() throws Exception {
		server = StandInServer.start();
		StartApp.launch();
		// as ShowEventAndMotcSourceType applies the server's key "showstaticscheduleroutes"
		Config.setShowStaticScheduleRoute("tch");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class)
				.putExtra("RouteID", "tch300").putExtra("Language", "Zh_tw");
		RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
		StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);

		// the menu's timetable: for tch the page of the route's MOTC schedule
		MenuBuilder menu = new MenuBuilder(rsa);
		rsa.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.routestopmenu_schedule).isVisible());
		rsa.onOptionsItemSelected(menu.findItem(R.id.routestopmenu_schedule));
		StartApp.idle(() -> shadowOf(rsa).peekNextStartedActivity() != null, 5000);
		Intent page = shadowOf(rsa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("http://" + System.getProperty("busquery.server")
				+ "/Bus/Schedule/City/Taichung?"));

		// the next trip of a direction from the server: its stop 3, 6 minutes after it left
		StartApp.idle(() -> rsa.mStaticSchedule != null && !rsa.mPreScheduleTimeStamp.isEmpty(), 15000);
		Matcher m = Pattern.compile("([01])_(\\d\\d):(\\d\\d)").matcher(rsa.mPreScheduleTimeStamp); // "0_HH:mm1_HH:mm"
		assertTrue(rsa.mPreScheduleTimeStamp, m.find());
		int d = Integer.parseInt(m.group(1)), dep = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
		assertTrue(SampleData.departures("tch300", d).contains(dep));
		assertEquals(String.format("%02d:%02d", (dep + 6) / 60, (dep + 6) % 60),
				rsa.mStaticSchedule.get(String.format("tch300%d03_%d", d, d)));
	}
}
