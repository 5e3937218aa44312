/*
 * Robolectric tests that, before each test, read the config and load the bundled tch sample
 * through DBResource, then check the counts, names and ids that the route, stop, nearest-stop and
 * estimate-time lookups return from that sample. Each test relies on the setup having finished the
 * load and cleared tch300's estimates; the teardown stops the scheduled download thread.
 */
package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled sample city (tch) is installed and loaded, and the lookups answer from it. */
@RunWith(RobolectricTestRunner.class)
public class BusDatabaseTest {
	// 台中車站 (tch1001), where routes 300, 160 and 75 start or pass.
	static final double LAT = 24.1372, LON = 120.6843;

	@Before
	public void load() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		DBResource.readConfigAndNewVersion(c);
		DBResource.initialKernel(c, "Zh_tw");
		// Polls every 20 ms for at most 250 tries, about 5 s; if loading takes longer the tests
		// still run, and the first assertion of installsAndLoadsTheBundledSample fails.
		for (int i = 0; i < 250 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		// Estimates that one test inserts would otherwise still be there for the next test.
		EstimateTimeInfo.clear("tch300");
	}

	@After
	public void stop() {
		// Stops the scheduled download thread so that no download runs after the test.
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
	}

	@Test
	public void installsAndLoadsTheBundledSample() {
		assertTrue(ReadBusInfoDB.isInitialized());
		assertTrue(!ReadBusInfoDB.mIsReadingDB);
		assertTrue(new File(Config.rootBusPath + "/tchbus/stoplocation").exists());
		assertTrue(new File(Config.versionFile).exists());
		// Exactly these four route ids, none more.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("tch300", "tch160", "tch35", "tch75")), ReadBusInfoDB.allRouteIdList);
		assertEquals(21, ReadBusInfoDB.stopLocationList.size());
	}

	@Test
	public void routeAndStopLookups() {
		// The bare route number resolves to the id with the city prefix.
		assertEquals("[tch160]", ReadBusInfoDB.getRouteId("160").toString());
		assertEquals("#E60012", ReadBusInfoDB.getRouteInfo("tch300").color);
		assertTrue(ReadStopInfo.isTwoDirectionRoute("tch300"));
		ArrayList<StopInfo> stops = Util.getRouteStopById("tch300");
		assertEquals(20, stops.size());
		assertEquals("台中車站", stops.get(0).name());
		// Index 9 is the tenth of the 20 stops.
		assertEquals("台中榮總", stops.get(9).name());
		HashSet<String> routes = new HashSet<String>();
		for (StopInfo si : Util.getStopInfoByStopName("逢甲大學"))
			routes.add(si.routeId);
		// The name is served by stops on routes 35 and 75 only, not 300 or 160.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("tch35", "tch75")), routes);
		assertEquals(2, Util.matchStopName("台中車站").size());
	}

	@Test
	public void nearestStopsAndArrivingBuses() {
		HashMap<String, ArrayList<StopInfo>> near = Util.getNearestStop(LAT, LON);
		// Keyed by stop name: one name is near this point, though two stop locations are returned
		// below.
		assertEquals("[台中車站]", near.keySet().toString());
		assertEquals("[tch1001, tch1021]", Util.getNearestStopLocation(LAT, LON, Util.NearestThreshold).toString());

		// Gives route 300 at stop tch300001_0 an estimate of 300 and a plate, so the first
		// returned bus can be checked against them.
		EstimateTimeInfo.insertEstimateTime("tch300", "tch300001_0", "KKA-1235", "08:45", "08:55", 300, null);
		ArrayList<StopInfo> buses = Util.getNearestArrivalBus(LAT, LON, null);
		assertEquals(6, buses.size()); // three routes, both directions
		assertEquals("tch300", buses.get(0).routeId);
		assertEquals(300, buses.get(0).estimateTime);
		assertEquals("KKA-1235", buses.get(0).plateNum);
		// The next entry has no inserted estimate and carries -99.
		assertEquals(-99, buses.get(1).estimateTime);
		// once a pass's plates are cleared, a bus with the same data time brings its plate back
		EstimateTimeInfo.clearPlateNum("tch300");
		EstimateTimeInfo.insertEstimateTime("tch300", "tch300001_0", "KKA-1236", "08:45", "08:55", 200, null);
		assertEquals("KKA-1236", EstimateTimeInfo.getEstimateTimeStructure("tch300", "tch300001_0").plateNum);
		// toward 逢甲大學 only route 75 (direction 0) from here
		ArrayList<StopInfo> toFengChia = Util.getNearestArrivalBusToSomewhere(LAT, LON, "逢甲大學", null);
		assertEquals(1, toFengChia.size());
		assertEquals("tch75", toFengChia.get(0).routeId);
	}

	/**
	 * A name that matches nothing gives empty results from each lookup, not null, since isEmpty is
	 * called on each one.
	 */
	@Test
	public void stopNameThatMatchesNothing() {
		assertTrue(Util.getStopInfoByStopName("月球站").isEmpty());
		assertTrue(Util.matchStopName("月球站").isEmpty());
		assertTrue(Util.getNearestArrivalBusToSomewhere(LAT, LON, "月球站", null).isEmpty());
		assertTrue(Util.getRouteInfoFromTo("台中車站", "月球站").isEmpty());
		// far from every stop: nothing near
		assertTrue(Util.getNearestStop(25.0330, 121.5654).isEmpty());
	}
}
