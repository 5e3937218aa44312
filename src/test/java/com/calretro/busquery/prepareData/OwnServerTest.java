/*
 * Runs the client calls that reach the app's own server against the local server and the sample
 * DB. One test reads RouteStopActivity's first and last departure line, a stop timetable and one
 * dated trip, and compares them with SampleData. The other clears the server address and expects
 * every own-server call to return null or false.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.SampleData;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The own-server client (GtfsStopScheduleLookup, Cc) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnServerTest {
	HttpServer server;
	Context c;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		c = RuntimeEnvironment.getApplication();
		DBResource.readConfigAndNewVersion(c);
		DBResource.initialKernel(c, "Zh_tw");
		for (int i = 0; i < 250 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
	}

	@After
	public void stop() {
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		server.stop(0);
	}

	@Test
	public void frequencyAndScheduleForADateComeFromTheServer() throws Exception {
		// RouteStopActivity's frequency line
		DBResource.getLanguageAndSetTranslationEncoding(c);
		Intent intent = new Intent(c, RouteStopActivity.class).putExtra("RouteID", "tch35").putExtra("Language", "Zh_tw");
		RouteStopActivity a = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		TextView line = (TextView) a.findViewById(R.id.tvRouteStopDirection);
		// The frequency line fills in asynchronously. This polls up to 200 × 20 ms with the main
		// looper idled each round.
		for (int i = 0; i < 200 && !line.getText().toString().contains("末班"); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<Integer> deps = SampleData.departures("tch35", 0);
		// The line must start with the day's first and last departures from the first stop,
		// formatted as HH:mm.
		assertTrue(line.getText().toString().startsWith("今日首班" + hhmm(deps.get(0)) + "/末班" + hhmm(deps.get(deps.size() - 1))));
		a.finish();

		// a stop's timetable, and the trip leaving 08:00 on a date
		String html = GtfsStopScheduleLookup.getStopSchedule("tch35", "0", "tch35003_0", 3, 10000, c.getPackageName());
		// The timetable lists stop 3's first time as the first departure plus 8 minutes. The 08:00
		// trip reaching stop 3 at 08:08 below uses the same offset.
		assertTrue(html.startsWith("<b>Timetables</b><br>" + hhmm(SampleData.departures("tch35", 0).get(0) + 8)));
		JSONArray trip = GtfsStopScheduleLookup.getBusSchedule(new String[] { "tch35" }, "08:00", "1", "20250106", Config.sn);
		// Index 2 of "s" is the trip's third stop.
		JSONObject stop3 = trip.getJSONObject(0).getJSONArray("s").getJSONObject(2);
		assertEquals("35003", stop3.getString("i"));
		assertEquals("08:08", stop3.getString("t"));
	}

	@Test
	public void noServerSetFailsAsOffline() throws Exception {
		// Without this property Cc.getSvr returns null, and every call below is expected to give
		// null or false.
		System.clearProperty("busquery.server");
		assertNull(Cc.getSvr());
		assertNull(Cc.getConfigAndWriteLog("tch", "1.0", "x", 1, Config.dbMainFile, "", "", false, ""));
		assertNull(Cc.getRealTimeEvent(null, 0, "Zh_tw"));
		assertNull(Cc.downloadHostMonsterInfo(Cc.dec(Cc.getSvr() + "cgi-binzz*getBusFrequency2.pl?routeid=tch35")));
		assertNull(GtfsStopScheduleLookup.getBusSchedule(new String[] { "tch35" }, "08:00", "1", "20250106", ""));
		assertNull(GtfsStopScheduleLookup.getCarInfo("tch35", null, 0, ""));
		assertFalse(GtfsStopScheduleLookup.downloadDraviNia("tchbus", Config.rootPath + "/downloadtmp"));
		assertNull(MrtNearestStationLookup.getBusLocation("tch300"));
	}

	/**
	 * Turns minutes after midnight into HH:mm, with hours taken mod 24. For example, 1505 gives 25
	 * h 5 min, which is written as "01:05".
	 */
	static String hhmm(int minutes) {
		return String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60);
	}
}
