package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Route stops: RouteStopActivity of route 300 opened at a stop of its return direction (the Intent the
 * stop lists build) shows that direction's stops with the stand-in's live arrival times, the countdown, the
 * server's frequency line, the route event banner, the last-departure notice when the day's buses are gone,
 * the next-next bus toggle; the direction buttons switch; the options menu opens map, route map, schedule
 * and fares; turned to landscape it shows both directions and the travel times.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteStopJobTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String dialogs() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				sb.append(NearestBusJobTest.texts(d.getWindow().getDecorView()));
		return sb.toString();
	}

	/** the rows of one direction: its stops in order, each with the stand-in's estimate (next timetabled bus, or not departed) */
	static void checkRows(AdapterView<?> lv, String goBack, String first, String last) {
		long now = System.currentTimeMillis();
		assertEquals(10, lv.getAdapter().getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StopInfo si = (StopInfo) lv.getAdapter().getItem(i);
			String row = NearestBusJobTest.texts(lv.getAdapter().getView(i, null, lv));
			assertEquals(goBack, si.goBack);
			assertTrue(row, row.contains(si.name()));
			assertTrue(row + " " + si.estimateTime, NearestBusJobTest.fetched(si, now));
		}
		assertEquals(first, ((StopInfo) lv.getAdapter().getItem(0)).name());
		assertEquals(last, ((StopInfo) lv.getAdapter().getItem(9)).name());
	}

	static String hhmm(int minutes) {
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	static int last(String routeId, int goBack) {
		List<Integer> deps = SampleData.departures(routeId, goBack);
		return deps.get(deps.size() - 1);
	}

	/** the frequency line's first and last departures of the day, from the stand-in's timetable */
	static String firstLast(String routeId, int goBack) {
		return "今日首班" + hhmm(SampleData.departures(routeId, goBack).get(0)) + "/末班" + hhmm(last(routeId, goBack));
	}

	/** whether the stand-in's day is over for the route's outbound trips (its last-departure notice) */
	static boolean lastBusGone(String routeId) {
		LocalDateTime now = LocalDateTime.now(java.time.ZoneId.of("Asia/Taipei"));
		return !SampleData.roundTheClock(routeId, 0) && last(routeId, 0) < now.getHour() * 60 + now.getMinute();
	}

	@Test
	public void routeStopsWithLiveTimes() throws Exception {
		HttpServer server = StandInServer.start();
		try {
			Activity main = StartApp.launch();
			Intent intent = new Intent(main, RouteStopActivity.class).putExtra("GoBack", 1).putExtra("RouteID", "tch300")
					.putExtra("StopID", "tch300110_1").putExtra("Lagitude", StartApp.LAT)
					.putExtra("Logitude", StartApp.LNG).putExtra("Language", "Zh_tw");
			boolean gone = lastBusGone("tch300");
			RouteStopActivity rs = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
			ListView lv = (ListView) rs.findViewById(R.id.lvRouteStopDetaiInfo);
			StartApp.idle(() -> rs.findViewById(R.id.tvRouteStopDirection).getVisibility() == View.VISIBLE
					&& lv.getAdapter() != null && !NearestBusJobTest.texts(lv.getAdapter().getView(9, null, lv)).contains("下載中"), 10000);
			StartApp.idle(() -> false, 1000);

			assertEquals("300 台中車站-台中榮總", rs.getActionBar().getTitle().toString());
			checkRows(lv, "1", "台中榮總", "台中車站");
			assertEquals("往 台中榮總", text(rs, R.id.btnRouteStopToDestination));
			assertEquals("往 台中車站", text(rs, R.id.btnRouteStopToDeparture));
			assertTrue(text(rs, R.id.tvRouteStopUpdateMsg).matches("下次更新:\\d+秒"));
			String freq = text(rs, R.id.tvRouteStopDirection);
			assertTrue(freq, freq.startsWith(firstLast("tch300", 1)) && freq.endsWith("(單趟行程所需時間約27分鐘)"));
			assertEquals(View.VISIBLE, rs.findViewById(R.id.svRouteStopEvent).getVisibility());
			String event = text(rs, R.id.tvRouteStopEvent); // the server's event of route 300 (with its frequencies)
			assertTrue(event, event.startsWith("300 ") && event.contains("新光三越 站因道路施工暫停停靠"));
			assertTrue(dialogs().contains("手機轉橫向，可同時看雙向站牌"));
			if (gone == lastBusGone("tch300"))
				assertEquals(gone, dialogs().contains("本路線今日已無班次，末班車已於 " + hhmm(last("tch300", 0)) + " 發車"));

			// next-next bus: offered when a stop has the bus after the next; on, the row shows it
			int withNext = -1;
			for (int i = 0; i < 10; i++)
				if (((StopInfo) lv.getAdapter().getItem(i)).plateNum.contains("<>"))
					withNext = i;
			if (withNext >= 0) {
				View button = rs.findViewById(R.id.btnRouteStopNextBus);
				assertTrue(button.isShown());
				button.performClick();
				assertTrue(NearestBusJobTest.texts(lv.getAdapter().getView(withNext, null, lv)).contains("●"));
			}

			// the other direction
			rs.findViewById(R.id.btnRouteStopToDestination).performClick();
			StartApp.idle(() -> false, 500);
			checkRows(lv, "0", "台中車站", "台中榮總");
			assertTrue(text(rs, R.id.tvRouteStopDirection).startsWith(firstLast("tch300", 0)));

			// options menu: stop map with the buses, route map and schedule pages, fare map
			Menu menu = new RoboMenu(rs);
			rs.onCreateOptionsMenu(menu);
			for (int id : new int[] {R.id.routestopmenu_map, R.id.routestopmenu_routemap, R.id.routestopmenu_schedule,
					R.id.routestopmenu_busfare})
				assertTrue(menu.findItem(id).isVisible());
			shadowOf(rs).clickMenuItem(R.id.routestopmenu_map);
			StartApp.idle(() -> shadowOf(rs).peekNextStartedActivity() != null, 5000);
			Intent next = shadowOf(rs).getNextStartedActivity();
			assertEquals(BasicMapDemoActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("300 往 台中榮總 公車站牌位置", next.getStringExtra("Title"));
			assertEquals("[10] 台中榮總", next.getStringArrayExtra("StopName")[10]);
			for (int id : new int[] {R.id.routestopmenu_routemap, R.id.routestopmenu_schedule}) {
				shadowOf(rs).clickMenuItem(id);
				StartApp.idle(() -> shadowOf(rs).peekNextStartedActivity() != null, 5000);
				next = shadowOf(rs).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				assertEquals("127.0.0.1", next.getData().getHost());
			}
			shadowOf(rs).clickMenuItem(R.id.routestopmenu_busfare);
			next = shadowOf(rs).getNextStartedActivity();
			assertEquals(MRTMapActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("tch300", next.getStringExtra("RouteID"));

			// landscape: both directions side by side; the travel-time button shows minutes from the first stop
			RuntimeEnvironment.setQualifiers("+land");
			RouteStopActivity hz = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
			AdapterView<?> go = (AdapterView<?>) hz.findViewById(R.id.lvRouteStopHorizontal0);
			AdapterView<?> back = (AdapterView<?>) hz.findViewById(R.id.lvRouteStopHorizontal1);
			StartApp.idle(() -> hz.findViewById(R.id.btnRouteStopShowTravelTime).isShown(), 10000);
			assertTrue(hz.bShowHorizontal);
			assertTrue(hz.findViewById(R.id.btnRouteStopShowTravelTime).isShown());
			assertEquals("→ 台中榮總", text(hz, R.id.tvRouteStopHorizontalGo));
			assertEquals("→ 台中車站", text(hz, R.id.tvRouteStopHorizontalBack));
			checkRows(go, "0", "台中車站", "台中榮總");
			checkRows(back, "1", "台中榮總", "台中車站");
			hz.findViewById(R.id.btnRouteStopShowTravelTime).performClick();
			StartApp.idle(() -> false, 300);
			for (int i = 0; i < 10; i++)
				assertTrue(NearestBusJobTest.texts(go.getAdapter().getView(i, null, go)).startsWith((3 * i) + "分 "));
		} finally {
			server.stop(0);
		}
	}
}
