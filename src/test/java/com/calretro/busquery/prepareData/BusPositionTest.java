/*
 * Exercises MrtNearestStationLookup against the local server and the loaded sample DB. It covers
 * the live bus positions of a route and their grouping by nearest stop, the map screen of
 * RouteStopActivity that shows those buses, the nearest-MRT-station lookup (using two stations
 * added by hand to the static DB maps), and the merging of next-bus times into EstimateTimeInfo.
 * Merged times are read back through Util.refreshArrivalTime, which appends them to each stop's
 * plate after "<>".
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystemtch.R;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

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

/** Bus positions, next-bus times and MRT stations (MrtNearestStationLookup). */
@RunWith(RobolectricTestRunner.class)
public class BusPositionTest {
	HttpServer server;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		DBResource.readConfigAndNewVersion(RuntimeEnvironment.getApplication());
		DBResource.initialKernel(RuntimeEnvironment.getApplication(), "Zh_tw");
		for (int i = 0; i < 250 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
	}

	@After
	public void stop() {
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		server.stop(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void vehiclePositionsOfASampleRoute() throws Exception {
		// route 300 runs all day, every 15 minutes: a bus is always on the road
		ArrayList<BusLocationInfo> buses = MrtNearestStationLookup.getBusLocation("tch300");
		// The sample route runs all day, so an empty result means the fetch or parse failed rather
		// than that no bus is out.
		assertFalse(buses.isEmpty());
		// A second fetch must give the same number of buses.
		assertEquals(buses.size(), MrtNearestStationLookup.getBusLocation("tch300").size());
		ArrayList<StopInfo> stops = Util.getRouteStopById("tch300");
		HashSet<String> plates = new HashSet<String>();
		for (BusLocationInfo bus : buses) {
			assertTrue(bus.plateNum.startsWith("KKA-"));
			assertTrue(bus.direction == 0 || bus.direction == 1);
			// Each bus must lie within 1500 m of at least one stop of its route.
			assertTrue(routeStopMinDistance(bus, stops) < 1500);
			plates.add(bus.plateNum);
		}
		HashSet<String> near = new HashSet<String>();
		for (HashSet<String> p : MrtNearestStationLookup.getBusNearStop("tch300").values())
			near.addAll(p);
		// The plates grouped by nearest stop must be exactly the plates returned by the position
		// fetch, with none missing and none extra.
		assertEquals(plates, near);

		// RouteStopActivity's map menu shows the buses of its direction
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class).putExtra("RouteID", "tch300");
		RouteStopActivity a = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		// Tapping the map menu item starts the map activity asynchronously.
		Shadows.shadowOf(a).clickMenuItem(R.id.routestopmenu_map);
		Intent map = null;
		// Polls for up to 200 rounds, idling the main looper between checks so the posted start
		// can run.
		for (int i = 0; i < 200 && (map = Shadows.shadowOf(a).getNextStartedActivity()) == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ArrayList<BusLocationInfo> shown = (ArrayList<BusLocationInfo>) map.getSerializableExtra("BusLocation");
		assertFalse(shown.isEmpty());
		for (BusLocationInfo bus : shown)
			assertTrue(bus.direction == 0 && bus.plateNum.startsWith("KKA-"));
		a.finish();
	}

	/**
	 * Returns the smallest great-circle distance from the bus to any stop. An empty stop list
	 * gives Double.MAX_VALUE.
	 */
	static double routeStopMinDistance(BusLocationInfo bus, ArrayList<StopInfo> stops) {
		double min = Double.MAX_VALUE;
		for (StopInfo si : stops)
			min = Math.min(min, GPSDistance.GetDistance(bus.lat, bus.log, si.lat(), si.log()));
		return min;
	}

	@Test
	public void nearestMrtStation() throws Exception {
		JSONObject out = new JSONObject();
		// The sample city has no MRT routes, so nothing is written into out.
		MrtNearestStationLookup.getMRTNearestStation(24.1372, 120.6843, out, 15000);
		assertEquals(0, out.length()); // no MRT in the sample city

		// two Taipei MRT stations as the DB would hold them
		ArrayList<StopInfo> line = new ArrayList<StopInfo>();
		String[][] st = { { "tmr051", "台北車站", "25.0478", "121.5170" }, { "tmr132", "中山", "25.0527", "121.5204" } };
		for (int i = 0; i < st.length; i++) {
			// The two stations are added straight into the static maps that the lookup scans.
			ReadBusInfoDB.stopLocationIdMap.put(st[i][0], new StopLocation(st[i][0], st[i][1], null, st[i][1],
					Double.parseDouble(st[i][2]), Double.parseDouble(st[i][3]), "_"));
			// Each StopInfo id is the location id plus "_0", and its sequence runs 1 and 2.
			line.add(new StopInfo("tmrR", st[i][0] + "_0", st[i][0], "0", i + 1, -1, "", null));
		}
		ReadStopInfo.stopInfoByRouteId.put("tmrR", line);
		// The route must also be in allRouteIdList, because the lookup walks that list to find
		// routes.
		ReadBusInfoDB.allRouteIdList.add("tmrR");
		try {
			// The query point lies about 0.0007° of latitude and 0.0004° of longitude from 中山,
			// roughly 90 m. It lies about 0.0042° and 0.0030° from 台北車站, roughly 550 m, so 中山 wins
			// and its distance stays under 150.
			MrtNearestStationLookup.getMRTNearestStation(25.0520, 121.5200, out, 15000);
			// The info value is "^"-separated: the route prefix, the stop id and the stop name.
			String[] info = out.getJSONObject("tmr").getString("info").split("\\^");
			assertEquals("tmr", info[0]);
			assertEquals("tmr132_0", info[1]);
			assertEquals("中山", info[2]);
			assertTrue(out.getJSONObject("tmr").getInt("distance") < 150);
		} finally {
			// The added route is taken out of both route lists, so later tests that scan all
			// routes do not meet it.
			ReadBusInfoDB.allRouteIdList.remove("tmrR");
			ReadStopInfo.stopInfoByRouteId.remove("tmrR");
		}
	}

	@Test
	public void nextBusTimesFilledIntoEstimateTimeInfo() throws Exception {
		ArrayList<StopInfo> stops = Util.getRouteStopById("tch300");
		for (StopInfo si : stops)
			EstimateTimeInfo.insertEstimateTime("tch300", si.stopId, "KKA-1299", "08:00", "", 120, null);

		// from the server: the buses after the next one, per stop
		HashMap<String, String> fromServer = MrtNearestStationLookup.getNextBusTime("tch300", true);
		Util.refreshArrivalTime(stops);
		for (StopInfo si : stops)
			if (fromServer.get(si.stopId) != null)
				assertEquals("KKA-1299<>" + fromServer.get(si.stopId), si.plateNum);

		// the guess from bus positions: buses near stops 1, 3 and 5 reach stop 6 in 15, 9 and 3 minutes
		EstimateTimeInfo.clear("tch300");
		for (StopInfo si : stops)
			EstimateTimeInfo.insertEstimateTime("tch300", si.stopId, "KKA-1299", "08:00", "", 120, null);
		JSONArray times = new JSONArray();
		// Stop s is timetabled at 08:(3·s), so stop 1 is at 08:03, stop 3 at 08:09, stop 5 at
		// 08:15 and stop 6 at 08:18.
		for (int seq = 1; seq <= 10; seq++)
			times.put(new JSONObject().put("s", "" + seq).put("i", String.format("300%03d", seq)).put("t", String.format("08:%02d", 3 * seq)));
		JSONArray schedule = new JSONArray().put(new JSONObject().put("d", "0").put("r", "tch300").put("s", times));
		HashMap<String, HashSet<String>> near = new HashMap<String, HashSet<String>>();
		near.put("tch300001_0", new HashSet<String>(java.util.Arrays.asList("KKA-1201")));
		near.put("tch300003_0", new HashSet<String>(java.util.Arrays.asList("KKA-1203")));
		near.put("tch300005_0", new HashSet<String>(java.util.Arrays.asList("KKA-1205")));
		// From stop 6 at 08:18, the bus near stop 1 is 18 − 3 = 15 minutes out, the bus near stop
		// 3 is 9, and the bus near stop 5 is 3.
		MrtNearestStationLookup.fillNextBusTimeToEstimateTimeInfo("tch300", schedule, near);
		Util.refreshArrivalTime(stops);
		// Index 5 is stop 6. The expected text lists the 9-minute bus and then the 15-minute bus,
		// each as plate@minutes, joined by "@@". The 3-minute bus is not part of it.
		assertEquals("KKA-1299<>KKA-1203@9@@KKA-1201@15", stops.get(5).plateNum);
		// the guess is kept for the refreshes after the next download
		EstimateTimeInfo.insertEstimateTime("tch300", stops.get(5).stopId, "KKA-1205", "08:01", "", 60, null);
		// The new insertion replaces the row for stop 6. Filling from the cache appends the guess
		// again without taking new positions.
		MrtNearestStationLookup.fillNextBusTimeFromCache("tch300");
		Util.refreshArrivalTime(stops);
		assertTrue(stops.get(5).plateNum.endsWith("<>KKA-1203@9@@KKA-1201@15"));
	}
}
