/*
 * Opens the nearest-bus list from main button 1 against a local HttpServer and waits until its
 * live estimates have loaded. Each row must show its route and stop names, and its estimate must
 * match SampleData.estimate at some moment within the last two minutes; negative values must show
 * their status text. The test then checks the outbound tab filter, the sort by route name, and
 * that clicking a row opens RouteStopActivity for that row. texts flattens a row's visible text
 * and is shared with other tests.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.SampleData;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Nearest bus: main button 1 (QueryTask NearestBus) opens ArrivalTimeActivity with the buses at the
 * stops near Taichung Station and their live arrival times; a row opens RouteStopActivity at that stop.
 */
@RunWith(RobolectricTestRunner.class)
public class NearestBusJobTest {

	/**
	 * Collects the text of each visible TextView in a view tree, depth first, each followed by a
	 * space, so callers trim the end. Only the TextView's own visibility is checked, so text under
	 * a hidden parent is still collected.
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * Whether a stop's estimate is the stand-in's (SampleData.estimate: a bus not yet left the first stop is -1)
	 * at some moment of the last two minutes, when it was fetched.
	 */
	public static boolean fetched(StopInfo si, long now) {
		// Steps back from now in 5000 ms steps down to 120000 ms earlier, 25 moments in all,
		// because the estimate was fetched at some point in that window.
		for (long t = now; t >= now - 120000; t -= 5000) {
			int e = SampleData.estimate(si.routeId, Integer.parseInt(si.goBack), si.sequenceNo, t);
			// A negative sample value is a status code and must match exactly. Otherwise the shown
			// estimate must be non-negative and within 120 of the sample: a sample of 300 accepts
			// 180 to 420.
			if (e < 0 ? si.estimateTime == e : si.estimateTime >= 0 && Math.abs(si.estimateTime - e) <= 120)
				return true;
		}
		return false;
	}

	@Test
	public void nearestBusShowsArrivalTimes() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			main.findViewById(R.id.layoutMainNearBus).performClick();
			StartApp.idle(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertNotNull(intent);
			assertEquals(ArrivalTimeActivity.class.getName(), intent.getComponent().getClassName());

			ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, intent).setup().get();
			ListView lv = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
			// Rows alone are not enough; the first row must no longer show 下載中 and the update
			// message must have text, which marks the live data as arrived.
			StartApp.idle(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
					&& !texts(lv.getAdapter().getView(0, null, lv)).contains("下載中")
					&& ((TextView) arrival.findViewById(R.id.tvShowInfoUpdateMsg)).length() > 0, 15000);
			assertEquals("最近一班公車何時來", arrival.getActionBar().getTitle().toString());
			assertEquals(3, arrival.mTabHost.getTabWidget().getTabCount());
			assertTrue(((TextView) arrival.findViewById(R.id.tvShowInfoUpdateMsg)).getText().toString()
					.startsWith("離下次資料更新"));
			// each row: route, destination, stop and the stand-in's live estimate (next timetabled bus)
			int rows = lv.getAdapter().getCount();
			assertTrue(rows > 0);
			// Read after loading, so the moment of the fetch falls inside fetched's two-minute
			// look-back.
			long now = System.currentTimeMillis();
			for (int i = 0; i < rows; i++) {
				StopInfo si = (StopInfo) lv.getAdapter().getItem(i);
				String row = texts(lv.getAdapter().getView(i, null, lv));
				assertTrue(row, row.contains(si.routeName()) && row.contains(si.name()));
				assertTrue(row + " " + si.estimateTime, fetched(si, now));
				// -1 must show as 未發車, and any other negative value as 末班已過.
				if (si.estimateTime < 0)
					assertTrue(row, row.contains(si.estimateTime == -1 ? "未發車" : "末班已過"));
			}
			// tab 去程 keeps the outbound rows; the sort menu orders by route name
			arrival.mTabHost.setCurrentTab(1);
			// Tab 1 keeps only goBack "0" rows, and going back to tab 0 brings back the full
			// count.
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				assertEquals("0", ((StopInfo) lv.getAdapter().getItem(i)).goBack);
			arrival.mTabHost.setCurrentTab(0);
			assertEquals(rows, lv.getAdapter().getCount());
			shadowOf(arrival).clickMenuItem(R.id.arrivalbusmenu_sort);
			// After the sort menu, route names must be in non-decreasing String.compareTo order.
			for (int i = 1; i < rows; i++)
				assertTrue(((StopInfo) lv.getAdapter().getItem(i - 1)).routeName()
						.compareTo(((StopInfo) lv.getAdapter().getItem(i)).routeName()) <= 0);

			StopInfo first = (StopInfo) lv.getAdapter().getItem(0);
			View row = lv.getAdapter().getView(0, null, lv);
			// The click must start RouteStopActivity carrying the first row's route id and stop
			// id.
			lv.performItemClick(row, 0, 0);
			Intent next = shadowOf(arrival).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(first.routeId, next.getStringExtra("RouteID"));
			assertEquals(first.stopId, next.getStringExtra("StopID"));
		} finally {
			server.stop(0);
		}
	}
}
