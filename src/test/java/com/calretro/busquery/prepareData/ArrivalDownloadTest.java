/*
 * Checks how DownloadEstimateTime turns fetched arrival data into per-stop estimates: a batched
 * download of queued routes, a periodic refresher that refills cleared data until it is paused, a
 * fetch that fails because no root URL is set, and the reading of the feed's update time across
 * time zones. Each test loads the DB and starts the local server, then points the MOTC root at it.
 * Results are read back through Util.refreshArrivalTime and compared with SampleData.estimate.
 * Static download settings and cached estimates are reset after each test, because they outlive
 * the test instance.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.DBResource;
import com.calretro.standin.SampleData;
import com.calretro.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arrival times of queued tch routes from the MOTC stand-in, the refresher, a failed fetch. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalDownloadTest {
	HttpServer server;
	/**
	 * This is a separate instance from Config.downloadEstimateTime. Tests use one or the other,
	 * and stop() terminates both.
	 */
	DownloadEstimateTime download = new DownloadEstimateTime();

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		Context c = RuntimeEnvironment.getApplication();
		DBResource.readConfigAndNewVersion(c);
		DBResource.initialKernel(c, "Zh_tw");
		for (int i = 0; i < 250 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		// what the stand-in's config key "motcroot" sets
		DownloadEstimateTime.setMOTCRoot("http://" + System.getProperty("busquery.server"));
	}

	@After
	public void stop() {
		download.terminateScheduledDownloadThread();
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		// downloadSourceTypeTch is static, and the first test sets it to 0, so it is put back to 3
		// for the tests that follow.
		DownloadEstimateTime.downloadSourceTypeTch = 3;
		DownloadEstimateTime.setMOTCRoot("");
		server.stop(0);
		// Clears every route these tests download, so cached estimates cannot satisfy a later
		// test's wait.
		for (String routeId : new String[] { "tch300", "tch160", "tch35", "tch75" })
			EstimateTimeInfo.clear(routeId);
	}

	/**
	 * Polls the condition every 50 ms for up to 200 rounds, about 10 s. It returns false on
	 * timeout instead of throwing, so the caller's assertTrue reports the failure.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (done.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Every stop shows the seconds to the next timetabled bus, "not departed" before it leaves, or "last bus gone". */
	static void assertTimetabled(ArrayList<StopInfo> stops) {
		long now = System.currentTimeMillis();
		for (StopInfo si : stops) {
			// The message carries the stop id and its estimate, so a failure names the stop that
			// is off.
			assertTrue(si.stopId + " " + si.estimateTime, fetchedWithin10s(si, now));
			// The plate is checked only for non-negative estimates. Negative values carry no bus.
			if (si.estimateTime >= 0)
				assertTrue(si.plateNum.startsWith("KKA-"));
		}
	}

	/** Whether the estimate is the stand-in's (SampleData.estimate) at a second of the last 10, when it was fetched. */
	static boolean fetchedWithin10s(StopInfo si, long now) {
		// Tries 11 instants, from now back to now minus 10 s in 1 s steps, because the download
		// happened at some point before this check.
		for (long t = now; t >= now - 10000; t -= 1000) {
			int e = SampleData.estimate(si.routeId, Integer.parseInt(si.goBack), si.sequenceNo, t);
			// A negative expected value must match exactly, while a seconds value may differ by 1,
			// which allows for rounding between the two clocks.
			if (e < 0 ? si.estimateTime == e : Math.abs(si.estimateTime - e) <= 1)
				return true;
		}
		return false;
	}

	@Test
	public void queuedRoutesGetArrivalTimesInOneBatch() throws Exception {
		DownloadEstimateTime.downloadSourceTypeTch = 0; // as the stand-in's config sets it: batched, InterCityDownloader
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>(ReadStopInfo.getStopInfoByRouteId("tch300"));
		stops.addAll(ReadStopInfo.getStopInfoByRouteId("tch160"));
		download.addRouteIdToQueue(stops);
		assertTrue(waitFor(() -> download.getDownloadStatus()));
		Util.refreshArrivalTime(stops);
		// The 40 rows are the stops of tch300 and tch160 together.
		assertEquals(40, stops.size());
		assertTimetabled(stops);
	}

	@Test
	public void theRefresherDownloadsAgain() throws Exception {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tch35");
		String stopId = stops.get(0).stopId;
		// The first argument is the output location built from the config's arrival folder. The
		// second is the refresh interval passed to the scheduler.
		download.scheduleDownloadArrivalInfo(Config.busArrivalZipFile.get(0) + "/estimate", 1);
		download.addRouteIdToQueue(stops);
		assertTrue(waitFor(() -> download.getDownloadStatus("tch35")));
		// Clearing the data and waiting for it to come back twice shows the refresher fetches
		// repeatedly, not once.
		for (int round = 0; round < 2; round++) {
			EstimateTimeInfo.clear("tch35");
			assertTrue(waitFor(() -> EstimateTimeInfo.getArrivalTime("tch35", stopId) != null));
		}
		Util.refreshArrivalTime(stops);
		assertTimetabled(stops);

		download.pauseDownload();
		// A refresh that started before the pause may still write its data, so the test waits
		// before clearing.
		Thread.sleep(1200); // a refresh already under way may still land
		EstimateTimeInfo.clear("tch35");
		// After this wait, a refresher that kept running would have refilled the stop, and the
		// null check would fail.
		Thread.sleep(2500);
		assertNull(EstimateTimeInfo.getArrivalTime("tch35", stopId));
	}

	@Test
	public void aFailedFetchLeavesNoData() throws Exception {
		DownloadEstimateTime.setMOTCRoot(""); // no config from the server yet: no MOTC root
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tch75");
		EstimateTimeInfo.clear("tch75");
		Config.downloadEstimateTime.addRouteIdToQueue(stops);
		// With an empty root, the kernel returns false.
		assertFalse(Config.downloadEstimateTime.downloadArrivalTimeKernel("tch75", "estimate", false));
		Util.refreshArrivalTime(stops);
		for (StopInfo si : stops)
			assertEquals(-99, si.estimateTime);
		assertFalse(Config.getDownloadComplete("tch75")); // the screens show "downloading", not "no bus"
		// mUrl keeps only the relative request path, because the empty root adds nothing in front
		// of it.
		assertTrue(Config.downloadEstimateTime.mUrl.startsWith("/Bus/EstimatedTimeOfArrival/City/Taichung?"));
	}

	/** The feed's update time is read in its own offset, also where the JVM's zone is another. */
	@Test
	public void aFeedTimeOfNowIsFreshInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is forced to UTC so that it differs from Taipei's +08:00. A parser that
		// used the default zone would then shift the time by 8 hours.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// The xxx pattern writes the offset as +08:00, so the feed string states its own zone.
			String now = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
			JSONArray feed = new JSONArray().put(new JSONObject().put("RouteID", "9001").put("UpdateTime", now));
			// True means the update time counts as current.
			assertTrue(download.getNewestUpdateTime("tch", "9001", feed));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
