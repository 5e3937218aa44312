package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.GtfsStopScheduleLookup;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.SampleData;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Route timetables (the stop timetable and schedule dialog are StopMenuJobTest's): route 35, which the server names in
 * showstaticscheduleroutes and which has no live estimates, shows each stop's time of the next trip from the
 * server (getBusSchedule2); its menu 時刻表 opens the route's timetable page on the server in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableJobTest {

	@Test
	public void routeTimetables() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			StartApp.launch();
			assertTrue(Config.isShowStaticScheduleRoute("tch35"));
			assertFalse(Config.isShowStaticScheduleRoute("tch300"));
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class)
					.putExtra("RouteID", "tch35").putExtra("Language", "Zh_tw");
			RouteStopActivity rsa = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
			ListView lv = (ListView) rsa.findViewById(R.id.lvRouteStopDetaiInfo);
			StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);

			// the menu's timetable: the route's page on the server, its departures from the sample timetable
			MenuBuilder menu = new MenuBuilder(rsa);
			rsa.onCreateOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.routestopmenu_schedule).isVisible());
			rsa.onOptionsItemSelected(menu.findItem(R.id.routestopmenu_schedule));
			StartApp.idle(() -> shadowOf(rsa).peekNextStartedActivity() != null, 5000);
			Intent page = shadowOf(rsa).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			String html = GtfsStopScheduleLookup.downloadHostMonsterInfo(page.getDataString());
			assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("<h3>35 往 水湳 時刻表</h3><p>06:00 06:30 ")
					&& html.contains("21:30 </p>"));

			// the next trip of each direction from the server: at stop 3 of the shown direction, 8 minutes after it
			// left; none once the day's last trips have left
			StartApp.idle(() -> rsa.mStaticSchedule != null && !rsa.mPreScheduleTimeStamp.isEmpty(), 15000);
			String goBack = ((StopInfo) lv.getAdapter().getItem(2)).goBack;
			boolean next = rsa.mPreScheduleTimeStamp.contains(goBack + "_");
			if (next)
				StartApp.idle(() -> ((StopInfo) lv.getAdapter().getItem(2)).estimateTime == -98, 25000);
			// an estimated-departure answer redraws the list (timerDownloadLastDepart): the static times stay
			rsa.updateLastDepartInfo();
			Matcher m = Pattern.compile(goBack + "_(\\d\\d):(\\d\\d)").matcher(rsa.mPreScheduleTimeStamp);
			next = m.find();
			StopInfo third = (StopInfo) lv.getAdapter().getItem(2);
			if (next) {
				int dep = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
				assertTrue(SampleData.departures("tch35", Integer.parseInt(third.goBack)).contains(dep));
				assertEquals(-98, third.estimateTime);
				assertEquals(String.format("%02d:%02d", (dep + 8) / 60, (dep + 8) % 60), third.platform);
				assertTrue(NearestBusJobTest.texts(lv.getAdapter().getView(2, null, lv)).contains(third.platform));
			} else
				assertTrue(third.estimateTime < 0 && third.estimateTime != -98);
		} finally {
			server.stop(0);
		}
	}
}
